/*
 * A combo box that calls TextAntialiasing.applyNonMacHint on the graphics before the normal paint.
 * Its constructors pass straight to JComboBox.
 */
import java.awt.Graphics;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

public class ThemedComboBox extends JComboBox {
  public ThemedComboBox() {
    super();
  }

  public ThemedComboBox(ComboBoxModel model) {
    super(model);
  }

  public ThemedComboBox(Object[] o) {
    super(o);
  }

  public void paint(Graphics g) {
    TextAntialiasing.applyNonMacHint(g);
    super.paint(g);
  }
}
