import java.util.Comparator;

/**
 * Comparator wrapper that orders null after every non-null value and
 * leaves all other comparisons to the wrapped comparator.
 *
 * @see Comparator
 */
public class NullSafeComparator implements Comparator {

  private Comparator delegate;

  public NullSafeComparator(Comparator delegate) {
      this.delegate = delegate;
  }

  /**
   * Identical references compare as equal, null sorts after any other
   * value, and everything else is compared by the delegate.
   *
   * @param arg1 the first object to be compared.
   * @param arg2 the second object to be compared.
   * @return a negative integer, zero, or a positive integer as the
   * 	       first argument is less than, equal to, or greater than the
   *	       second.
   */
public int compare (Object arg1, Object arg2) {
	// The identity check also covers two nulls, so the delegate never receives null.
	if (arg1 == arg2)
		return 0;

	// Sorting null last keeps trailing null slots in order after all real elements.
	if (arg1 == null)
		return 1;

	if (arg2 == null)
		return -1;

	return this.delegate.compare(arg1, arg2);
}
}
