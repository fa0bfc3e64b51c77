import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Ends the current edit run and, on a writable editor, shifts the selected rows left by one tab
 * width through unindentLines.
 */
public class UnindentAction extends AbstractAction {
    private final CodeEditor editor;

    public void actionPerformed(ActionEvent evt) {
        CodeEditor.setEditMode(editor, EditMode.NONE);
        if (CodeEditor.isWritable(editor))
            CodeEditor.unindentLines(editor);
    }

    public UnindentAction(CodeEditor editor) {
        this.editor = editor;
    }
}
