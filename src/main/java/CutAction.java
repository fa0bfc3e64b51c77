/*
 * Copies the current selection to the clipboard through copySelection, closing the undo group
 * before and after; it deletes nothing, and CodeEditor binds it to COPY.
 */
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class CutAction extends AbstractAction {
    private final CodeEditor editor;

    public void actionPerformed(ActionEvent evt) {
        CodeEditor.setEditMode(editor, EditMode.NONE);
        editor.getLineBuffer().closeUndoGroup();
        editor.copySelection();
        editor.getLineBuffer().closeUndoGroup();
    }

    public CutAction(CodeEditor editor) {
        this.editor = editor;
    }
}
