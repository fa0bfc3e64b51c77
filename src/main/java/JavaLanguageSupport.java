/*
 * Splits text into coloured tokens, one per scan call, for the Java mode and, with another keyword
 * list and directives switched on, for the C-family modes that extend it. scan starts at the
 * inherited pos in text, moves pos past one token and returns its type. The inherited state
 * carries an open block comment, doc comment or continued directive from one call to the next, so
 * scanning can resume inside one.
 */
import java.util.HashSet;
import java.util.StringTokenizer;

/**
 * Lexer of the Java mode, and the C-family engine that the C++ and IDL modes extend. The token
 * types are the tokenValues of the mode's styles; the indenters read 2, 4, 5 and 7 to 9.
 */
public class JavaLanguageSupport extends LanguageSupport
{
    public static final byte DEFAULT = 0, IDENTIFIER = 1, KEYWORD = 2, NUMBER = 3, OPERATOR = 4,
        SEPARATOR = 5, STRING = 6, LINE_COMMENT = 7, BLOCK_COMMENT = 8, DOC_COMMENT = 9;
    /** Type 9 of the C++ and IDL modes, which have no doc comments. */
    public static final byte PREPROCESSOR = 9;

    /** States at a line end: code, inside a block comment, a doc comment, a continued directive. */
    static final byte IN_CODE = 0, IN_COMMENT = 1, IN_DOC_COMMENT = 2, IN_DIRECTIVE = 3;

    private static final String OPERATORS = "=><!~?:+-*/&|^%#";
    private static final String SEPARATORS = "(){}[];,.@";

    private HashSet keywords = new HashSet();
    private boolean directives;

    public JavaLanguageSupport()
    {
        this("abstract assert boolean break byte case catch char class const continue default do"
            + " double else enum extends final finally float for goto if implements import"
            + " instanceof int interface long native new package private protected public return"
            + " short static strictfp super switch synchronized this throw throws transient try"
            + " void volatile while true false null", false);
    }

    /** With directives, '#' lines are preprocessor lines and there are no doc comments. */
    protected JavaLanguageSupport(String words, boolean directives)
    {
        for (StringTokenizer st = new StringTokenizer(words); st.hasMoreTokens();)
            keywords.add(st.nextToken());
        this.directives = directives;
    }

    public int getLength()
    {
        // Ten token types, 0 to 9, matching the constants above.
        return 10;
    }

    protected byte scan(int end)
    {
        // A comment left open by the previous call is finished before any other rule is tried.
        if (state == IN_COMMENT || state == IN_DOC_COMMENT)
            return comment(end);
        char c = text[pos];
        if (state == IN_DIRECTIVE)
        {
            if (c == '\n' || c == '\r')
            {
                // an empty line ends a continued directive
                if (atLineStart())
                    state = IN_CODE;
                pos++;
                return DEFAULT;
            }
            // A comment on a continued directive line ends the directive, and the comment is then
            // scanned as ordinary code.
            if (!at("//", end) && !at("/*", end))
                return directive(end);
            state = IN_CODE;
        }
        if (skipSpace(end))
            return DEFAULT;
        if (at("//", end))
        {
            while (pos < end && text[pos] != '\n' && text[pos] != '\r')
                pos++;
            return LINE_COMMENT;
        }
        if (at("/*", end))
        {
            pos += 2;
            state = IN_COMMENT;
            // "/**/" is an empty block comment
            if (!directives && at("*", end) && !at("*/", end))
                state = IN_DOC_COMMENT;
            return comment(end);
        }
        if (c == '"' || c == '\'')
        {
            pos++;
            while (pos < end && text[pos] != '\n' && text[pos] != '\r')
            {
                char d = text[pos++];
                if (d == c)
                    break;
                // A backslash skips the next character, so an escaped quote does not close the
                // literal; a line break always ends it, closed or not.
                if (d == '\\' && pos < end && text[pos] != '\n')
                    pos++;
            }
            return STRING;
        }
        if (Character.isDigit(c) || (c == '.' && pos + 1 < end && Character.isDigit(text[pos + 1])))
            return number(end);
        if (Character.isJavaIdentifierStart(c))
        {
            int start = pos;
            while (pos < end && Character.isJavaIdentifierPart(text[pos]))
                pos++;
            // The whole word is looked up, so a keyword inside a longer identifier stays an
            // identifier.
            return keywords.contains(new String(text, start, pos - start)) ? KEYWORD : IDENTIFIER;
        }
        if (directives && c == '#' && atLineStart())
            return directive(end);
        pos++;
        if (SEPARATORS.indexOf(c) >= 0)
            return SEPARATOR;
        if (OPERATORS.indexOf(c) < 0)
            return DEFAULT;
        while (pos < end && OPERATORS.indexOf(text[pos]) >= 0 && !at("//", end) && !at("/*", end))
            pos++;
        return OPERATOR;
    }

    private byte comment(int end)
    {
        byte type = state == IN_DOC_COMMENT ? DOC_COMMENT : BLOCK_COMMENT;
        // When skipPast does not report the close, state stays, and the next call continues the
        // same comment.
        if (skipPast("*/", end))
            state = IN_CODE;
        return type;
    }

    private byte number(int end)
    {
        boolean hex = text[pos] == '0' && pos + 1 < end && (text[pos + 1] == 'x' || text[pos + 1] == 'X');
        pos++;
        while (pos < end)
        {
            char d = text[pos];
            // Letters and underscores stay in the number, so suffixes and hex digits belong to it.
            // A sign counts only right after an exponent letter and never in hex: 1e-5 is one
            // token, while 0xE-5 stops before '-'.
            if (Character.isLetterOrDigit(d) || d == '_' || d == '.'
                || ((d == '+' || d == '-') && !hex && "eEpP".indexOf(text[pos - 1]) >= 0))
                pos++;
            else
                break;
        }
        return NUMBER;
    }

    /** A preprocessor line up to a comment or the line end; a final backslash continues it. */
    private byte directive(int end)
    {
        while (pos < end && text[pos] != '\n' && text[pos] != '\r' && !at("//", end) && !at("/*", end))
            pos++;
        // The directive goes on only when the last character taken is a backslash and the stop is
        // a line end or end, not a comment: "#define A \" at a line end sets IN_DIRECTIVE.
        boolean continued = text[pos - 1] == '\\' && (pos == end || text[pos] == '\n' || text[pos] == '\r');
        state = continued ? IN_DIRECTIVE : IN_CODE;
        return PREPROCESSOR;
    }

    private boolean atLineStart()
    {
        int i = pos - 1;
        while (i >= 0 && (text[i] == ' ' || text[i] == '\t'))
            i--;
        // Only spaces and tabs may come before pos on the line; the start of the text counts as a
        // line start.
        return i < 0 || text[i] == '\n';
    }
}
