/*
 * Growable int list that also serves as a stack. pop, peek and get return -1 instead of throwing
 * when there is no element, so callers cannot tell that from a stored -1. It reads and writes
 * itself as a count followed by that many ints.
 */
import java.io.IOException;

public class IntArrayList {
	private int[] elements;

	private int count;

	public IntArrayList() {
		elements = null;
		count = 0;
	}

	/**
	 * Every slot counts as present, so the list starts with tot zeros.
	 */
	public IntArrayList(int tot) {
		elements = new int[tot];
		count = tot;
	}

	public IntArrayList(InflatingFileInput inflatingFileInput) throws IOException {
		count = inflatingFileInput.readInt();
		// A zero or negative count leaves elements null, which add and set handle lazily.
		if (count > 0) {
			elements = new int[count];

			for (int i = 0; i < elements.length; ++i) {
				elements[i] = inflatingFileInput.readInt();
			}
		}
	}

	public void writeTo(DeflatingDataWriter w) throws IOException {
		// A list never given storage writes a count of 0, which the reading constructor turns back
		// into an empty list.
		if (elements != null) {
			w.writeInt(count);
			for (int i = 0; i < count; ++i) {
				w.writeInt(elements[i]);
			}
		} else {
			w.writeInt(0);
		}
	}

	public void clear() {
		count = 0;
	}

	public void push(int i) {
		add(i);
	}

	public void add(int i) {
		if (elements == null) {
			elements = new int[10];
		} else if (count >= elements.length) {
			// Capacity grows to twice plus one, e.g. 10 becomes 21, then 43.
			int[] temp = new int[elements.length * 2 + 1];
			System.arraycopy(elements, 0, temp, 0, elements.length);
			elements = temp;
		}
		elements[count++] = i;
	}

	public int pop() {
		if (count == 0) {
			return -1;
		}
		return elements[--count];
	}

	public int peek() {
		if (count == 0) {
			return -1;
		}
		return get(count - 1);
	}

	public int get(int pos) {
		if (elements == null) {
			return -1;
		} else if (pos >= elements.length) {
			return -1;
		} else if (pos >= count) {
			return -1;
		}

		return elements[pos];
	}

	public void setCount(int i) {
		count = i;
	}

	public void set(int pos, int i) {
		if (elements == null) {
			// Setting past the end raises count to pos + 1. E.g. set(15, 7) on 3 elements gives
			// count 16, and slots 3 to 14 keep whatever the array already held: 0 in new space, or
			// old values after clear.
			elements = new int[Math.max(10, pos + 1)];
		} else if (pos >= elements.length) {
			int[] temp = new int[Math.max(pos + 1, elements.length * 2 + 1)];
			System.arraycopy(elements, 0, temp, 0, elements.length);
			elements = temp;
		}

		if (pos >= count) {
			count = pos + 1;
		}
		elements[pos] = i;
	}

	public void removeAt(int pos) {
		if (elements == null) {
			return;
		} else if (pos >= count) {
			return;
		}

		// Shifts the elements after pos one step left over it; pos is not checked for being
		// negative.
		System.arraycopy(elements, pos + 1, elements, pos, count - pos - 1);
		count--;
	}

	public int size() {
		return count;
	}

	public String toString() {
		String text = "{";
		for (int i = 0; i < count; ++i) {
			text += "" + elements[i] + ", ";
		}
		return text + "}";
	}

	public void sort() {
		// Sorts the first count elements in place. An empty list calls quickSort(0, -1), which
		// returns at once.
		quickSort(0, count - 1);
	}

	private void quickSort(int a, int b) {
		if (a < b) {
			int f = a;
			int ultimo = b;

			int x = a, y = b;
			// Hoare-style partition around the middle element. x and y cross, leaving everything
			// up to y no greater than the pivot and everything from x on no smaller.
			int pivot = elements[x + (y - x) / 2];
			while (x <= y) {
				while (elements[x] < pivot) {
					x++;
				}
				while (pivot < elements[y]) {
					y--;
				}
				if (x <= y) {
					int temp = elements[y];
					elements[y] = elements[x];
					elements[x] = temp;

					x++;
					y--;
				}
			}
			// Both sides are then sorted recursively using the saved bounds, since x and y have
			// moved.
			quickSort(f, y);
			quickSort(x, ultimo);
		}
	}
}
