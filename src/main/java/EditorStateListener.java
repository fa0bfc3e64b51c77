/**
 * Refreshes CodeEditor's selection-dependent actions on every entry change by calling
 * updateActionStates; onEntry does nothing.
 */
public class EditorStateListener implements EntryListener {
    private final CodeEditor editor;

    public void onEntry(CodeArea entry) {}

    public void onEntryChanged(CodeArea source, boolean selectionChanged) {
        CodeEditor.updateActionStates(editor);
    }

    public EditorStateListener(CodeEditor editor) {
        this.editor = editor;
    }
}
