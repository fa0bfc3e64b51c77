/*
 * Shows the application's change history in a dialog and undoes the entries the user selects. The
 * tree model has three levels: the model object itself as hidden root, the HistoryEntry array as
 * its children, and each entry's fileNames strings below that. showWithSelection loads the
 * history, fills entries through reloadEntries, shows the dialog and then releases the history.
 * undoSelected loads it again, passes the selected entry ids to undo and refreshes the tree. The
 * Undo button is enabled only while every selected path ends at an entry.
 */
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Dialog listing the global change history and allowing selected changes to be undone.
 */
public class HistoryDialog extends ThemedDialog {

    private AppContext context;
    private PaintHookTree tree;
    private ViewportScrollPane treeScroll;
    private ThemedButton closeButton;
    private ActionListener closeListener;
    private ThemedButton undoButton;
    /**
     * Snapshot from the history, replaced by reloadEntries; the model treats null as a root with
     * no children.
     */
    private HistoryEntry[] entries;
    private HistoryTreeModel treeModel;

    /**
     * tree model that can notify its listeners of a full structure change
     */
    private abstract class HistoryTreeModel implements TreeModel {
        /**
         * Called by reloadEntries after entries is replaced, so listeners reread the whole
         * structure.
         */
        public abstract void fireStructureChanged();
    }

    private class HistoryCellRenderer extends NoOpComponent implements TreeCellRenderer {
        /**
         * Strings are file-name rows and are shown as they are. Entries show their label plus a
         * word for their type code, and any code outside the seven handled values throws
         * InternalError. No icon is ever set.
         */
        public Component getTreeCellRendererComponent(JTree tree1, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            String text = "";
            Icon icon = null;

            context.getComponentStyle();
            
            if (value instanceof String) {
                text = (String) value;
            } else if (!(value instanceof HistoryEntry)) {
                text = "";
            } else {
                HistoryEntry e1 = (HistoryEntry) value;
                text = e1.label + " - ";

                switch (e1.type) {
                    case -1:
                        {
                            text = text + "Global undo";
                            break;
                        }

                    case -2:
                        {
                            text = text + "Restore file";
                            break;
                        }

                    case 3:
                        {
                            text = text + "Refactoring";
                            break;
                        }

                    case 2:
                        {
                            text = text + "Save";
                            break;
                        }

                    case 1:
                        {
                            text = text + "Save all";
                            break;
                        }

                    case 5:
                        {
                            text = text + "Delete";
                            break;
                        }

                    case 0:
                        {
                            text = text + "External change";
                            break;
                        }

                    default:
                        throw new InternalError("unknown type");
                }
            }

            setContent(icon, text);

            // Colours come from the text field keys of the current look and feel, so selected rows
            // match selected text elsewhere.
            if (selected) {
                setPaintBackground(true);
                setForeground(UIManager.getColor("TextField.selectionForeground"));
                setBackground(UIManager.getColor("TextField.selectionBackground"));
            } else {
                setPaintBackground(false);
                setForeground(UIManager.getColor("TextField.foreground"));
                setBackground(UIManager.getColor("TextField.background"));
            }

            return this;
        }
    }

