package unnamed;

public final class ImageKey {
   public int id;

   public ImageKey() {
   }

   public ImageKey(int id) {
      this.id = id;
   }

   public final int hashCode() {
      return this.id;
   }

   public final boolean equals(Object other) {
      return other instanceof ImageKey && ((ImageKey)other).id == this.id;
   }
}
