package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import java.util.Vector;

import org.junit.Test;

/**
 * Walks the in-game menu from the map through each entry: status, equip, skills, items, missions,
 * save, load, sound, help and exit to the title.
 */
public class GameMenuTest {
    private static final String M = "S.gameScreen.controller.";

    /** Moves the cursor of the open list to the row and confirms it. */
    static void choose(String menu, int row) throws Exception {
        // Presses down at most eight times, so a row that is never reached fails at the assert
        // below instead of looping forever.
        for (int i = 0; i < 8 && getInt(menu + "cursor") != row; i++) key(DOWN);
        assertEquals(row, getInt(menu + "cursor"));
        key(SOFT_LEFT);
    }

    static int stat(int member, int stat, int field) throws Exception {
        return (Integer) call("S.party[" + member + "]", "getStat", stat, field);
    }

    static int cell(int list, int row, String field) throws Exception {
        Object record = ((Vector) get("S.gameScreen.menuGroups[" + list + "]")).elementAt(row);
        java.lang.reflect.Field f = record.getClass().getField(field);
        // "kind" is read as a plain int; any other field is taken as an int array and its element
        // 2 is returned, such as a skill's cost under "limits".
        return field.equals("kind") ? f.getInt(record) : ((int[]) f.get(record))[2];
    }

    static void hurt(int member) throws Exception {
        // Sets stat 3, field 0 of the member to 10, so the heal later shows as 70 and the herb as
        // 60 (10 + 50).
        call("S.party[" + member + "]", "setOrAddStat", 3, 0, 10, true);
    }

    @Test
    public void rightSoftKeyOnTheMapOpensTheMenuAndEachEntryWorks() throws Exception {
        newGame();
        // Gives one of item 10, the sword, and opens mission 1, so the equip list and the mission
        // log have something to show.
        script("item 10 1;amission 1 前往北边林中讨伐妖狐;smission 1 1");
        settle(3000);
        key(SOFT_RIGHT);
        assertEquals("MoveAction opens the menu", 1, getInt("S.currentStage"));
        assertEquals(0, getInt(M + "currentList"));

        choose(M, 0);
        choose(M, 1);
        assertEquals("party status", 5, getInt(M + "currentList"));
        key(RIGHT);
        assertEquals(1, getInt("S.gameScreen.viewedMember"));
        key(SOFT_RIGHT);

        choose(M, 0);
        choose(M, 0);
        assertEquals("weapon choices: unequip and the sword", 2, ((Vector) get("S.gameScreen.menuGroups[10]")).size());
        int attack = stat(0, 6, 3);
        key(DOWN);
        // The highlighted sword's attack of 5 is compared with 0 for the empty slot; once
        // equipped, attack rises by exactly 5.
        waitFor("S.gameScreen.candidateStats[6]", 5, 2000);
        assertEquals("compared with the empty slot", 0, getInt("S.gameScreen.currentStats[6]"));
        key(SOFT_LEFT);
        assertEquals(10, getInt("S.party[0].itemCounts[0]"));
        assertEquals(attack + 5, stat(0, 6, 3));
        // reserved is 1 while the sword is equipped and drops back to 0 on unequip.
        assertEquals(1, getInt("SpriteCache.items[10].reserved"));
        assertEquals(4, getInt(M + "currentList"));
        choose(M, 0);
        choose(M, 0);
        assertEquals("unequipped", 0, getInt("S.party[0].itemCounts[0]"));
        assertEquals(attack, stat(0, 6, 3));
        assertEquals(0, getInt("SpriteCache.items[10].reserved"));
        key(SOFT_RIGHT);

        hurt(0);
        choose(M, 2);
        // Kind -2 marks a skill that cannot be used from this menu.
        assertEquals("fire is for battles", -2, cell(6, 0, "kind"));
        key(RIGHT);
        assertEquals(1, getInt("S.gameScreen.skillMember"));
        assertEquals("the heal costs 4", 4, cell(6, 0, "limits"));
        int mp = stat(1, 5, 0);
        choose(M, 0);
        choose(M, 0);
        assertEquals(70, stat(0, 3, 0));
        assertEquals(mp - 4, stat(1, 5, 0));
        // Two backs: out of the target list, then out of the skill list.
        keys(SOFT_RIGHT, SOFT_RIGHT);

        hurt(0);
        choose(M, 1);
        assertEquals("items", 2, getInt(M + "currentList"));
        choose(M, 0);
        choose(M, 0);
        assertEquals("the herb heals 50", 60, stat(0, 3, 0));
        assertEquals(0, getInt("SpriteCache.items[1].count"));
        key(SOFT_RIGHT);

        choose(M, 2);
        choose(M, 0);
        assertEquals("mission log", 7, getInt(M + "currentList"));
        assertTrue(((String) get("S.gameScreen.logText")).contains("(前往北边林中讨伐妖狐)"));
        key(SOFT_RIGHT);
        choose(M, 1);
        choose(M, 1);
        choose(M, 0);
        assertEquals("存档成功", get("S.dialog.text"));
        // Row 1 of the slot list is slot 2, since slot rows start at 0.
        assertTrue(((Number) call("SaveSlots", "getTime", 2)).longValue() > 0);
        settle(3000);
        // Money changes after saving, so reading 100 after the load shows the saved value came
        // back.
        script("money 50");
        settle(3000);
        choose(M, 2);
        choose(M, 2);
        assertEquals("load offers the slot just saved", 1, getInt(M + "cursor"));
        choose(M, 1);
        choose(M, 0);
        waitFor("S.currentStage", 4, 3000);
        assertEquals("loaded", 100, getInt("S.money"));
        settle(3000);
        key(SOFT_RIGHT);
        assertEquals(1, getInt("S.currentStage"));
        choose(M, 2);
        choose(M, 3);
        choose(M, 0);
        assertEquals("mute", 0, getInt("GameCanvas.configLevel"));
        assertEquals(0, getInt("SoundManager.volume"));
        choose(M, 4);
        assertEquals("help", 12, getInt(M + "currentList"));
        key(SOFT_RIGHT);
        choose(M, 5);
        // Keeps the old scene so a new one can be detected after exiting.
        Object game = get("GameCanvas.instance.scene");
        choose(M, 0);
        waitFor("S.panels[0].screen", "StoryMenuScreen", 15000);
        assertTrue("exit to the title starts the game anew", game != get("GameCanvas.instance.scene"));
    }
}
