/**
 * Stores int keys mapped to int values in one open-addressed table where a key may hold several
 * values: add keeps each distinct pair, and replace first drops every entry of the key. Keys and
 * values sit in parallel arrays probed by double hashing, where the start slot is the key modulo
 * the table length and the step is the key modulo the length minus two, plus one. Key 0 is stored
 * as Integer.MAX_VALUE, 0 marks an empty slot and Integer.MIN_VALUE a removed one. The collided
 * array, created when a key first gets a second value, flags later entries of a key so the shared
 * iterator can group entries by key. writeTo and the stream constructor use the same field order.
 */
public class IntIntMap
{
    /**
     * One iterator object per map, so two scans at once would share its position; it reads the
     * arrays through the static accessors at every step, so it follows the arrays that rehash puts
     * in place.
     */
    public final IntIntIterator iterator;
    /**
     * Table lengths in growth order; capacityIndex selects the current one, and rehash moves to
     * the next one when live entries fill more than half the slots.
     */
    private final static int[] CAPACITIES = new int[]
    {
        5, 11, 17, 37, 67, 131, 257, 521, 1031, 2053, 4099, 8209,
        16411, 32771, 65537, 131101, 262147, 524309, 1048583, 2097169,
        4194319, 8388617, 16777259, 33554467, 67108879, 134217757,
        268435459, 536870923, 1073741827, 2147383649
    };

    private int[] keys;
    /**
     * oldKeys, oldValues and oldCollided hold the arrays replaced by the previous same-size
     * rehash, so the next same-size rehash can clear and reuse them instead of allocating.
     */
    private int oldKeys [];
    private int[] values;  
    private int oldValues [];  
    /**
     * Null until add first stores a second value for a key; once created it has the same length as
     * keys and stays non-null, since clear only resets its flags and rehash always builds a new
     * flag array when one exists.
     */
    private boolean [] collided;
    private boolean [] oldCollided;
    /**
     * Counts non-empty slots, removed markers included, and drives the resize test in add, while
     * size counts only live entries and decides whether rehash grows the table.
     */
    private int usedSlots;
    private int size;
    private int capacityIndex;

