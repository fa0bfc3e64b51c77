/*Open-addressing hash map from long keys to int values.
 */
public class LongIntMap
{
    /**
     * Starts at the smallest size, 5 cells.
     */
    public LongIntMap()
    {
        this.keys = new long [LongIntMap.primeSizes[sizeIndex]];
        this.values = new int [LongIntMap.primeSizes[sizeIndex]];
        this.occupied = 0;
        this.size = 0;
    }
    
    /*Resets the table for new capacity.
     */
    public void resetWithCapacity(int newCapacity)
    {
        // A table that was never written is left as it is unless it is too small.
        if (this.occupied > 0 || this.keys.length < 2*newCapacity)
        {
            // Reallocates at the smallest prime of at least 2*newCapacity when the table is
            // shorter. For a length of 131 and a capacity of 40, 80 is needed, so 131 is kept.
            if (this.keys.length < 2*newCapacity)
            {
                // the table is too small: grow it to the
                // smallest size at least twice the capacity
                
                this.sizeIndex = 0;
                while (LongIntMap.primeSizes[this.sizeIndex] < 2*newCapacity)
                    sizeIndex++;
                this.keys = new long [LongIntMap.primeSizes[sizeIndex]];
                this.values = new int [LongIntMap.primeSizes[sizeIndex]];
            }
            else    // keep the existing table, just clear the keys
            {
                // Values are left in place because a key of 0 already marks the cell empty.
                // sizeIndex is unchanged.
                for(int i=0; i<this.keys.length; i++)
                    this.keys[i] = 0;
            }
            this.occupied = 0;
            this.size = 0;
        }
    }
        
    /**
     * The two ints form one long key. For a non-negative key2, (1, 2) becomes 0x100000002.
     */
    public void putPair(int key1, int key2, int value)
    {
        // join key1 and key2, each having 32 bits 
        // into long, having 64 bits
        long key = (long)key1 << 32;
        key |= key2 & 0xFFFFFFFFL;
        
        this.put(key, value);
    }
    
    /**
     * Uses double hashing. The table length is prime and the step lies in 1..length-2, so a probe
     * can reach every cell. A key of 0 is stored as Long.MAX_VALUE.
     */
    public void put(long key, int value)
    {
        if (key == 0)    // 0 is predefined value of empty
            key = Long.MAX_VALUE;

        // Mixes the high bits into the low ones and clears the sign bit so the index is not
        // negative. With key 5 and length 11, index is 5 and step is 5 % 9 + 1 = 6.
        int index = (int)((key >> 33) ^ (key)) & 0x7FFFFFFF;
        index %= this.keys.length;
        int step = (int)((key >> 33) ^ (key)) & 0x7FFFFFFF;
        step %= (this.keys.length-2);
        step += 1;

        int firstUnused = -1;
        long indexKey = this.keys[index];
        // Ends at an empty cell. One always exists because occupied, which counts deleted cells
        // too, stays at most half the length.
        while(indexKey != 0)
        {
            // The old cell becomes deleted and probing goes on. The new pair is then written at a
            // deleted cell passed earlier, or at the empty cell that ends the probe.
            if (indexKey == key)
            {
                if (this.values[index] == value)
                    return; // such key and value is already in the map
                else
                {
                    this.keys[index] = Long.MIN_VALUE;
                    this.size--;
                }
            }
            else if (indexKey == Long.MIN_VALUE)    // Long.MIN_VALUE is predefined value of deleted
            {
                // Holds the last deleted cell passed, not the first.
                firstUnused = index;
            }
            
            index += step;
            index %= this.keys.length;
            indexKey = this.keys[index];
        }
        
        if (firstUnused != -1)   // we have already passed a deleted cell
            index = firstUnused;    // reuse it
        this.keys[index] = key;
        this.values[index] = value;
        this.size++;
        // A reused deleted cell was already counted in occupied.
        if (firstUnused == -1)
            this.occupied++;
            
        // With length 5, the third new cell makes occupied 3, and 6 > 5 triggers a rehash.
        if (this.occupied*2 > this.keys.length)
            this.rehash();
    }
    
    public boolean containsPair(int key1, int key2)
    {
        // join key1 and key2, each having 32 bits 
        // into long, having 64 bits
        long key = (long)key1 << 32;
        key |= key2 & 0xFFFFFFFFL;
        
        return this.containsKey(key);
    }
    
    /**
     * Deleted cells are stepped over. Only an empty cell ends the search.
     */
    public boolean containsKey(long key)
    {
        if (key == 0)    // 0 is predefined value of empty
            key = Long.MAX_VALUE;

        int index = (int)((key >> 33) ^ (key)) & 0x7FFFFFFF;
        index %= this.keys.length;
        int step = (int)((key >> 33) ^ (key)) & 0x7FFFFFFF;
        step %= (this.keys.length-2);
        step += 1;

        long indexKey = this.keys[index];
        while(indexKey != key)
        {
            if (indexKey == 0)  // not found
                return false;

            index += step;
            index %= this.keys.length;
            indexKey = this.keys[index];
        }
        
        return true;
    }
    
