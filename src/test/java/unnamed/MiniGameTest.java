package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import org.junit.Test;

/** The title's mini-game list starts an unlocked entry in MiniGame (panel 5), which runs from its three parameters and returns. */
public class MiniGameTest {
    @Test
    public void unlockedEntryRunsInPanelFiveAndReturnsToTheTitle() throws Exception {
        startToTitle();
        // Seven presses reach row 7 of the title menu, the mini-game list.
        keys(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, SOFT_LEFT);
        frames(5);
        // A locked entry is named 未开启, and confirming it leaves the game on the title (stage 0).
        assertEquals("未开启", get("S.panels[0].screen.sceneItems[0].name"));
        key(SOFT_LEFT);
        frames(5);
        assertEquals(0, getInt("S.currentStage"));
        // Two backs leave the list before the entry is unlocked.
        key(SOFT_RIGHT);
        key(SOFT_RIGHT);

        script("opend 2 0");  // as the boss's reward (event 4) opens it
        frames(5);
        key(SOFT_LEFT);
        assertEquals("林中追逐", get("S.panels[0].screen.sceneItems[0].name"));
        key(SOFT_LEFT);
        waitFor("S.currentStage", 5, 3000);
        // Index, count and text are the mini-game's three parameters; the count of 200 is the
        // frame run checked at the end.
        assertEquals(51, getInt("S.panels[5].miniIndex"));
        assertEquals(200, getInt("S.panels[5].miniCount"));
        assertEquals("按确定键结束游戏", get("S.panels[5].miniText"));
        // Image 1051 is cached only while the mini-game runs and is released on return.
        assertTrue((Boolean) call("SpriteCache", "isImageCached", 1051));
        key(SOFT_LEFT);  // ends it early
        waitFor("S.currentStage", 0, 3000);
        assertEquals(1, getInt("S.panels[0].mode"));
        assertEquals(false, call("SpriteCache", "isImageCached", 1051));

        // The return puts the title menu back at its top level, so the cursor is walked to row 7
        // again.
        assertEquals(0, getInt("S.panels[0].screen.menu.depth"));
        while (getInt("S.panels[0].screen.menu.cursor") != 7) key(DOWN);
        keys(SOFT_LEFT, SOFT_LEFT);  // again, and let it run its 200 frames out
        waitFor("S.currentStage", 5, 3000);
        // After 100 frames it is still running; it returns on its own only after more than 200.
        frames(100);
        assertEquals(5, getInt("S.currentStage"));
        waitFor("S.currentStage", 0, 30000);
        assertTrue(getInt("S.panels[5].frameCounter") > 200);
    }
}
