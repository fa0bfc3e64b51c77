/*
 * Provides a settings page for editing a working copy of the code templates. It shows a
 * single-selection list of abbreviations with New, Duplicate and Remove buttons, and below it an
 * abbreviation field and a Java code editor for the selected entry. Selecting a row copies the
 * template into the field and editor through showSelectedTemplate, and edits in either one copy
 * back through storeSelectedTemplate, which may move a renamed entry to another row. The flags
 * loading, reselecting and modelUpdating stop these two paths from triggering each other. load
 * must run first, because templates stays null until then; save hands the edited list back to the
 * configuration.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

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
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Edits go to a clone of the configured list, so they reach the configuration only when save is
 * called; load replaces the clone and discards unsaved edits.
 */
public class CodeTemplatesPanel extends SettingsPanel {
	
	/**
	 * Source of the configuration read by load, save and applyEditorSettings.
	 */
	private AppContext appContext;
	
	/**
	 * After load, each row index here is also the index into templates, so the selected index
	 * names the one template that every action and store works on.
	 */
	private StringListView listView;
	
	/**
	 * Entries are changed in place by storeSelectedTemplate; the row order of the list view
	 * follows this list's order.
	 */
	private TemplateList templates;
	
	private ThemedButton newButton;
	
	/**
	 * Enabled only while a row is selected; the selection listener keeps it in step.
	 */
	private ThemedButton removeButton;
	
	/**
	 * Same enablement rule as removeButton, since duplicating also needs a selected entry.
	 */
	private ThemedButton duplicateButton;
	
	/**
	 * Accepts only Java identifier characters; each change renames the selected template and can
	 * move it to another row.
	 */
	private CopyCutTextField abbreviationField;
	
	/**
	 * Holds the selected template's text; its line buffer is emptied and refilled on every reload.
	 */
	private CodeEditor editor;
	
	/**
	 * True while showSelectedTemplate rewrites the field and editor, so the document events those
	 * writes raise do not store half-loaded text back into the template.
	 */
	private boolean loading = false;
	
	/**
	 * True while storeSelectedTemplate fires the remove/add pair for a moved entry; during that
	 * pair the selection listener leaves the abbreviation field's enabled state unchanged.
	 */
	private boolean modelUpdating = false;
	
	/**
	 * True while a renamed entry is moved and reselected; showSelectedTemplate returns at once, so
	 * the text being typed is not reloaded over itself.
	 */
	private boolean reselecting = false;

	/*
	 * 
	 *  ACCESS METHODS
	 * 
	 */
	
	public static StringListView getListView(CodeTemplatesPanel templatetemplateseditor) {
		// These static accessors are how the anonymous listeners and inner classes below reach the
		// panel's private fields.
		return templatetemplateseditor.listView;
	}
	
	public static TemplateList getTemplates(CodeTemplatesPanel templatetemplateseditor) {
		return templatetemplateseditor.templates;
	}
	
	public static ThemedButton getRemoveButton(CodeTemplatesPanel templatetemplateseditor) {
		return templatetemplateseditor.removeButton;
	}
	
	public static ThemedButton getDuplicateButton(CodeTemplatesPanel templatetemplateseditor) {
		return templatetemplateseditor.duplicateButton;
	}
	
	public static CopyCutTextField getAbbreviationField(CodeTemplatesPanel templatetemplateseditor) {
		return templatetemplateseditor.abbreviationField;
	}
	
	public static CodeEditor getEditor(CodeTemplatesPanel templatetemplateseditor) {
		return templatetemplateseditor.editor;
	}

	/**
	 * CodeTemplatesPanel constructor
	 * @param appcontext
	 */
	public CodeTemplatesPanel(AppContext appcontext) {
		// Call superclass
		super();
		// Copy appcontext
		appContext = appcontext;
		// Build UI
		buildUi();
		// Add listeners
		addListeners();
	}

