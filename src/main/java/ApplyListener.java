/*
 * Button handler that applies the owning dialog's settings and leaves the dialog on screen.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ApplyListener implements ActionListener {
  private final PreferencesDialog owner;

  public ApplyListener(PreferencesDialog owner) {
    this.owner = owner;
  }

  public void actionPerformed(ActionEvent ev) {
    owner.applySettings();
  }
}
