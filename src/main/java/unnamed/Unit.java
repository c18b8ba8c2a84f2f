/*
 * Holds one unit's stats and applies attacks, skills, move items, equipment and level-ups to them.
 * Each of 19 stat rows is [base, bonus, percent, total, extra]. Stat 3 is capped by stat 2's total
 * and stat 5 by stat 4's total, and each change to them is recorded in hpDelta/mpDelta. Timed
 * modifiers in statModifiers count only through getBuffedStat and run down via tickBuffs.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Represents one unit.
 */
public final class Unit {

	public BattleActor controller;
	
	public int typeId, instanceId, level;
	public String name;
	public int[][] stats = new int[19][]; // base, bonus, percent, total, extra
	/**
	 * Mode 1 adds the amount and any other mode adds that percent. The turn count counts down, and
	 * 0 disables the modifier.
	 */
	private int[][] statModifiers = new int[19][3]; // mode, amount, turns

	// count of different types of items
	public short[] itemCounts = new short[5], abilities;
	public short[] moveList;
	
	public int experience;
	public boolean isAlly;
	public int baseSpeed, actionCount;
	
	public boolean hasMoved, active = true, defeated;

	// Last change of health and mana
	public int hpDelta, mpDelta;
	
	private Unit() {
		
	}
	
	public Unit(int id, boolean isAlly) {
		UnitData si = SpriteCache.getSpriteDef(id);
		typeId = si.baseStats[0];
		instanceId = 5000 + typeId;
		this.isAlly = isAlly;
		baseSpeed = si.baseStats[1];
		// level holds the definition id, which selects GameDataLoader.intTables[level-1] and
		// shortTables[level].
		level = id;
		name = si.name;
		this.stats = new int[19][];
		// baseStats[0] is the type and [1] the speed; each later value seeds a stat row starting
		// at stat 0.
		for (int i = 2; i < si.baseStats.length; i++) {
			// base, bonus, percent, total, extra
			this.stats[i-2] = new int[] {si.baseStats[i],0,100,si.baseStats[i],0};
		}
		// With flag 7 unlocked, allies gain 10% on stats 2 and 4 and the totals follow, so 200
		// becomes 220.
		if (isAlly && FlagTable.isUnlocked((byte) 7, 0)) {
			int hp = getStat(2, 0), mp = getStat(4, 0);
			setOrAddStat(2, 0, hp * 110 / 100, true);
			setOrAddStat(4, 0, mp * 110 / 100, true);
			setOrAddStat(2, 3, getStat(2, 0), true);
			setOrAddStat(4, 3, getStat(4, 0), true);
		}
		if (!isAlly) {
			// Enemies take stat 1 from the level table
			int unitLevel = getStat(0, 0);
			int[] levelTable = GameDataLoader.intTables[this.level-1];
			// Level-table rows are 8 values starting at index 1, and row n is level levelTable[0]
			// + n. The row's first value becomes stat 1.
			setOrAddStat(1, 0, levelTable[((unitLevel-levelTable[0])<<3) + 1], true);
		}
		if (si.abilityList != null) {
			// Allies get room for exactly their listed abilities; other units get 24 slots.
			abilities = isAlly ? new short[si.abilityList.length] : new short[24];
			for (int i = 0; i < si.abilityList.length; i++)
				this.abilities[i] = si.abilityList[i];
		} else {
			this.abilities = new short[24];
		}
		this.moveList = si.moveList;
		controller = new BattleActor(this);
	}

	/** Clears all modifiers or counts down their remaining turns. */
	public final void tickBuffs(boolean removeAll) {
		for (int i = 0; i < statModifiers.length; i++) {
			if (removeAll)
				// remove all modifiers even if not expired
				statModifiers[i][2] = 0;
			else if (statModifiers[i][2] > 0)
				// Decrease count
				statModifiers[i][2]--;
		}
	}
	