	/**
	 * The panel has two rows: the list beside a column of buttons on top, and the abbreviation
	 * field above the template editor below. One GridBagConstraints object is reused, so each
	 * placement sets every field it depends on again.
	 */
	private void buildUi() {
		// Put template list in panel
		setLayout(new GridBagLayout());
		GridBagConstraints gridbagconstraints = new GridBagConstraints();
		JPanel descriptionpanel = new JPanel();
		descriptionpanel.setLayout(new GridBagLayout());
		listView = new StringListView();
		// Each row is drawn from the string TemplateListModel returns, using the text-field
		// selection colours.
		listView.setCellRenderer(new TemplateCellRenderer());
		// Single selection keeps getSelectedIndex a single, unambiguous template index.
		listView.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		ViewportScrollPane viewportscrollpane = new ViewportScrollPane(listView);
		JPanel newremovepanel = new JPanel();
		// Put new/remove buttons in panel
		newremovepanel.setLayout(new GridBagLayout());
		newButton = new ThemedButton("New");
		removeButton = new ThemedButton("Remove");
		// Nothing is selected before load, so Remove and Duplicate start disabled.
		removeButton.setEnabled(false);
		duplicateButton = new ThemedButton("Duplicate");
		duplicateButton.setEnabled(false);
		// Put abbreviation field in panel
		JPanel abbreviationpanel = new JPanel();
		abbreviationpanel.setLayout(new GridBagLayout());
		// An insert is dropped whole if any character is not a Java identifier part, so pasting "a
		// b" inserts nothing rather than "ab"; a null string is ignored. Removals pass through
		// unfiltered.
		abbreviationField = new CopyCutTextField(new PlainDocument() {
			public void insertString(int k, String s, AttributeSet i) throws BadLocationException {
				// Check if string is supplied
				if (s == null) return;
				// Check each character
				for (int l = 0; l < s.length(); l++)
					if (!Character.isJavaIdentifierPart(s.charAt(l)))
						return;
				// Execute super method
				super.insertString(k, s, i);				
			}
		}, "", 20);
		abbreviationField.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
		// Stays disabled until the selection listener finds a selected row.
		abbreviationField.setEnabled(false);
		gridbagconstraints.anchor = GridBagConstraints.CENTER;
		gridbagconstraints.insets = new Insets(0, 0, 0, 0);
		gridbagconstraints.gridx = 0;
		gridbagconstraints.gridy = 0;
		gridbagconstraints.weightx = 1D;
		gridbagconstraints.weighty = 1D;
		gridbagconstraints.fill = GridBagConstraints.BOTH;
		JPanel abbreviationsubpanel = new JPanel();
		abbreviationsubpanel.setLayout(new GridBagLayout());
		abbreviationsubpanel.add(abbreviationField, gridbagconstraints);
		abbreviationsubpanel.setBorder(BorderUtil.titledBorder("Abbreviation"));
		// Put code template editor in panel
		JPanel templatepanel = new JPanel();
		templatepanel.setBorder(BorderUtil.titledBorder("Template"));
		templatepanel.setLayout(new GridBagLayout());
		// The editor's undo manager is a JavaIndenter, which is what lets applyEditorSettings copy
		// the indenter flags into it later.
		editor = new CodeEditor(new ModelBinding(new Line(new JavaLanguageSupport())));
		editor.setUndoManager(new JavaIndenter());
		gridbagconstraints.anchor = GridBagConstraints.CENTER;
		gridbagconstraints.insets = new Insets(0, 0, 0, 0);
		gridbagconstraints.gridx = 0;
		gridbagconstraints.gridy = 0;
		gridbagconstraints.weightx = 1D;
		gridbagconstraints.weighty = 1D;
		gridbagconstraints.fill = GridBagConstraints.BOTH;
		// The editor goes in wrapped in a DefaultSessionWindow that fills the whole Template
		// border.
		templatepanel.add(new DefaultSessionWindow(editor), gridbagconstraints);
		// Place list panel
		gridbagconstraints.anchor = GridBagConstraints.CENTER;
		gridbagconstraints.insets = new Insets(0, 0, 0, 0);
		gridbagconstraints.gridx = 0;
		gridbagconstraints.gridy = 0;
		gridbagconstraints.weightx = 1D;
		gridbagconstraints.weighty = 1D;
		gridbagconstraints.fill = GridBagConstraints.BOTH;
		descriptionpanel.add(viewportscrollpane, gridbagconstraints);
		// New panel fields
		gridbagconstraints.anchor = GridBagConstraints.CENTER;
		// The buttons stack in rows 0 to 2 of their own panel and fill horizontally, so they share
		// one width.
		gridbagconstraints.insets = new Insets(0, 4, 2, 2);
		gridbagconstraints.gridx = 0;
		gridbagconstraints.gridy = 0;
		gridbagconstraints.weightx = 1D;
		gridbagconstraints.weighty = 0D;
		gridbagconstraints.fill = GridBagConstraints.HORIZONTAL;
		newremovepanel.add(newButton, gridbagconstraints);
		// Duplicate panel fields
		gridbagconstraints.anchor = GridBagConstraints.CENTER;
		gridbagconstraints.insets = new Insets(0, 4, 2, 2);
		gridbagconstraints.gridx = 0;
		gridbagconstraints.gridy = 1;
		gridbagconstraints.weightx = 1D;
		gridbagconstraints.weighty = 0D;
		gridbagconstraints.fill = GridBagConstraints.HORIZONTAL;
		newremovepanel.add(duplicateButton, gridbagconstraints);
		// Remove panel fields
		gridbagconstraints.anchor = GridBagConstraints.CENTER;
		gridbagconstraints.insets = new Insets(2, 4, 2, 2);
		gridbagconstraints.gridx = 0;
		gridbagconstraints.gridy = 2;
		gridbagconstraints.weightx = 1D;
		gridbagconstraints.weighty = 0D;
		gridbagconstraints.fill = GridBagConstraints.HORIZONTAL;
		newremovepanel.add(removeButton, gridbagconstraints);
		// New/remove panel 
		gridbagconstraints.anchor = GridBagConstraints.NORTH;
		gridbagconstraints.insets = new Insets(0, 0, 0, 0);
		gridbagconstraints.gridx = 1;
		gridbagconstraints.gridy = 0;
		gridbagconstraints.weightx = 0D;
		gridbagconstraints.weighty = 1D;
		// The button column takes no spare width and sits at the top, leaving all extra width to
		// the list.
		gridbagconstraints.fill = GridBagConstraints.NONE;
		descriptionpanel.add(newremovepanel, gridbagconstraints);
		// List panel
		gridbagconstraints.anchor = GridBagConstraints.CENTER;
		gridbagconstraints.insets = new Insets(0, 0, 0, 0);
		gridbagconstraints.gridx = 0;
		gridbagconstraints.gridy = 0;
		gridbagconstraints.weightx = 1D;
		gridbagconstraints.weighty = 1D;
		gridbagconstraints.fill = GridBagConstraints.BOTH;
		// The list area is row 0 and the details area row 1; both have weighty 1, so they share
		// the extra height.
		add(descriptionpanel, gridbagconstraints);
		// Abbreviation panel
		gridbagconstraints.anchor = GridBagConstraints.WEST;
		gridbagconstraints.insets = new Insets(2, 2, 2, 2);
		gridbagconstraints.gridx = 0;
		gridbagconstraints.gridy = 0;
		gridbagconstraints.weightx = 1D;
		gridbagconstraints.weighty = 0D;
		gridbagconstraints.fill = GridBagConstraints.BOTH;
		// The abbreviation box has weighty 0 and keeps its height, while the template box below
		// takes all spare height.
		abbreviationpanel.add(abbreviationsubpanel, gridbagconstraints);
		// Template panel
		gridbagconstraints.anchor = GridBagConstraints.WEST;
		gridbagconstraints.insets = new Insets(2, 2, 2, 2);
		gridbagconstraints.gridx = 0;
		gridbagconstraints.gridy = 1;
		gridbagconstraints.weightx = 1D;
		gridbagconstraints.weighty = 1D;
		gridbagconstraints.fill = GridBagConstraints.BOTH;
		abbreviationpanel.add(templatepanel, gridbagconstraints);
		// Details panel
		gridbagconstraints.anchor = GridBagConstraints.NORTH;
		gridbagconstraints.insets = new Insets(0, 0, 0, 0);
		gridbagconstraints.gridx = 0;
		gridbagconstraints.gridy = 1;
		gridbagconstraints.weightx = 1D;
		gridbagconstraints.weighty = 1D;
		gridbagconstraints.fill = GridBagConstraints.BOTH;
		add(abbreviationpanel, gridbagconstraints);
	}

