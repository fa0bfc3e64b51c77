/*
 * Maps int keys to long values in one open-addressing table with double hashing, whose length is
 * taken from a fixed list of sizes. Slot value 0 marks an empty slot, so key 0 is stored as
 * Integer.MAX_VALUE, and Integer.MIN_VALUE marks a removed slot. Removed slots stay occupied until
 * a rehash, which runs once more than half the slots are used and either grows the table or
 * rebuilds it at the same length. The raw slots can be written to and read back from a stream, and
 * a shared EntryIterator walks the live slots in array order.
 */
import java.io.IOException;

public class IntLongHashMap
{

    /**
     * One iterator is shared by every caller of this map; reset must be called before each new
     * pass.
     */
    public final EntryIterator iterator = new EntryIterator();

    /**
     * Table lengths in growing order; the probe step runs from 1 to length-2, so with a prime
     * length every probe sequence reaches every slot.
     */
    private static final int[] PRIME_SIZES = new int[]
    {
        5, 11, 17, 37, 67, 131, 257, 521, 1031, 2053, 4099, 8209, 16411,
        32771, 65537, 131101, 262147, 524309, 1048583, 2097169,
        4194319, 8388617, 16777259, 33554467, 67108879, 134217757,
        268435459, 536870923, 1073741827, 2147383649
    };

    /**
     * Give the inner iterator the live arrays, which change whenever a rehash swaps them.
     */
    static int[] getKeys(IntLongHashMap map)
    {
        return map.keys;
    }

    static long[] getValues(IntLongHashMap map)
    {
        return map.values;
    }


    private int[] keys;
    /**
     * Spare arrays kept from a same-length rehash, reused by the next one of that length instead
     * of being allocated again.
     */
    private int[] oldKeys;
    private long[] values;
    private long[] oldValues;

    /**
     * usedSlots counts live and removed slots together and drives rehashing; size counts live
     * entries only.
     */
    private int usedSlots;
    private int size;

    /**
     * The table length is always PRIME_SIZES[sizeIndex].
     */
    private int sizeIndex;

    public IntLongHashMap()
    {
        this.sizeIndex = 0;
        this.keys = new int[PRIME_SIZES[this.sizeIndex]];
        this.values = new long[PRIME_SIZES[this.sizeIndex]];
        this.usedSlots = 0;
        this.size = 0;
    }

    public IntLongHashMap(InflatingFileInput input) throws IOException
    {
        // Reads fields in the order writeTo wrote them; the array lengths follow from sizeIndex,
        // so no length is stored.
        this.size = input.readInt();
        this.usedSlots = input.readInt();
        this.sizeIndex = input.readInt();
        this.keys = new int[PRIME_SIZES[this.sizeIndex]];

        for (int i = 0; i < this.keys.length; i++)
            this.keys[i] = input.readInt();

        this.values = new long[PRIME_SIZES[this.sizeIndex]];

        for (int i = 0; i < this.values.length; i++)
            this.values[i] = input.readLong();
    }

    public void writeTo(DeflatingDataWriter out) throws IOException
    {
        // Writes every raw slot, empty and removed markers included, so the loaded map has the
        // same layout.
        out.writeInt(this.size);
        out.writeInt(this.usedSlots);
        out.writeInt(this.sizeIndex);

        for (int i = 0; i < this.keys.length; i++)
            out.writeInt(this.keys[i]);

        for (int i = 0; i < this.values.length; i++)
            out.writeLong(this.values[i]);
    }

    public void clear()
    {
        // The table keeps its length; a map with no used slot is left as it is.
        if (this.usedSlots > 0)
        {
            for (int i = 0; i < this.keys.length; i++)
                this.keys[i] = 0;

            for (int i = 0; i < this.values.length; i++)
                this.values[i] = 0L;

            this.usedSlots = 0;
            this.size = 0;
        }
    }


    public void put(int key, long value)
    {
        // Removing first leaves exactly one slot for the key.
        this.remove(key);
        this.insert(key, value);
    }

