/**
 * Keeps a set of (key, value) int pairs, each packed into one long with the key in the high 32
 * bits and the value in the low 32, in an open-addressed table probed by double hashing. A slot of
 * 0 is empty, Long.MIN_VALUE marks a removed pair and Long.MAX_VALUE holds the pair (0, 0). The
 * probe start and step come from the packed value xored with itself shifted right by 33, masked to
 * a non-negative int. Removal by key walks the whole table and leaves markers that the next rehash
 * discards; the iterator, the reading constructor and writeTo all work on the same slot array.
 */
public class IntPairSet
{

    /**
     * One shared iterator that walks the slots in array order, reading the array through slotsOf
     * at each step.
     */
    public final IntPairIterator iterator;
    private final static int[] CAPACITIES = new int[]
    {
        5, 11, 17, 37, 67, 131, 257, 521, 1031, 2053, 4099, 8209,
        16411, 32771, 65537, 131101, 262147, 524309, 1048583, 2097169,
        4194319, 8388617, 16777259, 33554467, 67108879, 134217757,
        268435459, 536870923, 1073741827, 2147383649
    };

    private long[] slots;
    /**
     * Slot array dropped by the last same-size rehash, cleared and reused by the next rehash at
     * that length.
     */
    private long [] oldSlots;

    private int usedSlots;
    private int size;
    private int capacityIndex;

    public IntPairSet ()
    {
        iterator = new IntPairIterator ()
        {
            private int index;
            private int key;
            private int value;
            private final IntPairSet owner;

            {
                owner = IntPairSet . this;
                index = 0;
            }

            public void reset ()
            {
                index = 0;
            }

            public boolean advance ()
            {
                long slot;
                for (;;)
                {
                    // The index only grows, so reset must be called before another pass; empty and
                    // removed slots are skipped.
                    if (index >= IntPairSet . slotsOf (owner) . length) return false;
                    slot = IntPairSet . slotsOf (owner) [index];
                    index ++;
                    if (slot != 0 && slot != Long . MIN_VALUE)
                    {
                        if (slot == Long . MAX_VALUE) slot = 0;
                        // The arithmetic shift recovers the key with its sign, and the int cast
                        // keeps the low 32 bits as the value: slot 0x00000001FFFFFFFF gives key 1
                        // and value -1.
                        key = (int) (slot >> 32);
                        value = (int) (slot & -1);
                        return true;
                    }
                }
            }

            public int key ()
            {
                return key;
            }

            public int value ()
            {
                return value;
            }

        };

        capacityIndex = 0;
        slots = new long [CAPACITIES [capacityIndex]];
        usedSlots = 0;
        size = 0;
    }


    public IntPairSet (InflatingFileInput in) throws java.io .IOException
    {
        iterator = new IntPairIterator ()
        {
            private int index;
            private int key;
            private int value;

            private final IntPairSet owner;

            {
                owner = IntPairSet . this;
                index = 0;
            }

            public void reset ()
            {
                index = 0;
            }

            public boolean advance ()
            {
                for (;;)
                {
                    if (index >= IntPairSet . slotsOf (owner) . length) return false;
                    long slot = IntPairSet . slotsOf (owner) [index];
                    index ++;
                    if (slot != 0 && slot != Long . MIN_VALUE)
                    {
                        if (slot == Long . MAX_VALUE) slot = 0;
                        key = (int) (slot >> 32);
                        value = (int) (slot & -1);
                        return true;
                    }
                }
            }

            public int key ()
            {
                return key;
            }

            public int value ()
            {
                return value;
            }

        };

        size = in . readInt ();
        usedSlots = in . readInt ();
        capacityIndex = in . readInt ();
        slots = new long [CAPACITIES [capacityIndex]];
        for (int i = 0; i < slots.length; i ++)
        {
            slots [i] = in . readLong ();
        }
    }


    public void writeTo (DeflatingDataWriter out) throws java.io .IOException
    {
        out . writeInt (size);
        out . writeInt (usedSlots);
        out . writeInt (capacityIndex);
        for (int i = 0; i < slots.length; i ++)
        {
            out . writeLong (slots [i]);
        }
    }


    public void clear ()
    {
        if (usedSlots > 0)
        {
            for (int i = 0; i < slots.length; i ++)
            {
                slots [i] = 0;
            }
            usedSlots = 0;
            size = 0;
        }
    }


    public void  add (int key, int value)
    {
        // The mask stops sign extension of the value; without it, value -1 would set every bit of
        // the high half and wipe out the key. Key 1 with value -1 packs to 0x00000001FFFFFFFF.
        long slot = (((long) key) << 32L) | (value & 0xFFFFFFFFL);
        if (slot == 0)
        {
            /* The pair (0, 0) encodes to 0, which marks an empty slot, so
             * store Long.MAX_VALUE in its place.
             */
            slot = Long . MAX_VALUE;
        }
        // The xor folds the key bits down into the low half, since the int cast alone would keep
        // only the value bits and pairs sharing a value would all start at the same slot.
        int index = (((int) (slot ^ (slot >> 33))) & 0x7FFFFFFF) % slots . length;
        int step = (((int) (slot ^ (slot >> 33))) & 0x7FFFFFFF) % (slots . length - 2) + 1;
        for (;;)
        {
            long k = slots [index];
            if (k == 0)
            {
                break;
            }
            // A pair that is already present leaves the set unchanged.
            if (k == slot)
            {
                return;
            }
            index = (index + step) % slots . length;
        }
        slots [ index ] = slot;
        size ++;
        usedSlots ++;
        // usedSlots counts removed markers too, so rehash may rebuild at the same length just to
        // clear them out.
        if (usedSlots * 2 > slots . length)
        {
            rehash ();
        }
    }


