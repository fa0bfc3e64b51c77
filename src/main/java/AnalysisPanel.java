/*
 * Edits the analysis options of an AntTaskEntry through a combo of Java source levels and a text
 * field of ';'-separated exclusion patterns. onAction copies an entry into the two controls and
 * onChange writes them back. For levels that support varargs, onChange may also move the classpath
 * manager's JDK index to the running Java version when that version contains "1.5." and no
 * GJ_HOME_PATH directory exists. Picking such a level while the panel is visible can instead bring
 * up the GJ home dialog through the application's messages.
 */
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.StringTokenizer;

import javax.swing.JPanel;

public class AnalysisPanel extends ModulePanel {

  /**
   * Holds the exclusion patterns joined by ';'.
   */
  private CopyCutTextField excludeField;
  private ThemedComboBox sourceCombo;

  /**
   * Static accessor that the anonymous item listener uses to reach the combo.
   */
  public static ThemedComboBox getSourceCombo(AnalysisPanel analysisPanel) {
    return analysisPanel.sourceCombo;
  }

  public AnalysisPanel(final AppContext app, OptionsNode mopt) {
    super(app, mopt, "Analysis");

    setLayout(new GridBagLayout());
    // Combo entries follow JavaSourceLevel.values() order, and an index maps back through
    // values()[index]. Reordering the enum changes which level an index means. onAction selects by
    // getOrdinal(), which must equal that position.
    String[] paths = new String[JavaSourceLevel.values().length];
    int ix = 0;
    // Labels are taken in enum order, so combo index n shows the label of values()[n].
    final JavaSourceLevel[] levels = JavaSourceLevel.values();
    for (JavaSourceLevel level : levels) {
      paths[ix++] = level.getLabel();
    }
    sourceCombo = new ThemedComboBox(paths);
    excludeField = new CopyCutTextField();
    excludeField.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));

    final JPanel excludePanel = new JPanel();
    excludePanel.setBorder(BorderUtil.titledBorder("Files and directories excluded from analysis/compilation"));
    excludePanel.setLayout(new GridBagLayout());
    final JPanel jdkPanel = new JPanel();
    jdkPanel.setBorder(BorderUtil.titledBorder("Source"));
    jdkPanel.setLayout(new GridBagLayout());

    GridBagConstraints gc = new GridBagConstraints();
    gc.anchor = GridBagConstraints.WEST;
    gc.insets = new Insets(2, 2, 10, 2);
    gc.gridx = 0; gc.gridy = 0; gc.weightx = 1; gc.weighty = 0; gc.gridwidth = 1;
    gc.fill = GridBagConstraints.HORIZONTAL;
    jdkPanel.add(sourceCombo, gc);

    gc.anchor = GridBagConstraints.WEST;
    gc.insets = new Insets(0, 0, 0, 0);
    gc.gridx = 0; gc.gridy = 1; gc.weightx = 1; gc.weighty = 0; gc.gridwidth = 1;
    gc.fill = GridBagConstraints.BOTH;
    add(jdkPanel, gc);

    gc.anchor = GridBagConstraints.WEST;
    gc.insets = new Insets(2, 2, 10, 2);
    gc.gridx = 0; gc.gridy = 0; gc.weightx = 1; gc.weighty = 1; gc.gridwidth = 1;
    gc.fill = GridBagConstraints.BOTH;
    excludePanel.add(excludeField, gc);

    gc.anchor = GridBagConstraints.WEST;
    gc.insets = new Insets(0, 0, 0, 0);
    gc.gridx = 0; gc.gridy = 3; gc.weightx = 1; gc.weighty = 1; gc.gridwidth = 2;
    gc.fill = GridBagConstraints.HORIZONTAL;
    gc.anchor = GridBagConstraints.NORTHWEST;
    add(excludePanel, gc);

    sourceCombo.addItemListener(new ItemListener() {
      // Both captures are set in the instance initializer, from the enclosing panel and the final
      // constructor argument.
      private final AnalysisPanel analysisPanel;
      private final AppContext appContext;

      {
        analysisPanel = AnalysisPanel.this;
        appContext = app;
      }

      public void itemStateChanged(ItemEvent e) {
        JavaSourceLevel selectedLevel = JavaSourceLevel.values()[getSourceCombo(analysisPanel).getSelectedIndex()];
        // Levels without varargs support need no GJ check.
        if (!selectedLevel.supportsVarargs()) {
          return;
        }
        // Only SELECTED events count, so the DESELECTED event for the previous item does not
        // prompt again, and nothing is shown while the panel is hidden, such as when onAction sets
        // the index.
        if (analysisPanel.isShowing() && (e.getStateChange() == ItemEvent.SELECTED)) {
          String gjHome = (String)((ModulePanel) analysisPanel).app.getApplication().getConfiguration().getValue("GJ_HOME_PATH");
          // The GJ home counts only if the configured path is non-empty and exists on disk; the
          // prompt is also skipped when the running Java version contains "1.5.".
          boolean isValidGJ = !gjHome.equals("") && new File(gjHome).exists();
          if (!isValidGJ && appContext.getApplication().getJavaVersion().indexOf("1.5.") == -1) {
            ((ModulePanel) analysisPanel).app.getMessages().showGjHomeDialog();
          }
        }
      }
    });
  }

  public void onAction(AntTaskEntry entry) {
    // Joins the patterns with ';', e.g. {"build", "tmp"} becomes "build;tmp" and an empty array
    // gives an empty field.
    String dirNames = "";
    if (entry.buildExclusionPatterns.length > 0) {
      dirNames = entry.buildExclusionPatterns[0];
    }
    for (int i = 1; i < entry.buildExclusionPatterns.length; i++) {
      dirNames += ";" + entry.buildExclusionPatterns[i];
    }
    excludeField.setText(dirNames);
    sourceCombo.setSelectedIndex(entry.languageVersion.getOrdinal());
  }

  public void onChange(AntTaskEntry entry) {
    entry.languageVersion = JavaSourceLevel.values()[sourceCombo.getSelectedIndex()];
    // StringTokenizer drops empty tokens, so "a;;b;" yields two patterns and an empty field yields
    // a zero-length array; a pattern that itself contains ';' comes back split in two.
    StringTokenizer tokenizer = new StringTokenizer(excludeField.getText(), ";");
    entry.buildExclusionPatterns = new String[tokenizer.countTokens()];
    int ix = 0;
    while (tokenizer.hasMoreTokens()) {
      entry.buildExclusionPatterns[ix++] = tokenizer.nextToken();
    }

    // update global JDK
    final JavaSourceLevel selectedLevel = JavaSourceLevel.values()[sourceCombo.getSelectedIndex()];
    if (!selectedLevel.supportsVarargs()) {
      return;
    }
    {
      // Each early return below leaves the JDK index as it is: a valid GJ home, or a currently
      // selected JDK entry whose version contains "1.5.", already covers the chosen level.
      String gjHome = (String)super.app.getApplication().getConfiguration().getValue("GJ_HOME_PATH");
      boolean isValidGJ = !gjHome.equals("") && new File(gjHome).exists();
      if (isValidGJ) {
        return;
      }
      int selectedIndex = super.app.getApplication().getClasspathManager().getJdkIndex();
      final boolean jdkGJIsAvailable = super.app.getApplication().getConfiguration().getJdks().getEntry(selectedIndex).version.indexOf("1.5.") != -1;
      if (jdkGJIsAvailable) {
        return;
      }
      // Only when the running Java version contains "1.5." is the index switched, to the project
      // manager's index for that version string.
      String selectedJDKPath = super.app.getApplication().getJavaVersion();
      if (selectedJDKPath.indexOf("1.5.") != -1) {
        super.app.getApplication().getClasspathManager().setJdkIndex(super.app.getProjectManager().findIndex(selectedJDKPath));
      }
    }
  }

  /**
   * The panel is shown for every entry.
   */
  public boolean isApplicable(AntTaskEntry entry) {
    return true;
  }
}
