/*
 * Forwards tree selection changes to the panel unless the panel's ignore flag is set. In that case
 * the event is swallowed and the flag cleared, so one set flag suppresses exactly one event.
 */
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * Tree selection change listener.
 */
public class SelectionToggleListener implements TreeSelectionListener {
    private final FileTreePanel owner;

    public void valueChanged(TreeSelectionEvent e) {
        if (FileTreePanel.isSelectionIgnored(owner)) {
            FileTreePanel.setSelectionIgnored(owner, false);
        } else {
            FileTreePanel.selectionChanged(owner);
        }
    }

    public SelectionToggleListener(FileTreePanel owner) {
        this.owner = owner;
    }
}
