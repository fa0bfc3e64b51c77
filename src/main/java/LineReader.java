import java.io.IOException;
import java.io.Reader;

/*
<p>
  Utility class for reading lines.
</p>
 */
public abstract class LineReader {
  /*
    Returns *cbuf, possibly a resized block.
  */
  public static char[] readLines(Reader r, CharRangeHandler h, char[] cbuf) throws IOException {
    // cbuf must not be empty, or reads of length 0 never reach -1. Keep the returned array, since
    // it may have grown.
    int bufCount = 0;
    int charCount;
    int lineStart = 0;
    int lineNumber = 0;
    boolean lineFeedEat = false;

    while ((charCount = r.read(cbuf, bufCount, cbuf.length - bufCount)) != -1) {
      lineStart = 0;

      // look for line terminators: CR's, LF's, CR/LF combinations
      for (int i = bufCount; i < (bufCount + charCount); i++)
        switch (cbuf[i]) {
          // CR, LF and CR/LF each end exactly one line. Lines are numbered from 0, and a false
          // result from accept stops reading.
          case '\r':
            lineFeedEat = true;
            if (!h.accept(lineNumber++, cbuf, lineStart, i - lineStart))
              return cbuf;
            lineStart = i + 1;
            break;
          case '\n':
            if (lineFeedEat) {
              // An LF right after a CR is skipped, even across refills, since lineFeedEat
              // persists.
              lineStart++;
              lineFeedEat = false;
            } else {
              if (!h.accept(lineNumber++, cbuf, lineStart, i - lineStart))
                return cbuf;
              lineStart = i + 1;
            }
            break;
          default:
            lineFeedEat = false;
        } // switch

      // With no terminator in the buffer, a full buffer is doubled, for example from 4096 to 8192
      // characters, keeping the partial line.
      if (lineStart == 0) {
        // no lines were found ... refill
        if (bufCount + charCount == cbuf.length) {
          // resize the buffer
          char[] newCbuf = new char[cbuf.length * 2];
          System.arraycopy(cbuf, 0, newCbuf, 0, cbuf.length);
          bufCount = cbuf.length;
          cbuf = newCbuf;
        } else
          bufCount += charCount; // no more chars in this buffer ... go refill
      } else if (lineStart < bufCount + charCount) {
        // a non-terminated line fragment was found, shift to left in buffer
        System.arraycopy(cbuf, lineStart, cbuf, 0, bufCount + charCount - lineStart);
        bufCount += charCount - lineStart;
      } else
        bufCount = 0;
    } // while

    // A final line without a terminator goes to emit() rather than accept().
    if (bufCount != 0) {
      // there's an unterminated line in the input stream
      h.emit(lineNumber, cbuf, 0, bufCount);
    }

    return cbuf;
  }
}
