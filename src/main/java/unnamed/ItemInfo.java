package unnamed;

/**
 * Item record. The arrays are stored as passed, and count and reserved start at 0.
 */
public final class ItemInfo {
   public short id;
   public byte type;
   public String name;
   public String description;
   public short price;
   public short[] params;
   public short[] buffs;
   public byte count;
   public byte reserved;

   public ItemInfo(short id, byte type, String name, String description, short price, short[] params, short[] buffs) {
      this.id = id;
      this.type = type;
      this.name = name;
      this.description = description;
      this.price = price;
      this.params = params;
      this.buffs = buffs;
   }
}
