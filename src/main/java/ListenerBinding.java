/*
 * Pairs a ShortcutKey sink with a string key, both fixed at construction, and a replaceable item
 * list read and set through static accessors; the list stays null until setItems.
 */
import java.util.List;

/** Holds a sink, a key and a list of items. */
public class ListenerBinding {
    private ShortcutKey sink;
    private String key;
    private List items;

    public static ShortcutKey getSink(ListenerBinding b) {
        return b.sink;
    }

    public static String getKey(ListenerBinding b) {
        return b.key;
    }

    public static List getItems(ListenerBinding b) {
        return b.items;
    }

    public static void setItems(ListenerBinding b, List v) {
        b.items = v;
    }

    public ListenerBinding(ShortcutKey s, String k) {
        sink = s;
        key = k;
    }
}
