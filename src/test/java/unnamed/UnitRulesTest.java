package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import java.util.Vector;

import org.junit.Test;

/** Unit's rules on the sample units: blows, skills, items, equipment, buffs, level-up with learnt skills. */
public class UnitRulesTest {
    /**
     * Reads getStat(s, f) by reflection.
     */
    static int stat(Object u, int s, int f) throws Exception {
        return (Integer) u.getClass().getMethod("getStat", int.class, int.class).invoke(u, s, f);
    }

    @Test
    public void blowsSkillsItemsEquipmentBuffsAndLevels() throws Exception {
        newGame();
        Object lin = get("S.party[0]"), su = get("S.party[1]");
        Class unit = type("Unit");
        Object fox = unit.getConstructor(int.class, boolean.class).newInstance(0, true);
        // The fox is built with isAlly true; the heroes have it false.
        assertTrue("isAlly marks the other side: the fox has it, the heroes not", (Boolean) get("S.party[0].isAlly") == false);
        Class info = type("ItemInfo");
        java.lang.reflect.Method getItem = type("SpriteCache").getMethod("getItem", int.class);

        // The fox hits 林风 for 22 - 8 = 14, plus 1..3, so his hpDelta is -15..-17.
        unit.getMethod("applyAttackFrom", unit, int.class).invoke(lin, fox, 1);
        assertTrue("fox 22 - 林风's 8 defence, plus 1..3", -17 <= getInt("S.party[0].hpDelta") && getInt("S.party[0].hpDelta") <= -15);
        unit.getMethod("applyAttackFrom", unit, int.class).invoke(fox, lin, 3);
        // 林风's blow falls under the fox's defence, so the fox loses only 1..3, even on a critical.
        assertTrue("a blow under the defence does only 1..3, even critical", stat(fox, 3, 0) >= 72);

        int foxHp = stat(fox, 3, 0);
        unit.getMethod("applySkill", unit, info).invoke(fox, lin, getItem.invoke(null, 20));
        assertEquals("fireball: flat 40 on the other side", foxHp - 40, stat(fox, 3, 0));
        unit.getMethod("applySkill", unit, info).invoke(lin, su, getItem.invoke(null, 21));
        // 林风 is healed to his maximum of 80, not past it.
        assertEquals("heal on the same side: +60, up to the maximum", 80, stat(lin, 3, 0));

        // Sets his health to 10, so the herb's +50 shows as 60 and as a hpDelta of 50.
        unit.getMethod("setOrAddStat", int.class, int.class, int.class, boolean.class).invoke(lin, 3, 0, 10, true);
        unit.getMethod("applyMove", info).invoke(lin, getItem.invoke(null, 1));
        assertEquals("herb: +50 flat", 60, stat(lin, 3, 0));
        assertEquals(50, getInt("S.party[0].hpDelta"));

        Object sword = getItem.invoke(null, 10);
        // Equipping puts the sword's id, 10, into itemCounts[0], and stat 6 view 3 rises from 18
        // to 23. Unequipping undoes both.
        unit.getMethod("applyItem", info, boolean.class).invoke(lin, sword, true);
        assertEquals("the sword adds 5 attack", 23, stat(lin, 6, 3));
        assertEquals(10, ((short[]) get("S.party[0].itemCounts"))[0]);
        unit.getMethod("applyItem", info, boolean.class).invoke(lin, sword, false);
        assertEquals(18, stat(lin, 6, 3));
        assertEquals(0, ((short[]) get("S.party[0].itemCounts"))[0]);

        // Item 2's buffs are overwritten here so that it gives +50% attack for two rounds: 18 *
        // 1.5 = 27.
        info.getField("buffs").set(getItem.invoke(null, 2), new short[] {6, 2, 50, 2});
        unit.getMethod("applyMove", info).invoke(lin, getItem.invoke(null, 2));
        java.lang.reflect.Method buffed = unit.getMethod("getBuffedStat", int.class);
        assertEquals("+50% attack for two rounds", 27, buffed.invoke(lin, 6));
        // The buff lasts through the first tick and is gone after the second.
        unit.getMethod("tickBuffs", boolean.class).invoke(lin, false);
        assertEquals(27, buffed.invoke(lin, 6));
        unit.getMethod("tickBuffs", boolean.class).invoke(lin, false);
        assertEquals(18, buffed.invoke(lin, 6));

        Vector learnt = new Vector();
        // true when a level is gained. Level 2 raises maximum health from 80 to 100, heals him to
        // it, and sets the next threshold to 50.
        assertEquals(true, unit.getMethod("levelUpTo", int.class, Vector.class).invoke(lin, 2, learnt));
        assertEquals(2, stat(lin, 0, 0));
        assertEquals("level 2's rise: +20 health, healed to it", 100, stat(lin, 3, 0));
        assertEquals("next level at 50 points", 50, stat(lin, 1, 0));
        assertEquals("the heal is learnt at level 2", "[21]", learnt.toString());
        learnt.removeAllElements();
        // Jumping from level 1 to 3 still yields level 2's fireball.
        unit.getMethod("levelUpTo", int.class, Vector.class).invoke(su, 3, learnt);
        assertEquals("two levels at once; the fireball of level 2 still comes", "[20]", learnt.toString());
        // A target level below the current one gives false.
        assertEquals(false, unit.getMethod("levelUpTo", int.class, Vector.class).invoke(su, 1, learnt));
    }
}
