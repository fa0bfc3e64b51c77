import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Deletes whole rows: the caret row, or the selected rows, leaving out the end row when its end
 * column is -1. Rows are handled bottom-up so lower row numbers stay valid while later rows are
 * removed.
 */
public class RemoveLinesAction extends AbstractAction {
    private final CodeEditor editor;

    public void actionPerformed(ActionEvent evt) {
        CodeEditor.setEditMode(editor, EditMode.NONE);
        if (!CodeEditor.isWritable(editor))
            return;
        int firstLine = editor.getCaretRow();
        int lastLine = firstLine;
        if (editor.isSelecting()) {
            firstLine = editor.getSelectionStartRow();
            lastLine = editor.getSelectionEndRow();
            if (editor.getSelectionEndColumn() == -1)
                lastLine--;
            editor.setSelecting(false);
        }
        editor.getLineBuffer().closeUndoGroup();
        for (int line = lastLine; line >= firstLine; line--) {
            int lineLen = editor.getLineBuffer().getTokenStart(line);
            // The last row has no row below, so after emptying it is joined onto the previous row.
            // When it is also row 0, it is only emptied.
            if (line == editor.getLineBuffer().getTokenCount() - 1) {
                if (line == 0) {
                    editor.setCaretPosition(0, 0);
                    if (lineLen > 0)
                        editor.getLineBuffer().deleteChars(0, line, lineLen, editor);
                } else {
                    editor.setCaretPosition(0, line - 1);
                    if (lineLen > 0)
                        editor.getLineBuffer().deleteChars(0, line, lineLen, editor);
                    editor.getLineBuffer().joinLine(line - 1, editor);
                }
            } else {
                // Any other row is emptied, then joinLine pulls the row below up into its place.
                editor.setCaretPosition(0, line);
                if (lineLen > 0)
                    editor.getLineBuffer().deleteChars(0, line, lineLen, editor);
                editor.getLineBuffer().joinLine(line, editor);
            }
        }

        editor.getLineBuffer().closeUndoGroup();
    }

    public RemoveLinesAction(CodeEditor editor) {
        this.editor = editor;
    }
}
