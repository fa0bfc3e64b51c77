import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads files in a directory, and sequentially stitches them together.
    This is necessary to stitch together a set of classes that were defined
    inside different files. */
public class FileSequenceStream extends InputStream {

  private String       base;
  private String[]     names;
  private int          index;
  private int          end;
  private InputStream  current;
  private final SourceTree owner;

  /**
   * base is joined to each name with no separator added, so it must end with one. With base
   * "/out/" and names {"A.class", "A$B.class"}, "/out/A.class" is read and then "/out/A$B.class".
   */
  public FileSequenceStream(SourceTree owner, String base, String[] names,
                            int index, int count) throws IOException {
    super();

    this.owner  = owner;
    this.base   = base;
    this.names  = names;
    this.index  = index;
    this.end    = index + count;

    if (SourceTree.isVerbose(owner))
      System.out.println("Reading " + this.base + this.names[index]);
    this.current  = new FileInputStream(this.base + this.names[index]);
  }

  /**
   * Masking keeps byte 0xFF distinct from the -1 end marker.
   */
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
    // -1 is returned only when every file from index up to end-1 has been exhausted.
    while (this.current != null) {
      int  count  = this.current.read(buffer, offset, length);

      if (count != -1)
        return count;
      else {
        // Close current, and get the next one in the sequence of strings
        this.current.close();
        this.index++;
        if (this.index >= this.end)
          this.current  = null;
        else {
          if (SourceTree.isVerbose(owner))
            System.out.println("Reading " + this.base + this.names[this.index]);
          this.current  = new FileInputStream(this.base + this.names[this.index]);
        }
      }
    }
    return -1;
  }

  public void close() throws IOException {

    if (this.current != null)
      this.current.close();
    this.current  = null;
  }
}
