import java.io.IOException;

/**
 * This class implements a multi-map that maps integers to integers.
 */
public class IntIntMultiMap
{
	// fields
	/**
	 * Iterates over all entries, or, after find(key), over the entries with that key.
	 */
	public final EntryIterator iterator = new EntryIterator()
	{
		// This iterator is the one shared instance for the map, so a find or reset by one caller
		// moves the position for every other caller.
		private int pos = 0;
		// A step of 0 means a full walk over all slots. Any other value is the probe stride of the
		// key given to find.
		private int step = 0;
		private int key;
		private int value;
		private int searchKey;

		public void reset()
		{
			pos = 0;
			step = 0;
		}

		public void find(int k)
		{
			// Key 0 is looked up in its stored form, Integer.MAX_VALUE.
			if (k==0) k = Integer.MAX_VALUE;
			searchKey = k;
			// The mask clears the sign bit so the remainder is never negative. The stride lies in
			// 1..length-2, so it is never 0. With a prime length it visits every slot: length 5
			// and key 7 give start 2 and stride 2, so the order is 2,4,1,3,0.
			step = ((k & 0x7fffffff) % (keys.length-2)) + 1; // direction in which to search for element
			pos = (k & 0x7fffffff) % keys.length;
		}

		public boolean advance()
		{
			if (step == 0){
				// walk over all slots
				while (pos < keys.length){
					key = keys[pos];
					// Empty slots (0) and deleted slots (Integer.MIN_VALUE) are skipped.
					if (key != 0 && key != Integer.MIN_VALUE){
						if (key == Integer.MAX_VALUE) key = 0;
						value = values[pos];
						pos++;
						return true;
					}
					pos++;
				}
				return false;
			}
			// follow the probe sequence of the searched key
			while (true){
				key = keys[pos];
				if (key == 0)
					return false;
				if (key == searchKey){
					if (key == Integer.MAX_VALUE) key = 0;
					value = values[pos];
					// Advances before returning, so the next call goes on along the chain.
					pos = (pos+step) % keys.length;
					return true;
				}
				pos = (pos+step) % keys.length;
			}
		}

		public int getKey()
		{
			return key;
		}

		public int getValue()
		{
			return value;
		}
	};

	/**
	 * The keys of the entries in this map. The array has always the size of one of the
	 * prime numbers in primeCapacities and is initialized with 0. An empty slot holds 0,
	 * a deleted slot holds Integer.MIN_VALUE and the key 0 is stored as Integer.MAX_VALUE.
	 */
	private int[] keys;
	
	/**
	 * The values of the entries in this map. The length corresponds to the array of
	 * keys.
	 */
	private int[] values;

	/**
	 * The number of slots in use, including slots marked as deleted.
	 */
	private int occupied;
	
	/**
	 * The number of entries in this map.
	 */
	private int elementCount;
	
	/**
	 * The index in primeCapacities of the length of the keys-array.
	 */
	private int capacityIndex;
	
	/**
	 * The arrays of an earlier rehash, kept for reuse when rehashing at the same capacity.
	 */
	private int[] oldKeys;
	
	private int[] oldValues;

	/**
	 * The capacities of the table. Searching uses (key % length) as initial index, and it
	 * uses ((key % (length - 2)) + 1) for direction.
	 */
	private static final int[] primeCapacities = { 
	5, 11, 17,
	37, 67, 131, 257, 521, 1031, 2053, 4099,
	8209, 16411, 32771, 65537, 131101,
    262147, 524309, 1048583, 2097169, 4194319,
	8388617, 16777259, 33554467, 67108879,
	134217757, 268435459, 536870923, 1073741827,
	2147383649 };
	
	/**
	 * This is the live table, with 0 for empty, Integer.MIN_VALUE for deleted and
	 * Integer.MAX_VALUE for key 0. A rehash swaps in another array, so a held reference no longer
	 * follows the map.
	 */
	public static int[] getKeys(IntIntMultiMap m){
		return m.keys;
	}
	
	public static int[] getValues(IntIntMultiMap m){
		return m.values;
	}
	