	public String getTitle() {
		return "Code templates";
	}

	/**
	 * Routes edits to storeSelected, button clicks to the template list and its model, and
	 * selection changes to showSelected and the enabled states.
	 */
	private void addListeners() {
		// Create document listener
		DocumentListener documentlistener = new DocumentListener() {
			public void changedUpdate(DocumentEvent e) {
				CodeTemplatesPanel.storeSelected(CodeTemplatesPanel.this);
			}
			public void insertUpdate(DocumentEvent e) {
				CodeTemplatesPanel.storeSelected(CodeTemplatesPanel.this);
			}
			public void removeUpdate(DocumentEvent e) {
				CodeTemplatesPanel.storeSelected(CodeTemplatesPanel.this);
			}
		};
		// Register listener on abbreviation
		abbreviationField.getDocument().addDocumentListener(documentlistener);
		// Create scanner listener
		TextDocumentListener scannerlistener = new TextDocumentListener() {					
			// Only region additions, region changes and text insertions store the editor text;
			// close, reset, region removal and update events do nothing here.
			public void onClosed(SourceScanner scanner) {
			}
			public void onInserted(SourceScanner scanner, int startrow, int substart) {
			}
			public void onRegionAdded(SourceScanner scanner, int startrow, int startcolumn, int endrow, int endcolumn) {
				CodeTemplatesPanel.storeSelected(CodeTemplatesPanel.this);
			}
			public void onRegionChanged(SourceScanner scanner, int startrow, int startcolumn, int endrow, int endcolumn) {
				CodeTemplatesPanel.storeSelected(CodeTemplatesPanel.this);
			}
			public void onRegionRemoved(SourceScanner scanner, int startrow, int startcolumn, int endrow, int endcolumn) {
			}
			public void onReset(SourceScanner scanner) {
			}
			public void onTextInserted(SourceScanner scanner, int firstrow, int lastrow, int substart, char[] substitute) {
				CodeTemplatesPanel.storeSelected(CodeTemplatesPanel.this);
			}
			public void onUpdated(SourceScanner scanner, int startrow, int endrow) {
			}
		};
		// Register listener on editor
		editor.getLineBuffer().addListener(scannerlistener);
		// Create listener on add
		AbstractAction addaction = new AbstractAction() {
			// Adds an empty Abbreviation wherever addTemplate places it, reports that index to the
			// model, then selects it, which loads it through the selection listener. The model
			// must hear of the row first, since JList ignores a setSelectedIndex at or beyond its
			// model size.
			public void actionPerformed(ActionEvent e) {
				// Create new abbreviation
				Abbreviation abbreviation = new Abbreviation();
				// Add it to the template list
				int index = CodeTemplatesPanel.getTemplates(CodeTemplatesPanel.this).addTemplate(abbreviation);
				// Add index to model
				((TemplateListModel) CodeTemplatesPanel.getListView(CodeTemplatesPanel.this).getModel()).notifyAdded(index);
				// Make the entry active
				CodeTemplatesPanel.getListView(CodeTemplatesPanel.this).setSelectedIndex(index);
			}
		};
		// Add listener
		newButton.addActionListener(addaction);
		// Create listener on duplicate
		AbstractAction duplicateaction = new AbstractAction() {
			// Copies the selected entry and adds the copy the same way as New; with no selection
			// it does nothing.
			public void actionPerformed(ActionEvent e) {
				// Get selected index
				int selected = CodeTemplatesPanel.getListView(CodeTemplatesPanel.this).getSelectedIndex();
				// Check if it is valid
				if (selected == -1) return;
				// Make a copy of the abbreviation at the selected index
				Abbreviation abbreviation = CodeTemplatesPanel.getTemplates(CodeTemplatesPanel.this).getTemplate(selected).copy();
				// Add it to the template list
				int index = CodeTemplatesPanel.getTemplates(CodeTemplatesPanel.this).addTemplate(abbreviation);
				// Add index to model
				((TemplateListModel) CodeTemplatesPanel.getListView(CodeTemplatesPanel.this).getModel()).notifyAdded(index);
				// Make the entry active
				CodeTemplatesPanel.getListView(CodeTemplatesPanel.this).setSelectedIndex(index);
			}
		};
		// Add listener
		duplicateButton.addActionListener(duplicateaction);
		// Create listener on remove
		AbstractAction removeaction = new AbstractAction() {
			// Removes the selected entry and selects a neighbour. With 3 entries, removing row 2
			// leaves size 2, so row 1 is selected; removing row 0 selects the new row 0.
			public void actionPerformed(ActionEvent e) {
				// Get selected index
				int selected = CodeTemplatesPanel.getListView(CodeTemplatesPanel.this).getSelectedIndex();
				// Check if it is valid
				if (selected == -1) return;
				// Check if list is empty
				if (CodeTemplatesPanel.getTemplates(CodeTemplatesPanel.this).size() <= 0) return;
				// Remove selection
				CodeTemplatesPanel.getTemplates(CodeTemplatesPanel.this).removeTemplate(selected);
				// Remove from model
				((TemplateListModel) CodeTemplatesPanel.getListView(CodeTemplatesPanel.this).getModel()).notifyRemoved(selected);
				// Reselect
				if (selected == CodeTemplatesPanel.getTemplates(CodeTemplatesPanel.this).size())
					CodeTemplatesPanel.getListView(CodeTemplatesPanel.this).setSelectedIndex(selected - 1);
				else
					CodeTemplatesPanel.getListView(CodeTemplatesPanel.this).setSelectedIndex(selected);
			}
		};
		// Add listener
		removeButton.addActionListener(removeaction);
		// Create list listener
		ListSelectionListener selectionlistener = new ListSelectionListener() {
			// Reloads the field and editor for the new selection, then enables Remove, Duplicate,
			// the abbreviation field and editing only while a row is selected.
			public void valueChanged(ListSelectionEvent e) {
				// Refresh editor
				CodeTemplatesPanel.showSelected(CodeTemplatesPanel.this);
				// Check for selection
				CodeTemplatesPanel.getRemoveButton(CodeTemplatesPanel.this).setEnabled(CodeTemplatesPanel.getListView(CodeTemplatesPanel.this).getSelectedIndex() != -1);
				CodeTemplatesPanel.getDuplicateButton(CodeTemplatesPanel.this).setEnabled(CodeTemplatesPanel.getListView(CodeTemplatesPanel.this).getSelectedIndex() != -1);
				// During a move, modelUpdating leaves the field's enabled state alone while the
				// selection may briefly be empty, so the field being typed in is not disabled.
				if (!CodeTemplatesPanel.isModelUpdating(CodeTemplatesPanel.this)) CodeTemplatesPanel.getAbbreviationField(CodeTemplatesPanel.this).setEnabled(CodeTemplatesPanel.getListView(CodeTemplatesPanel.this).getSelectedIndex() != -1);
				CodeTemplatesPanel.getEditor(CodeTemplatesPanel.this).setEditable(CodeTemplatesPanel.getListView(CodeTemplatesPanel.this).getSelectedIndex() != -1);				
			}
		};
		// Register list listener
		listView.addListSelectionListener(selectionlistener);
	}

