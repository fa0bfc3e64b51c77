/*
 * Reindents the selected rows through the editor's Handler between two closeUndoGroup calls, then
 * rebuilds a whole-row selection with restoreSelectionAfterIndent. As in indentLines, an end
 * column of -1 leaves the end row out.
 */
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class FormatSelectionAction extends AbstractAction {
    private final CodeEditor editor;

    public void actionPerformed(ActionEvent evt) {
        CodeEditor.setEditMode(editor, EditMode.NONE);
        if (!CodeEditor.isWritable(editor)) {
            return;
        } else {
            editor.getLineBuffer().closeUndoGroup();
            int firstLine = editor.getSelectionStartRow();
            int lastLine = editor.getSelectionEndRow();
            if (editor.getSelectionEndColumn() == -1)
                lastLine--;
            CodeEditor.getUndoManager(editor).reindentLines(editor, firstLine, lastLine);
            editor.getLineBuffer().closeUndoGroup();
            CodeEditor.restoreSelectionAfterIndent(editor);
            return;
        }
    }

    public FormatSelectionAction(CodeEditor editor) {
        this.editor = editor;
    }
}
