/*
 * Deletes from the caret back to where a word-left scan stops: first any whitespace, then a run of
 * identifier characters or a run of other symbols. At column 0 the range reaches back only to the
 * end of the previous row, and at the document start nothing happens.
 */
import javax.swing.AbstractAction;
import java.awt.event.ActionEvent;

public class DeleteWordBackwardAction extends AbstractAction {
    private final CodeEditor editor;

    public void actionPerformed(ActionEvent evt) {
        if (!CodeEditor.isWritable(editor))
            return;
        CodeEditor.setEditMode(editor, EditMode.DELETING);
        int endColumn = editor.getCaretColumn();
        int endLine = editor.getCaretRow();
        int startColumn = editor.getCaretColumn();
        int startLine = editor.getCaretRow();
        // Starting from the previous row's end makes the range cover just the line break between
        // the two rows.
        if (startColumn == 0) {
            if (startLine == 0) {
                return;
            }
            startLine--;
            startColumn = editor.getDocument().getTokenStart(startLine);
        } else if (startColumn != 0 && --startColumn != 0) {
            while (startColumn > 0 && Character.isWhitespace(editor.getDocument().charAt(startColumn, startLine)))
                startColumn--;
            if (startColumn != 0) {
                // Example: in 'x = foo  ' with the caret at 9, the spaces are skipped to 6, the
                // identifier run reaches back to 4, and selectRange gets columns 4 through 8.
                boolean identifier = Character.isJavaIdentifierPart(editor.getDocument().charAt(startColumn, startLine));
                while (startColumn > 0) {
                    char toMatch = editor.getDocument().charAt(startColumn - 1, startLine);
                    if (identifier ? !Character.isJavaIdentifierPart(toMatch) :
                            Character.isJavaIdentifierPart(toMatch) ||
                                    Character.isWhitespace(toMatch))
                        break;
                    startColumn--;
                }
            }
        }
        editor.setCaretPosition(startColumn, startLine);
        // The end column is the caret column minus one.
        CodeEditor.selectRange(editor, startColumn, startLine, endColumn - 1, endLine);
        editor.deleteSelection();
    }

    public DeleteWordBackwardAction(CodeEditor editor) {
        this.editor = editor;
    }
}
