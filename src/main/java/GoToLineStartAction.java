/*
 * On a writable editor, reindents the caret row through the Handler's indentLine and puts the
 * caret at the column that indentLine returns.
 */
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class GoToLineStartAction extends AbstractAction {
    private final CodeEditor editor;

    public void actionPerformed(ActionEvent evt) {
        CodeEditor.setEditMode(editor, EditMode.NONE);
        if (CodeEditor.isWritable(editor)) {
            int line = editor.getCaretRow();
            int caretChar = CodeEditor.getUndoManager(editor).indentLine(editor, line);
            editor.setCaretPosition(caretChar, editor.getCaretRow());
        }
    }

    public GoToLineStartAction(CodeEditor editor) {
        this.editor = editor;
    }
}
