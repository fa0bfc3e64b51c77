/*
 * Shows a tree of the program elements of the file open in the editor. show() stores the element
 * and the editor, then reload builds a DirectoryEntry root from them, has the tree rebuild its
 * structure and expands every row. Choosing a row moves the editor's caret through
 * selectionChanged, and moveNode cuts an element's lines and inserts them before another element's
 * first line. The panel's private state is reached through static accessors by the listener
 * objects that the constructor builds and hands the panel to.
 */
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.dnd.DropTarget;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The structure view of the open file: its program elements as a tree, sorted or in source order,
 * all of them or without the hidden ones. Selecting an entry moves the editor's caret to it; in
 * source order an entry can be dragged before another, which moves its lines in the editor.
 */
public class FileTreePanel extends JPanel {
    private final JCheckBox sortBox = new JCheckBox("Sort");
    private final JCheckBox showAllBox = new JCheckBox("Show all");
    /**
     * Built once for each panel and handed out by getComparator.
     */
    private final Comparator comparator = new KeyComparator(new NodeComparator(), new NodeExtractor(this));
    private final EntryTree tree = new EntryTree();
    private final EntryModel model = new EntryModel();
    private ProgramElement element;
    private CodeEditor editor;
    private boolean selectionIgnored;

    public FileTreePanel() {
        super(new BorderLayout());
        JPanel boxes = new JPanel(new FlowLayout(FlowLayout.LEFT));
        boxes.add(sortBox);
        boxes.add(showAllBox);
        add(boxes, BorderLayout.NORTH);
        add(new JScrollPane(tree), BorderLayout.CENTER);
        tree.setModel(model);
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setDragEnabled(true);
        tree.setDropTarget(new DropTarget(tree, new TreeDropListener(this)));
        tree.addTreeSelectionListener(new SelectionToggleListener(this));
        tree.addKeyListener(new EnterKeyFocusListener(this));
        sortBox.addItemListener(new DragToggleListener(this));
        showAllBox.addItemListener(new ReloadOnItemChange(this));
    }

    /** Shows the elements of the file open in the editor. */
    public void show(ProgramElement element, CodeEditor editor) {
        this.element = element;
        this.editor = editor;
        // Deferred to the Swing event queue, so the model changes and the rows expand on the event
        // thread, after the current event.
        SwingUtilities.invokeLater(new DeferredReload(this));
    }

    /** Types come before their members; ties are ordered by signature. */
    public static int getSortRank(ProgramElement e) {
        // Returns 0 for a transient element and 1 for any other.
        return e.isTransient() ? 0 : 1;
    }

    public static Comparator getComparator(FileTreePanel p) {
        return p.comparator;
    }

    public static JCheckBox getSortBox(FileTreePanel p) {
        return p.sortBox;
    }

    public static JCheckBox getShowAllBox(FileTreePanel p) {
        return p.showAllBox;
    }

    public static EntryTree getTree(FileTreePanel p) {
        return p.tree;
    }

    /**
     * The editor gets focus; this is null until show() has been called.
     */
    public static JComponent getFocusTarget(FileTreePanel p) {
        return p.editor;
    }

    public static boolean isSelectionIgnored(FileTreePanel p) {
        return p.selectionIgnored;
    }

    public static void setSelectionIgnored(FileTreePanel p, boolean ignored) {
        p.selectionIgnored = ignored;
    }

    /** Builds the entries again from the elements, all rows expanded. */
    public static void reload(FileTreePanel p) {
        // A null element leaves no root entry, so the tree shows no rows.
        p.model.root = p.element == null ? null : new DirectoryEntry(p, p.element);
        p.model.changed();
        // getRowCount is read on each pass, so rows revealed by expanding a row are expanded as
        // well, down to the deepest level.
        for (int i = 0; i < p.tree.getRowCount(); i++)
            p.tree.expandRow(i);
    }

    public static void refresh(FileTreePanel p) {
        p.tree.repaint();
    }

