import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class PreferencesPanel$10 implements DocumentListener {

	private final PreferencesPanel panel;

	public PreferencesPanel$10(PreferencesPanel panel) {
		this.panel = panel;
	}

	/**
	 * Every kind of document change, including attribute changes, refreshes the panel state the
	 * same way.
	 */
	public void changedUpdate(DocumentEvent event) {
		PreferencesPanel.updateState(this.panel);
	}

	public void insertUpdate(DocumentEvent event) {
		PreferencesPanel.updateState(this.panel);
	}

	public void removeUpdate(DocumentEvent event) {
		PreferencesPanel.updateState(this.panel);
	}
}
