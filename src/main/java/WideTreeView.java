/*
 * A tree whose preferred width is 1.2 times the superclass value, truncated, so 250 becomes 300.
 * The height is unchanged.
 */
import java.awt.Dimension;

import javax.swing.tree.TreeModel;

public class WideTreeView extends PaintHookTree {
  private final PreferencesDialog owner;

  public WideTreeView(PreferencesDialog owner, TreeModel model) {
    super(model);
    this.owner = owner;
  }

  public Dimension getPreferredSize() {
    Dimension size = super.getPreferredSize();
    return new Dimension((int) (size.width * 1.2), size.height);
  }
}
