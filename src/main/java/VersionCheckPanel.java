/*
 * Settings page with one checkbox bound to the VERSION_CHECK configuration value: load copies the
 * stored value into the box, and save writes the box back.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

public class VersionCheckPanel extends SettingsPanel {

	private AppContext context;

	private AntialiasedCheckBox checkBox;

    public VersionCheckPanel(final AppContext context) {
    	this.context = context;

    	setLayout(new GridBagLayout());

    	checkBox = new AntialiasedCheckBox("Regularly check for new versions of Larkspur");

        add(checkBox,
            new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(5, 5, 0, 0), 0, 0));
    }

    public String getTitle() {
        return "Version check";
    }

    public void load() {
    	// The stored value must be a Boolean, because it is cast and unboxed with no default.
    	boolean doCheck = ((Boolean)context.getApplication().getConfiguration().getValue("VERSION_CHECK")).booleanValue();

    	checkBox.setSelected(doCheck);
    }

    public void save() {
    	// Saved as a Boolean, which matches the cast in load.
    	context.getApplication().getConfiguration().setValue("VERSION_CHECK", new Boolean(checkBox.isSelected()));
    }
}