	/**
	 * Returns the total of a stat with its active modifier applied.
	 */
	public final int getBuffedStat(int i) {
		int a = stats[i][3];
		// A total of 50 with a mode-2 modifier of 20 gives 50 * 120 / 100 = 60; mode 1 would give
		// 70.
		if (statModifiers[i][2] > 0) {
			if (statModifiers[i][0] == 1)
				a += statModifiers[i][1];
			else
				a = a * (100 + statModifiers[i][1]) / 100;
		}
		return a;
	}
	
	public final int getStat(int stat, int field) {
		return stats[stat][field];
	}
	
	public final void setOrAddStat(int stat, int field, int amount, boolean set) {
		if (set)
			stats[stat][field] = amount;
		else
			stats[stat][field] += amount;
	}
	
	public final void save(DataOutputStream output) {
		try {
			// The write order must match load. Modifiers, level and deltas are not stored.
			for (int i = 0; i < stats.length; i++)
				IoUtil.writeIntArray(output, stats[i]);
			IoUtil.writeShortArray(output, abilities);
			IoUtil.writeShortArray(output, itemCounts);
			output.writeBoolean(hasMoved);
		} catch (Exception e) {
			throw new RuntimeException();
		}
	}
	
	public final void load(DataInputStream input) {
		try {
			for (int i = 0; i < stats.length; i++)
				stats[i] = IoUtil.readIntArray(input);
			abilities = IoUtil.readShortArray(input);
			itemCounts = IoUtil.readShortArray(input);
			hasMoved = input.readBoolean();
		} catch (Exception e) {
			throw new RuntimeException();
		}
	}

	/**
	 * Applies a physical attack, multiplied by times.
	 */
	public final void applyAttackFrom(Unit attacker, int times) {
		// Damage is negative: the attacker's buffed stat 6 minus this unit's buffed stat 8,
		// negated, multiplied by times and then raised to at most 0.
		int attackPhys = -(attacker.getBuffedStat(6) - getBuffedStat(8));
		if (attacker.isAlly && FlagTable.isUnlocked((byte) 8, 0))
			attackPhys = -(attacker.getBuffedStat(6) * 104 / 100 - getBuffedStat(8));
		attackPhys *= times;
		if (attackPhys > 0) attackPhys = 0;
		int defend = attackPhys;
		defend -= IoUtil.nextRandom(3) + 1;
		int base = defend;
		// Resist/Weak
		for (int i = 14; i <= 17; i++) {
			if (attacker.getStat(i, 4) != 0) {
				defend += base * getStat(i, 3) / 100;
			}
		}
		// The new value passes through IoUtil.clamp limited by stat 2's total, and hpDelta keeps
		// the actual change.
		defend = IoUtil.clamp(defend + getStat(3, 0), getStat(2, 3)); 
		hpDelta = defend - getStat(3, 0);
		setOrAddStat(3, 0, defend, true);
		mpDelta = 0;
	}