    /**
     * Only an exact key-and-value duplicate is skipped; the same key with another value takes a
     * further slot, which is why put removes first.
     */
    public void insert(int key, long value)
    {
        if (key == Integer.MIN_VALUE)
            throw new IllegalArgumentException("Integer.MIN_VALUE is reserved and cannot be a key");
        if (key == 0)
            key = Integer.MAX_VALUE;

        // With length 5 and key 7 the start is 7%5=2 and the step 7%3+1=2, so a taken slot 2 leads
        // to 4 and then to 1.
        int index = (key & 0x7FFFFFFF)%this.keys.length;
        int probingSize = (key & 0x7FFFFFFF)%(this.keys.length - 2) + 1;

        int currentKey = this.keys[index];

        // Removed slots hold MIN_VALUE, not 0, so the probe passes over them and never reuses them
        // before a rehash.
        while(currentKey != 0)
        {
            if ((currentKey == key)
                && (this.values[index] == value))
                return;
            index = (index + probingSize) % this.keys.length;
            currentKey = this.keys[index];
        }
        this.keys[index] = key;
        this.values[index] = value;
        this.size++;
        this.usedSlots++;

        // With length 5 the third insertion makes usedSlots 3, and 6 > 5 triggers a rehash.
        if (2*this.usedSlots > this.keys.length)
            this.rehash();
    }

    public boolean containsKey(int key)
    {
        if (key == Integer.MIN_VALUE)
            return false;
        if (key == 0)
            key = Integer.MAX_VALUE;

        int probingSize = (key & 0x7FFFFFFF)%(this.keys.length - 2) + 1;
        int index = (key & 0x7FFFFFFF)%this.keys.length;

        int currentKey = this.keys[index];

        // The chain ends at the first empty slot; removed slots are stepped over.
        while(currentKey != key)
        {
            if (currentKey == 0)
                return false;

            index = (index + probingSize) % this.keys.length;
            currentKey = this.keys[index];
        }

        return true;
    }

    public void remove(int key)
    {
        if (key == Integer.MIN_VALUE)
            return;
        if (key == 0)
            key = Integer.MAX_VALUE;

        int index = (key & 0x7FFFFFFF)%this.keys.length;
        int probingSize = (key & 0x7FFFFFFF)%(this.keys.length - 2) + 1;
        int currentKey = this.keys[index];

        // The walk goes on past a match to the end of the chain, so every slot holding the key is
        // marked removed and size drops once for each.
        while(currentKey != 0)
        {
            if (currentKey == key)
            {
                this.keys[index] = Integer.MIN_VALUE;
                this.size--;
            }
            index = (index + probingSize) % this.keys.length;
            currentKey = this.keys[index];
        }
    }

    public long get(int key)
    {
        // -1 stands for a missing key, so a stored -1 looks the same; containsKey tells them
        // apart.
        if (key == Integer.MIN_VALUE)
            return -1;
        if (key == 0)
            key = Integer.MAX_VALUE;

        int probingSize = (key & 0x7FFFFFFF)%(this.keys.length - 2) + 1;
        int index = (key & 0x7FFFFFFF)%this.keys.length;

        int currentKey = this.keys[index];

        while(currentKey != key)
        {
            if (currentKey == 0)
                return -1;

            index = (index + probingSize) % this.keys.length;
            currentKey =  this.keys[index];
        }
        return this.values[index];
    }

