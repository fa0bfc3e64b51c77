import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Ends the current edit run and, on a writable editor, strips a leading '//' from the caret row or
 * the selected rows.
 */
public class UncommentAction extends AbstractAction {
    private final CodeEditor editor;

    public void actionPerformed(ActionEvent evt) {
        CodeEditor.setEditMode(editor, EditMode.NONE);
        if (CodeEditor.isWritable(editor))
            CodeEditor.uncommentLines(editor);
    }

    public UncommentAction(CodeEditor editor) {
        this.editor = editor;
    }
}
