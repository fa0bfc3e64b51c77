/*
 * A Swing action base whose enabled state is set once, at construction.
 */
import javax.swing.AbstractAction;

public abstract class EnabledAction extends AbstractAction {
  public EnabledAction(boolean enabled) {
    setEnabled(enabled);
  }
}
