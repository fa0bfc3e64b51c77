/*
 * Binary search and sorting on keys that a KeyFunction extracts from each element and a Comparator
 * orders. sortList uses the same key and comparator, so a list it sorts can then be searched. Both
 * searches return the index of a matching element, or -(insertion point + 1) when none matches.
 */
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Sorting
{
    public static List emptyList()
    {
        // Shared immutable empty list; adding to it throws UnsupportedOperationException.
        return Collections.EMPTY_LIST;
    }

    public static int binarySearch(List l, Object key, Comparator comp, KeyFunction keyFunction)
    {
        // hi holds the lower bound and low the upper bound of the range still searched.
        int hi = 0;
        int low = l.size() - 1;

        while (hi <= low) {
            int mid = (hi + low) >> 1;
            int cmp = comp.compare(keyFunction.apply(l.get(mid)), key);
            if (cmp < 0) {
                hi = mid + 1;
            } else if (cmp > 0) {
                low = mid - 1;
            } else {
                return mid;
            }
        }
        // For keys [2, 4, 6] and key 5, hi ends at 2, so -3 is returned. With equal keys, any one
        // of them may be found.
        return -(hi + 1);
    }

    public static int binarySearchArray(Object[] l, Object key, Comparator comp, KeyFunction keyFunction)
    {
        int hi = 0;
        int low = l.length - 1;

        while (hi <= low) {
            int mid = (hi + low) >> 1;
            int cmp = comp.compare(keyFunction.apply(l[mid]), key);
            if (cmp < 0) {
                hi = mid + 1;
            } else if (cmp > 0) {
                low = mid - 1;
            } else {
                return mid;
            }
        }
        return -(hi + 1);
    }

    public static void sortList(List l, Comparator comp, KeyFunction keyFunction)
    {
        Collections.sort(l, new KeyComparator(comp, keyFunction));
    }
}
