package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import java.util.Vector;

import org.junit.Test;

/** The boss cell of the field starts the scripted fight; plain blows lose it (game over, title), fire wins it. */
public class BattleTest {
    /**
     * Path prefix of the battle panel.
     */
    static final String B = "S.panels[3].";

    /** From the village start, up through the exit to the field's entry (mapId is set while the field still loads). */
    static void walkToField() throws Exception {
        // Up to 30 presses, each settled, until mapId becomes 1. Then it waits for the entry row
        // 18.
        for (int i = 0; i < 30 && getInt("S.sceneMap.mapId") != 1; i++) { key(UP); settle(5000); }
        waitFor("S.sceneMap.player.tileY", 18, 15000);
        settle(5000);
    }

    /** From the village start, into the field and up to the boss cell (15 steps: no encounter). */
    static void walkToBoss() throws Exception {
        walkToField();
        // Pressing stops once the dialog opens, which must happen on row 3.
        for (int i = 0; i < 20 && !(Boolean) get("S.dialog.active"); i++) key(UP);
        assertEquals(3, getInt("S.sceneMap.player.tileY"));
        assertEquals("前方妖气冲天……", get("S.dialog.text"));
        // Confirms dialogs until the stage becomes 3.
        for (int i = 0; i < 50 && getInt("S.currentStage") != 3; i++) if ((Boolean) get("S.dialog.active")) key(SOFT_LEFT); else frames(2);
        assertEquals(3, getInt("S.currentStage"));
    }

    /** Answers the battle with keys until it has left the battle screen; returns the order in which units acted. */
    static StringBuilder said = new StringBuilder("|");

    static void note(Object line) {
        // Skips a line equal to the last one noted, so a text shown over many frames counts once.
        if (!said.toString().endsWith("|" + line + "|")) said.append(line).append('|');
    }

    static String fight(boolean fire) throws Exception {
        StringBuilder order = new StringBuilder();
        Object last = null;
        for (int i = 0; i < 1500 && getInt("S.currentStage") == 3; i++) {
            Object actor = get(B + "targetUnit");
            // A unit is recorded when it becomes the target with a non-zero action. last resets on
            // action 0, so a unit acting twice in a row is recorded twice.
            if (actor != last && actor != null && getInt(B + "actionType") != 0) order.append(get(B + "targetUnit.name")).append(' ');
            last = getInt(B + "actionType") != 0 ? actor : null;
            if ((Boolean) get("S.dialog.active")) { note(get("S.dialog.text")); key(SOFT_LEFT); }
            else if (getInt(B + "battleLog.size") > 0) { note(get(B + "battleLog.items[" + get(B + "battleLog.head") + "]")); key(SOFT_LEFT); }
            else if (get(B + "currentUnit") != null && getInt(B + "menu.depth") == 0) {
                // For 林风 with fire: RIGHT and three confirms. Every other unit takes the first
                // command with two confirms.
                if (fire && "林风".equals(get(B + "currentUnit.name"))) keys(RIGHT, SOFT_LEFT, SOFT_LEFT, SOFT_LEFT);
                else keys(SOFT_LEFT, SOFT_LEFT);
            } else frames(1);
        }
        return order.toString();
    }

    @Test
    public void bossFightByKeysLostWithBlows() throws Exception {
        newGame();
        walkToBoss();
        String order = fight(false);
        assertTrue(said.toString(), said.toString().startsWith("|妖狐出现了|妖狐：又来了两个送死的。|林风：少废话，看招！|"));
        assertTrue("the fastest acts first: fox, then 苏雪, then 林风: " + order, order.startsWith("妖狐 苏雪 林风 妖狐 "));
        assertEquals("a loss in a fight that may end the game returns to the title", 0, getInt("S.currentStage"));
        assertEquals(0, getInt("S.fightStatus"));

        // After the loss the title screen comes back.
        waitFor("S.panels[0].screen", "StoryMenuScreen", 5000);
    }
}
