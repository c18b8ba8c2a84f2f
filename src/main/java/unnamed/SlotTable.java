/*
 * Keeps a fixed table of 128 slots of five shorts each in one flat array, for looking up and
 * persisting image-backed entries. The first field of a slot is an image id, where 0 means empty,
 * and it maps to sprite cache id 7000 plus the value. The other four fields are plain numbers read
 * back through the getters. save and load write and read the whole table in a compact form, where
 * empty slots carry only their index and id.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SlotTable {
   private static int baseOffset = 7000;
   private static short entryCount = 128;
   private static byte fieldCount = 5;
   /**
    * Slot i occupies slots[i * 5] to slots[i * 5 + 4]; for example, slot 3 uses indices 15 to 19.
    */
   private static short[] slots;
   private static byte OFFSET_FIRST;
   private static byte OFFSET_SECOND;
   private static byte OFFSET_THIRD;
   private static byte OFFSET_FOURTH;
   private static byte OFFSET_FIFTH;

   public static void setSlot(int index, int imageId, int second, int third, int fourth, int fifth) {
      slots[index * fieldCount] = (short)imageId;
      slots[index * fieldCount + OFFSET_SECOND] = (short)second;
      slots[index * fieldCount + OFFSET_THIRD] = (short)third;
      slots[index * fieldCount + OFFSET_FOURTH] = (short)fourth;
      slots[index * fieldCount + OFFSET_FIFTH] = (short)fifth;
   }

   public static void clearSlot(int index) {
      short imageId;
      // Only the cached image is released; the slot's stored values are left as they are.
      if((imageId = slots[index * fieldCount]) > 0) {
         SpriteCache.removeImage(baseOffset + imageId);
      }

   }

   public static SpriteSheet loadImage(int index) {
      short imageId;
      // Example: a stored id of 12 loads sprite 7012.
      if((imageId = slots[index * fieldCount]) == 0) {
         return null;
      } else {
         return SpriteCache.loadImage(baseOffset + imageId);
      }
   }

   public static int getFourthValue(int index) {
      return slots[index * fieldCount + OFFSET_FOURTH];
   }

   public static int getFifthValue(int index) {
      return slots[index * fieldCount + OFFSET_FIFTH];
   }

   public static int getSecondValue(int index) {
      return slots[index * fieldCount + OFFSET_SECOND];
   }

   public static int getThirdValue(int index) {
      return slots[index * fieldCount + OFFSET_THIRD];
   }

   public static void save(DataOutputStream out) throws IOException {
      // Layout: the slot count, then for each slot its index and image id, followed by the other
      // four fields only when the id is positive.
      out.writeShort(entryCount);

      for(int index = 0; index < entryCount; ++index) {
         short imageId = slots[index * fieldCount];
         out.writeShort(index);
         out.writeShort(imageId);
         // the remaining fields are only stored for used slots
         if(imageId > 0) {
            out.writeShort(slots[index * fieldCount + OFFSET_SECOND]);
            out.writeShort(slots[index * fieldCount + OFFSET_THIRD]);
            out.writeShort(slots[index * fieldCount + OFFSET_FOURTH]);
            out.writeShort(slots[index * fieldCount + OFFSET_FIFTH]);
         }
      }

   }

   public static void load(DataInputStream in) throws IOException {
      short count;
      // A stream written with a different slot count is rejected with a RuntimeException before
      // any slot is changed.
      if((count = in.readShort()) != entryCount) {
         throw new RuntimeException();
      } else {
         for(int i = 0; i < count; ++i) {
            short index = in.readShort();
            short imageId = in.readShort();
            slots[index * fieldCount] = imageId;
            // For slots read with an id of zero or below, the other four fields keep their
            // previous values.
            if(imageId > 0) {
               slots[index * fieldCount + OFFSET_SECOND] = in.readShort();
               slots[index * fieldCount + OFFSET_THIRD] = in.readShort();
               slots[index * fieldCount + OFFSET_FOURTH] = in.readShort();
               slots[index * fieldCount + OFFSET_FIFTH] = in.readShort();
            }
         }

      }
   }

   static {
      // Runs when the class initializes, before any of its methods, so the array always holds
      // entryCount * fieldCount = 640 shorts.
      slots = new short[entryCount * fieldCount];
      OFFSET_FIRST = 0;
      OFFSET_SECOND = 1;
      OFFSET_THIRD = 2;
      OFFSET_FOURTH = 3;
      OFFSET_FIFTH = 4;
   }
}
