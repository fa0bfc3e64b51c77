/**
 * Holds a char buffer, a separate count of chars in use and a long timestamp, all as public fields
 * with no behavior.
 */
public class TextSnapshot {
    public char[] chars;
    public int length;
    public long timestamp;
}
