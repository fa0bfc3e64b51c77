/*
 * Base for caret moves: before perform runs it drops any selection, unless CodeEditor's editing
 * flag is set, as EditorActionWrapper does so a wrapped move extends the selection.
 */
import javax.swing.AbstractAction;
import java.awt.event.ActionEvent;

public abstract class EditorAction extends AbstractAction {
    private final CodeEditor editor;

    public void actionPerformed(ActionEvent evt) {
        if (editor.isSelecting() && !CodeEditor.isEditing(editor))
            editor.setSelecting(false);
        perform(evt);
    }

    public abstract void perform(ActionEvent e);

    public EditorAction(CodeEditor editor) {
        this.editor = editor;
    }
}
