import org.w3c.dom.Element;

/**
 * A mode's parenthesis-matching settings; SyntaxStyleSet.load fills its anonymous subclass from the
 * ParenthesisMatching element.
 */
public abstract class ParenthesisMatching
{
    public char[] openingParens, closingParens;
    public int[] commentHighlightingStyles;

    abstract void load(Element element);
}
