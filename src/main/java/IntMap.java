/*
 * Stores int-to-int pairs in an open-addressed table of prime size, probed by double hashing. Key
 * 0 marks an empty slot, so a key of 0 is stored as Integer.MAX_VALUE and turned back into 0 when
 * iterated or printed. Integer.MIN_VALUE marks a removed slot. put, remove and the lookups all
 * derive the same probe sequence from the key. put rehashes once more than half the slots are
 * non-empty.
 */
import java.io.IOException;

/*
 * Maps integer keys to integer values. Internally,
 * a hash table mapping is used (with double hashing
 * as a collision strategy). Hence this class does
 * not offer any guarantee as to ordering of values
 * on serializing it.
 */

public class IntMap {
    private int[] keys;
    private int[] oldKeys;
    private int[] values;
    private int[] oldValues;
    /**
     * usedSlots counts every non-empty slot, removed ones included, and drives rehashing; size
     * counts live keys only.
     */
    private int usedSlots;
    private int size;
    private int sizeIndex;

    /**
     * A single shared cursor: call reset before each pass, because nested passes would share its
     * position.
     */
    public final Cursor iterator = new Cursor();

    public class Cursor {
        private int index = 0;
        private int spare = 0;
        private int key;
        private int value;

        public void reset() {
            index = 0;
        }

        /**
         * Moves to the next live slot and loads its key and value, turning a stored MAX_VALUE back
         * into 0; it returns false once the end of the table is reached.
         */
        public boolean advance() {
            while (index < IntMap.this.keys.length) {
                key = IntMap.this.keys[index];

                if (key != 0 && key != Integer.MIN_VALUE) {

                    if (key == Integer.MAX_VALUE) {
                        key = 0;
                    }

                    value = IntMap.this.values[index];

                    index++;

                    return true;
                }

                index++;
            }

            return false;
        }

        public int key() {
            return key;
        }

        public int value() {
            return value;
        }

        /**
         * Each call advances, so call it once per entry and then read next and nextValue: reset();
         * while (hasNext()) { next(); nextValue(); }.
         */
        public boolean hasNext() {
            return advance();
        }

        public int next() {
            return key;
        }

        public int nextValue() {
            return value;
        }

        public int current() {
            return value;
        }

        public void clear() {
            reset();
        }
    }

