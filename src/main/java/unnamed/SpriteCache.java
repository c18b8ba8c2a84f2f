/*
 * Loads and caches game resources: sprite sheet images with oldest-first eviction, unit
 * definitions, switchable flags with payloads, item records with the owned counts, layout tables,
 * a text table, and task and note lists. All state is static and shared by every caller. loadImage
 * reads images on demand from a folder chosen by the id, and drops the oldest when size limits are
 * passed or memory runs low. The other tables are filled by their load methods from a stream the
 * caller supplies, and they must be loaded before their getters are used. The save and load pairs
 * for flags, owned items, tasks and notes write and read matching layouts, so restoring state
 * expects the same definitions to be loaded first.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Has only static members, and no method synchronizes access to the shared tables.
 */
public final class SpriteCache {

   /**
    * Maps an IdKey for each image id to its SpriteSheet. imageOrder holds the same keys oldest
    * first, and eviction always takes from its front.
    */
   private static Hashtable images = new Hashtable();
   /**
    * A reusable lookup key for item methods. Stored keys are always new IdKey instances, because
    * the id of this one changes on every call.
    */
   private static IdKey itemKey = new IdKey();
   private static Vector imageOrder = new Vector();
   /**
    * Serves image lookups in the same way as itemKey. loadImage, isImageCached and removeImage set
    * its id before each lookup.
    */
   private static IdKey imageKey = new IdKey();
   /**
    * Indexed by (id / 1000) - 1. Ids 1000 to 1999 read from the first folder, 2000 to 2999 from
    * the second, and so on through seven folders.
    */
   private static final String[] IMAGE_FOLDERS = new String[]{"/sprite/", "/mappic/", "/face/", "/effect/", "/fighter/", "/other/", "/emotion/"};
   /**
    * Scratch buffer for the ids evicted in one low-memory round. The ids are copied here first
    * because removeImage shrinks imageOrder while it is being walked.
    */
   private static int[] evictIds = new int[Limits.EVICT_BATCH_SIZE];
   /**
    * Both this table and entries are keyed by string and keep the first value put for a key; later
    * puts with that key are ignored.
    */
   private static Hashtable objects = new Hashtable();
   private static Hashtable entries = new Hashtable();
   /**
    * Indexed by definition id, not by position in the stream.
    */
   private static UnitData[] spriteDefs = null;
   /**
    * Indexed by flag id, with null in empty slots; triggerFlag and isFlagSet throw on an empty
    * slot.
    */
   private static KeyedEntry[] flags = null;
   /**
    * One more than the count read in loadItems. saveOwnedItems writes it, and loadOwnedItems
    * checks it.
    */
   private static int itemSlotCount = 0;
   private static ItemInfo[] items;
   /**
    * Holds the string table only while loadItems runs; it is set to null once every item has been
    * read.
    */
   private static String[] itemStrings = null;
   /**
    * Keyed by IdKey of each owned item id. The value is only a marker, because the count lives on
    * the ItemInfo itself.
    */
   private static Hashtable ownedItems = new Hashtable();
   /**
    * One entry per layout id, and index 0 is unused. In each layout, row 0 is a header and the
    * rows after it hold the data.
    */
   public static byte[][][] layouts;
   private static String[] texts;
   /**
    * Indices into the table read by loadTexts, to be passed to getText.
    */
   public static int TEXT_0 = 0;
   public static int TEXT_1 = 1;
   public static int TEXT_2 = 2;
   public static int TEXT_3 = 3;
   public static int TEXT_10 = 10;
   public static int TEXT_11 = 11;
   public static int TEXT_12 = 12;
   public static int TEXT_13 = 13;
   public static int TEXT_14 = 14;
   public static int TEXT_15 = 15;
   public static int TEXT_16 = 16;
   public static int TEXT_17 = 17;
   public static int TEXT_18 = 18;
   public static int TEXT_19 = 19;
   public static int TEXT_20 = 20;
   public static int TEXT_21 = 21;
   public static int TEXT_22 = 22;
   public static int TEXT_23 = 23;
   public static int TEXT_24 = 24;
   public static int TEXT_25 = 25;
   public static int TEXT_26 = 26;
   public static int TEXT_28 = 28;
   public static int TEXT_29 = 29;
   public static int TEXT_30 = 30;
   public static int TEXT_31 = 31;
   public static int TEXT_32 = 32;
   public static int TEXT_33 = 33;
   public static int TEXT_34 = 34;
   public static int TEXT_35 = 35;
   public static int TEXT_36 = 36;
   public static int TEXT_37 = 37;
   public static int TEXT_38 = 38;
   public static int TEXT_39 = 39;
   public static int TEXT_40 = 40;
   public static int TEXT_41 = 41;
   public static int TEXT_42 = 42;
   public static int TEXT_43 = 43;
   public static int TEXT_44 = 44;
   public static int TEXT_45 = 45;
   public static int TEXT_48 = 48;
   public static int TEXT_49 = 49;
   public static int TEXT_51 = 51;
   public static int TEXT_52 = 52;
   public static int TEXT_53 = 53;
   public static int TEXT_54 = 54;
   public static int TEXT_57 = 57;
   public static int TEXT_58 = 58;
   public static int TEXT_59 = 59;
   public static int TEXT_60 = 60;
   public static int TEXT_61 = 61;
   public static int TEXT_62 = 62;
   public static int TEXT_63 = 63;
   public static int TEXT_64 = 64;
   public static int TEXT_65 = 65;
   public static int TEXT_68 = 68;
   /**
    * rangeNames[i] goes with rangeBounds[2i] and rangeBounds[2i + 1], the two unsigned shorts read
    * for that range.
    */
   private static String[] rangeNames;
   private static int[] rangeBounds;
   /**
    * Flat list of pairs: each key sits at an even index and its value at the next odd index.
    */
   private static int[] keyValuePairs;
   public static byte[] extraData = null;
   public static String[] taskNames;
   public static int[] taskValues;
   /**
    * One state byte per task. loadTaskStates turns state 2 back into 1 when the saved reset flag
    * is true.
    */
   public static byte[] taskStates;
   public static int currentTask;
   public static boolean tasksReset;
   public static String[] noteNames;
   public static String[][] noteTexts;
   public static boolean[] noteRead;
   public static int noteIndex;


