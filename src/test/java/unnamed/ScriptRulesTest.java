package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.GameHarness.*;

import org.junit.Test;

/** The rules the map and its scripts rest on, in the village after the opening (money 100, one herb, event 0 set). */
public class ScriptRulesTest {
    /**
     * Conditions come back as 1 for true and 0 for false, never as booleans.
     */
    private static int eval(String condition) throws Exception {
        return (Integer) call("GameCanvas.instance.scene", "evaluateCondition", condition);
    }

    private static boolean passable(int x, int y) throws Exception {
        return (Boolean) call("IoUtil", "isPassable", get("S.sceneMap.player"), x, y);
    }

    @Test
    public void conditionsCellsZonesAndIfEndSkipping() throws Exception {
        newGame();
        // & and | share one level and run left to right: (1|0)&0 gives 0. If & bound tighter,
        // 1|(0&0) would give 1.
        assertEquals("& and | alike, left to right", 0, eval("1|0&0"));
        // Likewise (0&1)|1 gives 1.
        assertEquals(1, eval("0&1|1"));
        assertEquals("! binds first", 0, eval("!0&0"));
        assertEquals("brackets", 1, eval("!(0&1)"));
        assertEquals(1, eval("(1|0)&!0"));
        assertEquals("> and < before &", 1, eval("money>99&money<101"));
        assertEquals(1, eval("money=100"));
        // = binds last, so this reads (1&money)=100, which is 1=100 and gives 0.
        assertEquals("= last of all", 0, eval("1&money=100"));
        assertEquals(0, eval("money>100|money<100"));
        assertEquals(1, eval("item[1,1]&!item[1,2]"));
        assertEquals(1, eval("event[0]&!event[3]"));
        assertEquals(1, eval("(x[0]=7)&(y[0]=15)&(x[1]=4)"));
        assertEquals(1, eval("(ml=1)&(ll=1)&(choice=0)&(result=0)"));
        // Both stay 0 until the cost command runs at the end of this test.
        assertEquals("paid features stay locked", 0, eval("cost[4]|pay"));
        assertEquals("the village switches invisibility off", 0, eval("ftrigger[4]"));
        assertEquals(1, eval("(account[0]=5)&(account[1]=3)"));

        assertEquals("walls", false, passable(0, 0));
        assertEquals("houses", false, passable(2, 4));
        assertEquals("the well", false, passable(2, 11));
        assertEquals("NPCs", false, passable(4, 4));
        // The map is 20 cells wide, so x=20 is one past the last column.
        assertEquals("off the map", false, passable(20, 5));
        assertEquals("paths", true, passable(7, 14));

        assertEquals("no zone", false, call("GameCanvas.instance.scene", "checkAction", 5, 5));
        assertEquals("the chest's zone", true, call("GameCanvas.instance.scene", "checkAction", 12, 14));
        settle(5000);
        int items = getInt("SpriteCache.items[1].count") + getInt("SpriteCache.items[2].count");
        call("GameCanvas.instance.scene", "checkAction", 12, 14);
        settle(3000);
        // The herb and item 2 counts are summed after the first opening; a second opening must
        // leave that sum unchanged.
        assertEquals("the chest gives once", items, getInt("SpriteCache.items[1].count") + getInt("SpriteCache.items[2].count"));

        int money = getInt("S.money");
        // The false "if 0" skips its nested if/end pair and stops at its own end, so money 8 runs.
        // Inside "if 1", only money 16 is skipped. Then money 64 runs, and halt drops money 128.
        script("if 0;money 1;if 1;money 2;end;money 4;end;money 8;if 1;if 0;money 16;end;money 32;end;money 64;halt;money 128");
        settle(3000);
        assertEquals("false ifs skip to their own end; halt drops the rest", money + 8 + 32 + 64, getInt("S.money"));
        script("cost 4");
        settle(3000);
        assertEquals("the cost command unlocks", 1, eval("cost[4]"));
    }
}
