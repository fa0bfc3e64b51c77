/*
 * Delete key: removes the character at the caret, or at a row end joins the next row onto it; at
 * the end of the last row nothing happens. The caret stays put while later text shifts left.
 */
import javax.swing.AbstractAction;
import java.awt.event.ActionEvent;

public class DeleteNextCharAction extends AbstractAction {
    private final CodeEditor editor;

    public void actionPerformed(ActionEvent evt) {
        if (!CodeEditor.isWritable(editor))
            return;
        CodeEditor.setEditMode(editor, EditMode.DELETING);
        int row = editor.getCaretRow();
        int column = editor.getCaretColumn();
        if (column != editor.getLineBuffer().getTokenStart(row))
            editor.getLineBuffer().deleteChar(column, row, editor);
        else if (row != editor.getLineBuffer().getTokenCount() - 1)
            editor.getLineBuffer().joinLine(row, editor);
        else
            return;
    }

    public DeleteNextCharAction(CodeEditor editor) {
        this.editor = editor;
    }
}
