/*
 * Kills text from the caret to the end of its row into the clipboard, and consecutive kills build
 * up one clipboard text. At a row end the line break is killed. Before text, the rest of the row
 * is killed; when only blanks remain, they and the line break go together. At the end of the last
 * row it beeps instead.
 */
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.Locale;

import javax.swing.AbstractAction;

public class EmacsKillLineAction extends AbstractAction {
    private final CodeEditor editor;

    public void actionPerformed(ActionEvent evt) {
        // Read before the mode is set, since afterwards it would always be EMACS_KILLING_LINES; a
        // previous kill makes this one append.
        EditMode lastMode = CodeEditor.getEditMode(editor);
        CodeEditor.setEditMode(editor, EditMode.EMACS_KILLING_LINES);
        if (!CodeEditor.isWritable(editor)) {
            return;
        } else {
            // Any selection is dropped, as the kill works from the caret only.
            if (editor.isSelecting())
                editor.setSelecting(false);
            int column = editor.getCaretColumn();
            int row = editor.getCaretRow();
            int lastLine = editor.getDocument().getTokenCount() - 1;
            if (row == lastLine && column == editor.getDocument().getTokenStart(lastLine)) {
                Toolkit.getDefaultToolkit().beep();
                return;
            }
            if (column == editor.getDocument().getTokenStart(row)) {
                editor.getLineBuffer().joinLine(row, this);
                String text = null;
                // The line break put on the clipboard is a newline on Windows and the
                // line.separator property elsewhere.
                if (System.getProperty("os.name").toUpperCase(Locale.US).indexOf("WINDOWS") != -1)
                    text = "\n";
                else
                    text = System.getProperty("line.separator");
                if (lastMode == EditMode.EMACS_KILLING_LINES)
                    CodeEditor.appendToClipboard(editor, text);
                else
                    CodeEditor.setClipboardText(editor, text);
            } else if (column < editor.getDocument().getTokenStart(row)) {
                boolean hasText = false;
                // Looks for any character other than a space or tab from the caret to the row end.
                // For 'foo   ' with the caret at 3 none is found, so the three spaces and the line
                // break are killed together.
                for (int _column = column; _column < editor.getDocument().getTokenStart(row); _column++) {
                    if (editor.getDocument().charAt(_column, row) != ' '
                            && editor.getDocument().charAt(_column, row) != '\t') {
                        hasText = true;
                        break;
                    }
                }
                if (hasText) {
                    String text = new String(
                            editor.getLineBuffer().getChars(column, row,
                                    editor.getDocument().getTokenStart(row) - column));
                    if (lastMode == EditMode.EMACS_KILLING_LINES)
                        CodeEditor.appendToClipboard(editor, text);
                    else
                        CodeEditor.setClipboardText(editor, text);
                    editor.getLineBuffer().deleteChars(column, row,
                            editor.getDocument().getTokenStart(row) - column, this);
                } else {
                    String text = new String(
                            editor.getLineBuffer().getChars(column, row,
                                    editor.getDocument().getTokenStart(row) - column));
                    if (lastMode == EditMode.EMACS_KILLING_LINES)
                        CodeEditor.appendToClipboard(editor, text);
                    else
                        CodeEditor.setClipboardText(editor, text);
                    if (System.getProperty("os.name").toUpperCase(Locale.US).indexOf("WINDOWS") != -1)
                        text = "\n";
                    else
                        text = System.getProperty("line.separator");
                    // Always appends, because the call just above made this editor the clipboard
                    // owner.
                    CodeEditor.appendToClipboard(editor, text);
                    editor.getLineBuffer().deleteChars(column, row,
                            editor.getDocument().getTokenStart(row) - column, this);
                    // After the blanks are deleted the caret sits at the row end, and joinLine
                    // pulls the next row up.
                    editor.getLineBuffer().joinLine(row, this);
                }
            }
            return;
        }
    }

    public EmacsKillLineAction(CodeEditor editor) {
        this.editor = editor;
    }
}
