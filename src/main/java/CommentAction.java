/*
 * Ends the current edit run and, on a writable editor, puts '//' at the start of the caret row or
 * the selected rows through commentLines.
 */
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class CommentAction extends AbstractAction {
    private final CodeEditor editor;

    public void actionPerformed(ActionEvent evt) {
        CodeEditor.setEditMode(editor, EditMode.NONE);
        if (CodeEditor.isWritable(editor))
            CodeEditor.commentLines(editor);
    }

    public CommentAction(CodeEditor editor) {
        this.editor = editor;
    }
}
