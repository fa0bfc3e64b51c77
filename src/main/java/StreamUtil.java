/*
 * Static stream helpers: copy a Reader to a Writer or an InputStream to an OutputStream in
 * 4096-element blocks, and open a Reader for a named encoding.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

public class StreamUtil {
  public static void copy(Reader r, Writer w) throws IOException {
    char[] block = new char[4096];
    int charCount;
    try {
      while ((charCount = r.read(block)) != -1)
        w.write(block, 0, charCount);
    } finally {
      // Both streams are closed whether the copy finishes or throws, so callers must not reuse
      // either one.
      r.close();
      w.close();
    }
  }

  public static void copy(InputStream r, OutputStream w) throws IOException {
    byte[] block = new byte[4096];
    int charCount;
    try {
      while ((charCount = r.read(block)) != -1)
        w.write(block, 0, charCount);
    } finally {
      r.close();
      w.close();
    }
  }

  /** A reader of in in the encoding; in is closed when the encoding is refused. */
  public static Reader reader(InputStream in, String encoding) throws IOException {
    try {
      return new InputStreamReader(in, encoding);
    } catch (IOException e) {
      in.close();
      throw e;
    }
  }
}
