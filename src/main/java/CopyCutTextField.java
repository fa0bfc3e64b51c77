import java.awt.Graphics;

import javax.swing.JTextField;
import javax.swing.text.Document;

/**
 * Same as JTextField but records copied and cut text in a history.
 */
public class CopyCutTextField extends JTextField {

  public CopyCutTextField() {

  }

  public CopyCutTextField(int columns) {
    super(columns);
  }

  public CopyCutTextField(Document doc,
                          String text,
                          int columns) {
    super(doc, text, columns);
  }

  public CopyCutTextField(String text, int columns) {
    super(text, columns);
  }

  public CopyCutTextField(String text) {
    super(text);
  }


  /**
   * The hint is applied before super.paint so that the text is drawn with it.
   */
  public void paint(Graphics g) {
    TextAntialiasing.applyNonMacHint(g);
    super.paint(g);
  }

  /**
   * Copy to clip-board and store in history
   */
  public void copy() {
    super.copy();
    // Recording follows super.copy, so the clipboard already holds the copied text.
    ClipboardHistory.getInstance().recordCurrentClipboard();
  }

  /**
   * Cut to clip-board and store in history
   */
  public void cut() {
    super.cut();
    ClipboardHistory.getInstance().recordCurrentClipboard();
  }

}
