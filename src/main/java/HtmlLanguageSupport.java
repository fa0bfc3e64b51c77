/**
 * Lexer of the HTML mode: the XML lexer, with the content of script and style elements lexed as
 * raw text (type 8) up to their end tags.
 */
public class HtmlLanguageSupport extends XmlLanguageSupport
{
    public HtmlLanguageSupport()
    {
        super(new String[] {"script", "style"});
    }
}
