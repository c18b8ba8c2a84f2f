package unnamed;

public final class IdKey {
   public int id;

   public IdKey() {
   }

   public IdKey(int id) {
      this.id = id;
   }

   public final int hashCode() {
      return this.id;
   }

   public final boolean equals(Object other) {
      return other instanceof IdKey && ((IdKey)other).id == this.id;
   }
}