	/**
	 * Copies the selected template into the field and editor, or empties both when nothing is
	 * selected; it does nothing while reselecting.
	 */
	private void showSelectedTemplate() {
		// Get selected index
		int selected = listView.getSelectedIndex();
		// Check for select event
		if (reselecting) return;
		// Get document
		LineBuffer document = editor.getLineBuffer();
		// Lock document for loading
		loading = true;
		// Check if a selection was made
		if (selected == -1) {
			// Clear abbreviation & document
			abbreviationField.setText("");
			// The delete range runs from 0,0 to the last line, ending one before getTokenStart of
			// that line; it is skipped only for a single line whose getTokenStart is 0.
			int lastline = document.getLineCount() - 1;
			int lastcolumn = document.getTokenStart(lastline) - 1;
			if ((lastcolumn != -1) || (lastline != 0)) document.deleteRange(new TextRange(0, 0, lastline, lastcolumn), this);
		}
		else {
			// Get contents of selected entry
			String abbreviation = templates.getTemplate(selected).abbreviation;
			// The description is the template's code text and fills the editor.
			String description = templates.getTemplate(selected).description;
			// Copy them to the GUI
			abbreviationField.setText(abbreviation);
			// Old text is removed first, so the buffer holds only this template's text.
			int lastline = document.getLineCount() - 1;
			int lastcolumn = document.getTokenStart(lastline) - 1;
			if ((lastcolumn != -1) || (lastline != 0)) document.deleteRange(new TextRange(0, 0, lastline, lastcolumn), this);
			try {
				// Inserts at row 0, column 0, passing the editor along with the text; an
				// IOException is ignored.
				document.insert(0, 0, new StringReader(description), editor);
			} catch (IOException io) { }
		}
		// Unlock document
		loading = false;
		// Refresh document: the listeners hear a reset and the text is styled again
		document.fireChanged();
	}

