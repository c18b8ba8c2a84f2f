package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.GameHarness.*;

import java.nio.file.Files;

import org.junit.Test;

public class SoundConfigTest {
    private static final String TITLE = "S.panels[0].screen.";

    @Test
    public void volumeSavedInConfigRecordOnExitAndReadAtNextStart() throws Exception {
        // A fresh user.home per run, so the record store holds no earlier config and the level
        // starts at 2.
        System.setProperty("user.home", Files.createTempDirectory("rms").toString());
        startToTitle("file");
        waitFor("SoundManager.player", true, 5000);
        assertEquals(2, getInt("GameCanvas.configLevel"));
        // Two DOWNs reach the sound item; its list opens with the cursor on level 2.
        keys(DOWN, DOWN, SOFT_LEFT);
        assertEquals(3, getInt(TITLE + "menu.currentList"));
        assertEquals(2, getInt(TITLE + "menu.cursor"));
        keys(UP, SOFT_LEFT);
        assertEquals(1, getInt("GameCanvas.configLevel"));
        // Level 1 gives volume 33 while running, yet the same level read back at start gives 40.
        assertEquals(33, getInt("SoundManager.volume"));
        // Exiting from the title is what writes the config record.
        keys(DOWN, DOWN, DOWN, SOFT_LEFT);
        start("file");
        assertEquals(1, getInt("GameCanvas.configLevel"));
        assertEquals(40, getInt("SoundManager.volume"));
    }
}
