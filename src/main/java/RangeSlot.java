/**
 * Holds the first node of one slot's linked list, read and replaced through static accessors.
 */
public class RangeSlot {
    private RangeNode head;

    public static RangeNode getHead(RangeSlot s) {
        return s.head;
    }

    public static void setHead(RangeSlot s, RangeNode r) {
        s.head = r;
    }
}
