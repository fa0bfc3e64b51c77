/*
 * Reindents every row through the editor's Handler, then keeps the caret near the same text on its
 * row.
 */
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class FormatDocumentAction extends AbstractAction {
    private final CodeEditor editor;

    public void actionPerformed(ActionEvent evt) {
        CodeEditor.setEditMode(editor, EditMode.NONE);
        if (!CodeEditor.isWritable(editor)) {
            return;
        } else {
            int oldRowLength = editor.getLineBuffer().getTokenStart(editor.getCaretRow());
            int oldColumn = editor.getCaretColumn();
            CodeEditor.getUndoManager(editor).reindentLines(editor, 0, editor.getLineBuffer().getTokenCount() - 1);
            // Shifts the caret by the change in row length, then clamps it to the range from 0 to
            // the row length. A caret at 6 on a row that grew from 10 to 14 characters moves to
            // 10; the row number itself is not adjusted.
            int column = oldColumn
                    + (editor.getLineBuffer().getTokenStart(editor.getCaretRow()) - oldRowLength);
            if (column < 0)
                column = 0;
            if (column > editor.getDocument().getTokenStart(editor.getCaretRow()))
                column = editor.getDocument().getTokenStart(editor.getCaretRow());
            editor.setCaretPosition(column, editor.getCaretRow());
            return;
        }
    }

    public FormatDocumentAction(CodeEditor editor) {
        this.editor = editor;
    }
}
