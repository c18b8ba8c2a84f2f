/*
 * Fixed-capacity FIFO queue over an array: enqueue writes at tail and dequeue reads at head, both
 * wrapping modulo the array length. size tells a full queue from an empty one when head equals
 * tail.
 */
package unnamed;

public final class RingBuffer {

   public Object[] items;
   public int head;
   private int tail;
   public int marker;
   public int size;


   public RingBuffer(int capacity) {
      if(capacity < 1) {
         throw new RuntimeException();
      } else {
         this.items = new Object[capacity];
      }
   }

   /**
    * Wraps an existing array as a full queue: size equals its length while head and tail stay 0,
    * so enqueue throws until something is dequeued.
    */
   public RingBuffer(Object[] items) {
      if(items == null) {
         throw new RuntimeException();
      } else {
         this.items = items;
         this.size = items.length;
      }
   }

   public final void enqueue(Object item) {
      int next = (this.tail + 1) % this.items.length;
      if(this.size < this.items.length) {
         this.items[this.tail] = item;
         this.tail = next;
         ++this.size;
      } else {
         throw new RuntimeException();
      }
   }

   public final Object dequeue() {
      int next = (this.head + 1) % this.items.length;
      if(this.size > 0) {
         Object item = this.items[this.head];
         this.items[this.head] = null;
         this.head = next;
         --this.size;
         return item;
      } else {
         throw new RuntimeException();
      }
   }

   public final Object get(int index) {
      // Index counts from head: with capacity 4 and head 3, get(2) reads items[1].
      return this.items[(index + this.head) % this.items.length];
   }

   public final void clear() {
      while(this.size > 0) {
         this.dequeue();
      }

      this.size = 0;
      this.marker = 0;
      this.tail = 0;
      this.head = 0;
   }
}
