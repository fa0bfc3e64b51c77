import javax.swing.AbstractAction;
import java.awt.event.ActionEvent;

/**
 * Flips between insert and overwrite mode, closing the undo group first; overwrite-mode listeners
 * hear of the change.
 */
public class ToggleOverwriteAction extends AbstractAction {
    private final CodeEditor editor;

    public void actionPerformed(ActionEvent evt) {
        editor.getLineBuffer().closeUndoGroup();
        CodeEditor.setEditMode(editor, EditMode.NONE);
        CodeEditor.setOverwriteMode(editor, !editor.isOverwriteMode());
    }

    public ToggleOverwriteAction(CodeEditor editor) {
        this.editor = editor;
    }
}