    /**
     * Prime lengths mean the probe step, which lies between 1 and length minus 2, shares no factor
     * with the length, so a probe can reach every slot. With length 5 and key 7, the probe starts
     * at 2 with step 2 and visits 2, 4, 1, 3, 0.
     */
    private static final int[] primeSizes = new int[] {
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

    public IntMap() {
        sizeIndex  = 0;
        keys       = new int[IntMap.primeSizes[sizeIndex]];
        values     = new int[IntMap.primeSizes[sizeIndex]];
        usedSlots  = 0;
        size       = 0;
    }

    public IntMap(InflatingFileInput in) throws IOException {
		int savedSize = in.readInt();
        sizeIndex     = in.readInt();

        keys         = new int[IntMap.primeSizes[sizeIndex]];
        values       = new int[IntMap.primeSizes[sizeIndex]];
        usedSlots    = 0;
        size         = 0;

        int i = 0;

        while (i < savedSize) {
            put(in.readInt(), in.readInt());
            i++;
        }
    }

    /**
     * Writes the live count, the size index and then each live pair in slot order; a key of 0 goes
     * out as MAX_VALUE, which put reads back the same way.
     */
    public void writeTo(DeflatingDataWriter out) throws IOException {
        out.writeInt(size);
        out.writeInt(sizeIndex);

        for (int i = 0; i < keys.length; i++) {
            if (keys[i] != 0 && keys[i] != Integer.MIN_VALUE) {

                out.writeInt(keys[i]);
                out.writeInt(values[i]);
            }
        }
    }

    /**
     * Leaves the map empty whenever it holds anything or is too small. A table shorter than twice
     * the capacity is replaced by the smallest listed prime at least that large, which is 37 for a
     * capacity of 10. Otherwise the keys are zeroed in place.
     */
    public void ensureCapacity(int capacity) {
        if (usedSlots > 0 || keys.length < capacity * 2) {
            if (keys.length < capacity * 2) {
                sizeIndex = 0;

                while (IntMap.primeSizes[sizeIndex] < capacity * 2) {
                    sizeIndex++;
                }

                keys   = new int[IntMap.primeSizes[sizeIndex]];
                values = new int[IntMap.primeSizes[sizeIndex]];
            } else {
                for (int i = 0; i < keys.length; i++) {
                    keys[i] = 0;
                }
            }

            usedSlots = 0;
            size      = 0;
        }
    }

    public void clear() {
        if (usedSlots > 0) {
            for (int i = 0; i < keys.length; i++) {
                keys[i] = 0;
            }

            usedSlots = 0;
            size      = 0;
        }
    }

    /**
     * Scans the probe chain up to its empty end. An equal key with an equal value returns at once,
     * and an equal key with a new value is marked removed. The pair then goes into the last
     * removed slot seen, or else into the empty slot that ends the chain, which counts as newly
     * used.
     */
    public void put(int key, int value) {
        if (key == 0) {
            key = Integer.MAX_VALUE;
        }

		int pos   = (key & Integer.MAX_VALUE) % keys.length;
		int incr  = ((key & Integer.MAX_VALUE) % (keys.length - 2)) + 1;
		int spare = -1;

		int test  = keys[pos];

		while (test != 0) {
			if (test == key) {
			    if (values[pos] == value) {
			        return;
			    }

			    keys[pos] = Integer.MIN_VALUE;
			    size--;
			} else if (test == Integer.MIN_VALUE) {
                spare = pos;
			}

			pos = (pos + incr) % keys.length;
			test = keys[pos];
		}

		if (spare != -1) {
            pos = spare;
		}

		keys[pos] = key;
		values[pos] = value;

		size++;

		if (spare == -1) {
            usedSlots++;
		}

		if (usedSlots * 2 > keys.length) {
		    rehash();
		}
    }

    public void remove(int key) {
        if (key == 0) {
            key = Integer.MAX_VALUE;
        }

		int pos   = (key & Integer.MAX_VALUE) % keys.length;
		int incr  = ((key & Integer.MAX_VALUE) % (keys.length - 2)) + 1;

		int test  = keys[pos];

		while (test != 0) {
			if (test == key) {
			    keys[pos] = Integer.MIN_VALUE;
			    size--;

			    break;
			}

			pos = (pos + incr) % keys.length;
			test = keys[pos];
		}
    }

    public boolean containsKey(int key) {
        if (key == 0) {
            key = Integer.MAX_VALUE;
        }

		int incr = ((key & Integer.MAX_VALUE) % (keys.length - 2)) + 1;
        int pos  = (key & Integer.MAX_VALUE) % keys.length;

		int test = keys[pos];

		while (test != key) {
            if (test == 0) {
                return false;
            }

			pos  = (pos + incr) % keys.length;
			test = keys[pos];
		}

		return true;
	}

    /**
     * A missing key gives -1, so a stored -1 can only be told apart from a missing key through
     * containsKey.
     */
    public int get(int key) {
        if (key == 0) {
            key = Integer.MAX_VALUE;
        }

		int incr = ((key & Integer.MAX_VALUE) % (keys.length - 2)) + 1;
        int pos  = (key & Integer.MAX_VALUE) % keys.length;

		int test = keys[pos];

		while (test != key) {
            if (test == 0) {
                return -1;
            }

			pos  = (pos + incr) % keys.length;
			test = keys[pos];
		}

		return values[pos];
	}

    private void rehash() {
        int[] newKeys;
        int[] newValues;

        // Grows to the next prime when live keys fill more than half the table; otherwise it keeps
        // the length and only drops removed slots, alternating with a spare pair of arrays kept
        // from the last same-size rehash.
        if (size * 2 > keys.length) {
            sizeIndex++;

            oldKeys   = null;
            oldValues = null;

            newKeys   = new int[IntMap.primeSizes[sizeIndex]];
            newValues = new int[IntMap.primeSizes[sizeIndex]];
        } else {
            if (oldKeys != null && oldKeys.length == keys.length) {
                newKeys = oldKeys;

                for (int i = 0; i < newKeys.length; i++) {
                    newKeys[i] = 0;
                }

                newValues = oldValues;

                oldKeys   = keys;
                oldValues = values;
            } else {
                oldKeys   = keys;
                oldValues = values;

                newKeys   = new int[IntMap.primeSizes[sizeIndex]];
                newValues = new int[IntMap.primeSizes[sizeIndex]];
            }
        }

        int usedCount = 0;

        // Values need no zeroing because a slot's key alone marks it empty; usedSlots ends equal
        // to size, since the new table holds no removed slots.
        for (int i = 0; i < keys.length; i++) {
            int key = keys[i];

            if (key != 0 && key != Integer.MIN_VALUE) {
    		    int incr = (key & Integer.MAX_VALUE) % (newKeys.length - 2) + 1;
    		    int pos  = (key & Integer.MAX_VALUE) % newKeys.length;

    		    while (newKeys[pos] != 0) {
    			    pos = (pos + incr) % newKeys.length;
    		    }

    		    newKeys[pos] = key;
    		    newValues[pos] = values[i];

                usedCount++;
            }
        }

        keys   = newKeys;
        values = newValues;

        usedSlots = usedCount;
    }

    /**
     * Entries appear in slot order, each followed by a comma and a space, so a single key 0 with
     * value 3 prints as {0->3, }.
     */
    public String toString() {
        String result = "{";

        for (int i = 0; i < keys.length; i++) {
            int key = keys[i];

            if (key != 0 && key != Integer.MIN_VALUE) {
                int value = values[i];

                if (key == Integer.MAX_VALUE) {
                    result += "0->" + value + ", ";
                } else {
                    result += key + "->" + value + ", ";
                }
            }
        }

        result += "}";

        return result;
    }
}
