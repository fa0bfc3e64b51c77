/*
 * Holds the outcome of a search: a position, a found flag and the list of matches, unchanged after
 * construction.
 */
import java.util.List;

public class SearchResult {
    private int index;
    private boolean found;
    private List matches;

    public SearchResult(int index, boolean found, List matches) {
        this.index = index;
        this.found = found;
        this.matches = matches;
    }

    public int getIndex() {
        return index;
    }

    public List getMatches() {
        return matches;
    }

    /**
     * Returns null on an empty list; a non-empty list must hold NamedNode objects, or the cast
     * throws.
     */
    public NamedNode getFirstMatch() {
        if (matches.size() > 0) {
            return (NamedNode) matches.get(0);
        }
        return null;
    }

    public boolean isFound() {
        return found;
    }
}
