package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.GameHarness.*;

import org.junit.Test;

public class SaveRefusalTest {
    /**
     * A refusal shows its reason, leaves slot 1 empty (time 0), and backing out returns to the map
     * (stage 4).
     */
    static void refused(String why) throws Exception {
        SaveLoadTest.saveOrLoad(1, 1);
        assertEquals(why, get("S.dialog.text"));
        settle(3000);
        assertEquals(0, ((Number) call("SaveSlots", "getTime", 1)).longValue());
        key(SOFT_RIGHT);
        assertEquals(4, getInt("S.currentStage"));
    }

    @Test
    public void noSavingOnAnActorsStartCellNorInTheField() throws Exception {
        newGame();
        // Waits until the patrol has walked off to x >= 5 so the player can stand on its start
        // cell (3, 16).
        for (int i = 0; i < 100 && getInt("S.sceneMap.actors[3].tileX") < 5; i++) frames(1);
        script("msprite 0 3 16 0");
        settle(3000);
        assertEquals("the patrol's start cell", 3, getInt("S.sceneMap.player.tileX"));
        refused("此位置不能");

        // On the field map (1) saving is refused anywhere.
        script("scene 1 7 18 0");
        settle(5000);
        assertEquals(1, getInt("S.sceneMap.mapId"));
        refused("此场景不能");
    }
}
