import java.io.IOException;
import java.io.OutputStream;

/**
 * The primitive writes of the GIF format.
 */
public class GifOutput {
    /**
     * Writes the low 16 bits, low byte first.
     */
    public static void writeShort(int value, OutputStream out) throws IOException {
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }

    /**
     * Writes each character as one byte.
     */
    public static void writeString(String s, OutputStream out) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            out.write((byte) s.charAt(i));
        }
    }
}
