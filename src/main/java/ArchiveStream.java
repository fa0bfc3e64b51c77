/*
 * Presents a run of consecutive entries of one zip archive as a single continuous byte stream. The
 * constructor opens the archive through the owning SourceTree's shared cache and wraps the first
 * named entry in an EntryStream. read(byte[], int, int) drains that entry; at its end it closes it
 * and opens the next name, until index reaches end. The single-byte and whole-array reads both go
 * through that method, and close ends only the entry in progress, leaving the ZipFile in the
 * owner's cache.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Reads files in a zipped or jarred file, and sequentially stitches them
    together to define a virtual stream.  This is necessary to stitch together
    a set of classes that may be defined in a JAR file.
 */
public class ArchiveStream extends InputStream {

  private String[] entryNames;
  private int      index;
  private int      end;
  private InputStream current;
  private ZipFile  zip;
  private String   archivePath;
  private final SourceTree owner;

  public ArchiveStream(SourceTree owner, String archivePath,
                       String[] entryNames, int index, int count)
    throws IOException {

    super();

    this.owner       = owner;
    this.archivePath = archivePath;
    this.entryNames  = entryNames;
    this.index       = index;
    // end is exclusive: with index 2 and count 3, entries 2, 3 and 4 are read.
    this.end         = index + count;
    this.zip         = SourceTree.openArchive(owner, archivePath);

    ZipEntry entry   = zip.getEntry(entryNames[index]);

    if (SourceTree.isVerbose(owner))
      System.out.println("Reading " + archivePath + entryNames[index]);
    this.current = new EntryStream(owner, zip.getInputStream(entry), entry.getSize());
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

    while (this.current != null) {
      // One call never spans two entries; a short count just means the current entry delivered
      // less.
      int count = this.current.read(buffer, offset, length);

      // Only -1 moves on to the next entry, so a zero-length request returns 0 without advancing.
      if (count != -1)
        return count;
      else {
        this.current.close();

        this.index++;
        if (this.index >= this.end)
          this.current  = null;
        else {
          ZipEntry entry = this.zip.getEntry(this.entryNames[this.index]);

          if (SourceTree.isVerbose(owner))
            System.out.println("Reading " + this.archivePath +
                               this.entryNames[this.index]);
          this.current  = new EntryStream(owner, this.zip.getInputStream(entry), entry.getSize());
        }
      }
    }
    return -1;
  }

  public void close() throws IOException {
    if (this.current != null)
      this.current.close();
    this.current = null;
  }
}
