/*
 * Edits the application's tool list through a Swing form. It has a single-selection list, New and
 * Remove buttons beside it, and a titled block of fields below for the selected entry. Selecting
 * an entry runs refreshSelection, which copies that FileSpec into the fields, and updateButtons,
 * which enables them only when something is selected. Every change to a field, the kind combo or
 * the detach box calls updateState, which writes all fields back into the selected entry and
 * redraws its row. load must run before any button or field event, because tools stays null until
 * then.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The external tools page: the tools of the user's tools.xml (FileSpec entries of the application's
 * ToolList) with their executable, parameters, working directory, file patterns and console. It
 * edits a copy taken in load; save puts the entries into the application's own list, which the file
 * browser's pop-up menu and the tool runner read.
 */
public class PreferencesPanel extends SettingsPanel {
	private final AppContext context;
	/**
	 * The list taken through copy() in load. Edits go into it until save writes its entries back.
	 */
	private ToolList tools;
	private final StringListView toolList = new StringListView();
	private final ThemedButton newButton = new ThemedButton("New");
	private final ThemedButton removeButton = new ThemedButton("Remove");
	private final CopyCutTextField nameField = new CopyCutTextField(20);
	private final CopyCutTextField categoryField = new CopyCutTextField();
	private final ThemedComboBox kindCombo = new ThemedComboBox(new String[] {"File", "Directory", "Menu", "Web Browser"});
	private final CopyCutTextField executableField = new CopyCutTextField();
	private final CopyCutTextField parametersField = new CopyCutTextField();
	private final CopyCutTextField workingDirField = new CopyCutTextField();
	private final CopyCutTextField patternsField = new CopyCutTextField();
	private final CopyCutTextField consoleField = new CopyCutTextField();
	private final AntialiasedCheckBox detachBox = new AntialiasedCheckBox("Run detached, without console");
	private final ThemedButton executableButton = new ThemedButton("...");
	private final ThemedButton workingDirButton = new ThemedButton("...");
	/** Set while refreshSelection fills the fields, so their listeners do not store them back. */
	private boolean loading;

