import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class PreferencesPanel$7 implements ItemListener {

	private final PreferencesPanel panel;

	public PreferencesPanel$7(PreferencesPanel panel) {
		this.panel = panel;
	}

	/**
	 * Any item change, selected or deselected, refreshes the panel state.
	 */
	public void itemStateChanged(ItemEvent event) {
		PreferencesPanel.updateState(this.panel);
	}
}
