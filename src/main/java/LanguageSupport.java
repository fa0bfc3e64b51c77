import java.io.IOException;
import java.io.Reader;

/**
 * Common part of the editor's incremental lexers (the *LanguageSupport classes). Through
 * TextBuffer: getFirstByte is the state at the start of a text, setFlags and getSecondByte set and
 * read the state carried from the end of one line to the start of the next, readFrom takes the
 * next piece of text (one line) and keeps the state, getFlags scans the next token of that piece
 * and returns its type (-1 once the piece is used up), getPosition is the length of that token and
 * getLength the number of token types (types run from 0 to getLength() - 1).
 */
public abstract class LanguageSupport implements TextBuffer
{
    protected char[] text = new char[256];
    protected int count;
    protected int pos;
    protected byte state;
    private int tokenLength;

    public void readFrom(Reader in)
    {
        count = 0;
        pos = 0;
        tokenLength = 0;
        try
        {
            int n;
            while ((n = in.read(text, count, text.length - count)) > 0)
            {
                count += n;
                if (count == text.length)
                {
                    char[] larger = new char[count * 2];
                    System.arraycopy(text, 0, larger, 0, count);
                    text = larger;
                }
            }
        }
        catch (IOException e)
        {
            // what was read before the failure is lexed
        }
    }

    public byte getFlags()
    {
        int start = pos;
        byte type = pos < count ? scan(count) : -1;
        tokenLength = pos - start;
        return type;
    }

    public int getPosition()
    {
        return tokenLength;
    }

    public byte getFirstByte()
    {
        return 0;
    }

    public void setFlags(byte k)
    {
        state = k;
    }

    public byte getSecondByte()
    {
        return state;
    }

    /**
     * Scans one token of at least one character from pos, reading no further than end; moves pos
     * past it, updates state and returns the token type.
     */
    protected abstract byte scan(int end);

    protected boolean at(String s, int end)
    {
        return matches(pos, s, end, false);
    }

    /** Index of s from pos on, before end; with ignoreCase, s must be lower case. */
    protected int indexOf(String s, int end, boolean ignoreCase)
    {
        for (int i = pos; i + s.length() <= end; i++)
            if (matches(i, s, end, ignoreCase))
                return i;
        return -1;
    }

    private boolean matches(int i, String s, int end, boolean ignoreCase)
    {
        if (i + s.length() > end)
            return false;
        for (int j = 0; j < s.length(); j++)
        {
            char c = text[i + j];
            if (c != s.charAt(j) && !(ignoreCase && Character.toLowerCase(c) == s.charAt(j)))
                return false;
        }
        return true;
    }

    /**
     * Moves pos past the next close before end and returns true, or to end and returns false.
     */
    protected boolean skipPast(String close, int end)
    {
        int i = indexOf(close, end, false);
        pos = i < 0 ? end : i + close.length();
        return i >= 0;
    }

    /** Whitespace, line ends included, as one token. */
    protected boolean skipSpace(int end)
    {
        int start = pos;
        while (pos < end && Character.isWhitespace(text[pos]))
            pos++;
        return pos > start;
    }
}
