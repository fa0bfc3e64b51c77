/**
 * Keeps the editor's UNDO action enabled in step with the buffer's first state flag, and REDO with
 * the second, as the LineBuffer reports changes.
 */
public class UndoRedoStateListener implements DualStateListener {
    private final CodeEditor editor;

    public void onFirstChanged(LineBuffer source, boolean state) {
        editor.getAction(ActionKey.UNDO).setEnabled(state);
    }

    public void onSecondChanged(LineBuffer source, boolean state) {
        editor.getAction(ActionKey.REDO).setEnabled(state);
    }

    public UndoRedoStateListener(CodeEditor editor) {
        this.editor = editor;
    }
}
