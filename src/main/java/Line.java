import java.io.Reader;

/**
 * The lexer states of a ModelBinding's rows: it keeps the state each row starts in, lexes a row on
 * demand to give the token type (the style) of each character, and after an edit lexes on until
 * the state at a row's start is what it was. The lexer is driven as SourceReader drives it:
 * setFlags sets the state, readFrom takes one row and its line break, getFlags reads the next
 * token and gives its type (-1 at the end), getPosition its length, and getSecondByte is the state
 * after the row.
 */
public class Line implements ResultCollector {
    private final TextBuffer lexer;
    private ModelBinding buffer;
    private byte[] states = new byte[1];
    private int cachedRow = -1;
    private byte[] cachedTypes;

    public Line(TextBuffer lexer) {
        this.lexer = lexer;
    }

    /**
     * The number of token types of the lexer.
     */
    public int size() {
        return lexer.getLength();
    }

    /**
     * The token type of the character at column, row; past the row's end, the type of its line
     * break.
     */
    public int rangeLength(int column, int row) {
        if (buffer == null || row >= buffer.getTokenCount()) {
            return 0;
        }
        if (row != cachedRow) {
            cachedTypes = new byte[buffer.getTokenStart(row) + 1];
            lex(row, cachedTypes);
            cachedRow = row;
        }
        return cachedTypes[Math.min(column, cachedTypes.length - 1)];
    }

    public void apply(ModelBinding model) {
        buffer = model;
        states = new byte[model.getTokenCount() + 1];
        states[0] = lexer.getFirstByte();
        relex(0, model.getTokenCount() - 1);
    }

    public void reset() {
        buffer = null;
        cachedRow = -1;
    }

    /**
     * Lexes the row from its start state; fills types (when given) and returns the state after it.
     */
    private byte lex(final int row, byte[] types) {
        final int length = buffer.getTokenStart(row);
        lexer.setFlags(states[row]);
        lexer.readFrom(new Reader() {
            private int pos;

            public int read(char[] cbuf, int off, int len) {
                if (pos > length) {
                    return -1;
                }
                int n = 0;
                while (n < len && pos <= length) {
                    cbuf[off + n++] = pos < length ? buffer.charAt(pos, row) : '\n';
                    pos++;
                }
                return n;
            }

            public void close() {
            }
        });
        int pos = 0;
        try {
            while (pos <= length) {
                byte type = lexer.getFlags();
                int tokenLength = lexer.getPosition();
                if (type == -1 || tokenLength <= 0) {
                    break;
                }
                for (int i = pos; types != null && i < pos + tokenLength && i < types.length; i++) {
                    types[i] = type;
                }
                pos += tokenLength;
            }
            return lexer.getSecondByte();
        } catch (Throwable t) {
            return lexer.getFirstByte();
        }
    }

    /**
     * Lexes from first on until last is done and a row's end state matches the stored start of
     * the next; then has the rows redrawn.
     */
    private void relex(int first, int last) {
        int rows = buffer.getTokenCount();
        int row = first;
        while (row < rows) {
            byte end = lex(row, null);
            row++;
            if (row > last && states[row] == end) {
                break;
            }
            states[row] = end;
        }
        cachedRow = -1;
        if (row - 1 > last) {
            buffer.notifyRangeAdded(first, row);
        }
    }

    /**
     * Makes room for the rows that were added (count above 0) or drops the removed ones.
     */
    private void shift(int row, int count) {
        byte[] n = new byte[states.length + count];
        if (count > 0) {
            System.arraycopy(states, 0, n, 0, row + 1);
            System.arraycopy(states, row + 1, n, row + 1 + count, states.length - row - 1);
        } else {
            System.arraycopy(states, 0, n, 0, row + 1);
            System.arraycopy(states, row + 1 - count, n, row + 1, states.length - row - 1 + count);
        }
        states = n;
    }

    // Text inserted from column, row to endColumn, endRow.
    public void onRegionChanged(SourceScanner scanner, int column, int row, int endColumn, int endRow) {
        if (buffer != null) {
            shift(row, endRow - row);
            relex(row, endRow);
        }
    }

    // Text removed from column, row to endColumn, endRow.
    public void onRegionAdded(SourceScanner scanner, int column, int row, int endColumn, int endRow) {
        if (buffer != null) {
            shift(row, row - endRow);
            relex(row, row);
        }
    }

    // A character overwritten.
    public void onTextInserted(SourceScanner scanner, int column, int row, int endColumn, char[] chars) {
        if (buffer != null) {
            relex(row, row);
        }
    }

    public void onRegionRemoved(SourceScanner scanner, int column, int row, int endColumn, int endRow) {
    }

    public void onInserted(SourceScanner scanner, int row, int endRow) {
    }

    public void onReset(SourceScanner scanner) {
    }

    public void onClosed(SourceScanner scanner) {
    }

    public void onUpdated(SourceScanner scanner, int row, int endRow) {
    }
}
