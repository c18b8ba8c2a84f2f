/*
 * Loads three bundled binary resources into public static tables that the rest of the game reads.
 * Each resource is a big-endian int length followed by that many bytes XORed with a repeating key.
 * loadGameData fills labels, messages, the item arrays, the flag table and the numeric and string
 * tables. loadConfig then reads settings, appends extra items to the item arrays and rewrites
 * placeholders in labels and messages, so it must run after loadGameData or it fails on the
 * still-null arrays. loadExData is independent and uses a fixed key. Every loader reads fields in
 * exact file order, and any error escapes as an unchecked throwable.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class GameDataLoader {
   public static String[] itemNames;
   public static int[] itemParamA;
   public static int[] itemParamB;
   public static String gameName;
   public static String buildName;
   /**
    * Signed byte, so a config holds at most 127 key-value entries.
    */
   private static byte entryCount;
   /**
    * keys, values, levels and flags are parallel arrays indexed by config entry; they are
    * allocated only when the entry count is positive.
    */
   private static String[] keys;
   private static String[] values;
   private static int[] levels;
   private static boolean[] flags;
   public static boolean hasExtra;
   public static String defaultLocale;
   /**
    * Slot 0 of this array is left null by loadGameData; the tables are 1-based.
    */
   public static short[][] shortTables;
   private static String[] stringTable;
   public static int[][] intTables;
   public static String[] messages;
   public static String[] labels;
   public static boolean musicEnabled;
   public static int versionCode;
   public static String appName;
   public static int[] unsignedBytes;
   public static int[] signedBytes;

   public static void loadExData() {
      try {
         byte[] key = "Hime".getBytes();
         IoUtil.openResource("/", "exdata.bin");
         // The first int of the resource is the payload length; readFully throws if the stream
         // ends sooner.
         byte[] data = new byte[IoUtil.currentStream.readInt()];
         IoUtil.currentStream.readFully(data);
         IoUtil.currentStream.close();
         // Uses a fixed built-in key instead of a caller-supplied key like the other loaders.
         xorDecrypt(data, key);
         DataInputStream in;
         appName = (in = new DataInputStream(new ByteArrayInputStream(data))).readUTF();
         // The count is a signed byte, so a stored value above 127 becomes negative and the array
         // allocation throws.
         byte count = in.readByte();
         unsignedBytes = new int[count];

         int i;
         for(i = 0; i < count; ++i) {
            unsignedBytes[i] = in.readUnsignedByte();
         }

         // One byte between the two arrays is read and discarded to stay aligned with the file
         // layout.
         in.readUnsignedByte();
         count = in.readByte();
         signedBytes = new int[count];

         for(i = 0; i < count; ++i) {
            signedBytes[i] = in.readByte();
         }
      } catch (Throwable t) {
         // Rethrows without wrapping, so a checked IOException reaches callers unchanged even
         // though no throws clause is declared.
         throw sneakyThrow(t);
      }
   }

   public static void loadConfig(byte[] key) {
      try {
         IoUtil.openResource("/", "cfg.bin");
         byte[] data = new byte[IoUtil.currentStream.readInt()];
         IoUtil.currentStream.readFully(data);
         IoUtil.closeResource();
         xorDecrypt(data, key);
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
         // The locale is reset on every call, not read from the file.
         defaultLocale = "0";
         // These two strings are read only to move past them. Further on, one string, one boolean
         // and three ints are skipped the same way.
         in.readUTF();
         in.readUTF();
         int count;
         // When the count is zero or negative, the entry arrays keep whatever they held before.
         if((count = entryCount = in.readByte()) > 0) {
            keys = new String[count];
            values = new String[count];
            levels = new int[count];
            flags = new boolean[count];

            for(int i = 0; i < count; ++i) {
               keys[i] = in.readUTF();
               values[i] = in.readUTF();
               levels[i] = in.readInt();
               flags[i] = in.readBoolean();
            }
         }

         musicEnabled = in.readBoolean();
         versionCode = in.readInt();
         hasExtra = in.readBoolean();
         in.readUTF();
         in.readBoolean();
         in.readInt();
         in.readInt();
         in.readInt();
         // extra items are appended to the ones from the game data
         if((count = in.readInt()) > 0) {
            // Example: 10 items from game data plus 3 extra gives arrays of 13, with the new items
            // at indices 10 to 12. The originals are copied first, so their indices stay
            // unchanged.
            int baseCount = itemNames.length;
            String[] names = new String[baseCount + count];
            int[] paramsA = new int[baseCount + count];
            int[] paramsB = new int[baseCount + count];
            System.arraycopy(itemNames, 0, names, 0, baseCount);
            System.arraycopy(itemParamA, 0, paramsA, 0, baseCount);
            System.arraycopy(itemParamB, 0, paramsB, 0, baseCount);

            for(int i = 0; i < count; ++i) {
               names[i + baseCount] = in.readUTF();
               paramsA[i + baseCount] = in.readInt();
               paramsB[i + baseCount] = in.readInt();
            }

            itemNames = names;
            itemParamA = paramsA;
            itemParamB = paramsB;
         }

         buildName = in.readUTF();
         gameName = in.readUTF();
         // Each flag record is an id byte and a has-values boolean, then an optional int count
         // with that many ints, then two booleans.
         int flagCount = in.readInt();

         for(int i = 0; i < flagCount; ++i) {
            byte flagId = in.readByte();
            if(in.readBoolean()) {
               int valueCount;
               int[] flagValues = new int[valueCount = in.readInt()];

               for(int j = 0; j < valueCount; ++j) {
                  flagValues[j] = in.readInt();
               }

               FlagTable.setValues(flagId, valueCount, flagValues);
            }

            // Java evaluates arguments left to right, so the first boolean read becomes the second
            // argument and the next one becomes the third.
            FlagTable.setFlag(flagId, in.readBoolean(), in.readBoolean());
         }

         // replace the "$[n]" placeholders in labels and messages
         if((count = in.readInt()) > 0) {
            // replacements[n - 1] substitutes the placeholder with number n.
            String[] replacements = new String[count];

            for(int i = 0; i < count; ++i) {
               replacements[i] = in.readUTF();
            }

            int length = labels.length;

            String text;
            for(int i = 0; i < length; ++i) {
               text = labels[i];

               // Example: with replacements {"Hero", "Town"}, "$[1] left $[2]" becomes "Hero left
               // Town". The while loop replaces every occurrence of each number, and null entries
               // stay null. "$[1]" includes its closing bracket, so it does not match inside
               // "$[10]".
               for(int n = 1; n <= count; ++n) {
                  while(text != null && text.indexOf("$[" + n + "]") >= 0) {
                     int start = text.indexOf("$[" + n + "]");
                     String tail = text.substring(start + ("$[" + n + "]").length());
                     text = text.substring(0, start) + replacements[n - 1] + tail;
                  }
               }

               labels[i] = text;
            }

            // Messages get the same substitution as labels.
            length = messages.length;

            for(int i = 0; i < length; ++i) {
               text = messages[i];

               for(int n = 1; n <= count; ++n) {
                  while(text != null && text.indexOf("$[" + n + "]") >= 0) {
                     int start = text.indexOf("$[" + n + "]");
                     String tail = text.substring(start + ("$[" + n + "]").length());
                     text = text.substring(0, start) + replacements[n - 1] + tail;
                  }
               }

               messages[i] = text;
            }
         }

      } catch (Throwable t) {
         throw sneakyThrow(t);
      }
   }

   public static void loadGameData(byte[] key) {
      try {
         IoUtil.openResource("/", "gamedata.bin");
         byte[] data = new byte[IoUtil.currentStream.readInt()];
         IoUtil.currentStream.readFully(data);
         IoUtil.closeResource();
         xorDecrypt(data, key);
         DataInputStream in;
         int count;
         // Labels come first: an int count followed by that many UTF strings. Messages use the
         // same layout.
         labels = new String[count = (in = new DataInputStream(new ByteArrayInputStream(data))).readInt()];

         int i;
         for(i = 0; i < count; ++i) {
            labels[i] = in.readUTF();
         }

         messages = new String[count = in.readInt()];

         for(i = 0; i < count; ++i) {
            messages[i] = in.readUTF();
         }

         // Each item record is a UTF name followed by two ints, stored at the same index in the
         // three parallel arrays.
         itemNames = new String[count = in.readInt()];
         itemParamA = new int[count];
         itemParamB = new int[count];

         for(i = 0; i < count; ++i) {
            itemNames[i] = in.readUTF();
            itemParamA[i] = in.readInt();
            itemParamB[i] = in.readInt();
         }

         // FlagTable reads its own section from the shared stream, so it must consume exactly its
         // bytes for the tables after it to line up.
         FlagTable.load(in);
         // index 0 of the short and string tables stays unused
         shortTables = new short[count = in.readInt() + 1][];

         for(i = 1; i < count; ++i) {
            short[] table = new short[in.readInt()];

            for(int j = 0; j < table.length; ++j) {
               table[j] = in.readShort();
            }

            shortTables[i] = table;
         }

         // The string table is 1-based in the same way.
         stringTable = new String[count = in.readInt() + 1];

         for(i = 1; i < count; ++i) {
            stringTable[i] = in.readUTF();
         }

         // Int tables, unlike the short and string tables, are 0-based.
         intTables = new int[count = in.readInt()][];

         for(i = 0; i < count; ++i) {
            int[] table = new int[in.readInt()];

            for(int j = 0; j < table.length; ++j) {
               table[j] = in.readInt();
            }

            intTables[i] = table;
         }

         in.close();
      } catch (Throwable t) {
         throw sneakyThrow(t);
      }
   }

   /**
    * XORs data in place with the key repeated end to end, so applying it twice restores the
    * original bytes. Example: a 4-byte key over 6 data bytes uses key positions 0, 1, 2, 3, 0, 1.
    * The key must be non-empty whenever data is non-empty, or key[0] is out of bounds.
    */
   private static void xorDecrypt(byte[] data, byte[] key) {
      int dataLength = data.length;
      int keyLength = key.length;
      int keyIndex = 0;

      for(int i = 0; i < dataLength; ++i) {
         data[i] = (byte)(data[i] ^ key[keyIndex]);
         if(++keyIndex == keyLength) {
            keyIndex = 0;
         }
      }

   }

   /**
    * The cast to the type parameter is erased, so the throwable is thrown as it is without the
    * compiler treating it as checked. The RuntimeException return type only lets callers write
    * throw sneakyThrow(t); the method never returns.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
