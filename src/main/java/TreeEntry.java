/**
 * Abstract base class for tree entries.
 */
public abstract class TreeEntry {
    private final FileTreePanel owner;
    /**
     * Unlike owner, the wrapped element can be replaced through setNode; DirectoryEntry hashing
     * and equality read it through getNode.
     */
    private ProgramElement node;

    public TreeEntry(FileTreePanel owner, ProgramElement node) {
        this.owner = owner;
        this.node = node;
    }

    public ProgramElement getNode() {
        return node;
    }

    public void setNode(ProgramElement node) {
        this.node = node;
    }
}
