/*
 * Shared helpers for reading bundled resources, parsing space-and-semicolon text tables,
 * serializing arrays, building menu record lists and storing one-record data in RMS. openResource
 * leaves its result in the static currentStream, which callers read directly and close with
 * closeResource. The parsing methods reuse two static split lists and a 50 KB byte buffer, so one
 * parse or string read must finish before the next starts. The record store helpers always use
 * record 1 of the named store and report failure through null, false or 9999 instead of
 * exceptions.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class IoUtil {
   /**
    * Scratch space for readString; 50 << 10 is 51200 bytes.
    */
   public static byte[] buffer = new byte[50 << 10];
   public static DataInputStream currentStream;
   private static StringBuffer pathBuffer = new StringBuffer();
   private static Random random = new Random(System.currentTimeMillis());
   /**
    * Reusable split position lists: rowSplits holds the row boundaries for parseTable, and
    * cellSplits the cell boundaries of the row being parsed.
    */
   private static IndexList rowSplits = new IndexList(300);
   private static IndexList cellSplits = new IndexList(300);

   public static boolean openResource(String folder, String fileName) {
      // Before opening, the sprite cache is trimmed. If free memory is still low, the thread
      // pauses for three seconds.
      SpriteCache.trimImages(true);
      if(isLowMemory()) {
         try {
            Thread.sleep(3000L);
         } catch (Exception e) {
         }
      }

      // pathBuffer is shared and cleared before each use. A null folder means fileName is used
      // alone.
      if(pathBuffer.length() > 0) {
         pathBuffer.delete(0, pathBuffer.length());
      }

      if(folder != null) {
         pathBuffer.append(folder);
      }

      pathBuffer.append(fileName);
      InputStream resource;
      // The path is resolved through StringBuffer's Class object; a leading "/" makes it an
      // absolute resource name.
      if((resource = pathBuffer.getClass().getResourceAsStream(pathBuffer.toString())) != null) {
         currentStream = new DataInputStream(resource);
         return true;
      } else {
         // On failure currentStream becomes null, so a caller that ignores the return value fails
         // on its next read.
         currentStream = null;
         return false;
      }
   }

   public static void closeResource() {
      if(currentStream != null) {
         try {
            // currentStream is cleared only after a successful close.
            currentStream.close();
            currentStream = null;
         } catch (IOException e) {
         }
      }

   }

   public static int nextRandom(int bound) {
      // bound must be positive; zero throws ArithmeticException.
      return Math.abs(random.nextInt()) % bound;
   }

   public static int randomRange(int min, int max) {
      // max is exclusive: randomRange(3, 7) returns 3 to 6.
      return min + nextRandom(max - min);
   }

   public static Object[] parseTable(String text, char rowSeparator, char cellSeparator) {
      // Rows are the segments ended by a row separator, so text after the last separator is
      // ignored. Example: "a b;c;" gives split positions -1, 3, 5, 6, so findSeparators returns 3
      // and the table has 2 rows, "a b" and "c".
      Object[] rows = new Object[findSeparators(text, rowSeparator, 0, text.length(), rowSplits) - 1];

      for(int row = 0; row < rows.length; ++row) {
         // The cells of a row run from just after rowSplits[row] up to rowSplits[row + 1]. For "a
         // b" the cell splits are -1, 1, 3, giving "a" and "b".
         String[] cells = new String[findSeparators(text, cellSeparator, rowSplits.get(row) + 1, rowSplits.get(row + 1), cellSplits)];

         for(int cell = 0; cell < cells.length; ++cell) {
            // surrounding quotes are stripped from a cell
            int start = cellSplits.get(cell) + 1;
            if(text.charAt(start) == 34) {
               ++start;
            }

            int end = cellSplits.get(cell + 1);
            if(text.charAt(end - 1) == 34) {
               --end;
            }

            cells[cell] = text.substring(start, end);
         }

         rows[row] = cells;
      }

      return rows;
   }

   /**
    * Records the position before from, each separator found, and to, then returns the number of
    * segments between them, which is one more than the separators found. positions is reset first,
    * so its earlier contents are lost.
    */
   private static int findSeparators(String text, char separator, int from, int to, IndexList positions) {
      boolean outsideQuotes = true;
      positions.count = 0;
      positions.push(from - 1);

      for(int i = from; i < to; ++i) {
         char ch = text.charAt(i);
         // quotes only group text when splitting on spaces
         if(separator == 32 && ch == 34) {
            outsideQuotes = !outsideQuotes;
         }

         if(outsideQuotes && ch == separator) {
            positions.push(i);
         }
      }

      positions.push(to);
      return positions.count - 1;
   }

   public static String readString(DataInputStream in) {
      try {
         int length;
         // A zero length byte means a null string, not an empty one.
         if((length = in.readUnsignedByte()) <= 0) {
            return null;
         } else {
            // a length byte of 255 is followed by a byte-swapped 16-bit length
            if(length == 255) {
               int raw = in.readUnsignedShort();
               // Example: bytes 0x34 0x12 read as 0x3412 become length 0x1234, so the 16-bit
               // length is stored low byte first.
               length = raw >> 8 | (raw & 255) << 8;
            }

            in.readFully(buffer, 0, length);
            if(length < buffer.length) {
               // A zero byte is written after the text inside the buffer; the returned String uses
               // only the first length bytes.
               buffer[length] = 0;
            }

            return new String(buffer, 0, length, "UTF-8");
         }
      } catch (Exception e) {
         // Any read or decoding error yields null, the same as a zero length.
         return null;
      }
   }

   public static Object[] readRow(DataInputStream in) {
      String text;
      // Returns null for a missing or empty string. Otherwise rows are split on ';' and cells on
      // spaces.
      return (text = readString(in)) != null && text.length() > 0?parseTable(text, ';', ' '):null;
   }

   public static RingBuffer readParsedRow(DataInputStream in) {
      String text;
      return (text = readString(in)) != null && text.length() > 0?new RingBuffer(parseTable(text, ';', ' ')):null;
   }

   public static short[] readShortRow(DataInputStream in) {
      Object[] rows;
      if((rows = readRow(in)) != null) {
         String[] cells;
         // Only the first row is converted. Each cell must be a plain decimal integer, and the
         // cast truncates values to 16 bits.
         short[] result = new short[(cells = (String[])rows[0]).length];

         for(int i = 0; i < cells.length; ++i) {
            result[i] = (short)Integer.parseInt(cells[i]);
         }

         return result;
      } else {
         return null;
      }
   }

   public static int[] readIntRow(DataInputStream in) {
      Object[] rows;
      if((rows = readRow(in)) != null) {
         String[] cells;
         // Same as readShortRow, but keeps full int values.
         int[] result = new int[(cells = (String[])rows[0]).length];

         for(int i = 0; i < cells.length; ++i) {
            result[i] = Integer.parseInt(cells[i]);
         }

         return result;
      } else {
         return null;
      }
   }

   /**
    * Parses the decimal digits in text from start up to end, reading right to left, with an
    * optional leading minus and no checks for other characters. Example: "x-42" with start 1 and
    * end 4 sees the minus, then adds 2 and 40 to give -42.
    */
   public static int parseIntRange(String text, int start, int end) {
      int sign = 1;
      if(text.charAt(start) == 45) {
         sign = -1;
         ++start;
      }

      int value = 0;
      int factor = 1;

      while(end-- > start) {
         value += (text.charAt(end) - 48) * factor;
         factor *= 10;
      }

      return value * sign;
   }

   public static void fillMenu(Vector menu, String[] names, String[] descriptions, int[] ids) {
      menu.removeAllElements();

      for(int i = 0; i < names.length; ++i) {
         // A null descriptions array gives empty descriptions, and a null ids array gives -1 for
         // every record.
         menu.addElement(new Record(names[i], descriptions == null?"":descriptions[i], ids == null?-1:ids[i]));
      }

   }

   public static void fillSelectedList(short[] typeIds, Vector items, Vector out, int type) {
      out.removeAllElements();

      for(int i = 0; i < items.size(); ++i) {
         ItemInfo item;
         // Only non-null items with a positive count that is not fully reserved are listed. The
         // break gives each item at most one record, and its index is its position in items.
         if((item = (ItemInfo)items.elementAt(i)) != null && item.count > 0 && item.count != item.reserved) {
            for(int j = 0; j < typeIds.length; ++j) {
               if(item.type == typeIds[j]) {
                  Record record;
                  (record = new Record(item.name, item.description, type)).index = i;
                  record.limits[0] = 6046;
                  record.limits[1] = item.params[0];
                  // The third limit is the unreserved quantity; for example, count 5 with 2
                  // reserved gives 3.
                  record.limits[2] = item.count - item.reserved;
                  out.addElement(record);
                  break;
               }
            }
         }
      }

   }

   public static void buildItemList(short[] ids, Vector items, Vector out, int type) {
      out.removeAllElements();

      for(int i = 0; i < ids.length; ++i) {
         short id;
         // Ids of zero or below are skipped. Output follows the order of ids, so a repeated id
         // yields a repeated record, and only the first matching item is used.
         if((id = ids[i]) > 0) {
            for(int j = 0; j < items.size(); ++j) {
               ItemInfo item;
               if((item = (ItemInfo)items.elementAt(j)).id == id) {
                  Record record = new Record(item.name, item.description, type);
                  record.limits[0] = 6046;
                  record.limits[1] = item.params[0];
                  record.limits[2] = item.params[2];
                  record.index = j;
                  out.addElement(record);
                  break;
               }
            }
         }
      }

   }

   public static int signum(int value) {
      return value > 0?1:(value < 0?-1:0);
   }

   public static int clamp(int value, int max) {
      return value < 0?0:(value > max?max:value);
   }

   public static void writeShortArray(DataOutputStream out, short[] values) throws IOException {
      if(values == null) {
         // A length of -1 marks null; readShortArray reads any negative length back as null.
         out.writeInt(-1);
      } else {
         out.writeInt(values.length);

         for(int i = 0; i < values.length; ++i) {
            out.writeShort(values[i]);
         }

      }
   }

   public static short[] readShortArray(DataInputStream in) throws IOException {
      int length;
      // A negative length, written for a null array, gives null back.
      if((length = in.readInt()) < 0) {
         return null;
      } else {
         short[] values = new short[length];

         for(int i = 0; i < values.length; ++i) {
            values[i] = in.readShort();
         }

         return values;
      }
   }

   public static void writeIntArray(DataOutputStream out, int[] values) throws IOException {
      if(values == null) {
         // Null is stored as length -1, the same convention as writeShortArray.
         out.writeInt(-1);
      } else {
         out.writeInt(values.length);

         for(int i = 0; i < values.length; ++i) {
            out.writeInt(values[i]);
         }

      }
   }

   public static int[] readIntArray(DataInputStream in) throws IOException {
      int length;
      if((length = in.readInt()) < 0) {
         return null;
      } else {
         int[] values = new int[length];

         for(int i = 0; i < values.length; ++i) {
            values[i] = in.readInt();
         }

         return values;
      }
   }

   public static boolean isPassable(Actor actor, int x, int y) {
      if(x >= 0 && x <= actor.mapX - 1 && y >= 0 && y <= actor.mapY - 1) {
         int cell;
         // Cells are stored row by row, so with mapX 10 the cell (3, 2) is index 23. Values below
         // 7 count as passable, and positions off the map never do.
         return (cell = y * actor.mapX + x) < 0 && cell >= actor.mapData.length?false:actor.mapData[cell] < 7;
      } else {
         return false;
      }
   }

   public static boolean isLowMemory() {
      // Free heap below 20480 bytes (20 KB) counts as low.
      return Runtime.getRuntime().freeMemory() < 20480L;
   }

   public static boolean inRect(int x, int y, int left, int top, int right, int bottom) {
      // Edges are excluded: a point on left, top, right or bottom is outside.
      return x > left && x < right && y > top && y < bottom;
   }

   public static String loadRecordString(String name) {
      try {
         byte[] data = readRecord(name);
         ByteArrayInputStream bytes = new ByteArrayInputStream(data);
         // A missing store makes readRecord return null and the stream constructor fail, which
         // also ends in null here.
         return new DataInputStream(bytes).readUTF();
      } catch (Exception e) {
         return null;
      }
   }

   public static int loadRecordInt(String name) {
      try {
         byte[] data;
         if((data = readRecord(name)) == null) {
            // 9999 is returned both for a missing store and for a read failure, so callers cannot
            // tell the two apart.
            return 9999;
         } else {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            return new DataInputStream(bytes).readInt();
         }
      } catch (Exception e) {
         return 9999;
      }
   }

   public static byte[] readRecord(String name) {
      RecordStore store = null;
      try {
         // Only record 1 is read. The store must already exist, since it is opened without
         // creating it.
         byte[] record = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
         store.closeRecordStore();
         return record;
      } catch (Exception e) {
         closeStore(store);
         return null;
      }
   }

   public static boolean saveRecord(byte[] data, String name, boolean replace) {
      if(replace) {
         try {
            // With replace, the old store is deleted first. A failed delete, such as for a store
            // that does not exist, is ignored.
            RecordStore.deleteRecordStore(name);
         } catch (Exception e) {
         }
      }

      RecordStore store = null;
      try {
         // An empty store gets a new record; otherwise record 1 is overwritten, so each store
         // holds a single value.
         if((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }

         store.closeRecordStore();
         return true;
      } catch (Exception e) {
         // On failure the store is still closed if it was opened, and false is returned.
         closeStore(store);
         return false;
      }
   }

   private static void closeStore(RecordStore store) {
      try {
         if(store != null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
      }
   }

   public static boolean saveRecordInt(int value, String name, boolean replace) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(64);
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         // The value is stored as four big-endian bytes, the form loadRecordInt reads back.
         out.writeInt(value);
      } catch (Exception e) {
      }

      byte[] data = bytes.toByteArray();
      return saveRecord(data, name, replace);
   }
}
