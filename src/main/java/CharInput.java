import java.io.IOException;
import java.io.Reader;

/**
 * Reads a source for SourceReader one line at a time: each fill puts the next line, without its
 * terminator (CR, LF or CR LF), into the parse state, the lines numbered from 1. The buffer grows
 * for a line longer than it.
 */
public class CharInput
{
    private final Reader in;
    private char[] buffer;
    /** The chars read and not yet handed out are buffer[start] to buffer[end - 1]. */
    private int start, end;
    private boolean eof;

    public CharInput(Reader in, char[] buffer)
    {
	this.in = in;
	this.buffer = buffer;
    }

    /**
     * Sets chars, offset and length to the next line and counts it in index; complete tells
     * whether it ended with a terminator. At the end of the input done is set instead.
     */
    public void fill(SourceReader.ParseState state) throws IOException
    {
	int i = start;
	while (true)
	{
	    while (i < end && buffer[i] != '\n' && buffer[i] != '\r')
		i++;
	    // A CR at the end of the buffer waits for the next char, which may be its LF.
	    if (i < end && (buffer[i] == '\n' || i + 1 < end || eof))
	    {
		int next = i + 1;
		if (buffer[i] == '\r' && next < end && buffer[next] == '\n')
		    next++;
		setLine(state, i - start, true);
		start = next;
		return;
	    }
	    if (eof)
	    {
		if (i > start)
		{
		    setLine(state, i - start, false);
		    start = end;
		    return;
		}
		state.done = true;
		state.length = 0;
		return;
	    }
	    i -= start;
	    System.arraycopy(buffer, start, buffer, 0, end - start);
	    end -= start;
	    start = 0;
	    if (end == buffer.length)
	    {
		char[] larger = new char[buffer.length * 2];
		System.arraycopy(buffer, 0, larger, 0, end);
		buffer = larger;
	    }
	    int n = in.read(buffer, end, buffer.length - end);
	    if (n == -1)
		eof = true;
	    else
		end += n;
	}
    }

    private void setLine(SourceReader.ParseState state, int length, boolean complete)
    {
	state.chars = buffer;
	state.offset = start;
	state.length = length;
	state.complete = complete;
	state.done = false;
	state.index++;
    }
}
