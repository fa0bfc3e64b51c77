/*
 * Shows a Swing tree whose hidden root is a group node with two children, built from the file
 * system root and an options folder. The two getExpanded methods read which folder rows are
 * expanded under child 0 or child 1, as qualified names. restoreExpansion takes those names back,
 * resolves them through the file system and re-expands the same folders.
 */
import java.util.Vector;

import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

public class OptionsTree
extends TreeView {
    /**
     * Hidden root: child 0 comes from the file system root's path and child 1 from the options
     * folder's path. Every region method relies on these indices.
     */
    private GroupNode model;
    private FileSystem environment;

    public OptionsTree(FileSystem environment, FileContainer optionsFolder) {
        super(null);
        this.environment = environment;
        super.setDoubleBuffered(false);
        // Called from the constructor, so an override runs before the subclass's own fields are
        // initialized.
        super.itemModel = createModel(environment);
        this.model = new GroupNode(super.itemModel, null, false);
        this.model.setChildren(new String[]{environment.getRoot().getQualifiedName(), optionsFolder.getQualifiedName()});
        super.itemModel.setRoot(this.model);
        this.setModel(super.itemModel);
        DefaultTreeSelectionModel selectionModel = new DefaultTreeSelectionModel();
        // Mode 1 is single selection, so at most one row is selected.
        selectionModel.setSelectionMode(1);
        this.setSelectionModel(selectionModel);
        // With the root hidden, its two children appear as top-level header rows.
        this.setRootVisible(false);
        this.setDoubleBuffered(false);
    }

    /** The model of the rows; a subclass may have renames do more. */
    protected ItemTreeModel createModel(FileSystem environment) {
        return new ItemTreeModel(environment);
    }

    public GroupNode getRootNode() {
        return this.model;
    }

    public boolean isClientExpanded() {
        return this.isExpanded(new TreePath(new Object[]{this.model, this.model.getChild(0)}));
    }

    public boolean isDebugExpanded() {
        return this.isExpanded(new TreePath(new Object[]{this.model, this.model.getChild(1)}));
    }

    /**
     * Rows are scanned top to bottom. Reaching a top-level node other than child 0 ends the scan,
     * so only expanded FolderNode rows under child 0 are collected.
     */
    public String[] getExpandedClientNames() {
        Vector<String> names = new Vector<String>();
        int count = this.getRowCount();
        boolean clientRegion = false;
        for (int i = 0; i < count; ++i) {
            if (!this.isExpanded(i)) continue;
            TreeNode node = (TreeNode)this.getPathForRow(i).getLastPathComponent();
            // A row directly under the group is a header. It switches the region and is never
            // collected itself. Example: expanded rows child 0, A, child 1, C give [A] here and
            // [C] in the debug method.
            if (node.getParent() instanceof GroupNode) {
                if (node.getParent().indexOf(node) != 0) break;
                clientRegion = true;
                continue;
            }
            if (!(node instanceof FolderNode)) continue;
            if (!clientRegion) break;
            names.addElement(((FolderNode)node).getItem().getQualifiedName());
        }
        String[] r = new String[names.size()];
        names.copyInto(r);
        return r;
    }

    /**
     * Rows before child 1 are skipped, and every expanded FolderNode row after it is
     * collected.
     */
    public String[] getExpandedDebugNames() {
        Vector<String> names = new Vector<String>();
        int count = this.getRowCount();
        boolean debugRegion = false;
        for (int i = 0; i < count; ++i) {
            if (!this.isExpanded(i)) continue;
            TreeNode node = (TreeNode)this.getPathForRow(i).getLastPathComponent();
            if (node.getParent() instanceof GroupNode) {
                // Headers other than child 1 are skipped without clearing the region, so folders
                // after child 1 keep being collected.
                if (node.getParent().indexOf(node) != 1) continue;
                debugRegion = true;
                continue;
            }
            if (!(node instanceof FolderNode)) continue;
            if (!debugRegion) continue;
            names.addElement(((FolderNode)node).getItem().getQualifiedName());
        }
        String[] r = new String[names.size()];
        names.copyInto(r);
        return r;
    }

    public void restoreExpansion(boolean client, String[] clientNames, boolean debug, String[] debugNames) {
        // Collapsing from the bottom up keeps the indices of rows not yet visited valid, because
        // collapsing row i only removes rows below it.
        for (int i = this.getRowCount() - 1; i >= 0; --i) {
            if (!this.isExpanded(i)) continue;
            this.collapseRow(i);
        }
        // A false flag leaves that region collapsed, and its names array is never read.
        if (client) {
            this.expandPath(new TreePath(new Object[]{this.model, this.model.getChild(0)}));
            for (int i = 0; i < clientNames.length; ++i) {
                NamedNode fileEntry = this.environment.find(clientNames[i]);
                // Names that no longer resolve or are not folders are skipped. findNode reads the
                // folders on the way that were not read yet.
                if (fileEntry != null && fileEntry.isFolder()) {
                    TreeNode entry = ((FolderNode)this.model.getChild(0)).findNode(fileEntry, true);
                    if (entry != null) {
                        TreeNode[] path = entry.getPath();
                        // expandPath also makes the ancestors viewable, so the order of the saved
                        // names does not matter.
                        this.expandPath(new TreePath(path));
                    }
                }
            }
        }
        if (debug) {
            // Same procedure as for child 0, but against child 1 and the debug names.
            this.expandPath(new TreePath(new Object[]{this.model, this.model.getChild(1)}));
            for (int i = 0; i < debugNames.length; ++i) {
                NamedNode fileEntry = this.environment.find(debugNames[i]);
                if (fileEntry != null && fileEntry.isFolder()) {
                    TreeNode entry = ((FolderNode)this.model.getChild(1)).findNode(fileEntry, true);
                    if (entry != null) {
                        TreeNode[] path = entry.getPath();
                        this.expandPath(new TreePath(path));
                    }
                }
            }
        }
    }
}
