/**
 * Runnable whose run method calls FileTreePanel.reload on the panel given at construction.
 */
public class DeferredReload implements Runnable {
    private final FileTreePanel owner;

    public DeferredReload(FileTreePanel owner) {
        this.owner = owner;
    }

    public void run() {
        FileTreePanel.reload(owner);
    }
}
