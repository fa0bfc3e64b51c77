/*
 * Wraps a reader so that closing it also closes the archives held by its factory's shared source
 * tree.
 */
import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

public class DecodingReader extends FilterReader {
  private final DecodingReaderFactory outer;

  public DecodingReader(DecodingReaderFactory outer, Reader in) {
    super(in);
    this.outer = outer;
  }

  public void close() throws IOException {
    super.close();
    DecodingReaderFactory.getEngine(outer).closeArchives();
  }
}