	// constructor(s)
	/**
	 * Default constructor.
	 */
	public IntIntMultiMap()
	{
		// Starts with the smallest capacity, 5 slots.
		capacityIndex = 0;
		keys = new int[primeCapacities[capacityIndex]];
		values = new int[primeCapacities[capacityIndex]];
		occupied = 0;
		elementCount = 0;
	}

	/**
	 * Constructor that is able to read compressed.
	 */
	public IntIntMultiMap(InflatingFileInput in) throws IOException 
	{
		// Reads the layout that write produces: the entry count, the capacity index, then
		// key/value pairs. The table starts at the size it had when it was written.
		int size = in.readInt();
		capacityIndex = in.readInt();
		keys = new int[primeCapacities[capacityIndex]];
		values = new int[primeCapacities[capacityIndex]];
		occupied = 0;
		elementCount = 0;
		for (int i=0; i<size; i++){
			int k = in.readInt();
			int v = in.readInt();
			// Keys arrive in stored form, and Integer.MAX_VALUE passes through unchanged, so it
			// still means key 0.
			putUnique(k, v);
		}
	}
	
	/**
	 * Writes this map with compression.
	 */
	public void write(DeflatingDataWriter out) throws IOException
	{
		// The count comes first so the reader knows how many pairs follow. It must match the
		// number of live slots written below.
		out.writeInt(elementCount);
		out.writeInt(capacityIndex);
		for (int i=0; i<keys.length; i++){
			if (keys[i] != 0 && keys[i] != Integer.MIN_VALUE){
				// Key 0 goes out as Integer.MAX_VALUE, its stored form.
				out.writeInt(keys[i]);
				out.writeInt(values[i]);
			}
		}
	}
	
	/**
	 * Removes all elements from the map.
	 */
	public void clear()
	{
		// Only keys are reset: a 0 key marks a slot empty, so stale values are never read. The
		// capacity is not reduced.
		if (occupied > 0){
			for (int i=0; i<keys.length; i++)
				keys[i] = 0;
			occupied = 0;
			elementCount = 0;		
		}		
	}

	/**
	 * Copies all entries from other to this
	 */
	public void putAll(IntIntMultiMap other)
	{
		for (int i=0; i<other.keys.length; i++){
			int key = other.keys[i];
			int value = other.values[i];
			// A stored key 0 is turned back into 0 before putUnique encodes it again.
			if (key == Integer.MAX_VALUE){
				putUnique(0, value);
			} else if (key != 0 && key != Integer.MIN_VALUE){
				// putUnique keeps every value of a key and skips only exact pairs already present.
				putUnique(key, value);
			}
		}		
	}
	
	
	/**
	 * Puts key->value into the map. Entries with the same key but a different
	 * value are removed. If the same entry exists, nothing changes.
	 */
	public void put(int key, int value)
	{
		if (key==0) key = Integer.MAX_VALUE;
		int idx = ((key & 0x7fffffff) % keys.length);
		int step = ((key & 0x7fffffff) % (keys.length-2)) + 1; // direction in which to search for element
		int k = 0;
		
		// search for the next element which has to be filled with the value
		boolean overwrite = false;
		k = keys[idx];
		int pos = -1;
		// The whole chain up to an empty slot is walked, since one key may sit in several slots.
		// Every entry of the key with another value is marked deleted, even when the exact pair is
		// also found.
		while (k != 0){
			if (k == key){
				if (values[idx] == value){
					// the entry key->value already exists
					overwrite = true;
				} else {
					// overwrite an existing entry, as key->value2 is overwritten with key->value.
					// The element's key is now marked as deleted. It is later allowed to reclaim the
					// entry by another element.
					keys[idx] = Integer.MIN_VALUE;
					elementCount--;
				}
			} else if (k == Integer.MIN_VALUE){
				// Remembers the last deleted slot met. It lies on this key's chain before the
				// empty slot, so lookups from the start still reach the new entry.
				pos = idx;
			}
			idx = (idx+step) % keys.length;
			k = keys[idx];
		}
		
		if (!overwrite) {
			
			// store the entry, reusing a deleted slot if one was found
			if (pos != -1) idx = pos;
			keys[idx] = key;
			values[idx] = value;
			elementCount++;
			// Only a fresh empty slot raises occupied. Reusing a deleted slot does not.
			if (pos == -1) 
				occupied++;
			// Keeps at most half the slots in use. With length 5, the third used slot triggers a
			// rehash (6 > 5).
			if (occupied * 2 > keys.length)
				rehash();			
		}
	}

