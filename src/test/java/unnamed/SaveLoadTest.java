package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;
import static unnamed.GameMenuTest.choose;

import org.junit.Test;

public class SaveLoadTest {
    /**
     * M is the in-game menu, T the title menu.
     */
    static final String M = "S.gameScreen.controller.", T = "S.panels[0].screen.menu.";

    /** From the map: menu, system, save (row 1) or load (row 2), the slot, confirm. */
    static void saveOrLoad(int row, int slot) throws Exception {
        // Presses the right soft key until stage 1, the open menu.
        keyUntil(SOFT_RIGHT, "S.currentStage", 1);
        frames(3);
        choose(M, 2);
        choose(M, row);
        // Slots are numbered from 1 and their rows from 0.
        choose(M, slot - 1);
        choose(M, 0);
    }

    static long time(int slot) throws Exception {
        return ((Number) call("SaveSlots", "getTime", slot)).longValue();
    }

    @Test
    public void threeSlotsKeepTheWholeGameAcrossARestartAndContinueLoadsIt() throws Exception {
        // Both starts pass "file", and the second reads the slots the first wrote.
        startToTitle("file");
        key(SOFT_LEFT);
        // Settles up to 100 times until the opening has put the player on the map.
        for (int i = 0; i < 100 && get("S.sceneMap.player") == null; i++) settle(15000);
        settle(15000);
        // Slot 1 is saved before any change, so it has a time later but the older state.
        saveOrLoad(1, 1);
        settle(3000);
        key(SOFT_RIGHT);
        // State to save: sword, letter, money 100 + 23 = 123, mission 1, trigger 3 (the chest
        // flag) and the player at (9, 12) facing 1.
        script("item 10 1;item 30 1;money 23;amission 1 前往北边林中讨伐妖狐;smission 1 1;trigger 3;msprite 0 9 12 1");
        settle(5000);
        // Slot -1 saves without the slot list; the 7 added after it is undone by loading it back,
        // leaving 123.
        assertEquals(null, call("SaveSlots", "saveRecord", -1, null));
        script("money 7");
        settle(3000);
        assertEquals(null, call("SaveSlots", "loadRecord", -1, null));
        assertEquals("slot -1 keeps the party, the items and the money", 123, getInt("S.money"));
        // Equips the sword directly, and member 1 is brought down to the 10 checked after loading.
        call("S.party[0]", "applyItem", call("SpriteCache", "getItem", 10), true);
        GameMenuTest.hurt(1);
        int herbs = getInt("SpriteCache.items[1].count"), water = getInt("SpriteCache.items[2].count");
        int attack = GameMenuTest.stat(0, 6, 3);
        saveOrLoad(1, 3);
        assertEquals("存档成功", get("S.dialog.text"));
        settle(3000);
        assertTrue(time(1) > 0 && time(3) > 0);
        assertEquals("slot 2 stays empty", 0, time(2));
        // Slot 3's label after so little play.
        assertEquals("0:1", call("SaveSlots", "getSlotLabel", 3));

        // System row 2, exit row 5, confirm: back to the title.
        choose(M, 2);
        choose(M, 5);
        choose(M, 0);
        waitFor("S.panels[0].screen", "StoryMenuScreen", 15000);
        frames(10);
        choose(T, 5);
        startToTitle("file");
        // With saves present, the title opens on row 1 rather than on a new game.
        assertEquals("continue is offered first", 1, getInt(T + "cursor"));
        key(SOFT_LEFT);
        assertEquals("the last saved slot", 2, getInt(T + "cursor"));
        assertEquals("0:1", get("S.panels[0].screen.optionItems[0].label"));
        assertEquals("", get("S.panels[0].screen.optionItems[1].label"));
        key(SOFT_LEFT);
        waitFor("S.currentStage", 4, 5000);
        settle(5000);

        assertEquals(0, getInt("S.sceneMap.mapId"));
        assertEquals(9, getInt("S.sceneMap.player.tileX"));
        assertEquals(12, getInt("S.sceneMap.player.tileY"));
        assertEquals(1, getInt("S.sceneMap.player.facing"));
        assertEquals(2, ((java.util.Vector) get("S.party")).size());
        assertEquals(10, getInt("S.party[0].itemCounts[0]"));
        assertEquals(attack, GameMenuTest.stat(0, 6, 3));
        assertEquals(10, GameMenuTest.stat(1, 3, 0));
        assertEquals(1, getInt("SpriteCache.items[10].reserved"));
        assertEquals(1, getInt("SpriteCache.items[30].count"));
        assertEquals(herbs, getInt("SpriteCache.items[1].count"));
        assertEquals(water, getInt("SpriteCache.items[2].count"));
        assertEquals(123, getInt("S.money"));
        assertEquals("the chest stays opened", true, call("SpriteCache", "isFlagSet", 3));
        assertEquals(1, getInt("S.scheduledMissions[0].extra"));
        assertEquals("前往北边林中讨伐妖狐", get("S.scheduledMissions[0].label"));
        // After loading, the time offset equals slot 3's stored time, so play time goes on from
        // it.
        assertEquals("play time goes on from the slot's", time(3), ((Number) get("SaveSlots.timeOffset")).longValue());
    }
}
