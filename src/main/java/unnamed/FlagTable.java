/*
 * Keeps per-entry flags and thresholds, where each entry has an enabled flag plus parallel values,
 * unlocked and saved arrays of one length. load fills them from a data stream and then overlays
 * the unlocked flags and GameDataLoader.signedBytes from the "func" record. unlock writes those
 * same two sets back through saveToStore, so saveToStore and loadFromStore must walk entries in
 * the same order. save and restore carry only the saved flags through a caller's stream, and
 * findAvailable picks the first slot whose threshold the given quality reaches while still locked
 * and saved.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class FlagTable {
    private static int count;
    public static boolean[] enabled;
    private static boolean[][] unlocked;
    public static int[][] values;
    public static boolean[][] saved;

    /**
     * A leading zero count returns at once and leaves the arrays from any earlier load. Entry
     * indices come from the stream and must be below count; entries never listed keep null arrays,
     * which the other loops skip but direct lookups on them would fail.
     */
    public static void load(DataInputStream stream) throws IOException {
        if ((count = stream.readUnsignedByte()) == 0) return;
        enabled = new boolean[count];
        unlocked = new boolean[count][];
        values = new int[count][];
        saved = new boolean[count][];
        for (int i = 0; i < count; i++) enabled[i] = false;
        int size = stream.readUnsignedByte();
        for (int i = 0; i < size; i++) {
            int idx;
            idx = stream.readUnsignedByte();
            enabled[idx] = stream.readBoolean();
            // One unlocked default applies to every slot of the entry, and each slot's saved flag
            // starts as the entry's enabled flag read just above.
            boolean defaultUnlocked = stream.readBoolean();
            int minGain = stream.readUnsignedByte();
            values[idx] = new int[minGain];
            unlocked[idx] = new boolean[minGain];
            saved[idx] = new boolean[minGain];
            for (int j = 0; j < minGain; j++) {
                values[idx][j] = stream.readInt();
                unlocked[idx][j] = defaultUnlocked;
                saved[idx][j] = enabled[idx];
            }
        }
        // Stored unlock state overrides the stream defaults just set.
        loadFromStore();
    }

    /**
     * Sets every slot of the entry to the same unlock and saved values, then reloads from the
     * store, so an existing "func" record overrides the unlock argument.
     */
    public static void setFlag(byte idx, boolean value, boolean unlock) {
        enabled[idx] = value;
        for (int j = 0; j < unlocked[idx].length; j++) {
            unlocked[idx][j] = unlock;
            saved[idx][j] = value;
        }
        loadFromStore();
    }

    public static void setValues(byte idx, int size, int[] newValues) {
        values[idx] = new int[size];
        unlocked[idx] = new boolean[size];
        saved[idx] = new boolean[size];
        boolean defaultUnlocked = unlocked[idx][0];
        for (int j = 0; j < size; j++) {
            values[idx][j] = newValues[j];
            unlocked[idx][j] = defaultUnlocked;
            saved[idx][j] = enabled[idx];
        }
        loadFromStore();
    }

    public static boolean isUnlocked(byte idx, int equipment) {
        if (enabled[idx] && unlocked[idx][equipment]) return true;
        else return false;
    }

    /**
     * Returns 2 when idx is outside 0..count-1, otherwise 1 if the record write succeeded and 3 if
     * it failed; the slot stays unlocked in memory either way. equipment must be a valid slot
     * index for the entry.
     */
    public static byte unlock(byte idx, int equipment) {
        if (idx < 0 || idx >= count) return 2;
        unlocked[idx][equipment] = true;
        return saveToStore() ? (byte) 1 : (byte) 3;
    }

    /**
     * Writes count and then the saved flags of each non-null entry with no lengths, so restore can
     * only read it back into the same entry layout.
     */
    public static void save(DataOutputStream stream) throws IOException {
        stream.writeByte(count);
        for (int i = 0; i < count; i++) {
            if (saved[i] != null) {
                for (int j = 0; j < saved[i].length; j++) stream.writeBoolean(saved[i][j]);
            }
        }
    }

    public static void restore(DataInputStream stream) throws IOException {
        // A count that differs from the loaded table throws before any flag is read.
        if (stream.readUnsignedByte() != count) throw new RuntimeException();
        for (int i = 0; i < count; i++) {
            if (saved[i] != null) {
                for (int j = 0; j < saved[i].length; j++) saved[i][j] = stream.readBoolean();
            }
        }
    }

    /**
     * Scans slots from 0 and stops at the first match, returning -1 when the entry is disabled or
     * no slot qualifies. For values {10, 20} with both slots locked and saved, quality 15 gives 0;
     * once slot 0 is unlocked it gives -1, since 15 is below 20.
     */
    public static int findAvailable(int id, int Lower, int quality, int quality_addition) {
        if (!enabled[id]) return -1;
        int index = -1;
        for (int minQuality = 0; minQuality < values[id].length && index == -1; minQuality++) {
            if (quality >= values[id][minQuality] && !unlocked[id][minQuality] && saved[id][minQuality]) index = minQuality;
        }
        return index;
    }

    /**
     * Writes the unlocked flags of non-null entries, then every GameDataLoader.signedBytes int, as
     * the "func" record; any exception is printed and reported as false.
     */
    private static boolean saveToStore() {
        ByteArrayOutputStream arrayOutput = new ByteArrayOutputStream(count);
        DataOutputStream dataOutput = new DataOutputStream(arrayOutput);
        try {
            for (int i = 0; i < count; i++) {
                if (unlocked[i] != null) {
                    for (int j = 0; j < unlocked[i].length; j++) dataOutput.writeBoolean(unlocked[i][j]);
                }
            }
            for (int i = 0; i < GameDataLoader.signedBytes.length; i++) dataOutput.writeInt(GameDataLoader.signedBytes[i]);
            byte[] rms;
            return IoUtil.saveRecord(rms = arrayOutput.toByteArray(), "func", true);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * A missing record leaves state untouched. A short or damaged record stops at the first read
     * failure with the values already read kept, because the exception is ignored.
     */
    private static void loadFromStore() {
        byte[] rms;
        if ((rms = IoUtil.readRecord("func")) == null) return;
        try {
            ByteArrayInputStream arrayInput = new ByteArrayInputStream(rms);
            DataInputStream dataInput = new DataInputStream(arrayInput);
            for (int i = 0; i < count; i++) {
                if (unlocked[i] != null) {
                    for (int j = 0; j < unlocked[i].length; j++) unlocked[i][j] = dataInput.readBoolean();
                }
            }
            for (int i = 0; i < GameDataLoader.signedBytes.length; i++) GameDataLoader.signedBytes[i] = dataInput.readInt();
        } catch (Exception ignored) {
        }
    }
}