	/**
	 * Adds the entry key->value unless this exact entry already exists.
	 * Deleted slots are not reused.
	 * 
	 * A second put(k,v) has no effect. A different put(k,v2) adds another entry.
	 */
	public void putUnique(int key, int value)
	{
		if (key==0) key = Integer.MAX_VALUE;
		int idx = ((key & 0x7fffffff) % keys.length);
		int step = ((key & 0x7fffffff) % (keys.length-2)) + 1; // direction in which to search for element
		int k = 0;
		
		// search for the next element which has to be filled with the value
		k = keys[idx];
		// Deleted slots are passed over, not reused, so each insert takes a fresh empty slot and
		// raises occupied.
		while (k != 0){
			if (k == key){
				if (values[idx] == value){
					// an element with k->v was added prior to the call.
					// the original value is retained.
					return;
				}
			}
			idx = (idx+step) % keys.length;
			k = keys[idx];
		}
		
		// keys[idx] is free
		keys[idx] = key;
		values[idx] = value;
		elementCount++;
		occupied++;
		if (occupied * 2 > keys.length)
			rehash();			
	}
	
	/**
	 * Checks whether the map contains the given entry specified by key and value.
	 * 
	 * @return	true whether an entry with k->v exists. false otherwise.
	 */
	public boolean containsEntry(int k, int v)
	{
		if (k==0) k = Integer.MAX_VALUE;
		int idx = ((k & 0x7fffffff) % keys.length);
		int step = ((k & 0x7fffffff) % (keys.length-2)) + 1; // direction in which to search for element
		int elem = 0;

		// search for the next element
		elem = keys[idx];
		// Keeps going past a matching key, since the same key may be stored with several values.
		while (elem != 0){
			if (elem == k){
				if (values[idx] == v){
					return true;
				}
			}
			idx = (idx+step) % keys.length;
			elem = keys[idx];
		}
		// map does not contain k->v
		return false;
	}
	
	/**
	 * Removes all entries with the given key. If this key does not exist,
	 * then it does nothing.
	 */
	public void removeKey(int k)
	{
		if (k==0) k = Integer.MAX_VALUE;
		int idx = ((k & 0x7fffffff) % keys.length);
		int step = ((k & 0x7fffffff) % (keys.length-2)) + 1; // direction in which to search for element
		int keyAtIdx = 0;

		// search for the next element
		keyAtIdx = keys[idx];
		while (keyAtIdx != 0){	// we continue, because the key may occur more than once.
			if (keyAtIdx == k){ // remove key->v
				// mark as deleted, so the slot can be reclaimed.
				keys[idx] = Integer.MIN_VALUE;
				// The deleted slot still counts in occupied until the next rehash.
				elementCount--;
			}
			idx = (idx+step) % keys.length;
			keyAtIdx = keys[idx];
		}		
	}
	
	
	/**
	 * Checks whether the map contains the given key 
	 * 
	 * @return	true if an entry with key exists. false otherwise.
	 */
	public boolean containsKey(int key)
	{
		if (key==0) key = Integer.MAX_VALUE;
		
		int step = ((key & 0x7fffffff) % (keys.length-2)) + 1; // direction in which to search for element
		int idx = ((key & 0x7fffffff) % keys.length);		

		// Stops at the first slot holding the key. Deleted slots do not end the search.
		int k = keys[idx];

		// search for key
		while (k != key){
			if (k == 0) 
				return false;
			idx = (idx+step) % keys.length;
			k = keys[idx];
		}
		
		return true;
	}
	
	/**
	 * Counts the entries with key k.
	 * 
	 * @return  {0,...} number of entries with key k.
	 */
	public int countKey(int k)
	{
		if (k==0) k = Integer.MAX_VALUE;
		int count = 0;
		int step = ((k & 0x7fffffff) % (keys.length-2)) + 1; // direction in which to search for element
		int idx = ((k & 0x7fffffff) % keys.length);		

		int elem = keys[idx];

		// search for key
		while (elem != 0){ 
			if (elem == k){
				count++;
			} 
			idx = (idx+step) % keys.length;
			elem = keys[idx];
		}
		return count;
	}
	
