import javax.swing.AbstractAction;
import java.awt.event.ActionEvent;

/**
 * Selects from (0,0) to the end of the last row and puts the caret there. A single empty row is
 * left unselected.
 */
public class SelectAllAction extends AbstractAction {
    private final CodeEditor editor;

    public void actionPerformed(ActionEvent e) {
        int lastLine = editor.getDocument().getTokenCount() - 1;
        int lastChar = editor.getDocument().getTokenStart(lastLine);
        if (lastChar != 0 || lastLine != 0) {
            editor.setDragStart(0, 0);
            editor.setDragEnd(lastChar, lastLine);
            editor.setCaretPosition(lastChar, lastLine);
            editor.setSelecting(true);
        }
    }

    public SelectAllAction(CodeEditor editor) {
        this.editor = editor;
    }
}
