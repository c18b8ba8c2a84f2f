package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import org.junit.Test;

/** An encounter (queued in the form ScriptRunner.randomEncounter builds); "escape" (the fourth command) succeeds by chance and returns to the map. */
public class EscapeTest {
    @Test
    public void encounterInTheFieldThenEscapeBackToTheMap() throws Exception {
        newGame();
        BattleTest.walkToField();
        // Same command form the random encounter builds.
        script("fight 1 1 2 2 3 4");
        waitFor("S.currentStage", 3, 5000);
        assertEquals("an encounter starts a fight that may be fled", 1, getInt("S.fightId"));
        int tries = 0;
        for (int i = 0; i < 600 && getInt("S.currentStage") == 3; i++) {
            if ((Boolean) get("S.dialog.active") || getInt("S.panels[3].battleLog.size") > 0) key(SOFT_LEFT);
            else if (get("S.panels[3].currentUnit") != null && getInt("S.panels[3].menu.depth") == 0) {
                // Three RIGHTs reach the fourth command. This repeats until the escape succeeds by
                // chance.
                keys(RIGHT, RIGHT, RIGHT, SOFT_LEFT);
                tries++;
            } else if (get("S.panels[3].currentUnit") != null) key(SOFT_RIGHT);
            else frames(1);
        }
        assertTrue(tries > 0);
        assertEquals(4, getInt("S.currentStage"));
        assertEquals("an escape leaves result = 0", 0, getInt("S.fightStatus"));
        assertEquals(1, getInt("S.sceneMap.mapId"));
    }
}
