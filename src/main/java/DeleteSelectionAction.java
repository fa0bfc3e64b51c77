/*
 * Moves the caret to the selection start and deletes the selected range between two closeUndoGroup
 * calls; read-only editors are left unchanged, and the selecting flag is not cleared here.
 */
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class DeleteSelectionAction extends AbstractAction {
    private final CodeEditor editor;

    public void actionPerformed(ActionEvent evt) {
        CodeEditor.setEditMode(editor, EditMode.NONE);
        if (!CodeEditor.isWritable(editor))
            return;
        editor.getLineBuffer().closeUndoGroup();
        editor.setCaretPosition(editor.getSelectionStartColumn(), editor.getSelectionStartRow());
        editor.deleteSelection();
        editor.getLineBuffer().closeUndoGroup();
    }

    public DeleteSelectionAction(CodeEditor editor) {
        this.editor = editor;
    }
}
