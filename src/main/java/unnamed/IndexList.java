package unnamed;

public final class IndexList {
   public int[] items;
   public int count;

   public IndexList(int capacity) {
      this.items = new int[capacity];
   }

   public final void push(int value) {
      this.items[this.count++] = value;
   }

   public final int pop() {
      return this.items[--this.count];
   }

   public final int peek() {
      return this.items[this.count - 1];
   }

   public final int get(int index) {
      return this.items[index];
   }
}
