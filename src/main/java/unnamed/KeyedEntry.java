package unnamed;

public final class KeyedEntry {
   private int key;
   public boolean isActive;
   public boolean isVisible;
   public Object[] payload;

   public KeyedEntry(int key, boolean isVisible, boolean isActive, Object[] payload) {
      this.key = key;
      this.isVisible = isVisible;
      this.isActive = isActive;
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
