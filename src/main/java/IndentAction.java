/*
 * Ends the current edit run and, on a writable editor, shifts the selected rows right by one tab
 * width through indentLines.
 */
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class IndentAction extends AbstractAction {
    private final CodeEditor editor;

    public void actionPerformed(ActionEvent evt) {
        CodeEditor.setEditMode(editor, EditMode.NONE);
        if (CodeEditor.isWritable(editor))
            CodeEditor.indentLines(editor);
    }

    public IndentAction(CodeEditor editor) {
        this.editor = editor;
    }
}
