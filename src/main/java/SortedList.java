import java.util.Comparator;

/*
<p>
  This list has elements sorted using the comparator.
</p>
 */
public class SortedList extends SortedVector {
  public SortedList(Comparator c) {
    this(c, 10);
  }

  public SortedList(Comparator c, int incrementSize) {
    // Elements are their own sort keys.
    super(c, new KeyFunction() {
      public Object apply(Object a) { return a; }
    }, incrementSize);
  }
}
