/*
 * Orders program elements by FileTreePanel's sort rank, lowest first, then by the collated
 * signature; for example, ranks 1 and 3 give -2.
 */
import java.util.Comparator;

/**
 * The comparator used for sorting the file tree.
 */
public class NodeComparator implements Comparator {
    public int compareNodes(ProgramElement first, ProgramElement second) {
        int t1 = FileTreePanel.getSortRank(first);
        int t2 = FileTreePanel.getSortRank(second);
        if (t1 != t2)
            return t1 - t2;
        else
            return CollationComparator.getInstance().compareStrings(
                first.getSignature(), second.getSignature());
    }

    /**
     * Both arguments are cast, so input that is not a ProgramElement throws ClassCastException.
     */
    public int compare(Object o1, Object o2) {
        return compareNodes((ProgramElement)o1, (ProgramElement)o2);
    }
}