    public HistoryDialog(AppContext context) {
        super(context, "Global change history", true);
        this.context = context;

        // Decoration style 2 is JRootPane.PLAIN_DIALOG, used when the application draws its own
        // window frames.
        if (context.isCustomDecorated()) {
            setUndecorated(true);
            getRootPane().setWindowDecorationStyle(2);
        }

        ((JComponent) getContentPane()).setDoubleBuffered(false);
        getRootPane().setDoubleBuffered(false);
        getContentPane().setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        
        tree = new PaintHookTree();

        DefaultTreeSelectionModel tsm = new DefaultTreeSelectionModel();
        // 4 is DISCONTIGUOUS_TREE_SELECTION, so any set of rows can be selected, and undoSelected
        // sends all selected entries in one call.
        tsm.setSelectionMode(4);
        tree.setSelectionModel(tsm);
        tree.setRootVisible(false);
        tree.setDoubleBuffered(false);
        tree.setCellRenderer(new HistoryCellRenderer());
        tree.setShowsRootHandles(true);
        tree.putClientProperty("OTree.lineStyle", "Angled");
        // Keeps the Undo button in step with the selection through isEntrySelection.
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent evt) {
                undoButton.setEnabled(isEntrySelection());
            }
        });

        treeModel = new HistoryTreeModel() {
            // Listeners are kept without duplicates; JTree registers its own listener here when
            // setModel is called.
            private Vector listeners = new Vector();

            public void fireStructureChanged() {
                for (int i = 0; i < listeners.size(); i++) {
                    TreeModelListener l = (TreeModelListener) listeners.elementAt(i);
                    // Each event carries only the root path, telling listeners that everything
                    // below the root changed.
                    l.treeStructureChanged(new TreeModelEvent(this, new Object[]{this}));
                }
            }

            public Object getRoot() {
                return this;
            }

            // Only file-name strings are leaves, so an entry with no file names still shows as an
            // expandable node.
            public boolean isLeaf(Object node) {
                if (node instanceof String) {
                    return true;
                } else return false;
            }

            public int getChildCount(Object parent) {
                if (parent == this && entries != null) {
                    return entries.length;
                } else if (parent instanceof HistoryEntry) {
                    return ((HistoryEntry) parent).fileNames.length;
                } else return 0;
            }

            public void addTreeModelListener(TreeModelListener listener) {
                if (!listeners.contains(listener)) {
                    listeners.addElement(listener);
                }
            }

            // Children are matched by identity, not equals, so lookups work only with the same
            // objects getChild hands out.
            public int getIndexOfChild(Object parent, Object child) {
                if (parent == this && entries != null) {
                    for (int i = 0; i < entries.length; i++) {
                        if (entries[i] == child) {
                            return i;
                        }
                    }

                    return -1;
                } else if (parent instanceof HistoryEntry) {
                    String[] names = ((HistoryEntry) parent).fileNames;

                    for (int i = 0; i < names.length; i++) {
                        if (names[i] == child) {
                            return i;
                        }
                    }

                    return -1;
                } else return -1;
            }

            public void removeTreeModelListener(TreeModelListener listener) {
                listeners.removeElement(listener);
            }

            public void valueForPathChanged(javax.swing.tree.TreePath path, Object newValue) {
            }

            public Object getChild(Object parent, int index) {
                if (parent == this && entries != null) {
                    return entries[index];
                } else if (parent instanceof HistoryEntry) {
                    return ((HistoryEntry) parent).fileNames[index];
                } else return null;
            }
        };

        tree.setModel(treeModel);
        
        treeScroll = new ViewportScrollPane(tree);
        treeScroll.setDoubleBuffered(false);

        c.insets = new Insets(0, 0, 0, 0);
        c.gridx = 0;
        c.gridy = 1;
        c.weightx = 1.0D;
        c.weighty = 1.0D;
        // fill 1 is BOTH and both weights are 1, so the tree takes all spare space; the button row
        // below uses weighty 0 and keeps its preferred height.
        c.fill = 1;
        getContentPane().add(treeScroll, c);

        JPanel p = new JPanel();
        p.setLayout(new FlowLayout());
        undoButton = new ThemedButton("Undo");
        p.add(undoButton);
        // The Undo button is the root pane's default button, so Enter triggers it.
        getRootPane().setDefaultButton(undoButton);
        undoButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                undoSelected();
            }
        });

        closeListener = new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                setVisible(false);
            }
        };

        undoButton.setEnabled(false);
        closeButton = new ThemedButton("Close");
        closeButton.addActionListener(closeListener);
        p.add(closeButton);
        c.insets = new Insets(0, 0, 0, 0);
        c.gridx = 0;
        c.gridy = 3;
        c.weightx = 1.0D;
        c.weighty = 0.0D;
        c.fill = 1;
        getContentPane().add(p, c);
        // 1 is HIDE_ON_CLOSE, so closing the window hides the dialog just as the Close button
        // does, and the same instance can be shown again.
        setDefaultCloseOperation(1);
    }

    /**
     * Runs between beginUpdate and endUpdate on the editor tabs, with endUpdate in finally so
     * every return path closes the update. Path component 1 of each selected path is cast to
     * HistoryEntry; this holds because the button is enabled only when isEntrySelection found
     * every path to have two components.
     */
    private void undoSelected() {
        context.editorTabs().beginUpdate();

        try {
            TreePath[] selected = tree.getSelectionPaths();
            int[] lastActionId = new int[selected.length];

            for (int i = 0; i < selected.length; i++) {
                lastActionId[i] = ((HistoryEntry) selected[i].getPathComponent(1)).entryId;
            }
            
            context.getApplication().getFileTree().setSuspended(true);

            // A load failure hides the dialog before reporting, whereas a failing undo below only
            // reports and leaves it open.
            try {
                context.getApplication().getHistory().load();
            } catch (IOException ex) {
                setVisible(false);
                context.getMessages().showGlobalHistoryError();
                return;
            }

            int[] affected = null;

            try {
                affected = context.getApplication().getHistory().undo(lastActionId);
            } catch (IOException ex) {
                context.getMessages().showGlobalHistoryError();
                return;
            }

            if (affected == null) {
                context.getMessages().showTransactionNotFound();
                reloadEntries();
            } else {
                // The undo counts as complete only if it returned exactly as many ids as were
                // selected. Two selected entries with two ids back take the refresh branch; three
                // ids back select those three entries and show the info message instead.
                boolean succ = affected.length == lastActionId.length;

                if (!succ) {
                    reloadEntries();
                    selectEntries(affected);
                    context.getMessages().showUndoSubsequentInfo();
                } else {
                    String[] filesChanged;
                    
                    try {
                        filesChanged = context.getApplication().getHistory().getChangedFiles(affected);
                        context.getApplication().getFileTree().markChanged(filesChanged);
                        context.getCheckingState().notifyUndone(affected);
                    } catch (IOException ex) {
                        context.getMessages().showGlobalHistoryError();
                    }

                    // After a complete undo, the filesystem update action runs and open editors
                    // reload and redraw. Entries are reloaded before the newest entry is selected,
                    // since that selection indexes into the new array.
                    AppContext.getActionManager(context).getAction("updateFilesystem").actionPerformed(null);
                    context.editorTabs().reloadAll();
                    context.editorTabs().refreshViews();
                    reloadEntries();
                    tree.setSelectionPath(new TreePath(new Object[]{treeModel, entries[entries.length - 1]}));
                }
            }
        } finally {
            context.editorTabs().endUpdate();
        }
    }

    /**
     * Builds a root-to-entry path for each entry whose id appears in affected; ids with no
     * matching entry are ignored, and the new selection replaces the old one.
     */
    private void selectEntries(int[] affected) {
        Vector v = new Vector();

        for (int i = 0; i < affected.length; i++) {
            for (int j = 0; j < entries.length; j++) {
                if (affected[i] == entries[j].entryId) {
                    v.addElement(new TreePath(new Object[]{treeModel, entries[j]}));
                }
            }
        }

        TreePath[] paths = new TreePath[v.size()];
        v.copyInto(paths);
        tree.setSelectionPaths(paths);
    }

    private void reloadEntries() {
        entries = context.getApplication().getHistory().getEntries();
        treeModel.fireStructureChanged();
    }

    /**
     * True only for a non-empty selection in which every path has two components, root and entry;
     * any file-name row, a three-component path, disables Undo.
     */
    private boolean isEntrySelection() {
        TreePath[] selected = tree.getSelectionPaths();

        if (selected == null || selected.length == 0) {
            return false;
        }

        for (int i = 0; i < selected.length; i++) {
            if (selected[i].getPathCount() != 2) {
                return false;
            }
        }

        return true;
    }

    /**
     * pack runs first, but setBounds then replaces its size: on a 1920x1080 screen the dialog
     * becomes 1152x648 at (384, 216), centred. The window stack push and pop bracket the show
     * call, and release is reached after both the normal and the IOException path.
     */
    public void showWithSelection(int[] selection) {
        try {
            context.getApplication().getHistory().load();
            reloadEntries();
            pack();
            Dimension screenSize = getToolkit().getScreenSize();
            Dimension d = new Dimension((screenSize.width * 3) / 5, (screenSize.height * 3) / 5);
            setBounds((screenSize.width - d.width) / 2, (screenSize.height - d.height) / 2, d.width, d.height);

            if (selection != null) {
                selectEntries(selection);
            }

            context.getWindowStack().push(this);
            super.show();
            context.getWindowStack().pop();
        } catch (IOException ex1) {
            context.getMessages().showGlobalHistoryError();
        }

        context.getApplication().getHistory().release();
    }

    public void showDialog() {
        showWithSelection(null);
    }
}
