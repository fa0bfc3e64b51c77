/**
 * Receives SourceReader's forwarded scan callbacks; reportBounds also carries the line's text and
 * its entering parser state.
 */
public interface SourceReaderListener
{
    public void begin();
    public void report(String width);
    public void reportBounds(String fileName, int fileIndex, int line,
	int offset, String contents, byte state);
    public void end();
}
