/*
 * Opens decoding readers for paths through one shared source tree, one call at a time, resetting
 * that tree first whenever it is not fully up to date.
 */
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

public class DecodingReaderFactory implements ReaderSource {
  private StreamReaderFactory options = new StreamReaderFactory(true, true);
  private SourceTree engine = new SourceTree(new StringTable(), null, false);

  public synchronized Reader openReader(String path) {
    if (!engine.allUpToDate()) engine.reset();
    try {
      return new DecodingReader(this, options.create(engine.openStream(engine.resolvePath(path))));
    } catch (IOException e) {
      // No reader was created whose close would release the archives, so they are closed here
      // before an empty reader is returned.
      engine.closeArchives();
      return new StringReader("");
    }
  }

  public static SourceTree getEngine(DecodingReaderFactory x) {
    return x.engine;
  }
}
