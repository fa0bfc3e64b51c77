import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * On a writable editor, undoes the last change in the LineBuffer and moves the caret to the
 * position undo returns; a null position leaves the caret where it is.
 */
public class UndoAction extends AbstractAction {
    private final CodeEditor editor;

    public void actionPerformed(ActionEvent evt) {
        CodeEditor.setEditMode(editor, EditMode.NONE);
        if (!CodeEditor.isWritable(editor))
            return;
        TextPosition pos = editor.getLineBuffer().undo(editor);
        if (pos != null)
            editor.setCaretPosition(pos.getColumn(), pos.getLine());
    }

    public UndoAction(CodeEditor editor) {
        this.editor = editor;
    }
}
