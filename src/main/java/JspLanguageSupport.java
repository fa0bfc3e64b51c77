/**
 * Lexer of the JSP mode. Template text is lexed by the HTML lexer (types 0 to 8), the code of
 * scriptlets, declarations and expressions by the Java lexer with its types shifted by 8 (9 to 17;
 * whitespace stays 0), and the JSP delimiters "<%", "<%=", "<%!" and "%>" are type 18, directives
 * 19 and JSP comments 20.
 */
public class JspLanguageSupport extends HtmlLanguageSupport
{
    public static final byte JAVA_OFFSET = 8, DELIMITER = 18, DIRECTIVE = 19, JSP_COMMENT = 20;

    /**
     * The section in bits 5 to 7 of the state: template text, Java code (1 + the Java lexer's
     * state), a directive or a JSP comment. The low bits keep the HTML state, so that the template
     * resumes where it was, say inside an attribute value, after the code.
     */
    private static final int TEMPLATE = 0, CODE = 1, IN_DIRECTIVE = 4, IN_JSP_COMMENT = 5;

    private JavaLanguageSupport java = new JavaLanguageSupport();
    private int section;

    public int getLength()
    {
        return 21;
    }

    public void setFlags(byte k)
    {
        state = (byte) (k & 0x1f);
        section = (k >> 5) & 7;
    }

    public byte getSecondByte()
    {
        return (byte) (state | section << 5);
    }

    protected byte scan(int end)
    {
        if (section == IN_JSP_COMMENT || (section == TEMPLATE && at("<%--", end)))
            return jspPart(4, IN_JSP_COMMENT, "--%>", JSP_COMMENT, end);
        if (section == IN_DIRECTIVE || (section == TEMPLATE && at("<%@", end)))
            return jspPart(3, IN_DIRECTIVE, "%>", DIRECTIVE, end);
        if (section == TEMPLATE && !at("<%", end))
        {
            int code = indexOf("<%", end, false);
            return super.scan(code < 0 ? end : code);
        }
        if (section == TEMPLATE || at("%>", end))
        {
            pos += 2;
            if (section == TEMPLATE && pos < end && (text[pos] == '=' || text[pos] == '!'))
                pos++;
            section = section == TEMPLATE ? CODE : TEMPLATE;
            return DELIMITER;
        }
        // the code ends at the first "%>", in a string or comment too
        int close = indexOf("%>", end, false);
        java.text = text;
        java.pos = pos;
        java.state = (byte) (section - CODE);
        byte type = java.scan(close < 0 ? end : close);
        pos = java.pos;
        section = CODE + java.state;
        return type == JavaLanguageSupport.DEFAULT ? type : (byte) (type + JAVA_OFFSET);
    }

    private byte jspPart(int open, int inSection, String close, byte type, int end)
    {
        if (section == TEMPLATE)
            pos += open;
        section = skipPast(close, end) ? TEMPLATE : inSection;
        return type;
    }
}
