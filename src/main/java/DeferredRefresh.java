/**
 * A task to schedule the refresh of the file tree.
 */
public class DeferredRefresh implements Runnable {
    private final FileTreePanel owner;

    public DeferredRefresh(FileTreePanel owner) {
        this.owner = owner;
    }

    /**
     * Holds only the owner, so each run refreshes whatever tree it currently shows.
     */
    public void run() {
        FileTreePanel.refresh(owner);
    }
}
