/** Leaf node wrapping a file entry. */
public class ItemNode extends TreeNode {
    /** Item. */
    private AbstractFileEntry item;

    public ItemNode(ItemTreeModel c, TreeNode p, AbstractFileEntry e) {
        super(c, p);
        item = e;
    }

    /**
     * Leaf: it has no children, so getChild gives null and indexOf gives -1 for any node.
     */
    public boolean isLeaf() {
        return true;
    }

    public int childCount() {
        return 0;
    }

    public TreeNode getChild(int i) {
        return null;
    }

    public int indexOf(TreeNode p) {
        return -1;
    }

    public AbstractFileEntry getItem() {
        return item;
    }

    /**
     * With no children, detach and entry events do nothing; when its entry changes, the parent
     * GroupNode's resolveChildren replaces it instead.
     */
    public void detach() {
    }

    public void entryCreated(NamedNode node, boolean refresh) {
    }

    public void entryDeleted(NamedNode node, boolean refresh) {
    }

    public void entryRenamed(NamedNode node, String oldName) {
    }
}