	/**
	 * Applies a skill used by attacker.
	 */
	public final void applySkill(Unit attacker, ItemInfo item) {
		int defend;
		// params[5] is the amount: flat when params[4] is 1, otherwise a percent of stat 2's total
		// for allies or of the damage for foes.
		if (item.params[5] != 0) {
			if (attacker.isAlly == this.isAlly) {
				// Same side
				defend = (item.params[4] == 1 ? item.params[5] : getStat(2, 3) * item.params[5] / 100);
				if ((item.type-20)%4 > 1) {
					hasMoved = false;
				}
			} else if (item.params[4] == 1) {
				defend = -item.params[5];
			} else {
				// Damage
				defend = -(attacker.getBuffedStat(6) - getBuffedStat(8)) * item.params[5] / 100;
				if (attacker.isAlly && FlagTable.isUnlocked((byte) 8, 0))
					defend = -(attacker.getBuffedStat(6) * 104 / 100 - getBuffedStat(8)) * item.params[5] / 100;
				if (defend > 0) defend = 0;
				defend -= IoUtil.nextRandom(3) + 1;
				if (item.params[3] != 0) {
					defend += defend * getStat(item.params[3], 3) / 100;
				}
			}
			defend = IoUtil.clamp(defend + getStat(3, 0), getStat(2, 3)); 
			hpDelta = defend - getStat(3, 0);
			setOrAddStat(3, 0, defend, true);
		} else {
			hpDelta = 0;
		}
		// params[7] is taken from foes and given to allies. params[6] picks a flat amount or a
		// percent of stat 4's total.
		if (item.params[7] != 0) {
			defend = item.params[7];
			if (attacker.isAlly != this.isAlly)
				defend = -defend;
			defend = (item.params[6] == 1 ?
					IoUtil.clamp(getStat(5, 0) + defend, getStat(4, 3)) :
					IoUtil.clamp(getStat(5, 0) + getStat(4, 3) * defend / 100, getStat(4, 3)));
			mpDelta = defend - getStat(5, 0);
			setOrAddStat(5, 0, defend, true);
		} else {
			mpDelta = 0;
		}
		// buffs come in groups of four: a stat index, then mode, amount and turns, which replace
		// any modifier on that stat.
		for (int ii = 0; item.buffs != null && ii < item.buffs.length; ii += 4) {
			for (int a = 0; a < 3; a++) {
				statModifiers[item.buffs[ii]][a] = item.buffs[ii+a+1];
			}
		}
		// A nonzero extra field on stat 10 is refreshed with the buffed value once the new
		// modifiers are in place.
		if (getStat(10, 4) != 0) {
			setOrAddStat(10, 4, getBuffedStat(10), true); 
		}
	}

	/**
	 * Apply move item.
	 */
	public final void applyMove(ItemInfo item) {
		if (item.type%4 > 1) {
			hasMoved = false;
		}
		if (item.params[3] != 0) {
			int defend = (item.params[2] == 1 ? IoUtil.clamp(getStat(3, 0) + item.params[3], getStat(2, 3)) :
				IoUtil.clamp(getStat(3, 0) + getStat(2, 3) * item.params[3] / 100, getStat(2, 3))); 
			hpDelta = defend - getStat(3, 0);
			setOrAddStat(3, 0, defend, true);
		} else {
			hpDelta = 0;
		}
		if (item.params[5] != 0) {
			int defend = (item.params[4] == 1 ? IoUtil.clamp(getStat(5, 0) + item.params[5], getStat(4, 3)) :
				IoUtil.clamp(getStat(5, 0) + getStat(4, 3) * item.params[5] / 100, getStat(4, 3))); 
			mpDelta = defend - getStat(5, 0);
			setOrAddStat(5, 0, defend, true);
		} else {
			mpDelta = 0;
		}
		// From index 6, params are (stat, amount) pairs added to base, and the total is rebuilt as
		// (base + bonus) * percent / 100.
		for (int i = 6; i < item.params.length; i += 2) {
			setOrAddStat(item.params[i], 0, item.params[i+1], false);
			// update total
			setOrAddStat(item.params[i], 3, (getStat(item.params[i], 0) + getStat(item.params[i], 1)) * getStat(item.params[i], 2) / 100, true);
		}
		for (int ii = 0; item.buffs != null && ii < item.buffs.length; ii += 4) {
			for (int a = 0; a < 3; a++) {
				statModifiers[item.buffs[ii]][a] = item.buffs[ii+a+1];
			}
		}
		if (getStat(10, 4) != 0) {
			setOrAddStat(10, 4, getBuffedStat(10), true); 
		}
	}

