/*
 * Reads a byte array laid out as an 11-byte header followed by a body. Header fields are read by
 * fixed index, while the body is read in order through one DataInputStream that starts at byte 11.
 * Header accessors never move that stream. Each body read advances a shared position, so body
 * reads must be called in the same order as the data's layout.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;

public class ClassFileReader {
    private byte[] data;
    private DataInputStream reader;

    public ClassFileReader(byte[] data) {
        this.data = data;
        // The stream window begins just past the header. Arrays shorter than 11 bytes make the
        // fixed-index header methods throw ArrayIndexOutOfBoundsException.
        reader = new DataInputStream(new ByteArrayInputStream(data, 11, data.length - 11));
    }

    /**
     * Converts a signed Java byte to its unsigned value: -1 becomes 255 and -128 becomes 128.
     */
    private int byteAt(int index) {
        return data[index] < 0 ? 256 + data[index] : (int) data[index];
    }

    public boolean isEmptyMarker() {
        // True only when byte 8 is 128 and bytes 9 and 10 are not both zero, so getCount() is
        // non-zero.
        return byteAt(8) == 128 && (byteAt(9) | byteAt(10)) != 0;
    }

    public int getCount() {
        // Big-endian unsigned 16-bit value of bytes 9 and 10, ranging from 0 to 65535; bytes 1 and
        // 2 give 258.
        return (byteAt(9) << 8) + byteAt(10);
    }

    public boolean isNotMarker() {
        return byteAt(8) != 128;
    }

    public int getLowByte() {
        return byteAt(10);
    }

    public int getHighByte() {
        return byteAt(9);
    }

    public int readHeaderInt() {
        // Big-endian 32-bit value of bytes 4 to 7. If byte 4 is 128 or more, the result wraps to a
        // negative int.
        return (byteAt(4) << 24) + (byteAt(5) << 16) + (byteAt(6) << 8) + byteAt(7);
    }

    public int readInt() throws IOException {
        return reader.readInt();
    }

    public boolean readBoolean() throws IOException {
        return reader.readBoolean();
    }

    public long readLong() throws IOException {
        return reader.readLong();
    }

    public byte readByte() throws IOException {
        return reader.readByte();
    }

    /**
     * The buffer is data.length long, larger than the at most data.length - 11 body bytes left.
     * The loop therefore always ends on the -1 end-of-stream result, and only the filled part is
     * copied out.
     */
    public byte[] readRemaining() throws IOException {
        byte[] result = new byte[data.length];
        int length = result.length;
        int offset = 0;
        while (true) {
            int bytesRead = reader.read(result, offset, length - offset);
            if (bytesRead < 0) {
                byte[] trimmed = new byte[offset];
                System.arraycopy(result, 0, trimmed, 0, offset);
                return trimmed;
            }
            offset += bytesRead;
        }
    }

    /**
     * Assembles size bytes big-endian, first byte highest. For size 2 with bytes 1 and 2, the
     * shifts are 8 then 0, giving 258.
     */
    public long readLongOfSize(int size) throws IOException {
        long value = 0;
        int shift = (size - 1) * 8;
        for (int i = 0; i < size; i++) {
            value |= (long) (reader.read()) << shift;
            shift -= 8;
        }
        return value;
    }

    public String readUtf() throws IOException {
        reader.readShort();
        return DataInputStream.readUTF(reader);
    }

    /**
     * Like readUtf, it first skips a two-byte field. The following length counts encoded bytes,
     * not characters.
     */
    public String readModifiedUtf() throws IOException {
        reader.readShort();
        int length = reader.readUnsignedShort();
        StringBuffer result = new StringBuffer(length);
        byte[] data = new byte[length];

        reader.readFully(data, 0, length);

        int index = 0;
        while (index < length) {
            int value = data[index] & 255;

            // It must be modified UTF-8
            switch (value >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    // 0xxxxxxx; tabs, newlines, carriage returns and backslashes are escaped
                    index++;
                    switch (value) {
                        case 9:
                            result.append("\\t");
                            break;
                        case 10:
                            result.append("\\n");
                            break;
                        case 13:
                            result.append("\\r");
                            break;
                        case '\\':
                            result.append("\\\\");
                            break;
                        default:
                            result.append((char)value);
                            break;
                    }
                break;
                case 12:
                case 13:
                    // 110x xxxx 10xx xxxx
                    index += 2;
                    if (index > length) {
                        throw new UTFDataFormatException();
                    }
                    byte byte2 = data[index - 1];
                    if ((byte2 & 0xC0) != 0x80) {
                        throw new UTFDataFormatException();
                    }
                    result.append((char)(((value & 0x1F) << 6) | (byte2 & 0x3F)));
                    break;
                case 14:
                    // 1110 xxxx 10xx xxxx 10xx xxxx
                    index += 3;
                    if (index > length) {
                        throw new UTFDataFormatException();
                    }
                    byte2 = data[index - 2];
                    byte byte3 = data[index - 1];
                    if (((byte2 & 0xC0) != 0x80) || ((byte3 & 0xC0) != 0x80)) {
                        throw new UTFDataFormatException();
                    }
                    result.append((char)(((value & 0x0F) << 12) | ((byte2 & 0x3F) << 6) | ((byte3 & 0x3F) << 0)));
                    break;
                // Lead nibbles 8 to 11, which are continuation bytes, and 15 are rejected as
                // starts.
                default:
                    throw new UTFDataFormatException();
            }
        }
        return new String(result);
    }

    public String toString() {
        // Lists the length and then every byte, header included, as unsigned values each followed
        // by a comma; bytes 1 and -1 give "2: {1,255,}".
        String result = data.length + ": {";
        for (int i = 0; i < data.length; i++) {
            result += (data[i] < 0 ? 256 + data[i] : (int)data[i]) + ",";
        }
        result += "}";
        return result;
    }
}
