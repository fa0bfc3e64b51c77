/*
 * Maps int keys to long values in one open-addressed table with double hashing, with parallel keys
 * and values arrays. Key 0 is stored as Integer.MAX_VALUE, so a zero in keys always means an empty
 * slot, and Integer.MIN_VALUE marks a removed slot that probes must step over. put, containsKey
 * and get follow the same probe sequence. put calls rehash once live plus removed slots fill more
 * than half the table. write and the stream constructor pair up to save and reload the entries.
 */
import java.io.IOException;

/**
 * Open-addressing hash map from int keys to long values using double hashing.
 * A key of 0 is stored as Integer.MAX_VALUE, empty slots hold 0 and removed
 * slots hold Integer.MIN_VALUE.
 */
public class IntLongHashMap2 {
    /**
     * One shared cursor over the slots, so only one walk can run at a time; call reset, then
     * advance until it returns false, reading getKey and getValue after each true; a stored
     * Integer.MAX_VALUE comes back as key 0.
     */
    public final IntLongIterator iterator = new IntLongIterator() {
        private int index = 0;
        private int cursor = 0;
        private int key;
        private long value;

        public void reset() {
            index = 0;
        }

        public boolean advance() {
            while (index < IntLongHashMap2.this.keys.length) {
                key = IntLongHashMap2.this.keys[index];
                if (key != 0 && key != Integer.MIN_VALUE) {
                    if (key == Integer.MAX_VALUE) key = 0;
                    value = IntLongHashMap2.this.values[index];
                    index++;
                    return true;
                } else {
                    index++;
                }
            }
            return false;
        }

        public int getKey() {
            return key;
        }

        public long getValue() {
            return value;
        }
    };

    /**
     * Table lengths; sizeIndex picks the current one, and rehash moves one step up when growing.
     */
    private static final int[] PRIMES = new int[]{
        5, 11, 17,
        37, 67, 131,
        257, 521, 1031,
        2053, 4099, 8209,
        16411, 32771, 65537,
        131101, 262147, 524309,
        1048583, 2097169, 4194319,
        8388617, 16777259, 33554467,
        67108879, 134217757, 268435459,
        536870923, 1073741827, 2147383649
    };

    private int[] keys;
    /**
     * Arrays dropped by an earlier same-size rehash, kept so the next one can reuse them instead
     * of allocating.
     */
    private int[] oldKeys;
    private long[] values;
    private long[] oldValues;
    /**
     * Counts slots that are not empty, removed markers included, while size counts live entries
     * only.
     */
    private int usedSlots;
    private int size;
    private int sizeIndex;

    public IntLongHashMap2() {
        this.sizeIndex = 0;
        this.keys = new int[PRIMES[sizeIndex]];
        this.values = new long[PRIMES[sizeIndex]];
        this.usedSlots = 0;
        this.size = 0;
    }

    /**
     * Reads the count and then sizeIndex in the order write emits them, and rebuilds by calling
     * put, so the table may grow while loading.
     */
    public IntLongHashMap2(final InflatingFileInput in) throws IOException {
        int count = in.readInt();
        this.sizeIndex = in.readInt();
        this.keys = new int[PRIMES[sizeIndex]];
        this.values = new long[PRIMES[sizeIndex]];
        this.usedSlots = 0;
        this.size = 0;
        for (int i = 0; i < count; i++) {
            this.put(in.readInt(), in.readLong());
        }
    }

    public void putAll(IntLongHashMap2 map) {
        for (int i = 0; i < map.keys.length; i++) {
            int key = map.keys[i];
            if (key == Integer.MAX_VALUE)
                // stored form of key 0
                put(0, map.values[i]);
            else if (key != 0 && key != Integer.MIN_VALUE)
                put(key, map.values[i]);
        }
    }

    /**
     * Keys go out in stored form, so key 0 is written as Integer.MAX_VALUE; the reading
     * constructor puts that value back unchanged, which again reads as 0.
     */
    public void write(final DeflatingDataWriter out) throws IOException {
        out.writeInt(this.size);
        out.writeInt(this.sizeIndex);
        for (int i = 0; i < this.keys.length; i++) {
            final int key = this.keys[i];
            if (key != 0 && key != Integer.MIN_VALUE) {
                out.writeInt(this.keys[i]);
                out.writeLong(this.values[i]);
            }
        }
    }

    /**
     * Only keys are zeroed; stale values stay but are never read, since lookups and the iterator
     * only read a value after finding a key in its slot.
     */
    public void clear() {
        if (this.usedSlots > 0) {
            for (int i = 0; i < this.keys.length; i++) this.keys[i] = 0;
        } else {
            return;
        }
        this.usedSlots = 0;
        this.size = 0;
    }

