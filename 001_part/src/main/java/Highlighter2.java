/**
 * Syntax highlighter for source text.
 */
public interface Highlighter2 {
    /**
    * Provides the markup of the specified range.
    */
    void highlight(SourceScanner pp, int startOffset, int ln, TextSelection ts);


    /**
    * Returns if the highlighter accepts the typed character.
    */
    public boolean acceptsChar(char c);
}
