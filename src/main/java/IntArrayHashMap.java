/*
 * Maps int sequences of any length to int values with an open-addressed table that probes by
 * double hashing. Each key is copied into one growing pool as a length word followed by its ints.
 * The slots array holds that key's pool offset and a parallel values array holds its value; slot
 * value 0 means empty, and Integer.MIN_VALUE is treated as a reusable marker. The fixed-shape
 * helpers build a key in a shared scratch array and pass it to put, get or contains. When more
 * than half the slots are occupied the table moves to the next listed capacity, and writeTo and
 * the stream constructor save and restore the whole state in one field order.
 */
import java.io.IOException;

public class IntArrayHashMap {
    /**
     * Capacities in increasing order, each roughly double the last; rehash steps through them one
     * at a time, and the table has no capacity beyond the last entry. The smallest is 5, so the
     * step modulus slots.length - 2 is always positive.
     */
    private static final int[] CAPACITIES = {
            5, 11, 17, 37, 67, 131, 257, 521, 1031, 2053, 4099,
            8209, 16411, 32771, 65537, 131101, 262147, 524309, 1048583, 2097169,
            4194319, 8388617, 16777259, 33554467, 67108879, 134217757, 268435459, 536870923, 1073741827, 2147383649
    };

    private int[] pool;
    private int[] values;
    private int[] slots;
    private int occupied;
    private int size;
    private int capacityIndex;
    /**
     * Next free index in pool; it starts at 1 so no key is stored at offset 0, which slots use to
     * mean empty.
     */
    private int poolSize;
    /**
     * Reused key buffer for the helper methods; put copies each key into the pool, so overwriting
     * scratch on the next call leaves stored keys intact.
     */
    private int[] scratch;

    public IntArrayHashMap() {
        capacityIndex = 0;
        slots = new int[CAPACITIES[capacityIndex]];
        values = new int[CAPACITIES[capacityIndex]];
        pool = new int[10];
        poolSize = 1;
        occupied = 0;
        size = 0;
    }

    /**
     * Reads fields in exactly the order writeTo writes them; the pool is allocated at its saved
     * capacity, but only its first poolSize ints are read.
     */
    public IntArrayHashMap(InflatingFileInput inflatingFileInput) throws IOException {
        size = inflatingFileInput.readInt();
        occupied = inflatingFileInput.readInt();
        capacityIndex = inflatingFileInput.readInt();
        slots = new int[CAPACITIES[capacityIndex]];
        for (int i = 0; i < slots.length; i++) slots[i] = inflatingFileInput.readInt();
        values = new int[CAPACITIES[capacityIndex]];
        for (int i = 0; i < values.length; i++) values[i] = inflatingFileInput.readInt();
        poolSize = inflatingFileInput.readInt();
        pool = new int[inflatingFileInput.readInt()];
        for (int i = 0; i < poolSize; i++) pool[i] = inflatingFileInput.readInt();
    }

    public void writeTo(DeflatingDataWriter deflatingDataWriter) throws IOException {
        deflatingDataWriter.writeInt(size);
        deflatingDataWriter.writeInt(occupied);
        deflatingDataWriter.writeInt(capacityIndex);
        for (int i = 0; i < slots.length; i++) deflatingDataWriter.writeInt(slots[i]);
        for (int i = 0; i < values.length; i++) deflatingDataWriter.writeInt(values[i]);
        deflatingDataWriter.writeInt(poolSize);
        deflatingDataWriter.writeInt(pool.length);
        for (int i = 0; i < poolSize; i++) deflatingDataWriter.writeInt(pool[i]);
    }

    /**
     * XORs all key ints, so keys holding the same ints in any order hash alike. A zero result is
     * replaced by Integer.MAX_VALUE, and the mask keeps the hash non-negative for the modulus in
     * the callers.
     */
    private int hash(int[] key, int offset, int len) {
        int h = 0;
        for (int i = 0; i < len; i++) h ^= key[i + offset];
        if (h == 0) h = Integer.MAX_VALUE;
        return h & 0x7fffffff;
    }

