/*
 * Backspace: removes the character before the caret, or at column 0 joins the row onto the
 * previous one; at (0,0) nothing changes. Read-only editors return before the mode changes.
 */
import javax.swing.AbstractAction;
import java.awt.event.ActionEvent;

public class DeleteBackwardAction extends AbstractAction {
    private final CodeEditor editor;

    public void actionPerformed(ActionEvent evt) {
        if (!CodeEditor.isWritable(editor))
            return;
        CodeEditor.setEditMode(editor, EditMode.BACKSPACING);
        int row = editor.getCaretRow();
        int column = editor.getCaretColumn();
        if (column != 0) {
            editor.setCaretPosition(column - 1, row);
            editor.getLineBuffer().deleteChar(column - 1, row, editor);
        } else if (row != 0) {
            // The caret goes to the previous row's old length, where the joined text starts: a
            // previous row 'abc' gives column 3.
            int len = editor.getLineBuffer().getTokenStart(row - 1);
            editor.setCaretPosition(len, row - 1);
            editor.getLineBuffer().joinLine(row - 1, editor);
        } else {
            return;
        }
    }

    public DeleteBackwardAction(CodeEditor editor) {
        this.editor = editor;
    }
}
