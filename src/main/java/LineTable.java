/**
 * Holds a long id, an index, a size and a Range array, all stored as passed to the constructor.
 */
public class LineTable {
    public LineTable(long n, int i, int size, Range[] x) {
        this.id = n;
        this.index = i;
        this.size = size;
        this.ranges = x;
    }

    public long id;
    public int index;
    public int size;
    public Range[] ranges;
}