   /**
    * Returns the cached sheet, or reads it from its resource file and appends it to the end of
    * imageOrder, so a new image is evicted last. Returns null for ids of 0 or less, or when the
    * resource is not found.
    */
   public static SpriteSheet loadImage(int id) {
      imageKey.id = id;
      SpriteSheet image;
      if(!containsImage(imageKey)) {
         if((image = readImage(id)) != null) {
            imageOrder.addElement(new IdKey(id));
         }
      } else {
         image = (SpriteSheet)images.get(imageKey);
         IdKey key = imageKey;
         // With a single cached image there is nothing to reorder. Keys already in the last two
         // places of imageOrder are left where they are.
         if(imageOrder.size() > 1) {
            int index;
            // move a recently used image towards the end of the eviction order
            if((index = imageOrder.indexOf(key)) < imageOrder.size() - 2 && index >= 0 && index < imageOrder.size()) {
               IdKey found = (IdKey)imageOrder.elementAt(index);
               imageOrder.removeElementAt(index);
               imageOrder.addElement(found);
            }
         }
      }

      return image;
   }

   /**
    * Trims the cache to 31 images once more than 45 are cached, or once more than 30 are cached
    * when force is set. Example: with 46 images, count is 46 - 31 = 15, so the 15 oldest entries
    * in imageOrder are removed.
    */
   public static void trimImages(boolean force) {
      if(images.size() > 45 || force && images.size() > 30) {
         int count = images.size() - 30 - 1;

         IdKey oldest;
         for(int index = 0; index < count; ++index) {
            // removeImage also takes the key out of imageOrder, so firstElement yields the next
            // oldest image on each pass.
            if((oldest = (IdKey)imageOrder.firstElement()) != null) {
               removeImage(oldest.id);
            }
         }

         System.gc();
      }

   }

   public static boolean isImageCached(int id) {
      imageKey.id = id;
      return containsImage(imageKey);
   }

   private static boolean containsImage(IdKey key) {
      return images.containsKey(key);
   }

