import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the find and replace dialogs look for: the text, matched with KmpMatcher or as a regular
 * expression, with or without case, as a whole word or anywhere. A match lies within one line and
 * is given as {start, end}, end exclusive.
 */
public class SearchQuery {
    public final String text;
    public final boolean caseSensitive;
    public final boolean wholeWord;
    public final boolean regex;
    private KmpMatcher matcher;
    private Pattern pattern;

    /**
     * Throws PatternSyntaxException for a regular expression that does not compile, and
     * IllegalArgumentException for an empty text.
     */
    public SearchQuery(String text, boolean caseSensitive, boolean wholeWord, boolean regex) {
        this.text = text;
        this.caseSensitive = caseSensitive;
        this.wholeWord = wholeWord;
        this.regex = regex;
        if (regex) {
            if (text.length() == 0)
                throw new IllegalArgumentException("empty pattern not allowed");
            pattern = Pattern.compile(text, caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        } else {
            matcher = new KmpMatcher(text, !caseSensitive);
        }
    }

    /**
     * The first match in the line that starts at from or after it, or null.
     */
    public int[] find(String line, int from) {
        char[] chars = line.toCharArray();
        Matcher m = regex ? pattern.matcher(line) : null;
        for (int start = from; start <= chars.length; start++) {
            int end;
            if (regex) {
                if (!m.find(start))
                    return null;
                start = m.start();
                end = m.end();
                // An empty match finds nothing to select or replace.
                if (end == start)
                    continue;
            } else {
                start = matcher.search(chars, start, chars.length - start);
                if (start == -1)
                    return null;
                end = start + text.length();
            }
            if (!wholeWord || (!isWordChar(chars, start - 1) && !isWordChar(chars, end)))
                return new int[] {start, end};
        }
        return null;
    }

    /**
     * The last match in the line that starts before the column 'before', or null.
     */
    public int[] findLast(String line, int before) {
        int[] last = null;
        for (int[] m = find(line, 0); m != null && m[0] < before; m = find(line, m[0] + 1))
            last = m;
        return last;
    }

    /**
     * The text that takes the match's place: the replacement as given, or for a regular expression
     * with its $n groups filled in.
     */
    public String replacement(String line, int[] match, String replace) {
        if (!regex)
            return replace;
        Matcher m = pattern.matcher(line);
        m.find(match[0]);
        StringBuffer sb = new StringBuffer();
        m.appendReplacement(sb, replace);
        return sb.substring(match[0]);
    }

    private static boolean isWordChar(char[] chars, int i) {
        return i >= 0 && i < chars.length && Character.isJavaIdentifierPart(chars[i]);
    }

    /**
     * The row's text, without its line break.
     */
    public static String lineOf(LineBuffer doc, int row) {
        return new String(doc.getChars(0, row, doc.getTokenStart(row)));
    }

    /**
     * Looks from the column on (or, backward, before it) through the document, round its end
     * once, back to the start position: {row, start, end}, or null.
     */
    public int[] find(LineBuffer doc, int row, int column, boolean forward) {
        int rows = doc.getTokenCount();
        for (int i = 0; i <= rows; i++) {
            int r = forward ? (row + i) % rows : (row - i + rows) % rows;
            String line = lineOf(doc, r);
            // The start row comes round again last, whole: a match in the part searched first
            // would have been found then.
            int[] m = i == 0 ? (forward ? find(line, column) : findLast(line, column))
                : (forward ? find(line, 0) : findLast(line, line.length() + 1));
            if (m != null)
                return new int[] {r, m[0], m[1]};
        }
        return null;
    }
}