	/**
	 * Obtains the first value associated with key.
	 * 
	 * @param	key		the key
	 * @return	The first value found for key, or -1 if the key could not be found. 
	 */ 
	public int get(int key)
	{
		if (key==0) key = Integer.MAX_VALUE;
		
		int step = ((key & 0x7fffffff) % (keys.length-2)) + 1; // direction in which to search for element
		int idx = ((key & 0x7fffffff) % keys.length);		

		int k = keys[idx];
		// search for key
		while (k != key){
			// -1 can also be a stored value, so containsKey is needed to tell it apart from a
			// missing key.
			if (k == 0) 
				return -1;
			idx = (idx+step) % keys.length;
			k = keys[idx];
		}
		
		
		// This is the first match along the probe order. When several values share the key, the
		// order of inserts and deletions decides which one comes first.
		return values[idx];
	}

	/**
	 * Rehashes, which is done by calculating a new keys array and another values
	 * array. Deleted entries are dropped.
	 * <p>
	 * If more than half of the table holds entries, the next larger capacity is used.
	 * Otherwise the capacity stays the same.
	 */
	private void rehash()
	{
		int[] newKeys;
		int[] newValues;
		// Grows only when live entries exceed half the table, e.g. six live entries in 11 slots
		// move to 17. If deleted slots caused the rehash, the table is rebuilt at the same size
		// without them.
		if ((elementCount*2 > keys.length)){
			// increment index for primeCapacities and allocate new arrays.
			capacityIndex++;
			// old arrays have the wrong size now.
			oldKeys = null;
			oldValues = null;
			newKeys = new int[primeCapacities[capacityIndex]];
			newValues= new int[primeCapacities[capacityIndex]];
		} else {
			// The current arrays become the spares, and the previous spares are cleared and
			// refilled. Values need no clearing because a 0 key marks a slot empty.
			if (oldKeys != null && oldKeys.length == keys.length){
				newKeys = oldKeys;
				// clear previous keys.
				for (int i=0; i<newKeys.length; i++)	
					{ 
						newKeys[i] = 0;	
					}
				newValues = oldValues;
				oldKeys = keys;
				oldValues = values;
			} else {
				// keep the current arrays for reuse at the next rehash
				oldKeys = keys;
				oldValues = values;
				newKeys = new int[primeCapacities[capacityIndex]];
				newValues = new int[primeCapacities[capacityIndex]];
			}
		}
		
		int currentElements = 0;
		// move entries
		for (int i=0; i<keys.length; i++){
			int k = keys[i];
			// only migrate non-deleted keys
			if (k != 0 && k != Integer.MIN_VALUE){
				// direction in which to search for position:
				int step = ((k & 0x7fffffff) % (newKeys.length-2)) + 1; 
				// Positions are recomputed for the new length: key 7 moves from slot 2 of 5 to
				// slot 7 of 11, with stride 8.
				int idx = (k & 0x7fffffff) % newKeys.length;
				while (newKeys[idx] != 0){
					idx = (idx + step) % newKeys.length;
				}
				// fill the free position with the key and value
				newKeys[idx] = k;
				newValues[idx] = values[i];
				currentElements++;
			}
		}
		keys = newKeys;
		values = newValues;
		// Deleted slots are dropped, so occupied falls to the live count. elementCount stays as it
		// is.
		occupied = currentElements;		
	}
	
	/**
	 * Obtains the number of elements in the map.
	 */
	public int size()
	{	return elementCount;
	}
	
	/**
	 * Converts the multimap to a String.
	 */
	public String toString()
	{	String s = "{";
		for (int i=0; i<keys.length; i++){
			int k = keys[i];
			if (k!=0 && k!=Integer.MIN_VALUE){
				int v = values[i];
				// Key 0 is shown as 0. A trailing ", " is left before the closing brace.
				if (k == Integer.MAX_VALUE){
					s += 0 + "->" + v + ", ";
				} else {
					s += k + "->" + v + ", ";
				}
			}
		}
		s += "}";
		return s;
	}
	
}
