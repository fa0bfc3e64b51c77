/**
 * A settings page titled "Preferences" that keeps its owning dialog but loads and saves nothing.
 */
public class PreferencesGroupPanel extends SettingsPanel {
  private final PreferencesDialog owner;

  public PreferencesGroupPanel(PreferencesDialog owner) {
    this.owner = owner;
  }

  public String getTitle() {
    return "Preferences";
  }

  public void load() {
  }

  public void save() {
  }
}
