/*
 * A settings page titled Appearance that shows one descriptive label at natural size in the
 * top-left corner. Its load and save are empty, so it reads and stores nothing.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

public class AppearancePanel extends SettingsPanel {
  private final PreferencesDialog owner;

  public AppearancePanel(PreferencesDialog owner) {
    this.owner = owner;
    setLayout(new GridBagLayout());

    GridBagConstraints gc = new GridBagConstraints();
    gc.weightx = gc.weighty = 0;
    gc.fill = GridBagConstraints.NONE;
    gc.anchor = GridBagConstraints.NORTHWEST;

    add(new NonFocusableLabel("Configures the colors and fonts"), gc);
  }

  public void load() {
  }

  public String getTitle() {
    return "Appearance";
  }

  public void save() {
  }
}
