/**
 * Turns a ParseInput into a string, throwing ParseException when parsing fails.
 */
public interface ValueParser {
    public String parse(ParseInput input) throws ParseException;
}
