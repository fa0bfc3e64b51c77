/*
 * Keeps a set of int values in an open-addressed table probed by double hashing, with lengths
 * taken from a fixed list. A slot holding 0 is free and one holding Integer.MIN_VALUE is removed,
 * so the value 0 itself is stored as Integer.MAX_VALUE, and every scan maps it back. add tracks
 * used slots in filled and live values in count. Once more than half the slots are used, rehash
 * either grows the table or rebuilds it at the same length to drop removed markers. The set can be
 * written as a count, a size index and its values, then read back.
 */
import java.io.IOException;

public class IntHashSet {
  /**
   * One cursor shared by every caller; its index persists between passes, so each pass must call
   * reset first, as removeAllSet does.
   */
  public final IntCursor iterator =
      new IntCursor() {
        private int index;
        private int value;
        private final IntHashSet owner;

        {
          owner = IntHashSet.this;
          index = 0;
        }

        public void reset() {
          index = 0;
        }

        // Scans from index to the next live slot and maps a stored Integer.MAX_VALUE back to 0;
        // the table is re-read at each step, so it follows a rehash.
        public boolean advance() {
          for (; index < getTable(owner).length; index++) {
            value = getTable(owner)[index];
            if (value != 0 && value != Integer.MIN_VALUE) {
              if (value == Integer.MAX_VALUE) value = 0;
              // The return skips the loop's increment, so index is stepped here and the next call
              // resumes after this slot.
              index++;
              return true;
            }
          }
          return false;
        }

        public int current() {
          return value;
        }
      };

  private int[] table;
  /**
   * Spare array left by a same-size rehash, reused by the next one instead of allocating; dropped
   * when the table grows.
   */
  private int[] oldTable;
  /**
   * Non-free slots, counting both live values and removed markers; this is what triggers
   * rehashing.
   */
  private int filled;
  private int count;
  /**
   * Position in primeSizes of the current table length.
   */
  private int sizeIndex;

  public static int[] getTable(IntHashSet x) {
    return x.table;
  }

  /**
   * Table lengths in growth order; sizeIndex selects the one in use.
   */
  private static final int[] primeSizes = {
    5,
    11,
    17,
    37,
    67,
    131,
    257,
    521,
    1031,
    2053,
    4099,
    8209,
    16411,
    32771,
    65537,
    131101,
    262147,
    524309,
    1048583,
    2097169,
    4194319,
    8388617,
    16777259,
    33554467,
    67108879,
    134217757,
    268435459,
    536870923,
    1073741827,
    2147383649
  };

  public IntHashSet() {
    sizeIndex = 1;
    table = new int[primeSizes[sizeIndex]];
    filled = 0;
    count = 0;
  }

  /**
   * Reads a value count and a size index, then rebuilds filled and count through add rather than
   * reading them.
   */
  public IntHashSet(InflatingFileInput in) throws IOException {
    int size = in.readInt();
    sizeIndex = in.readInt();
    table = new int[primeSizes[sizeIndex]];
    filled = 0;
    count = 0;
    for (int i = 0; i < size; i++) add(in.readInt());
  }

  /**
   * Slots are written raw, so 0 goes out as Integer.MAX_VALUE; add in the reading constructor
   * stores it in that same form.
   */
  public void writeTo(DeflatingDataWriter out) throws IOException {
    out.writeInt(count);
    out.writeInt(sizeIndex);
    for (int i = 0; i < table.length; i++)
      if (table[i] != 0 && table[i] != Integer.MIN_VALUE) out.writeInt(table[i]);
  }

  /**
   * Each call gets its own cursor and index, so separate passes, unlike those using the shared
   * field, do not disturb each other.
   */
  public IntCursor iterator() {
    return new IntCursor() {
      private int index;
      private int value;
      private final IntHashSet owner;

      {
        owner = IntHashSet.this;
        index = 0;
      }

      public void reset() {
        index = 0;
      }

      public boolean advance() {
        for (; index < getTable(owner).length; index++) {
          value = getTable(owner)[index];
          if (value != 0 && value != Integer.MIN_VALUE) {
            if (value == Integer.MAX_VALUE) value = 0;
            index++;
            return true;
          }
        }
        return false;
      }

      public int current() {
        return value;
      }
    };
  }

  public void clear() {
    // A filled of zero means every slot already holds 0, so the wipe is skipped.
    if (filled <= 0) return;
    for (int i = 0; i < table.length; i++) table[i] = 0;
    filled = 0;
    count = 0;
  }

  /**
   * Reads x's raw slots, turning a stored Integer.MAX_VALUE back into 0 so that add re-encodes it.
   */
  public void addAllSet(IntHashSet x) {
    for (int i = 0; i < x.table.length; i++) {
      int rv = x.table[i];
      if (rv == Integer.MAX_VALUE)
        add(0);
      else if (rv != 0 && rv != Integer.MIN_VALUE) add(rv);
    }
  }

  public void addAll(IntArrayList x) {
    for (int i = 0; i < x.size(); i++) add(x.get(i));
  }

