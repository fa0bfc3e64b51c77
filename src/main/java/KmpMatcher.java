/**
 * A text matcher implementing the Knuth-Morris-Pratt algorithm.
 *
 */
public class KmpMatcher {

    /**
     * Constructs a <code>KmpMatcher</code> instance to match the
     * given pattern in char array form.
     * 
     * @param pattern the pattern to search for.
     * @param ignoreCase whether to ignore case distinctions.
     */
    public KmpMatcher(char[] pattern, boolean ignoreCase) {
        // At least one char is required because failure[0] and p[j] index the pattern.
        if (pattern.length == 0)
            throw new IllegalArgumentException("empty pattern not allowed");

        // The copy keeps later changes to the caller's array from affecting matching.
        this.pattern = new char[pattern.length];
        System.arraycopy(pattern, 0, this.pattern, 0, pattern.length);

        this.ignoreCase = ignoreCase;
        // The pattern is upper-cased once here. search() upper-cases each text char to match.
        if (ignoreCase) {
            for (int i = 0; i < this.pattern.length; i++)
                this.pattern[i] = Character.toUpperCase(this.pattern[i]);
        }
        computeFailure();
    }

    public KmpMatcher(String pattern, boolean ignoreCase) {
        this(pattern.toCharArray(), ignoreCase);
    }

    private void computeFailure() {
        // failure[j] is the length of the longest proper prefix of pattern[0..j] that is also its
        // suffix. For example, "ABAB" gives 0,0,1,2.
        failure = new int[pattern.length];
        failure[0] = 0;
        for (int i = 0, j = 1; j < pattern.length; ) {
            while (i > 0 && pattern[i] != pattern[j])
                i = failure[i-1];
            if (pattern[i] == pattern[j])
                i++;
            failure[j++] = i;
        }
    }

    /**
     * Searches for the occurrence of the pattern matched by this
     * matcher.
     * <p>
     * Example:
     * <pre><code>  char[]  text = "goofy and donald".toCharArray();
     *   KmpMatcher matcher = new KmpMatcher("donald", false);
     *   int index = matcher.search(text, 0, text.length);
     * 
     * -&gt; index == 10
     * </code></pre>
     * 
     * @param text the chars to search in
     * @param offset the offset to start the search from
     * @param length the maximum number of chars to search
     * @return the index of the match or -1 if not found
     */
    public int search(char[] text, int offset, int length) {
        char[] p = this.pattern;
        int m = p.length;
        int[] f = this.failure;

        // j is the matched prefix length. It restarts at 0 on every call, so matches never span
        // calls.
        int i, j = 0;
        // Reads text[offset] to text[offset+length-1]. That range must lie inside the array.
        for (i = offset; i < offset+length; ) {
            char c = ignoreCase ? Character.toUpperCase(text[i]) : text[i];
            while (j > 0 && p[j] != c)
                j = f[j-1];
            if (p[j] == c)
                j++;
            if (j == m)
                return i - m + 1;
            i++;
        }
        return -1;
    }

    private char[] pattern;
    private int[] failure;
    private boolean ignoreCase;
}
