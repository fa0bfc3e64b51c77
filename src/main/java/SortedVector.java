import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * A synchronized vector whose elements are kept in sorted order by an
 * application provided comparator. Besides element access it offers:
 * 
 * find
 * insertSorted
 * indexOf
 * searchIndex
 * remove
 * removeAt
 * 
 * The `key' function is applied to elements when looking them up with
 * find and when comparing for sorted insertion and index searches.
 */
public class SortedVector implements Cloneable {

  private Object[] elements;
  private int size;

    /**
     * Gives the enumeration the live backing array, not a copy. Slots from size onward are null.
     */
    public static Object[] getElements(SortedVector p0) {
	return p0.elements;
    }

    public static int getSize(SortedVector p0) {
	return p0.size;
    }

  /**
   * Application provided `key' function, wrapped so that null maps to null.
   */
  private KeyFunction keyExtractor_;

  /**
   * Null-safe wrapper around the application provided comparator.
   */
  private Comparator comparator_;

  /**
   * Null-safe comparator over the keys of elements, used for sorted
   * insertion and index searches.
   */
  private Comparator indexComparator_;

  /**
   * Constructs an empty vector with an initial capacity of 10.
   *
   * @param      comp   - The application provided comparator for elements.
   * @param      key    - The application provided key function.
   */
  public SortedVector(Comparator comp, KeyFunction key) {
    this(comp, key, 10);                      // delegate
  }

  /**
   * Constructs an empty vector with the specified initial capacity.
   *
   * @param      comp   - The application provided comparator for elements.
   * @param      key    - The application provided key function.
   * @param      initialCapacity   the initial capacity of the vector.
   */
  public SortedVector(Comparator comp, KeyFunction key, int initialCapacity) {
    super();
    // Maps null to null, so the key function never receives null.
    this.keyExtractor_ = 
	
new KeyFunction() {
			private KeyFunction delegate;
				{
					this.delegate = key;
				}

				public Object apply(Object arg) {
					if (arg == null)
						return null;
					else
						return delegate.apply(arg);
				}
			};
    this.comparator_ = new NullSafeComparator(comp);
    this.indexComparator_ = new NullSafeComparator(new KeyComparator(comp, this.keyExtractor_));
    this.elements = new Object[initialCapacity];
    this.size = 0;
  }

  /**
   * Returns an element whose key matches the given index.
   *
   * @param      index  - The query index.
   *
   * @return     The matching element, or null if there is none.
   */
  synchronized public Object find(Object index) {
    // Searches the whole backing array, null padding included. That padding stays in order because
    // NullSafeComparator sorts null last.
    int idx = Sorting.binarySearchArray(this.elements, index,
					this.comparator_, this.keyExtractor_);
    if (idx >= 0)
      return (Object)elementAt(idx);
    else
      return null;
  }

  /**
   * Inserts the element at its sorted position.
   *
   * @param      element  - The element to insert.
   *
   * @return     Index of inserted item.
   */
  synchronized public int insertSorted(Object element) {
    if (this.size == 0) {
      insertAt(element, 0);                 // insertAt handles check
      return 0;
    }

    int loc = Arrays.binarySearch(this.elements, element, indexComparator_);
    if (loc < 0) {              // convert to the insertion point
      // Turns a "not found" result into the insertion point, for example -3 into 2.
      loc = -loc - 1;
    }

    // With equal keys the search may land on any of them, so the order among equal elements is not
    // fixed.
    insertAt(element, loc);                 // insertAt handles check
    return loc;
  }

  /**
   * Get index of element matching given element.  Signal not found
   * with -1 return.
   *
   * @param      element  - The query element.
   *
   * @return     The index at which query element resides, or -1.
   */
  synchronized public int indexOf(Object element) {
    // With duplicate keys, any one matching index may be returned.
    int loc = Arrays.binarySearch(this.elements, element, indexComparator_);
    if (loc >= 0)
      return loc;
    else
      return -1;
  }

  /**
   * Version of indexOf that signals not found by (-i - 1) where i is
   * the insertion point. Thus for example:
   *
   *   search(11)      in [5, 10]       ==> -3
   *   search(11)      in [3, 4, 5]     ==> -4
   *   search(11)      in [9, 10]       ==> -3
   *   search(11)      in [8, 9, 10]    ==> -4
   *   search(11)      in [1 - 10]      ==> -11
   *   search(11)      in []            ==> -1
   *
   * @param      element  - The query element.
   *
   * @return     The index at which query element resides, or (-i - 1).
   */
  synchronized public int searchIndex(Object element) {
    // The result covers the whole backing array, but for a non-null element the insertion point is
    // at most size, since null padding sorts last.
    int loc = Arrays.binarySearch(this.elements, element, indexComparator_);
    return loc;
  }

  /**
   * Removes the element matching the given element, if there is one.
   *
   * @param      element  - The query element.
   */
  synchronized public void remove(Object element) {
    int index = indexOf(element);
    if (index != -1) {
      removeAt(index);
    }
  }

  /**
   * Deletes the component at the specified index. Each component in
   * this vector with an index greater or equal to the specified
   * index is shifted downward to have an index one smaller than the
   * value it had previously.
   * 
   * The index must be a value greater than or equal to 0 and less
   * than the current size of the vector.
   *
   * @param      index  - The index to remove.
   *
   * @exception  ArrayIndexOutOfBoundsException  if index >= size().
   * @exception  ArrayIndexOutOfBoundsException  if index < 0.
   */
  synchronized public void removeAt(int index) {

    // Check index
    if (index >= this.size) {
      throw new ArrayIndexOutOfBoundsException(index + " >= " +
                                               this.size);
    } else if (index < 0) {
      throw new ArrayIndexOutOfBoundsException(index);
    }

    // j counts the elements after index. For size 5 and index 1, elements 2 to 4 move down.
    int j = this.size - index - 1;
    if (j > 0) {
      System.arraycopy(this.elements, index + 1, this.elements, index, j);
    }
    this.size--;
    // The vacated slot is nulled so the padding past size stays null, which searches rely on.
    this.elements[this.size] = null;		
  }

  /**
   * Returns a copy of this SortedVector.
   *
   * @return     a clone of this SortedVector.
   */
  synchronized public SortedVector copy() {
    try {
      // A shallow clone shares the comparators, the key function and the elements themselves. Only
      // the array is new, sized to exactly size.
      SortedVector v = (SortedVector)super.clone();
      v.elements = new Object[this.size];
      System.arraycopy(this.elements, 0, v.elements, 0, this.size);
      return v;
    }
    catch (CloneNotSupportedException e) {
      throw new InternalError("SortedVector.clone()");
    }
  }

  /**
   * Returns a copy of this SortedVector. Delegates to this.copy().
   *
   * @return     a clone of this SortedVector.
   */
  synchronized public Object clone() {
    return this.copy();
  }

  /**
   * Removes all components from this vector and sets its size to zero.
   */
  synchronized public void clear() {
    for (int i=0; i<this.size; i++) {
      // Nulls restore the padding that searches over the full array expect.
      this.elements[i] = null;
    }
    this.size = 0;
  }

  /**
   * Returns the component at the specified index.
   *
   * @param      index   An index into this vector.
   * @return     the component at the specified index.
   * @exception  ArrayIndexOutOfBoundsException  if the index is out of range.
   */
  synchronized public Object elementAt(int index) {
    if (index >= this.size) {
      throw new ArrayIndexOutOfBoundsException(index + " >= " +
							 this.size);
    }

    // Negative indexes fall through to the array access, whose exception is replaced with a
    // clearer message.
    try {
      return this.elements[index];
    }
    catch (ArrayIndexOutOfBoundsException e) {
      throw new ArrayIndexOutOfBoundsException(index + " < 0");
    }
  }

  /**
   * Sets the size of this vector. If the new size is greater than the
   * current size, new null items are added to the end of the
   * vector. If the new size is less than the current size, all
   * components at index newSize and greater are discarded.
   *
   * @param newSize the new size of this vector.
   */
  synchronized public void setSize(int newSize) {
    // Growing past capacity goes through ensureCapacity. Growing within capacity reuses slots that
    // are already null, and shrinking nulls the dropped slots.
    if ((newSize > this.size) && (newSize > this.elements.length)) {
      ensureCapacity(newSize);
    }
    else {
      for (int i=newSize; i<this.size; i++) {
        this.elements[i] = null;
      }
    }
    this.size = newSize;
  }

  /**
   * Returns the number of components in this vector.
   *
   * @return  the number of components in this vector.
   */
  public int size() {
    return this.size;
  }

  /**
   * Returns an enumeration of the components of this vector. The returned
   * Enumeration object will generate all items in this vector. The
   * first item generated is the item at index 0, then the item at
   * index 1, and so on.
   *
   * @return  an enumeration of the components of this vector.
   */
  private Enumeration elements() {
    // The enumeration is live. nextElement rechecks size under the lock and throws
    // NoSuchElementException if the vector shrank after hasMoreElements.
    return new Enumeration() {

      /**
       * Current index.
       */
      public int index = 0;

      /**
       * Test if have more elements.
       */
      public boolean hasMoreElements() {
	return (index < SortedVector.getSize(SortedVector.this));
      }

      /**
       * Get next Element.
       */
      public Object nextElement() {
	synchronized (SortedVector.this) {
	  if (index < SortedVector.getSize(SortedVector.this)) {
	    return SortedVector.getElements(SortedVector.this)[index++];
	  }
	}
	throw new NoSuchElementException("SortedVectorEnumeration");
      }
    };
  }

  /**
   * Increases the capacity of this vector, if necessary, to ensure that
   * it can hold at least the number of components specified by the
   * minimum capacity argument.
   *
   * @param   minCapacity   the desired minimum capacity.
   */
  synchronized private void ensureCapacity(int minCapacity) {
    if (this.elements.length < minCapacity) {
      grow(minCapacity);
    }
  }

  /**
   * Convert sorted vector to String
   *
   * @return     String representation of vector.
   */

    synchronized public String toString() {
	int	    i, max = size() - 1;
	StringBuffer    buf = new StringBuffer();
	// The lock is already held, so the enumeration sees stable contents.
	Enumeration	e = elements();
	buf.append("[");

	for (i = 0; i <= max; i++) {
	    Object nextElement = (Object) e.nextElement();
	    buf.append(String.valueOf(nextElement));
	    if (i < max)
		buf.append(", ");
	}
	buf.append("]");
	return buf.toString();
    }