    /**
     * Checks every slot instead of probing, because the probe position also depends on the value;
     * matching pairs become removed markers and usedSlots is left as it is.
     */
    public void  removeByKey (int key)
    {
        for (int i = 0; i < slots . length; i ++)
        {
            long slot = slots [i];
            if (slot == 0 || slot == Long . MIN_VALUE) continue;
            // Decodes the (0, 0) pair so its key reads as 0 rather than the high half of
            // Long.MAX_VALUE.
            if (slot == Long . MAX_VALUE) slot = 0;
            int k = (int) (slot >> 32);
            if (k == key)
            {
                slots [i] = Long . MIN_VALUE;
                size --;
            }
        }
    }


    /**
     * Same whole-table walk as removeByKey, removing each pair whose key the given set contains.
     */
    public void  removeMatching (IntHashSet set)
    {
        for (int i = 0; i < slots . length; i ++)
        {
            long slot = slots [i];
            if (slot == 0 || slot == Long . MIN_VALUE) continue;
            if (slot == Long . MAX_VALUE) slot = 0;
            int k = (int) (slot >> 32);
            if (set . contains (k))
            {
                slots [i] = Long . MIN_VALUE;
                size --;
            }
        }
    }


    public boolean contains (int key, int value)
    {
        long slot = (long) key << 32L | (value & 0xFFFFFFFFL);
        if (slot == 0)
        {
            slot = Long . MAX_VALUE;
        }
        int index = (((int) (slot ^ (slot >> 33))) & 0x7FFFFFFF) % slots . length;
        int step = (((int) (slot ^ (slot >> 33))) & 0x7FFFFFFF) % (slots . length - 2) + 1;
        long k = slots [index];
        // Follows the probe sequence until it meets the packed pair or an empty slot; removed
        // markers are stepped over.
        while (k != slot)
        {
            if (k == 0)
            {
                return false;
            }
            index = (index + step) % slots . length;
            k = slots [index];
        }
        return true;
    }


    private void rehash ()
    {
        long[] newSlots;
        // Grows only when live pairs exceed half the slots; otherwise it rebuilds at the current
        // length, reusing the array kept from the previous same-length rebuild when the lengths
        // match.
        if (size * 2 > slots.length)
        {
            capacityIndex ++;
            oldSlots = null;
            newSlots = new long [CAPACITIES [capacityIndex]];

        }
        else
        {
            if (oldSlots != null && oldSlots . length == slots . length)
            {
                newSlots = oldSlots;
                for (int i = 0; i < newSlots . length; i ++)
                {
                    newSlots [i] = 0;
                }
                oldSlots = slots;
            }
            else
            {
                oldSlots = slots;
                newSlots = new long [CAPACITIES [capacityIndex]];
            }

        }
        int used = 0;

        for (int i = 0; i < slots . length; i ++)
        {
            long slot = slots [i];
            // Empty and removed slots are left behind, so usedSlots ends up equal to the live
            // count; Long.MAX_VALUE is rehashed in the form in which it is stored.
            if (slot == 0 || slot == Long . MIN_VALUE) continue;

            int index = (((int) (slot ^ (slot >> 33))) & 0x7FFFFFFF) % newSlots.length;
            int step = (((int) (slot ^ (slot >> 33))) & 0x7FFFFFFF) % (newSlots . length - 2) + 1;
            for (;;)
            {
                long k = newSlots [ index];
                if (k == 0)
                {
                    break;
                }
                index = (index + step) % newSlots . length;
            }
            newSlots [index] = slot;
            used ++;
        }
        slots = newSlots;
        usedSlots = used;
    }


    public String toString ()
    {
        String s = "{";
        for (int i = 0; i < slots . length; i ++)
        {
            long slot = slots [i];
            if (slot == 0 || slot == Long . MIN_VALUE) continue;
            if (slot == Long . MAX_VALUE) slot = 0;
            s = new StringBuffer ( ) . append( s ) . append( new StringBuffer ( ) . append( new StringBuffer ( ) . append( new StringBuffer ( ) . append( (int ) (slot >> 32) ) . append( " - " ) . toString ( ) ) . append( (int ) (slot & -1) ) . toString ( ) ) . append( ", " ) . toString ( ) ) . toString ( );
        }
        s = new StringBuffer ( ) . append( s ) . append( "}" ) . toString ( );
        return s;
    }


    public static long[] slotsOf (IntPairSet s)
    {
        return s . slots;
    }


}