	public static void showSelected(CodeTemplatesPanel templatetemplateseditor) {
		templatetemplateseditor.showSelectedTemplate();
	}

	/**
	 * Writes the editor text and abbreviation back into the selected template; it does nothing
	 * while loading or with no selection. A changed abbreviation makes reinsertTemplate return the
	 * entry's new index, and the list is told of a removal at the old index and an addition at the
	 * new one.
	 */
	private void storeSelectedTemplate() {
		// Check if it is locked
		if (loading) return;
		// Get selected index
		int selected = listView.getSelectedIndex();
		// Check if selection was made
		if (selected == -1) return;
		// Get code editor as reader
		Reader reader = editor.getLineBuffer().getReader("\n");
		// Get code editor as string
		StringWriter writer = new StringWriter();
		// Copies the whole buffer with lines joined by "\n"; an IOException is ignored, and
		// whatever was copied is stored.
		try {
			StreamUtil.copy(reader, writer);
		} catch (IOException io) { }
		// The length check before trimming keeps an empty buffer from calling substring(0, -1).
		String description = writer.toString();
		// Must cut off last character
		if (description.length() > 0) description = description.substring(0, description.length() - 1);
		// Copy to description
		templates.getTemplate(selected).description = description;
		// Copy to abbreviation
		if (!(templates.getTemplate(selected).abbreviation.equals(abbreviationField.getText()) == true)) {
			// Change the abbreviation
			templates.getTemplate(selected).abbreviation = abbreviationField.getText();
			// Move entry to another index
			int destination = templates.reinsertTemplate(selected);
			// Perform a reselect
			reselecting = true;
			// Both flags are set before the model events, so the selection events they raise
			// neither reload the fields nor disable the abbreviation field.
			modelUpdating = true;
			((TemplateListModel) listView.getModel()).notifyRemoved(selected);
			((TemplateListModel) listView.getModel()).notifyAdded(destination);
			// modelUpdating is cleared before the reselect, so the final selection event sets the
			// field's enabled state normally; reselecting stays set through it, so the fields are
			// still not reloaded.
			modelUpdating = false;
			// For example, renaming the entry at row 3 so that reinsertTemplate returns 0 fires a
			// removal at 3 and an addition at 0, then selects row 0.
			listView.setSelectedIndex(destination);
			reselecting = false;
		}
	}

