/**
 * GrowableCharBuffer is a character buffer that can grow
 * in size as required. It also tries to shrinks
 * then buffer when it is much larger then the
 * data it contains.
 *
 */
public class GrowableCharBuffer {
    /**
     * Buffer's data
     */
    public char[] data;
    /**
     * Amount of data in buffer.
     */
    public int length;

    /**
     * Creates a new buffer with an initial capacity of 8
     * chars.
     */
    public GrowableCharBuffer() {
        this(8);
    }

    /**
     * Creates a new buffer with a given initial capacity
     */
    public GrowableCharBuffer(int capacity) {
        data = new char[capacity];

        this.length = 0;
    }

    /**
     * Creates a new buffer with given char data.
     */
    public GrowableCharBuffer(char[] data) {
        // The array is used as given, not copied, and all of it counts as content.
        this.data = data;
        this.length = data.length;
    }

    /**
     * Ensures that the capacity of the buffer is at least equal to
     * the specified minimum.
     */
    public void ensureCapacity(int minCapacity) {
        // Capacity doubles from the current size, and a zero-length array starts at 1 so doubling
        // can progress. Example: 8 with minCapacity 20 gives 32.
        int newCapacity = data.length;
        if (newCapacity == 0) {
            newCapacity = 1;
        }
        while (newCapacity < minCapacity)
            newCapacity *= 2;
        if (newCapacity != data.length) {
            char[] newData = new char[newCapacity];
            System.arraycopy(data, 0, newData, 0, data.length);
            data = newData;
        }

    }

    /**
     * Shrinks the capacity of the buffer by halving it while
     * the data fills less than a quarter of it, but not below
     * 8 chars. The data is always copied into a new array.
     */
    public void trim() {
        int capacity = data.length;
        while (capacity > 8) {
            // Example: capacity 64 with length 10 halves to 32 because 10 < 16, then stops because
            // 10 < 8 is false.
            if (length < capacity / 4) {
                capacity /= 2;
                if (capacity < 8) {
                    capacity = 8;
                }
            } else
                break;
        }
        char[] newData = new char[capacity];
        System.arraycopy(data, 0, newData, 0, length);
        data = newData;
    }

    /**
     * Returns the char at a given position.
     */
    public char charAt(int pos) {
        return data[pos];
    }

    /**
     * Copies a part of the buffer into the destArray.
     */
    public void getChars(int start, int len, char[] destArray, int destPos) {
        System.arraycopy(data, start, destArray, destPos, len);
    }

    /**
     * Returns an array with the buffer contents.
     */
    public char[] toCharArray() {
        char[] buf = new char[length];
        getChars(0, length, buf, 0);
        return buf;
    }

    /**
     * Sets the char at a given position. Unlike insertChar the char
     * at that position is overwriten, not inserted.
     */
    public void setCharAt(char c, int pos) {
        ensureCapacity(pos + 1);
        if (pos == length) {
            length = pos + 1;
        } else if (pos > length) {
            // Positions skipped between the old length and pos are filled with spaces.
            for (int i = length; i < pos; i++) {
                data[i] = ' ';
            }
            length = pos + 1;
        }
        data[pos] = c;
    }

    /**
     * Stores a chars in the buffer at a given position.
     * Unlike insertChars the chars at that position are
     * overwriten, not inserted.
     */
    public void setChars(char[] chars, int pos) {
        ensureCapacity(pos + chars.length);
        if (pos > length) {
            for (int i = length; i < pos; i++) {
                data[i] = ' ';
            }
        }
        if ((pos + chars.length) > (length)) {
            length = pos + chars.length;
        }
        for (int i = 0; i < chars.length; i++) {
            data[pos + i] = chars[i];
        }
    }

    /**
     * Appends a char[]
     */
    public void append(char[] chars) {
        ensureCapacity(length + chars.length);
        for (int i = 0; i < chars.length; i++) {
            data[length + i] = chars[i];
        }
        length += chars.length;
    }

    /**
     * Inserts a char at a given position
     */
    public void insertChar(char c, int pos) {
        // At or past the end, an insert behaves like setCharAt and pads any gap with spaces.
        if (pos >= length) {
            setCharAt(c, pos);
        } else {
            ensureCapacity(length + 1);
            System.arraycopy(data, pos, data, pos + 1, (length - pos));
            data[pos] = c;
            length++;
        }
    }

    /**
     * Inserts chars at a given position
     */
    public void insertChars(char[] chars, int pos) {
        if (pos >= length) {
            setChars(chars, pos);
        } else {
            ensureCapacity(length + chars.length);
            System.arraycopy(data, pos, data, pos + chars.length, (length - pos));
            System.arraycopy(chars, 0, data, pos, chars.length);
            length += chars.length;
        }
    }

    /**
     * Deletes a character at a given position.
     */
    public void deleteCharAt(int pos) {
        // Shifts the whole tail of the array, including the part beyond length. trim then always
        // reallocates.
        System.arraycopy(data, pos + 1, data, pos, data.length - pos - 1);
        length--;
        trim();
    }

    /**
     * Deletes a range of char starting at a given
     * pos ans ending at (len + pos) - 1
     */
    public void deleteRange(int len, int pos) {
        // pos + len must not exceed the array length, or arraycopy throws.
        System.arraycopy(data, pos + len, data, pos, data.length - pos - len);
        length -= len;
        trim();
    }

    /**
     * Gets the current amount of data in the buffer.
     */
    public int length() {
        return length;
    }

}
