/*
 * Runs a turn-based battle as a Panel. setActive(true) loads the numeric map file, effect layouts
 * and unit sprites, places the units added through addUnit into fixed slots and starts music;
 * setActive(false) unloads all of it and restores the earlier music. Each frame, update() first
 * drains toasts, dialog events and the paged battle log, then either picks the next actor by a
 * per-round gauge or advances the running action. paint() draws the tile background, units by
 * layer, effect frames, party panels, the log and the MenuList, which calls back into drawList,
 * drawCell, paintSlot and isAllowed. An action passes through prepareAction (targets and hit
 * rolls), then stepAction (one effect-layout cell per frame, then results), then a resolution step
 * with actionType 4 that marks units at 0 of stat 3 as knocked out; units with isAlly set act from
 * their ability script, while game.party members use the menu.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleScreen extends Panel
{

    /**
     * Screen phase set by setPhase from effect-layout cells: 2 shakes the background, 3 to 6 flash
     * one colour for a frame, 7 to 10 toggle a lasting colour fill, and 11 and 12 toggle which
     * units are hidden; paint returns the handled phases to 0.
     */
    private int state;
    /**
     * Frames since the last setPhase; paint advances it and the shake reads shakeOffsets by it.
     */
    private int frameTick;

    /**
     * Item ids used for the owned-item list and the item page; the static block sets them to 0
     * through 5.
     */
    private static final short[] defaultOrder;

    /**
     * Must hold a decimal integer before setActive(true), which parses it to build the map
     * resource name.
     */
    public String mapId;
    /**
     * Tile bytes, mapWidth * mapHeight of them, read in setActive(true) and drawn once into the
     * offscreen buffer by drawBackground.
     */
    private byte[] mapData;
    private int mapWidth;
    private int mapHeight;
    /**
     * Set whenever the map is reloaded or released, so the next drawBackground repaints the
     * offscreen buffer instead of reusing it.
     */
    private boolean needsRedraw;

    /**
     * Texts handed to game.showDialog one per frame, but only once the battle log is empty;
     * cleared on deactivation.
     */
    public RingBuffer pendingEvents;
    /**
     * Texts handed to game.showDialog once one side has no active units, before any rewards are
     * given.
     */
    public RingBuffer pendingMessages;

    /**
     * Every combatant in addUnit order; each unit's instanceId equals its index here, which
     * pickUnitId, prepareAction and the target page rely on.
     */
    private RingBuffer units;

    /**
     * Active units per side: addUnit counts every unit, and the idle step in update takes out
     * knocked-out or fled units and puts back recovered ones. pickUnitId draws its random pick
     * from these counts, so they must equal the number of eligible units.
     */
    private int enemyCount;
    private int allyCount;

    /**
     * The four MenuList pages, in the order the update code numbers as rows 0 to 3: top commands,
     * abilities, items and unit targets.
     */
    private Vector attackList;
    private Vector defendList;
    private Vector itemList;
    private Vector skillList;
    /**
     * ItemInfo entries for owned items, then every party member's abilities; menu Records index
     * into this Vector, so it has to be rebuilt whenever item counts or abilities change.
     */
    private Vector monsterTypes;

    /**
     * Top of the four-line battle log box, the same y that paint uses for it; handed to MenuList
     * in its page settings.
     */
    private final short messageBoxY = (short)(DeviceConfig.boxHeight - 4 * DeviceConfig.rowStride - 8);

    private MenuList menu;

    /**
     * Party panel height; panelY puts the panels one pixel above the bottom edge.
     */
    private int panelHeight;
    private int scrollOffset;

    private int panelY;

    /**
     * Width of one party panel; paint spaces the panels rowHeight + 5 apart.
     */
    private int rowHeight;
    /**
     * Height of the command bar that drawList draws at footerY along the bottom; the panel of the
     * unit choosing at the top page is lifted by this much so it clears the bar.
     */
    private int footerHeight;

    private int footerOffset;
    private int footerY;
    /**
     * Height of the area above the panels where units stand; the y values in both slot tables are
     * taken from it.
     */
    private int listHeight;

    private int padding;

    /**
     * Vertical gap between slots: half of what is left of listHeight after padding is taken off
     * both ends.
     */
    private int columnOffset;

    /**
     * Distance of the slot column from the screen edge: playerPositions counts from the left,
     * enemyPositions from boxWidth.
     */
    private short baseY;

    /**
     * Slot (x, y) pairs for isAlly units: pair 0 serves a side of one, pairs 1 and 2 a side of
     * two, pairs 3 to 5 a side of three, reached by the offset n*n - n + 2*slot.
     */
    private short[] playerPositions;
    private short[] enemyPositions;

    /**
     * Unit whose command is being chosen; null between actions, and that null is what lets update
     * pick the next actor.
     */
    private Unit currentUnit;
    /**
     * The acting unit, set by selectNextActor; stepAction passes it as the source of melee damage
     * and resets its controller when the effect ends.
     */
    private Unit targetUnit;
    /**
     * Set by a successful flee roll; the roll also zeroes enemyCount, which sends update into
     * end-of-battle handling.
     */
    private boolean escaped;
    /**
     * Set once results are settled; from then on update skips battle logic and only decrements
     * game.transitionCount.
     */
    private boolean turnDone;
    /**
     * 0 while choosing, 1 melee, 2 ability, 3 item, 4 waiting for hit animations before the
     * knock-out check.
     */
    private int actionType;
    /**
     * Ability or item id for action types 2 and 3.
     */
    private int actionArg;
    /**
     * Short messages shown one at a time for 10 frames each in the top bar.
     */
    private RingBuffer toastQueue;
    /**
     * Lines for the bottom box; paint shows the first four, key 6 drops up to four, and battle
     * logic waits until the log is empty.
     */
    private RingBuffer battleLog;
    private String toast;
    /**
     * Units hit by the current action; targetResults keeps each one's result at the same index: 0
     * miss, 1 hit, 2 or 3 critical by attacker side. targetResults has room for four targets.
     */
    private Vector targets;
    private int[] targetResults;
    /**
     * Track playing before the battle, restored by setActive(false).
     */
    private String savedBgm;
    /**
     * Remembered cursor per party member (first index, the member's position in game.party) and
     * per page, so the menu reopens where that member left it; sized for four members.
     */
    private int[][] actionCache;
    /**
     * (dx, dy) pairs applied to the background during phase 2, one pair per frame; the last pair,
     * 0 and 0, ends at rest.
     */
    private static byte[] shakeOffsets;

    /**
     * Current effect-layout row: groups of five bytes, read by drawEffects as image id, frame, x,
     * y and layer.
     */
    private byte[] effectData;
    /**
     * Layout anchor: 0 places effects relative to the first target, any other value at a fixed
     * point on that target's side of the screen.
     */
    private int effectSide;
    /**
     * Layout kind: 0 offsets effects by the target's position plus its move target, any other
     * value by only one of the two.
     */
    private int effectKind;

    private int toastTimer;

    /**
     * Frame counter for blinking and bobbing; setActionState also resets it.
     */
    private int animTick;
    /**
     * Next cell of the effect layout; reset to 0 on frames that play no layout.
     */
    private int effectIndex;
    /**
     * Set when setActive starts battle music; update plays the same track again once pendingEvents
     * is empty.
     */
    private boolean battleMusicOn;
    /**
     * Toggled by phases 7 to 10; while set, paint skips the background, so only flashState's
     * colour fill shows behind the units.
     */
    private boolean screenFlash;

    private int flashState;
    /**
     * Which units drawUnits hides: 1 the acting unit, 2 or more the acting unit's whole side;
     * phases 11 and 12 toggle it.
     */
    private int targetFilter;
    /**
     * 0 normal menu, 1 auto attack, 2 flee attempt; keys 8 and 9 toggle it while the battle is
     * idle.
     */
    private int commandMode;
    /**
     * Two-step counter for the flag 5 sequence at battle end; it is 1 while waiting for the game
     * to go idle.
     */
    private int skillPhase;
    /**
     * Flag index found by the end-of-battle scan, or -1; an index that is still locked ends the
     * battle without experience.
     */
    private int selectedSkill;

    /**
     * Side sizes at battle start. Slots and layers were assigned from them, so prepareAction uses
     * these rather than the live counts to find slot coordinates after units fall.
     */
    private int savedAllyCount;
    private int savedEnemyCount;
    /**
     * Frames counted before a melee effect starts; set to 1 when the melee starts and cleared
     * after resolution.
     */
    private int pendingFrames;

    /**
     * Top-level command labels; static, but each constructor assigns them.
     */
    private static String[] menuLabels;
    /**
     * False means stepAction must first load the images for the next layout; it is set false after
     * each action.
     */
    private boolean effectsLoaded;
    /**
     * Image ids loaded for the current effect, released by clearEffects.
     */
    private RingBuffer effectIds;
    /**
     * Experience earned in the reward pass, applied to party units on a later pass after the
     * reward messages.
     */
    private int pendingExp;


    public BattleScreen(ScriptRunner game)
    {
        super(game);
        panelHeight = 72;
        scrollOffset = 0;
        panelY = DeviceConfig.boxHeight - panelHeight - 1;
        rowHeight = 78;
        footerHeight = 26;
        footerOffset = 0;
        footerY = DeviceConfig.boxHeight - footerHeight;
        listHeight = DeviceConfig.boxHeight - panelHeight - 48;
        padding = 50;
        // Worked example with boxHeight 320: panelY = 247, footerY = 294, listHeight = 200 and
        // columnOffset = (200 - 100) / 2 = 50.
        columnOffset = (listHeight - (padding << 1)) / 2;
        baseY = 40;
        // With listHeight 200 and columnOffset 50 the pairs are (36,150) for one unit; (40,100)
        // and (40,200) for two; and (40,100), (28,150), (40,200) for three.
        playerPositions = (new short[] {
            (short)(baseY - 4), (short)(listHeight - columnOffset), baseY, (short)(listHeight - 2 * columnOffset), baseY, (short)listHeight, baseY, (short)(listHeight - 2 * columnOffset),
            (short)(baseY - 12), (short)(listHeight - columnOffset), baseY, (short)listHeight
        });
        // Mirror of playerPositions measured from the right edge, with slightly different x nudges
        // for the single and middle slots.
        enemyPositions = (new short[] {
            (short)(DeviceConfig.boxWidth - baseY + 4), (short)(listHeight - columnOffset), (short)(DeviceConfig.boxWidth - baseY), (short)(listHeight - 2 * columnOffset), (short)(DeviceConfig.boxWidth - baseY), (short)listHeight, (short)(DeviceConfig.boxWidth - baseY), (short)(listHeight - 2 * columnOffset),
            (short)(DeviceConfig.boxWidth - baseY + 14), (short)(listHeight - columnOffset), (short)(DeviceConfig.boxWidth - baseY), (short)listHeight
        });
        currentUnit = null;
        targetUnit = null;
        toast = null;
        effectsLoaded = true;
        effectIds = new RingBuffer(20);

        needsRedraw = true;
        pendingEvents = new RingBuffer(20);
        pendingMessages = new RingBuffer(20);
        units = new RingBuffer(10);
        attackList = new Vector();
        defendList = new Vector();
        itemList = new Vector();
        skillList = new Vector();
        menu = null;
        toastQueue = new RingBuffer(30);
        battleLog = new RingBuffer(20);
        targets = new Vector(4);
        targetResults = new int[4];
        selectedSkill = -1;

        menuLabels = new String[] {
            SpriteCache.getText(SpriteCache.TEXT_18), SpriteCache.getText(SpriteCache.TEXT_19), SpriteCache.getText(SpriteCache.TEXT_20), SpriteCache.getText(SpriteCache.TEXT_21)
        };
        // Per-page settings for MenuList, one row per page in the same order as the Vector array;
        // MenuList interprets the fields.
        int[][] cols = new int[][] {
            {
                34, 4, 0, 1, 1, 8, messageBoxY, 0
            }, {
                224, 4, 0, 1, 0, 8, messageBoxY, 31
            }, {
                224, 4, 0, 1, 0, 8, messageBoxY, 31
            }, {
                127, 3, 0, 1, 0, 45, messageBoxY, 0
            }
        };
        menu = new MenuList(new Vector[] {
            attackList, defendList, itemList, skillList
        }, cols);

        // Fills the top page with the four labels; update treats indexes 0 to 3 there as attack,
        // ability, item and flee.
        IoUtil.fillMenu(attackList, menuLabels, null, new int[] {
            3, 1, 2, -1
        });
    }

    public final void setActive(boolean f)
    {
        Unit u;
        if(f)
        {
            // Saves the current track before closing sound, so setActive(false) can restore it.
            savedBgm = SoundManager.getCurrentMusic();
            SoundManager.close();
        }
        if(f)
        {
            // Integer.parseInt drops leading zeros, so mapId "007" opens 7.map, and a non-numeric
            // id throws NumberFormatException.
            IoUtil.openResource("/mapdata/", (new StringBuffer()).append(Integer.parseInt(mapId)).append(".map").toString());
            DataInputStream dis = IoUtil.currentStream;
            try
            {
                // Map layout: two big-endian ints for width and height, one ignored byte, then
                // width*height tile bytes; any read exception is caught and the stream is still
                // closed.
                mapWidth = dis.readInt();
                mapHeight = dis.readInt();
                dis.readByte();
                mapData = new byte[mapWidth * mapHeight];
                dis.readFully(mapData, 0, mapWidth * mapHeight);
            }
            catch(Exception ex) { }
            IoUtil.closeResource();
            System.gc();
        } else
        {
            mapData = null;
            System.gc();
        }
        System.gc();
        needsRedraw = true;
        // Leaving the battle: release layouts, effect images and the fixed sprites used by panels,
        // bars and the command bar.
        if(!f)
        {
            SpriteCache.clearLayouts();
            clearEffects();
            SpriteCache.removeImage(6045);
            SpriteCache.removeImage(6075);
            SpriteCache.removeImage(6046);
            SpriteCache.removeImage(6051);
            SpriteCache.removeImage(6037);
            SpriteCache.removeImage(6032);
            mapData = null;
            System.gc();
        }
        if(f)
        {
            // Effect layouts are read only when none are cached, so later battles reuse them.
            if(SpriteCache.layouts == null)
            {
                IoUtil.openResource("/", "effect.bin");
                SpriteCache.loadLayouts(IoUtil.currentStream);
                IoUtil.closeResource();
                System.gc();
            }
            System.gc();
        }
        // Loads or releases each unit's battle sprite; leaving also releases the sprite at 3000 +
        // typeId + 20 that the party panels draw.
        for(int i = 0; i < units.size; i++)
        {
            u = (Unit)units.get(i);
            if(f)
            {
                SpriteCache.loadImage(5000 + u.typeId);
            } else
            {
                SpriteCache.removeImage(5000 + u.typeId);
                SpriteCache.removeImage(3000 + u.typeId + 20);
            }
            System.gc();
        }

        if(f)
        {
            // Incremented once per activation; update decrements it after turnDone.
            game.transitionCount++;
            // Fresh cursor memory for each battle.
            actionCache = new int[4][5];
            setActionState(0, 0);
            toastQueue.clear();
            battleLog.clear();
            skillPhase = 0;
            // Per-side slot counters: slot keeps the raw order, while layer skips 1 for a side of
            // two (layers 0 and 2) and is forced to 1 for a single unit, so draw order follows the
            // slot's screen position.
            int allyIdx = 0;
            int enemyIdx = 0;
            for(int i = 0; i < units.size; i++)
            {
                if((u = (Unit)units.get(i)).isAlly)
                {
                    // Example: with three units on this side, the third (allyIdx 2) uses offset 9
                    // - 3 + 4 = 10, the last pair.
                    int offset = allyCount * allyCount - allyCount + allyIdx * 2;
                    u.controller.slot = allyIdx;
                    if(allyCount == 2 && allyIdx == 1)
                        allyIdx++;
                    u.controller.layer = allyIdx++;
                    if(allyCount == 1)
                        u.controller.layer = 1;
                    u.controller.setPosition(playerPositions[offset], playerPositions[offset + 1]);
                    battleLog.enqueue((new StringBuffer()).append(u.name).append(SpriteCache.getText(SpriteCache.TEXT_57)).toString());
                } else
                {
                    int offset = enemyCount * enemyCount - enemyCount + enemyIdx * 2;
                    u.controller.slot = enemyIdx;
                    if(enemyCount == 2 && enemyIdx == 1)
                        enemyIdx++;
                    u.controller.layer = enemyIdx++;
                    if(enemyCount == 1)
                        u.controller.layer = 1;
                    u.controller.setPosition(enemyPositions[offset], enemyPositions[offset + 1]);
                }
                // Starts buffs and fills the turn gauge (stat 10 slot 4) from the buffed stat 10,
                // so selectNextActor can order the first round.
                u.tickBuffs(true);
                u.setOrAddStat(10, 4, u.getBuffedStat(10), true);
            }

            battleLog.enqueue(SpriteCache.getText(SpriteCache.TEXT_58));
            screenFlash = false;
            // Keeps the starting side sizes that every later slot-coordinate lookup uses.
            savedAllyCount = allyCount;
            savedEnemyCount = enemyCount;
            commandMode = 0;
            toast = null;
            monsterTypes = new Vector();
            rebuildMonsterTypes();
        } else
        {
            // Leaving resets per-battle state, so the next battle starts from empty lists and
            // counts through addUnit.
            pendingEvents.clear();
            pendingMessages.clear();
            units.clear();
            allyCount = 0;
            enemyCount = 0;
            escaped = false;
            turnDone = false;
            toast = null;
            monsterTypes.removeAllElements();
            monsterTypes = null;
        }
        System.gc();
        if(f)
        {
            // fightId 1 plays 2.mid; any other fight plays 1.mid and flags it to be started again
            // once pending events have been shown.
            if(game.fightId == 1)
            {
                SoundManager.playMusic("2.mid", -1);
                battleMusicOn = false;
                return;
            }
            SoundManager.playMusic("1.mid", -1);
            battleMusicOn = true;
            return;
        }
        if(savedBgm != null)
        {
            SoundManager.playMusic(savedBgm, -1);
            return;
        }
        SoundManager.close();
    }

    /**
     * Refills monsterTypes with owned items from defaultOrder, followed by each party member's
     * abilities; menu Records keep indexes into this order.
     */
    private void rebuildMonsterTypes()
    {
        monsterTypes.removeAllElements();
        SpriteCache.collectOwnedItems(defaultOrder, monsterTypes);
        for(int i = 0; i < game.party.size(); i++)
        {
            Unit u = (Unit)game.party.elementAt(i);
            SpriteCache.addItems(u.abilities, monsterTypes);
        }

    }

    /**
     * Resetting frameTick makes a shake always start from the first offset pair.
     */
    private void setPhase(int s)
    {
        state = s;
        frameTick = 0;
    }

    /**
     * Clearing currentUnit ends menu input; with action 0 it also sends update back to the idle
     * branch that picks the next actor.
     */
    private void setActionState(int action, int id)
    {
        actionType = action;
        actionArg = id;
        currentUnit = null;
        animTick = 0;
    }

    /**
     * Must be called before setActive(true), which places and loads only the units already in the
     * list; the unit's index in units becomes its instanceId and it is counted on its side.
     */
    public final void addUnit(Unit u)
    {
        u.instanceId = units.size;
        if(u.isAlly)
            allyCount++;
        else
            enemyCount++;
        u.active = true;
        u.defeated = false;
        units.enqueue(u);
    }

    /**
     * Adds one Record per non-fled unit of the given side whose hasMoved equals sameType, so true
     * lists knocked-out units and false lists standing ones; Record.index is the position in
     * units.
     */
    private void fillUnitList(Vector list, boolean ally, boolean sameType)
    {
        list.removeAllElements();
        for(int i = 0; i < units.size; i++)
        {
            Unit u = (Unit)units.get(i);
            if(u.isAlly != ally || u.hasMoved != sameType || u.defeated)
                continue;
            Record r = new Record(u.name, "", 0);
            r.index = i;
            list.addElement(r);
        }

    }

    /**
     * Draws IoUtil.nextRandom over the side's active count and walks the eligible units until the
     * draw reaches zero, so a draw of 1 returns the second eligible unit; if the walk runs past
     * the last eligible unit it throws RuntimeException.
     */
    private int pickUnitId(boolean ally)
    {
        int pick = IoUtil.nextRandom(ally ? allyCount : enemyCount);
        for(int i = 0; i < units.size; i++)
        {
            Unit u = (Unit)units.get(i);
            if(u.isAlly != ally || u.defeated || u.hasMoved)
                continue;
            if(pick == 0)
                return u.instanceId;
            pick--;
        }

        throw new RuntimeException();
    }

    /**
     * Position of u in game.party, found by reference, or -1; callers index actionCache with it,
     * so a unit choosing from the menu must be a party member.
     */
    private int indexOfMonster(Unit u)
    {
        for(int i = 0; i < game.party.size(); i++)
            if(game.party.elementAt(i) == u)
                return i;

        return -1;
    }

    /**
     * Builds targets and rolls results for currentUnit, which must already be set, then sets the
     * actor controller's mode and move target and switches actionType. targetSpec -1 means every
     * unit on the actor's side, -2 every unit on the other side, and any other value one
     * instanceId; sameType picks knocked-out (true) or standing (false) units, and fled units are
     * never taken.
     */
    private void prepareAction(int type, int targetSpec, boolean sameType, int skillId)
    {
        targetFilter = 0;
        targets.removeAllElements();
        ItemInfo info = SpriteCache.getItem(skillId);
        switch(type)
        {
        case 2:
            toastQueue.enqueue(info.name);
            break;

        case 3:
            toastQueue.enqueue(info.name);
            break;
        }
        for(int i = 0; i < units.size; i++)
        {
            Unit u = (Unit)units.get(i);
            if((targetSpec == -1 && currentUnit.isAlly == u.isAlly || targetSpec == -2 && currentUnit.isAlly != u.isAlly || targetSpec == u.instanceId) && u.hasMoved == sameType && !u.defeated)
            {
                targets.addElement(u);
                int index = targets.size() - 1;
                // Only melee rolls per target; abilities and items always count as a hit.
                if(type == 1)
                {
                    // evasion chance reduced by the attacker's accuracy bonus
                    int acc = u.getBuffedStat(12) - u.getBuffedStat(12) * currentUnit.getBuffedStat(7) / 100;
                    // Example: target stat 12 of 20 against attacker stat 7 of 50 gives acc = 20 -
                    // 10 = 10, so a draw above 10 hits and a draw of 10 or less misses.
                    if(IoUtil.nextRandom(100) > acc)
                    {
                        // A hit becomes critical when a second draw is below the attacker's stat
                        // 11; the result records the attacker's side, 2 for isAlly attackers and 3
                        // for the others.
                        if(type == 1 && IoUtil.nextRandom(100) < currentUnit.getBuffedStat(11))
                            targetResults[index] = currentUnit.isAlly ? 2 : 3;
                        else
                            targetResults[index] = 1;
                    } else
                    {
                        // A miss plays mode 3 on the target at once.
                        targetResults[index] = 0;
                        u.controller.setMode(3);
                    }
                } else
                {
                    targetResults[index] = 1;
                }
            }
        }

        // Melee moves the actor to its first target: isAlly attackers stop 50 pixels left of the
        // target's slot, the others 73 pixels right of it and 5 up; other actions only step 8
        // (isAlly) or 16 pixels forward from the actor's own slot.
        currentUnit.controller.mode = type;
        if(type == 1)
        {
            int rightOffset = currentUnit.isAlly ? 50 : 73;
            int rightOffsetY = currentUnit.isAlly ? 0 : -5;
            // Needs at least one target, since the move target is taken from the first one.
            Unit target = (Unit)targets.elementAt(0);
            if(currentUnit.isAlly)
            {
                // Uses the starting side size, so the offset matches the layout the slot was
                // placed with even after units have fallen.
                int offset = savedEnemyCount * savedEnemyCount - savedEnemyCount + 2 * target.controller.slot;
                currentUnit.controller.targetX = enemyPositions[offset] - rightOffset;
                currentUnit.controller.targetY = enemyPositions[offset + 1] + rightOffsetY;
            } else
            {
                int offset = savedAllyCount * savedAllyCount - savedAllyCount + 2 * target.controller.slot;
                currentUnit.controller.targetX = playerPositions[offset] + rightOffset;
                currentUnit.controller.targetY = playerPositions[offset + 1] + rightOffsetY;
            }
        } else
        {
            int rightOffset = currentUnit.isAlly ? 16 : 32;
            if(currentUnit.isAlly)
            {
                int offset = savedAllyCount * savedAllyCount - savedAllyCount + 2 * currentUnit.controller.slot;
                currentUnit.controller.targetX = playerPositions[offset] + rightOffset / 2;
                currentUnit.controller.targetY = playerPositions[offset + 1];
            } else
            {
                int offset = savedEnemyCount * savedEnemyCount - savedEnemyCount + 2 * currentUnit.controller.slot;
                currentUnit.controller.targetX = enemyPositions[offset] - rightOffset / 2;
                currentUnit.controller.targetY = enemyPositions[offset + 1];
            }
        }
        // Sets actionType and clears currentUnit, so the menu closes while the action plays.
        setActionState(type, skillId);
    }

    /**
     * Per-frame battle logic that stops at the first busy stage: toasts, the dialog gate, events,
     * the battle log, the end flag, then either the idle step or the running action.
     */
    public final void update()
    {
        animTick++;

        // Auto attack (key 8) and flee (key 9) toggle only when no log lines or events are
        // waiting; pressing either while a mode is on returns to the menu. When fightId is 0, flee
        // is refused with a dialog.
        if(battleLog.size == 0 && pendingEvents.size == 0)
        {
            if(TouchControls.isKeyDown(8))
            {
                TouchControls.clearKeys();
                commandMode = commandMode != 0 ? 0 : 1;
                toast = null;
            }
            if(TouchControls.isKeyDown(9))
            {
                TouchControls.clearKeys();
                commandMode = commandMode != 0 ? 0 : 2;
                toast = null;
                if(game.fightId == 0 && commandMode == 2)
                {
                    game.showDialog(-1, 0, "无法撤退", null, true);
                    commandMode = 0;
                }
            }
        }

        // A toast holds all later logic for 10 frames; the next queued toast starts on the frame
        // after the previous one clears.
        if(toastQueue.size > 0 && toastTimer == 0)
        {
            toastTimer = 10;
            toast = (String)toastQueue.dequeue();
        }
        if(toastTimer > 0)
        {
            toastTimer--;
            if(toastTimer == 0)
                toast = null;
            return;
        }

        // Battle logic goes on only while game.isDialogShown() reports true.
        if(!game.isDialogShown())
            return;

        // Pending events go to the dialog one per frame, and only once the log is empty.
        if(battleLog.size == 0 && pendingEvents.size > 0)
        {
            game.showDialog(-1, 0, (String)pendingEvents.dequeue(), null, false);
            return;
        }

        if(battleMusicOn && pendingEvents.size == 0)
        {
            battleMusicOn = false;
            SoundManager.playMusic("1.mid", -1);
        }
        // Key 6 drops the four lines on screen so the next four appear; logic waits here until the
        // log is empty.
        if(battleLog.size > 0)
        {
            if(TouchControls.isKeyDown(6))
            {
                TouchControls.clearKeys();
                for(int i = 0; i < 4 && battleLog.size > 0; i++)
                    battleLog.dequeue();

            }
            return;
        }
        if(turnDone && battleLog.size == 0)
        {
            game.transitionCount--;
            return;
        }

        // Idle: no unit is choosing and no action is running.
        if(currentUnit == null && actionType == 0)
        {
            // Brings active flags and side counts in line with the knocked-out and fled flags. A
            // unit that fell leaves its side's count, and on the isAlly side its controller is
            // disabled; a unit whose flags cleared again rejoins.
            for(int i = 0; i < units.size; i++)
            {
                Unit u = (Unit)units.get(i);
                if(u.active && (u.hasMoved || u.defeated))
                {
                    u.active = false;
                    if(u.isAlly)
                    {
                        u.controller.enabled = false;
                        allyCount--;
                    } else
                    {
                        enemyCount--;
                    }
                }
                if(u.hasMoved || u.active || u.defeated)
                    continue;
                u.active = true;
                if(u.isAlly)
                {
                    u.controller.enabled = true;
                    allyCount++;
                } else
                {
                    enemyCount++;
                }
            }

            // The battle goes on while both sides have active units; otherwise end-of-battle
            // handling runs over several frames.
            if(enemyCount > 0 && allyCount > 0)
                selectNextActor();
            else
            {
                // Flag 5 case, handled across passes through skillPhase. The first pass starts
                // sequence 5 unless flag 5 is already unlocked; later passes wait for
                // game.isIdle(). Then, if the shop is busy or the flag is unlocked, the first
                // party member gets one of item 92 and uses item 100 on the knocked-out units of
                // its own side, so an action runs instead of the battle ending.
                if(enemyCount == 0 && !escaped && game.battleType == 1 && FlagTable.enabled[5])
                {
                    boolean flag = false;
                    if(FlagTable.saved[5][0])
                        if(skillPhase == 0)
                        {
                            skillPhase = 1;
                            if(!FlagTable.isUnlocked((byte)5, 0))
                                game.startSequence(5, new int[] {
                                    0
                                });
                            flag = true;
                        } else
                        if(skillPhase == 1)
                        {
                            if(game.isIdle())
                            {
                                skillPhase = 0;
                                if(game.shopBusy || FlagTable.isUnlocked((byte)5, 0))
                                {
                                    currentUnit = (Unit)game.party.elementAt(0);
                                    commandMode = 0;
                                    toast = null;
                                    SpriteCache.addItemCount(92, 1);
                                    rebuildMonsterTypes();
                                    prepareAction(3, -1, true, 100);
                                    flag = true;
                                }
                            } else
                            {
                                flag = true;
                            }
                        }
                    if(flag)
                        return;
                }
                if(!turnDone)
                {
                    // Messages queued for the end of battle are shown one per frame before any
                    // rewards.
                    if(pendingMessages.size > 0)
                    {
                        game.showDialog(-1, 0, (String)pendingMessages.dequeue(), null, false);
                        return;
                    }
                    // Second pass after the reward pass: apply the experience that was earned.
                    if(pendingExp > 0)
                    {
                        // An index from the flag scan that is still locked ends the battle here
                        // and discards the pending experience.
                        if(selectedSkill >= 0 && !FlagTable.isUnlocked((byte)0, selectedSkill))
                        {
                            turnDone = true;
                            pendingExp = 0;
                        } else
                        {
                            // Walks units from the start and stops at the first isAlly unit. Each
                            // unit reached below its level cap adds pendingExp to stat 1 slot 4;
                            // once that reaches stat 1 slot 0 the unit levels up, and every skill
                            // id it learns is logged and passed to game.setSkill.
                            Vector out = new Vector();
                            for(int i = 0; i < units.size; i++)
                            {
                                out.removeAllElements();
                                Unit u = (Unit)units.get(i);
                                if(u.isAlly)
                                    break;
                                // Cap from the unit's level row: first value plus (length - 1) /
                                // 8, minus 1; a row of 17 entries starting with 10 gives 10 + 2 -
                                // 1 = 11. u.level must be at least 1.
                                int maxExpRec[] = GameDataLoader.intTables[u.level - 1];
                                int maxExp = ((maxExpRec[0] + (maxExpRec.length - 1) / 8) - 1);
                                int exp = u.getStat(0, 0);
                                if(exp < maxExp)
                                {
                                    u.setOrAddStat(1, 4, pendingExp, false);
                                    if(u.getStat(1, 4) >= u.getStat(1, 0))
                                    {
                                        if(u.levelUpTo(exp + 1, out))
                                        {
                                            battleLog.enqueue((new StringBuffer()).append(u.name).append("(等级提升").toString());
                                            for(int j = 0; j < out.size(); j++)
                                            {
                                                int sk = ((Integer)out.elementAt(j)).intValue();
                                                ItemInfo info = SpriteCache.getItem(sk);
                                                game.setSkill(u.level, true, sk);
                                                battleLog.enqueue((new StringBuffer()).append("领悟(").append(info.name).toString());
                                            }

                                        }
                                    }
                                }
                            }

                            turnDone = true;
                            pendingExp = 0;
                        }
                    } else
                    {
                        // When the non-isAlly side has no active units, no flee happened and
                        // battleType is not 0, the queue is cleared, stage 0 2 is queued and the
                        // battle is over; any other outcome queues stage 4 0.
                        if(!escaped && enemyCount <= 0 && game.battleType != 0)
                        {
                            if(!escaped && enemyCount == 0)
                            {
                                game.clearQueue();
                                game.queueScript(new String[] {
                                    "stage", String.valueOf(0), String.valueOf(2)
                                }, true);
                                turnDone = true;
                            }
                        } else
                        {
                            game.queueScript(new String[] {
                                "stage", String.valueOf(4), "0"
                            }, true);
                        }
                        // Outcomes: a flee gives status 0; non-isAlly units still active give
                        // status 1 with rewards; otherwise status 0 with TEXT_54.
                        if(escaped)
                        {
                            game.fightStatus = 0;
                            battleLog.enqueue("逃离战斗");
                            turnDone = true;
                        } else
                        if(enemyCount > 0)
                        {
                            game.fightStatus = 1;
                            battleLog.enqueue(SpriteCache.getText(SpriteCache.TEXT_53));
                            SoundManager.playMusic("3.mid", 1);
                            int exp = 0;
                            int money = 0;
                            IndexList levelGet = new IndexList(20);
                            selectedSkill = 0;
                            // Rewards come from each isAlly unit that did not flee. Experience
                            // comes from stat 1 slot 0, scaled by a percentage from flag 2 or else
                            // flag 7 when unlocked; money comes from stat 18; drops come from
                            // moveList pairs of item id and percent chance. Example: stat 1 of 40
                            // with a flag value of 150 adds 60.
                            for(int i = 0; i < units.size; i++)
                            {
                                Unit u = (Unit)units.get(i);
                                if(u.isAlly && !u.defeated)
                                {
                                    int lv = u.getStat(1, 0);
                                    if(FlagTable.isUnlocked((byte)2, 0))
                                        exp += (lv * FlagTable.values[2][0]) / 100;
                                    else
                                    if(FlagTable.isUnlocked((byte)7, 0))
                                        exp += (lv * FlagTable.values[7][0]) / 100;
                                    else
                                        exp += lv;
                                    money += u.getStat(18, 0);
                                    for(int j = 0; u.moveList != null && j < u.moveList.length; j += 2)
                                        if(IoUtil.nextRandom(100) < u.moveList[j + 1])
                                            levelGet.push(u.moveList[j]);

                                }
                            }

                            battleLog.enqueue((new StringBuffer()).append("获得经验").append(exp).toString());
                            pendingExp = exp;
                            // Money doubles when flag 2 is unlocked, the same flag that scales
                            // experience.
                            if(FlagTable.isUnlocked((byte)2, 0))
                                money <<= 1;
                            boolean talent = false;
                            Vector seq = new Vector();
                            // Scans non-isAlly units for one whose stat 0 meets a flag 0 threshold
                            // found by FlagTable.findAvailable. The first such unit sets talent
                            // and leaves selectedSkill at that flag index; a unit still below its
                            // threshold resets selectedSkill to -1.
                            for(int i = 0; i < units.size; i++)
                            {
                                seq.removeAllElements();
                                Unit u = (Unit)units.get(i);
                                if(u.isAlly)
                                    continue;
                                int exp2 = u.getStat(0, 0);
                                int maxExpRec[] = GameDataLoader.intTables[u.level - 1];
                                int maxExp = ((maxExpRec[0] + (maxExpRec.length - 1) / 8) - 1);
                                boolean canLevel = false;
                                int checkForgetSkill = FlagTable.findAvailable(0, -1, exp2, 2);
                                if(checkForgetSkill != -1)
                                {
                                    maxExp = FlagTable.values[0][checkForgetSkill];
                                    canLevel = true;
                                    selectedSkill = checkForgetSkill;
                                }
                                if(exp2 < maxExp)
                                {
                                    selectedSkill = -1;
                                } else
                                if(canLevel)
                                {
                                    talent = true;
                                    break;
                                }
                            }

                            battleLog.enqueue((new StringBuffer()).append("获得金钱").append(money).toString());
                            int result = game.spendMoney(money, true, false);
                            // Each drop is logged; an item already at 99 is not added, and a cap
                            // message is logged instead.
                            for(int i = 0; i < levelGet.count; i++)
                            {
                                ItemInfo info = SpriteCache.getItem(levelGet.get(i));
                                battleLog.enqueue((new StringBuffer()).append("获得(").append(info.name).toString());
                                if(info.count >= 99)
                                    battleLog.enqueue("已达该物品上限");
                                else
                                    SpriteCache.addItemCount(info.id, 1);
                            }

                            // The flag sequence takes priority over the money sequence, which runs
                            // only when spendMoney did not return -1.
                            if(talent)
                                game.startSequence(0, new int[] {
                                    selectedSkill
                                });
                            else
                            if(result != -1)
                                game.startSequence(1, new int[] {
                                    0, money
                                });
                            // With experience still pending, the next pass applies it; otherwise
                            // the battle is done.
                            if(pendingExp == 0)
                                turnDone = true;
                        } else
                        {
                            game.fightStatus = 0;
                            battleLog.enqueue(SpriteCache.getText(SpriteCache.TEXT_54));
                            turnDone = true;
                        }
                        targetUnit = null;
                    }
                }
            }
        } else
        {
            // Action in progress: pick the effect layout code for this action, play one step of it
            // and let every target's controller animate; the action counts as done only when all
            // of them report done.
            boolean actionDone = true;
            int idx = 0;
            switch(actionType)
            {
            case 0:
                if(currentUnit != null)
                {
                    if(game.isDialogShown())
                    {
                        if(commandMode == 0)
                        {
                            // Alternate input is used only on the top command page.
                            if(menu.depth == 0)
                                menu.altInput = true;
                            else
                                menu.altInput = false;
                            // A result of 2 confirms the highlighted entry and fills the next
                            // page, and 3 only updates cursor memory; row is the page type and col
                            // the highlighted index.
                            int result = menu.update();
                            int depth = menu.depth;
                            int row = menu.getStackField(depth, (byte) 0);
                            int col = menu.getStackField(depth, (byte) 1);
                            Record rec = menu.getItem(depth);
                            Unit actor = currentUnit;
                            switch(row)
                            {
                            case 0:
                                if(result == 2)
                                    switch(col)
                                    {
                                    // Attack: list the standing isAlly units as targets.
                                    case 0:
                                        fillUnitList(skillList, true, false);
                                        break;

                                    case 1:
                                        // Ability: an actor with no abilities pops straight back.
                                        // Otherwise abilities costing more than the actor's stat 5
                                        // get kind -1, using params[2], the amount
                                        // applyAttackResults deducts; drawCell draws them itself,
                                        // and confirming one shows a dialog.
                                        if(currentUnit.abilities.length < 1)
                                        {
                                            menu.pendingPops = 1;
                                            break;
                                        }
                                        IoUtil.buildItemList(currentUnit.abilities, monsterTypes, defendList, 3);
                                        for(int i = 0; i < defendList.size(); i++)
                                        {
                                            Record rec2 = (Record)defendList.elementAt(i);
                                            ItemInfo ii = (ItemInfo)monsterTypes.elementAt(rec2.index);
                                            if(ii.params[2] > currentUnit.getStat(5, 0))
                                                rec2.kind = -1;
                                        }
                                        break;

                                    case 2:
                                        IoUtil.fillSelectedList(defaultOrder, monsterTypes, itemList, 3);
                                        break;

                                    // Flee from the menu only works when fightId is 1: a draw
                                    // below the actor's stat 13 sets escaped and ends the battle,
                                    // else a toast; clearing currentUnit passes the turn either
                                    // way.
                                    case 3:
                                        if(game.fightId == 1)
                                        {
                                            if(IoUtil.nextRandom(100) < currentUnit.getBuffedStat(13))
                                            {
                                                escaped = true;
                                                enemyCount = 0;
                                            } else
                                            {
                                                toastQueue.enqueue(SpriteCache.getText(SpriteCache.TEXT_51));
                                            }
                                            currentUnit = null;
                                        }
                                        break;
                                    }
                                break;

                            case 1:
                            case 2:
                                // Abilities use type - 20 and items their raw type. Above 3
                                // targets isAlly units, 2 or 3 targets knocked-out units, and an
                                // odd type marks the target page as hitting every listed unit; an
                                // empty target list pops back.
                                if(result == 2 && rec != null)
                                {
                                    if(rec.kind != -1)
                                    {
                                        ItemInfo ii = (ItemInfo)monsterTypes.elementAt(rec.index);
                                        int targetType = row == 1 ? ii.type - 20 : ii.type;
                                        fillUnitList(skillList, targetType > 3, targetType == 2 || targetType == 3);
                                        menu.frameFlags[menu.depth + 1] = ii.type % 2 > 0;
                                        if(skillList.size() < 1)
                                            menu.pendingPops = 1;
                                        break;
                                    }
                                    game.showDialog(-1, 0, "\u5a9b\u80fd\u4e0d\u8db3", null, true);
                                }
                                break;

                            // Target page: the top-level choice decides the action: 0 is melee on
                            // the chosen unit, while 1 (ability) and 2 (item) take the entry from
                            // the page before. Odd target types widen to the whole side the list
                            // was drawn from.
                            case 3:
                                if(result == 2)
                                {
                                    int mode = menu.getStackField(0, (byte) 1);
                                    if(mode == 0)
                                    {
                                        prepareAction(1, ((Unit)units.get(rec.index)).instanceId, false, 0);
                                        break;
                                    }
                                    Record itemRec;
                                    if(mode > 0 && (itemRec = menu.getItem(depth - 1)) != null)
                                    {
                                        ItemInfo ii = (ItemInfo)monsterTypes.elementAt(itemRec.index);
                                        int targetType = mode == 1 ? ii.type - 20 : ii.type;
                                        int target = ((Unit)units.get(rec.index)).instanceId;
                                        if(targetType % 2 == 1)
                                            target = targetType > 3 ? -2 : -1;
                                        prepareAction(mode == 2 ? 3 : 2, target, targetType == 2 || targetType == 3, ii.id);
                                    }
                                }
                                break;
                            }
                            // Cursor memory per party member and page, so the menu reopens where
                            // this member left it.
                            if(result != 0)
                            {
                                int unit = indexOfMonster(actor);

                                if(result == 2)
                                {
                                    // rec.kind, clamped to 0, picks which page's cursor is set. A
                                    // changed choice is stored and that cursor reset to 0; an
                                    // unchanged one restores the stored position.
                                    int memory = rec.kind;
                                    if(memory < 0)
                                        memory = 0;
                                    if(actionCache[unit][row] != col)
                                    {
                                        actionCache[unit][row] = col;
                                        menu.setIndex(memory, 0);
                                    } else
                                        menu.setIndex(memory, actionCache[unit][memory]);
                                }
                                if(result == 3)
                                    actionCache[unit][row] = col;
                            }
                            break;
                        }
                        // Auto attack: melee the first standing isAlly unit in units order; if
                        // there is none it throws.
                        if(commandMode == 1)
                        {
                            boolean found = false;
                            for(int i = 0; i < units.size; i++)
                            {
                                Unit u = (Unit)units.get(i);
                                if(!u.isAlly || u.defeated || u.hasMoved)
                                    continue;
                                prepareAction(1, u.instanceId, false, 0);
                                found = true;
                                break;
                            }

                            if(!found)
                                throw new RuntimeException();
                            break;
                        }
                        // Flee mode tries to escape each time this branch runs, with the same roll
                        // as the menu command.
                        if(game.fightId == 1)
                        {
                            if(IoUtil.nextRandom(100) < currentUnit.getBuffedStat(13))
                            {
                                escaped = true;
                                enemyCount = 0;
                            } else
                            {
                                toastQueue.enqueue(SpriteCache.getText(SpriteCache.TEXT_51));
                            }
                            currentUnit = null;
                        }
                    }
                }
                break;

            // Melee layout codes: an isAlly attacker uses 2 for a miss or normal hit and 3 for a
            // critical; the others use 2*(level+1) and the code after it, so level 2 gives 6 or 7.
            case 1:
                if(pendingFrames == 0)
                {
                    pendingFrames = 1;
                    targetUnit.controller.walkStep = 0;
                }
                boolean hit = targetResults[0] < 2;
                if(targetUnit.isAlly)
                    idx = hit ? 2 : 3;
                else
                    idx = hit ? (targetUnit.level + 1) << 1 : ((targetUnit.level + 1) << 1) + 1;
                break;

            case 2:
                // Abilities and items name their layout code in params[1].
                idx = SpriteCache.getItem(actionArg).params[1];
                break;

            case 3:
                idx = SpriteCache.getItem(actionArg).params[1];
                break;

            default:
                break;
            }

            // Code 0 (the resolution step) plays nothing and rewinds effectIndex for the next
            // action.
            if(idx != 0)
                actionDone = stepAction(true, idx);
            else
                effectIndex = 0;
            for(int i = 0; i < targets.size(); i++)
            {
                Unit target = (Unit)targets.elementAt(i);
                if(!target.controller.update())
                    actionDone = false;
            }

            // Once every hit animation has finished, units left at 0 of stat 3 are marked knocked
            // out and their controllers disabled, with a toast worded by side; the idle branch
            // then picks the next actor.
            if(actionType == 4 && actionDone)
            {
                for(int i = 0; i < targets.size(); i++)
                {
                    Unit target = (Unit)targets.elementAt(i);
                    if(target.getStat(3, 0) == 0)
                    {
                        target.hasMoved = true;
                        target.controller.enabled = false;
                        if(target.isAlly)
                            toastQueue.enqueue((new StringBuffer()).append(target.name).append("被消灭").toString());
                        else
                            toastQueue.enqueue((new StringBuffer()).append(target.name).append("无法战斗").toString());
                    }
                }

                setPhase(0);
                setActionState(0, 0);
                pendingFrames = 0;
            }
        }
    }

    /**
     * Plays one cell of layout actionCode per call. Returns false on each frame that advanced a
     * cell or finished the layout, and the caller's value while a melee delay is still counting.
     */
    private boolean stepAction(boolean done, int actionCode)
    {
        // Before the first cell, loads each distinct effect image named in the layout rows and
        // records its id (offset by 4000) so clearEffects can release it.
        if(!effectsLoaded)
        {
            clearEffects();
            int seqLen = SpriteCache.getLayoutCellCount(actionCode);
            for(int i = 0; i < seqLen; i++)
            {
                byte effect[] = SpriteCache.getLayoutRow(actionCode, i);
                if(effect != null)
                {
                    for(int j = 0; j < effect.length; j += 5)
                    {
                        byte effectId = effect[j];
                        if(!SpriteCache.isImageCached(effectId + 4000))
                        {
                            SpriteCache.getEffectImage(effectId);
                            effectIds.enqueue(new Integer(effectId + 4000));
                        }
                    }

                }
            }

            effectsLoaded = true;
        }
        // An isAlly attacker's melee waits until pendingFrames reaches 7, while the others start
        // at once; other action types never wait.
        int delay = targetUnit.isAlly ? 7 : 1;
        // melee attacks wait a few frames before the effect starts
        if(actionType != 1 || ++pendingFrames >= delay)
        {
            // Past the last cell the results are applied: melee damages the first target only when
            // its result is above 0, passing the result as the hit kind. Then the actor stands
            // down, actionType becomes 4 and the effect images are released.
            if(effectIndex >= SpriteCache.getLayoutCellCount(actionCode))
            {
                switch(actionType)
                {
                case 1:
                    if(targetResults[0] > 0)
                    {
                        Unit target = (Unit)targets.elementAt(0);
                        target.applyAttackFrom(targetUnit, targetResults[0]);
                        target.controller.setMode(5);
                    }
                    targetUnit.controller.retreatOffset = 5;
                    break;

                case 2:
                    applyAttackResults();
                    break;

                case 3:
                    applyItemResults();
                    break;

                default:
                    break;
                }
                targetUnit.controller.mode = 0;
                setActionState(4, 0);
                clearEffects();
                effectsLoaded = false;
            } else
            {
                // Each cell sets the row paint draws. A positive cell value starts that screen
                // phase; a negative one plays mode -value on targets that were hit, and mode 4 on
                // unaffected targets of a non-melee action.
                effectSide = SpriteCache.getLayoutSide(actionCode);
                effectKind = SpriteCache.getLayoutKind(actionCode);
                effectData = SpriteCache.getLayoutRow(actionCode, effectIndex);
                int value = SpriteCache.getLayoutCell(actionCode, effectIndex);
                if(value > 0)
                    setPhase(value);
                if(value < 0)
                    for(int j = 0; j < targets.size(); j++)
                    {
                        Unit target = (Unit)targets.elementAt(j);
                        if(targetResults[j] > 0)
                            target.controller.setMode(-value);
                        else
                        if(actionType != 1)
                            target.controller.setMode(4);
                    }
            }
            done = false;
            effectIndex++;
        }
        return done;
    }

    /**
     * Each round, every standing unit acts once in descending order of its gauge (stat 10 slot 4),
     * which is zeroed when it acts. When the best remaining gauge is 0, all gauges refill from
     * buffed stat 10, buffs tick and the search repeats. Example: gauges 12, 9 and 5 act in that
     * order before the refill. Ties keep the earlier unit, and the loop only ends if some standing
     * unit has buffed stat 10 above 0.
     */
    private void selectNextActor()
    {
        Unit next;
        do
        {
            next = (Unit)units.get(0);
            for(int i = 1; i < units.size; i++)
            {
                Unit o = (Unit)units.get(i);
                if(o.hasMoved || o.defeated || o.getStat(10, 4) <= next.getStat(10, 4) && !next.hasMoved && !next.defeated)
                    continue;
                next = o;
            }

            if(next.getStat(10, 4) != 0)
                break;
            for(int i = 0; i < units.size; i++)
            {
                Unit u = (Unit)units.get(i);
                u.setOrAddStat(10, 4, u.getBuffedStat(10), true);
                u.tickBuffs(false);
            }

        } while(true);
        next.setOrAddStat(10, 4, 0, true);
        // isAlly units act on their own, from their ability script.
        if(next.isAlly)
        {
            try
            {
                // Pauses the calling thread for 300 ms before the scripted unit acts.
                Thread.sleep(300L);
            }
            catch(Exception x)
            {
            }

            Unit u = next;
            // When fightId is 1, a draw below stat 13 makes the unit flee instead of acting.
            if(game.fightId == 1 && IoUtil.nextRandom(100) < u.getBuffedStat(13))
            {
                u.defeated = true;
                toastQueue.enqueue((new StringBuffer()).append(u.name).append(SpriteCache.getText(SpriteCache.TEXT_62)).toString());
            }
            else
            {
                int action;
                // negative entries in the action list pick one of the following entries at random
                if((action = u.abilities[u.experience]) < 0)
                {
                    // An entry of -1 makes the unit flee; it still becomes targetUnit.
                    if(action == -1)
                    {
                        u.defeated = true;
                        toastQueue.enqueue((new StringBuffer()).append(u.name).append(SpriteCache.getText(SpriteCache.TEXT_62)).toString());
                        targetUnit = next;
                        return;
                    }
                    // Example: abilities {5, -2, 7, 9, 0} with the cursor at 1 picks entry 2 or 3
                    // at random and moves the cursor to 3; the increment below leaves it at 4, so
                    // the next turn reads 0, a melee.
                    int skip = -action;
                    int index = u.experience + IoUtil.nextRandom(skip) + 1;
                    u.experience += skip;
                    action = u.abilities[index];
                }
                // Entry 0 is melee; any other entry is an ability id, which falls back to melee
                // when its params[2] exceeds the unit's stat 5. Melee targets a random standing
                // non-isAlly unit.
                int actionType = action != 0 ? 2 : 1;
                int targetSpec = pickUnitId(false);

                if(actionType == 2)
                {
                    ItemInfo info;
                    if((info = SpriteCache.getItem(action)).params[2] <= u.getStat(5, 0))
                    {
                        // Ability types below 22 aim at the unit's own side, 22 and above at the
                        // other side; odd types take the whole side (-1 or -2), even types one
                        // random unit.
                        if(info.type < 22)
                            targetSpec = info.type % 2 != 0 ? -1 : pickUnitId(true);
                        else
                            targetSpec = info.type % 2 != 0 ? -2 : pickUnitId(false);
                    } else
                    {
                        actionType = 1;
                    }
                }

                // The cursor advances and wraps to 0 after the last entry.
                u.experience = ++u.experience % u.abilities.length;
                currentUnit = u;
                prepareAction(actionType, targetSpec, false, action);
            }
        } else
        {
            // Party units get the menu, with the top-page cursor restored from actionCache.
            currentUnit = next;
            menu.reset();
            menu.setIndex(0, actionCache[indexOfMonster(currentUnit)][0]);
        }
        targetUnit = next;
    }

    /**
     * Applies the ability to each target whose result is above 0 and plays mode 5 on it, then
     * deducts params[2] from the actor's stat 5 once per use.
     */
    private void applyAttackResults()
    {
        ItemInfo info = SpriteCache.getItem(actionArg);
        for(int i = 0; i < targets.size(); i++)
        {
            Unit target = (Unit)targets.elementAt(i);
            if(targetResults[i] > 0)
            {
                target.applySkill(targetUnit, info);
                target.controller.setMode(5);
            }
        }

        targetUnit.setOrAddStat(5, 0, -info.params[2], false);
    }

    /**
     * Applies the item's move to every target regardless of its result, then takes one from the
     * item's count.
     */
    private void applyItemResults()
    {
        ItemInfo info = SpriteCache.getItem(actionArg);
        for(int i = 0; i < targets.size(); i++)
        {
            Unit target = (Unit)targets.elementAt(i);
            target.applyMove(info);
            target.controller.setMode(5);
        }

        SpriteCache.addItemCount(info.id, -1);
    }

    /**
     * Draws every entry of the current row whose layer byte equals offset, last entry first.
     * Positions are relative to the first target, as chosen by effectKind and effectSide, or to a
     * fixed point 120 down and 120 in from the left edge for an isAlly target or from the right
     * edge otherwise.
     */
    private void drawEffects(Graphics g, int offset)
    {
        if(effectData == null)
            return;
        for(int i = (effectData.length / 5 - 1); i >= 0; i--)
            if(effectData[i * 5 + 4] == offset)
            {
                Unit u = (Unit)targets.elementAt(0);
                int x = effectData[i * 5 + 2];
                int y = effectData[i * 5 + 3];
                if(effectKind == 0)
                {
                    // Kind 0 with side 0 also centres the effect vertically on the target's sprite
                    // cell.
                    SpriteSheet img = SpriteCache.loadImage(5000 + u.typeId);
                    if(effectSide == 0)
                    {
                        x += u.controller.posX + u.controller.targetX;
                        y += u.controller.posY + u.controller.targetY - img.getCellHeight() / 2;
                    }
                } else
                {
                    if(effectSide == 0)
                    {
                        if(u.controller.targetX == 0 && u.controller.targetY == 0)
                        {
                            x += u.controller.posX;
                            y += u.controller.posY;
                        } else
                        {
                            x += u.controller.targetX;
                            y += u.controller.targetY;
                        }
                    } else
                    if(u.isAlly)
                    {
                        x += 120;
                        y += 120;
                    } else
                    {
                        x += DeviceConfig.boxWidth - 120;
                        y += 120;
                    }
                }
                SpriteSheet sp;
                if((sp = SpriteCache.getEffectImage(effectData[i * 5])) != null)
                    sp.drawFrame(g, effectData[i * 5 + 1], x, y);
            }

    }

    /**
     * Renders the units on draw layer offset, last added first; targetFilter hides the actor or
     * its whole side, and only calls with flip true render.
     */
    private void drawUnits(Graphics g, int offset, boolean flip)
    {
        for(int i = (units.size - 1); i >= 0; i--)
        {
            Unit u = (Unit)units.get(i);
            if(u.controller.layer != offset)
                continue;
            if(targetFilter >= 2 && targetUnit.isAlly == u.isAlly)
                continue;
            if(targetFilter == 1 && u == targetUnit)
                continue;
            if(u.isAlly && flip)
                u.controller.render(g);
            else
            if(!u.isAlly && flip)
                u.controller.render(g);
        }

    }

    public final void paint(Graphics g)
    {
        // Phases 7 to 10 are one-frame triggers: each flips screenFlash and records the fill
        // colour, then the phase returns to 0.
        if(state == 7 || state == 10 || state == 8 || state == 9)
        {
            screenFlash = !screenFlash;
            flashState = state;
            setPhase(0);
        }
        // Phases 11 and 12 toggle unit hiding: from 0, 11 hides the actor and 12 its side; either
        // one while hiding turns hiding off.
        if(state == 11 || state == 12)
        {
            int v;
            if(targetFilter > 0)
            {
                v = 0;
            } else
            {
                v = state != 11 ? 2 : 1;
            }
            targetFilter = v;
            setPhase(0);
        }
        g.setClip(0, 0, DeviceConfig.boxWidth, DeviceConfig.boxHeight);
        // The whole screen is first filled with flashState's colour; while screenFlash is off, the
        // background then covers it.
        switch(flashState)
        {
        case 7:
            g.setColor(0);
            break;

        case 8:
            g.setColor(0xffffff);
            break;

        case 9:
            g.setColor(0xff0000);
            break;

        case 10:
            g.setColor(255);
            break;
        }
        g.fillRect(0, 0, DeviceConfig.boxWidth, DeviceConfig.boxHeight);
        if(!screenFlash)
        {
            // Shake: one offset pair per frame by frameTick, so the five pairs last five frames
            // before the phase returns to 0 and the background is drawn at rest.
            if(state == 2)
                if((frameTick << 1) >= shakeOffsets.length)
                    setPhase(0);
                else
                    drawBackground(g, shakeOffsets[(frameTick << 1)], shakeOffsets[(frameTick << 1) + 1]);
            if(state != 2)
                drawBackground(g, 0, 0);
        }
        // Draws layers -1 to 2 back to front, with the matching effect entries after each layer,
        // counted relative to the first target's layer when effectSide is 0.
        for(int i = 0; i < 4; i++)
        {
            drawUnits(g, i - 1, true);
            drawUnits(g, i - 1, false);
            if(actionType != 0)
            {
                Unit target = (Unit)targets.elementAt(0);
                if(effectSide == 0)
                    drawEffects(g, i - target.controller.layer);
                else
                    drawEffects(g, i);
            }
        }

        Graphics graphics = g;
        int depth = menu.depth;
        int x = 0;
        int rowY = rowHeight + 5;
        SpriteSheet barIcons = SpriteCache.loadImage(6051);
        SpriteSheet labelText = SpriteCache.loadImage(6037);
        SpriteSheet digits = SpriteCache.loadImage(6032);
        int iconsOffset = digits.getCellWidth() - 4;
        // One panel per party member, left to right; the member choosing at the top page is drawn
        // higher, above the command bar.
        for(int i = 0; i < game.party.size(); i++)
        {
            Unit u = (Unit)game.party.elementAt(i);
            int y;
            if(u == currentUnit && depth == 0)
                y = panelY - footerHeight;
            else
                y = panelY;
            Renderer.drawPanel(graphics, x, y, rowHeight, panelHeight, 0);
            Renderer.drawFrameByStyle(graphics, x, y, rowHeight, panelHeight, 0);
            int hp = u.getStat(3, 0);
            int maxhp = u.getStat(2, 3);
            SpriteCache.loadImage(3000 + u.typeId + 20).draw(graphics, x + 5, y + 6);
            labelText.drawFrame(graphics, 0, x + 4, y + 48);
            labelText.drawFrame(graphics, 1, x + 4, y + 58);
            digits.drawFrame(graphics, 0, x + 14, y + 48 + 2);
            digits.drawFrame(graphics, 1, x + 14, y + 58 + 2);
            // Example: 20 of 100 is below 30 percent, so the mini bar replaces the stats bar on
            // frames where animTick / 4 is odd, four frames at a time. maxhp must not be 0, and no
            // bar is drawn at 0.
            if(hp > 0)
                // low health bar blinks
                if(hp * 100 / maxhp < 30 && animTick / 4 % 2 == 1)
                    Renderer.drawUnitMiniBar(u, graphics, (x + 14 + 2), (y + 48 + 2 + 1), iconsOffset, 3);
                else
                    Renderer.drawUnitStatsBar(u, true, graphics, (x + 14 + 2), (y + 48 + 2 + 1), iconsOffset, 3);
            // Numbers end at iconsOffset: hp 250 has 3 digits, so it starts three glyph widths
            // left of iconsOffset.
            int digitLen = hp / 1000 <= 0 ? hp / 100 <= 0 ? hp / 10 <= 0 ? 1 : 2 : 3 : 4;
            Renderer.drawUnitStats(u, true, true, graphics, barIcons, (x + iconsOffset - barIcons.getCellWidth() * digitLen), (y + 48 + 2 - 5));
            int mp = u.getStat(5, 0);
            Renderer.drawUnitStatsBar(u, false, graphics, (x + 14 + 2), (y + 58 + 2 + 1), iconsOffset, 3);
            digitLen = mp / 1000 <= 0 ? mp / 100 <= 0 ? mp / 10 <= 0 ? 1 : 2 : 3 : 4;
            Renderer.drawUnitStats(u, false, true, graphics, barIcons, (x + iconsOffset - barIcons.getCellWidth() * digitLen), (y + 58 + 2 - 5));
            x += rowY;
        }

        g.setClip(0, 0, DeviceConfig.boxWidth, DeviceConfig.boxHeight);
        // Auto and flee modes overwrite the toast on every frame with their own text.
        if(commandMode == 1)
            toast = SpriteCache.getText(SpriteCache.TEXT_59);
        else
        if(commandMode == 2)
            toast = SpriteCache.getText(SpriteCache.TEXT_60);
        if(toast != null)
        {
            Renderer.drawPanel(g, 0, 0, DeviceConfig.boxWidth, DeviceConfig.rowStride + 4, 0);
            Renderer.drawWrappedTextBlock(toast, DeviceConfig.boxWidth - 8, 0, 1, g, (DeviceConfig.boxWidth - Renderer.textWidth(toast)) / 2, 2, DeviceConfig.landscape);
            Renderer.drawFrameByStyle(g, 0, 0, DeviceConfig.boxWidth, DeviceConfig.rowStride + 4, 0);
        }
        // Shows the first four log lines in the box at messageBoxY, with a marker that bobs by
        // animTick.
        if(battleLog.size > 0)
        {
            int width = DeviceConfig.boxWidth;
            int y = DeviceConfig.boxHeight - DeviceConfig.rowStride * 4 - 8;
            Renderer.drawPanel(g, 0, y, width, DeviceConfig.rowStride * 4 + 8, 1);
            g.setColor(0xffffff);
            for(int j = 0; j < 4 && j < battleLog.size; j++)
            {
                String text = (String)battleLog.get(j);
                Renderer.drawWrappedTextBlock(text, width, 0, 1, g, 7, y + 4 + j * DeviceConfig.rowStride, DeviceConfig.landscape);
            }

            Renderer.drawFrameByStyle(g, 0, y, width, DeviceConfig.rowStride * 4 + 8, 0);
            SpriteCache.loadImage(6030).draw(g, DeviceConfig.boxWidth / 2 - 5, DeviceConfig.boxHeight - 12 + (animTick % 4));
        }
        // The menu is drawn only while a unit is choosing.
        if(currentUnit != null)
            menu.paint(this, g);
        boolean flag = false;
        int color = 0;
        // Phases 3 to 6 cover the finished frame with one solid colour for a single frame, then
        // return to 0.
        switch(state)
        {
        case 3:
            flag = true;
            color = 0;
            break;

        case 4:
            flag = true;
            color = 0xffffff;
            break;

        case 5:
            flag = true;
            color = 0xff0000;
            break;

        case 6:
            flag = true;
            color = 255;
            break;
        }
        if(flag)
        {
            g.setColor(color);
            g.setClip(0, 0, DeviceConfig.boxWidth, DeviceConfig.boxHeight);
            g.fillRect(0, 0, DeviceConfig.boxWidth, DeviceConfig.boxHeight);
            setPhase(0);
        }
        frameTick++;
        Renderer.drawHeaderBar(g, DeviceConfig.boxHeight);
    }

    /**
     * MenuList callback per row. Row 0 draws the command bar along the bottom with four icons,
     * each centred in a quarter of the width, and highlights the one chosen on the top page;
     * returns true when it drew something.
     */
    public final boolean drawList(Graphics g, int row)
    {
        int depth = menu.depth;
        int type = menu.getStackField(depth, (byte) 0);
        if(row == 0)
        {
            Renderer.drawPanel(g, 0, footerY, DeviceConfig.boxWidth, footerHeight, 1);
            Renderer.drawFrameByStyle(g, 0, footerY, DeviceConfig.boxWidth, footerHeight, 0);
            SpriteSheet icons = SpriteCache.loadImage(6045);
            SpriteSheet selected = SpriteCache.loadImage(6075);
            int iconY = footerY + 2 + (footerHeight - 4 - icons.getCellHeight()) / 2;
            int iconSpacing = (DeviceConfig.boxWidth / 4 - icons.getCellWidth()) / 2;
            int labelOffset = (selected.getCellWidth() - icons.getCellWidth()) / 2;
            int labelOffsetY = (selected.getCellHeight() - icons.getCellHeight()) / 2 + 1;
            int selectedIndex = menu.getStackField(0, (byte) 1);
            for(int i = 0; i < 4; i++)
            {
                int iconX = iconSpacing + DeviceConfig.boxWidth / 4 * i;
                if(i == selectedIndex)
                    selected.draw(g, iconX - labelOffset, iconY - labelOffsetY + 1);
                icons.drawFrame(g, i, iconX, iconY);
            }

            return true;
        }
        // Ability and item pages show the highlighted entry's description at the top.
        if(type == 2 || type == 1)
        {
            Record item = menu.getItem(row);
            if(item == null)
                return false;
            ItemInfo info;
            if((info = (ItemInfo)monsterTypes.elementAt(item.index)) != null)
            {
                Renderer.drawScrollBarFrame(g, 3, 0, DeviceConfig.boxWidth - 6);
                Renderer.drawWrappedTextBlock(info.description, DeviceConfig.boxWidth - 16, 0, 1, g, 8, 3, DeviceConfig.landscape);
            }
        } else
        if(type == 3)
        {
            // Target page: pointers bob beside the listed units, beside every one for group
            // actions (frameFlags) or only beside the highlighted one; for isAlly targets a name
            // box with HP bars follows.
            Record rec = menu.getItem(depth);
            Unit selectedUnit = (Unit)units.get(rec.index);
            if(selectedUnit != null)
            {
                SpriteSheet pointer = SpriteCache.loadImage(6039);
                int selectedCol = menu.getStackField(depth, (byte) 1);
                for(int i = 0; i < skillList.size(); i++)
                {
                    Record otherRec = (Record)skillList.elementAt(i);
                    Unit otherUnit = (Unit)units.get(otherRec.index);
                    if(!menu.frameFlags[depth] && i != selectedCol)
                        continue;
                    SpriteSheet img = SpriteCache.loadImage(5000 + otherUnit.typeId);
                    int adj = (animTick / 2) % 4;
                    if(selectedUnit.isAlly)
                        pointer.drawFrame(g, 1, otherUnit.controller.posX + img.getCellWidth() / 2 + adj, otherUnit.controller.posY - img.getCellHeight() / 2);
                    else
                        pointer.drawFrame(g, 0, otherUnit.controller.posX - 24 - pointer.getCellWidth() - adj, otherUnit.controller.posY - img.getCellHeight() / 2);
                }

                g.setClip(0, 0, DeviceConfig.boxWidth, DeviceConfig.boxHeight);
                if(selectedUnit.isAlly)
                {
                    // Group actions show the fixed label and one bar per listed unit, 5 pixels
                    // apart; bar length is hp * (w - 1) / maxHp, so 30 of 60 on a 60-pixel box
                    // fills 29. maxHp must be above 0.
                    boolean all = menu.frameFlags[row];
                    String s;
                    if(!all)
                        s = selectedUnit.name;
                    else
                        s = "全体法术";
                    Vector win = menu.itemLists[menu.frames[row << 2]];
                    // Box width fits five full-width characters plus 6.
                    int w = Renderer.textWidth("一二三四五") + 6;
                    int h = DeviceConfig.rowStride + 4;
                    int textPadding = 5;
                    Renderer.drawScrollBarFrame(g, 2, 1, w - 3);
                    Renderer.drawWrappedTextBlock(s, 0, 0, 0, g, textPadding, 4, DeviceConfig.landscape);
                    if(!all)
                    {
                        int maxHp = selectedUnit.getStat(2, 3);
                        int hp = selectedUnit.getStat(3, 0);
                        drawBar(g, hp * (w - 1) / maxHp, w - 1, 2, h + 1);
                    } else
                    {
                        for(int m = 0; m < win.size(); m++)
                        {
                            Record recx = (Record)win.elementAt(m);
                            Unit u2 = (Unit)units.get(recx.index);
                            int maxHp = u2.getStat(2, 3);
                            int hp = u2.getStat(3, 0);
                            drawBar(g, hp * (w - 1) / maxHp, w - 1, 2, h + 1 + m * 5);
                        }

                    }
                    g.setClip(0, 0, DeviceConfig.boxWidth, DeviceConfig.boxHeight);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Draws a bar two pixels high starting at x 2: the outline first, then the empty track of
     * length range, then the filled part of length value.
     */
    private static void drawBar(Graphics g, int value, int range, int left, int top)
    {
        g.setColor(3606022);
        g.drawRect(1, top - 1, range + 1, 3);
        g.setColor(10032652);
        g.fillRect(2, top, range, 2);
        g.setColor(15255650);
        g.fillRect(2, top, value, 2);
    }

    /**
     * Draws only ability entries marked kind -1 itself: the icon frame params[0], then the name in
     * a colour chosen by orientation. Returning false leaves every other cell to the caller.
     */
    public final boolean drawCell(Graphics g, int depth, Record rec, int index, int x, int y)
    {
        int type;
        ItemInfo container;
        if((type = menu.getStackField(depth, (byte) 0)) == 1 && (container = (ItemInfo)monsterTypes.elementAt(rec.index)) != null && rec.kind == -1)
        {
            short[] params = container.params;
            int dx = 0;
            SpriteSheet icons;
            if(params != null && (icons = SpriteCache.loadImage(6046)) != null)
            {
                icons.drawFrame(g, params[0], x - 1, y + 1);
                dx = icons.getCellWidth() + 2;
            }
            if(DeviceConfig.landscape)
                g.setColor(8623288);
            else
                g.setColor(1976379);
            Renderer.drawShadowedString(g, container.name, x + dx, y, DeviceConfig.landscape);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Right-aligns a two-digit number at the row's end: the cost params[2] on ability pages, the
     * owned count on item pages.
     */
    public final void paintSlot(Graphics g, int depth, Record rec, int x, int y)
    {
        int type = menu.getStackField(depth, (byte) 0);
        int w = menu.listWidth - menu.scrollBar - 6;
        if(type == 1)
        {
            g.setColor(0xffffff);
            Renderer.drawNumber(((ItemInfo)monsterTypes.elementAt(rec.index)).params[2], false, 2, g, x + w, y);
        } else
        if(type == 2)
        {
            Renderer.drawNumber(((ItemInfo)monsterTypes.elementAt(rec.index)).count, false, 2, g, x + w, y);
        }
    }

    /**
     * True only for the page that is currently open.
     */
    public final boolean isAllowed(int col)
    {
        if (menu.depth != col)
            return false;
        return true;
    }

    /**
     * The tile map is drawn into the offscreen buffer only when needsRedraw is set; each call then
     * copies the screen-sized region at (x, y), which is how the shake offsets move the
     * background.
     */
    private void drawBackground(Graphics g, int x, int y)
    {
        Graphics graphics = g;
        if(needsRedraw)
        {
            needsRedraw = false;
            SpriteSheet mapSet;
            if((mapSet = SpriteCache.loadImage(game.sceneMap.eventId)) != null)
            {
                Renderer.clearOffscreen();
                Renderer.drawTileMap(mapSet, mapData, 0, 0, mapWidth, 0, 0, mapWidth, mapHeight);
            }
        }
        graphics.setClip(0, 0, DeviceConfig.boxWidth, DeviceConfig.boxHeight);
        Renderer.drawOffscreenRegion(g, x, y, x, y, DeviceConfig.boxWidth, DeviceConfig.boxHeight);
    }

    /**
     * Releases every image loaded for the current effect and empties the id list.
     */
    private void clearEffects()
    {
        while(effectIds.size > 0)
            SpriteCache.removeImage(((Integer)effectIds.dequeue()).intValue());
        System.gc();
        effectIds.clear();
    }

    static
    {
        defaultOrder = (new short[] {
            0, 1, 2, 3, 4, 5
        });
        shakeOffsets = (new byte[] {
            -2, -2, 2, -2, -2, 2, 2, -2, 0, 0
        });
    }
}
