import javax.swing.AbstractAction;
import java.awt.event.ActionEvent;

/**
 * Replaces any selection with clipboard text: the selection is deleted, selecting is cleared, and
 * the caret is moved to the selection start before the insert. closeUndoGroup calls surround the
 * work; a clipboard without text gives a beep.
 */
public class PasteAction extends AbstractAction {
    private final CodeEditor editor;

    public void actionPerformed(ActionEvent evt) {
        CodeEditor.setEditMode(editor, EditMode.NONE);
        if (!CodeEditor.isWritable(editor)) {
            return;
        } else {
            editor.getLineBuffer().closeUndoGroup();
            if (editor.isSelecting()) {
                editor.getLineBuffer().closeUndoGroup();
                editor.deleteSelection();
                editor.setSelecting(false);
                editor.setCaretPosition(editor.getSelectionStartColumn(), editor.getSelectionStartRow());
            }
            CodeEditor.pasteFromClipboard(editor);
            editor.getLineBuffer().closeUndoGroup();
            return;
        }
    }

    public PasteAction(CodeEditor editor) {
        this.editor = editor;
    }
}