   /**
    * Trims first, then frees memory if it is low, and only then reads two ints (width and height)
    * followed by the sheet data.
    */
   private static SpriteSheet readImage(int id) {
      if(id <= 0) {
         return null;
      } else {
         trimImages(false);
         // free the oldest images while memory stays low
         if(IoUtil.isLowMemory()) {
            do {
               int count;
               // Always keeps the newest image. With 5 images and a batch size of at least 4, one
               // round evicts the 4 oldest.
               if((count = imageOrder.size() - 1) <= 0) {
                  break;
               }

               if(count > Limits.EVICT_BATCH_SIZE) {
                  count = Limits.EVICT_BATCH_SIZE;
               }

               int index;
               for(index = 0; index < count; ++index) {
                  evictIds[index] = ((IdKey)imageOrder.elementAt(index)).id;
               }

               for(index = 0; index < count; ++index) {
                  removeImage(evictIds[index]);
               }

               System.gc();

               try {
                  // Gives the collector time to work before memory is checked again.
                  Thread.sleep(1000L);
               } catch (Exception e) {
                  ;
               }
            } while(IoUtil.isLowMemory() && images.size() > 1);
         }

         // the thousands of the id select the folder, the rest is the file number
         int folder;
         // Example: id 4012 gives folder 4, so the file read is "12.img" under IMAGE_FOLDERS[3],
         // "/effect/".
         if((folder = id / 1000) > 6000) {
            throw new RuntimeException();
         } else {
            try {
               String path = IMAGE_FOLDERS[folder - 1];
               StringBuffer fileName;
               (fileName = new StringBuffer()).append(id - folder * 1000).append(".img");
               IoUtil.openResource(path, fileName.toString());
               // A null stream after opening is treated as a missing file, and null is returned
               // without caching anything.
               if(IoUtil.currentStream == null) {
                  return null;
               } else {
                  int width = IoUtil.currentStream.readInt();
                  int height = IoUtil.currentStream.readInt();
                  SpriteSheet image = new SpriteSheet(IoUtil.currentStream, -1, width, height);
                  // Cached under a new key, not the shared imageKey.
                  images.put(new IdKey(id), image);
                  IoUtil.closeResource();
                  return image;
               }
            } catch (IOException e) {
               // The resource is closed before the read failure is rethrown as an unchecked
               // exception.
               IoUtil.closeResource();
               throw new RuntimeException();
            }
         }
      }
   }

   /**
    * Removes the id from both the table and the order list, keeping the two in step; an id that is
    * not cached is ignored.
    */
   public static void removeImage(int id) {
      imageKey.id = id;
      if(containsImage(imageKey)) {
         images.remove(imageKey);
         imageOrder.removeElement(imageKey);
      }

   }

   /**
    * Keeps the text table and the task and note data.
    */
   public static void clearAll() {
      images.clear();
      imageOrder.removeAllElements();
      System.gc();
      objects.clear();
      entries.clear();
      itemStrings = null;
      items = null;
      clearSpriteDefs();
      clearFlags();
      ownedItems.clear();
      layouts = null;
      System.gc();
   }

   public static ShapeTable getObject(String key) {
      return (ShapeTable)objects.get(key);
   }

   public static void putObject(String key, ShapeTable value) {
      if(!objects.containsKey(key)) {
         objects.put(key, value);
      }

   }

   public static Mover getHolder(String key) {
      return (Mover)entries.get(key);
   }

   public static void putHolder(String key, Mover value) {
      if(!entries.containsKey(key)) {
         entries.put(key, value);
      }

   }

   /**
    * Returns null for an id with no definition. Throws if loadSpriteDefs has not run or if the id
    * is outside the array.
    */
   public static UnitData getSpriteDef(int id) {
      return spriteDefs[id];
   }

   public static void loadSpriteDefs(DataInputStream stream) {
      clearSpriteDefs();

      try {
         int count;
         // Sized count + count / 10 to leave room for ids above the record count. With 50 records
         // the array has 55 slots, so every id must be below 55.
         spriteDefs = new UnitData[(count = stream.readInt()) + count / 10];

         for(int index = 0; index < count; ++index) {
            int id = stream.readInt();
            String name = IoUtil.readString(stream);
            int[] values = IoUtil.readIntArray(stream);
            short[] first = IoUtil.readShortArray(stream);
            short[] second = IoUtil.readShortArray(stream);
            short[] third = IoUtil.readShortArray(stream);
            // Stored at its own id, so a later record with the same id replaces the earlier one.
            spriteDefs[id] = new UnitData(name, values, first, second, third);
         }
      } catch (IOException e) {
         throw new RuntimeException();
      }
   }

