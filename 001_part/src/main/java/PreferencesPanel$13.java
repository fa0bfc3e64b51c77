import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PreferencesPanel$13 implements ListSelectionListener {

	private final PreferencesPanel panel;

	public PreferencesPanel$13(PreferencesPanel panel) {
		this.panel = panel;
	}

	public void valueChanged(ListSelectionEvent event) {
		// Runs on every selection event, including adjusting ones. The selection is refreshed
		// before the buttons.
		PreferencesPanel.refreshSelection(this.panel);
		PreferencesPanel.updateButtons(this.panel);
	}
}