    public void putKey4(int first, int second, int third, int fourth, int value) {
        if (scratch == null || scratch.length <= 4) scratch = new int[4];
        scratch[0] = first;
        scratch[1] = second;
        scratch[2] = third;
        scratch[3] = fourth;
        put(scratch, 0, 4, value);
    }

    /**
     * Key layout: first at index 0, len ints of arr1 from offset at index 1, and len ints of arr2
     * from offset at index 1 + arr1.length; the key length passed on is 1 + arr1.length +
     * arr2.length. getPair and containsPair build the same layout.
     */
    public void putPair(int first, int[] arr1, int[] arr2, int offset, int len, int value) {
        int totalLen = 1 + arr1.length + arr2.length;
        if (scratch == null || scratch.length <= totalLen) scratch = new int[totalLen];
        scratch[0] = first;

        System.arraycopy(arr1, offset, scratch, 1, len);
        System.arraycopy(arr2, offset, scratch, 1 + arr1.length, len);
        put(scratch, 0, totalLen, value);
    }

    public int getPair(int first, int[] arr1, int[] arr2, int offset, int len) {
        int totalLen = 1 + arr1.length + arr2.length;
        if (scratch == null || scratch.length <= totalLen) scratch = new int[totalLen];
        scratch[0] = first;
        System.arraycopy(arr1, offset, scratch, 1, len);
        System.arraycopy(arr2, offset, scratch, 1 + arr1.length, len);
        return get(scratch, 0, totalLen);
    }

    public boolean containsKey4(int first, int second, int third, int fourth) {
        if (scratch == null || scratch.length <= 4) scratch = new int[4];
        scratch[0] = first;
        scratch[1] = second;
        scratch[2] = third;
        scratch[3] = fourth;
        return contains(scratch, 0, 4);
    }

    public int getKey4(int first, int second, int third, int fourth) {
        if (scratch == null || scratch.length <= 4) scratch = new int[4];
        scratch[0] = first;
        scratch[1] = second;
        scratch[2] = third;
        scratch[3] = fourth;
        return get(scratch, 0, 4);
    }

    /**
     * The key is prefix followed by every int of key, so the same ints under different prefixes
     * are distinct keys.
     */
    public boolean containsWithPrefix(int[] key, int prefix) {
        int totalLen = 1 + key.length;
        if (scratch == null || scratch.length <= totalLen) scratch = new int[totalLen];
        scratch[0] = prefix;
        System.arraycopy(key, 0, scratch, 1, key.length);
        return contains(scratch, 0, totalLen);
    }

    public void putWithPrefix(int[] key, int prefix, int value) {
        int totalLen = 1 + key.length;
        if (scratch == null || scratch.length <= totalLen) scratch = new int[totalLen];
        scratch[0] = prefix;
        System.arraycopy(key, 0, scratch, 1, key.length);
        put(scratch, 0, totalLen, value);
    }

    public boolean containsPair(int first, int[] arr1, int[] arr2, int offset, int len) {
        int totalLen = 1 + arr1.length + arr2.length;
        if (scratch == null || scratch.length <= totalLen) scratch = new int[totalLen];
        scratch[0] = first;
        System.arraycopy(arr1, offset, scratch, 1, len);
        System.arraycopy(arr2, offset, scratch, 1 + arr1.length, len);
        return contains(scratch, 0, totalLen);
    }