   private static void clearSpriteDefs() {
      if(spriteDefs == null) {
         return;
      } else {
         for(int index = 0; index < spriteDefs.length; ++index) {
            spriteDefs[index] = null;
         }

         spriteDefs = null;
         System.gc();
      }
   }

   /**
    * Each record holds an int id, an enabled boolean, a toggleable boolean and a payload row read
    * by IoUtil.readRow.
    */
   public static void loadFlags(DataInputStream stream) {
      clearFlags();

      try {
         int count;
         flags = new KeyedEntry[(count = stream.readInt()) + count / 10];

         for(int index = 0; index < count; ++index) {
            int id = stream.readInt();
            boolean enabled = stream.readBoolean();
            boolean toggleable = stream.readBoolean();
            Object[] payload = IoUtil.readRow(stream);
            flags[id] = new KeyedEntry(id, enabled, toggleable, payload);
         }
      } catch (IOException e) {
         throw new RuntimeException();
      }
   }

   private static void clearFlags() {
      if(flags == null) {
         return;
      } else {
         for(int index = 0; index < flags.length; ++index) {
            flags[index] = null;
         }

         flags = null;
         System.gc();
      }
   }

   /**
    * Writes the array length, then one enabled boolean for each non-null slot in index order. When
    * empty is set, it writes only a zero count.
    */
   public static void saveFlags(DataOutputStream stream, boolean empty) throws IOException {
      if(empty) {
         stream.writeInt(0);
         return;
      }

      stream.writeInt(flags.length);

      for(int index = 0; index < flags.length; ++index) {
         KeyedEntry flag;
         if((flag = flags[index]) != null) {
            stream.writeBoolean(flag.enabled);
         }
      }
   }

   /**
    * Reads the count written by saveFlags, then one boolean for each non-null slot below that
    * count, so the same flag definitions must already be loaded. Unless ignoreCount is set, a
    * count different from the loaded array length is rejected.
    */
   public static void loadFlagStates(DataInputStream stream, boolean ignoreCount) throws IOException {
      System.gc();
      int count = stream.readInt();
      if(!ignoreCount && count != flags.length) {
         throw new RuntimeException();
      }

      for(int index = 0; index < count; ++index) {
         if(flags[index] != null) {
            flags[index].enabled = stream.readBoolean();
         }
      }

      System.gc();
   }

   /**
    * A toggleable flag flips on every call. Any other flag is switched on once and returns null on
    * later calls. The payload is returned whenever the state changes, and an id with no flag
    * throws.
    */
   public static Object[] triggerFlag(int id) {
      KeyedEntry flag;
      if((flag = flags[id]) != null) {
         if(flag.toggleable || !flag.enabled) {
            KeyedEntry target;
            boolean enabled;
            if(!flag.toggleable) {
               target = flag;
               enabled = true;
            } else {
               target = flag;
               enabled = !flag.enabled;
            }

            target.enabled = enabled;
            return flag.payload;
         } else {
            return null;
         }
      } else {
         throw new RuntimeException();
      }
   }

   public static boolean isFlagSet(int id) {
      KeyedEntry flag;
      if((flag = flags[id]) != null) {
         return flag.enabled;
      } else {
         throw new RuntimeException();
      }
   }

   /**
    * Stream layout: the slot count, a string table, pairs of short slot and int offset, then a
    * byte block that holds the item records.
    */
   public static void loadItems(DataInputStream stream) {
      try {
         int[] offsets = new int[itemSlotCount = stream.readInt() + 1];
         items = new ItemInfo[itemSlotCount];

         int index;
         for(index = 0; index < itemSlotCount; ++index) {
            // Marks slots that get no offset entry; the read loop skips them.
            offsets[index] = -1;
         }

         int stringCount;
         itemStrings = new String[stringCount = stream.readInt()];

         for(index = 0; index < stringCount; ++index) {
            itemStrings[index] = stream.readUTF();
         }

         int offsetCount = stream.readInt();

         for(index = 0; index < offsetCount; ++index) {
            offsets[stream.readShort()] = stream.readInt();
         }

         byte[] data = new byte[stream.readInt()];
         stream.readFully(data);
         ByteArrayInputStream dataStream = new ByteArrayInputStream(data);
         DataInputStream itemStream = new DataInputStream(dataStream);
         // The outer stream is closed only after the whole block has been copied into memory.
         stream.close();
         System.gc();

         for(index = 0; index < itemSlotCount; ++index) {
            int offset;
            if((offset = offsets[index]) >= 0) {
               // reset goes back to the start of the in-memory block, since no mark was set, and
               // skip then moves to this item's offset.
               itemStream.reset();
               itemStream.skip(offset);
               ItemInfo item;
               if((item = readItem(itemStream)) != null) {
                  // Stored under the id read from the record, not under the slot index.
                  items[item.id] = item;
               }
            }
         }

         itemStrings = null;
         System.gc();
      } catch (Exception e) {
         throw new RuntimeException();
      }
   }

