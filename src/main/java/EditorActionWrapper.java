/*
 * Turns a caret move into a selection change. With no selection the drag start is set at the
 * caret; the wrapped EditorAction then runs with the editing flag set, so it keeps the selection.
 * Afterwards the drag end follows the new caret and selecting is switched on.
 */
import javax.swing.AbstractAction;
import java.awt.event.ActionEvent;

public class EditorActionWrapper extends AbstractAction {
    private EditorAction delegate;
    private final CodeEditor editor;

    public void actionPerformed(ActionEvent evt) {
        if (!editor.isSelecting())
            editor.setDragStart(editor.getCaretColumn(), editor.getCaretRow());
        CodeEditor.setEditing(editor, true);
        delegate.actionPerformed(evt);
        CodeEditor.setEditing(editor, false);
        editor.setDragEnd(editor.getCaretColumn(), editor.getCaretRow());
        editor.setSelecting(true);
    }

    /**
     * Enabled without a selection too, since it starts one at the caret.
     */
    public boolean isEnabled() {
        return true;
    }

    public EditorActionWrapper(CodeEditor editor, EditorAction delegate) {
        this.editor = editor;
        this.delegate = delegate;
    }
}
