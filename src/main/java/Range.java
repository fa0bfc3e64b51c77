/**
 * Holds a type, an index and start and end bounds; the two-argument constructor leaves start and
 * end at -1.
 */
public class Range {
    public Range(int i, int i1, long l, long l1) {
        this.type = i;
        this.index = i1;
        this.start = l;
        this.end = l1;
    }

    public Range(int i, int i1) {
        this.type = i;
        this.index = i1;
    }

    public int type;
    public int index = -1;
    public long start = -1;
    public long end = -1;
}
