import java.awt.Color;
import java.io.IOException;

/**
 * Character source that also reports the style (getLineCount) and the colours of the last
 * character read.
 */
public interface StyledTextReader {
  int read() throws IOException;

  int getLineCount();

  Color getForeground();

  Color getBackground();
}
