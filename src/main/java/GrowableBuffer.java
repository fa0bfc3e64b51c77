/**
 * Parallel byte and int arrays that are replaced by empty arrays of
 * doubled size when a larger capacity is needed.
 */
public class GrowableBuffer {
   public byte[] bytes;
   public int[] ints;
   public int[] offsets;
   public int count;

   public GrowableBuffer(int initialSize) {
      bytes = new byte[initialSize];
      ints = new int[initialSize];
      offsets = new int[initialSize];
   }

   public void ensureCapacity(int minCapacity) {
      if (bytes.length < minCapacity) {
         // Example: length 8 and minCapacity 20 grow to 16, then 32.
         int newSize = Math.max(1, bytes.length * 2);
         while (newSize < minCapacity) {
            newSize *= 2;
         }
         byte[] newBytes = new byte[newSize];
         int[] newInts = new int[newSize];
         int[] newOffsets = new int[newSize];
         // Old contents are not copied, and count keeps its value.
         bytes = newBytes;
         ints = newInts;
         offsets = newOffsets;
      }
   }
}
