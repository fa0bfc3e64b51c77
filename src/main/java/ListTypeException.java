/**
 * Wraps a ParseException with the list index where it happened; getMessage combines both into one
 * text.
 */
public class ListTypeException extends ParseException {
    private ParseException cause;
    private int index;

    public ListTypeException(ParseException cause, int index) {
        this.cause = cause;
        this.index = index;
        return;
    }

    public String getMessage() {
        return "List type exception at index " + index + ": " + cause;
    }
}
