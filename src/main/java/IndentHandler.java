/**
 * Supplies editor indentation hooks: reindenting does nothing, indentLine and onCharTyped pass
 * back the editor's indent or the given column, and getLineIndent copies the previous line's
 * leading tabs and spaces into the given line.
 */
public class IndentHandler implements Handler
{
    public void reindentLines(CodeEditor codeEditor, int position, int dir)
    {
    }

    public int indentLine(CodeEditor codeEditor, int position)
    {
        return codeEditor.getIndent();
    }

    public int getLineIndent(CodeEditor codeEditor, int line)
    {
        // Returns how many characters were copied: a previous line of tab and space with token
        // start 2 inserts both at offsets 0 and 1 of this line and returns 2.
        int targetLine = line - 1;
        int offset = 0;
        // Copy the leading tabs and spaces of the previous line into this line
        for (LineBuffer buffer = codeEditor.getLineBuffer(); offset < buffer.getTokenStart(targetLine); ++offset)
        {
            char ch = buffer.charAt(offset, targetLine);
            switch (ch)
            {
                case '\t':
                    buffer.insertChar(offset, line, '\t', codeEditor);
                    break;

                case ' ':
                    buffer.insertChar(offset, line, ' ', codeEditor);
                    break;

                default:
                    return offset;
            }
        }
        return offset;
    }

    public int onCharTyped(CodeEditor codeEditor, char ch, int offset, int column)
    {
        return column;
    }
}