   /**
    * Record layout: short id, a type read as a short and narrowed to a byte, name and description
    * indices into itemStrings (-1 for none), a short value, then two short arrays each led by its
    * count. A count of 0 or less leaves that array null.
    */
   private static ItemInfo readItem(DataInputStream stream) throws IOException {
      short id = stream.readShort();
      byte type = (byte)stream.readShort();
      short nameIndex = stream.readShort();
      String name = null;
      if(nameIndex != -1) {
         name = itemStrings[nameIndex];
      }

      short descriptionIndex = stream.readShort();
      String description = null;
      if(descriptionIndex != -1) {
         description = itemStrings[descriptionIndex];
      }

      short value = stream.readShort();
      short firstCount = stream.readShort();
      short[] first = null;
      if(firstCount > 0) {
         first = new short[firstCount];

         for(int index = 0; index < firstCount; ++index) {
            first[index] = stream.readShort();
         }
      }

      short secondCount = stream.readShort();
      short[] second = null;
      if(secondCount > 0) {
         second = new short[secondCount];

         for(int index = 0; index < secondCount; ++index) {
            second[index] = stream.readShort();
         }
      }

      return new ItemInfo(id, type, name, description, value, first, second);
   }

   /**
    * Any failed lookup returns null, for example an out-of-range id or items that have not been
    * loaded.
    */
   public static ItemInfo getItem(int id) {
      try {
         return items[id];
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Ids of 0 or less are skipped; an unknown positive id adds null.
    */
   public static void addItems(short[] ids, Vector result) {
      for(int index = 0; index < ids.length; ++index) {
         if(ids[index] > 0) {
            result.addElement(getItem(ids[index]));
         }
      }

   }

   /**
    * Adds a signed amount to the item's count. The first positive add for an item not yet owned
    * zeroes count and reserved and marks the item owned. A total below 1 is stored as 0 and the
    * item stops being owned: count 3 with amount -5 gives -2, which is stored as 0.
    */
   public static void addItemCount(int id, int amount) {
      itemKey.id = id;
      ItemInfo item = getItem(id);
      if(!ownedItems.containsKey(itemKey) && amount > 0) {
         item.count = 0;
         item.reserved = 0;
         ownedItems.put(new IdKey(id), texts[TEXT_40]);
      }

      item.count += amount;
      if(item.count < 1) {
         item.count = 0;
         ownedItems.remove(itemKey);
      }

   }

   /**
    * True only if the item is owned and count minus reserved is at least amount. With count 5 and
    * reserved 2, amounts up to 3 pass.
    */
   public static boolean hasItemCount(int id, int amount) {
      itemKey.id = id;
      if(ownedItems.containsKey(itemKey)) {
         ItemInfo item;
         if(((item = getItem(id)).count - item.reserved >= amount)) {
            return true;
         }
      }

      return false;
   }

   /**
    * When types is null every owned item is collected; otherwise only items whose type matches any
    * entry. The order follows Hashtable enumeration, not item ids.
    */
   public static void collectOwnedItems(short[] types, Vector result) {
      result.removeAllElements();
      Enumeration keys = ownedItems.keys();

      while(keys.hasMoreElements()) {
         ItemInfo item = getItem(((IdKey)keys.nextElement()).id);
         if(types == null) {
            result.addElement(item);
         } else {
            for(int index = 0; index < types.length; ++index) {
               if(item.type == types[index]) {
                  result.addElement(item);
                  break;
               }
            }
         }
      }

   }

   /**
    * Writes the slot count and the number of owned items, then for each item its int id, with
    * count and reserved as single bytes.
    */
   public static void saveOwnedItems(DataOutputStream stream) throws IOException {
      stream.writeInt(itemSlotCount);
      stream.writeInt(ownedItems.size());
      Enumeration keys = ownedItems.keys();

      while(keys.hasMoreElements()) {
         ItemInfo item = getItem(((IdKey)keys.nextElement()).id);
         stream.writeInt(item.id);
         stream.writeByte(item.count);
         stream.writeByte(item.reserved);
      }

   }

   /**
    * Reads the layout written by saveOwnedItems and replaces the owned set, so items must be
    * loaded first. Any failure, including a slot count mismatch when ignoreCount is false, is
    * rethrown as a RuntimeException.
    */
   public static void loadOwnedItems(DataInputStream stream, boolean ignoreCount) {
      System.gc();

      try {
         int slotCount = stream.readInt();
         if(!ignoreCount && slotCount != itemSlotCount) {
            throw new RuntimeException();
         }

         int count = stream.readInt();
         ownedItems.clear();

         for(int index = 0; index < count; ++index) {
            ItemInfo item;
            (item = getItem(stream.readInt())).count = stream.readByte();
            item.reserved = stream.readByte();
            ownedItems.put(new IdKey(item.id), texts[TEXT_40]);
         }
      } catch (Exception e) {
         throw new RuntimeException();
      }

      System.gc();
   }

   /**
    * Stream layout: one short that is skipped, a count of byte pairs that are skipped, the number
    * of layouts, then for each layout a row count and rows each led by a short length.
    */
   public static void loadLayouts(DataInputStream stream) {
      layouts = null;
      System.gc();

      try {
         stream.readShort();
         short skipCount = stream.readShort();

         for(int index = 0; index < skipCount; ++index) {
            stream.readByte();
            stream.readByte();
         }

         // One extra slot so layouts are indexed from 1; index 0 stays null.
         layouts = new byte[stream.readShort() + 1][][];

         for(int index = 1; index < layouts.length; ++index) {
            byte[][] rows = new byte[stream.readShort()][];

            for(int row = 0; row < rows.length; ++row) {
               short length;
               // A length of 0 or less leaves that row null.
               if((length = stream.readShort()) > 0) {
                  rows[row] = new byte[length];

                  for(int column = 0; column < rows[row].length; ++column) {
                     rows[row][column] = stream.readByte();
                  }
               }
            }

            layouts[index] = rows;
         }
      } catch (Exception e) {
         throw new RuntimeException();
      }
   }

   public static void clearLayouts() {
      layouts = null;
      System.gc();
   }

   /**
    * Header row layout: byte 0 is the side, byte 1 the kind, and the bytes after those are cells.
    * Example: header {1, 3, 7, 8, 9} gives side 1, kind 3, a cell count of 3, and 9 for cell 2.
    */
   public static int getLayoutSide(int layout) {
      return layouts[layout][0][0];
   }

   public static int getLayoutKind(int layout) {
      return layouts[layout][0][1];
   }

   public static int getLayoutCellCount(int layout) {
      return layouts[layout][0].length - 2;
   }

   public static int getLayoutCell(int layout, int cell) {
      return layouts[layout][0][cell + 2];
   }

   /**
    * Data row r is stored at rows[r + 1] because row 0 is the header. If that row is the single
    * byte {4}, rows[5] is returned as is, even when it is also one byte long.
    */
   public static byte[] getLayoutRow(int layout, int row) {
      byte[][] rows;
      byte[] data;
      if((data = (rows = layouts[layout])[row + 1]) == null) {
         return null;
      } else {
         // a single byte refers to another row of the same layout
         return data.length == 1?rows[data[0] + 1]:data;
      }
   }

   /**
    * Effect images come from the fourth folder: effect 12 loads image 4012.
    */
   public static SpriteSheet getEffectImage(int id) {
      return loadImage(id + 4000);
   }

   /**
    * Reads an int count, then that many UTF strings, from a resource in the root folder. Any
    * failure, checked or not, is rethrown unchanged.
    */
   public static void loadTexts() {
      try {
         IoUtil.openResource("/", "tek.bin");
         int count;
         texts = new String[count = IoUtil.currentStream.readInt()];

         for(int index = 0; index < count; ++index) {
            texts[index] = IoUtil.currentStream.readUTF();
         }

         IoUtil.closeResource();
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }

   }

   public static String getText(int index) {
      return texts[index];
   }

   /**
    * Reads ranges, key/value pairs, tasks and notes in that order. Each is led by an unsigned byte
    * count, so there are at most 255 of each.
    */
   public static void loadTaskData(DataInputStream stream) {
      try {
         int rangeCount;
         // Shifting left by one doubles the count, giving two bounds per range.
         rangeBounds = new int[(rangeCount = stream.readUnsignedByte()) << 1];
         rangeNames = new String[rangeCount];

         int index;
         for(index = 0; index < rangeCount; ++index) {
            rangeBounds[index << 1] = stream.readUnsignedShort();
            rangeBounds[(index << 1) + 1] = stream.readUnsignedShort();
            rangeNames[index] = stream.readUTF();
         }

         int pairCount;
         keyValuePairs = new int[(pairCount = stream.readUnsignedByte()) << 1];

         for(index = 0; index < pairCount; ++index) {
            keyValuePairs[index << 1] = stream.readUnsignedByte();
            keyValuePairs[(index << 1) + 1] = stream.readUnsignedByte();
         }

         int taskCount;
         taskNames = new String[taskCount = stream.readUnsignedByte()];
         taskStates = new byte[taskCount];
         taskValues = new int[taskCount];
         currentTask = 0;

         for(index = 0; index < taskCount; ++index) {
            taskNames[index] = stream.readUTF();
            taskValues[index] = stream.readUnsignedByte();
            taskStates[index] = 0;
         }

         int noteCount;
         // With zero notes, the note arrays from any earlier load are kept.
         if((noteCount = stream.readUnsignedByte()) > 0) {
            noteNames = new String[noteCount];
            // Each note gets four slots, but only the first three are read from the stream, so the
            // fourth stays null.
            noteTexts = new String[noteCount][4];
            noteRead = new boolean[noteCount];
            noteIndex = 0;

            for(index = 0; index < noteCount; ++index) {
               noteNames[index] = stream.readUTF();
               noteRead[index] = false;

               for(int line = 0; line < 3; ++line) {
                  noteTexts[index][line] = stream.readUTF();
               }
            }
         }
      } catch (Exception e) {
         // missing or truncated data is ignored
         ;
      }

   }

   /**
    * Linear scan in which the first match wins, with -1 when the key is absent. Example: pairs {3,
    * 7, 5, 9} give 9 for key 5 and -1 for key 4.
    */
   public static int lookupValue(int key) {
      int count = keyValuePairs.length / 2;

      for(int index = 0; index < count; ++index) {
         if(keyValuePairs[index << 1] == key) {
            return keyValuePairs[(index << 1) + 1];
         }
      }

      return -1;
   }

   /**
    * Reads the current task, then one state byte per task name, so loadTaskData must already have
    * run with the same task list.
    */
   public static void loadTaskStates(DataInputStream stream) throws IOException {
      currentTask = stream.readUnsignedByte();

      int index;
      for(index = 0; index < taskNames.length; ++index) {
         taskStates[index] = stream.readByte();
      }

      // The flag is kept in tasksReset so that saveTaskStates writes it back.
      if(tasksReset = stream.readBoolean()) {
         for(index = 0; index < taskNames.length; ++index) {
            if(taskStates[index] == 2) {
               taskStates[index] = 1;
            }
         }
      }

   }

   public static void saveTaskStates(DataOutputStream stream) throws IOException {
      stream.writeByte(currentTask);

      for(int index = 0; index < taskNames.length; ++index) {
         stream.writeByte(taskStates[index]);
      }

      stream.writeBoolean(tasksReset);
   }

   /**
    * Reads one boolean per note name, so it throws if no notes have ever been loaded.
    */
   public static void loadNoteStates(DataInputStream stream) throws IOException {
      noteIndex = stream.readUnsignedByte();

      for(int index = 0; index < noteNames.length; ++index) {
         noteRead[index] = stream.readBoolean();
      }

   }

   public static void saveNoteStates(DataOutputStream stream) throws IOException {
      stream.writeByte(noteIndex);

      for(int index = 0; index < noteNames.length; ++index) {
         stream.writeBoolean(noteRead[index]);
      }

   }

   // rethrows any throwable without declaring it
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is unchecked and erased, so the object is thrown unchanged. The
      // RuntimeException return type lets callers write throw sneakyThrow(...), and the compiler
      // then treats the call as ending the block.
      throw (T)thrown;
   }

}
