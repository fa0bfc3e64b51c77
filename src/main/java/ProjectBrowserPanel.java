/*
 * Settings page with three bordered sections stacked in one column: include and exclude filter
 * fields for files and directories, two default-view check boxes, and an editable table of regular
 * expressions, each with a case-sensitivity flag. load copies values from the application
 * Configuration into the widgets and save writes the widget state back, so between the two calls
 * the widgets hold unsaved edits. Filter lists are stored as arrays but edited as one
 * semicolon-separated string, converted by joinFilters on load and splitFilters on save.
 */
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

public class ProjectBrowserPanel extends SettingsPanel {
  /**
   * Used only by load and save to reach the Configuration and the checking state.
   */
  private AppContext workspace;
  private AntialiasedCheckBox showFieldsCheckBox;
  private AntialiasedCheckBox orderByNameCheckBox;
  private CopyCutTextField includeFilesField;
  private CopyCutTextField excludeFilesField;
  private CopyCutTextField includeDirsField;
  private CopyCutTextField excludeDirsField;

  /**
   * Column 0 holds the expression string and column 1 a Boolean; save reads both columns by these
   * indexes.
   */
  private DefaultTableModel patternsModel;
  private ThemedButton addButton;
  /**
   * Enabled only while a table row is selected, through the selection listener set up in the
   * constructor.
   */
  private ThemedButton removeButton;

