import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * A key listener that moves the focus to the panel's focus target when the
 * enter key is pressed without modifiers.
 */
public class EnterKeyFocusListener extends KeyAdapter {
    private final FileTreePanel owner;

    public EnterKeyFocusListener(FileTreePanel owner) {
        this.owner = owner;
    }

    public void keyPressed(final KeyEvent e) {
        // Only the low four modifier bits are tested; with any of them held, Enter is left alone.
        if (e.getKeyCode() == KeyEvent.VK_ENTER && (e.getModifiers() & 15) == 0)
            FileTreePanel.getFocusTarget(owner).requestFocus();
    }
}
