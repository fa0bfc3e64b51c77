/**
 * A class for hashing into a map using a path to a leaf in a tree.
 */
public class PathKey {
    private Object items[];

    public PathKey(Object items[]) {
        this.items = items;
    }

    public Object[] getItems() {
        return items;
    }

    public int hashCode() {
        // Hashes on the last item only, which equal keys share, so this agrees with equals; an
        // empty array throws here.
        return items[items.length - 1].hashCode();
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof PathKey)) {
            return false;
        }

        PathKey rhs = (PathKey)obj;
        if (items.length != rhs.items.length)
            return false;

        for (int i = 0; i < items.length; ++i) {
            if (!items[i].equals(rhs.items[i])) {
                return false;
            }
        }

        return true;
    }
}