    /** Moves the editor's caret to the selected element. */
    public static void selectionChanged(FileTreePanel p) {
        TreePath path = p.tree.getSelectionPath();
        if (path != null && p.editor != null) {
            ProgramElement e = ((TreeEntry) path.getLastPathComponent()).getNode();
            // The column is passed before the line.
            p.editor.setCaretPosition(e.getColumn(), e.getStartLine());
        }
    }

    /** Moves the source element's lines before the first line of the target element. */
    public static void moveNode(FileTreePanel p, ProgramElement source, ProgramElement target) {
        int first = source.getStartLine();
        int last = source.getEndLine();
        int at = target.getStartLine();
        if (p.editor == null || (at >= first && at <= last + 1))
            return;
        LineBuffer doc = p.editor.getLineBuffer();
        StringBuffer text = new StringBuffer();
        for (int row = first; row <= last; row++) {
            // Each row adds the characters before its getTokenStart column and a newline, so
            // chars.length is the length that is later removed from the first line.
            for (int col = 0; col < doc.getTokenStart(row); col++)
                text.append(doc.charAt(col, row));
            text.append('\n');
        }
        char[] chars = text.toString().toCharArray();
        if (at > last) {
            doc.insertText(0, at, chars, p);
            doc.removeText(0, first, chars.length, p);
        } else {
            doc.removeText(0, first, chars.length, p);
            doc.insertText(0, at, chars, p);
        }
        // Ends the undo group after both the insert and the remove.
        doc.closeUndoGroup();
    }

    /** The tree of entries; the entry under a drag is outlined. */
    public static class EntryTree extends JTree {
        private TreeEntry dropEntry;

        public void setDropEntry(TreeEntry entry) {
            dropEntry = entry;
            repaint();
        }

        public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean focus) {
            return value instanceof TreeEntry ? ((TreeEntry) value).getNode().getName() : "";
        }

        public void paint(Graphics g) {
            super.paint(g);
            // With no drop entry the loop does not run and no outline is drawn.
            for (int i = 0; dropEntry != null && i < getRowCount(); i++) {
                if (getPathForRow(i).getLastPathComponent() == dropEntry) {
                    Rectangle r = getRowBounds(i);
                    // drawRect covers width plus one pixels, so one is taken off to keep the
                    // outline inside the row.
                    g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
                }
            }
        }
    }

    /** Entries are found by identity below the root, which the tree does not show. */
    private class EntryModel implements TreeModel {
        /**
         * Set by reload; null while no element is shown.
         */
        DirectoryEntry root;
        private final Vector listeners = new Vector();

        void changed() {
            for (int i = 0; i < listeners.size(); i++)
                ((TreeModelListener) listeners.elementAt(i)).treeStructureChanged(new TreeModelEvent(this, new Object[] { this }));
        }

        public Object getRoot() {
            // The model itself is the hidden root, and the DirectoryEntry is its only child.
            return this;
        }

        private TreeEntry[] children(Object parent) {
            if (parent == this)
                return root == null ? new TreeEntry[0] : new TreeEntry[] { root };
            // Children are fetched again on every call; any node that is not a DirectoryEntry has
            // none.
            return parent instanceof DirectoryEntry ? DirectoryEntry.getChildren((DirectoryEntry) parent) : new TreeEntry[0];
        }

        public Object getChild(Object parent, int index) {
            return children(parent)[index];
        }

        public int getChildCount(Object parent) {
            return children(parent).length;
        }

        public boolean isLeaf(Object node) {
            // Only FileEntry nodes are leaves; a DirectoryEntry with no children still counts as a
            // branch.
            return node instanceof FileEntry;
        }

        /**
         * Edits made in the tree are ignored.
         */
        public void valueForPathChanged(TreePath path, Object value) {
        }

        public int getIndexOfChild(Object parent, Object child) {
            TreeEntry[] c = children(parent);
            for (int i = 0; i < c.length; i++) {
                if (c[i] == child)
                    return i;
            }
            // A child that is not found by identity gives -1.
            return -1;
        }

        public void addTreeModelListener(TreeModelListener l) {
            listeners.addElement(l);
        }

        public void removeTreeModelListener(TreeModelListener l) {
            listeners.removeElement(l);
        }
    }
}
