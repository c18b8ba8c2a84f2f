/*
 * Saves and restores game progress as named records through IoUtil. Each numbered "record" slot
 * holds both parties and the world state. A companion "funcr" record holds FlagTable data, a
 * shared "time" record holds play time per slot, and an "opend" record holds task and note states.
 * saveRecord and loadRecord write and read fields in the same order, so a field added to one must
 * go into the other at the same position. setHandler must run before either record method, because
 * both use the ScriptRunner's state.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class SaveSlots {

    /**
     * Supplies the parties, money, scene and player fields that loadRecord and saveRecord read and
     * write; it stays null until setHandler is called.
     */
    private static ScriptRunner handler = null;
    /**
     * Index 0 keeps the number of the last saved slot, and the other indexes keep each slot's
     * accumulated play time in milliseconds.
     */
    private static long[] times = new long[4];
    /**
     * Changed only after a load or save finishes without error.
     */
    private static int currentSlot = 1;
    private static long startTime;
    /**
     * Play time already accumulated before the clock started; saveTimes adds it to the time
     * measured since startTime.
     */
    private static long timeOffset;
    private static String[] slotLabels = new String[4];

    private SaveSlots() {
    }

    public static void setHandler(ScriptRunner h) {
        handler = h;
    }

    public static long getTime(int slot) {
        return times[slot];
    }

    public static String getSlotLabel(int slot) {
        return slotLabels[slot];
    }

    public static int getCurrentSlot() {
        return currentSlot;
    }

    /**
     * Later saves count time from this moment plus offset, so passing a slot's stored time
     * continues that slot's total.
     */
    public static void startClock(long offset) {
        timeOffset = offset;
        startTime = System.currentTimeMillis();
    }

    /**
     * Reads all four longs from the "time" record and refreshes every label; when the record is
     * absent, nothing changes, including the clock.
     */
    public static void loadTimes(int slot) {
        byte[] timeData;
        
        timeData = IoUtil.readRecord("time");
        if (timeData != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(timeData);
            DataInputStream dis = new DataInputStream(bais);
            try {
                for (int i = 0; i < times.length; i++) {
                    times[i] = dis.readLong();
                    slotLabels[i] = formatTime(times[i]);
                }
            } catch (Exception e) {
                // A short or damaged record restarts the clock at zero, though entries read before
                // the failure keep their new values.
                startClock(0);
            }
            // Slot 0 or lower leaves the clock as set, while a positive slot resumes from that
            // slot's entry, even if the read above failed.
            if (slot > 0) {
                startClock(times[slot]);
            }
        }
    }

    private static void saveTimes(int slot) {
        // Example: with timeOffset 60000 and the clock started 30000 ms ago, the slot gets 90000.
        times[slot] = System.currentTimeMillis() - startTime + timeOffset;
        // entry 0 holds the most recently saved slot
        times[0] = slot;
        slotLabels[slot] = formatTime(times[slot]);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            for (int i = 0; i < times.length; i++) {
                // Values are made non-negative in the array itself before each is written.
                times[i] = Math.abs(times[i]);
                dos.writeLong(times[i]);
            }
        } catch (Exception e) {
        }
        byte[] data = baos.toByteArray();
        IoUtil.saveRecord(data, "time", true);
    }

    /**
     * Returns null on success or a message string on failure; the dis argument is replaced by a
     * stream over the stored record, so its passed value is never read.
     */
    public static String loadRecord(int slot, DataInputStream dis) {
        try {
            byte[] data;
            
            data = IoUtil.readRecord(new StringBuffer().append("record").append(slot).toString());
            if ((data == null) || (data.length < 1)) {
                return "无效存档";
            }
            dis = new DataInputStream(new ByteArrayInputStream(data));
            // The two parties are read in this fixed order, each cleared before refilling; if
            // reading fails midway, whatever was already read keeps its new contents.
            Vector[] parties = new Vector[]{handler.party, handler.reserveParty};
            for (int i = 0; i < parties.length; i++) {
                int count = dis.readInt();
                parties[i].removeAllElements();
                for (int j = 0; j < count; j++) {
                    // The first int of each unit is the value saveRecord wrote from u.level; it
                    // goes to the constructor before u.load reads the rest.
                    Unit u = new Unit(dis.readInt(), false);
                    u.load(dis);
                    parties[i].addElement(u);
                }
            }
            if (slot != -1) {
                handler.waitingSplayer = false;
                SpriteCache.loadFlagStates(dis, false);
                SpriteCache.loadOwnedItems(dis, false);
                SlotTable.load(dis);
                handler.money = dis.readInt();
                handler.playerSpriteName = dis.readUTF();
                handler.playerSpriteId = dis.readInt();
                handler.playerSpeed = dis.readByte();
                handler.scheduledMissions = new Vector();
                int count = dis.readInt();
                for (int i = 0; i < count; i++) {
                    NamedValue n = new NamedValue(0, null);
                    n.value = dis.readInt();
                    n.extra = dis.readInt();
                    n.label = dis.readUTF();
                    handler.scheduledMissions.addElement(n);
                }
                // These five ints are what saveRecord wrote as the map id, the leader's tile x and
                // y, its facing and the scene level, so the scene is rebuilt around the saved
                // leader position.
                handler.stageId = dis.readInt();
                handler.scrollX = dis.readInt();
                handler.scrollY = dis.readInt();
                handler.scrollFlags = dis.readInt();
                handler.sceneLevel = dis.readInt();
                handler.loadScene(handler.stageId, handler.scrollX, handler.scrollY, handler.scrollFlags);
                handler.switchStage(4, 0);
                handler.sceneMap.level = handler.sceneLevel;
                loadTimes(slot);
                dis.close();
                // The flag record is optional, and a missing one leaves FlagTable as it was.
                data = IoUtil.readRecord(new StringBuffer().append("funcr").append(slot).toString());
                if (data != null) {
                    dis = new DataInputStream(new ByteArrayInputStream(data));
                    FlagTable.restore(dis);
                    dis.close();
                }
            } else {
                // Slot -1 holds only the parties, owned items and money, matching the short form
                // that saveRecord writes.
                SpriteCache.loadOwnedItems(dis, false);
                handler.money = dis.readInt();
            }
        } catch (Exception e) {
            return "读档失败";
        }
        currentSlot = slot;
        return null;
    }

    /**
     * Returns null once everything is written, or a message string when the scene, the leader's
     * tile, a record write or serialization stops the save.
     */
    public static String saveRecord(int slot, DataOutputStream signal) {
        Actor leader = null;
        leader = handler.sceneMap.findActor(0);
        // Saving outside indoor scenes is refused before anything is written.
        if (!handler.sceneMap.isIndoor) {
            return "此场景不能";
        }
        
        // blockedCells holds x/y pairs where saving is not allowed
        for (int i = 0; i < handler.sceneMap.spawnPoints.length / 2; i++) {
            // Even entries are x and odd entries are y, so a length of 6 gives three pairs at
            // indexes (0,1), (2,3) and (4,5).
            if ((leader.tileX == handler.sceneMap.spawnPoints[i << 1]) && (leader.tileY == handler.sceneMap.spawnPoints[(i << 1) + 1])) {
                return "此位置不能";
            }
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(10240);
        DataOutputStream oos = new DataOutputStream(buffer);
        try {
            Vector[] parties = new Vector[]{handler.party, handler.reserveParty};
            for (int i = 0; i < parties.length; i++) {
                oos.writeInt(parties[i].size());
                for (int j = 0; j < parties[i].size(); j++) {
                    Unit u = (Unit) parties[i].elementAt(j);
                    // Writing the level first lets loadRecord read it and build the Unit before
                    // u.load reads the unit's own data.
                    oos.writeInt(u.level);
                    u.save(oos);
                }
            }
            // Slot -1 stores the short form and skips both the play time and the flag record.
            if (slot == -1) {
                SpriteCache.saveOwnedItems(oos);
                oos.writeInt(handler.money);
                if (!IoUtil.saveRecord(buffer.toByteArray(), new StringBuffer().append("record").append(slot).toString(), true)) {
                    return "文件错误";
                }
            } else {
                SpriteCache.saveFlags(oos, false);
                SpriteCache.saveOwnedItems(oos);
                SlotTable.save(oos);
                oos.writeInt(handler.money);
                oos.writeUTF(handler.playerSpriteName);
                oos.writeInt(handler.playerSpriteId);
                oos.writeByte(handler.playerSpeed);
                oos.writeInt(handler.scheduledMissions.size());
                for (int i = 0; i < handler.scheduledMissions.size(); i++) {
                    NamedValue n = (NamedValue) handler.scheduledMissions.elementAt(i);
                    oos.writeInt(n.value);
                    oos.writeInt(n.extra);
                    oos.writeUTF(n.label);
                }
                // The leader's facing is written in the position that loadRecord reads back as
                // scrollFlags.
                oos.writeInt(handler.sceneMap.mapId);
                oos.writeInt(leader.tileX);
                oos.writeInt(leader.tileY);
                oos.writeInt(leader.facing);
                oos.writeInt(handler.sceneMap.level);
                byte[] data = buffer.toByteArray();
                boolean flag = IoUtil.saveRecord(data, new StringBuffer().append("record").append(slot).toString(), true);
                if (!flag) {
                    return "文件错误";
                }
                // Play time is stored only after the main record is written, so a failed write
                // leaves the time record unchanged.
                saveTimes(slot);
                Actor rider = null;
                rider = handler.sceneMap.findActor(0);
                // Hides the actor returned by findActor(0), the same lookup that supplied leader.
                if (rider != null) {
                    rider.hidden = true;
                }
                oos.close();
                // FlagTable goes to its own record; if this write fails an error is returned,
                // although the main record and play time are already saved and currentSlot keeps
                // its old value.
                buffer = new ByteArrayOutputStream(400);
                oos = new DataOutputStream(buffer);
                FlagTable.save(oos);
                data = buffer.toByteArray();
                flag = IoUtil.saveRecord(data, new StringBuffer().append("funcr").append(slot).toString(), true);
                oos.close();
                if (!flag) {
                    return "文件错误";
                }
            }
        } catch (Exception e) {
            return "存档失败";
        }
        currentSlot = slot;
        return null;
    }

    /**
     * Writes task states and then note states to the "opend" record, the same order loadSession
     * reads them in; any failure is dropped silently.
     */
    public static void saveSession() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(10240);
        DataOutputStream oos = new DataOutputStream(buffer);
        try {
            SpriteCache.saveTaskStates(oos);
            SpriteCache.saveNoteStates(oos);
            byte[] data = buffer.toByteArray();
            IoUtil.saveRecord(data, "opend", true);
        } catch (Exception e) {
        }
    }

    public static void loadSession() {
        try {
            byte[] sgg;
            
            sgg = IoUtil.readRecord("opend");
            // A missing or empty record leaves the task and note states untouched.
            if ((sgg == null) || (sgg.length < 1)) {
                return;
            }
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(sgg));
            SpriteCache.loadTaskStates(dis);
            SpriteCache.loadNoteStates(dis);
        } catch (Exception e) {
        }
    }

    /**
     * Example: 3,725,000 ms is 3725 s, which gives 3725 / 60 % 60 = 2 minutes and 1 hour, so the
     * label is "1:2"; minutes are not zero-padded.
     */
    private static String formatTime(long timer) {
        int secondsTotal = (int) (timer / 1000);
        int minutes = secondsTotal / 60 % 60;
        int hours = secondsTotal / 3600;

        // Any time under one minute, including zero, shows one minute.
        if ((minutes == 0) && (hours == 0)) {
            minutes = 1;
        }
        hours = IoUtil.clamp(hours, 99);
        return new StringBuffer().append(hours).append(":").append(minutes).toString();
    }
}
