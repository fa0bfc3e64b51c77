import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Class for enabling/disabling drag-n-drop support depending on the sort
 * order.
 */
public class DragToggleListener implements ItemListener {
    private final FileTreePanel owner;

    public DragToggleListener(FileTreePanel owner) {
        this.owner = owner;
    }

    public void itemStateChanged(ItemEvent i) {
        FileTreePanel.reload(owner);
        // Reload comes first; dragging is then enabled only while the sort box is unchecked.
        FileTreePanel.getTree(owner).setDragEnabled(
            !FileTreePanel.getSortBox(owner).isSelected());
    }
}
