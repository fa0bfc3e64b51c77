/**
 * Presents part of a char array as a CharSequence without copying it: charAt adds the stored
 * offset to each index, subSequence builds a second window over the same array, and setRange lets
 * one instance be pointed at new text between uses.
 */
public class CharArrayWindow
    implements CharSequence
{
    private char buffer[];
    private int offset;
    private int length;

    public CharArrayWindow()
    {
    }

    public CharArrayWindow(char buffer[], int offset, int length)
    {
        this.buffer = buffer;
        this.offset = offset;
        this.length = length;
    }

    public void setRange(char buffer[], int offset, int length)
    {
        this.buffer = buffer;
        this.offset = offset;
        this.length = length;
    }

    public int length()
    {
        return length;
    }

    public CharSequence subSequence(int start, int end)
    {
        return new CharArrayWindow(buffer, offset + start, end - start);
    }

    public char charAt(int index)
    {
        return buffer[offset + index];
    }
}
