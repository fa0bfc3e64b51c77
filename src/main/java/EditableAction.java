/*
 * Base for actions that act only on a selection: actionPerformed calls the subclass's perform
 * while the editor is selecting, and does nothing otherwise.
 */
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public abstract class EditableAction extends AbstractAction {
    private final CodeEditor editor;

    public void actionPerformed(ActionEvent evt) {
        if (!editor.isSelecting())
            return;
        perform(evt);
    }

    public abstract void perform(ActionEvent e);

    public EditableAction(CodeEditor editor) {
        this.editor = editor;
    }
}
