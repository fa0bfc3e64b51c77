/*
 * Button handler that applies the owning dialog's settings and then hides the dialog, so hiding
 * happens only if applySettings returns normally.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ApplyAndCloseListener implements ActionListener {
  private final PreferencesDialog owner;

  public ApplyAndCloseListener(PreferencesDialog owner) {
    this.owner = owner;
  }

  public void actionPerformed(ActionEvent ev) {
    owner.applySettings();
    owner.setVisible(false);
  }
}
