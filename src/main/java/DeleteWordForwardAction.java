/*
 * Deletes forward from the caret, leaving the caret at its column. At a row end the range covers
 * the line break and the next row's leading whitespace; elsewhere it covers a run of identifier
 * characters or of other symbols, then any whitespace after it. At the end of the last row nothing
 * happens.
 */
import javax.swing.AbstractAction;
import java.awt.event.ActionEvent;

public class DeleteWordForwardAction extends AbstractAction {
    private final CodeEditor editor;

    public void actionPerformed(ActionEvent evt) {
        if (!CodeEditor.isWritable(editor))
            return;
        CodeEditor.setEditMode(editor, EditMode.DELETING);
        int startColumn = editor.getCaretColumn();
        int startLine = editor.getCaretRow();
        int endColumn = editor.getCaretColumn();
        int endLine = editor.getCaretRow();
        if (endColumn == editor.getDocument().getTokenStart(endLine)) {
            int pos = 0;
            if (endLine == editor.getDocument().getTokenCount() - 1) {
                return;
            }
            endLine++;
            // Example: at the end of 'foo' with the next row '    bar', pos stops at 4, so the
            // range ends at column 3 of the next row, just before 'bar'.
            while (pos < editor.getDocument().getTokenStart(endLine) && Character.isWhitespace(editor.getDocument().charAt(pos, endLine))) {
                pos++;
            }
            editor.setCaretPosition(startColumn, startLine);
            CodeEditor.selectRange(editor, startColumn, startLine, pos - 1, endLine);
            editor.deleteSelection();
            return;
        } else {
            if (endColumn != editor.getDocument().getTokenStart(endLine)) {
                // Example: in 'foo  bar' with the caret at 0, the identifier run ends at 3 and the
                // whitespace skip at 5, so selectRange gets end column 4.
                boolean identifier = Character.isJavaIdentifierPart(editor.getDocument().charAt(endColumn, endLine));
                while (endColumn < editor.getDocument().getTokenStart(endLine)) {
                    char toMatch = editor.getDocument().charAt(endColumn, endLine);
                    if (identifier ? !Character.isJavaIdentifierPart(toMatch) :
                            Character.isJavaIdentifierPart(toMatch) ||
                                    Character.isWhitespace(toMatch)) {
                        break;
                    }
                    endColumn++;
                }

                while (endColumn < editor.getDocument().getTokenStart(endLine) && Character.isWhitespace(editor.getDocument().charAt(endColumn, endLine))) {
                    endColumn++;
                }
            }

            editor.setCaretPosition(startColumn, startLine);
            // As with the row-end case, the end column passed is one less than where the scan
            // stopped.
            CodeEditor.selectRange(editor, startColumn, startLine, endColumn - 1, endLine);
            editor.deleteSelection();
            return;
        }
    }

    public DeleteWordForwardAction(CodeEditor editor) {
        this.editor = editor;
    }
}
