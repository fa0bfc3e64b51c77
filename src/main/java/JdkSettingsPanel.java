/*
 * Edits the list of configured JDKs: a list with Add, Remove and Search buttons, and name and home
 * fields for the selected entry. load() takes a copy of the configured JdkList, and edits change
 * only that working copy until save() stores another copy and sets the classpath manager's JDK
 * index from the selection. Selecting a row copies its name and home into the fields. Every edit
 * in either field writes both fields back into the selected entry and repaints that row through
 * JdkListModel. Add, Search and Remove change the working copy first, then fire the matching model
 * event.
 */
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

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

public class JdkSettingsPanel extends SettingsPanel {
  private AppContext app;

  /**
   * Working copy taken in load; JdkListModel reads it live, so each add or remove must be followed
   * by the matching model event.
   */
  private JdkList jdks;

  private StringListView jdkList;

  private ThemedButton removeButton;

  private ThemedButton addButton;

  private ThemedButton searchButton;

  private CopyCutTextField nameField;

  private CopyCutTextField homeField;

  private ThemedButton setHomeButton;

  public JdkSettingsPanel(AppContext app1) {
    app = app1;
    buildLayout();
    addListeners();
  }

  public String getTitle() {
    return "JDKs";
  }

  public void load() {
    // A copy, so edits reach the configuration only through save.
    jdks = app.getApplication().getConfiguration().getJdks().copy();
    jdkList.setModel(new JdkListModel());
    // Setting the selection fires the selection listener, which fills the fields; the call below
    // fills them again.
    jdkList.setSelectedIndex(
      app.getApplication().getClasspathManager().getJdkIndex());
    // Remove stays off while only one entry exists, so the list cannot be emptied from this page.
    removeButton.setEnabled(jdks.getCount() > 1);
    showSelectedJdk();
  }

  public void save() {
    app.getApplication().getConfiguration().setJdks(jdks.copy());
    // With no selection, index 0 is stored.
    if (getSelectedJdkIndex() != -1) {
      app.getApplication().getClasspathManager().setJdkIndex(getSelectedJdkIndex());
    } else
      app.getApplication().getClasspathManager().setJdkIndex(0);
    // Only the selected entry's name is checked: a name like "jdk 1.5.0" matches, "1.6.0" does
    // not. A match switches the project to Java 1.5 source level when the run lock is free and the
    // current level lacks enums.
    if (getSelectedJdkIndex() != -1 && jdks.getEntry(getSelectedJdkIndex()).name.indexOf("1.5.") != -1)
      if (!app.getApplication().getRunLock().isLocked())
        if (!app.getApplication().getClasspathManager().getConfig().
          languageVersion.supportsEnums()) {
          app.getApplication().getRunLock().lock();
          try {
            // Change a clone, not the current task, and hand the clone to replaceProject.
            AntTaskEntry antTaskNew =
              (AntTaskEntry) app.getApplication().getClasspathManager().
              getConfig().clone();
            antTaskNew.languageVersion = JavaSourceLevel.JAVA_1_5;
            app.getProjectManager().replaceProject(antTaskNew);
          } finally {
            // In finally so the lock is released even if cloning or replaceProject throws.
            app.getApplication().getRunLock().unlock();
          }
        }
    // Runs whether or not the project was replaced.
    app.getApplication().getClasspathManager().applyChanges();
  }

