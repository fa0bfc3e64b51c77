/**
 * CharSequence view over a window of a char array, where the buffer, offset and count are set
 * through static setters so one object can be pointed at new text. charAt adds offset to the
 * index, relying only on the array's own bounds check. subSequence copies its range into a new
 * String.
 */
public class TokenCharSequence implements CharSequence {
    private char[] buffer;
    private int offset;
    private int count;
    private final Tokenizer owner;

    public static char[] getBuffer(TokenCharSequence tokenCharSequence) {
        return tokenCharSequence.buffer;
    }

    public static void setBuffer(TokenCharSequence tokenCharSequence, char[] chars) {
        tokenCharSequence.buffer = chars;
    }

    public static void setOffset(TokenCharSequence tokenCharSequence, int value) {
        tokenCharSequence.offset = value;
    }

    public static void setCount(TokenCharSequence tokenCharSequence, int value) {
        tokenCharSequence.count = value;
    }

    @Override
    public int length() {
        return count;
    }

    @Override
    public char charAt(int index) {
        return buffer[offset + index];
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return new String(buffer, offset + start, end - start);
    }

    public TokenCharSequence(Tokenizer tokenizer) {
        owner = tokenizer;
    }
}
