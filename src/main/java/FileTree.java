import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

/**
 * The file browser's tree: the disk and the home folder, with names edited in place, files opened
 * by the application, and entries dragged onto a folder to move them there (with the copy key held,
 * to copy them).
 */
public class FileTree extends FileTreeActions implements ErrorListener {
    private final AppContext owner;

    public FileTree(AppContext owner) {
        super(owner);
        this.owner = owner;
        itemModel.setErrorHandler(this);
        setEditable(true);
        setShowsRootHandles(true);
        setCellRenderer(new FileBrowserRenderer(owner));
        setDragEnabled(true);
        setTransferHandler(new MoveHandler());
    }

    /** Renaming a Java file or a folder in the tree can rename its class or package everywhere. */
    protected ItemTreeModel createModel(FileSystem environment) {
        return new RenamingTreeModel(this, environment);
    }

    /** The window, whose messages and refactorings the tree's renames use. */
    public static AppContext getFileSystem(FileTree tree) {
        return tree.owner;
    }

    /** The entry that a row shows, or null for a label row. */
    public static NamedNode itemOf(Object node) {
        if (node instanceof FolderNode)
            return ((FolderNode) node).getItem();
        if (node instanceof ItemNode)
            return ((ItemNode) node).getItem();
        return null;
    }

    public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean focus) {
        NamedNode item = itemOf(value);
        if (item == null)
            return "";
        return ((TreeNode) value).getParent() instanceof GroupNode ? item.getQualifiedName() : item.getName();
    }

    /** Opens the selected file in an editor. */
    public void openSelected() {
        NamedNode item = getSelectedNode();
        if (item instanceof AbstractFileEntry)
            owner.getApplication().openFile(item.getQualifiedName());
    }

    public void onError(NamedNode source, String name, Exception e) {
        if (e instanceof AnalysisException)
            owner.getMessages().showRenameExistsError(source.getName(), name);
        else if (e instanceof ReportException)
            owner.getMessages().showRenameParentNotWritable(source.getName(), name);
        else
            owner.getMessages().showRenameError(source.getName(), name);
    }

    /**
     * Moves or copies the file or folder on disk into the folder, then has the file system read
     * both folders again. Returns false when the disk refuses.
     */
    public static boolean transfer(NamedNode source, FileContainer target, boolean copy) throws IOException {
        File from = new File(source.getQualifiedName());
        File to = new File(target.getQualifiedName(), from.getName());
        if (to.exists() || (source instanceof FileContainer && ((FileContainer) source).contains(target)))
            return false;
        if (copy)
            copy(from, to);
        else if (!from.renameTo(to))
            return false;
        FileSystem tree = source.getOwner();
        if (!copy)
            tree.setRootAndNotify(source.getParent(), false);
        tree.setRootAndNotify(target, false);
        return true;
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            if (!to.mkdir())
                throw new IOException(to.getPath());
            String[] names = from.list();
            for (int i = 0; names != null && i < names.length; i++)
                // a link back to this folder or one above it is not followed
                if (!from.getCanonicalFile().toPath().startsWith(new File(from, names[i]).getCanonicalFile().toPath()))
                    copy(new File(from, names[i]), new File(to, names[i]));
            return;
        }
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1;)
                    out.write(buffer, 0, n);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /** Drags the selected entry by its path and drops it on a folder row. */
    private class MoveHandler extends TransferHandler {
        public int getSourceActions(JComponent c) {
            return getSelectedNode() == null ? NONE : COPY_OR_MOVE;
        }

        protected Transferable createTransferable(JComponent c) {
            return new StringSelection(getSelectedNode().getQualifiedName());
        }

        public boolean canImport(TransferSupport support) {
            if (!support.isDrop() || !support.isDataFlavorSupported(DataFlavor.stringFlavor))
                return false;
            TreePath path = ((JTree.DropLocation) support.getDropLocation()).getPath();
            return path != null && path.getLastPathComponent() instanceof FolderNode;
        }

        public boolean importData(TransferSupport support) {
            if (!canImport(support))
                return false;
            TreePath path = ((JTree.DropLocation) support.getDropLocation()).getPath();
            FileContainer target = ((FolderNode) path.getLastPathComponent()).getItem();
            try {
                NamedNode source = target.getOwner().find((String) support.getTransferable().getTransferData(DataFlavor.stringFlavor));
                boolean copy = support.getDropAction() == COPY;
                RepositoryFileOps vcs = new RepositoryFileOps(owner);
                if (source != null && !copy && vcs.canMove()) {
                    // The version control client moves the entry and tells its repository.
                    try {
                        vcs.moveResource(source, target);
                    } catch (VcsCommandException e) {
                        owner.getMessages().showMoveError(source.getQualifiedName(), target.getQualifiedName());
                    }
                    source.getOwner().setRootAndNotify(source.getParent(), false);
                    source.getOwner().setRootAndNotify(target, false);
                } else if (source != null && !transfer(source, target, copy))
                    owner.getMessages().showMoveError(source.getQualifiedName(), target.getQualifiedName());
                return source != null;
            } catch (Exception e) {
                owner.getMessages().showCopyFileError();
                return false;
            }
        }
    }
}
