/*
 * Streams rows startRow through endRow of a SourceScanner one character per read(), putting the
 * platform line separator between rows and returning -1 once row endRow's characters are used up.
 * After each character, getForeground and getLineCount give that character's cell-style foreground
 * and style value. getBackground gives the editor's line highlight color while the most recently
 * finished row is a separator row, and null otherwise.
 */
import java.awt.Color;
import java.io.IOException;

public class CharIterator implements StyledTextReader
{
    public CharIterator(final CodeArea editor, SourceScanner document, int startRow, int endRow)
    {
        this.editor = editor;
        this.document = document;
        this.charIndex = 0;
        this.row = startRow;
        this.endRow = endRow;
        this.rowLength = document.getTokenStart(startRow);
        this.newlineIndex = 0;
        this.lineSeparator = System.getProperty("line.separator").toCharArray();
    }

    public int getLineCount()
    {
        return styleIndex;
    }

    public Color getForeground()
    {
        return foreground;
    }

    public Color getBackground()
    {
        return rowMarked ? editor.getLineHighlightColor() : null;
    }

    public int read() throws IOException
    {
        if (charIndex < rowLength)
        {
            foreground = CodeArea.getCellStyles(editor)[document.findIndex(charIndex, row)].getForeground();
            styleIndex = CodeArea.getCellStyles(editor)[document.findIndex(charIndex, row)].getStyle();

            return document.charAt(charIndex++, row);
        }

        rowMarked = document.isSeparator(row);

        if (row == endRow)
        {
            return -1;
        }

        // With a two-character separator such as CR LF, the first call past a row's end returns CR
        // and the next returns LF while moving to the next row; a one-character separator moves on
        // at once.
        if (newlineIndex < lineSeparator.length - 1)
        {
            return lineSeparator[newlineIndex++];
        }

        newlineIndex = 0;
        charIndex = 0;
        row++;
        rowLength = document.getTokenStart(row);

        return lineSeparator[lineSeparator.length - 1];
    }

    private SourceScanner document;
    private int charIndex;
    private int row;
    private int endRow;
    private int rowLength;
    private int newlineIndex;
    private char[] lineSeparator;
    private Color foreground;
    private int styleIndex;
    private boolean rowMarked;
    private final CodeArea editor;
}