	public PreferencesPanel(AppContext context) {
		this.context = context;
		setLayout(new GridBagLayout());
		toolList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JPanel buttons = new JPanel(new GridBagLayout());
		buttons.add(newButton, constraints(0, 0, 1, GridBagConstraints.HORIZONTAL));
		buttons.add(removeButton, constraints(0, 1, 1, GridBagConstraints.HORIZONTAL));
		JPanel settings = new JPanel(new GridBagLayout());
		settings.setBorder(BorderUtil.titledBorder("Tool"));
		// The combo is editable, so a kind the user types is stored as well as one of the four
		// listed.
		kindCombo.setEditable(true);
		row(settings, 0, "Name", nameField, null);
		row(settings, 1, "Category", categoryField, null);
		row(settings, 2, "Kind", kindCombo, null);
		row(settings, 3, "Executable", executableField, executableButton);
		row(settings, 4, "Parameters", parametersField, null);
		row(settings, 5, "Working directory", workingDirField, workingDirButton);
		row(settings, 6, "File patterns", patternsField, null);
		row(settings, 7, "Console", consoleField, null);
		settings.add(detachBox, constraints(1, 8, 1, GridBagConstraints.HORIZONTAL));
		// The tool list takes all extra height. The button column gets no extra width and sits at
		// the top, and the settings block spans both columns below.
		GridBagConstraints c = constraints(0, 0, 1, GridBagConstraints.BOTH);
		c.weighty = 1;
		add(new ViewportScrollPane(toolList), c);
		c = constraints(1, 0, 0, GridBagConstraints.NONE);
		c.anchor = GridBagConstraints.NORTH;
		add(buttons, c);
		c = constraints(0, 1, 1, GridBagConstraints.HORIZONTAL);
		c.gridwidth = 2;
		add(settings, c);

		executableButton.addActionListener(new ChooseExecutableAction(this));
		workingDirButton.addActionListener(new ChooseWorkingDirAction(this));
		kindCombo.addItemListener(new KindListener(this));
		detachBox.addItemListener(new DetachListener(this));
		FieldListener fieldListener = new FieldListener(this);
		// All seven text fields share one document listener, so typing in any of them rewrites
		// every field of the selected tool.
		CopyCutTextField[] fields = {nameField, categoryField, executableField, parametersField, workingDirField, patternsField, consoleField};
		for (int i = 0; i < fields.length; i++) {
			fields[i].getDocument().addDocumentListener(fieldListener);
		}
		toolList.addListSelectionListener(new ToolSelectionListener(this));
		newButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The new entry goes last, and the model announces its row before it is selected.
				// Selecting it then fills and enables the fields through the selection listener.
				tools.addTool().name = "New tool";
				((ToolListModel) toolList.getModel()).added(tools.size() - 1);
				toolList.setSelectedIndex(tools.size() - 1);
			}
		});
		removeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Afterwards the selection moves to the entry that took its place, or to the new
				// last entry. Removing index 2 of 3 selects 1, and removing the only entry gives
				// -1.
				int selected = toolList.getSelectedIndex();
				tools.removeTool(selected);
				((ToolListModel) toolList.getModel()).removed(selected);
				toolList.setSelectedIndex(Math.min(selected, tools.size() - 1));
			}
		});
	}

	/**
	 * Every cell gets a gap of 2 pixels on each side, and weightx decides which column takes spare
	 * width.
	 */
	private static GridBagConstraints constraints(int x, int y, double weightx, int fill) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = x;
		c.gridy = y;
		c.weightx = weightx;
		c.fill = fill;
		c.insets = new Insets(2, 2, 2, 2);
		return c;
	}

	/**
	 * Lays out one labelled row: the label at natural width in column 0, the stretching field in
	 * column 1, and an optional button in column 2.
	 */
	private static void row(JPanel panel, int y, String label, JComponent field, JComponent button) {
		GridBagConstraints c = constraints(0, y, 0, GridBagConstraints.NONE);
		c.anchor = GridBagConstraints.WEST;
		panel.add(new NonFocusableLabel(label), c);
		panel.add(field, constraints(1, y, 1, GridBagConstraints.HORIZONTAL));
		if (button != null) {
			panel.add(button, constraints(2, y, 0, GridBagConstraints.NONE));
		}
	}

	public String getTitle() {
		return "External tools";
	}

	public void load() {
		tools = context.getApplication().getTools().copy();
		// Setting a new model clears the list's selection. Selecting entry 0 fires the selection
		// listener, but an empty list fires nothing, so the two calls below cover that case.
		toolList.setModel(new ToolListModel());
		toolList.setSelectedIndex(tools.size() > 0 ? 0 : -1);
		refreshSelection(this);
		updateButtons(this);
	}

	/**
	 * The application keeps its list object, which the tool runner holds too; it takes the edited
	 * entries.
	 */
	public void save() {
		// Empties the live list from the front, then adds one slot per edited entry and overwrites
		// it through setTool. The same list object remains, with the edited length and order.
		ToolList live = context.getApplication().getTools();
		while (live.size() > 0) {
			live.removeTool(0);
		}
		for (int i = 0; i < tools.size(); i++) {
			live.addTool();
			live.setTool(tools.getTool(i).copy(), i);
		}
	}

	public static AppContext getContext(PreferencesPanel panel) {
		return panel.context;
	}

	public static CopyCutTextField getWorkingDirField(PreferencesPanel panel) {
		return panel.workingDirField;
	}

	public static CopyCutTextField getExecutableField(PreferencesPanel panel) {
		return panel.executableField;
	}

	/**
	 * Stores the fields in the selected tool.
	 */
	public static void updateState(PreferencesPanel panel) {
		// Returns early when nothing is selected, since there is no entry to write into.
		int selected = panel.toolList.getSelectedIndex();
		if (panel.loading || selected == -1) {
			return;
		}
		FileSpec tool = panel.tools.getTool(selected);
		tool.name = panel.nameField.getText();
		tool.category = panel.categoryField.getText();
		// String.valueOf turns a null combo selection into the text null.
		tool.kind = String.valueOf(panel.kindCombo.getSelectedItem());
		tool.executable = panel.executableField.getText();
		tool.parameters = panel.parametersField.getText();
		tool.workingDir = panel.workingDirField.getText();
		tool.console = panel.consoleField.getText();
		// Only detach or default is written here. refreshSelection treats any other value as not
		// detached.
		tool.behavior = panel.detachBox.isSelected() ? "detach" : "default";
		// Patterns are separated by ';', as in the syntax style page.
		StringTokenizer st = new StringTokenizer(panel.patternsField.getText(), ";");
		// countTokens sizes the array before the loop. For example, a;; b yields two patterns, a
		// and b, because StringTokenizer skips empty pieces, while a piece made only of blanks
		// becomes an empty pattern.
		tool.filePatterns = new String[st.countTokens()];
		for (int i = 0; st.hasMoreTokens(); i++) {
			tool.filePatterns[i] = st.nextToken().trim();
		}
		((ToolListModel) panel.toolList.getModel()).changed(selected);
	}

	/**
	 * Fills the fields from the selected tool, or empties them.
	 */
	public static void refreshSelection(PreferencesPanel panel) {
		int selected = panel.toolList.getSelectedIndex();
		// With no selection, the fields take the values of a new FileSpec.
		FileSpec tool = selected == -1 ? new FileSpec() : panel.tools.getTool(selected);
		panel.loading = true;
		panel.nameField.setText(tool.name);
		panel.categoryField.setText(tool.category);
		panel.kindCombo.setSelectedItem(tool.kind);
		panel.executableField.setText(tool.executable);
		panel.parametersField.setText(tool.parameters);
		panel.workingDirField.setText(tool.workingDir);
		panel.consoleField.setText(tool.console);
		panel.detachBox.setSelected("detach".equals(tool.behavior));
		// Joins the patterns with the separator that updateState splits on, so *.c and *.h show as
		// *.c;*.h.
		String patterns = "";
		for (int i = 0; i < tool.filePatterns.length; i++) {
			patterns += (i == 0 ? "" : ";") + tool.filePatterns[i];
		}
		panel.patternsField.setText(patterns);
		panel.loading = false;
	}

	/**
	 * Remove and the fields work on a selected tool only.
	 */
	public static void updateButtons(PreferencesPanel panel) {
		boolean selected = panel.toolList.getSelectedIndex() != -1;
		panel.removeButton.setEnabled(selected);
		JComponent[] parts = {panel.nameField, panel.categoryField, panel.kindCombo, panel.executableField,
			panel.parametersField, panel.workingDirField, panel.patternsField, panel.consoleField, panel.detachBox,
			panel.executableButton, panel.workingDirButton};
		for (int i = 0; i < parts.length; i++) {
			parts[i].setEnabled(selected);
		}
	}

	/** The tools by name, after their category. */
	private class ToolListModel extends AbstractListModel {
		public int getSize() {
			return tools.size();
		}

		public Object getElementAt(int index) {
			FileSpec tool = tools.getTool(index);
			// Each row reads category | name, or only the name when the category is empty.
			return tool.category.length() == 0 ? tool.name : tool.category + " | " + tool.name;
		}

		void added(int index) {
			fireIntervalAdded(this, index, index);
		}

		void removed(int index) {
			fireIntervalRemoved(this, index, index);
		}

		void changed(int index) {
			fireContentsChanged(this, index, index);
		}
	}

	/** The working directory chooser. */
	private static class ChooseWorkingDirAction extends AbstractAction {

		private final PreferencesPanel panel;

		ChooseWorkingDirAction(PreferencesPanel panel) {
			super();
			this.panel = panel;
		}

		public void actionPerformed(ActionEvent event) {
			NamedNode nodes[] = PreferencesPanel.getContext(this.panel).getFileChooser().choose(
					"Choose working directory",
					1, null);
			// A null result means nothing was chosen, and the field is left as it was. Otherwise
			// the first node's name is set, which fires the field listener and stores it in the
			// tool.
			if (nodes != null) {
				PreferencesPanel.getWorkingDirField(this.panel).setText(nodes[0].getQualifiedName());
			}
		}
	}

	/** The executable chooser. */
	private static class ChooseExecutableAction extends AbstractAction {

		private final PreferencesPanel panel;

		ChooseExecutableAction(PreferencesPanel panel) {
			super();
			this.panel = panel;
		}

		public void actionPerformed(ActionEvent event) {
			NamedNode nodes[] = PreferencesPanel.getContext(this.panel).getFileChooser().choose(
					"Choose executable",
					3, null);
			// Works like the working directory chooser, but writes into the executable field.
			if (nodes != null) {
				PreferencesPanel.getExecutableField(this.panel).setText(nodes[0].getQualifiedName());
			}
		}
	}

	/** On the kind of tool. */
	private static class KindListener implements ItemListener {

		private final PreferencesPanel panel;

		KindListener(PreferencesPanel panel) {
			this.panel = panel;
		}

		/**
		 * Runs for both the deselect and the select event of a change, and writing the fields
		 * twice gives the same result.
		 */
		public void itemStateChanged(ItemEvent event) {
			PreferencesPanel.updateState(this.panel);
		}
	}

	/** On the text fields. */
	private static class FieldListener implements DocumentListener {

		private final PreferencesPanel panel;

		FieldListener(PreferencesPanel panel) {
			this.panel = panel;
		}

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

	/** On the detach box. */
	private static class DetachListener implements ItemListener {

		private final PreferencesPanel panel;

		DetachListener(PreferencesPanel panel) {
			this.panel = panel;
		}

		public void itemStateChanged(ItemEvent event) {
			PreferencesPanel.updateState(this.panel);
		}
	}

	/** On the list of tools. */
	private static class ToolSelectionListener implements ListSelectionListener {

		private final PreferencesPanel panel;

		ToolSelectionListener(PreferencesPanel panel) {
			this.panel = panel;
		}

		/**
		 * Runs on every selection event. Repeated refreshes are harmless, because loading blocks
		 * the write-back.
		 */
		public void valueChanged(ListSelectionEvent event) {
			PreferencesPanel.refreshSelection(this.panel);
			PreferencesPanel.updateButtons(this.panel);
		}
	}
}
