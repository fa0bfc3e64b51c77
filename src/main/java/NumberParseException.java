/**
 * A required number is absent or not a number.
 */
public class NumberParseException extends Exception {
}
