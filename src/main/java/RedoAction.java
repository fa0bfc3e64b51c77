/*
 * On a writable editor, redoes a change in the LineBuffer and moves the caret to the position redo
 * returns; a null position leaves the caret where it is.
 */
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class RedoAction extends AbstractAction {
    private final CodeEditor editor;

    public void actionPerformed(ActionEvent evt) {
        CodeEditor.setEditMode(editor, EditMode.NONE);
        if (!CodeEditor.isWritable(editor))
            return;
        TextPosition pos = editor.getLineBuffer().redo();
        if (pos != null)
            editor.setCaretPosition(pos.getColumn(), pos.getLine());
    }

    public RedoAction(CodeEditor editor) {
        this.editor = editor;
    }
}