    private void rehash()
    {
        int[] newKeys;
        long[] newValues;

        // Grows only when live entries fill more than half the table. With length 11, 4 live
        // entries and 2 removed slots, 8 > 11 fails, so the table is rebuilt at length 11 and
        // usedSlots falls to 4.
        if (2*this.size > this.keys.length)
        {
            this.sizeIndex ++;

            this.oldKeys = null;
            this.oldValues = null;

            newKeys = new int[PRIME_SIZES[this.sizeIndex]];
            newValues = new long[PRIME_SIZES[this.sizeIndex]];
        }
        else if ((this.oldKeys != null)
             && (this.oldKeys.length == this.keys.length))
        {
            // Only the keys are zeroed; leftover values sit in slots whose key is 0 and are never
            // read.
            newKeys = this.oldKeys;
            for (int i = 0; i < newKeys.length; i ++)
                newKeys[i] = 0;
            newValues = this.oldValues;

            this.oldKeys = this.keys;
            this.oldValues = this.values;
        }
        else
        {
            this.oldKeys = this.keys;
            this.oldValues = this.values;

            newKeys = new int[PRIME_SIZES[this.sizeIndex]];
            newValues = new long[PRIME_SIZES[this.sizeIndex]];
        }


        int currentKey;
        int probingSize;
        int usedSlots = 0;

        for (int i = 0; i < this.keys.length; i ++)
        {
            currentKey = this.keys[i];

            // Only live keys are copied; they are already in stored form, so a 0 key moves as
            // MAX_VALUE.
            if ((currentKey == 0) || (currentKey == Integer.MIN_VALUE))
                continue;

            probingSize = (currentKey & 0x7FFFFFFF)%(newKeys.length - 2) + 1;
            int index = (currentKey & 0x7FFFFFFF)%newKeys.length;

            while(newKeys[index] != 0)
                index = (index + probingSize) % newKeys.length;

            newKeys[index] = currentKey;
            newValues[index] = this.values[i];

            usedSlots ++;

        }

        this.keys = newKeys;
        this.values = newValues;
        // Removed slots are gone after the rebuild, so usedSlots equals the live count; size is
        // unchanged.
        this.usedSlots = usedSlots;

    }

    public String toString()
    {
        return getClass().getName() + "[Size="+this.size+"]";
    }


    public final class EntryIterator
    {

        private int index;
        private int step;

        private int key;
        private long value;
        private int target;

        {
            this.index = 0;
            this.step = 0;
        }

        public void reset()
        {
            index = 0;
            step = 0;
        }

        /**
         * When step is 0, slots are scanned in array order, skipping empty and removed ones and
         * turning MAX_VALUE back into key 0; index is left one past the slot returned. At the end
         * it returns false until reset.
         */
        public boolean moveNext()
        {
            if (this.step == 0)
            {
                while (this.index < IntLongHashMap.getKeys(IntLongHashMap.this).length)
                {
                    this.key = IntLongHashMap.getKeys(IntLongHashMap.this)[this.index];
                    if ((this.key == 0) || (this.key == Integer.MIN_VALUE))
                    {
                        this.index++;
                        continue;
                    }
                    if (this.key == Integer.MAX_VALUE)
                        this.key = 0;
                    this.value = IntLongHashMap.getValues(IntLongHashMap.this)[this.index];
                    this.index++;
                    return true;
                }
                return false;
            }
            while (true)
            {
                this.key = IntLongHashMap.getKeys(IntLongHashMap.this)[this.index];
                if (this.key == 0)
                    return false;

                if (this.key == this.target)
                {
                    if (this.key == Integer.MAX_VALUE)
                        this.key = 0;

                    this.value = IntLongHashMap.getValues(IntLongHashMap.this)[this.index];
                    this.index = (this.index + this.step)%IntLongHashMap.getKeys(IntLongHashMap.this).length;
                    return true;
                }
                this.index = (this.index + this.step)%IntLongHashMap.getKeys(IntLongHashMap.this).length;
            }
        }

        public int getKey()
        {
            return this.key;
        }

        public long getValue()
        {
            return this.value;
        }

        /**
         * Advances the iterator, so each call moves to the next entry and two calls in a row skip
         * one.
         */
        public boolean hasNext()
        {
            return moveNext();
        }

        /**
         * Reads the entry found by the last moveNext or hasNext without advancing.
         */
        public int nextKey()
        {
            return this.key;
        }

        public long nextValue()
        {
            return this.value;
        }

        public long currentValue()
        {
            return this.value;
        }
    }


}
