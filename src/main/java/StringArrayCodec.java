/*
 * Turns text such as {"a", "b"} into a string array, and builds such text back. parse runs a
 * character state machine: top-level quoted strings become items without their quotes, and a
 * nested brace group becomes one item kept as raw text. Separators and whitespace between items
 * are skipped. getItems runs parse on first use and caches the result, while quote, unquote and
 * formatArray are static helpers for the escaping and the outer braces.
 */
import java.util.Vector;

public class StringArrayCodec
{
    /**
     * When set, parse prints each top-level string as it is added.
     */
    static private boolean debugEnabled = false;

    private String text;
    private String items[];

    /**
     * Wraps the text in quotes and puts a backslash before each quote and backslash, so a"b
     * becomes "a\"b".
     */
    public static String quote(String unquotedString)
    {
        StringBuffer o = new StringBuffer();
        o.append('"');
        for (int i = 0; i < unquotedString.length(); i++) {
            char ch = unquotedString.charAt(i);
            if (ch == '"' || ch == '\\') {
                o.append('\\');
            }
            o.append(ch);
        }
        o.append('"');
        return o.toString();
    }

    /**
     * Drops each backslash and keeps the char after it, so a\"b becomes a"b. A trailing lone
     * backslash is kept, and surrounding quotes are not removed.
     */
    public static String unquote(String quotedString)
    {
        StringBuffer o = new StringBuffer();
        for (int i = 0; i < quotedString.length(); i++) {
            char ch = quotedString.charAt(i);
            if (ch == '\\') {
                i++;
                if (i < quotedString.length()) {
                    o.append(quotedString.charAt(i));
                } else {
                    o.append(ch);
                }
            } else {
                o.append(ch);
            }
        }
        return o.toString();
    }

    /**
     * Items go in as they are, so [a, b] gives {a,b} and an empty array gives {}. parse reads the
     * result back only if each item is already quoted, since it rejects bare words.
     */
    public static String formatArray(String[] items)
    {
        StringBuffer o = new StringBuffer();
        o.append('{');
        for (int i = 0; i < items.length - 1; i++) {
            o.append(items[i]);
            o.append(',');
        }
        if (items.length != 0) {
            o.append(items[items.length - 1]);
        }
        o.append('}');
        return o.toString();
    }

    public StringArrayCodec(String text)
    {
        this.text = text;
    }

    public void parse() throws FieldDecodeException
    {
        // STATE:
        // 0 BEFORE {
        // 1 BEFORE "
        // 2 IN STRING
        // 3 AFTER BACKSLASH
        // 4 AFTER }
        int state = 0;
        int depth = 0;
        Vector v = new Vector();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (state) {
            case 0:
                switch (ch) {
                case '{':
                    depth = 1;
                    state = 1;
                    continue;
                default:
                    if (Character.isWhitespace(ch)) {
                        continue;
                    } else {
                        throw new FieldDecodeException() {
                        };
                    }
                }
            case 1:
                switch (ch) {
                // Nested braces are copied into the current item while their depth is tracked.
                case '{':
                    depth++;
                    sb.append(ch);
                    continue;
                case '}':
                    depth--;
                    if (depth == 0) {
                        state = 4;
                    } else {
                        sb.append(ch);
                        // Back at depth 1, the nested group, braces included, is one finished
                        // item; for {"a", {"x"}} the items are a and {"x"}.
                        if (depth == 1) {
                            v.addElement(sb.toString());
                            sb.setLength(0);
                        }
                    }
                    continue;
                // These are skipped at every depth, so a nested {"x","y"} is kept as {"x""y"}.
                case ',':
                case ':':
                case ';':
                    continue;
                case '"':
                    // Quotes of top-level strings are left out of the item, while nested ones are
                    // kept.
                    if (depth != 1) {
                        sb.append(ch);
                    }
                    state = 2;
                    continue;
                default:
                    if (Character.isWhitespace(ch)) {
                        continue;
                    } else {
                        throw new FieldDecodeException() {
                        };
                    }
                }
            case 2:
                switch (ch) {
                // The backslash stays in the item and state 3 copies the next char as is, so
                // escapes survive parsing until unquote removes them.
                case '\\':
                    sb.append(ch);
                    state = 3;
                    continue;
                case '"':
                    state = 1;
                    if (depth == 1) {
                        if (debugEnabled) {
                            System.out.println("Appending: " + sb.toString());
                        }
                        v.addElement(sb.toString());
                        sb.setLength(0);
                    } else {
                        sb.append(ch);
                    }
                    continue;
                default:
                    sb.append(ch);
                    continue;
                }
            case 3:
                sb.append(ch);
                state = 2;
                continue;
            case 4:
                if (!Character.isWhitespace(ch)) {
                    throw new FieldDecodeException() {
                    };
                }
                continue;
            default:
                continue;
            }
        }
        // Text that ends before the outer closing brace, including empty text, is rejected; "{}"
        // gives an empty array.
        if (state != 4) {
            throw new FieldDecodeException() {
            };
        }
        items = new String[v.size()];
        v.copyInto(items);
    }

    public String[] getItems() throws FieldDecodeException
    {
        // Stays null until a parse succeeds, so a failed parse is tried again on the next call.
        if (items == null) {
            parse();
        }
        // Returns a copy so callers can't change the cached items.
        String[] a = new String[items.length];
        System.arraycopy(items, 0, a, 0, items.length);
        return a;
    }

}
