import java.io.IOException;

import javax.swing.tree.TreeModel;

/**
 * A file tree over an item model, which makes new files, folders and archives under a folder
 * with the first free name made from a base name: "New file", "New file 2", ...
 */
public class TreeView extends PaintHookTree {
    protected ItemTreeModel itemModel;

    public TreeView(TreeModel model) {
        super(model);
    }

    private static String freeName(FileContainer folder, String base) {
        String name = base;
        for (int i = 2; folder.getEntry(name) != null; i++)
            name = base + " " + i;
        return name;
    }

    public NamedNode newFileEntry(FileContainer folder, String base) throws ReportException, IOException {
        return newEntry(folder, freeName(folder, base), 0);
    }

    public NamedNode newDirectoryEntry(FileContainer folder, String base) throws ReportException, IOException {
        return newEntry(folder, freeName(folder, base), 1);
    }

    public NamedNode newArchiveEntry(FileContainer folder, String base) throws ReportException, IOException {
        return newEntry(folder, freeName(folder, base) + ".jar", 2);
    }

    /** Kind 0 makes a file, 1 a folder, 2 an archive. */
    private NamedNode newEntry(FileContainer folder, String name, int kind) throws ReportException, IOException {
        try {
            if (kind == 0)
                folder.createFile(name);
            else if (kind == 1)
                folder.createDirectory(name);
            else
                folder.createArchive(name);
        } catch (AnalysisException e) {
            throw new IOException(name + " exists");
        }
        return folder.getEntry(name);
    }
}