    public int getPair(int key1, int key2)
    {
        // join key1 and key2, each having 32 bits 
        // into long, having 64 bits
        long key = (long)key1 << 32;
        key |= key2 & 0xFFFFFFFFL;
        
        return this.getValue(key);
    }
    
    /**
     * Returns -1 when the key is absent, so a stored -1 needs containsKey to tell the two apart.
     */
    public int getValue(long key)
    {
        if (key == 0)    // 0 is predefined value of empty
            key = Long.MAX_VALUE;

        int index = (int)((key >> 33) ^ (key)) & 0x7FFFFFFF;
        index %= this.keys.length;
        int step = (int)((key >> 33) ^ (key)) & 0x7FFFFFFF;
        step %= (this.keys.length-2);
        step += 1;

        long indexKey = this.keys[index];
        while(indexKey != key)
        {
            if (indexKey == 0)  // not found
                return -1;

            index += step;
            index %= this.keys.length;
            indexKey = this.keys[index];
        }
        
        return this.values[index];
    }
    
    /**
     * Afterwards occupied equals the live count, because deleted cells are not copied.
     */
    private void rehash()
    {
        // grow the table if it holds many live entries,
        // otherwise rebuild it at the same size to drop deleted cells
        
        long [] newKeys;
        int [] newValues;

        if (this.size*2 > this.keys.length) // we have to get memory
        {
            // The spare arrays no longer match the new size, so they are dropped.
            this.sizeIndex++;
            this.oldKeys = null;
            this.oldValues = null;
            newKeys = new long [LongIntMap.primeSizes[sizeIndex]];
            newValues = new int [LongIntMap.primeSizes[sizeIndex]];
        }
        else if (this.oldKeys != null && this.oldKeys.length == this.keys.length)
        {
            // use old arrays
            newKeys = this.oldKeys;
            // clear the reused keys
            for (int i=0; i<newKeys.length; i++)
                newKeys[i] = 0;
            newValues = this.oldValues;
            
            // The current arrays become the spare pair for the next rebuild at this size.
            this.oldKeys = this.keys;
            this.oldValues = this.values;
        }
        else
        {
            this.oldKeys = this.keys;
            this.oldValues = this.values;
            newKeys = new long [LongIntMap.primeSizes[sizeIndex]];
            newValues = new int [LongIntMap.primeSizes[sizeIndex]];
        }
        
        // rehash all the values into the new arrays
        int oldOccupied = 0;
        // Reads from the current arrays. They are swapped out only at the end.
        for(int i=0; i<this.keys.length; i++)
        {
            if (this.keys[i] == 0) // 0 is value of empty cell
                continue;
            if (this.keys[i] == Long.MIN_VALUE)  // Long.MIN_VALUE is value of deleted cell 
                continue;
            oldOccupied++;

            long key = this.keys[i];  
                        
            int index = (int)((key >> 33) ^ (key)) & 0x7FFFFFFF;
            index %= newKeys.length;
            int step = (int)((key >> 33) ^ (key)) & 0x7FFFFFFF;
            step %= (newKeys.length-2);
            step += 1;

            // The new arrays hold no deleted cells, so the first empty cell in the probe is taken.
            while (newKeys[index] != 0)   // There should be no old values
            {
                index += step;
                index %= newKeys.length;
            }
            newKeys[index] = key;
            newValues[index] = this.values[i];
        }

        this.keys = newKeys;
        this.values = newValues;
        this.occupied = oldOccupied;
    }
    
    public String toString()
    {
        String answer = "{";
        for (int i=0; i<this.keys.length; i++)
        {
            if (this.keys[i] == 0)
                continue;
            if (this.keys[i] == Long.MIN_VALUE)
                continue;
            int value = this.values[i];
            // put stores key 0 as Long.MAX_VALUE, so that key is printed as 0. Entries appear in
            // table order.
            if (this.keys[i] == Long.MAX_VALUE)
                answer += "0->" + value + ", ";
            else
                answer +=  this.keys[i] + "->" + value + ", ";
        }
        answer += "}";
        return answer;        
    }
    
    /*Prime table sizes, roughly doubling.
     */
    private static final int [] primeSizes = {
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
    
    public final Object placeholder = 
    new Object()
    {
        private int first;
        private int second;
        
        {
            first = 0;
            second = 0;
        }
    }
    ;
   
    /*Keys array
     */
    private long [] keys = null;

    /*Previous keys array, kept for reuse on rehash
     */
    private long [] oldKeys = null;
    
    /*Values array, parallel to keys
     */
    private int [] values = null;
    
    /*Previous values array, kept for reuse on rehash
     */
    private int [] oldValues = null;
    
    /*Number of used cells, including deleted ones.
     */
    private int occupied;
    
    /*Number of live entries.
     */
    private int size;

    /*Index into primeSizes.
     */
    private int sizeIndex = 0;
}
