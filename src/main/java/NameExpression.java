/**
 * A watch expression: the name of a local variable or of a field of "this", followed by field
 * selectors and array indexes, as in a.b[3][k].c.
 */
public class NameExpression extends Expression {
    private final String name;

    public NameExpression(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Reads a watch expression; null when the text is not one.
     */
    public static NameExpression parse(String text) {
        // A one-element array serves as the shared cursor: every helper reads and advances at[0]
        // in place.
        int[] at = {0};
        NameExpression e = parse(text, at);
        // The chain must reach the end of the text after trailing blanks, so "a.b c" yields null
        // rather than a.
        return e != null && skip(text, at) == text.length() ? e : null;
    }

    /**
     * Reads a head identifier, then loops over '.' and '[' suffixes, appending each node to the
     * next link of the previous one; it stops at any other character with at[0] resting on it.
     */
    private static NameExpression parse(String text, int[] at) {
        String name = identifier(text, at);
        if (name == null) {
            return null;
        }
        NameExpression result = new NameExpression(name);
        Expression last = result;
        while (true) {
            int i = skip(text, at);
            if (i < text.length() && text.charAt(i) == '.') {
                at[0] = i + 1;
                String field = identifier(text, at);
                if (field == null) {
                    return null;
                }
                // Links the selector after the previous node and makes it the new tail.
                last = last.next = new FieldSelector(field);
            } else if (i < text.length() && text.charAt(i) == '[') {
                at[0] = i + 1;
                int start = skip(text, at), end = start;
                while (end < text.length() && Character.isDigit(text.charAt(end))) {
                    end++;
                }
                Expression index;
                // Digits make a constant index; anything else must be a nested watch expression,
                // so a[k] or a[b.c[2]] recurse.
                if (end > start) {
                    try {
                        // Digits too large for an int, as in a[99999999999], make parseInt throw
                        // and the whole parse fail.
                        index = new ConstantIndex(Integer.parseInt(text.substring(start, end)));
                    } catch (NumberFormatException e) {
                        return null;
                    }
                    at[0] = end;
                } else {
                    NameExpression indexName = parse(text, at);
                    if (indexName == null) {
                        return null;
                    }
                    index = new ExpressionIndex(indexName);
                }
                int close = skip(text, at);
                // Text that ends, or lacks ']' after the index, makes the parse fail.
                if (close == text.length() || text.charAt(close) != ']') {
                    return null;
                }
                at[0] = close + 1;
                last = last.next = index;
            } else {
                return result;
            }
        }
    }

    /**
     * Returns null, having skipped only whitespace, when no Java identifier starts here; otherwise
     * leaves at[0] just past the name.
     */
    private static String identifier(String text, int[] at) {
        int start = skip(text, at), end = start;
        if (start == text.length() || !Character.isJavaIdentifierStart(text.charAt(start))) {
            return null;
        }
        while (end < text.length() && Character.isJavaIdentifierPart(text.charAt(end))) {
            end++;
        }
        at[0] = end;
        return text.substring(start, end);
    }

    private static int skip(String text, int[] at) {
        while (at[0] < text.length() && Character.isWhitespace(text.charAt(at[0]))) {
            at[0]++;
        }
        return at[0];
    }
}