  public ProjectBrowserPanel(AppContext c) {
    workspace = c;

    setLayout(new GridBagLayout());

    java.awt.GridBagConstraints constraints;

    // All four text fields get the same setup: 20 columns, maximum size set to the preferred size,
    // and a text cursor.
    includeFilesField = new CopyCutTextField("", 20);
    includeFilesField.setMaximumSize(includeFilesField.getPreferredSize());
    includeFilesField.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));

    excludeFilesField = new CopyCutTextField("", 20);
    excludeFilesField.setMaximumSize(excludeFilesField.getPreferredSize());
    excludeFilesField.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));

    includeDirsField = new CopyCutTextField("", 20);
    includeDirsField.setMaximumSize(includeDirsField.getPreferredSize());
    includeDirsField.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));

    excludeDirsField = new CopyCutTextField("", 20);
    excludeDirsField.setMaximumSize(excludeDirsField.getPreferredSize());
    excludeDirsField.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));

    // This section takes row 0 of the outer grid and stretches horizontally; its own rows 0 to 5
    // hold a heading and two label/field pairs for files, then the same for directories.
    JPanel filtersPanel = new JPanel();
    filtersPanel.setLayout(new GridBagLayout());
    filtersPanel.setBorder(BorderUtil.titledBorder("Project Browser"));

    constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.weightx = 1.0;
    constraints.weighty = 0;
    constraints.gridwidth = 1;
    constraints.gridheight = 1;
    constraints.insets = new Insets(0, 0, 0, 0);
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    add(filtersPanel, constraints);

    constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.weightx = 0;
    constraints.weighty = 0;
    constraints.gridwidth = 2;
    constraints.gridheight = 1;
    constraints.insets = new Insets(0, 0, 5, 0);
    constraints.fill = GridBagConstraints.NONE;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    // Headings span both columns (gridwidth 2) so they sit above the label and field columns.
    filtersPanel.add(new NonFocusableLabel("File filters"), constraints);

    constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 1;
    constraints.weightx = 0;
    constraints.weighty = 0;
    constraints.gridwidth = 1;
    constraints.gridheight = 1;
    constraints.insets = new Insets(0, 5, 5, 5);
    constraints.fill = GridBagConstraints.NONE;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    filtersPanel.add(new NonFocusableLabel("Include filter "), constraints);

    constraints = new GridBagConstraints();
    constraints.gridx = 1;
    constraints.gridy = 1;
    constraints.weightx = 1.0;
    constraints.weighty = 0;
    constraints.gridwidth = 1;
    constraints.gridheight = 1;
    constraints.insets = new Insets(0, 0, 5, 0);
    constraints.fill = GridBagConstraints.NONE;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    // The field column has weightx 1.0 but fill NONE, so spare width goes to the cell while the
    // field keeps its preferred width at the left edge.
    filtersPanel.add(includeFilesField, constraints);

    constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 2;
    constraints.weightx = 0;
    constraints.weighty = 0;
    constraints.gridwidth = 1;
    constraints.gridheight = 1;
    // The larger bottom inset after the file exclude row separates the file group from the
    // directory heading.
    constraints.insets = new Insets(0, 5, 10, 5);
    constraints.fill = GridBagConstraints.NONE;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    filtersPanel.add(new NonFocusableLabel("Exclude filter "), constraints);

    constraints = new GridBagConstraints();
    constraints.gridx = 1;
    constraints.gridy = 2;
    constraints.weightx = 1.0;
    constraints.weighty = 0;
    constraints.gridwidth = 1;
    constraints.gridheight = 1;
    constraints.insets = new Insets(0, 0, 10, 0);
    constraints.fill = GridBagConstraints.NONE;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    filtersPanel.add(excludeFilesField, constraints);

    constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 3;
    constraints.weightx = 0;
    constraints.weighty = 0;
    constraints.gridwidth = 2;
    constraints.gridheight = 1;
    constraints.insets = new Insets(0, 0, 5, 0);
    constraints.fill = GridBagConstraints.NONE;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    filtersPanel.add(new NonFocusableLabel("Directory filters"), constraints);

    constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 4;
    constraints.weightx = 0;
    constraints.weighty = 0;
    constraints.gridwidth = 1;
    constraints.gridheight = 1;
    constraints.insets = new Insets(0, 5, 5, 5);
    constraints.fill = GridBagConstraints.NONE;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    filtersPanel.add(new NonFocusableLabel("Include filter "), constraints);

    constraints = new GridBagConstraints();
    constraints.gridx = 1;
    constraints.gridy = 4;
    constraints.weightx = 1.0;
    constraints.weighty = 0;
    constraints.gridwidth = 1;
    constraints.gridheight = 1;
    constraints.insets = new Insets(0, 0, 5, 0);
    constraints.fill = GridBagConstraints.NONE;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    filtersPanel.add(includeDirsField, constraints);

    constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 5;
    constraints.weightx = 0;
    // The last row takes weighty 1.0 so any spare height inside this section collects below it and
    // the rows stay at the top.
    constraints.weighty = 1.0;
    constraints.gridwidth = 1;
    constraints.gridheight = 1;
    constraints.insets = new Insets(0, 5, 10, 5);
    constraints.fill = GridBagConstraints.NONE;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    filtersPanel.add(new NonFocusableLabel("Exclude filter "), constraints);

    constraints = new GridBagConstraints();
    constraints.gridx = 1;
    constraints.gridy = 5;
    constraints.weightx = 1.0;
    constraints.weighty = 1.0;
    constraints.gridwidth = 1;
    constraints.gridheight = 1;
    constraints.insets = new Insets(0, 0, 10, 0);
    constraints.fill = GridBagConstraints.NONE;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    filtersPanel.add(excludeDirsField, constraints);

    JPanel browserPanel = new JPanel();
    browserPanel.setBorder(BorderUtil.titledBorder("Source browser"));
    browserPanel.setLayout(new GridBagLayout());
    GridBagConstraints browserConstraints = new GridBagConstraints();

    orderByNameCheckBox = new AntialiasedCheckBox("Order by name by default");
    showFieldsCheckBox = new AntialiasedCheckBox("Show fields by default");

    // One constraints object is reused for every check box; GridBagLayout keeps its own copy at
    // each add, so later changes do not affect components already added.
    browserConstraints.insets = new Insets(2, 2, 2, 2);
    browserConstraints.anchor = GridBagConstraints.WEST;
    browserConstraints.gridx = 0;
    browserConstraints.gridy = 0;
    browserConstraints.weightx = 1.0;
    browserConstraints.weighty = 0;
    browserConstraints.fill = GridBagConstraints.HORIZONTAL;
    browserPanel.add(orderByNameCheckBox, browserConstraints);

    browserConstraints.insets = new Insets(2, 2, 2, 2);
    browserConstraints.anchor = GridBagConstraints.WEST;
    browserConstraints.gridx = 0;
    browserConstraints.gridy = 1;
    browserConstraints.weightx = 1.0;
    browserConstraints.weighty = 0;
    browserConstraints.fill = GridBagConstraints.HORIZONTAL;
    browserPanel.add(showFieldsCheckBox, browserConstraints);

    // An empty panel with weight 1.0 in both directions and fill BOTH soaks up spare space,
    // keeping the check boxes at the top left.
    browserConstraints.insets = new Insets(0, 0, 0, 0);
    browserConstraints.anchor = GridBagConstraints.CENTER;
    browserConstraints.gridx = 0;
    browserConstraints.gridy = 4;
    browserConstraints.weightx = 1.0;
    browserConstraints.weighty = 1.0;
    browserConstraints.fill = GridBagConstraints.BOTH;
    browserPanel.add(new JPanel(), browserConstraints);

    // The source-browser section takes row 1 with weighty 0, so it keeps its preferred height.
    constraints = new GridBagConstraints();
    constraints.insets = new Insets(0, 0, 0, 0);
    constraints.gridx = 0;
    constraints.gridy = 1;
    constraints.weightx = 1.0;
    constraints.weighty = 0.0;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    add(browserPanel, constraints);

    final JPanel todoPanel = new JPanel();
    todoPanel.setBorder(BorderUtil.titledBorder("TODO browser"));
    todoPanel.setLayout(new GridBagLayout());

    // The expression section takes row 2 with weighty 1.0, so it receives all spare height of the
    // page and the table can grow.
    add(todoPanel, new GridBagConstraints(
            0, 2,
            1, 1,
            1.0, 1.0,
            GridBagConstraints.NORTHEAST, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0),
            0, 0));

    // Overriding getColumnClass makes JTable render and edit column 1 as a check box; every other
    // column is treated as String.
    patternsModel = new DefaultTableModel() {
      public Class getColumnClass(int col) {
        if (col == 1) {
          try {
            return Class.forName("java.lang.Boolean");
          } catch (ClassNotFoundException ex) {
            // These lookups name core classes; a failure is rethrown as an Error rather than
            // returned as null.
            throw new NoClassDefFoundError(ex.getMessage());
          }
        }

        try {
          return Class.forName("java.lang.String");
        } catch (ClassNotFoundException ex) {
          throw new NoClassDefFoundError(ex.getMessage());
        }
      }
    };

    patternsModel.setColumnIdentifiers(new Object[]{"Regular expression", "Case sensitive"});

    final JTable patternsTable = new JTable(patternsModel);
    // Row height is 1.2 times the height of a one-space label, truncated to int: a label 16 pixels
    // high gives 19.2, so 19.
    patternsTable.setRowHeight((int)(0.
      + 1.2 * new NonFocusableLabel(" ").getPreferredSize().height
    ));

    // The scroll pane spans two grid rows so the Add and Remove buttons can stack beside it in
    // column 1.
    todoPanel.add(new JScrollPane(patternsTable), new GridBagConstraints(
            0, 0,
            1, 2,
            1.0, 1.0,
            GridBagConstraints.NORTHEAST, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0),
            0, 0));

    addButton = new ThemedButton("Add");
    removeButton = new ThemedButton("Remove");

    patternsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        if (patternsTable.getSelectedRow() != -1) {
          removeButton.setEnabled(true);
        } else {
          removeButton.setEnabled(false);
        }
      }
    });

    addButton.addActionListener(new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        // New rows start with this default expression and case sensitivity off; the selection is
        // not changed.
        patternsModel.addRow(new Object[]{
          "\\bTODO\\b.*"
          , new Boolean(false)}
        );
      }
    });

    removeButton.addActionListener(new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        int row = patternsTable.getSelectedRow();
        if (row != -1) {
          patternsModel.removeRow(row);
        }

        // After removing row r, the selection moves to the row that took its place, or to the row
        // above if r was the last one: with 3 rows, removing row 2 leaves 2 rows and selects row
        // 1, while removing row 0 selects the new row 0.
        if (row == patternsTable.getRowCount()) {
          patternsTable.getSelectionModel().setSelectionInterval(row - 1, row - 1);
        } else {
          patternsTable.getSelectionModel().setSelectionInterval(row, row);
        }
      }
    });

    // Both buttons have zero weight, so all extra space in this section goes to the table.
    todoPanel.add(addButton, new GridBagConstraints(
            1, 0,
            1, 1,
            0, 0,
            GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL,
            new Insets(0, 10, 5, 0),
            0, 0));

    todoPanel.add(removeButton, new GridBagConstraints(
            1, 1,
            1, 1,
            0, 0,
            GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL,
            new Insets(0, 10, 0, 0),
            0, 0));
  }

  public String getTitle() {
    return "Browser";
  }


  /**
   * Reads every setting back from the Configuration into the widgets; the casts expect the filters
   * as Object arrays and the two flags as Boolean values.
   */
  public void load() {
    Configuration config = workspace.getApplication().getConfiguration();

    Object[] filter = (Object[]) config.getValue("PROJECT_BROWSER_INCLUDE_FILES_FILTER");
    includeFilesField.setText(joinFilters(filter));

    filter = (Object[]) config.getValue("PROJECT_BROWSER_EXCLUDE_FILES_FILTER");
    excludeFilesField.setText(joinFilters(filter));

    filter = (Object[]) config.getValue("PROJECT_BROWSER_INCLUDE_DIRECTORIES_FILTER");
    includeDirsField.setText(joinFilters(filter));

    filter = (Object[]) config.getValue("PROJECT_BROWSER_EXCLUDE_DIRECTORIES_FILTER");
    excludeDirsField.setText(joinFilters(filter));

    boolean showFields = ((Boolean) config.getValue("SOURCE_BROWSER_DEFAULT_SHOW_FIELDS")).booleanValue();
    boolean sortByName = ((Boolean) config.getValue("SOURCE_BROWSER_DEFAULT_SORT")).booleanValue();
    showFieldsCheckBox.setSelected(showFields);
    orderByNameCheckBox.setSelected(sortByName);

    // Clearing the model first keeps repeated loads from piling up rows.
    patternsModel.setRowCount(0);
    String[] patterns = config.getTodoExpressions().expressions;
    boolean[] caseSensitive = config.getTodoExpressions().caseSensitive;
    // The two arrays are read in parallel by index, so caseSensitive must be at least as long as
    // expressions.
    for (int i = 0; i < patterns.length; i++) {
      patternsModel.addRow(new Object[]{patterns[i], new Boolean(caseSensitive[i])});
    }
  }


  /**
   * The loop stops before the last element so no trailing separator is written: ["*.java",
   * "*.txt"] becomes "*.java;*.txt", one element gives it alone, and an empty array gives "".
   */
  private String joinFilters(Object[] filter) {
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < filter.length - 1; i++) {
      text.append(filter[i]);
      text.append(";");
    }

    if (filter.length > 0) {
      text.append(filter[filter.length - 1]);
    }

    return text.toString();
  }


  /**
   * Writes widget state into the Configuration; the filter fields are split back into arrays.
   */
  public void save() {
    Configuration config = workspace.getApplication().getConfiguration();

    config.setValue("PROJECT_BROWSER_INCLUDE_FILES_FILTER", splitFilters(includeFilesField.getText()));
    config.setValue("PROJECT_BROWSER_EXCLUDE_FILES_FILTER", splitFilters(excludeFilesField.getText()));
    config.setValue("PROJECT_BROWSER_INCLUDE_DIRECTORIES_FILTER", splitFilters(includeDirsField.getText()));
    config.setValue("PROJECT_BROWSER_EXCLUDE_DIRECTORIES_FILTER", splitFilters(excludeDirsField.getText()));

    // Runs after the four filter writes, so whatever it triggers sees the new filters; the
    // check-box and expression values are written after it.
    workspace.getCheckingState().notifyChanged();

    config.setValue("SOURCE_BROWSER_DEFAULT_SORT", new Boolean(orderByNameCheckBox.isSelected()));
    config.setValue("SOURCE_BROWSER_DEFAULT_SHOW_FIELDS", new Boolean(showFieldsCheckBox.isSelected()));

    int rowCount = patternsModel.getRowCount();
    // The three arrays are replaced with fresh ones of the same length, and every row is marked
    // enabled, so no enabled flag held before save carries over.
    config.getTodoExpressions().expressions = new String[rowCount];
    config.getTodoExpressions().caseSensitive = new boolean[rowCount];
    config.getTodoExpressions().enabled = new boolean[rowCount];

    for (int i = 0; i < rowCount; i++) {
      config.getTodoExpressions().expressions[i] = (String) patternsModel.getValueAt(i, 0);
      // The cast relies on column 1 holding Boolean values, as Add, load and the Boolean column
      // class ensure.
      config.getTodoExpressions().caseSensitive[i] = ((Boolean) patternsModel.getValueAt(i, 1)).booleanValue();
      config.getTodoExpressions().enabled[i] = true;
    }
  }

  /**
   * StringTokenizer does not return empty tokens between adjacent separators, so "a;;b;" becomes
   * ["a", "b"]; spaces inside a token are kept, so " a" keeps its leading space.
   */
  private String[] splitFilters(String text) {
    StringTokenizer tokenizer = new StringTokenizer(text, ";");
    Vector vector = new Vector();
    while (tokenizer.hasMoreTokens()) {
      String token = tokenizer.nextToken();
      if (token.length() > 0) {
        vector.addElement(token);
      }
    }

    String[] out = new String[vector.size()];
    vector.copyInto(out);

    return out;
  }
}
