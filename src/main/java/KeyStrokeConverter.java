/*
 * Converts KeyStroke values to and from text, as a VcsHandler with one shared INSTANCE. There are
 * four forms. CHAR_PRESS(c) and CHAR_RELEASE(c) carry a typed character. PRESS(code,mods) and
 * RELEASE(code,mods) carry a key code and a modifier mask as decimal integers. describe uses the
 * character forms only when the key char is printable, and load reads any of the forms with a
 * case-insensitive prefix. Malformed input raises ParseException.
 */
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.KeyStroke;

public class KeyStrokeConverter implements VcsHandler {
    public static final KeyStrokeConverter INSTANCE = new KeyStrokeConverter();

    /**
     * Expects "code,modifiers": "65,2" gives key code 65 with modifiers 2. Missing tokens or a
     * non-number throw, and tokens after the second are ignored.
     */
    private KeyStroke createKeyStroke(String data, boolean onRelease)
        throws ParseException {
        StringTokenizer st = new StringTokenizer(data, ",");

        if (!st.hasMoreTokens()) {
            throw new ParseException(data + " ist not a legal key representation");
        }

        String keyCodeData = st.nextToken();
        int keyCode;

        try {
            keyCode = Integer.parseInt(keyCodeData);
        } catch (NumberFormatException e) {
            throw new ParseException(keyCodeData + " is not a legal key code");
        }

        if (!st.hasMoreTokens()) {
            throw new ParseException(data + " ist not a legal key representation");
        }

        String modifiersData = st.nextToken();
        int modifiers;

        try {
            modifiers = Integer.parseInt(modifiersData);
        } catch (NumberFormatException e) {
            throw new ParseException(modifiersData + " is not a legal modifier");
        }

        return KeyStroke.getKeyStroke(keyCode, modifiers, onRelease);
    }

    public Object load(String data) throws ParseException {
        // Prefixes are compared on an upper-cased copy, using Locale.US so the result does not
        // depend on the default locale. Characters are read from the original data, so their case
        // is kept.
        String upperData = data.toUpperCase(Locale.US);

        if (!upperData.endsWith(")")) {
            throw new ParseException("Invalid char keystroke!");
        }

        if (upperData.startsWith("CHAR_PRESS(")) {
            // Exactly one character must sit between the parentheses. "CHAR_PRESS(a)" has length
            // 13 = 12 + 1, and its character is at index 11.
            if (data.length() == "CHAR_PRESS()".length() + 1) {
                return KeyStroke.getKeyStroke(data.charAt("CHAR_PRESS(".length()),
                                               false);
            } else {
                throw new ParseException("Invalid char keystroke!");
            }
        } else if (upperData.startsWith("CHAR_RELEASE(")) {
            if (data.length() == "CHAR_RELEASE()".length() + 1) {
                return KeyStroke.getKeyStroke(data.charAt("CHAR_RELEASE(".length()),
                                               true);
            } else {
                throw new ParseException("Invalid char keystroke!");
            }
        } else if (upperData.startsWith("PRESS(")) {
            // This only checks that something follows the prefix. "PRESS()" passes here, yields an
            // empty string, and then fails in createKeyStroke because there are no tokens.
            if (data.length() > "PRESS(".length()) {
                return createKeyStroke(data.substring("PRESS(".length(),
                                                      data.length() -
                                                      1), false);
            } else {
                throw new ParseException("Invalid keystroke");
            }
        } else if (upperData.startsWith("RELEASE(")) {
            if (data.length() > "RELEASE(".length()) {
                return createKeyStroke(data.substring("RELEASE(".length(),
                                                      data.length() -
                                                      1), true);
            } else {
                throw new ParseException("Invalid keystroke!");
            }
        } else {
            throw new ParseException("Not a keystroke type!");
        }
    }

    public boolean accepts(Object o) {
        return o instanceof KeyStroke;
    }

    public String describe(Object value) {
        KeyStroke ks = (KeyStroke) value;

        // The code form is used when there is no usable character: zero, undefined, or a control
        // character. Otherwise the character form is used, so a typed 'a' on press becomes
        // "CHAR_PRESS(a)".
        if ((ks.getKeyChar() == '\0') ||
                !Character.isDefined(ks.getKeyChar()) ||
                Character.isISOControl(ks.getKeyChar())) {
            if (ks.isOnKeyRelease()) {
                return "RELEASE(" + ks.getKeyCode() + "," +
                ks.getModifiers() + ")";
            } else {
                return "PRESS(" + ks.getKeyCode() + "," +
                ks.getModifiers() + ")";
            }
        } else {
            if (ks.isOnKeyRelease()) {
                return "CHAR_RELEASE(" + ks.getKeyChar() + ")";
            } else {
                return "CHAR_PRESS(" + ks.getKeyChar() + ")";
            }
        }
    }

    /**
     * Key code 0 with no modifiers; describe writes it as "PRESS(0,0)".
     */
    public Object createDefault() {
        return KeyStroke.getKeyStroke(0, 0);
    }

    public String getName() {
        return "KeyStroke";
    }
}
