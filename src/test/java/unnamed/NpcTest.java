package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class NpcTest {
    private static int[] cell(int id) throws Exception {
        Object actor = call("S.sceneMap", "findActor", id);
        return new int[] {field(actor, "tileX"), field(actor, "tileY")};
    }

    private static int field(Object o, String name) throws Exception {
        // getDeclaredField sees only fields declared on the actor's own class.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return ((Number) f.get(o)).intValue();
    }

    @Test
    public void moversWalkTalkingTurnsAndRunsZonesRunExitLoadsTheField() throws Exception {
        newGame();
        Set<Integer> villager = new HashSet<>(), patrol = new HashSet<>();
        // Sixty samples two frames apart, 120 frames in all.
        for (int i = 0; i < 60; i++, frames(2)) {
            int[] c = cell(3);
            // Actor 3 wanders but never more than 2 tiles from (7, 10).
            assertTrue("auto stays within its limit", Math.abs(c[0] - 7) <= 2 && Math.abs(c[1] - 10) <= 2);
            // x * 100 + y packs a cell into one int, for example (7, 10) becomes 710; this holds
            // while y stays under 100.
            villager.add(c[0] * 100 + c[1]);
            c = cell(4);
            assertEquals("serial walks its row", 16, c[1]);
            patrol.add(c[0]);
            c = cell(1);
            // Actor 1 never leaves (4, 4).
            assertEquals("still stands", 404, c[0] * 100 + c[1]);
        }
        assertTrue("auto wanders", villager.size() > 1);
        assertTrue("serial walks xmove 3 and back: " + patrol, patrol.contains(3) && patrol.contains(6));

        // Puts the player at (5, 4) facing 3, beside actor 1, so LEFT faces and talks to it.
        script("msprite 0 5 4 3");
        settle(3000);
        key(LEFT);
        waitFor("S.dialog.active", true, 3000);
        assertEquals("the chief turns to the player", 1, getInt("S.sceneMap.actors[0].facing"));
        assertNotNull("a choice", get("S.dialog.options"));
        waitFor("S.dialog.typing", false, 3000);
        // RIGHT moves to the second option, which sets choice to 1.
        key(RIGHT);
        key(FIRE);
        settle(5000);
        assertEquals(1, getInt("S.choice"));
        assertEquals("no: halt skips the gift", 0, getInt("SpriteCache.items[30].count"));
        key(LEFT);
        waitFor("S.dialog.active", true, 3000);
        // The second talk confirms the default first option, so choice is 0.
        key(FIRE);
        settle(5000);
        assertEquals(0, getInt("S.choice"));
        assertEquals("yes: the letter", 1, getInt("SpriteCache.items[30].count"));
        assertEquals(1, getInt("S.scheduledMissions[0].value"));

        script("msprite 0 12 15 0");
        settle(3000);
        int potions = getInt("SpriteCache.items[1].count") + getInt("SpriteCache.items[2].count");
        key(UP);
        waitFor("S.dialog.active", true, 3000);
        settle(5000);
        assertTrue("the chest gives a herb or water", getInt("SpriteCache.items[1].count") + getInt("SpriteCache.items[2].count") > potions);
        // Index 13 * 20 + 12 = 272 reads row 13, column 12 of a layer 20 tiles wide.
        assertEquals("the chest shows open", 7, ((byte[]) get("S.sceneMap.groundLayer"))[13 * 20 + 12]);

        // The exit sits at (7, 1); the field map places the player at (7, 18).
        script("msprite 0 7 1 0");
        settle(3000);
        key(UP);
        waitFor("S.sceneMap.mapId", 1, 5000);
        waitFor("S.fieldOpen", true, 3000);
        settle(5000);
        assertEquals(7, getInt("S.sceneMap.player.tileX"));
        assertEquals(18, getInt("S.sceneMap.player.tileY"));
        // Actor 1 belongs to the village and does not exist on the field map.
        assertNull(call("S.sceneMap", "findActor", 1));
    }
}
