/**
 * Callback that is handed a CodeEditor to act on.
 */
public interface MessageListener {
    void handle(CodeEditor codeEditor);
}
