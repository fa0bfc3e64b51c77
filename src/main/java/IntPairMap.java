/**
 * Fixed open-addressing map of int keys to int values over 2053 buckets, probing linearly from
 * floorMod(key, 2053) so that negative keys also land in range. get returns -1 when the key is
 * absent; put takes a free slot without checking for the key and throws once all buckets are full.
 */
public class IntPairMap {
	private static class Entry {
		public int key;
		public int value;
		Entry (int key, int value) {
			this.key = key;
			this.value = value;
		}
	}
	private Entry[] buckets = new Entry[2053];

	public int get (int key) {
		Entry entry;
		int slot = Math.floorMod(key, buckets.length);
		int probes = 0;
		while ((entry = buckets[slot]) != null && entry.key != key) {
			if (++probes == buckets.length)
				return -1;
			slot = (slot + 1) % buckets.length;
		}
		if (entry != null)
			return entry.value;
		return -1;
	}

	public void put (int key, int value) {
		int slot = Math.floorMod(key, buckets.length);
		int probes = 0;
		while (buckets[slot] != null) {
			if (++probes == buckets.length)
				throw new IllegalStateException("map is full");
			slot = (slot + 1) % buckets.length;
		}
		buckets[slot] = new Entry(key, value);
	}
}