// -----------------------------------------------------------------------

  /**
   * Inserts an element into this vector at the specified index.
   *
   * @param      element  - The element to insert.
   * @param      index  - The index of the inserted element.
   */
  private void insertAt(Object element, int index) {
    int newcount = this.size + 1;
    // index may equal size, which appends, but must not go beyond it.
    if (index >= newcount) {
      throw new ArrayIndexOutOfBoundsException(index + " > " +
                                               this.size);
    }
    // The array is grown before shifting, so the element moved into the last slot has room.
    if (newcount > this.elements.length) {
      grow(newcount);
    }
    // Shifts size - index elements up by one. For size 3 and index 1 that is two elements.
    System.arraycopy(this.elements, index, this.elements, index + 1,
                     this.size - index);
    this.elements[index] = element;
    this.size++;
  }

  /**
   * Increases the capacity of this vector to double its current
   * capacity, or to the minimum capacity if that is larger. Any extra
   * space is filled with null references.
   *
   * @param   minCapacity   the desired minimum capacity.
   */
  private void grow(int minCapacity) {
    // Doubling from length 10 gives 20. For length 0 doubling gives 0, so minCapacity is used
    // instead.
    int newCapacity = this.elements.length * 2;
    if (newCapacity < minCapacity) {
      newCapacity = minCapacity;
    }
    // New slots beyond the copied ones start as null, keeping the padding rule.
    Object newElements[] = new Object[newCapacity];
    System.arraycopy(this.elements, 0, newElements, 0, this.size);
    this.elements = newElements;
  }
}