	public static void storeSelected(CodeTemplatesPanel templatetemplateseditor) {
		templatetemplateseditor.storeSelectedTemplate();
	}

	public static boolean isModelUpdating(CodeTemplatesPanel templatetemplateseditor) {
		return templatetemplateseditor.modelUpdating;
	}

	/**
	 * Copies the colours, tab and font sizes, parenthesis highlighting and syntax styles from the
	 * configuration into the editor, then the indenter flags when the undo manager is a
	 * JavaIndenter. Each value is cast directly, so a key holding another type raises
	 * ClassCastException.
	 */
	private void applyEditorSettings() {
		// Get configuration
		Configuration configuration = appContext.getApplication().getConfiguration();
		// Set background
		editor.setBackground((Color)configuration.getValue("EDITOR_BACKGROUND_COLOR"));
		// Set selection color
		editor.setSelectionColor((Color)configuration.getValue("EDITOR_SELECTION_COLOR"));
		// Get syntax style set
		SyntaxStyleSet syntaxstyleset = appContext.getApplication().getConfiguration().getEditorModes().getCurrentMode();
		// Copy to editor
		for (int i = 0; i < syntaxstyleset.highlightingStyles.length; i++)
			editor.setCellStyle(syntaxstyleset.highlightingStyles[i].tokenValue, new ColorStyle(syntaxstyleset.highlightingStyles[i].fontColor, syntaxstyleset.highlightingStyles[i].backgroundColor, syntaxstyleset.highlightingStyles[i].fontStyle));
		// Copy other values
		editor.setTabSize(((Integer)configuration.getValue("EDITOR_TAB_SIZE")).intValue());
		// Tab size and indentation size are separate settings: EDITOR_TAB_SIZE goes to setTabSize
		// and EDITOR_INDENTATION_SIZE to setTabWidth.
		editor.setTabWidth(((Integer)configuration.getValue("EDITOR_INDENTATION_SIZE")).intValue());
		// Set font size
		editor.setFontSize(((Integer)configuration.getValue("EDITOR_FONT_SIZE")).intValue());
		// Set selection color
		editor.setSelectionColor((Color)configuration.getValue("EDITOR_SELECTION_COLOR"));
		// Set background color
		editor.setBackground((Color)configuration.getValue("EDITOR_BACKGROUND_COLOR"));
		// Set separator color
		editor.setLineHighlightColor((Color)configuration.getValue("EDITOR_SEPARATOR_COLOR"));
		// Set step bar color
		editor.setErrorLineColor((Color)configuration.getValue("EDITOR_STEPBAR_COLOR"));
		// Set caret color
		editor.setCaretColor((Color)configuration.getValue("EDITOR_CARET_COLOR"));		
		// The caret-line colour marks the row the caret is on.
		editor.setCurrentRowColor((Color)configuration.getValue("EDITOR_CARETLINE_COLOR"));
		// Set parenthesis colors
		editor.setHighlightMode(((Integer)configuration.getValue("EDITOR_PARENTHESIS_MATCH_MODE")).intValue());
		editor.setHighlightColor((Color)configuration.getValue("EDITOR_PARENTHESIS_MATCH_COLOR"));
		// The no-match colour is the secondary highlight, used beside the match colour set just
		// above.
		editor.setSecondaryHighlightColor((Color)configuration.getValue("EDITOR_PARENTHESIS_NO_MATCH_COLOR"));
		// Check edit mode
		if (!(editor.getUndoManager() instanceof JavaIndenter)) return;
		// Get indenter
		JavaIndenter javaindenter = (JavaIndenter)editor.getUndoManager();
		// Get java indenter settings
		javaindenter.enabled = (Boolean)configuration.getValue("JAVA_INDENTER_ENABLED");
		// Each line maps one configuration key to one indenter field, and the key names differ
		// from the field names, so check both sides when changing a pair.
		javaindenter.keepElseOnBrace = (Boolean)configuration.getValue("JAVA_INDENTER_CASCADED_ELSEIF");
		javaindenter.indentCases = (Boolean)configuration.getValue("JAVA_INDENTER_INDENTED_CASE");
		javaindenter.skipLineComments = (Boolean)configuration.getValue("JAVA_INDENTER_INDENTED_COMMENTEDLINE");
		javaindenter.joinWrappedLines = (Boolean)configuration.getValue("JAVA_INDENTER_ALWAYS_FILLED_PAREN");
		javaindenter.skipFormatting = (Boolean)configuration.getValue("JAVA_INDENTER_NEVER_FILLED_PAREN");
		javaindenter.indentUnbracedBody = (Boolean)configuration.getValue("JAVA_INDENTER_INDENTED_MULTILINE_STATEMENTS");
		javaindenter.alignContinuation = (Boolean)configuration.getValue("JAVA_INDENTER_INDENTED_MULTILINE_CONDITIONS");
		javaindenter.indentBracedBody = (Boolean)configuration.getValue("JAVA_INDENTER_INDENTED_MULTILINE_ARGUMENTS");
	}

