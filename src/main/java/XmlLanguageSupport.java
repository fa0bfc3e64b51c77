/**
 * Lexer of the XML mode, and the markup engine of the HTML and JSP modes. The token types are the
 * tokenValues of the mode's styles.
 */
public class XmlLanguageSupport extends LanguageSupport
{
    /**
     * Nine token types, DEFAULT 0 through CDATA 8; getLength reports the same count.
     */
    public static final byte DEFAULT = 0, TEXT = 1, TAG = 2, ATTRIBUTE = 3, VALUE = 4, COMMENT = 5,
        ENTITY = 6, DECLARATION = 7, CDATA = 8;

    /**
     * States at a line end, in the low three bits; bits 3 and 4 hold 1 + the index of the raw-text
     * element (HTML script or style) whose tag or content is open.
     */
    static final int IN_TEXT = 0, IN_COMMENT = 1, IN_TAG = 2, IN_VALUE = 3, IN_VALUE_SQ = 4,
        IN_DECLARATION = 5, IN_PI = 6, IN_CDATA = 7;

    /**
     * Names of the raw-text elements. The two state bits hold 1 + an index, and 0 means none, so
     * at most three names fit.
     */
    private String[] rawElements;
    /**
     * Set by an = inside a tag and kept over whitespace, so in a = b the word b comes back as
     * VALUE.
     */
    private boolean afterEquals;

    public XmlLanguageSupport()
    {
        // With no raw-text elements, every < that starts a name is lexed as a tag, as plain XML
        // needs.
        this(new String[0]);
    }

    /** Elements whose content is raw text up to their end tag; names in lower case. */
    protected XmlLanguageSupport(String[] rawElements)
    {
        this.rawElements = rawElements;
    }

    public int getLength()
    {
        // One for each token type from DEFAULT to CDATA.
        return 9;
    }

    protected byte scan(int end)
    {
        // A construct left open at the previous line end resumes first. In plain text, the raw
        // bits decide whether raw content continues.
        int raw = (state >> 3) & 3;
        switch (state & 7)
        {
            case IN_COMMENT:
                return until("-->", COMMENT, end);
            case IN_DECLARATION:
                return until(">", DECLARATION, end);
            case IN_PI:
                return until("?>", DECLARATION, end);
            case IN_CDATA:
                return until("]]>", CDATA, end);
            case IN_VALUE:
                return value('"', end);
            case IN_VALUE_SQ:
                return value('\'', end);
            case IN_TAG:
                return inTag(raw, end);
        }
        // Inside raw content, everything up to its end tag is one CDATA token, or up to the line
        // end if the tag is absent. When the end tag starts right at pos, the content is over and
        // it is lexed as an end tag, which clears the raw bits.
        if (raw != 0)
        {
            int close = indexOf("</" + rawElements[raw - 1], end, true);
            if (close != pos)
            {
                pos = close < 0 ? end : close;
                return CDATA;
            }
        }
        // A run that skipSpace consumes comes back as one DEFAULT token.
        if (skipSpace(end))
            return DEFAULT;
        // The longer openers are tried before "<!", which is a prefix of both.
        if (at("<!--", end))
            return open(4, IN_COMMENT, "-->", COMMENT, end);
        if (at("<![CDATA[", end))
            return open(9, IN_CDATA, "]]>", CDATA, end);
        if (at("<!", end))
            return open(2, IN_DECLARATION, ">", DECLARATION, end);
        if (at("<?", end))
            return open(2, IN_PI, "?>", DECLARATION, end);
        // A tag needs a name start right after < or </; otherwise the < is plain text, as in a <
        // b.
        int name = pos + (at("</", end) ? 2 : 1);
        if (text[pos] == '<' && name < end && isNameStart(text[name]))
            return tag(name, end);
        int start = pos;
        // An entity needs at least one character after the &, then a semicolon: &amp; is one
        // ENTITY, while a lone & or &; falls back to text from start.
        if (text[pos] == '&')
        {
            pos++;
            if (pos < end && text[pos] == '#')
                pos++;
            while (pos < end && isNameChar(text[pos]))
                pos++;
            if (pos < end && text[pos] == ';' && pos > start + 1)
            {
                pos++;
                return ENTITY;
            }
            pos = start;
        }
        // Text takes at least one character, so a stray < or & still moves the lexer on. It then
        // stops at whitespace, < or &.
        pos++;
        while (pos < end && !Character.isWhitespace(text[pos]) && text[pos] != '<' && text[pos] != '&')
            pos++;
        return TEXT;
    }

    /**
     * Writing the bare state into the byte clears the raw bits. until then lexes the body, and
     * closes the construct on this line when it can.
     */
    private byte open(int length, int inState, String close, byte type, int end)
    {
        pos += length;
        state = (byte) inState;
        return until(close, type, end);
    }

    private byte until(String close, byte type, int end)
    {
        // Without the closer on this line the state is kept, so the next line resumes inside the
        // construct.
        if (skipPast(close, end))
            state = IN_TEXT;
        return type;
    }

    /** The tag's opening: "<name" or "</name". */
    private byte tag(int name, int end)
    {
        pos = name;
        while (pos < end && isNameChar(text[pos]))
            pos++;
        // Only start tags open raw content, and names compare ignoring case, so an upper-case name
        // still matches.
        int raw = 0;
        for (int i = 0; i < rawElements.length && text[name - 1] != '/'; i++)
            if (rawElements[i].equalsIgnoreCase(new String(text, name, pos - name)))
                raw = i + 1;
        // With rawElements {"script", "style"}, the tag <script gives raw 1 and state IN_TAG | 1
        // << 3 = 10.
        state = (byte) (IN_TAG | raw << 3);
        afterEquals = false;
        return TAG;
    }

    private byte inTag(int raw, int end)
    {
        if (skipSpace(end))
            return DEFAULT;
        char c = text[pos];
        boolean isValue = afterEquals;
        afterEquals = false;
        if (c == '>' || at("/>", end))
        {
            // A /> takes two characters and ends the tag with no raw bits, since a self-closed
            // element has no content.
            pos += c == '>' ? 1 : 2;
            // after a raw-text element's start tag its content follows
            state = (byte) (c == '>' ? raw << 3 : IN_TEXT);
            return TAG;
        }
        if (c == '=')
        {
            pos++;
            afterEquals = true;
            return TAG;
        }
        // The raw bits stay in the state, so the tag can resume after the value, even when the
        // value spans lines.
        if (c == '"' || c == '\'')
        {
            pos++;
            state = (byte) ((c == '"' ? IN_VALUE : IN_VALUE_SQ) | raw << 3);
            return value(c, end);
        }
        // a name, or an unquoted value
        pos++;
        // A bare word stops at whitespace, at any of < > " ' =, or at a />.
        while (pos < end && !Character.isWhitespace(text[pos]) && "<>\"'=".indexOf(text[pos]) < 0 && !at("/>", end))
            pos++;
        return isValue ? VALUE : ATTRIBUTE;
    }

    private byte value(char quote, int end)
    {
        // Only the low three bits change, so state 11 (IN_VALUE with raw 1) becomes 10 at the
        // closing quote.
        if (skipPast(String.valueOf(quote), end))
            state = (byte) ((state & ~7) | IN_TAG);
        return VALUE;
    }

    private static boolean isNameStart(char c)
    {
        // Digits, - and . may follow in a name (see isNameChar) but cannot start one.
        return Character.isLetter(c) || c == '_' || c == ':';
    }

    private static boolean isNameChar(char c)
    {
        return Character.isLetterOrDigit(c) || c == '_' || c == ':' || c == '-' || c == '.';
    }
}