  private void buildLayout() {
    setLayout(new GridBagLayout());
    // One constraints object serves every add; GridBagLayout keeps its own copy, so each block
    // below sets all fields again before adding.
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    JPanel jPanel2 = new JPanel();
    jPanel2.setLayout(new GridBagLayout());
    jdkList = new StringListView();
    jdkList.setCellRenderer(new JdkCellRenderer());
    jdkList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    ViewportScrollPane jScrollPane1 = new ViewportScrollPane(jdkList);
    JPanel jPanel8 = new JPanel();
    jPanel8.setLayout(new GridBagLayout());
    addButton = new ThemedButton("Add");
    searchButton = new ThemedButton("Search...");
    removeButton = new ThemedButton("Remove");
    JPanel jPanel3 = new JPanel();
    jPanel3.setLayout(new GridBagLayout());
    jPanel3.setBorder(BorderUtil.titledBorder("Settings"));
    JPanel jPanel4 = new JPanel();
    jPanel4.setLayout(new GridBagLayout());
    nameField = new CopyCutTextField();
    nameField.setColumns(20);
    homeField = new CopyCutTextField();
    nameField.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
    homeField.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
    setHomeButton = new ThemedButton("Set...");
    NonFocusableLabel jLabel1 = new NonFocusableLabel("Name");
    NonFocusableLabel jLabel2 = new NonFocusableLabel("Home");
    gridBagConstraints.anchor = GridBagConstraints.CENTER;
    gridBagConstraints.insets = new Insets(0, 0, 0, 0);
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    jPanel2.add(jScrollPane1, gridBagConstraints);
    gridBagConstraints.anchor = GridBagConstraints.CENTER;
    gridBagConstraints.insets = new Insets(0, 4, 2, 2);
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 0;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    jPanel8.add(addButton, gridBagConstraints);
    gridBagConstraints.anchor = GridBagConstraints.CENTER;
    gridBagConstraints.insets = new Insets(2, 4, 2, 2);
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 0;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    // Row 1 is left empty and takes no space, so Remove sits just under Add; Search gets a
    // 10-pixel top gap.
    jPanel8.add(removeButton, gridBagConstraints);
    gridBagConstraints.anchor = GridBagConstraints.CENTER;
    gridBagConstraints.insets = new Insets(10, 4, 2, 2);
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 0;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    jPanel8.add(searchButton, gridBagConstraints);
    gridBagConstraints.anchor = GridBagConstraints.NORTH;
    gridBagConstraints.insets = new Insets(0, 0, 0, 0);
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.weightx = 0;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.fill = GridBagConstraints.NONE;
    // The button column sits right of the list, anchored north with no stretch, so the list takes
    // the spare width.
    jPanel2.add(jPanel8, gridBagConstraints);
    gridBagConstraints.anchor = GridBagConstraints.CENTER;
    gridBagConstraints.insets = new Insets(0, 0, 0, 0);
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    add(jPanel2, gridBagConstraints);
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(2, 2, 2, 2);
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.weightx = 0;
    gridBagConstraints.weighty = 0;
    gridBagConstraints.fill = GridBagConstraints.VERTICAL;
    jPanel4.add(jLabel1, gridBagConstraints);
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(2, 2, 2, 2);
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 0;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    jPanel4.add(nameField, gridBagConstraints);
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(2, 2, 2, 2);
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.weightx = 0;
    gridBagConstraints.weighty = 0;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    jPanel4.add(jLabel2, gridBagConstraints);
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(2, 2, 2, 2);
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 0;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    jPanel4.add(homeField, gridBagConstraints);
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(2, 2, 2, 2);
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.weightx = 0;
    gridBagConstraints.weighty = 0;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    jPanel4.add(setHomeButton, gridBagConstraints);
    gridBagConstraints.anchor = GridBagConstraints.NORTH;
    gridBagConstraints.insets = new Insets(0, 0, 0, 0);
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    jPanel3.add(jPanel4, gridBagConstraints);
    gridBagConstraints.anchor = GridBagConstraints.NORTH;
    gridBagConstraints.insets = new Insets(0, 0, 0, 0);
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 0;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    // The settings box goes below the list with weighty 0, so extra height goes to the list.
    add(jPanel3, gridBagConstraints);
  }

