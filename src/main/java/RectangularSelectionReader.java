import java.io.IOException;
import java.io.Reader;

/**
 * This is a Java Reader class which is used to read text selection data out of
 * a source view and into a supported target (such as a Java <code>Reader</code>
 * stream).  Since this class must mimic the standard Java Reader interface, its
 * methods read text one character at a time.
 *
 * Since the source view may change as these characters are read, this stream
 * reads the current line and column state of the source.
 *
 * The reader is constructed with the stream representing the input data, determining the
 * number of lines at the stream creation time.  Requesting data from a line that has been
 * deleted will return no data, effectively ending input from the stream
 */
public class RectangularSelectionReader extends Reader
{
	/** Data to read */
	private SourceScanner text;
	/** Current read location */
	private int column, line;
	/** Boundaries of the source */
	private int endColumn, endLine;
	/** Character used as a tab character */
	private char tabChar;
	/** Position within the line separator */
	private int separatorIndex;
	/** Separator characters between lines */
	private char[] lineSeparator;

	/**
	 * RectangularSelectionReader object constructor
	 * @param text Source view/data to stream characters from
	 * @param c1 Column to start reading data from
	 * @param l1 Line to start reading data from
	 * @param c2 Last column to read on the last line
	 * @param l2 Last line to read
	 * @param spaces Set to true to replace tab characters with spaces
	 */
	public RectangularSelectionReader(SourceScanner text, int c1, int l1, int c2, int l2,
		boolean spaces)
	{
		// The platform's line.separator property separates the lines.
		this(text,c1,l1,c2,l2,spaces,System.getProperty("line.separator"));
	}

	/**
	 * RectangularSelectionReader object constructor
	 * @param text Source view/data to stream characters from
	 * @param c1 Column to start reading data from
	 * @param l1 Line to start reading data from
	 * @param c2 Last column to read on the last line
	 * @param l2 Last line to read
	 * @param spaces Set to true to replace tab characters with spaces
	 * @param separator String separating lines
	 */
	public RectangularSelectionReader(SourceScanner text, int c1, int l1, int c2, int l2,
		boolean spaces, String separator)
	{
		this.text = text;
		this.column = c1;
		this.line = l1;
		this.endLine = l2;
		this.endColumn = c2;
		// An end line past the last line is clamped to the last line, and the end column moves to
		// that line's getTokenStart bound.
		if (this.endLine > this.text.getTokenCount()-1)
		{
			this.endLine = this.text.getTokenCount()-1;
			this.endColumn = this.text.getTokenStart(this.endLine);
		}
		// The end column never exceeds the bound of the end line.
		if (this.endColumn > this.text.getTokenStart(this.endLine))
			this.endColumn = this.text.getTokenStart(this.endLine);
		this.tabChar = (spaces? ' ':'\t');
		this.separatorIndex = 0;
		// The separator must be non-empty, because read always indexes its last character.
		this.lineSeparator = separator.toCharArray();
	}

	/**
	 * Read the next character from the stream
	 * @return Integer containing the next character in the stream or -1 if the end of the stream
	 * has been reached
	 * @exception IOException Exception thrown while streaming the data
	 */
	public int read() throws IOException
	{
		// Locking the source keeps the line count and the characters consistent while the view
		// changes.
		synchronized (this.text)
		{
			int lineCount = this.text.getTokenCount();
			if (this.line < this.endLine && this.line < lineCount)
			{
				// The separator is returned one character per call. Its last character also moves
				// to column 0 of the next line. For example, with "\r\n", '\r' comes first, then
				// '\n' advances the line. Only the first line starts at c1.
				if (this.column < this.text.getTokenStart(this.line))
				{
					// With spaces set, each tab becomes one space; tabs are not expanded to a
					// width.
					char ch = this.text.charAt(this.column++,this.line);
					return (ch != '\t'? ch:this.tabChar);
				}
				else if (this.separatorIndex < this.lineSeparator.length-1)
					return this.lineSeparator[this.separatorIndex++];
				else
				{
					this.separatorIndex = 0;
					this.column = 0;
					this.line++;
					return this.lineSeparator[this.lineSeparator.length-1];
				}
			}
			else if (this.line == this.endLine && this.line < lineCount)
			{
				// The end column is inclusive. With an end column of 3 on a line whose bound is
				// 10, columns up to 3 are read. When the end column equals the bound, a final
				// separator follows.
				if (this.column <= this.endColumn &&
					this.column <= this.text.getTokenStart(this.line))
				{
					if (this.column < this.text.getTokenStart(this.line))
					{
						char ch = this.text.charAt(this.column++,this.line);
						return (ch != '\t'? ch:this.tabChar);
					}
					else if (this.separatorIndex < this.lineSeparator.length-1)
						return this.lineSeparator[this.separatorIndex++];
					else
					{
						this.separatorIndex = 0;
						this.column = 0;
						this.line++;
						return this.lineSeparator[this.lineSeparator.length-1];
					}
				}
			}
		}
		// -1 is returned past the end line, and also when the lines have been deleted from under
		// the reader.
		return -1;
	}

	/**
	 * Read <code>len</code> characters from the stream into the character array <code>buffer</code>
	 * starting at index <code>offset</code>.  If <code>len</code> characters are not read from
	 * the stream due to an invalid position within the selection, the number of characters
	 * read from the stream is returned.  Otherwise <code>len</code> is returned
	 * @param buffer Character array to store data in
	 * @param offset Index into the character array <code>buffer</code> to copy data to
	 * @param len Maximum number of characters to transfer from the stream to buffer
	 * @return Number of characters read or -1 if the end of the stream has been reached.
	 * @exception IOException Exception thrown when reading or writing data
	 * @exception IndexOutOfBoundsException Exception thrown when writing outside the bounds of
	 * the array passed in the function parameters
	 * @exception NullPointerException Exception thrown when passing in a null character array
	 */
	public int read(char[] buffer, int offset, int len) throws IOException
	{
		if (buffer == null)
			throw new NullPointerException();
		else if (len < 0)
			throw new IndexOutOfBoundsException();
		else if (offset < 0)
			throw new IndexOutOfBoundsException();
		else if (len+offset > buffer.length)
			throw new IndexOutOfBoundsException();
		else if (len == 0)
			return 0;

		// Read the first set of characters

		int ch;
		// Only the first read can return -1. After at least one character, an early end returns
		// the count read so far.
		if ((ch=this.read()) == -1)
			return -1;
		else
		{
			int cch = 1;
			buffer[offset++] = (char) ch;

			// Attempt to read the input stream as many times as specified in length

			while (cch < len)
			{
				if ((ch=this.read()) != -1)
				{
					++cch;
					buffer[offset++] = (char) ch;
				}
				else
					break;
			}
			return cch;
		}
	}

	/**
	 * Close the stream.  This method does not close the underlying data structure.
	 * @exception IOException Exception thrown when closing the stream (not used)
	 * @see java.io.Writer#close
	 */
	public void close() throws IOException { }
}
