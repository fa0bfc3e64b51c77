/*
 * Bounds reads from an archive entry's stream to its recorded size, returning -1 once that many
 * bytes have been delivered, even if the underlying stream holds more.
 */
import java.io.IOException;
import java.io.InputStream;

/** Reads an archive entry from the given input stream and stops once the
    recorded size of the entry has been read. */
public class EntryStream extends InputStream {

  private InputStream in;
  private long        length;
  private long        position;
  private final SourceTree owner;

  public EntryStream(SourceTree owner, InputStream in, long length) {
    super();

    this.owner    = owner;
    this.in       = in;
    this.length   = length;
    this.position = 0;
  }

  public int read() throws IOException {
    byte[] buffer = new byte[1];

    if (this.read(buffer) == -1)
      return -1;
    else
      return buffer[0] & 0xFF;
  }

  public int read(byte[] buffer) throws IOException {
    return this.read(buffer, 0, buffer.length);
  }

  public int read(byte[] buffer, int offset, int length) throws IOException {
    // A length of 0 or less, such as the -1 ZipEntry.getSize reports for an unknown size, ends the
    // stream before any read.
    if (this.position >= this.length)
      return -1;
    else {
      // Requests are capped at the bytes left: with length 100, position 90 and a 64-byte request,
      // at most 10 bytes are read.
      int  temp = this.in.read(buffer, offset, (int) Math.min(length, this.length - this.position));

      if (temp == -1)
        return -1;
      this.position += temp;
      return temp;
    }
  }

  public void close() throws IOException {

    if (this.in != null)
      this.in.close();
    // Setting in to null makes a second close do nothing.
    this.in = null;
  }
}
