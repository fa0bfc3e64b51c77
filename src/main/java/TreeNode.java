import java.util.Vector;

/** Base class of a tree node. */
public abstract class TreeNode {
    /** Parent node, or null for the root. */
    public TreeNode parent;
    /** For node notifications. */
    public ItemTreeModel context;

    public TreeNode(ItemTreeModel c, TreeNode p) {
        context = c;
        parent = p;
    }

    /** True if node is a leaf. */
    public abstract boolean isLeaf();

    public abstract int childCount();

    public abstract TreeNode getChild(int index);

    public abstract int indexOf(TreeNode n);

    /**
     * Subclasses with children forward entryCreated, entryDeleted and entryRenamed to every child.
     */
    public abstract void entryCreated(NamedNode node, boolean refresh);

    public abstract void entryDeleted(NamedNode node, boolean refresh);

    public abstract void entryRenamed(NamedNode node, String oldName);

    public final TreeNode getParent() {
        return parent;
    }

    /** Detaches the node. */
    public abstract void detach();

    /** Returns the nodes from the root down to this one. */
    public final TreeNode[] getPath() {
        // Nodes are collected from this node up to the root, then copied in reverse. For example,
        // C under B under root A is collected as [C,B,A] and returned as [A,B,C].
        Vector p = new Vector();
        p.addElement(this);
        TreeNode t = this;
        while ((t = t.getParent()) != null)
            p.addElement(t);
        TreeNode[] result = new TreeNode[p.size()];
        int size = p.size();
        for (int i = size - 1; i >= 0; i--)
            result[size - i - 1] = (TreeNode) p.elementAt(i);
        return result;
    }
}
