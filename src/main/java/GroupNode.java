/*
 * Provides a non-leaf tree node that keeps an ordered Vector of children, each a LabelledNode,
 * FolderNode or ItemNode, all looked up by name. A child's name is its label or the qualified name
 * of its entry. Each structural change is reported to the ItemTreeModel through removal and
 * insertion events that carry indices. resolveChildren swaps a child's node kind when its entry
 * appears or disappears in the source tree. Each entry event runs it with notification and then
 * forwards the event to every child. groupByType decides whether plain file entries are shown as
 * ItemNodes.
 */
import java.util.Vector;

/** A tree node holding named children. */
public class GroupNode extends TreeNode {
    /** Children. */
    private Vector children = new Vector();
    /** The view mode. */
    private boolean groupByType;

    public GroupNode(ItemTreeModel c, TreeNode p, boolean gt) {
        super(c, p);
        groupByType = gt;
    }

    public boolean isLeaf() {
        return false;
    }

    public TreeNode getChild(int i) {
        return (TreeNode) children.elementAt(i);
    }

    public int indexOf(TreeNode p) {
        return children.indexOf(p);
    }

    /**
     * Linear scan that returns the first child with this name, or -1 when none has it.
     */
    public int indexOfName(String n) {
        for (int i = 0; i < children.size(); i++) {
            if (getName(i).equals(n))
                return i;
        }
        return -1;
    }

    public int childCount() {
        return children.size();
    }

    public void setChildren(String[] a) {
        // The removal event reports every old index from 0 to n-1 with its node, and is fired
        // after the vector has been cleared.
        if (children.size() != 0) {
            int[] ca = new int[children.size()];
            Object[] da = new Object[children.size()];
            for (int i = 0; i < children.size(); i++) {
                ca[i] = i;
                da[i] = (TreeNode) children.elementAt(i);
            }
            children.removeAllElements();
            context.fireNodesRemoved(this, ca, da);
        }
        if (a.length != 0) {
            for (int i = 0; i < a.length; i++) {
                // Every name first becomes a LabelledNode; resolveChildren(false) then upgrades
                // any that resolve to folders or items. It sends no events, because the single
                // insertion event below already reports the final nodes.
                children.addElement(new LabelledNode(context, this, a[i]));
            }
            resolveChildren(false);
            int[] ca = new int[children.size()];
            Object[] da = new Object[children.size()];
            for (int i = 0; i < children.size(); i++) {
                ca[i] = i;
                da[i] = (TreeNode) children.elementAt(i);
            }
            context.fireNodesInserted(this, ca, da);
        }
    }

    public void insertChild(String n, int in) {
        // A name already present is ignored without notice.
        for (int i = 0; i < children.size(); i++) {
            if (getName(i).equals(n))
                return;
        }
        // A folder entry becomes a FolderNode. Otherwise it becomes an ItemNode in type
        // grouping, and a LabelledNode when not grouping or when the name is not found.
        NamedNode e = context.getSource().find(n);
        TreeNode c = null;
        if (e != null) {
            if (e.isFolder()) {
                c = new FolderNode(context, this, (FileContainer) e);
            } else if (groupByType) {
                c = new ItemNode(context, this, (AbstractFileEntry) e);
            } else
                c = new LabelledNode(context, this, n);
        } else
            c = new LabelledNode(context, this, n);
        // in must be between 0 and the child count, otherwise insertElementAt throws.
        children.insertElementAt(c, in);
        context.fireNodesInserted(this, new int[] { in }, new Object[] { c });
    } /* insertChild */

    /**
     * Any child that is neither a LabelledNode nor a FolderNode is cast to ItemNode.
     */
    private String getName(int i) {
        TreeNode n = (TreeNode) children.elementAt(i);
        if (n instanceof LabelledNode) {
            LabelledNode l = (LabelledNode) n;
            return l.getLabel();
        } else if (n instanceof FolderNode) {
            FolderNode d = (FolderNode) n;
            return d.getItem().getQualifiedName();
        } else {
            ItemNode e = (ItemNode) n;
            return e.getItem().getQualifiedName();
        }
    }

    public void removeChild(TreeNode n) {
        int i = children.indexOf(n);
        if (i == -1)
            return;
        removeChildAt(i);
    }

