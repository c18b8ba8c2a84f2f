package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.GameHarness.*;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void openingJoinsThePartyGivesMoneyAndAPotionAndLoadsTheVillage() throws Exception {
        // The opening cutscene sets everything below, and newGame returns after it.
        newGame();
        assertEquals(2, ((java.util.Vector) get("S.party")).size());
        assertEquals("林风", get("S.party[0].name"));
        assertEquals(100, getInt("S.money"));
        assertEquals(1, getInt("SpriteCache.items[1].count"));
        assertEquals(0, getInt("S.sceneMap.mapId"));
        assertEquals(4, getInt("S.currentStage"));
        assertEquals(7, getInt("S.sceneMap.player.tileX"));
        assertEquals(15, getInt("S.sceneMap.player.tileY"));
        assertEquals(0, getInt("S.sceneMap.player.facing"));
        assertEquals(1001, getInt("S.sceneMap.player.spriteId"));
        // A wipe offset of 0 means the screen is fully open without a separate fade-in.
        assertEquals("the scene's own fadein opened the screen", 0, getInt("ScreenOverlay.wipeOffset"));
        assertEquals(false, get("S.fieldOpen"));
        // The village music.
        assertEquals("1.mid", get("SoundManager.currentMusic"));
    }
}
