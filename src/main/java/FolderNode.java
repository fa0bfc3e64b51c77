import java.util.Arrays;
import java.util.Vector;

/**
 * The tree node of a folder: its children are the folder's entries that the model's filter
 * accepts, in the model's order, read when the node is first asked for them. Kind 0 is a folder
 * not read yet, 2 one that is read.
 */
public class FolderNode extends TreeNode {
    private final FileContainer item;
    private Vector children;
    private int kind;

    public FolderNode(ItemTreeModel model, TreeNode parent, FileContainer item) {
        super(model, parent);
        this.item = item;
    }

    public FileContainer getItem() {
        return item;
    }

    public int getKind() {
        return kind;
    }

    public boolean isLeaf() {
        return false;
    }

    private synchronized Vector children() {
        if (children == null) {
            children = new Vector();
            Vector entries = new Vector(Arrays.asList(item.getFolders()));
            entries.addAll(Arrays.asList(item.getEntryArray()));
            NamedNode[] sorted = (NamedNode[]) entries.toArray(new NamedNode[entries.size()]);
            Arrays.sort(sorted, context.getComparator());
            for (int i = 0; i < sorted.length; i++) {
                if (context.getFilter().accepts(sorted[i]))
                    children.addElement(wrap(sorted[i]));
            }
            kind = 2;
        }
        return children;
    }

    private TreeNode wrap(NamedNode node) {
        if (node instanceof FileContainer)
            return new FolderNode(context, this, (FileContainer) node);
        return new ItemNode(context, this, (AbstractFileEntry) node);
    }

    private static NamedNode itemOf(TreeNode node) {
        return node instanceof FolderNode ? (NamedNode) ((FolderNode) node).getItem() : ((ItemNode) node).getItem();
    }

    public int childCount() {
        return children().size();
    }

    public TreeNode getChild(int index) {
        return (TreeNode) children().elementAt(index);
    }

    public int indexOf(TreeNode n) {
        return children().indexOf(n);
    }

    /** The index of the child showing the entry, or -1. */
    private int indexOfItem(NamedNode node) {
        Vector c = children();
        for (int i = 0; i < c.size(); i++) {
            if (itemOf((TreeNode) c.elementAt(i)) == node)
                return i;
        }
        return -1;
    }

    /**
     * Returns the child that shows the entry, inserting it at its place in the order if it is
     * not there yet.
     */
    public TreeNode addChild(NamedNode node, boolean notify) {
        int at = indexOfItem(node);
        if (at != -1)
            return getChild(at);
        Vector c = children();
        at = 0;
        while (at < c.size() && context.getComparator().compare(itemOf((TreeNode) c.elementAt(at)), node) < 0)
            at++;
        TreeNode child = wrap(node);
        c.insertElementAt(child, at);
        if (notify)
            context.fireNodesInserted(this, new int[] { at }, new Object[] { child });
        return child;
    }

    /**
     * Returns the tree node below this one that shows the entry, or null. Folders not read yet
     * are read on the way only when load is set.
     */
    public TreeNode findNode(NamedNode node, boolean load) {
        if (node == item)
            return this;
        if (!item.contains(node) || (children == null && !load))
            return null;
        Vector c = children();
        for (int i = 0; i < c.size(); i++) {
            TreeNode child = (TreeNode) c.elementAt(i);
            if (itemOf(child) == node)
                return child;
            if (child instanceof FolderNode) {
                TreeNode found = ((FolderNode) child).findNode(node, load);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** The folder of a created entry shows it; other folders hand the event on. */
    public void entryCreated(NamedNode node, boolean refresh) {
        if (children == null)
            return;
        if (node.getParent() == item) {
            addChild(node, true);
            return;
        }
        for (int i = 0; i < children.size(); i++)
            ((TreeNode) children.elementAt(i)).entryCreated(node, refresh);
    }

    /** The folder of a deleted entry drops its child; other folders hand the event on. */
    public void entryDeleted(NamedNode node, boolean refresh) {
        if (children == null)
            return;
        int at = indexOfItem(node);
        if (at != -1) {
            TreeNode child = (TreeNode) children.elementAt(at);
            children.removeElementAt(at);
            child.detach();
            context.fireNodesRemoved(this, new int[] { at }, new Object[] { child });
            return;
        }
        for (int i = 0; i < children.size(); i++)
            ((TreeNode) children.elementAt(i)).entryDeleted(node, refresh);
    }

    /** A renamed entry moves to its new place in the order. */
    public void entryRenamed(NamedNode node, String oldName) {
        if (children == null)
            return;
        int at = indexOfItem(node);
        if (at != -1) {
            TreeNode child = (TreeNode) children.elementAt(at);
            children.removeElementAt(at);
            context.fireNodesRemoved(this, new int[] { at }, new Object[] { child });
            addChild(node, true);
            return;
        }
        for (int i = 0; i < children.size(); i++)
            ((TreeNode) children.elementAt(i)).entryRenamed(node, oldName);
    }

    public void detach() {
        if (children != null) {
            for (int i = 0; i < children.size(); i++)
                ((TreeNode) children.elementAt(i)).detach();
        }
    }
}
