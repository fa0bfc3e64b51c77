/*
 * Finds regular-expression matches inside the comments of source text read from a Reader and
 * reports them as flagged warnings. scan runs each char through a state machine that separates
 * code, strings and comments while it tracks line numbers. It hands each comment line to
 * matchLine, which tries every pattern on that text through one reused CharArrayWindow and sends
 * the first hit per pattern to report. report reads the navigator that scan stores.
 */
import java.io.IOException;
import java.io.Reader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommentFilter
{
    private ScreenLog       reporter;
    private BytecodeNavigator   source;
    private CharArrayWindow     window;
    private Matcher         matchers[];
    /**
     * Holds the unfinished current line at its front between reads; it doubles when one line fills
     * it and keeps the larger size for later scans.
     */
    private char            buffer[];
    private int             headerIndex;
    private int             savedState;

    /**
     * Flag 2 is Pattern.CASE_INSENSITIVE, and each matcher starts on an empty string so later
     * calls only reset it onto new text; caseSensitive is read by the same index as pattern, so it
     * needs at least as many entries.
     */
    public CommentFilter(ScreenLog reporter, String pattern[], boolean caseSensitive[])
    {
        window = new CharArrayWindow();
        buffer = new char[10000];
        this.reporter = reporter;
        matchers = new Matcher[pattern.length];
        for(int i = 0; i < pattern.length; i++)
        {
            if(caseSensitive[i])
                matchers[i] = Pattern.compile(pattern[i]).matcher("");
            else
                matchers[i] = Pattern.compile(pattern[i], 2).matcher("");
        }

    }

    public void scan(Reader in, BytecodeNavigator source, boolean parseHeader)
        throws IOException
    {
        if(matchers.length == 0)
            return;
        this.source = source;
        int lineStart = 0;
        int start = 0;
        int line = 1;
        int column = 1;
        int state = 0;
        int next = 0;
        boolean cr = false;
        do
        {
            // Reached only when the kept partial line fills the buffer, since processed lines are
            // shifted out after every read.
            if(buffer.length == start)
            {
                char newBuffer[] = new char[buffer.length * 2];
                System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
                buffer = newBuffer;
            }
            if((next = in.read(buffer, start, buffer.length - start)) == -1)
            {
                // At end of input only an open line comment is still matched, up to the last char
                // read.
                if(state == 2)
                    matchLine(line, column, (lineStart + column) - 1, (start - lineStart - column) + 1);
                break;
            }
            next += start;
            while(start < next) 
            {
                char c = buffer[start];
                // '#' starts an 8-char header that carries the line and column of the text after it
                if(parseHeader && state != 8 && c == '#')
                {
                    savedState = state;
                    state = 8;
                    headerIndex = 0;
                    line = 0;
                    column = 0;
                    start++;
                    continue;
                }
                // 0 code, 1 after '/', 2 line comment, 3 after "/*", 4 block comment,
                // 5 '*' in block comment, 6 string, 7 escape in string, 8 header
                switch(state)
                {
                case 0:
                    if(c == '/')
                        state = 1;
                    else
                    if(c == '"')
                        state = 6;
                    break;

                case 1:
                    if(c == '/')
                    {
                        // Column becomes the 1-based column of the first char after the opener: in
                        // "  // abc" the second '/' is at index 3, so column is 3 - 0 + 2 = 5.
                        column = start - lineStart + 2;
                        state = 2;
                    } else
                    if(c == '*')
                    {
                        column = start - lineStart + 2;
                        state = 3;
                    } else
                    {
                        state = 0;
                    }
                    break;

                case 2:
                    if(c == '\r' || c == '\n')
                    {
                        // Count is the newline index minus the index where the comment text
                        // starts: for "  // abc", start is 4 and count is 8 - 0 - 5 + 1 = 4, the
                        // chars " abc".
                        matchLine(line, column, (lineStart + column) - 1, (start - lineStart - column) + 1);
                        state = 0;
                    }
                    break;

                case 3:
                    if(c == '/')
                    {
                        state = 0;
                        break;
                    }
                    if(c == '*')
                    {
                        state = 5;
                        break;
                    }
                    state = 4;
                    break;

                case 4:
                    // On later lines column is 1 after the newline handling below, so the whole
                    // line is matched; with \r\n the \n yields count 0, which matchLine drops.
                    if(c == '*')
                        state = 5;
                    else
                    if(c == '\r' || c == '\n')
                        matchLine(line, column, (lineStart + column) - 1, (start - lineStart - column) + 1);
                    break;

                case 5:
                    if(c == '/')
                    {
                        matchLine(line, column, (lineStart + column) - 1, start - lineStart - column);
                        state = 0;
                        break;
                    }
                    if(c == '*')
                    {
                        state = 5;
                        break;
                    }
                    state = 4;
                    break;

                case 6:
                    if(c == '"')
                        state = 0;
                    else
                    if(c == '\\')
                        state = 7;
                    break;

                case 7:
                    state = 6;
                    break;

                case 8:
                    switch(headerIndex)
                    {
                    case 0:
                        // Four chars build line and four build column, shifted by 24, 16, 8 and 0;
                        // both were zeroed at the '#', so the ORs start from nothing.
                        line |= buffer[start] << 24;
                        break;

                    case 1:
                        line |= buffer[start] << 16;
                        break;

                    case 2:
                        line |= buffer[start] << 8;
                        break;

                    case 3:
                        line |= buffer[start] << 0;
                        break;

                    case 4:
                        column |= buffer[start] << 24;
                        break;

                    case 5:
                        column |= buffer[start] << 16;
                        break;

                    case 6:
                        column |= buffer[start] << 8;
                        break;

                    case 7:
                        column |= buffer[start] << 0;
                        state = savedState;
                        break;
                    }
                    start++;
                    headerIndex++;
                    continue;
                }
                switch(c)
                {
                case 10: // '\n'
                    // For \r\n the \r already advanced line and lineStart, so the \n only moves
                    // lineStart past itself instead of counting a second line.
                    if(cr)
                        lineStart++;
                    else
                    {
                        line++;
                        column = 1;
                        lineStart = start + 1;
                    }
                    cr = false;
                    break;

                case 13: // '\r'
                    cr = true;
                    line++;
                    column = 1;
                    lineStart = start + 1;
                    break;

                default:
                    cr = false;
                    break;
                }
                start++;
            }
            // Finished lines are dropped: the partial line moves to index 0 and start becomes its
            // length, so a comment split by a read boundary stays together and offsets from
            // lineStart remain valid.
            System.arraycopy(buffer, lineStart, buffer, 0, next - lineStart);
            start = next - lineStart;
            lineStart = 0;
        } while(true);
    }

    private void matchLine(int line, int column, int start, int count)
    {
        if(count <= 0)
            return;
        for(int index = 0; index < matchers.length; index++)
        {
            Matcher matcher = matchers[index];
            window.setRange(buffer, start, count);
            matcher.reset(window);
            if(matcher.find())
            {
                // Columns are the comment's start column plus the match offsets: column 5 with a
                // match at 1..4 reports columns 6 to 9.
                report(line, column + matcher.start(), line, column + matcher.end(), new String(buffer, matcher.start() + start, matcher.end() - matcher.start()), index);
            }
        }

    }

    private void report(int line, int column, int endLine, int endColumn, String key, int kind)
    {
        // Passes the depth of the navigator stored by scan, a fixed 17, and the pattern index as
        // the kind.
        reporter.addWarningFlagged(source.getDepth(), line, column, endLine, endColumn, key, 17, kind);
    }
}
