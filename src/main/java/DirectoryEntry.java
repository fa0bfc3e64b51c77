/*
 * Wraps a program element as a tree entry and builds its child entries eagerly in the constructor.
 * Transient children become nested DirectoryEntry objects, which build their own children
 * recursively, and the others become FileEntry objects. The panel's show-all and sort check boxes
 * are read only at construction, so a change to them affects only entries built afterwards.
 */
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * TreeEntry implementation for directories.
 */
public class DirectoryEntry extends TreeEntry {
    private final FileTreePanel owner2;

    /**
     * Fixed once the constructor finishes; the array may be empty when no child is kept.
     */
    private TreeEntry children[];

    public static TreeEntry[] getChildren(DirectoryEntry object) {
        return object.children;
    }

    public DirectoryEntry(FileTreePanel fileTreePanel, ProgramElement node) {
        super(fileTreePanel, node);
        this.owner2 = fileTreePanel;

        Vector newChildren = new Vector();
        List origChildren = node.getChildren();
        for (int i = 0; i < origChildren.size(); i++) {
            ProgramElement child = (ProgramElement)origChildren.get(i);

            // Transient children are always kept; a non-transient child that is volatile is
            // dropped unless show-all is selected.
            if (child.isTransient()) {
                newChildren.addElement(
                    new DirectoryEntry(owner2, child));
            } else if (FileTreePanel.getShowAllBox(owner2).isSelected() ||
                !child.isVolatile()) {
                newChildren.addElement(
                    new FileEntry(owner2, child));
            }
        }
        // The array is sized to the number of kept children, not to the element's full child list.
        children = new TreeEntry[newChildren.size()];
        newChildren.copyInto(children);

        // Sorting happens only when the sort box is checked; otherwise the element's own child
        // order is kept.
        if (FileTreePanel.getSortBox(owner2).isSelected())
            Arrays.sort(children, FileTreePanel.getComparator(owner2));
    }

    /*
     * Entries are considered equal if their signatures are equal.
     */
    public int hashCode() {
        // Hashing and equality use only the element signature, so entries rebuilt for the same
        // signature match as map keys, and a FileEntry never equals a DirectoryEntry.
        return getNode().getSignature().hashCode();
    }

    public boolean equals(Object o2) {
        if (!(o2 instanceof DirectoryEntry) ||
            !getNode().getSignature().equals(
            ((DirectoryEntry)o2).getNode().getSignature())) {
            return false;
        }
        return true;
    }
}
