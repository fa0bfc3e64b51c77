public class IndentHandler implements Handler
{
    public void onEdit(CodeEditor codeEditor, int position, int dir)
    {
    }

    public int getLength(CodeEditor codeEditor, int position)
    {
        return codeEditor.getIndentWidth();
    }

    /**
     * Returns the number of tabs and spaces copied, which equals this line's new indent. Each
     * character is inserted at the offset it was read from, and line must be at least 1.
     */
    public int countIndent(CodeEditor codeEditor, int line)
    {
        int targetLine = line - 1;
        int offset = 0;
        // Copy the leading tabs and spaces of the previous line into this line
        for (LineBuffer buffer = codeEditor.getDocument2(); offset < buffer.getLineLength(targetLine); ++offset)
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

    public int computeColumn(CodeEditor codeEditor, char ch, int offset, int column)
    {
        return column;
    }
}
