/*
 * Base for settings pages that supply a title, load and save.
 */
import javax.swing.JPanel;

public abstract class SettingsPanel extends JPanel {
  abstract public String getTitle();
  abstract public void load();
  abstract public void save();
}
