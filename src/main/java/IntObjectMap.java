/**
 * Maps int keys to objects using open addressing with double hashing over prime table sizes. Key 0
 * is stored as Integer.MAX_VALUE so that 0 can mark an empty slot. A removed slot becomes a
 * tombstone that probe chains pass over. After an insert, the table is rebuilt once live and
 * tombstone slots together exceed half its length. The public iterator walks the live arrays
 * directly.
 */
public class IntObjectMap 
{
	/**
	 * These are the table sizes, each about double the one before. A prime length with a probe
	 * increment from 1 to length-2 makes a probe chain visit every slot before repeating.
	 */
	private static final int[] 			PRIMES 	= {
		5, 11, 17, 37, 67, 131, 257, 521,
		1031, 2053, 4099, 8209, 16411, 32771, 65537, 131101,
		262147, 524309, 1048583, 2097169, 4194319, 8388617,
		16777259, 33554467, 67108879, 134217757, 268435459, 536870923,
		1073741827, 2147383649 };
	// key 0 is stored as Integer.MAX_VALUE; Integer.MIN_VALUE marks a removed slot
	private int[] 									keys;
	/**
	 * Spare arrays kept by rehash so that a rebuild at the same size can reuse them instead of
	 * allocating new ones.
	 */
	private int[] 									oldKeys;
	private Object[] 								values;
	private Object[] 								oldValues;
	/**
	 * occupied counts live slots plus tombstones and drives rehash; size counts live entries only.
	 */
	private int 										occupied;
	private int 										size;
	private int 										primeIndex 				= 0;
	/**
	 * One shared instance: call reset before each pass. Once a full pass ends, index stays at the
	 * table length and advance keeps returning false.
	 */
	public final KeyIterator		iterator =
		new KeyIterator() {
			private int index, step;
			private int currentKey;
			private Object currentValue;
			private int startKey;
			
			public void reset() {
				this.index = 0;
				this.step = 0;
			}
			
			public boolean advance() {
				// With step 0, slots are scanned in order, skipping empty and removed ones, and
				// MAX_VALUE is reported as key 0. Otherwise advance follows a probe chain by step,
				// returning slots whose key equals startKey, until it reaches an empty slot.
				if (this.step == 0) {
					while (this.index < IntObjectMap.keysOf(IntObjectMap.this).length) {
						this.currentKey = IntObjectMap.keysOf(IntObjectMap.this)[this.index];
						if (this.currentKey == 0 || this.currentKey == -2147483648) {
							++this.index;
						} else {
							if (this.currentKey == 2147483647)
								this.currentKey = 0;
							this.currentValue = ((Object[])IntObjectMap.valuesOf(IntObjectMap.this))[this.index];
							++this.index;
							return true;
						}
					}
					return false;
				}
				while (true) {
					this.currentKey = IntObjectMap.keysOf(IntObjectMap.this)[this.index];
					if (this.currentKey == 0)
						return false;
					if (this.currentKey == this.startKey) {
						if (this.currentKey == 2147483647)
							this.currentKey = 0;
						this.currentValue = ((Object[])IntObjectMap.valuesOf(IntObjectMap.this))[this.index];
						this.index = (this.index + this.step) % IntObjectMap.keysOf(IntObjectMap.this).length;
						return true;
					}
					this.index = (this.index + this.step) % IntObjectMap.keysOf(IntObjectMap.this).length;
				}
			}
			
			public int getKey() {
				return this.currentKey;
			}
			
			public Object getValue() {
				return (Object)this.currentValue;
			}
			
			{
				this.index = 0;
				this.step = 0;
			}
		};
	
	public static int[] keysOf(IntObjectMap owner) {
		return owner.keys;
	}
	
	public static Object[] valuesOf(IntObjectMap owner) {
		return owner.values;
	}
	
	/**
	 * Picks the first prime at least twice the expected count. For example, i = 10 passes 5, 11
	 * and 17 and stops at 37.
	 */
	public IntObjectMap(int i) {
		for (; PRIMES[this.primeIndex] < 2 * i; ++this.primeIndex)
			;
		this.keys = new int[IntObjectMap.PRIMES[this.primeIndex]];
		this.values = (Object[])new Object[IntObjectMap.PRIMES[this.primeIndex]];
		this.occupied = 0;
		this.size = 0;
	}
	
	public IntObjectMap() {
		this.keys = new int[IntObjectMap.PRIMES[this.primeIndex]];
		this.values = (Object[])new Object[IntObjectMap.PRIMES[this.primeIndex]];
		this.occupied = 0;
		this.size = 0;
	}
	
	/**
	 * Returns early when no slot was ever filled since the last clear or rebuild.
	 */
	public void clear() {
		if (this.occupied <= 0)
			return;
		for (int i = 0; i < this.keys.length; i++)
			this.keys[i] = 0;
		for (int i = 0; i < this.values.length; i++)
			this.values[i] = null;
		this.occupied = 0;
		this.size = 0;
	}
	
	/**
	 * Removing first drops every slot holding this key, so afterwards the key maps to exactly one
	 * value.
	 */
	public void put(int key, Object val) {
		remove(key);
		insert(key, val);
	}
	
