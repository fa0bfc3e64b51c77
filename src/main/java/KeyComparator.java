/*
 * Orders objects by passing each one through a key function and comparing the two resulting keys
 * with the wrapped comparator. Any comparator over keys can then sort the original objects.
 */
import java.util.Comparator;

public class KeyComparator implements Comparator {

    private Comparator comparator;

    private KeyFunction keyFunction;

    public KeyComparator(final Comparator comparator, final KeyFunction keyFunction) {
        super();
        this.comparator = comparator;
        this.keyFunction = keyFunction;
    }

    public int compare(final Object a, final Object b) {
        return this.comparator.compare(this.keyFunction.apply(a), this.keyFunction.apply(b));
    }
}
