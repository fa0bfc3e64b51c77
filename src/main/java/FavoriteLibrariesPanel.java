/*
 * Settings page for editing the configuration's favorite library list: a single-selection list
 * with New, Duplicate and Remove buttons, plus name, class-directory and source-directory fields
 * for the selected entry. load must run before any list action, because it fetches the list from
 * the configuration and installs the LibraryListModel that every button handler casts the list
 * model to. save hands that same list object back. Selecting a row copies its entry into the
 * fields, and each document edit writes the fields straight back into the selected entry and
 * repaints its row.
 */
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class FavoriteLibrariesPanel extends SettingsPanel {
	/**
	 * Supplies the file chooser and the application configuration.
	 */
	private AppContext context;
	private StringListView libraryList;
	/**
	 * Null until load runs; then the list that all buttons and field edits change in place and
	 * that save passes back to the configuration.
	 */
	private LibraryList libraries;
	private ThemedButton removeButton;
	private ThemedButton newButton;
	private ThemedButton duplicateButton;
	private CopyCutTextField nameField;
	/**
	 * Holds one or more directories joined with File.pathSeparator when filled through its Add
	 * button.
	 */
	private CopyCutTextField sourceDirsField;
	private CopyCutTextField classDirsField;
	private ThemedButton addSourceButton;
	private ThemedButton addClassButton;

	public FavoriteLibrariesPanel(AppContext context) {
		this.context = context;
		initLayout();
		bindListeners();
	}

	public String getTitle() {
		return "Favorite libraries";
	}

	/**
	 * Builds two rows: the library list with a button column on top, taking all spare height, and
	 * a titled settings box beneath. One constraints object is reused, so every property is set
	 * again before each add.
	 */
	private void initLayout() {
		setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();

		JPanel listPanel = new JPanel();
		listPanel.setLayout(new GridBagLayout());

		libraryList = new StringListView();
		libraryList.setCellRenderer(new LibraryCellRenderer());
		libraryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		ViewportScrollPane libraryListScroller = new ViewportScrollPane(libraryList);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridBagLayout());

		newButton = new ThemedButton("New");
		removeButton = new ThemedButton("Remove");
		// Remove, Duplicate and the three fields start disabled; the selection listener enables
		// them once a row is selected.
		removeButton.setEnabled(false);
		duplicateButton = new ThemedButton("Duplicate");
		duplicateButton.setEnabled(false);

		JPanel settingsPanel = new JPanel();
		settingsPanel.setLayout(new GridBagLayout());
		settingsPanel.setBorder(BorderUtil.titledBorder("Settings"));

		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());

		nameField = new CopyCutTextField();
		nameField.setColumns(20);
		nameField.setEnabled(false);

		sourceDirsField = new CopyCutTextField();
		sourceDirsField.setEnabled(false);

		classDirsField = new CopyCutTextField();
		classDirsField.setEnabled(false);
		nameField.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
		sourceDirsField.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
		classDirsField.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));

		addSourceButton = new ThemedButton("Add...");
		addClassButton = new ThemedButton(" Add...");

		NonFocusableLabel nameLabel = new NonFocusableLabel("Name");
		NonFocusableLabel sourceDirsLabel = new NonFocusableLabel("Library source directories");
		NonFocusableLabel classDirsLabel = new NonFocusableLabel("Library class directories");

		c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets(0, 0, 0, 0);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		// The list scroller fills its panel both ways and takes all its extra width and height.
		listPanel.add(libraryListScroller, c);

		c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets(0, 4, 2, 2);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		buttonPanel.add(newButton, c);

		c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets(0, 4, 2, 2);
		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 1;
		c.weighty = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		buttonPanel.add(duplicateButton, c);

		c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets(2, 4, 2, 2);
		c.gridx = 0;
		c.gridy = 2;
		c.weightx = 1;
		c.weighty = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		buttonPanel.add(removeButton, c);

		c.anchor = GridBagConstraints.NORTH;
		c.insets = new Insets(0, 0, 0, 0);
		c.gridx = 1;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 1;
		// The button column stays at its natural size, pinned to the top right of the list.
		c.fill = GridBagConstraints.NONE;
		listPanel.add(buttonPanel, c);

		c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets(0, 0, 0, 0);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		add(listPanel, c);

		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(2, 2, 2, 2);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.VERTICAL;
		// Labels sit in column 0 and fields in column 2, and nothing is placed in column 1. The
		// Add buttons use column 3, so the name row has no button.
		panel.add(nameLabel, c);

		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(2, 2, 2, 2);
		c.gridx = 2;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 0;
		c.fill = GridBagConstraints.BOTH;
		panel.add(nameField, c);

		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(2, 2, 2, 2);
		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.VERTICAL;
		panel.add(classDirsLabel, c);

		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(2, 2, 2, 2);
		c.gridx = 2;
		c.gridy = 1;
		c.weightx = 1;
		c.weighty = 0;
		c.fill = GridBagConstraints.BOTH;
		panel.add(classDirsField, c);

		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(2, 2, 2, 2);
		c.gridx = 3;
		c.gridy = 1;
		c.weightx = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.BOTH;
		panel.add(addClassButton, c);

		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(2, 2, 2, 2);
		c.gridx = 0;
		c.gridy = 2;
		c.weightx = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.VERTICAL;
		panel.add(sourceDirsLabel, c);

		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(2, 2, 2, 2);
		c.gridx = 2;
		c.gridy = 2;
		c.weightx = 1;
		c.weighty = 0;
		c.fill = GridBagConstraints.BOTH;
		panel.add(sourceDirsField, c);

		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(2, 2, 2, 2);
		c.gridx = 3;
		c.gridy = 2;
		c.weightx = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.BOTH;
		panel.add(addSourceButton, c);

		c.anchor = GridBagConstraints.NORTH;
		c.insets = new Insets(0, 0, 0, 0);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		settingsPanel.add(panel, c);

		c.anchor = GridBagConstraints.NORTH;
		c.insets = new Insets(0, 0, 0, 0);
		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 1;
		c.weighty = 0;
		c.fill = GridBagConstraints.BOTH;
		// A zero vertical weight keeps the settings box at its preferred height, leaving spare
		// height to the list row.
		add(settingsPanel, c);
	}

	private void bindListeners() {
		// One listener serves all three fields. Any insert, removal or change in any of them
		// writes all three fields into the selected entry.
		DocumentListener documentListener = new DocumentListener() {
			public void changedUpdate(DocumentEvent event) {
				commitEdits(FavoriteLibrariesPanel.this);
			}

			public void insertUpdate(DocumentEvent event) {
				commitEdits(FavoriteLibrariesPanel.this);
			}

			public void removeUpdate(DocumentEvent event) {	
				commitEdits(FavoriteLibrariesPanel.this);
			}
		};

		nameField.getDocument().addDocumentListener(documentListener);
		sourceDirsField.getDocument().addDocumentListener(documentListener);
		classDirsField.getDocument().addDocumentListener(documentListener);

		// Appends an entry named "New library" at the end, announces the new last row and selects
		// it, which loads it into the fields.
		newButton.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent event) {
				ModuleConfig library = new ModuleConfig();
				library.name = "New library";

				libraries.add(library);

				// The new entry is always last; e.g. with 3 entries it lands at index 3.
				int index = libraries.size() - 1;
				((LibraryListModel) libraryList.getModel()).notifyAdded(index);
				libraryList.setSelectedIndex(index);
			}
		});

		duplicateButton.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent event) {
				int pos = libraryList.getSelectedIndex();
				if (pos == -1) {
					return;
				}

				// The copy is appended at the end of the list rather than beside the original, and
				// then selected.
				ModuleConfig library = libraries.get(pos).copy();
				libraries.add(library);

				int index = libraries.size() - 1;
				((LibraryListModel) libraryList.getModel()).notifyAdded(index);
				libraryList.setSelectedIndex(index);
			}
		});

		removeButton.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent event) {
				int pos = libraryList.getSelectedIndex();
				if (pos == -1) {
					return;
				}

				if (libraries.size() <= 0) {
					return;
				}

				libraries.remove(pos);
				((LibraryListModel) libraryList.getModel()).notifyRemoved(pos);
				// Select the row that slid into pos, or the new last row when the last one was
				// removed. E.g. removing index 2 of 3 leaves size 2, so index 1 is selected.
				// Removing the only entry passes -1.
				if (pos == libraries.size()) {
					libraryList.setSelectedIndex(pos - 1);
				} else {
					libraryList.setSelectedIndex(pos);
				}
			}
		});

		libraryList.addListSelectionListener(new ListSelectionListener() {
			// Reload the fields before toggling the controls, so the fields show the new row's
			// values by the time they are enabled.
			public void valueChanged(ListSelectionEvent event) {
				refreshSelection(FavoriteLibrariesPanel.this);
				removeButton.setEnabled(libraryList.getSelectedIndex() != -1);
				duplicateButton.setEnabled(libraryList.getSelectedIndex() != -1);
				nameField.setEnabled(libraryList.getSelectedIndex() != -1);
				sourceDirsField.setEnabled(libraryList.getSelectedIndex() != -1);
				classDirsField.setEnabled(libraryList.getSelectedIndex() != -1);
			}
		});

		addClassButton.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent event) {
				// Only the first returned node is used; a null result leaves the field unchanged.
				NamedNode[] nodes = context.getFileChooser().choose("Choose library classes directory", 1, null);
				if (nodes != null) {
					if ("".equals(classDirsField.getText())) {
						classDirsField.setText(nodes[0].getQualifiedName());
					} else {
						// Non-empty text gets the new directory after File.pathSeparator, e.g. ":"
						// on Unix-like systems or ";" on Windows. setText fires the document
						// listener, so the change is committed at once.
						classDirsField.setText(classDirsField.getText() + File.pathSeparator + nodes[0].getQualifiedName());
					}
				}
			}
		});

		addSourceButton.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent event) {
				NamedNode[] nodes = context.getFileChooser().choose("Choose library sources directory", 1, null);
				if (nodes != null) {
					if ("".equals(sourceDirsField.getText())) {
						sourceDirsField.setText(nodes[0].getQualifiedName());
					} else {
						// Same joining rule as the class directories field.
						sourceDirsField.setText(sourceDirsField.getText() + File.pathSeparator + nodes[0].getQualifiedName());
					}
				}
			}
		});
	}

	/**
	 * With no selection the fields are cleared; the document events this fires do nothing, because
	 * the commit returns early on index -1.
	 */
	private void showSelectedLibrary() {
		int pos = libraryList.getSelectedIndex();
		if (pos == -1) {
			nameField.setText("");
			sourceDirsField.setText("");
			classDirsField.setText("");
		} else {
			// All three values are read into locals before any field is set. Each setText fires
			// the document listener, which writes all three fields into this entry, so reading
			// after the first setText would pick up the previous entry's text still in the other
			// fields.
			String name = libraries.get(pos).name;
			String sourceDirs = libraries.get(pos).sourceDirs;
			String classDirs = libraries.get(pos).classDirs;

			nameField.setText(name);
			sourceDirsField.setText(sourceDirs);
			classDirsField.setText(classDirs);
		}
	}

	public static void refreshSelection(FavoriteLibrariesPanel dialog) {
		dialog.showSelectedLibrary();
	}

	/**
	 * Copies the three fields into the selected entry and fires a change for that row, so the list
	 * repaints a renamed row.
	 */
	private void commitFieldsToLibrary() {
		int pos = libraryList.getSelectedIndex();
		if (pos == -1) {
			return;
		}

		// Runs on every keystroke, so the entry always matches the fields without an explicit
		// apply step.
		libraries.get(pos).name = nameField.getText();
		libraries.get(pos).sourceDirs = sourceDirsField.getText();
		libraries.get(pos).classDirs = classDirsField.getText();
		((LibraryListModel) libraryList.getModel()).notifyChanged(pos, pos);
	}

	public static void commitEdits(FavoriteLibrariesPanel panel) {
		panel.commitFieldsToLibrary();
	}

	/**
	 * Draws each row's text, painting a background in the text-field selection colours only on the
	 * selected row.
	 */
	private class LibraryCellRenderer extends NoOpComponent implements ListCellRenderer {
		public LibraryCellRenderer() {
			setExtendBackground(false);
		}

		public Component getListCellRendererComponent(JList list, Object value, int pos, boolean selected, boolean hasFocus) {
			// value is the String supplied by LibraryListModel.getElementAt.
			setContent(null, (String) value);
			if (selected) {
				setPaintBackground(true);
				setForeground(UIManager.getColor("TextField.selectionForeground"));
				setBackground(UIManager.getColor("TextField.selectionBackground"));
			} else {
				setPaintBackground(false);
				setForeground(UIManager.getColor("TextField.foreground"));
				setBackground(UIManager.getColor("TextField.background"));
			}

			return this;
		}
	}

	/**
	 * Reads straight from libraries, so callers must fire the matching notify method after each
	 * add, removal or rename for the list to repaint.
	 */
	private class LibraryListModel extends AbstractListModel {
		public int getSize() {
			return libraries.size();
		}

		public Object getElementAt(int pos) {
			String name = libraries.get(pos).name;
			// Entries with an empty name show as "-" so the row still has visible text.
			if (name.equals("")) {
				return "-";
			}
			return name;
		}

		public void notifyChanged(int start, int end) {
			fireContentsChanged(this, start, end);
		}

		public void notifyAdded(int pos) {
			fireIntervalAdded(this, pos, pos);
		}

		public void notifyRemoved(int pos) {
			fireIntervalRemoved(this, pos, pos);
		}
	}

	/**
	 * Fetches the list, installs a fresh model and selects the first entry when there is one. It
	 * then fills the fields directly, so they match even if no selection event fired.
	 */
	public void load() {
		libraries = context.getApplication().getConfiguration().getFavoriteLibraries();

		libraryList.setModel(new LibraryListModel());
		if (libraries.size() > 0) {
			libraryList.setSelectedIndex(0);
		} else {
			libraryList.setSelectedIndex(-1);
		}
		showSelectedLibrary();
	}

	public void save() {
		// Passes back the same list object that load fetched, with all in-place edits made since
		// then.
		context.getApplication().getConfiguration().setFavoriteLibraries(libraries);
	}
}