    public void put(int key, final long value) {        
        if (key == Integer.MIN_VALUE)
            throw new IllegalArgumentException("Integer.MIN_VALUE is reserved as the removed-slot marker");
        // Mark zero
        if (key == 0) key = Integer.MAX_VALUE;
        // Start slot and step both come from the key with its sign bit cleared; e.g. key 7 in a
        // table of 5 gives loc 2 and inc 7 % 3 + 1 = 2, probing 2, 4, 1, 3, 0. With a prime
        // length, any step from 1 to length-2 reaches every slot.
        int loc = (key & 0x7fffffff) % this.keys.length;
        int inc = ((key & 0x7fffffff) % (this.keys.length - 2)) + 1;
        int firstRemoved = -1;
        int oldKey = this.keys[loc];
        // Probing runs to the first empty slot, so an equal key further along the chain is found
        // and marked removed before the new entry is written.
        while (oldKey != 0) {
            if (oldKey == key) {
                if (this.values[loc] == value)
                    // identical key/value combo already exists
                    return;
                // Mark for removal
                this.keys[loc] = Integer.MIN_VALUE;
                this.size--;
            } else if (oldKey == Integer.MIN_VALUE)
                firstRemoved = loc;
            loc = (loc + inc) % this.keys.length;
            oldKey = this.keys[loc];
        }
        if (firstRemoved != -1) loc = firstRemoved;
        this.keys[loc] = key;
        this.values[loc] = value;
        this.size++;
        if (firstRemoved == -1)
            this.usedSlots++;
        // Example: with length 5, the third filled slot makes usedSlots 3, and 6 > 5 triggers
        // rehash.
        if (this.usedSlots * 2 > this.keys.length)
            rehash();
    }

    public boolean containsKey(int key) {
        if (key == Integer.MIN_VALUE) return false;
        // Zero is marked
        if (key == 0) key = Integer.MAX_VALUE;
        int inc = ((key & 0x7fffffff) % (this.keys.length - 2)) + 1;
        int loc = (key & 0x7fffffff) % this.keys.length;
        int oldKey = this.keys[loc];
        // Removed markers do not end the probe; only an empty slot proves the key is absent.
        while (oldKey != key) {
            if (oldKey == 0)
                return false;
            loc = (loc + inc) % this.keys.length;
            oldKey = this.keys[loc];
        }
        return true;
    }

    public long get(int key) {
        // -1 stands for a missing key and cannot be told apart from a stored value of -1; use
        // containsKey where that matters.
        if (key == Integer.MIN_VALUE) return -1;
        if (key == 0) key = Integer.MAX_VALUE;
        int inc = ((key & 0x7fffffff) % (this.keys.length - 2)) + 1;
        int loc = (key & 0x7fffffff) % this.keys.length;
        int oldKey = this.keys[loc];
        while (oldKey != key) {
            if (oldKey == 0)
                return -1;
            loc = (loc + inc) % this.keys.length;
            oldKey = this.keys[loc];
        }
        return this.values[loc];
    }

    private void rehash() {
        int[] newKeys;
        long[] newValues;
        // Grows to the next prime when live entries alone fill more than half; otherwise the table
        // keeps its length and the rebuild only drops removed markers, which lowers usedSlots.
        if (this.size * 2 > this.keys.length) {
            this.sizeIndex++;
            this.oldKeys = null;
            this.oldValues = null;
            newKeys = new int[PRIMES[sizeIndex]];
            newValues = new long[PRIMES[sizeIndex]];
        } else if (this.oldKeys != null && this.oldKeys.length == this.keys.length) {
            newKeys = this.oldKeys;
            for (int i = 0; i < newKeys.length; i++) newKeys[i] = 0;
            newValues = this.oldValues;
            this.oldKeys = this.keys;
            this.oldValues = this.values;
        } else {
            this.oldKeys = this.keys;
            this.oldValues = this.values;
            newKeys = new int[PRIMES[sizeIndex]];
            newValues = new long[PRIMES[sizeIndex]];
        }
        int newUsedSlots = 0;
        // Live keys are reinserted with steps computed for the new length; the new table holds no
        // removed markers, so the first empty slot is always free.
        for (int i = 0; i < this.keys.length; i++) {
            final int key = this.keys[i];
            if (key != 0 && key != Integer.MIN_VALUE) {
                int inc = ((key & 0x7fffffff) % (newKeys.length - 2)) + 1;
                int loc = (key & 0x7fffffff) % newKeys.length;
                while (newKeys[loc] != 0)
                    loc = (loc + inc) % newKeys.length;
                newKeys[loc] = key;
                newValues[loc] = this.values[i];
                newUsedSlots++;
            }
        }
        this.keys = newKeys;
        this.values = newValues;
        this.usedSlots = newUsedSlots;
    }

    public String toString() {
        String res = "{";
        for (int i = 0; i < this.keys.length; i++) {
            int key = this.keys[i];
            if (key != 0 && key != Integer.MIN_VALUE) {
                final long val = this.values[i];
                if (key == Integer.MAX_VALUE)
                    res += "0->" + val + ", ";
                else
                    res += key + "->" + val + ", ";
            }
        }
        return res + "}";
    }
}
