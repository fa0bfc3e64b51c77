/*
 * Checks the token streams of the Java, C++, IDL, XML, HTML and JSP lexers, and the default
 * editor-mode table read from editormodes.xml. The lex helper gives each line plus its "\n" to the
 * lexer and takes tokens by type and length until the line's characters are used up. It then
 * passes the state at the end of each line in as the start state of the next line, so comments,
 * strings, directives and embedded code must carry across lines. Expected strings list each token
 * as type:text with whitespace-only tokens dropped and a bar after each line.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

/**
 * The lexers driven as the editor and SourceReader drive them: one line (with its line end) per
 * readFrom, tokens until the line is used up, and the state at the line end handed to the next.
 */
public class LanguageSupportTest {

    /** Lexes the lines from the lexer's initial state; each token shows as type:text. */
    private static String lex(TextBuffer lexer, String... lines) {
        StringBuffer out = new StringBuffer();
        // Only the first line starts from the lexer's initial state; every later line starts from
        // the state the line before it ended in.
        byte state = lexer.getFirstByte();
        for (int i = 0; i < lines.length; i++) {
            // The state is set before readFrom so that the lexer resumes inside, for example, an
            // open block comment.
            lexer.setFlags(state);
            lexer.readFrom(new StringReader(lines[i] + "\n"));
            // The loop counts characters, not tokens: it ends once the token lengths add up to the
            // line plus its "\n". A token reaching past that end would make substring throw.
            for (int done = 0; done < lines[i].length() + 1;) {
                int type = lexer.getFlags();
                int length = lexer.getPosition();
                // For "int x", the first pass has done 0 and length 3 and cuts "int"; the next
                // pass starts at done 3.
                String token = (lines[i] + "\n").substring(done, done + length);
                // Tokens that trim to nothing, such as spaces or the line end, are skipped, so the
                // expected strings hold visible tokens only.
                if (token.trim().length() > 0)
                    out.append(type).append(':').append(token.trim()).append(' ');
                done += length;
            }
            // getSecondByte is read after the whole line is consumed, so it is the end-of-line
            // state handed to the next line.
            state = lexer.getSecondByte();
            out.append("| ");
        }
        return out.toString();
    }

    @Test
    public void javaTokensAndABlockCommentCarriedToTheNextLine() {
        assertEquals("2:int 1:x 4:= 6:\"a;\" 5:; 3:1.5e+3 7:// c | 1:a 9:/** doc | 9:end */ 5:( 8:/**/ 4:- 1:b | ",
            lex(new JavaLanguageSupport(), "int x = \"a;\"; 1.5e+3 // c", "a /** doc", "end */ (/**/-b"));
    }

    @Test
    public void cppAndIdlDirectivesContinueAfterABackslash() {
        // The trailing backslash keeps "(1)" in the directive as type 9. The "//" comment ends
        // with its line, so "class" on the next line is a keyword again.
        assertEquals("9:#define A \\ | 9:(1) 7:// c | 2:class 1:B 8:/* x | 8:*/ 2:int | ",
            lex(new CppLanguageSupport(), "#define A \\", "  (1) // c", "class B /* x", "*/ int"));
        assertEquals("9:#pragma x | 2:module 1:M 5:{ 2:interface 1:class | ",
            lex(new IdlLanguageSupport(), "#pragma x", "module M { interface class"));
    }

    @Test
    public void markupTagsValuesCommentsAndRawScriptAcrossLines() {
        // The quoted value opened on the first line continues as type 4 up to its closing quote.
        // The unquoted b is type 4 as well.
        assertEquals("2:<a 3:href 2:= 4:\"x | 4:y\" 3:id 2:= 4:b 2:> 1:t 6:&amp; 5:<!-- c | 5:--> 2:</a 2:> | ",
            lex(new XmlLanguageSupport(), "<a href=\"x", "y\" id=b>t &amp; <!-- c", "--></a>"));
        // Inside the script, "a<b" is not taken as a tag. The closing tag is found in upper case,
        // and after it "<" between spaces lexes as type 1.
        assertEquals("2:<script 2:> 8:if (a<b) | 8:x(); 2:</SCRIPT 2:> 1:a 1:< 1:b | ",
            lex(new HtmlLanguageSupport(), "<script>if (a<b)", "x();</SCRIPT> a < b"));
    }

    @Test
    public void jspSwitchesBetweenHtmlAndJavaAndResumesTheHtmlState() {
        assertEquals("2:<td 3:class 2:= 4:\" 18:<%= 9:c 18:%> 4:\" 2:> | "
                + "18:<% 10:if 13:( 9:x 13:) 16:/* c | 16:*/ 13:{ 18:%> 2:<b 2:> | "
                + "19:<%@ page | 19:%> 20:<%-- x --%> 1:t | ",
            lex(new JspLanguageSupport(), "<td class=\"<%= c %>\">", "<% if (x) /* c", "*/ { %><b>",
                "<%@ page", "%><%-- x --%>t"));
        // a "%>" inside Java code ends it, whatever the Java lexer's state
        assertEquals("18:<% 16:/* 18:%> 1:t | ", lex(new JspLanguageSupport(), "<% /* %> t"));
    }

    @Test
    public void eachModeOfTheDefaultTableStylesEveryTokenTypeOfItsLexer() throws Exception {
        // The table is loaded from the test class path, as the program's default modes.
        EditorModeSettings settings = new EditorModeSettings();
        settings.loadModes(DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(getClass().getResourceAsStream("/editormodes.xml")).getDocumentElement());
        assertEquals(6, settings.modes.length);
        for (int i = 0; i < settings.modes.length; i++) {
            SyntaxStyleSet mode = settings.modes[i];
            assertNotNull(mode.parenthesisMatching);
            // The number of styles equals the lexer's getLength, and each style's tokenValue
            // equals its index, so a token type can index highlightingStyles directly.
            assertEquals(mode.name, mode.getLexer().getLength(), mode.highlightingStyles.length);
            for (int type = 0; type < mode.highlightingStyles.length; type++)
                assertEquals(mode.name, type, mode.getStyleById(type).tokenValue);
        }
        assertEquals("Java", settings.getCurrentMode().name);
        assertEquals("JSP", settings.modes[settings.getJspIndex()].name);
    }
}
