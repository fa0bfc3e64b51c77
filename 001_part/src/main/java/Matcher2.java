/**
 * Compares two strings; each implementation decides what counts as a match.
 */
public interface Matcher2 {
    public boolean matches(String value, String thisValue);
}
