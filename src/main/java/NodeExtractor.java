/**
 * Node extractor used to map a key to an associated value.
 */
public class NodeExtractor implements KeyFunction {
    private final FileTreePanel owner;
    private CollationComparator collator;

    public ProgramElement getNode(TreeEntry key) {
        return key.getNode();
    }

    /**
     * The key must be a TreeEntry; the result is its current node, which setNode can replace.
     */
    public Object apply(Object key) {
        return getNode((TreeEntry) key);
    }

    public NodeExtractor(FileTreePanel owner) {
        this.owner = owner;
        this.collator = CollationComparator.getInstance();
    }
}
