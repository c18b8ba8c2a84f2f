package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import org.junit.Test;

public class EncounterTest {
    @Test
    public void aStepOnTheFieldWhenTheCountRunsOutOpensABattleWithTheTablesEnemies() throws Exception {
        newGame();
        // Loads the field directly instead of walking there.
        script("scene 1 7 10 0");
        waitFor("S.fieldOpen", true, 5000);
        settle(5000);
        set("S.sceneMap.randomDelay", -1);
        key(DOWN);
        waitFor("S.currentStage", 3, 5000);
        assertEquals("2", get("S.battleScreen.mapId"));
        // The first two units are the party.
        int enemies = getInt("S.battleScreen.units.size") - 2;
        assertTrue(enemies >= 1 && enemies <= 3);
        for (int i = 2; i < 2 + enemies; i++) {
            int id = getInt("S.battleScreen.units.items[" + i + "].level");
            assertTrue("wolf or bandit: " + id, id == 3 || id == 4);
        }
    }
}
