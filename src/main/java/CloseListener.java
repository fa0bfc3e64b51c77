/*
 * Button handler that hides the owning dialog without calling applySettings, so pending edits are
 * not applied.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class CloseListener implements ActionListener {
  private final PreferencesDialog owner;

  public CloseListener(PreferencesDialog owner) {
    this.owner = owner;
  }

  public void actionPerformed(ActionEvent ev) {
    owner.setVisible(false);
  }
}
