/**
 * TreeEntry implementation for files.
 */
public class FileEntry extends TreeEntry {
    private final FileTreePanel owner3;

    /**
     * Stores the panel both in TreeEntry and in this class's own field.
     */
    public FileEntry(FileTreePanel owner, ProgramElement node) {
        super(owner, node);
        this.owner3 = owner;
    }
}
