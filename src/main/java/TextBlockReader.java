/*
 * Reader that streams text from a SourceScanner from a start column and row to an end column and
 * row, one char per read() call. On rows before the last, columns run up to
 * source.getTokenStart(row); the last row stops after lastColumn. Between rows it emits padChars
 * in order, and the final pad char advances to the next row. When blockCaret is true, tabs become
 * spaces. read(char[], int, int) fills the buffer through repeated read() calls.
 */
import java.io.IOException;
import java.io.Reader;

public class TextBlockReader extends Reader {
  private SourceScanner source;
  private int column, row;
  private int lastColumn, rowEnd, lastRow;
  private char tabReplacement;
  private int padIndex;
  private char[] padChars;

  public TextBlockReader(SourceScanner source, int startColumn,  int startRow, int endColumn, int endRow, boolean blockCaret, String padChars) {
    this.source = source;
    this.column = startColumn;
    this.row = startRow;
    // The end row is clamped to the last row the source has, and the end column to one before that
    // row's getTokenStart value.
    this.lastRow = (endRow < source.getTokenCount()) ? endRow : source.getTokenCount() - 1;
    this.lastColumn = (endColumn < source.getTokenStart(lastRow)) ? endColumn : source.getTokenStart(lastRow) - 1;

    // On a one-row range, reading stops after lastColumn inclusive; otherwise the first row runs
    // from startColumn to its row end.
    this.rowEnd = (startRow == lastRow) ? lastColumn + 1 : source.getTokenStart(startRow);
    this.tabReplacement = blockCaret ? ' ' : '\t';
    this.padIndex = 0;
    this.padChars = padChars.toCharArray();
  }

  public int read() throws IOException {
    int c;

    // Between rows, with padChars "\r\n", this returns '\r' first; the next call returns '\n' and
    // moves to column 0 of the next row.
    if (column < rowEnd) {
      c = source.charAt(column++, row);
      return (c != '\t') ? c : tabReplacement;
    } else if (row == lastRow)
      return -1;
    else
      if (padIndex < padChars.length - 1)
        return padChars[padIndex++];
       else {
        column = 0;
        padIndex = 0;
        row++;
        rowEnd = (row == lastRow) ? lastColumn + 1 : source.getTokenStart(row);
        return padChars[padChars.length - 1];
      }
  }

  public int read(char[] cbuf, int off, int len) throws IOException {
    int count, c;

    // Arguments are checked as the Reader contract requires before anything is consumed.
    if (cbuf == null)
      throw new NullPointerException();
    else if (len < 0)
      throw new IndexOutOfBoundsException();
    else if (off < 0)
      throw new IndexOutOfBoundsException();
    else if (len + off > cbuf.length)
      throw new IndexOutOfBoundsException();
    else if (len == 0)
      return 0;

    c = read();
    // -1 is returned only when nothing could be read. A short final block returns the count
    // actually stored.
    if (c == -1)
      return -1;
    else {
      count = 1;
      cbuf[off++] = (char) c;
    }
   
    while ((count < len) && (c = read()) != -1) {
      cbuf[off++] = (char) c;
      count++;
    }

    return count;
  }

  /**
   * Closing does nothing, and the SourceScanner stays with the caller.
   */
  public void close() throws IOException {
  }
}
