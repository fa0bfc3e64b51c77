/*
 * Acts as the debug view's event sink and passes the scan's callbacks on to a
 * SourceReaderListener. A caller picks a whole file or a range with setFileSource or
 * setRangeSource, then calls beginSession, which registers this object and starts the scan. Each
 * reportBounds opens the named file from the project's file tree, chooses JSP or Java language
 * support by its extension, and moves forward through the file line by line until it reaches the
 * requested index. Each line is fed to the parser through readerAdapter to track lexical state.
 * The listener then gets that line's text and the parser state in force before the line.
 */
import java.io.IOException;
import java.io.Reader;
import java.util.Locale;

public class SourceReader implements EventSink
{
    private String fileName;
    private boolean wholeFile;
    private int startLine, startColumn;
    private String encoding;
    private boolean trimmed;
    private BuildConfig project;
    private SourceReaderListener listener;
    private String contextPath;

    private String currentPath;
    private ParseState state;
    /**
     * The byte state after the last parsed line, and the state before it; previousState is what
     * reaches the listener.
     */
    private byte currentState, previousState;
    private char[] charBuffer;
    private JavaLanguageSupport textParser;
    private JspLanguageSupport jspParser;
    private TextBuffer activeParser;
    private CharInput inputBuffer;
    private Reader reader;
    private Reader readerAdapter;
    private int updateCount;

    public SourceReader(BuildConfig project, SourceReaderListener listener)
    {
	state = new ParseState();
	this.project = project;
	this.listener = listener;
	textParser = new JavaLanguageSupport();
	jspParser = new JspLanguageSupport();
	// Serves the current line from the parse state, followed by a newline
	readerAdapter = new Reader()
	{
	    private int pos;

	    public void close()
	    {
	    }

	    // Returns -1 once both the line and its newline are delivered. For example, with length 3
	    // and len 10, it copies 3 chars, appends '\n' and returns 4; the next call returns -1.
	    public int read(char[] buffer, int off, int len)
	    {
		if (pos == state.length + 1)
		    return -1;
		int l = Math.min(state.length - pos,len);
		System.arraycopy(state.chars,state.offset + pos,
		    buffer,off,l);
		pos += l;
		if (pos == state.length && l < len)
		{
		    buffer[off+l] = '\n';
		    l++;
		    pos++;
		}
		return l;
	    }

	    public void reset()
	    {
		pos = 0;
	    }
	};
    }

    public void setFileSource(String fileName, String encoding, boolean trim,
	String contextPath)
    {
	this.fileName = fileName;
	wholeFile = true;
	this.encoding = encoding;
	trimmed = trim;
	this.contextPath = contextPath;
    }

    public void setRangeSource(String fileName, int startLine,
	int startColumn, String encoding, boolean trim, String contextPath)
    {
	this.fileName = fileName;
	wholeFile = false;
	this.startLine = startLine;
	this.startColumn = startColumn;
	this.encoding = encoding;
	trimmed = trim;
	this.contextPath = contextPath;
    }

    public void endSession()
    {
	project.getDebugView().stop();
    }

    public void beginSession()
    {
	project.getDebugView().setEventSink(this);
	// An empty path makes the first reportBounds with a real name open its file.
	currentPath = "";
	// This buffer goes to each CharInput built in reportBounds.
	charBuffer = new char[32768];
	if (wholeFile)
	{
	    project.getDebugView().scanFile(fileName,
		trimmed);
	}
	else
	{
	    project.getDebugView().scanRange(fileName,
		startLine,startColumn,trimmed);
	}
    }

    public void reportBounds(String name, int fileIndex, int line, int column,
	int offset)
    {
	// Reading only moves forward, so a different file or an earlier index (say the state is at 5
	// and index 3 is requested) reopens the file and reads from the start.
	if (!name.equals(currentPath) || state.index > fileIndex)
	{
	    if (reader != null)
	    {
		try
		{
		    reader.close();
		}
		catch (IOException io) {}
	    }
	    NamedNode node = project.getFileTree()
		.findNode(name);
	    if (node != null && node.isFile()
		&& node.canRead())
	    {
		try
		{
		    AbstractFileEntry entry = (AbstractFileEntry)node;
		    // Type 1 entries are read through the DebugFactory model by qualified name; all others
		    // go through the entry with the context path.
		    if (entry.getFileType() == 1)
		    {
			reader = DebugFactory.getModel()
			    .openReader(entry.getQualifiedName());
		    }
		    else
			reader = entry.openReader(contextPath);
		    if (entry.getName().toUpperCase(Locale.US).endsWith(".JSP"))
			activeParser = jspParser;
		    else
			activeParser = textParser;
		    // Both states start at the parser's initial byte, so the first line is reported with
		    // the initial state.
		    currentState = previousState = activeParser.getFirstByte();
		    activeParser.setFlags(currentState);
		    inputBuffer = new CharInput(reader,charBuffer);
		    this.currentPath = name;
		    state = new ParseState();
		}
		catch (IOException e)
		{
		    try
		    {
			if (reader != null)
			    reader.close();
		    }
		    catch (IOException io) {}
		    reader = null;
		    currentPath = null;
		    return;
		}
	    }
	    else
	    {
		// A null currentPath makes the next call try to open its file again.
		reader = null;
		currentPath = null;
		return;
	    }
	}
	try
	{
	    // If the input ends before the index is reached, the listener still gets the last line
	    // read.
	    while (state.index != fileIndex && !state.done)
	    {
		inputBuffer.fill(state);
		// The text passed to the listener below is taken from the array the state now refers to.
		charBuffer = state.chars;
		readerAdapter.reset();
		previousState = currentState;
		currentState = parseNext(readerAdapter);
	    }
	}
	catch (IOException e)
	{
	    try
	    {
		if (reader != null)
		    reader.close();
	    }
	    catch (IOException io) {}
	    reader = null;
	    currentPath = null;
	    return;
	}
	if (listener != null)
	{
	    // Only line and offset are passed on; the column is dropped.
	    listener.reportBounds(name,fileIndex,line,offset,
		new String(charBuffer,state.offset,state.length),
		previousState);
	}
	updateCount++;
    }

    private byte parseNext(Reader in)
    {
	activeParser.readFrom(in);
	int pos = 0;
	// Parser positions are summed until they pass the line's length plus its appended newline.
	while (pos < state.length + 1)
	{
	    try
	    {
		activeParser.getFlags();
		pos += activeParser.getPosition();
	    }
	    catch (Throwable t)
	    {
		// Restart the parser from its initial state
		activeParser.setFlags(activeParser.getFirstByte());
		break;
	    }
	}
	// The parser's second byte becomes the state carried into the next line.
	return activeParser.getSecondByte();
    }

    public void begin()
    {
	if (listener != null)
	    listener.begin();
    }

    public void report(String width)
    {
	if (listener != null)
	    listener.report(width);
    }

    public void end()
    {
	if (reader != null)
	{
	    try
	    {
		reader.close();
	    }
	    catch (IOException e) {}
	}
	if (listener != null)
	    listener.end();
    }

    /**
     * Holds the current line as chars[offset..offset+length); index is its position in the file,
     * and done ends the advance loop in reportBounds.
     */
    static class ParseState
    {
	public boolean done;
	public boolean complete;
	public int index;
	public char[] chars;
	public int offset;
	public int length;

	private void set(boolean done, boolean complete, int index,
		 	char[] chars, int offset, int length)
	{
	    this.done = done;
	    this.complete = complete;
	    this.index = index;
	    this.chars = chars;
	    this.offset = offset;
	    this.length = length;
	}
    }
}