    /**
     * The probe starts at hash % capacity and moves by a step between 1 and capacity - 2. With
     * capacity 5 and hash 13 the start is 3 and the step is 13 % 3 + 1 = 2, so it visits 3, 0, 2,
     * 4, 1.
     */
    public void put(int[] key, int offset, int len, int value) {
        int hash = hash(key, offset, len);
        int idx = hash % slots.length;
        int step = hash % (slots.length - 2) + 1;
        int pos = slots[idx];
        // Search for existing key or empty slot
        while (pos != 0 && pos != Integer.MIN_VALUE) {
            if (pool[pos] == len) {
                int match = 0;
                int poolPos = pos + 1;
                while (match < len) {
                    if (pool[poolPos++] != key[offset + match]) {
                        break;
                    }
                    match++;
                }
                if (match == len) {
                    // Key exists, update value
                    values[idx] = value;
                    return;
                }
            }
            idx = (idx + step) % slots.length;
            pos = slots[idx];
        }
        // The key goes into the empty or marked slot where the probe stopped; a marked slot was
        // already counted in occupied, so only an empty one raises the count below.
        slots[idx] = poolSize;
        // Grows to double plus one, or to just enough for this key when that is larger; the >=
        // leaves at least one spare int after the new entry.
        if (poolSize + len + 1 >= pool.length) {
            int[] newPool = new int[Math.max(pool.length + len + 1, 1 + pool.length * 2)];
            System.arraycopy(pool, 0, newPool, 0, pool.length);
            pool = newPool;
        }
        pool[poolSize++] = len;

        for (int i = 0; i < len; i++) pool[poolSize++] = key[offset + i];
        values[idx] = value;
        if (pos != Integer.MIN_VALUE) occupied++;
        size++;
        // Rehashing once occupied passes half the slots keeps the load at or below one half.
        if (occupied * 2 > slots.length) rehash();
    }

    public boolean contains(int[] key, int offset, int len) {
        int hash = hash(key, offset, len);
        int idx = hash % slots.length;
        int step = hash % (slots.length - 2) + 1;
        int pos = slots[idx];
        while (pos != 0 && pos != Integer.MIN_VALUE) {
            if (pool[pos] == len) {
                int match = 0;
                int poolPos = pos + 1;
                while (match < len) {
                    if (pool[poolPos++] != key[offset + match]) {
                        break;
                    }
                    match++;
                }
                if (match == len) {
                    return true;
                }
            }
            idx = (idx + step) % slots.length;
            pos = slots[idx];
        }
        return false;
    }

    /**
     * Returns -1 when the key is absent, so a caller that stores -1 as a value needs contains to
     * tell the two cases apart.
     */
    public int get(int[] key, int offset, int len) {
        int hash = hash(key, offset, len);
        int idx = hash % slots.length;
        int step = hash % (slots.length - 2) + 1;
        int pos = slots[idx];
        while (pos != 0 && pos != Integer.MIN_VALUE) {
            if (pool[pos] == len) {
                int match = 0;
                int poolPos = pos + 1;
                while (match < len) {
                    if (pool[poolPos++] != key[offset + match]) {
                        break;
                    }
                    match++;
                }
                if (match == len) {
                    return values[idx];
                }
            }
            idx = (idx + step) % slots.length;
            pos = slots[idx];
        }
        return -1;
    }

    /**
     * Only slots and values are rebuilt; pool offsets stay valid because the pool itself is not
     * touched. Marked slots are dropped, so occupied becomes the live key count and the new table
     * has only empty or live slots.
     */
    private void rehash() {
        capacityIndex++;
        int[] newSlots = new int[CAPACITIES[capacityIndex]];
        int[] newValues = new int[CAPACITIES[capacityIndex]];
        int newOccupied = 0;
        for (int i = 0; i < slots.length; i++) {
            int pos = slots[i];
            if (pos != 0 && pos != Integer.MIN_VALUE) {
                int hash = hash(pool, pos + 1, pool[pos]);
                int idx = hash % newSlots.length;
                int step = hash % (newSlots.length - 2) + 1;
                while (newSlots[idx] != 0) idx = (idx + step) % newSlots.length;
                newSlots[idx] = pos;
                newValues[idx] = values[i];
                newOccupied++;
            }
        }
        slots = newSlots;
        values = newValues;
        occupied = newOccupied;
    }

    /**
     * Counts keys added, not slots; updating an existing key leaves it unchanged.
     */
    public int getSize() {
        return size;
    }

    public String toString() {
        return getClass().getName() + "[" + "Size=" + size + "]";
    }
}
