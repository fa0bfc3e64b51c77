/*
 * Starts the caret blinking when the editor gains focus and stops it when focus is lost.
 */
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

public class FocusHandler extends FocusAdapter {
    private final CodeEditor editor;

    public void focusGained(FocusEvent e) {
        editor.setCaretBlinking(true);
    }

    public void focusLost(FocusEvent e) {
        editor.setCaretBlinking(false);
    }

    public FocusHandler(CodeEditor editor) {
        this.editor = editor;
    }
}