    public IntIntMap()
    {
        iterator = new IntIntIterator ()
        {
            private int index;
            // step selects the mode: -1 scans every slot in order, 0 scans grouped by key using
            // probe and probeStep, and a positive value follows one key's probe sequence after
            // start.
            private int step;
            private int probe;
            private int probeStep;
            private int key;
            private int value;
            private int target;
            private final IntIntMap owner;
            
            {
                owner = IntIntMap . this;
                
                // collided is still null here in both constructors, because the arrays are
                // assigned after the iterator, so a new iterator starts in the plain scan; reset
                // picks the grouped scan once collisions exist.
                if (IntIntMap . collidedOf (owner) == null)
                {
                    index = 0;
                    step = -1;
                }
                else
                {
                    index = 0;
                    step = 0;
                    probeStep = 0;
                }
            }
            
            public void reset ()
            {
                if (IntIntMap . collidedOf (owner) == null)
                {
                    index = 0;
                    step = -1;
                }
                else
                {
                    index = 0;
                    step = 0;
                    probeStep = 0;
                }
            }
            
            // Switches to lookup of one key. step is at least 1, so advance() takes the last branch
            // until it meets an empty slot. Example with 5 slots and key 7: index 7 % 5 = 2, step
            // 7 % 3 + 1 = 2, probing 2, 4, 1, 3, 0.
            public void start (int key)
            {
                // Key 0 is looked up as Integer.MAX_VALUE, the form in which add stores it.
                if (key == 0)
                {
                 key = Integer . MAX_VALUE;
                }
                target = key;
                step = (key & 0x7FFFFFFF) % (IntIntMap . keysOf (owner) . length - 2) + 1;
                index = (key & 0x7FFFFFFF) % IntIntMap . keysOf (owner) . length;
            }
            
            public boolean advance ()
            {
                if (step == 0)
                {
                    // probeStep 0 means no key is being followed, so the loop looks for the next
                    // slot that holds an unflagged entry, skipping collided, empty and removed
                    // slots.
                    if (probeStep == 0)
                    {
                        while (index < IntIntMap . keysOf (owner) . length)
                        {
                            key = IntIntMap . keysOf (owner) [index];
                            if (IntIntMap . collidedOf (owner) [index] || key == 0 || key == Integer . MIN_VALUE)
                            {
                                index ++;
                            }
                            else
                            {
                                // Sets up a walk of that key's whole probe sequence from its start
                                // slot; index moves past the found slot, so the outer scan resumes
                                // after it once the key is done.
                                probeStep = (key & 0x7FFFFFFF) % (IntIntMap . keysOf (owner) . length - 2) + 1;
                                probe = (key & 0x7FFFFFFF) % IntIntMap . keysOf (owner) . length;
                                target = key;
                                index ++;
                                // The recursive call takes the probe branch, which returns the
                                // first slot along the sequence that matches the key.
                                return advance ();
                            }
                        }
                    }
                    else
                    {
                        for (;;)
                        {
                            key = IntIntMap . keysOf (owner) [probe];
                            // An empty slot ends the key's sequence; clearing probeStep sends the
                            // recursive call back to the outer scan.
                            if (key == 0)
                            {
                                probeStep = 0;
                                return advance ();
                            }
                            if (key == target)
                            {
                                if (key == Integer . MAX_VALUE) key = 0;
                                value = IntIntMap . valuesOf (owner) [probe];
                                // probe moves on before returning so the next call continues along
                                // the sequence; every entry of the key, flagged or not, is
                                // returned here, and removed slots are passed over because
                                // Integer.MIN_VALUE never equals a target taken from a live slot.
                                probe = (probe + probeStep) % IntIntMap . keysOf (owner) . length;
                                return true;
                            }
                            probe = (probe + probeStep) % IntIntMap . keysOf (owner) . length;
                        }
                    }
                }
                else if (step == - 1)
                {
                    // Plain scan, used while no collisions exist: returns, in array order, each
                    // slot that is neither empty nor removed.
                    while (index < IntIntMap . keysOf (owner) . length)
                    {
                        key = IntIntMap . keysOf (owner) [index];
                        if (key == 0 || key == Integer . MIN_VALUE)
                        {
                            index ++;
                        }
                        else
                        {
                            // Turns the stored Integer.MAX_VALUE back into the caller's key 0.
                            if (key == Integer . MAX_VALUE) key = 0;
                            value = IntIntMap . valuesOf (owner) [index];
                            index ++;
                            return true;
                        }
                    }
                }
                else
                {
                    // Lookup after start: an empty slot means the target has no further entries,
                    // while removed slots and other keys' slots are stepped over.
                    for (;;)
                    {
                        key = IntIntMap . keysOf (owner) [index];
                        if (key == 0) return false;
                        if (key == target)
                        {
                            if (key == Integer . MAX_VALUE) key = 0;
                            value = IntIntMap . valuesOf (owner) [index];
                            index = (index + step) % IntIntMap . keysOf (owner) . length;
                            return true;
                        }
                        index = (index + step) % IntIntMap . keysOf (owner) . length;
                    }
                } 
                return false;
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
        keys = new int [CAPACITIES [capacityIndex]];
        values = new int [CAPACITIES [capacityIndex]];
        usedSlots = 0;
        size = 0;
    }


    public IntIntMap (InflatingFileInput in) throws java.io.IOException
    {
        // Same iterator as in the no-argument constructor; it is created before the arrays are
        // read from the stream, so it too starts in the plain scan.
        iterator = new IntIntIterator ()
        {
            private int index;
            private int step;
            private int probe;
            private int probeStep;
            private int key;
            private int value;
            private int target;
            private final IntIntMap owner;
            
            {
                owner = IntIntMap . this;
                
                if (IntIntMap . collidedOf (owner) == null)
                {
                    index = 0;
                    step = -1;
                }
                else
                {
                    index = 0;
                    step = 0;
                    probeStep = 0;
                }
            }
            
            public void reset ()
            {
                if (IntIntMap . collidedOf (owner) == null)
                {
                    index = 0;
                    step = -1;
                }
                else
                {
                    index = 0;
                    step = 0;
                    probeStep = 0;
                }
            }
            
            public void start (int key)
            {
                if (key == 0)
                {
                    key = Integer . MAX_VALUE;
                }
                target = key;
                step = (key & 0x7FFFFFFF) % (IntIntMap . keysOf (owner) . length - 2) + 1;
                index = (key & 0x7FFFFFFF) % IntIntMap . keysOf (owner) . length;
            }
            
            public boolean advance ()
            {
                if (step == 0)
                {
                    if (probeStep == 0)
                    {
                        while (index < IntIntMap . keysOf (owner) . length)
                        {
                            key = IntIntMap . keysOf (owner) [index];
                            if (IntIntMap . collidedOf (owner) [index] || key == 0 || key == Integer . MIN_VALUE)
                            {
                                index ++;
                            }
                            else
                            {
                                probeStep = (key & 0x7FFFFFFF) % (IntIntMap . keysOf (owner) . length - 2) + 1;
                                probe = (key & 0x7FFFFFFF) % IntIntMap . keysOf (owner) . length;
                                target = key;
                                index ++;
                                return advance ();
                            }
                        }
                    }
                    else
                    {
                        for (;;)
                        {
                            key = IntIntMap . keysOf (owner) [probe];
                            if (key == 0)
                            {
                                probeStep = 0;
                                return advance ();
                            }
                            if (key == target)
                            {
                                if (key == Integer . MAX_VALUE) key = 0;
                                value = IntIntMap . valuesOf (owner) [probe];
                                probe = (probe + probeStep) % IntIntMap . keysOf (owner) . length;
                                return true;
                            }
                            probe = (probe + probeStep) % IntIntMap . keysOf (owner) . length;
                        }
                    }
                }
                else if (step == - 1)
                {
                    while (index < IntIntMap . keysOf (owner) . length)
                    {
                        key = IntIntMap . keysOf (owner) [index];
                        if (key == 0 || key == Integer . MIN_VALUE)
                        {
                            index ++;
                        }
                        else
                        {
                            if (key == Integer . MAX_VALUE) key = 0;
                            value = IntIntMap . valuesOf (owner) [index];
                            index ++;
                            return true;
                        }
                    }
                }
                else
                {
                    for (;;)
                    {
                        key = IntIntMap . keysOf (owner) [index];
                        if (key == 0) return false;
                        if (key == target)
                        {
                            if (key == Integer . MAX_VALUE) key = 0;
                            value = IntIntMap . valuesOf (owner) [index];
                            index = (index + step) % IntIntMap . keysOf (owner) . length;
                            return true;
                        }
                        index = (index + step) % IntIntMap . keysOf (owner) . length;
                    }
                } 
                return false;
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

        // Reads the fields in the order writeTo wrote them; capacityIndex must be a valid index
        // into CAPACITIES, and the key and value arrays then take exactly that many ints each.
        size = in . readInt ();
        usedSlots = in . readInt ();
        capacityIndex = in . readInt ();
        keys = new int [CAPACITIES [capacityIndex]];
        for (int i = 0; i < keys.length; i ++)
        {
            keys [i] = in . readInt ();
        }
        values = new int [CAPACITIES [capacityIndex]];
        for (int i = 0; i < values.length; i ++)
        {
            values [i] = in . readInt ();
        }
        // A false flag leaves collided null, as for a map that never stored two values under one
        // key.
        if (in . readBoolean ())
        {
            collided = new boolean [CAPACITIES [capacityIndex]];
            for (int i = 0; i < collided.length; i ++)
            {
                collided [i] = in . readBoolean ();
            }
        }
    }


    /**
     * Writes every slot, empty and removed ones included, so the restored table has the same
     * layout and probes the same way.
     */
    public void writeTo (DeflatingDataWriter out) throws java.io .IOException
    {
        out . writeInt (size);
        out . writeInt (usedSlots);
        out . writeInt (capacityIndex);
        for (int i = 0; i < keys.length; i ++)
        {
            out . writeInt (keys [i]);
        }
        for (int i = 0; i < values.length; i ++)
        {
            out . writeInt (values [i]);
        }
        out . writeBoolean (collided != null);
        if (collided != null)
        {
            for (int i = 0; i < collided.length; i ++)
            {
                out . writeBoolean (collided [i]);
            }
        }
    }


    public void clear ()
    {
        // Only keys and flags are reset; values in cleared slots stay as they are because an empty
        // key makes them unreachable, and the capacity is kept.
        if (usedSlots > 0)
        {
            for (int i = 0; i < keys.length; i ++)
            {
                keys [i] = 0;
            }
            if (collided != null)
            {
               for (int i = 0; i < collided.length; i ++)
               {
                   collided [i] = false;
               }
            }
            usedSlots = 0;
            size = 0;
        }
    }


    /**
     * Removes every entry for the key, then adds the given mapping.
     */
    public void  replace (int key, int value)
    {
        remove (key);
        add (key, value);
    }


    public void  add (int key, int value)
    {
        if (key == 0)
        {
            key = Integer . MAX_VALUE;
        }
        // Masking the sign bit keeps both remainders non-negative: key -7 becomes 0x7FFFFFF9 =
        // 2147483641, giving index 2147483641 % 5 = 1 and step 2147483641 % 3 + 1 = 2 in a 5-slot
        // table.
        int index = (key & 0x7FFFFFFF) % keys . length;
        int step = (key & 0x7FFFFFFF) % (keys . length - 2) + 1;
        boolean collision = false;
        // The probe runs to the first empty slot, so removed slots are not reused and a new entry
        // lands after every existing entry of its key on that sequence.
        for (;;)
        {
            int k = keys [index];
            if (k == 0)
            {
                break;
            }
            if (k == key)
            {
                // An identical pair already present makes the call a no-op; the same key with a
                // different value only marks the new entry as collided.
                if (values [index] == value) return;
                collision = true;
            }
            index = (index + step) % keys . length;
        }
        keys [ index ] = key;
        values [ index ] = value;
        if (collision)
        {
            if (collided == null)
            {
                collided = new boolean [keys . length];
            }
            collided [ index ] = true;
        }
        size ++;
        usedSlots ++;
        // usedSlots includes removed markers, so removals also push toward a rehash. With 5 slots
        // the third add gives 3 * 2 > 5 and rehashes, which grows to 11 slots when all three
        // entries are live.
        if (usedSlots * 2 > keys . length)
        {
            rehash ();
        }
    }


    public boolean containsEntry (int key, int value)
    {
        if (key == 0)
        {
            key = Integer . MAX_VALUE;
        }
        int index = (key & 0x7FFFFFFF) % keys . length;
        int step = (key & 0x7FFFFFFF) % (keys . length - 2) + 1;
        int k = keys [index];
        // Stops at the first slot whose key and value both match, stepping past other values of
        // the same key; an empty slot ends the search with false.
        while (k != key || values [index] != value)
        {
        	if (k == 0)
        	{
        		return false;
        	}
            index = (index + step) % keys . length;
            k = keys [index];
        }
        return true;
    }


    /**
     * Marks every entry of the key as removed by following its probe sequence to the first empty
     * slot; usedSlots stays the same because those slots are still non-empty, and the next rehash
     * drops them.
     */
    public void remove (int key)
    {
        if (key == 0)
        {
            key = Integer . MAX_VALUE;
        }
        int index = (key & 0x7FFFFFFF) % keys . length;
        int step = (key & 0x7FFFFFFF) % (keys . length - 2) + 1;
        for (;;)
        {
            int k = keys [ index];
            if (k == 0)
            {
                break;
            }
            if (k == key)
            {
                // Integer.MIN_VALUE marks a removed entry so probing goes on past it
                keys [index] = Integer . MIN_VALUE;
                size --;
            }
            index = (index + step) % keys . length;
        }
    }


    public boolean containsKey (int key)
    {
        if (key == 0)
        {
            key = Integer . MAX_VALUE;
        }
        int step = (key & 0x7FFFFFFF) % (keys . length - 2) + 1;
        int index = (key & 0x7FFFFFFF) % keys . length;
        // Returns true at the first slot holding the key, whatever its value; removed markers are
        // stepped over, never matched.
        for (;;)
        {
            int k = keys [index];
            if (k == 0)
            {
                return false;
            }
            if (k == key)
            {
                return true;
            }
            index = (index + step) % keys . length;
        }
    }


    /**
     * Rebuilds the table without removed markers, moving to the next capacity only when live
     * entries exceed half the slots. Example: 11 slots with 6 used but 3 live gives 3 * 2 = 6, not
     * above 11, so the table is rebuilt at 11 slots.
     */
    private void rehash ()
    {
        int [] newKeys;
        int [] newValues;
        boolean [] newCollided;

        if (size * 2 > keys . length)
        {
            capacityIndex ++;
            oldKeys = null;
            oldValues = null;
            oldCollided = null;
            newKeys = new int [CAPACITIES [capacityIndex]];
            newValues = new int [CAPACITIES [capacityIndex]];
            if (collided != null)
            {
                newCollided = new boolean [CAPACITIES [capacityIndex]];
            }
            else
            {
                newCollided = null;
            }
        }
        else
        {
            // Same-size rebuilds alternate between two sets of arrays: the set left by the
            // previous rebuild is cleared and filled, and the current set is kept as the old one
            // for next time.
            if (oldKeys != null && oldKeys . length == keys . length)
            {
                newKeys = oldKeys;
                for (int i = 0; i < newKeys . length; i ++)
                {
                    newKeys [i] = 0;
                }
                if (oldCollided != null)
                {
                    newCollided = oldCollided;
                    for (int i = 0; i < newCollided . length; i ++)
                    {
                        newCollided [i] = false;
                    }
                }
                else if (collided != null)
                {
                    newCollided = new boolean [keys . length];
                }
                else
                {
                    newCollided = null;
                }
                // newValues needs no clearing, because only slots whose keys are written below are
                // ever read.
                newValues = oldValues;
                oldKeys = keys;
                oldValues = values;
                oldCollided = collided;
            }
            else
            {
                oldKeys = keys;
                oldValues = values;
                oldCollided = collided;
                newKeys = new int [CAPACITIES [capacityIndex]];
                newValues = new int [CAPACITIES [capacityIndex]];
                if (collided != null)
                {
                    newCollided = new boolean [CAPACITIES [capacityIndex]];
                }
                else
                {
                    newCollided = null;
                }
            }
        }
        int used = 0;
        // Without collisions, each live entry is reinserted at the first empty slot of its probe
        // sequence in the new table.
        if (collided == null)
        {
            for (int i = 0; i < keys . length; i ++)
            {
                int key = keys [i];
                if (key == 0 || key == Integer . MIN_VALUE) continue;

                int step = (key & 0x7FFFFFFF) % (newKeys . length - 2) + 1;
                int index = (key & 0x7FFFFFFF) % newKeys . length;
                for (;;)
                {
                    int k = newKeys [ index];
                    if (k == 0)
                    {
                        break;
                    }
                    index = (index + step) % newKeys . length;
                }
                newKeys [index] = key;
                newValues [index] = values [ i];
                used ++;
            }
        }
        else
        {
            for (int i = 0; i < keys . length; i ++)
            {
                int key = keys [i];
                if (key == 0 || key == Integer . MIN_VALUE) continue;

                int step = (key & 0x7FFFFFFF) % (newKeys . length - 2) + 1;
                int index = (key & 0x7FFFFFFF) % newKeys . length;
                // Flagged entries are skipped here; the walk below, which starts from an unflagged
                // entry of the same key, moves them.
                if (collided [i])
                {
                    continue;
                }
                for (;;)
                {
                    int k = newKeys [ index];
                    if (k == 0)
                    {
                        break;
                    }
                    index = (index + step) % newKeys . length;
                }
                newKeys [index] = key;
                newValues [index] = values [ i];
                used ++;

                // Move the further entries of the same key right after the first one
                int s = (key & 0x7FFFFFFF) % (keys . length - 2) + 1;
                // This walk uses the old table's start slot and step, because the key's other
                // entries still sit in the old arrays.
                int j = (key & 0x7FFFFFFF) % keys . length;
                for (;;)
                {
                    int k = keys [ j];
                    if (k == 0)
                    {
                        break;
                    }
                    // Each other live slot of the key on the old probe sequence goes into the next
                    // empty slot after the entry just placed in the new sequence and is flagged,
                    // so the grouped scan still returns the key's entries together.
                    if (k == key && j != i)
                    {
                        for (;;)
                        {
                            k = newKeys [ index];
                            if (k == 0)
                            {
                                break;
                            }
                            index = (index + step) % newKeys . length;
                        }
                        newKeys [index] = key;
                        newValues [index] = values [ j];
                        newCollided [index] = true;
                        used ++;
                    }
                    j = (j + s) % keys . length;
                }
            }
        }
        // The fields switch only here, so the loops above read the old arrays throughout;
        // usedSlots drops to the number of live entries copied.
        collided = newCollided;
        keys = newKeys;
        values = newValues;
        usedSlots = used;
    }


    public String toString ()
    {
        String s = "{";
        for (int i = 0; i < keys . length; i ++)
        {
            int key = keys [i];
            if (key == 0 || key == Integer . MIN_VALUE) continue;
            int value = values [i];
            // Integer.MAX_VALUE is printed as key 0, the key it was stored for.
            if (key == Integer . MAX_VALUE)
            {
                s = new StringBuffer ( ) . append( s ) . append( new StringBuffer ( ) . append( new StringBuffer ( ) . append( new StringBuffer ( ) . append( "0->" ) . toString ( ) ) . append( value ) . toString ( ) ) . append( ", " ) . toString ( ) ) . toString ( );
            }
            else
            {
                s = new StringBuffer ( ) . append( s ) . append( new StringBuffer ( ) . append( new StringBuffer ( ) . append( new StringBuffer ( ) . append( key ) . append( "->" ) . toString ( ) ) . append( value ) . toString ( ) ) . append( ", " ) . toString ( ) ) . toString ( );
            }
        }
        s = new StringBuffer ( ) . append( s ) . append( "}" ) . toString ( );
        return s;
    }


    /**
     * keysOf, collidedOf and valuesOf hand out the current arrays; a caller that keeps the result
     * across an add may hold an array that rehash has since replaced.
     */
    public static int[] keysOf (IntIntMap m)
    {
        return m . keys;
    }


    public static boolean [] collidedOf (IntIntMap m)
    {
        return m . collided;
    }


    public static int [] valuesOf (IntIntMap m)
    {
        return m . values;
    }


}
