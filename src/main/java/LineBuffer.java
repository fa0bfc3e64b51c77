import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

/**
 * The editable text of an editor: rows of characters with undo. Every change goes through
 * insertText and removeText, where a line break counts as one character '\n'; changes made by the
 * EditHistory itself (undo, redo) are not recorded again. Positions are given as column, row.
 * Styles come from a subclass: here every character has style 0 out of one.
 */
public class LineBuffer extends AbstractTextModel {
    private final Vector rows = new Vector();
    private final EditHistory history = new EditHistory(this);
    private final Vector stateListeners = new Vector();
    private boolean modifiable = true;

    public LineBuffer() {
        rows.addElement(new StringBuffer());
    }

    /**
     * Reads the whole text; "\r\n" and a lone '\r' end a row as '\n' does. A buffer that is not
     * modifiable refuses edits in its editors.
     */
    public LineBuffer(Reader in, boolean modifiable, int bufferSize) throws IOException {
        this.modifiable = modifiable;
        StringBuffer row = new StringBuffer();
        char[] chunk = new char[Math.max(bufferSize, 1024)];
        boolean afterCr = false;
        int n;
        while ((n = in.read(chunk)) != -1) {
            for (int i = 0; i < n; i++) {
                char c = chunk[i];
                if (c == '\n' && afterCr) {
                    afterCr = false;
                    continue;
                }
                afterCr = c == '\r';
                if (c == '\n' || c == '\r') {
                    rows.addElement(row);
                    row = new StringBuffer();
                } else {
                    row.append(c);
                }
            }
        }
        rows.addElement(row);
    }

    private StringBuffer row(int row) {
        return (StringBuffer) rows.elementAt(row);
    }

    public int getTokenCount() {
        return rows.size();
    }

    /**
     * The length of the row.
     */
    public int getTokenStart(int row) {
        return row(row).length();
    }

    public char charAt(int column, int row) {
        return row(row).charAt(column);
    }

    public char[] getChars(int column, int row, int count) {
        char[] chars = new char[count];
        row(row).getChars(column, column + count, chars, 0);
        return chars;
    }

    public boolean isModifiable() {
        return modifiable;
    }

    public void setModifiable(boolean modifiable) {
        this.modifiable = modifiable;
    }

    /**
     * The style of the character at column, row: an index below getRowCount().
     */
    public int modelIndexAt(int column, int row) {
        return 0;
    }

    /**
     * The number of styles.
     */
    public int getRowCount() {
        return 1;
    }

    public int findIndex(int column, int row) {
        return modelIndexAt(column, row);
    }

    public int getLineCount() {
        return getTokenCount();
    }

    // Row and cell marks: a plain buffer has none.
    public boolean containsRange(int column, int row) {
        return false;
    }

    public boolean isWhitespaceAt(int column, int row) {
        return false;
    }

    public boolean isCommentAt(int column, int row) {
        return false;
    }

    public boolean isStringAt(int column, int row) {
        return false;
    }

    public boolean isKeyword(int row) {
        return false;
    }

    public boolean isOperator(int row) {
        return false;
    }

    public boolean isIdentifier(int row) {
        return false;
    }

    public boolean isNumber(int row) {
        return false;
    }

    public boolean isLiteral(int row) {
        return false;
    }

    public boolean isSeparator(int row) {
        return false;
    }

    public boolean isEndOfLine(int row) {
        return false;
    }

    /**
     * Inserts text at column, row; its '\n' characters break rows. The listeners hear the region
     * inserted, from column, row to the last inserted character.
     */
    public void insertText(int column, int row, char[] text, Object source) {
        if (text.length == 0) {
            return;
        }
        boolean before = history.canUndo(), beforeRedo = history.canRedo();
        if (source != history) {
            history.record(column, row, new char[0], text);
        }
        StringBuffer first = row(row);
        String tail = first.substring(column);
        first.setLength(column);
        int r = row, c = column;
        for (int i = 0; i < text.length; i++) {
            if (text[i] == '\n') {
                rows.insertElementAt(new StringBuffer(), ++r);
                c = 0;
            } else {
                row(r).insert(c++, text[i]);
            }
        }
        row(r).append(tail);
        notifyInserted(column, row, c - 1, r);
        fireStates(before, beforeRedo);
    }

