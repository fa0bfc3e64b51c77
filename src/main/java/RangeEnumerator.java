/*
 * Walks a linked chain of range nodes and yields the value of each node whose inclusive
 * start-to-end span covers the given position; hasMoreElements skips ahead to the next match.
 */
import java.util.Enumeration;

public class RangeEnumerator implements Enumeration {
    private RangeNode current;
    private int position;

    public RangeEnumerator(RangeNode r, int p) {
        current = r;
        position = p;
    }

    public boolean hasMoreElements() {
        while (current != null) {
            // A position of -1 turns off the filter, so every node is yielded.
            if (position == -1) {
                return true;
            }
            if (RangeNode.getStart(current) <= position && RangeNode.getEnd(current) >= position)
                return true;
            current = RangeNode.getNext(current);
        }
        return false;
    }

    /**
     * No filtering happens here, so call hasMoreElements first to leave current on a match.
     */
    public Object nextElement() {
        Object v = RangeNode.getValue(current);
        current = RangeNode.getNext(current);
        return v;
    }
}