	/**
	 * Applies the editor settings, replaces templates with a fresh clone, installs a new model
	 * over it, and selects and shows the first entry if there is one.
	 */
	public void load() {
		// Set editor details
		applyEditorSettings();
		// Clone list
		templates = (TemplateList)appContext.getApplication().getConfiguration().getCodeTemplates().clone();
		// Copy template list
		listView.setModel(new TemplateListModel());
		// Selecting a row already fires showSelected through the listener; the explicit call below
		// also covers an empty list, or a selection set to the same value again, where no event
		// may fire.
		if (templates.size() > 0)
			listView.setSelectedIndex(0);
		else
			listView.setSelectedIndex(-1);
		// Show details from first selected
		showSelectedTemplate();
	}

	/**
	 * Until this call, edits stay in the panel's clone.
	 */
	public void save() {
		// Get template list
		appContext.getApplication().getConfiguration().setCodeTemplates(templates);
	}
	
	/*
	 * 
	 *  INNER CLASSES
	 * 
	 */
	
	private class TemplateListModel extends AbstractListModel {

		/**
		 * Reads templates live, so each change to that list must be followed by notifyAdded or
		 * notifyRemoved at the affected index to keep the view in step.
		 */
		public int getSize() {
			return CodeTemplatesPanel.getTemplates(CodeTemplatesPanel.this).size();
		}

