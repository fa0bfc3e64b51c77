/**
 * Declares a two-string test of value against thisValue, giving a boolean.
 */
public interface ExclusionMatcher {
    public boolean matches(String value, String thisValue);
}
