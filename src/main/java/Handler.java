/**
 * The indent strategy of a CodeEditor: what happens to indentation as lines are typed and formatted.
 */
public interface Handler {
    /**
     * Indents the new line after a line break and returns the caret column on it.
     */
    int getLineIndent(CodeEditor editor, int line);

    /**
     * Reindents the line and returns the caret column on it.
     */
    int indentLine(CodeEditor editor, int line);

    /**
     * Called after a character is typed; returns the caret column.
     */
    int onCharTyped(CodeEditor editor, char ch, int line, int column);

    void reindentLines(CodeEditor editor, int startLine, int endLine);
}
