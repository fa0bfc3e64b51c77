/*
 * Enter: splits the caret row at the caret, replacing any selection first, and places the caret on
 * the new row.
 */
import javax.swing.AbstractAction;
import java.awt.event.ActionEvent;

public class InsertNewLineAction extends AbstractAction {
    private final CodeEditor editor;

    public void actionPerformed(ActionEvent evt) {
        if (!CodeEditor.isWritable(editor))
            return;
        CodeEditor.setEditMode(editor, EditMode.INSERTING);
        // The selection is deleted after a closeUndoGroup, and the caret is moved to its start so
        // the split happens there.
        if (editor.isSelecting()) {
            editor.getLineBuffer().closeUndoGroup();
            editor.deleteSelection();
            editor.setCaretPosition(editor.getSelectionStartColumn(), editor.getSelectionStartRow());
            editor.setSelecting(false);
        }
        int line = editor.getCaretRow();
        int previousChar = editor.getCaretColumn();
        editor.getLineBuffer().splitLine(previousChar, line, editor);
        // The caret goes to the indent the Handler reports for the new row, or to column 0 when no
        // Handler is set.
        if (CodeEditor.getUndoManager(editor) != null)
            editor.setCaretPosition(CodeEditor.getUndoManager(editor).getLineIndent(editor, line + 1), line + 1);
        else
            editor.setCaretPosition(0, line + 1);
    }

    public InsertNewLineAction(CodeEditor editor) {
        this.editor = editor;
    }
}
