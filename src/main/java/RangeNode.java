/**
 * Holds one entry of a singly linked list: an inclusive start and end position, an associated
 * value and the following node. All access goes through static getters and setters that take the
 * node as their first argument.
 */
public class RangeNode {
    private RangeNode next;
    private int start;
    private int end;
    private Object value;

    public static int getStart(RangeNode r) {
        return r.start;
    }

    public static void setStart(RangeNode r, int s) {
        r.start = s;
    }

    public static int getEnd(RangeNode r) {
        return r.end;
    }

    public static void setEnd(RangeNode r, int e) {
        r.end = e;
    }

    public static Object getValue(RangeNode r) {
        return r.value;
    }

    public static void setValue(RangeNode r, Object v) {
        r.value = v;
    }

    public static RangeNode getNext(RangeNode r) {
        return r.next;
    }

    public static void setNext(RangeNode r, RangeNode n) {
        r.next = n;
    }
}
