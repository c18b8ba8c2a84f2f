package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashThenTouchPagesThenSoundPromptThenTitle() throws Exception {
        start();
        // The splash comes first in mode 0; the touch pages follow in mode 1, up to 15 s later.
        waitFor("S.panels[0].screen", "IntroScreen", 3000);
        assertEquals(0, getInt("S.panels[0].mode"));
        waitFor("S.panels[0].screen", "StoryMenuScreen", 15000);
        frames(10);
        assertEquals(1, getInt("S.panels[0].mode"));
        assertEquals(0, getInt("StoryMenuScreen.introStep"));
        // SOFT_LEFT turns to the next page, and SOFT_RIGHT ends the pages.
        key(SOFT_LEFT);
        assertEquals(1, getInt("StoryMenuScreen.introStep"));
        key(SOFT_RIGHT);
        assertTrue((Boolean) get("StoryMenuScreen.introDone"));
        assertEquals(false, get("StoryMenuScreen.soundPrompted"));
        // Answering the sound prompt with SOFT_LEFT leaves a config level above 0.
        key(SOFT_LEFT);
        waitFor("StoryMenuScreen.soundPrompted", true, 3000);
        assertTrue(getInt("GameCanvas.configLevel") > 0);
    }
}
