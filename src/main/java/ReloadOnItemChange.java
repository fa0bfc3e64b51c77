import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Class for reloading the tree when a check-box changes.
 */
public class ReloadOnItemChange implements ItemListener {
    private final FileTreePanel owner;

    public ReloadOnItemChange(FileTreePanel owner) {
        this.owner = owner;
    }

    /**
     * Both selection and deselection reload, since the event's state is never inspected.
     */
    public void itemStateChanged(ItemEvent i) {
        FileTreePanel.reload(owner);
    }
}
