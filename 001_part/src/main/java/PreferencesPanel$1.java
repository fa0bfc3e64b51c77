import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class PreferencesPanel$1 extends AbstractAction {

	private final PreferencesPanel panel;

	public PreferencesPanel$1(PreferencesPanel panel) {
		super();
		this.panel = panel;
	}

	public void actionPerformed(ActionEvent event) {
		NamedNode nodes[] = PreferencesPanel.getContext(this.panel).getFileChooser().choose(
				"Choose working directory",
				1, null);
		// The field is left unchanged when the chooser returns null. Only the first returned node
		// is used.
		if (nodes != null) {
			PreferencesPanel.getWorkingDirField(this.panel).setText(nodes[0].getQualifiedName());
		}
	}
}
