package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.GameHarness.*;

import org.junit.Test;

public class TouchTest {
    @Test
    public void pressesInTheTouchZonesActAsTheirKeys() throws Exception {
        start();
        waitFor("S.panels[0].screen", "StoryMenuScreen", 15000);
        frames(10);
        // Presses outside the touch zones change nothing.
        touch(120, 200);
        touch(60, 250);
        assertEquals(0, getInt("StoryMenuScreen.introStep"));
        // (60,290) acts as SOFT_LEFT and (180,290) as SOFT_RIGHT.
        touch(60, 290);
        assertEquals(1, getInt("StoryMenuScreen.introStep"));
        // A second SOFT_LEFT press leaves the step at 1.
        touch(60, 290);
        assertEquals(1, getInt("StoryMenuScreen.introStep"));
        touch(180, 290);
        assertEquals(true, get("StoryMenuScreen.introDone"));
        touch(60, 290);
        waitFor("StoryMenuScreen.soundPrompted", true, 3000);
        waitFor("SoundManager.player", true, 5000);
        // Three DOWNs reach the help item, which the left zone opens and the right zone closes.
        keys(DOWN, DOWN, DOWN);
        touch(60, 290);
        assertEquals(1, getInt("S.panels[0].screen.menu.depth"));
        touch(180, 290);
        assertEquals(0, getInt("S.panels[0].screen.menu.depth"));
    }
}
