import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class PreferencesPanel$11 implements ItemListener {

	private final PreferencesPanel panel;

	public PreferencesPanel$11(PreferencesPanel panel) {
		this.panel = panel;
	}

	/**
	 * Both selection and deselection events refresh the panel state.
	 */
	public void itemStateChanged(ItemEvent event) {
		PreferencesPanel.updateState(this.panel);
	}
}
