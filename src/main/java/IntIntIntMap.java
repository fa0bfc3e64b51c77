/**
 * Stores (code, hash, offset) entries both on an undo stack and in an open-addressed hash table
 * keyed by code, with the hash as a second key, so entries pushed after a checkpoint can be
 * dropped again with popToMarker. Code 0 is reserved because it marks empty table slots and
 * checkpoints on the stack. Probing starts at the code's non-negative remainder by the table
 * length and steps linearly with wrap-around. The table grows to double its length plus one
 * whenever it is smaller than three times the stack size, checkpoints included.
 */
public class IntIntIntMap
{
  /**
   * Add a (hash, offset, code) entry.
   */
  public void pushEntry(int code, int offset, int hash)
  {
    // With 3000 slots, the push that finds stackSize at 1001 rebuilds the table into 6001 slots.
    if (hashKeys.length < (stackSize * 3)) rehash();
    if (opCodes.length <= stackSize) growStack();

    opCodes[stackSize] = code;
    opArg1[stackSize] = hash;
    opArg2[stackSize] = offset;
    stackSize++;

    // add to hash
    int[] keys = hashKeys;
    int len = keys.length;
    // Masking the sign bit keeps the index non-negative; for example, code -5 becomes 2147483643
    // and starts at slot 2643 of 3000.
    int ind = (code & 0x7FFFFFFF) % len;

    while (true) {
      if (keys[ind] == 0) {
        keys[ind] = code;
        hashValues[ind] = offset;
        hashSecondary[ind] = hash;
        break;
      }
      if (++ind >= len) ind = 0;
    }
  }

  /**
   * Return value for a given hash.
   */
  public int lookup(int code, int hash)
  {
    // find and return
    int[] keys = hashKeys;
    int len = keys.length;
    int ind = (code & 0x7FFFFFFF) % len;
    int found = -1;
    int key;

    do {
      key = keys[ind];
      // The scan runs to the first empty slot and keeps overwriting found, so the match furthest
      // along the probe chain wins, and -1 means there was none.
      if (key == code && hashSecondary[ind] == hash) found = hashValues[ind];
      if (++ind >= len) ind = 0;
    } while (key != 0);

    return found;
  }

  /**
   * Does a given hash exist?  */
  public boolean contains(int code, int hash)
  {
    // find and return
    int[] keys = hashKeys;
    int len = keys.length;
    int ind = (code & 0x7FFFFFFF) % len;
    int key;

    do {
      key = keys[ind];
      if (key == code && hashSecondary[ind] == hash) {
        return true;
      }
      if (++ind >= len) ind = 0;
    } while (key != 0);
    return false;
  }

  /**
   * Discard all entries.
   */
  public void clear()
  {
    // Table slots are zeroed only when something was pushed; stack contents past stackSize are
    // never read, so they are left in place.
    if (stackSize > 0) {
      for (int i = 0; i < hashKeys.length; i++) hashKeys[i] = 0;
    }
    stackSize = 0;
  }

   /**
   * Push a checkpoint onto the stack.
   */
  public void pushMarker()
  {
    if (opCodes.length <= stackSize) growStack();
    opCodes[stackSize] = 0;
    stackSize++;
  }

  /**
   * Push another checkpoint onto the stack.
   */
  public void pushSentinel()
  {
    if (opCodes.length <= stackSize) growStack();
    opCodes[stackSize] = 0;
    stackSize++;
  }

  /**
   * Pop all entries since the last checkpoint.
   */
  public void popToMarker()
  {
    int[] keys = hashKeys;
    int len = keys.length;

    // Pops entries until a 0 entry (a checkpoint) is reached and consumed. For each popped code,
    // the last slot in its probe chain that holds that code is cleared.
    stackSize--;
    int code = opCodes[stackSize];

    while (code != 0) {
      // delete entry from hash
      int ind = (code & 0x7FFFFFFF) % len;
      int hash = -1;
      int key;

      do {
        key = keys[ind];
        if (key == code) hash = ind;
        if (++ind >= len) ind = 0;
      } while (key != 0);
      if (hash != -1) keys[hash] = 0;
      stackSize--;
      code = opCodes[stackSize];
    }
  }

  private void growStack()
  {
    // Each stack array grows to twice its length plus one, so 1000 becomes 2001.
    int[] tmp = new int[opCodes.length * 2 + 1];

    System.arraycopy(opCodes, 0, tmp, 0, opCodes.length);
    opCodes = tmp;

    tmp = new int[opArg1.length * 2 + 1];
    System.arraycopy(opArg1, 0, tmp, 0, opArg1.length);
    opArg1 = tmp;

    tmp = new int[opArg2.length * 2 + 1];
    System.arraycopy(opArg2, 0, tmp, 0, opArg2.length);
    opArg2 = tmp;

    tmp = new int[opArg3.length * 2 + 1];
    System.arraycopy(opArg3, 0, tmp, 0, opArg3.length);
    opArg3 = tmp;
  }

  private void rehash()
  {
    int[] h = new int[hashKeys.length * 2 + 1];
    int[] o = new int[hashKeys.length * 2 + 1];
    int[] c = new int[hashKeys.length * 2 + 1];

    // The rebuild walks the stack, so only entries still pushed are reinserted, and checkpoint
    // entries are skipped.
    for (int i = 0; i < stackSize; i++) {
      int code = opCodes[i];

      if (code != 0) {
        int hash = opArg1[i];
        int offset = opArg2[i];

        // add to hash
        int ind = (code & 0x7FFFFFFF) % h.length;

        while (h[ind] != 0) if (++ind >= h.length) ind = 0;
        h[ind] = code;
        o[ind] = offset;
        c[ind] = hash;
      }
    }

    hashKeys = h;
    hashSecondary = c;
    hashValues = o;
  }

  private int[] hashKeys = new int[3000];
  private int[] hashValues = new int[3000];
  private int[] hashSecondary = new int[3000];
  private int[] opCodes = new int[1000];
  private int[] opArg1 = new int[1000];
  private int[] opArg2 = new int[1000];
  private int[] opArg3 = new int[1000];
  private int stackSize = 0;
}
