/**
 * Syntax highlighter for source text.
 */
public interface Highlighter2 {
    /**
    * Provides the markup of the specified range.
    */
    void findMatch(SourceScanner pp, int startOffset, int ln, TextSelection ts);


    /**
    * Returns if the highlighter accepts the typed character.
    */
    public boolean accepts(char c);
}
