/**
 * Finds the delimiter that matches the one just before the caret, for the editor to highlight the
 * pair.
 */
public interface MatchHighlighter {
    /**
    * Provides the markup of the specified range.
    */
    void findMatch(SourceScanner pp, int startOffset, int ln, TextSelection ts);


    /**
    * Returns if the highlighter accepts the typed character.
    */
    public boolean accepts(char c);
}
