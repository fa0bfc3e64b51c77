/*
 * Assembles one JDWP command packet in memory. The constructor writes the 11-byte header and the
 * write methods append big-endian data after it. toByteArray copies the buffer and stores the real
 * total length in the copy's first four bytes, so the builder can keep growing after a call.
 * PacketDispatcher.transact matches replies against getId.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Provides the building of a JDWP packet.
 *
 */
public class PacketBuilder {

    private DataOutputStream out;
    private ByteArrayOutputStream buffer;
    private int id;

    // create and initialize a new packet
    public PacketBuilder(int id, int commandSet, int command) throws IOException {
        this.id = id;
        buffer = new ByteArrayOutputStream();
        out = new DataOutputStream(buffer);
        // Placeholder length equal to the header size; toByteArray overwrites it, so a packet with
        // no data still reports 11.
        out.writeInt(11);
        out.writeInt(id);
        // Flags byte; zero marks the packet as a command rather than a reply.
        out.writeByte(0);
        out.writeByte(commandSet);
        out.writeByte(command);
    }

    public int getId() {
        return id;
    }

    public void writeInt(int i) throws IOException {
        out.writeInt(i);
    }

    public void writeLong(long j) throws IOException {
        out.writeLong(j);
    }

    public void writeByte(byte tag) throws IOException {
        out.writeByte(tag);
    }

    public void writeBytes(byte[] bytes) throws IOException {
        out.write(bytes);
    }

    public void writeString(String s) throws IOException {
        // writeUTF adds its own two-byte length, so the leading zero short widens it to a
        // four-byte length: "ab" becomes 00 00 00 02 61 62. writeUTF throws for strings whose
        // modified UTF-8 form exceeds 65535 bytes.
        out.writeShort(0);
        out.writeUTF(s);
    }

    public void writeNumber(int size, long num) throws IOException {
        // Writes the low size bytes of num, most significant first. With size 2 and num 0x1234,
        // the shift starts at 8 and the method emits 0x12 then 0x34; size 8 writes the whole long.
        int i = (size-1)*8;
        for (int j = 0; j < size; j++) {
            byte b = (byte)((num >> i) & 0xFF);
            out.write(b);
            i -= 8;
        }
    }

    // returns this packet as a byte array
    public byte[] toByteArray() {
        byte[] bytes = buffer.toByteArray();

        // (re-)calculate length
        bytes[0] = (byte)((bytes.length >>> 24) & 0xFF);
        bytes[1] = (byte)((bytes.length >>> 16) & 0xFF);
        bytes[2] = (byte)((bytes.length >>> 8) & 0xFF);
        bytes[3] = (byte)((bytes.length >>> 0) & 0xFF);

        return bytes;
    }

    public String toString() {
        byte[] bytes = toByteArray();
        String content = bytes.length + ": {";
        for (int i = 0; i < bytes.length; i++) {
            // Shows each byte as 0 to 255, so 0x80 prints as 128 rather than -128.
            content += ((bytes[i] < 0) ? 256+bytes[i] : bytes[i]) + ",";
        }
        content += "}";
        return content;
    }
}
