/*
 * Shows five check boxes and two text fields for brace, Javadoc, import and naming options,
 * arranged in four titled groups stacked from top to bottom. load copies values from the
 * application's Configuration into the controls, and save writes them back under the same keys.
 * load therefore has to run before the panel is shown for it to display current values. save
 * clamps the import limit and then asks the UI manager to refresh.
 */
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

/**
 * The general code style settings panel.
 *
 */
public class GeneralCodeStylePanel extends SettingsPanel
{
  /**
   * Creates a new <code>GeneralCodeStylePanel</code> instance.
   */
  public GeneralCodeStylePanel(AppContext settingsHolder)
  {
    this.settingsHolder = settingsHolder;
    setLayout(new GridBagLayout());

    braceSameLineCheckBox = new AntialiasedCheckBox("Put opening \"{\" in the same line");
    adjustBracesCheckBox = new AntialiasedCheckBox("Adjust braces on auto format");
    versionTagCheckBox = new AntialiasedCheckBox("Include \"@version\" tag");
    insertStubCheckBox = new AntialiasedCheckBox("Insert JavaDoc stub for new methods");
    inheritDocCheckBox = new AntialiasedCheckBox("Take JavaDoc comment from overridden method");
    // The import limit field gets a DigitOnlyDocument, yet save still checks the parsed number
    // itself.
    importLimitField = new CopyCutTextField(new DigitOnlyDocument(), "", 4);
    importLimitField.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
    fieldPrefixField = new CopyCutTextField("", 4);
    fieldPrefixField.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));

    // layout components --------------------------------------------------------------------------

    JPanel p1 = new JPanel();
    p1.setLayout(new GridBagLayout());
    p1.setBorder(BorderUtil.titledBorder("Braces handling"));
    // Each group is its own GridBagLayout panel, placed in this panel's single column at rows 0 to
    // 3.
    p1.add(braceSameLineCheckBox, new GridBagConstraints(0, 0, 1, 1, 0, 0,
      GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    p1.add(adjustBracesCheckBox, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
      GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 0), 0, 0));
    add(p1, new GridBagConstraints(0, 0, 1, 1, 1.0, 0,
      GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    JPanel panel = new JPanel();
    panel.setLayout(new GridBagLayout());
    panel.setBorder(BorderUtil.titledBorder("JavaDoc comments"));
    // Grid rows, not the order of the add calls, set the visual order: the stub box is at row 0,
    // the inherited doc box at row 1 and the version tag at row 2.
    panel.add(versionTagCheckBox, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0,
      GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 0), 0, 0));
    panel.add(insertStubCheckBox, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
      GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    panel.add(inheritDocCheckBox, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
      GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    add(panel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0,
      GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    JPanel p3 = new JPanel();
    p3.setLayout(new GridBagLayout());
    p3.setBorder(BorderUtil.titledBorder("Imports"));
    p3.add(new NonFocusableLabel("Maximum number of single-type imports per package"),
      new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 10, 10), 0, 0));
    p3.add(importLimitField, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0,
      GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 10, 0), 0, 0));
    add(p3, new GridBagConstraints(0, 2, 1, 1, 1.0, 0,
      GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    JPanel p4 = new JPanel();
    p4.setLayout(new GridBagLayout());
    p4.setBorder(BorderUtil.titledBorder("Names"));
    p4.add(new NonFocusableLabel("Prefix for fields"),
      new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 10, 10), 0, 0));
    p4.add(fieldPrefixField, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0,
      GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 10, 0), 0, 0));
    // Only this last group has a vertical weight of 1.0, so it takes any spare height and the
    // groups above stay packed at the top.
    add(p4, new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0,
      GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  }

  /**
   * Gets the title of this panel.
   */
  public String getTitle()
  {
    return "General";
  }

  /**
   * Loads the configuration.
   */
  public void load()
  {
    // Each key is cast to the type that save writes for it; a missing key or a value of another
    // type fails with a NullPointerException or ClassCastException.
    Configuration config = settingsHolder.getApplication().getConfiguration();
    boolean on;
    String prefix;

    on = ((Boolean)config.getValue("REFACTORING_INCLUDE_DOC_IN_IMPLEMENT")).booleanValue();
    insertStubCheckBox.setSelected(on);
    on = ((Boolean)config.getValue("REFACTORING_INCLUDE_SUPER_DOC_IN_IMPLEMENT")).booleanValue();
    inheritDocCheckBox.setSelected(on);
    on = ((Boolean)config.getValue("REFACTORING_INCLUDE_VERSION_IN_DOC")).booleanValue();
    versionTagCheckBox.setSelected(on);
    on = ((Boolean)config.getValue("REFACTORING_BRACE_IN_SAME_LINE")).booleanValue();
    braceSameLineCheckBox.setSelected(on);
    on = ((Boolean)config.getValue("JAVA_INDENTER_ADJUST_BRACES")).booleanValue();
    adjustBracesCheckBox.setSelected(on);

    int count = ((Integer)config.getValue("REFACTORING_SINGLE_TYPE_IMPORTS")).intValue();

    importLimitField.setText(Integer.toString(count));
    prefix = (String)config.getValue("REFACTORING_FIELD_PREFIX");
    fieldPrefixField.setText(prefix);
  }

  /**
   * Saves changes in this panel.
   */
  public void save()
  {
    Configuration config = settingsHolder.getApplication().getConfiguration();

    config.setValue("REFACTORING_INCLUDE_DOC_IN_IMPLEMENT", new Boolean(insertStubCheckBox.isSelected()));
    config.setValue("REFACTORING_INCLUDE_SUPER_DOC_IN_IMPLEMENT", new Boolean(inheritDocCheckBox.isSelected()));
    config.setValue("REFACTORING_INCLUDE_VERSION_IN_DOC", new Boolean(versionTagCheckBox.isSelected()));
    config.setValue("REFACTORING_BRACE_IN_SAME_LINE", new Boolean(braceSameLineCheckBox.isSelected()));
    config.setValue("JAVA_INDENTER_ADJUST_BRACES", new Boolean(adjustBracesCheckBox.isSelected()));

    // -1 stands for text that could not be parsed, and being out of range it turns into the
    // default.
    int importCount = -1;

    try {
      importCount = Integer.parseInt(importLimitField.getText());
    } catch (NumberFormatException e) {
      // fall back to the default below
    }
    // Values outside 0 to 10000 become 5: an empty field or 20000 both store 5, while 0 is kept.
    if (importCount < 0 || importCount > 10000) {
      importCount = 5;
    }
    config.setValue("REFACTORING_SINGLE_TYPE_IMPORTS", new Integer(importCount));
    // The cast makes the call resolve to the setValue overload that takes an Object. The prefix is
    // stored exactly as typed, even when empty.
    config.setValue("REFACTORING_FIELD_PREFIX", (Object) fieldPrefixField.getText());
    // The refresh comes after every value is written, so the UI sees the complete new settings.
    settingsHolder.getUiManager().refresh();
  }

  // private members ------------------------------------------------------------------------------

  private AppContext settingsHolder;
  private AntialiasedCheckBox insertStubCheckBox;
  private AntialiasedCheckBox inheritDocCheckBox;
  private AntialiasedCheckBox versionTagCheckBox;
  private AntialiasedCheckBox braceSameLineCheckBox;
  private AntialiasedCheckBox adjustBracesCheckBox;
  private CopyCutTextField importLimitField;
  private CopyCutTextField fieldPrefixField;
}