	/**
	 * Equips or unequips an item.
	 */
	public final void applyItem(ItemInfo item, boolean using) {
		int mod = -1;
		if (using) {
			// Equipping over a filled slot first unequips the stored id, so its effects are
			// reversed before the new ones are added.
			if (this.itemCounts[item.type - 10] > 0) {
				// Unequip the current item of this slot first
				applyItem(SpriteCache.getItem(this.itemCounts[item.type - 10]), false);
			}
			mod = 1;
		}
		// mod is +1 to equip and -1 to unequip, and it flips each effect's sign so unequipping
		// undoes equipping.
		item.reserved += mod;
		this.itemCounts[item.type - 10] += mod * item.id;
		final short[] effects = item.params;
		for (int i = 3; effects != null && i < effects.length; i += 3) {
			// effect is: stat, field, amount
			setOrAddStat(effects[i], effects[i+1], effects[i+2] * mod, false);
			// update total
			setOrAddStat(effects[i], 3, (getStat(effects[i], 0) + getStat(effects[i], 1)) * getStat(effects[i], 2) / 100, true);
		}
		// Lowering a maximum can leave the current value above it, so the current value is cut
		// down to the new total.
		if (getStat(3, 0) > getStat(2, 3))
			setOrAddStat(3, 0, getStat(2, 3), true);
		if (getStat(5, 0) > getStat(4, 3))
			setOrAddStat(5, 0, getStat(4, 3), true);
	}	
	
	/**
	 * Raises the level to newLevel and collects the abilities to learn in lst.
	 */
	public final boolean levelUpTo(int newLevel, Vector lst) {
		int currLevel = getStat(0, 0); // level
		// Returns false only when asked to lower the level. The same level runs no steps but still
		// collects abilities.
		if (newLevel < currLevel)
			return false;
		int levels = newLevel - currLevel;
		int nextLevel = currLevel;
		for (int i = 0; i < levels; i++) {
			nextLevel++;
			int[] levelTable = GameDataLoader.intTables[this.level-1];
			// Going from 5 to 7 with levelTable[0] = 1 reads the rows at (6-1)*8+1 = 41 and 49.
			int y = ((nextLevel-levelTable[0])*8)+1;
			setOrAddStat(0, 0, nextLevel, true);
			// Stat 1's extra keeps only its remainder over the old stat 1 base before the base
			// takes the next table value.
			setOrAddStat(1, 4, getStat(1, 4) % getStat(1, 0), true);
			setOrAddStat(1, 0, levelTable[y], true);
			setOrAddStat(2, 0, levelTable[y+1], false);
			setOrAddStat(4, 0, levelTable[y+2], false);
			setOrAddStat(6, 0, levelTable[y+3], false);
			setOrAddStat(7, 0, levelTable[y+4], false);
			setOrAddStat(8, 0, levelTable[y+5], false);
			setOrAddStat(12, 0, levelTable[y+6], false);
			setOrAddStat(10, 0, levelTable[y+7], false);
			// Totals are rebuilt from stat 2 onward, then stats 3 and 5 are refilled to the new
			// maxima.
			for (int ii = 2; ii < stats.length; ii++) {
				stats[ii][3] = (stats[ii][0] + stats[ii][1]) * stats[ii][2] / 100;
			}
			setOrAddStat(3, 0, getStat(2, 3), true);
			setOrAddStat(5, 0, getStat(4, 3), true);

			hasMoved = false;
		}
		// Pairs of (required level, item id). Abilities are only reported in lst as Integer ids;
		// the abilities array is left unchanged.
		short[] abilityTable = GameDataLoader.shortTables[this.level];
		int reached = getStat(0, 0);
		for (int i = 0; i < abilityTable.length; i += 2) {
			if (abilityTable[i] <= reached) {
				ItemInfo ability = SpriteCache.getItem(abilityTable[i+1]);
				// Abilities of earlier levels are added only if not known yet
				int known = -1;
				for (int ii = 0; ii < abilities.length; ii++) {
					if (abilities[ii] == ability.id) {
						known = ii;
						break;
					}
				}
				// Abilities of exactly the reached level are always listed, even when already
				// known.
				if (abilityTable[i] == reached ||
						(abilityTable[i] < reached && known == -1)) {
					lst.addElement(new Integer(ability.id));
				}
			}
		}
		return true;
	}
	
}
