/*
 * Inserts a literal tab at the caret and moves the caret one column right. It ignores any
 * selection and overwrite mode, and uses INSERTING mode like typed characters.
 */
import javax.swing.AbstractAction;
import java.awt.event.ActionEvent;

public class InsertTabAction extends AbstractAction {
    private final CodeEditor editor;

    public void actionPerformed(ActionEvent evt) {
        if (!CodeEditor.isWritable(editor))
            return;
        CodeEditor.setEditMode(editor, EditMode.INSERTING);
        int row = editor.getCaretRow();
        int column = editor.getCaretColumn();
        editor.getLineBuffer().insertChar(column, row, '\t', editor);
        editor.setCaretPosition(column + 1, row);
    }

    public InsertTabAction(CodeEditor editor) {
        this.editor = editor;
    }
}