    public void removeChildAt(int i) {
        TreeNode n = getChild(i);
        children.removeElementAt(i);
        context.fireNodesRemoved(this, new int[] { i }, new Object[] { n });
    }

    /**
     * Swaps the child with its predecessor and reports it as a removal at i and an insertion at
     * i-1. For example, [A,B,C] with C moved up becomes [A,C,B], with removal at 2 and insertion
     * at 1.
     */
    public void moveUp(TreeNode c) {
        int i = children.indexOf(c);
        if (i == -1 || i == 0)
            return;
        children.setElementAt((TreeNode) children.elementAt(i - 1), i);
        children.setElementAt(c, i - 1);
        context.fireNodesRemoved(this, new int[] { i }, new Object[] { c });
        context.fireNodesInserted(this, new int[] { i - 1 }, new Object[] { c });
    }

    public void moveDown(TreeNode c) {
        int i = children.indexOf(c);
        // Does nothing when the node is absent or already last.
        if (i == -1 || i == children.size() - 1)
            return;
        children.setElementAt((TreeNode) children.elementAt(i + 1), i);
        children.setElementAt(c, i + 1);
        context.fireNodesRemoved(this, new int[] { i }, new Object[] { c });
        context.fireNodesInserted(this, new int[] { i + 1 }, new Object[] { c });
    }

    public String[] getNames() {
        String[] a = new String[children.size()];
        for (int i = 0; i < children.size(); i++) {
            a[i] = getName(i);
        }
        return a;
    }

    /** Replaces children whose kind no longer matches the source tree. */
    private void resolveChildren(boolean notify) {
        for (int i = 0; i < children.size(); i++) {
            TreeNode c = null;
            boolean wasItem = false;
            if ((children.elementAt(i) instanceof FolderNode)
                    || (children.elementAt(i) instanceof ItemNode)) {
                wasItem = true;
            }
            NamedNode e = null;
            // An empty name stands for the source root.
            if (getName(i).equals(""))
                e = context.getSource().getRoot();
            else
                e = context.getSource().find(getName(i));
            boolean isItem = false;
            // A child counts as an item when its entry exists and is either a folder or shown while
            // grouping by type.
            if (e != null && (e.isFolder() || groupByType)) {
                isItem = true;
            }
            // A child is replaced only when its kind flips. For example, a LabelledNode whose name
            // now resolves to a folder becomes a FolderNode at the same index.
            if (!wasItem && isItem
                    || wasItem && !isItem) {
                TreeNode old = (TreeNode) children.elementAt(i);
                if (isItem) {
                    if (e.isFolder()) {
                        c = new FolderNode(context, this, (FileContainer) e);
                    } else {
                        c = new ItemNode(context, this, (AbstractFileEntry) e);
                    }
                    children.setElementAt(c, i);
                } else {
                    // The replacement keeps the same name, so lookups by name still find it.
                    c = new LabelledNode(context, this, getName(i));
                    children.setElementAt(c, i);
                }
                if (notify) {
                    context.fireNodesRemoved(this, new int[] { i }, new Object[] { old });
                    context.fireNodesInserted(this, new int[] { i },
                            new Object[] { (TreeNode) children.elementAt(i) });
                }
            }
        }
    } /* resolveChildren */

    public void detach() {
        // Forwards detach to every child.
        for (int i = 0; i < children.size(); i++) {
            ((TreeNode) children.elementAt(i)).detach();
        }
    }

    public void entryCreated(NamedNode node, boolean refresh) {
        // Kinds are resolved before forwarding, so the event reaches the current nodes and not
        // replaced ones.
        resolveChildren(true);
        for (int i = 0; i < children.size(); i++) {
            ((TreeNode) children.elementAt(i)).entryCreated(node, refresh);
        }
    }

    public void entryDeleted(NamedNode node, boolean refresh) {
        resolveChildren(true);
        for (int i = 0; i < children.size(); i++) {
            ((TreeNode) children.elementAt(i)).entryDeleted(node, refresh);
        }
    }

    public void entryRenamed(NamedNode node, String oldName) {
        resolveChildren(true);
        for (int i = 0; i < children.size(); i++) {
            ((TreeNode) children.elementAt(i)).entryRenamed(node, oldName);
        }
    }
}
