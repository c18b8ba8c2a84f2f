/*
 * Pairs an int key with two flags and a payload array. Equality and hash code depend on the key
 * alone, so two entries with the same key match in collections whatever their other fields hold.
 */
package unnamed;

public final class KeyedEntry {
   private int key;
   public boolean toggleable;
   public boolean enabled;
   public Object[] payload;

   public KeyedEntry(int key, boolean enabled, boolean toggleable, Object[] payload) {
      this.key = key;
      this.enabled = enabled;
      this.toggleable = toggleable;
      this.payload = payload;
   }

   public final int hashCode() {
      return this.key;
   }

   public final boolean equals(Object other) {
      if(!(other instanceof KeyedEntry)) {
         return false;
      } else {
         return ((KeyedEntry)other).key == this.key;
      }
   }
}
