package unnamed;

/*
 * A growable list of ints: Ambience's event queue, Building's icon bubbles and the cells of a
 * Pathfinder path. size and values are read directly.
 */
public final class IntList {
   public int[] values;
   public int size;

   public IntList() {
      this(8);
   }

   public IntList(int initialCapacity) {
      this.values = new int[initialCapacity < 1 ? 1 : initialCapacity];
   }

   public final int get(int i) {
      return this.values[i];
   }

   public final int first() {
      return this.values[0];
   }

   public final void add(int v) {
      this.insert(v, this.size);
   }

   // Puts v at index i (0 <= i <= size), shifting later entries up.
   public final void insert(int v, int i) {
      if (this.size == this.values.length) {
         int[] grown = new int[this.size * 2];
         System.arraycopy(this.values, 0, grown, 0, this.size);
         this.values = grown;
      }
      System.arraycopy(this.values, i, this.values, i + 1, this.size - i);
      this.values[i] = v;
      this.size++;
   }

   // The value comes first, then the index.
   public final void set(int v, int i) {
      this.values[i] = v;
   }

   public final void setAt(int v, int i) {
      this.set(v, i);
   }

   public final void removeAt(int i) {
      System.arraycopy(this.values, i + 1, this.values, i, this.size - i - 1);
      this.size--;
   }

   public final void clear() {
      this.size = 0;
   }
}
