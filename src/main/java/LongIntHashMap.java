/*
 * Maps long keys to int values in open-addressed arrays sized from a fixed table, probing by
 * double hashing. A key of 0 marks an empty slot and Long.MIN_VALUE a removed one, so usedSlots
 * counts live and removed entries while size counts live ones only. Once usedSlots passes half the
 * capacity, rehash grows to the next table size if live entries alone pass that mark, otherwise it
 * rebuilds at the same size to drop removed slots. writeTo and the stream constructor save and
 * restore the counters, capacityIndex and both arrays in one fixed order.
 */
import java.io.IOException;

public class LongIntHashMap {

    public final Object lock = new Object() {
        private int first = 0;
        private int second = 0;
    };

    private static final int[] CAPACITIES = {
            5, 11, 17, 37, 67, 131, 257, 521, 1031, 2053, 4099, 8209, 16411, 32771, 65537, 131101, 262147, 524309, 1048583,
            2097169, 4194319, 8388617, 16777259, 33554467, 67108879, 134217757, 268435459, 536870923, 1073741827,
            2147383649
    };

    private long[] keys;
    private long[] oldKeys;
    private int[] values;
    private int[] oldValues;
    private int usedSlots;
    private int size;
    private int capacityIndex;

    public LongIntHashMap() {
        this.capacityIndex = 0;
        this.keys = new long[CAPACITIES[capacityIndex]];
        this.values = new int[CAPACITIES[capacityIndex]];
        this.usedSlots = 0;
        this.size = 0;
        return;
    }

    /**
     * Fields are read in the order writeTo writes them; array lengths come from capacityIndex, so
     * the stream must then hold exactly that many keys followed by that many values.
     */
    public LongIntHashMap(InflatingFileInput input) throws IOException {
        this.size = input.readInt();
        this.usedSlots = input.readInt();
        this.capacityIndex = input.readInt();
        this.keys = new long[CAPACITIES[capacityIndex]];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = input.readLong();
        }
        this.values = new int[CAPACITIES[capacityIndex]];
        for (int i = 0; i < values.length; i++) {
            values[i] = input.readInt();
        }
        return;
    }

    public void writeTo(DeflatingDataWriter output) throws IOException {
        output.writeInt(size);
        output.writeInt(usedSlots);
        output.writeInt(capacityIndex);
        for (int i = 0; i < keys.length; i++) {
            output.writeLong(keys[i]);
        }
        for (int i = 0; i < values.length; i++) {
            output.writeInt(values[i]);
        }
        return;
    }

    public void put(long key, int value)
    {
        // Removing first drops every earlier entry for the key, since insert alone only skips an
        // exact key-and-value match.
        remove(key);
        insert(key, value);
        return;
    }

    public void insert(long key, int value)
    {
        // 0 marks an empty slot; probing uses double hashing on the key
        if (key == 0) {
            key = Long.MAX_VALUE;
        }
        // Example with length 5 and key 7: 7 >> 33 is 0, so the hash is 7, the start slot is 7 % 5
        // = 2 and the step is 7 % 3 + 1 = 2, probing slots 2, 4, 1, 3, 0.
        int index = (int) (((key >> 33) ^ key) & Integer.MAX_VALUE) % keys.length;
        int indexInc = (int) (((key >> 33) ^ key) & Integer.MAX_VALUE) % (keys.length - 2) + 1;
        for (long existing = keys[index]; existing != 0; existing = keys[index]) {
            if (existing == key && values[index] == value) {
                return; // no need to add twice
            }
            // Removed slots are passed over rather than reused, so a new entry always lands in a
            // slot that was empty.
            index = (index + indexInc) % keys.length;
        }
        keys[index] = key;
        values[index] = value;
        size++;
        usedSlots++;
        // re-shuffle if necessary
        if (usedSlots * 2 > keys.length) {
            rehash();
        }
        return;
    }

    public boolean containsKey(long key) {
        if (key == 0) {
            key = Long.MAX_VALUE;
        }
        int index = (int) (((key >> 33) ^ key) & Integer.MAX_VALUE) % keys.length;
        int indexInc = (int) (((key >> 33) ^ key) & Integer.MAX_VALUE) % (keys.length - 2) + 1;
        for (long existing = keys[index]; existing != key; existing = keys[index]) {
            if (existing == 0) {
                return false;
            }
            index = (index + indexInc) % keys.length;
        }
        return true;
    }

    public void remove(long key) {
        if (key == 0) {
            key = Long.MAX_VALUE;
        }
        int index = (int) (((key >> 33) ^ key) & Integer.MAX_VALUE) % keys.length;
        int indexInc = (int) (((key >> 33) ^ key) & Integer.MAX_VALUE) % (keys.length - 2) + 1;
        // Probing runs on to the first empty slot, so every copy of the key on the path is marked
        // removed, not only the first.
        for (long existing = keys[index]; existing != 0; existing = keys[index]) {
            if (existing == key) {
                // The slot keeps its place in probe chains as a removed marker; usedSlots is not
                // lowered, so it still counts toward the next rehash.
                keys[index] = Long.MIN_VALUE;
                size--;
            }
            index = (index + indexInc) % keys.length;
        }
        return;
    }

    public int get(long key) {
        if (key == 0) {
            key = Long.MAX_VALUE;
        }
        int index = (int) (((key >> 33) ^ key) & Integer.MAX_VALUE) % keys.length;
        int indexInc = (int) (((key >> 33) ^ key) & Integer.MAX_VALUE) % (keys.length - 2) + 1;
        for (long existing = keys[index]; existing != key; existing = keys[index]) {
            if (existing == 0) {
                // A missing key gives -1, which cannot be told apart from a stored -1 without
                // containsKey.
                return -1;
            }
            index = (index + indexInc) % keys.length;
        }
        return values[index];
    }

    private void rehash() {
        long[] newKeys;
        int[] newValues;
        if (size * 2 > keys.length) {
            capacityIndex++;
            oldKeys = null;
            oldValues = null;
            newKeys = new long[CAPACITIES[capacityIndex]];
            newValues = new int[CAPACITIES[capacityIndex]];
        } else if (oldKeys != null && oldKeys.length == keys.length) {
            newKeys = oldKeys;
            for (int j = 0; j < newKeys.length; j++) {
                newKeys[j] = 0;
            }
            newValues = oldValues;
            oldKeys = keys;
            oldValues = values;
        } else {
            oldKeys = keys;
            oldValues = values;
            newKeys = new long[CAPACITIES[capacityIndex]];
            newValues = new int[CAPACITIES[capacityIndex]];
        }
        int count = 0;
        // This reads from keys and values, which still point at the pre-rehash arrays until the
        // assignments below.
        for (int oldSlot = 0; oldSlot < keys.length; oldSlot++) {
            final long key = keys[oldSlot];
            if (key != 0 && key != Long.MIN_VALUE) { // not empty or available
                int index = (int) (((key >> 33) ^ key) & Integer.MAX_VALUE) % newKeys.length;
                int indexInc = (int) (((key >> 33) ^ key) & Integer.MAX_VALUE) % (newKeys.length - 2) + 1;
                while (newKeys[index] != 0) {
                    index = (index + indexInc) % newKeys.length;
                }
                newKeys[index] = key;
                newValues[index] = values[oldSlot];
                count++;
            }
        }
        keys = newKeys;
        values = newValues;
        // usedSlots is reset to the live count, since the rebuilt arrays hold no removed markers.
        this.usedSlots = count;
        return;
    }

    public String toString() {
        return getClass().getName() + "[Size=" + size + "]";
    }
}