		/**
		 * An empty abbreviation shows as "-", so the entry still has visible text in its row.
		 */
		public Object getElementAt(int index) {
			// Get template
			String abbreviation = CodeTemplatesPanel.getTemplates(CodeTemplatesPanel.this).getTemplate(index).abbreviation;
			// Check for empty
			if (abbreviation.equals("")) return "-";
			// Return string representation
			return abbreviation;
		}

		/**
		 * Reports a single row added at index.
		 */
		public void notifyAdded(int index) {
			fireIntervalAdded(this, index, index);
		}
		
		/**
		 * Reports a single row removed at index.
		 */
		public void notifyRemoved(int index) {
			fireIntervalRemoved(this, index, index);
		}

	}
	
	/**
	 * One component is reused for every row: it takes the row's string as its content and paints
	 * the text-field selection colours only for the selected row.
	 */
	private class TemplateCellRenderer extends NoOpComponent implements ListCellRenderer {

		/**
		 * TemplateCellRenderer constructor
		 */
		public TemplateCellRenderer() {
			// Call superclass
			super();
			setExtendBackground(false);
		}

		/**
		 * value must be a String; TemplateListModel supplies either an abbreviation or "-".
		 */
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focused) {
			// Set the text
			setContent(null, (String)value);
			// Check if it is selected
			if (selected) {
				// A background is painted only for the selected row; other rows leave the list's
				// own background showing.
				setPaintBackground(true);
				setForeground(UIManager.getColor("TextField.selectionForeground"));
				setBackground(UIManager.getColor("TextField.selectionBackground"));				
			}
			else {
				setPaintBackground(false);
				setForeground(UIManager.getColor("TextField.foreground"));
				setBackground(UIManager.getColor("TextField.background"));				
			}
			// Return this
			return this;
		}

	}
	
}
