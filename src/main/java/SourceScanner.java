/*
 * Describes a scanned source text that can be queried by token index and by line and column: token
 * count and starts, the character and its kind at a position, predicates classifying a token by
 * index, listeners for document changes, and Readers over a TextRange with or without a named
 * encoding.
 */
import java.io.Reader;

public interface SourceScanner {
    public int getTokenCount();

    public int getTokenStart(int index);

    public char charAt(int line, int column);

    public int findIndex(int line, int column);

    public int getLineCount();

    /**
     * The number of styles that findIndex gives indexes into.
     */
    public int getRowCount();

    public boolean containsRange(int startIndex, int endIndex);

    public boolean isWhitespaceAt(int line, int column);

    public boolean isCommentAt(int line, int column);

    public boolean isStringAt(int line, int column);

    public boolean isKeyword(int index);

    public boolean isOperator(int index);

    public boolean isIdentifier(int index);

    public boolean isNumber(int index);

    public boolean isLiteral(int index);

    public boolean isSeparator(int index);

    public boolean isEndOfLine(int index);

    public void addListener(TextDocumentListener listener);

    public void removeListener(TextDocumentListener listener);

    public Reader openReader(TextRange range);

    public Reader openReaderWithEncoding(TextRange range, String encoding);
}
