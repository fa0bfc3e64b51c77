/*
 * Turns a glob with * and ? wildcards into a regular expression string, escaping every other
 * character that is not a letter or digit.
 */
import java.util.Locale;

public class GlobPatterns {

    /**
     * Converts a glob pattern ('*' and '?') into a regular expression.
     */
    public static String globToRegex(final String pattern) {
        final boolean isWindows = System.getProperty("os.name").toUpperCase(Locale.US).indexOf("WINDOWS") != -1;
        final StringBuffer sb = new StringBuffer(pattern.length() * 2);
        String p = pattern;
        // On Windows a trailing *.* becomes *, so it also matches names without a dot: data*.*
        // yields the regex data.*
        if (isWindows && p.endsWith("*.*"))
            p = p.substring(0, p.length() - 2);

        for (int i = 0; i < p.length(); i++) {
            final char c = p.charAt(i);
            switch (c) {
                case '*':
                    sb.append(".*");
                    break;
                case '?':
                    sb.append('.');
                    break;
                default:
                    // Letters and digits pass through unchanged, so a.b? becomes a\.b.
                    if (!Character.isLetterOrDigit(c))
                        sb.append('\\');
                    sb.append(c);
                    break;
            }
        }

        return sb.toString();
    }
}