  private void addListeners() {
    // One listener serves both fields; any change in either calls saveSelectedJdk, which writes
    // both fields into the selected entry.
    DocumentListener documentListener1 = new DocumentListener() {
      public void changedUpdate(DocumentEvent event) {
        onFieldEdited(JdkSettingsPanel.this);
      }

      public void insertUpdate(DocumentEvent event) {
        onFieldEdited(JdkSettingsPanel.this);
      }

      public void removeUpdate(DocumentEvent event) {
        onFieldEdited(JdkSettingsPanel.this);
      }
    };
    nameField.getDocument().addDocumentListener(documentListener1);
    homeField.getDocument().addDocumentListener(documentListener1);
    searchButton.addActionListener(new AbstractAction() {
      public void actionPerformed(ActionEvent event) {
        JdkEntry [] directoryEntries =
          app.getFileChooser().
          chooseDirectories(getJdks(JdkSettingsPanel.this));
        // A null result means the chooser was dismissed, and nothing changes.
        if (directoryEntries == null)
          return;
        // Each returned entry is appended, announced to the list and selected, so the last one
        // ends up selected and shown in the fields.
        for (int i = 0; i < directoryEntries.length; i++) {
          getJdks(JdkSettingsPanel.this).addEntry(directoryEntries[i]);
          int j = getJdks(JdkSettingsPanel.this).getCount() - 1;
          ((JdkListModel)getJdkList(JdkSettingsPanel.this).getModel()).intervalAdded(j);
          getJdkList(JdkSettingsPanel.this).setSelectedIndex(j);
          getRemoveButton(JdkSettingsPanel.this).setEnabled(true);
        }
      }
    });
    addButton.addActionListener(new AbstractAction() {
      public void actionPerformed(ActionEvent event) {
        // Selecting the new entry fills the fields with "New JDK" and the entry's default home.
        JdkEntry directoryEntry = new JdkEntry();
        directoryEntry.name = "New JDK";
        getJdks(JdkSettingsPanel.this).addEntry(directoryEntry);
        int i = getJdks(JdkSettingsPanel.this).getCount() - 1;
        ((JdkListModel)getJdkList(JdkSettingsPanel.this).getModel()).intervalAdded(i);
        getJdkList(JdkSettingsPanel.this).setSelectedIndex(i);
        getRemoveButton(JdkSettingsPanel.this).setEnabled(true);
      }
    });
    removeButton.addActionListener(new AbstractAction() {
      public void actionPerformed(ActionEvent event) {
        int i = getJdkList(JdkSettingsPanel.this).getSelectedIndex();
        if (i == -1)
          return;
        // The entry is removed before the event fires, so the list sees the new size. With 3
        // entries, removing index 2 leaves count 2, equal to i, so index 1 is selected; removing
        // index 0 selects the new index 0.
        if (getJdks(JdkSettingsPanel.this).getCount() > 1) {
          getJdks(JdkSettingsPanel.this).removeEntry(i);
          ((JdkListModel)getJdkList(JdkSettingsPanel.this).getModel()).intervalRemoved(i);
          if (i == getJdks(JdkSettingsPanel.this).getCount())
            getJdkList(JdkSettingsPanel.this).setSelectedIndex(i - 1);
          else
            getJdkList(JdkSettingsPanel.this).setSelectedIndex(i);
        }
        // Checked after any removal, so one remaining entry disables the button.
        if (getJdks(JdkSettingsPanel.this).getCount() <= 1)
          getRemoveButton(JdkSettingsPanel.this).setEnabled(false);
      }
    });
    jdkList.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent event) {
        onSelectionChanged(JdkSettingsPanel.this);
      }
    });
    setHomeButton.addActionListener(new AbstractAction() {
      public void actionPerformed(ActionEvent event) {
        NamedNode[] namedNodes = app.getFileChooser().choose(
          "Choose JDK home", 2, null);

        // A null result means nothing was chosen. Setting the home field triggers the document
        // listener, which stores the path in the selected entry.
        if (namedNodes != null)
          getHomeField(JdkSettingsPanel.this).setText(namedNodes[0].getQualifiedName());
      }
    });
  }

  private void showSelectedJdk() {
    int i = jdkList.getSelectedIndex();
    if (i == -1)
      return;
    // Both values are read before either field is set. Setting nameField fires the document
    // listener, which writes both fields into entry i while homeField still holds the previous
    // entry's home. Reading baseDir afterwards would get that stale value.
    String name = jdks.getEntry(i).name;
    String baseDir = jdks.getEntry(i).baseDir;
    nameField.setText(name);
    homeField.setText(baseDir);
  }

  public static void onSelectionChanged(JdkSettingsPanel panel_) {
    panel_.showSelectedJdk();
  }

  private void saveSelectedJdk() {
    int i = jdkList.getSelectedIndex();
    if (i == -1)
      return;
    // With no selection, edits are dropped; contentsChanged below repaints the edited row with its
    // new name.
    jdks.getEntry(i).name = nameField.getText();
    jdks.getEntry(i).baseDir = homeField.getText();
    ((JdkListModel)jdkList.getModel()).contentsChanged(i, i);
  }

  /**
   * Static bridge used by the document listener.
   */
  public static void onFieldEdited(JdkSettingsPanel panel_) {
    panel_.saveSelectedJdk();
  }

  public static AppContext getApp (JdkSettingsPanel panel) {
    return panel.app;
  }

  public static JdkList getJdks (JdkSettingsPanel panel) {
    return panel.jdks;
  }

  public static StringListView getJdkList (JdkSettingsPanel panel) {
    return panel.jdkList;
  }

  public static ThemedButton getRemoveButton (JdkSettingsPanel panel) {
    return panel.removeButton;
  }

  public static CopyCutTextField getHomeField (JdkSettingsPanel panel) {
    return panel.homeField;
  }

  /**
   * Draws each row as plain text; the selection colors come from the look and feel's TextField
   * keys.
   */
  private class JdkCellRenderer
    extends NoOpComponent
    implements ListCellRenderer {
    public JdkCellRenderer() {
      this.setExtendBackground(false);
    }
    public Component getListCellRendererComponent(JList jList,
      Object object,
      int i,
      boolean b,
      boolean b1) {
      // The cast holds because JdkListModel returns only Strings.
      String string = (String)object;
      setContent(null, string);
      // b is the selected flag; the background is painted only for the selected row, so other rows
      // show the list's own background.
      if (b) {
        this.setPaintBackground(true);
        this.setForeground(UIManager.getColor("TextField.selectionForeground"));
        this.setBackground(UIManager.getColor("TextField.selectionBackground"));
      } else {
        this.setPaintBackground(false);
        this.setForeground(UIManager.getColor("TextField.foreground"));
        this.setBackground(UIManager.getColor("TextField.background"));
      }
      return this;
    }
   }

   public int getSelectedJdkIndex() {
     return jdkList.getSelectedIndex();
  }

  /**
   * Reads sizes and names straight from the working copy, and exposes the protected fire methods
   * so the panel can report single-row changes after changing jdks.
   */
  private class JdkListModel extends AbstractListModel {
    public int getSize() {
      return getJdks(JdkSettingsPanel.this).getCount();
    }
    public Object getElementAt(int i) {
      String name = getJdks(JdkSettingsPanel.this).getEntry(i).name;
      // An empty name is shown as "-" so the row still has text.
      if (name.equals(""))
        return "-";
      return name;
    }
    public void contentsChanged(int i, int j) {
      fireContentsChanged(this, i, j);
    }
    public void intervalAdded(int i) {
      fireIntervalAdded(this, i, i);
    }
    public void intervalRemoved(int i) {
      fireIntervalRemoved(this, i, i);
    }
  }
}