  public void add(int rv) {
    // 0 marks a free slot and Integer.MIN_VALUE a removed one, so 0 is stored as Integer.MAX_VALUE
    if (rv == 0)
        rv = Integer.MAX_VALUE;

    // Masking makes the hash non-negative, and the step falls in 1 to length-2, so it is never 0.
    // Example: length 11, rv 25 gives start 25 % 11 = 3 and step 1 + 25 % 9 = 8, probing 3, 0, 8.
    int tsize = 1 + (rv & 0x7FFFFFFF) % (table.length - 2);
    int i = (rv & 0x7FFFFFFF) % table.length;
    int v = table[i];
    int lost = -1;
    // Probing stops only at a free slot, because rv may lie past a removed marker; the first
    // marker seen is kept for reuse.
    while (v != 0) {
      if (v == rv) return;
      if (v == Integer.MIN_VALUE) lost = i;
      i = (i + tsize) % table.length;
      v = table[i];
    }
    if (lost != -1) i = lost;
    table[i] = rv;
    // A reused removed slot was already counted in filled.
    if (lost == -1) filled++;
    count++;
    // With 11 slots, the sixth used slot triggers this, since 12 > 11.
    if (filled * 2 > table.length) rehash();
  }

  public void removeAllSet(IntHashSet x) {
    x.iterator.reset();
    while (x.iterator.advance()) remove(x.iterator.current());
  }

  public void remove(int rv) {
    if (rv == 0)
        rv = Integer.MAX_VALUE;

    int tsize = 1 + (rv & 0x7FFFFFFF) % (table.length - 2);
    int i = (rv & 0x7FFFFFFF) % table.length;
    int v = table[i];
    // A free slot ends rv's probe chain, while removed markers are stepped over because the chain
    // continues past them.
    while (v != rv) {
      if (v == 0) return;
      i = (i + tsize) % table.length;
      v = table[i];
    }
    // The slot is marked removed rather than freed, so later probes still pass it; filled is
    // unchanged.
    table[i] = Integer.MIN_VALUE;
    count--;
  }

  /**
   * Returns -1 when empty, which is also a value the set can hold.
   */
  public int first() {
    for (int i = 0; i < table.length; i++) {
      int rv = table[i];
      if (rv != 0 && rv != Integer.MIN_VALUE) {
        if (rv == Integer.MAX_VALUE) rv = 0;
        return rv;
      }
    }
    return -1;
  }

  public boolean contains(int rv) {
    if (rv == 0)
        rv = Integer.MAX_VALUE;

    int tsize = 1 + (rv & 0x7FFFFFFF) % (table.length - 2);
    int i = (rv & 0x7FFFFFFF) % table.length;
    int v = table[i];
    while (v != rv) {
      if (v == 0) return false;
      i = (i + tsize) % table.length;
      v = table[i];
    }
    return true;
  }

  public boolean isEmpty() {
    return count == 0;
  }

  private void rehash() {
    int[] oldTab, newTab;
    int newFilled;
    int i, tsize;

    // Live values over half the length mean growth; otherwise removed markers caused the overflow,
    // and a same-length rebuild drops them. Example: 11 slots, count 4, filled 6 gives 8 > 11
    // false, so the length stays.
    if (count * 2 > table.length) {
      sizeIndex++;
      newTab = new int[primeSizes[sizeIndex]];
      oldTable = null;
    } else {
      // The zeroed spare becomes the new table, and the current table becomes the next spare.
      if (oldTable != null && oldTable.length == table.length) {
        newTab = oldTable;
        for (int j = 0; j < newTab.length; j++) newTab[j] = 0;
        oldTable = table;
      } else {
        oldTable = table;
        newTab = new int[primeSizes[sizeIndex]];
      }
    }

    newFilled = 0;
    // Only live values are reinserted using the new length's start and step, so filled drops to
    // count.
    for (i = 0; i < table.length; i++) {
      int rv = table[i];
      if (rv != 0 && rv != Integer.MIN_VALUE) {
        tsize = 1 + (rv & 0x7FFFFFFF) % (newTab.length - 2);
        int n = (rv & 0x7FFFFFFF) % newTab.length;
        while (newTab[n] != 0) n = (n + tsize) % newTab.length;
        newTab[n] = rv;
        newFilled++;
      }
    }
    table = newTab;
    filled = newFilled;
  }

  public int size() {
    return count;
  }

  public String toString() {
    String s = "{";
    for (int i = 0; i < table.length; i++) {
      int rv = table[i];
      if (rv != 0 && rv != Integer.MIN_VALUE) {
        if (rv == Integer.MAX_VALUE)
          s += "0, ";
        else s += rv + ", ";
      }
    }
    return s + "}";
  }

  /**
   * Equal sizes, plus every value here being found in x, mean the sets are equal; 0 is decoded
   * before the lookup.
   */
  public boolean equals(Object o) {
    if (!(o instanceof IntHashSet)) return false;
    IntHashSet x = (IntHashSet) o;
    if (x.size() != size()) return false;
    for (int i = 0; i < table.length; i++) {
      int rv = table[i];
      if (rv == 0 || rv == Integer.MIN_VALUE) continue;
      if (rv == Integer.MAX_VALUE) rv = 0;
      if (!x.contains(rv)) return false;
    }
    return true;
  }

  public static final IntHashSet EMPTY = new IntHashSet();
}