	/**
	 * Does not replace an existing mapping; the same key can end up in several slots. Only an
	 * identical key and value pair already on the chain is ignored. Tombstones are not reused,
	 * because the probe stops only at a slot holding 0.
	 */
	public void insert(int key, Object val) {
		int 					k 			= key;
		
		if (k == 0) {
			k = Integer.MAX_VALUE;
		}
		// Masking with MAX_VALUE clears the sign bit so negative keys give a valid index. With 5
		// slots, key 7 starts at 2 with increment 7 % 3 + 1 = 2, so it probes 2, 4, 1, 3, 0.
		int 					hash 		= (k & Integer.MAX_VALUE) % this.keys.length;
		int 					incr 		= (k & Integer.MAX_VALUE) % (this.keys.length - 2) + 1;
		int 					kval 		= this.keys[hash];
		
		while (kval != 0) {
			if (kval == k && this.values[hash] == val)
				return;
			hash = (hash + incr) % this.keys.length;
			kval = this.keys[hash];
		}
		this.keys[hash] = k;
		this.values[hash] = val;
		this.occupied++;
		this.size++;
		// With 5 slots, the third insert triggers a rebuild, since 3 * 2 > 5.
		if (this.occupied * 2 > this.keys.length)
			rehash();
	}
	
	public boolean containsKey(int key) {
		int 					k 			= key;
		
		if (k == 0) {
			k = Integer.MAX_VALUE;
		}
		int 					incr 		= (k & Integer.MAX_VALUE) % (this.keys.length - 2) + 1;
		int 					hash 		= (k & Integer.MAX_VALUE) % this.keys.length;
		
		// The probe stops at the first matching key or the first empty slot; tombstones are
		// stepped over.
		for (int kval = this.keys[hash]; kval != k; kval = this.keys[hash]) {
			if (kval == 0)
				return false;
			hash = (hash + incr) % this.keys.length;
		}
		return true;
	}
	
	/**
	 * Walks the whole chain, turning every slot with this key into a tombstone and lowering size
	 * once per slot. occupied stays unchanged because tombstones still fill slots.
	 */
	public void remove(int key) {
		int 					k 			= key;
		
		if (k == 0) {
			k = Integer.MAX_VALUE;
		}
		int 					hash 		= (k & Integer.MAX_VALUE) % this.keys.length;
		int 					incr 		= (k & Integer.MAX_VALUE) % (this.keys.length - 2) + 1;
		int 					kval 		= this.keys[hash];
		
		while (kval != 0) {
			if (kval == k) {
				this.keys[hash] = Integer.MIN_VALUE;
				this.values[hash] = null;
				this.size--;
			}
			hash = (hash + incr) % this.keys.length;
			kval = this.keys[hash];
		}
	}
	
	/**
	 * Returns the first match on the chain. The result is null both for a missing key and for a
	 * stored null value.
	 */
	public Object get(int key) {
		int 					k 			= key;
		
		if (k == 0) {
			k = Integer.MAX_VALUE;
		}
		int 					incr 		= (k & Integer.MAX_VALUE) % (this.keys.length - 2) + 1;
		int 					hash 		= (k & Integer.MAX_VALUE) % this.keys.length;
		
		for (int kval = this.keys[hash]; kval != k; kval = this.keys[hash]) {
			if (kval == 0)
				return null;
			hash = (hash + incr) % this.keys.length;
		}
		return (Object)this.values[hash];
	}
	
	private void rehash() {
		int[] 					newKeys;
		Object[] 			newVals;
		
		// If live entries alone exceed half the table, the map grows to the next prime and the
		// spare arrays are dropped. For example, 3 live entries in 5 slots move to 11 slots.
		// Otherwise the size stays the same and the rebuild only clears tombstones, reusing the
		// spare arrays when their length matches.
		if (this.size * 2 > this.keys.length) {
			this.primeIndex++;
			this.oldKeys = null;
			this.oldValues = null;
			newKeys = new int[IntObjectMap.PRIMES[this.primeIndex]];
			newVals = (Object[])new Object[IntObjectMap.PRIMES[this.primeIndex]];
		} else if (this.oldKeys != null && this.oldKeys.length == this.keys.length) {
			newKeys = this.oldKeys;
			for (int i = 0; i < newKeys.length; i++)
				newKeys[i] = 0;
			newVals = this.oldValues;
			this.oldKeys = this.keys;
			this.oldValues = this.values;
		} else {
			this.oldKeys = this.keys;
			this.oldValues = this.values;
			newKeys = new int[IntObjectMap.PRIMES[this.primeIndex]];
			newVals = (Object[])new Object[IntObjectMap.PRIMES[this.primeIndex]];
		}
		int 					occ 		= 0;
		
		// Only live keys are reinserted, so tombstones vanish and occupied falls back to the live
		// count.
		for (int i = 0; i < this.keys.length; i++) {
			int 					k 			= this.keys[i];
			
			if (k != 0 && k != Integer.MIN_VALUE) {
				int 					incr 		= (k & Integer.MAX_VALUE) % (newKeys.length - 2) + 1;
				
				int hash;
				for (hash = (k & Integer.MAX_VALUE) % newKeys.length; newKeys[hash] != 0; hash = (hash + incr) % newKeys.length)
					;
				newKeys[hash] = k;
				newVals[hash] = this.values[i];
				occ++;
			}
		}
		this.keys = newKeys;
		this.values = newVals;
		this.occupied = occ;
		// Clears the spare values so that the previous array no longer holds references to stored
		// objects.
		if (this.oldValues != null) {
			for (int i = 0; i < this.oldValues.length; i++)
				this.oldValues[i] = null;
		}
	}
	
	public int size() {
		return this.size;
	}
	
	public String toString() {
		return getClass().getName() + "[Size=" + this.size + "]";
	}
}
