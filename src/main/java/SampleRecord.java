/**
 * Holds a depth, an index and two long timestamps, each assigned from the matching constructor
 * argument.
 */
public class SampleRecord {
    public SampleRecord(int depth, long timestamp2, int i, long timestamp) {
        this.depth = depth;
        this.timestamp2 = timestamp2;
        this.index = i;
        this.timestamp = timestamp;
    }

    public int depth;
    public long timestamp2;
    public int index;
    public long timestamp;
}
