/**
 * A settings value's text cannot be read as its type.
 */
public class ParseException extends Exception {
    public ParseException() {
    }

    public ParseException(String message) {
        super(message);
    }
}
