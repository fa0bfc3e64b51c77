import java.awt.Color;
import java.io.IOException;

/**
 * Character source that also reports its line count and the colours to display it with.
 */
public interface FileReader2 {
  int read() throws IOException;

  int getLineCount();

  Color getForeground();

  Color getBackground();
}