    /**
     * Removes count characters from column, row on, line breaks included. The listeners hear the
     * region removed: to its last character on one row, to the column after it across rows.
     */
    public void removeText(int column, int row, int count, Object source) {
        if (count == 0) {
            return;
        }
        boolean before = history.canUndo(), beforeRedo = history.canRedo();
        StringBuffer removed = new StringBuffer();
        int r = row, c = column;
        for (int i = 0; i < count; i++) {
            if (c < row(r).length()) {
                removed.append(row(r).charAt(c++));
            } else {
                removed.append('\n');
                r++;
                c = 0;
            }
        }
        if (source != history) {
            char[] chars = new char[removed.length()];
            removed.getChars(0, chars.length, chars, 0);
            history.record(column, row, chars, new char[0]);
        }
        String tail = row(r).substring(c);
        for (int i = r; i > row; i--) {
            rows.removeElementAt(i);
        }
        row(row).setLength(column);
        row(row).append(tail);
        if (r == row) {
            notifyUpdated(column, row, c - 1, row);
        } else {
            notifyUpdated(column, row, c, r);
        }
        fireStates(before, beforeRedo);
    }

    public void insertChar(int column, int row, char c, Object source) {
        insertText(column, row, new char[] {c}, source);
    }

    public void insertChars(int column, int row, char[] chars, Object source) {
        insertText(column, row, chars, source);
    }

    /**
     * Inserts what the reader gives ("\r\n" read as '\n') and returns the position after it.
     */
    public TextPosition insert(int column, int row, Reader in, Object source) throws IOException {
        StringBuffer text = new StringBuffer();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\r') {
                continue;
            }
            text.append((char) c);
        }
        char[] chars = new char[text.length()];
        text.getChars(0, chars.length, chars, 0);
        insertText(column, row, chars, source);
        int lastBreak = text.lastIndexOf("\n");
        int rowsAdded = 0;
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '\n') {
                rowsAdded++;
            }
        }
        return rowsAdded == 0 ? new TextPosition(row, column + chars.length)
            : new TextPosition(row + rowsAdded, chars.length - lastBreak - 1);
    }

    /**
     * Puts c in place of the character at column, or appends it at the row's end.
     */
    public void overwriteChar(int column, int row, char c, Object source) {
        boolean before = history.canUndo(), beforeRedo = history.canRedo();
        StringBuffer r = row(row);
        char[] old = column < r.length() ? new char[] {r.charAt(column)} : new char[0];
        if (source != history) {
            history.record(column, row, old, new char[] {c});
        }
        if (old.length == 0) {
            r.append(c);
        } else {
            r.setCharAt(column, c);
        }
        notifyTextInserted(column, row, column, new char[] {c});
        fireStates(before, beforeRedo);
    }

    public void deleteChar(int column, int row, Object source) {
        removeText(column, row, 1, source);
    }

    public void deleteChars(int column, int row, int count, Object source) {
        removeText(column, row, count, source);
    }

    /**
     * Removes the range, both ends included; an end column of -1 keeps all of the end row.
     */
    public void deleteRange(TextRange range, Object source) {
        int count = range.getEndColumn() + 1 - range.getStartColumn();
        for (int r = range.getStartLine(); r < range.getEndLine(); r++) {
            count += getTokenStart(r) + 1;
        }
        removeText(range.getStartColumn(), range.getStartLine(), count, source);
    }

    public void splitLine(int column, int row, Object source) {
        insertText(column, row, new char[] {'\n'}, source);
    }

    /**
     * Joins the next row onto this one.
     */
    public void joinLine(int row, Object source) {
        removeText(getTokenStart(row), row, 1, source);
    }

    public void closeUndoGroup() {
        history.closeGroup();
    }

    public boolean canUndo() {
        return history.canUndo();
    }

    public boolean canRedo() {
        return history.canRedo();
    }

    public TextPosition undo(Object source) {
        boolean before = history.canUndo(), beforeRedo = history.canRedo();
        TextPosition position = history.undo();
        fireStates(before, beforeRedo);
        return position;
    }

    public TextPosition redo() {
        boolean before = history.canUndo(), beforeRedo = history.canRedo();
        TextPosition position = history.redo();
        fireStates(before, beforeRedo);
        return position;
    }

    /**
     * The listener's first state is whether undo is possible, its second whether redo is.
     */
    public void addStateListener(DualStateListener listener) {
        stateListeners.addElement(listener);
    }

    public void removeStateListener(DualStateListener listener) {
        stateListeners.removeElement(listener);
    }

    private void fireStates(boolean couldUndo, boolean couldRedo) {
        for (int i = 0; i < stateListeners.size(); i++) {
            DualStateListener l = (DualStateListener) stateListeners.elementAt(i);
            if (couldUndo != history.canUndo()) {
                l.onFirstChanged(this, history.canUndo());
            }
            if (couldRedo != history.canRedo()) {
                l.onSecondChanged(this, history.canRedo());
            }
        }
    }
}
