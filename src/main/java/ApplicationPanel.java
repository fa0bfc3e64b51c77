/*
 * Builds a settings page for look and feel, Alloy theme, font size and antialiasing, and copies
 * those choices between the controls and the application configuration. The constructor picks
 * which radios to show from the operating system name. load() fills the controls from LAF_MODE,
 * USE_ANTIALIASING_NEW, APPLICATION_FONT_SIZE and ALLOY_THEME and remembers mode, size and theme.
 * save() writes the controls back and asks the UI manager to refresh when one of those three
 * remembered values differs.
 */
import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class ApplicationPanel extends SettingsPanel {
  private AppContext app;

  private CopyCutTextField fontSizeField;

  private ThemedRadioButton defaultLafRadio;

  private ThemedRadioButton metalLafRadio;

  private ThemedRadioButton alloyLafRadio;

  private ThemedComboBox themeCombo;

  private AntialiasedCheckBox customFontCheck;

  private AntialiasedCheckBox antialiasCheck;

  /**
   * Mode from the last load or save: 0 default, 1 Metal, 2 Alloy; save compares against it to
   * decide on a refresh.
   */
  private int lafMode;

  /**
   * Custom size from the last load or save; 0 means no custom size.
   */
  private int fontSize;

  private AlloyTheme alloyTheme;

  /**
   * Creates a new ApplicationPanel instance.
   */
  public ApplicationPanel(AppContext app_) {
    super();
    app = app_;
    setLayout(new BorderLayout());
    JPanel panel = new JPanel();
    panel.setLayout(new GridBagLayout());
    ButtonGroup buttonGroup1 = new ButtonGroup();
    // Windows is matched case-insensitively anywhere in the name, using Locale.US so upper-casing
    // does not depend on the user's locale; Mac OS X needs an exact match.
    if (System.getProperty("os.name").toUpperCase(Locale.US).indexOf("WINDOWS") != -1) {
      defaultLafRadio = new ThemedRadioButton("Windows Look&Feel");
    } else if ("Mac OS X".equals(System.getProperty("os.name"))) {
      defaultLafRadio = new ThemedRadioButton("Aqua Look&Feel");
    } else {
      defaultLafRadio = new ThemedRadioButton("Metal Look&Feel");
    }
    buttonGroup1.add(defaultLafRadio);
    alloyLafRadio = new ThemedRadioButton("Alloy Look&Feel");
    buttonGroup1.add(alloyLafRadio);
    metalLafRadio = new ThemedRadioButton("Metal Look&Feel");
    buttonGroup1.add(metalLafRadio);
    themeCombo = new ThemedComboBox(
      new String[]
      {"Default theme", "Bedouin theme", "Glass theme", "Acid theme"}
      );
    // Starts disabled; the listener below ties it to the Alloy radio, which also fires when the
    // group deselects it.
    themeCombo.setEnabled(false);
    alloyLafRadio.addItemListener(
      new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          getThemeCombo(ApplicationPanel.this).setEnabled(getAlloyLafRadio(ApplicationPanel.this).isSelected());
        }
      }
      );
    fontSizeField = new CopyCutTextField(new DigitOnlyDocument(), "", 4);

    JPanel jPanel10 = new JPanel();
    jPanel10.setBorder(BorderUtil.titledBorder("Look&Feel"));
    jPanel10.setLayout(new GridBagLayout());
    jPanel10.add(
      defaultLafRadio,
      new GridBagConstraints(
        0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0
        )
      );

    // On Windows all three radios appear; on Mac OS X, default and Metal; elsewhere, default
    // (already labelled Metal) and Alloy. A radio left out has no parent, which load checks.
    if (System.getProperty("os.name").toUpperCase(Locale.US).indexOf("WINDOWS") != -1) {
      jPanel10.add(
        metalLafRadio,
        new GridBagConstraints(
          0, 1, 2, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
          new Insets(0, 0, 0, 0), 0, 0
          )
        );
      jPanel10.add(
        alloyLafRadio,
        new GridBagConstraints(
          0, 2, 1, 1, 0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
          new Insets(0, 0, 0, 0), 0, 0
          )
        );
      jPanel10.add(
        themeCombo,
        new GridBagConstraints(
          1, 2, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
          GridBagConstraints.VERTICAL, new Insets(0, 5, 0, 0), 0, 0
          )
        );
    } else if ("Mac OS X".equals(System.getProperty("os.name"))) {
      jPanel10.add(
        metalLafRadio,
        new GridBagConstraints(
          0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
          new Insets(0, 0, 0, 0), 0, 0
          )
        );
    } else {
      jPanel10.add(
        alloyLafRadio,
        new GridBagConstraints(
          0, 2, 1, 1, 0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
          new Insets(0, 0, 0, 0), 0, 0
          )
        );
      jPanel10.add(
        themeCombo,
        new GridBagConstraints(
          1, 2, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
          GridBagConstraints.VERTICAL, new Insets(0, 5, 0, 0), 0, 0
          )
        );
    }

    JPanel jPanel8 = new JPanel();
    jPanel8.setBorder(BorderUtil.titledBorder("Fonts"));
    jPanel8.setLayout(new GridBagLayout());
    antialiasCheck = new AntialiasedCheckBox("Use antialiased fonts");
    customFontCheck = new AntialiasedCheckBox("Use custom font size ");
    customFontCheck.addItemListener(
      new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          // Checking the box prefills the field with the current menu font size, so a 12-point
          // menu font shows 12; unchecking clears and disables it.
          if (getCustomFontCheck(ApplicationPanel.this).isSelected()) {

            getFontSizeField(ApplicationPanel.this).setText(
              Integer.toString(
                UIManager.getFont("Menu.font").getSize()
                )
              );
            getFontSizeField(ApplicationPanel.this).setEnabled(true);

          } else {

            getFontSizeField(ApplicationPanel.this).setText("");
            getFontSizeField(ApplicationPanel.this).setEnabled(false);

          }

        }
      }
      );
    // Disabled to match the initially unchecked box.
    fontSizeField.setEnabled(false);
    jPanel8.add(
      customFontCheck,
      new GridBagConstraints(
        0, 0, 1, 1, 0, 1.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 10, 0), 0, 0
        )
      );
    jPanel8.add(
      fontSizeField,
      new GridBagConstraints(
        1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 5, 10, 0), 0, 0
        )
      );

     // On Mac OS X the antialias box is not shown, though load and save still read and write its
     // state.
     if (!"Mac OS X".equals(System.getProperty("os.name")))
        jPanel8.add(antialiasCheck, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 10, 0), 0, 0));
    panel.add(
      jPanel10,
      new GridBagConstraints(
        0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0
        )
      );
    panel.add(
      jPanel8,
      new GridBagConstraints(
        0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0
        )
      );
    add(panel, BorderLayout.CENTER);
  }

  public String getTitle() {
    return "Application";
  }

  public void load() {
    Configuration config = app.getApplication().getConfiguration();
    lafMode = ((Integer)config.getValue("LAF_MODE")).intValue();
    switch (lafMode) {
      // Metal is selected only if its radio was added; otherwise the default radio stands in, and
      // outside Windows and Mac OS X it already reads Metal.
      case 1:
        if (metalLafRadio.getParent() != null)
          metalLafRadio.setSelected(true);
        else
          defaultLafRadio.setSelected(true);
        break;

      // On Mac OS X the Alloy radio is not added, so the default radio is selected instead.
      case 2:
        if (alloyLafRadio.getParent() != null)
          alloyLafRadio.setSelected(true);
        else
          defaultLafRadio.setSelected(true);
        break;

      default:
        defaultLafRadio.setSelected(true);
    }

    boolean useAntialiasing = ((Boolean)config.getValue("USE_ANTIALIASING_NEW")).booleanValue();
    antialiasCheck.setSelected(useAntialiasing);

    fontSize = ((Integer)config.getValue("APPLICATION_FONT_SIZE")).intValue();
    // A stored size of 0 leaves the box unchecked and the field empty.
    customFontCheck.setSelected(fontSize != 0);
    if (fontSize != 0) {
      fontSizeField.setText(Integer.toString(fontSize));
    }

    AlloyTheme theme = AlloyTheme.DEFAULT_THEME;
    try {
        theme = AlloyTheme.fromName((String)config.getValue("ALLOY_THEME"));
    } catch (IllegalArgumentException e) {
        // an unknown theme name keeps the default theme
    }
    alloyTheme = theme;
    // The combo labels here must match the strings in the constructor and in save.
    if (alloyTheme == AlloyTheme.DEFAULT_THEME) {
      themeCombo.setSelectedItem("Default theme");
    } else if (alloyTheme == AlloyTheme.BEDOUIN_THEME) {
      themeCombo.setSelectedItem("Bedouin theme");
    } else if (alloyTheme == AlloyTheme.GLASS_THEME) {
      themeCombo.setSelectedItem("Glass theme");
    } else if (alloyTheme == AlloyTheme.ACID_THEME) {
      themeCombo.setSelectedItem("Acid theme");
    }
  }

  public void save() {
    Configuration config = app.getApplication().getConfiguration();

    config.setValue("USE_ANTIALIASING_NEW", new Boolean(antialiasCheck.isSelected()));

    // Alloy maps to 2, Metal to 1, and the default radio to 0, matching the cases in load.
    int laf = 0;
    if (alloyLafRadio.isSelected()) {
      laf = 2;
    } else if (metalLafRadio.isSelected()) {
      laf = 1;
    }
    config.setValue("LAF_MODE", new Integer(laf));

    // Text that does not parse as an int, such as an empty field, leaves 0; with the box checked,
    // 0 is stored, which load reads back as no custom size.
    int fontSize = 0;
    try {
      fontSize = Integer.parseInt(fontSizeField.getText());
    } catch (NumberFormatException e) {}
    if (customFontCheck.isSelected()) {
      config.setValue("APPLICATION_FONT_SIZE", new Integer(fontSize));
    } else {
      config.setValue("APPLICATION_FONT_SIZE", new Integer(0));
    }

    AlloyTheme theme = AlloyTheme.DEFAULT_THEME;
    Object item = themeCombo.getSelectedItem();
    if ("Bedouin theme".equals(item))
      theme = AlloyTheme.BEDOUIN_THEME;
    else if ("Glass theme".equals(item))
      theme = AlloyTheme.GLASS_THEME;
    else if ("Acid theme".equals(item))
      theme = AlloyTheme.ACID_THEME;
    config.setValue("ALLOY_THEME", (Object) theme.toString());

    // Compares against the values remembered at the last load or save; the local fontSize shadows
    // the field.
    if (lafMode != laf || this.fontSize != fontSize || alloyTheme != theme)
      app.getUiManager().refresh();
    // Remember what was saved, so a second save with no changes does not refresh again.
    lafMode = laf;
    this.fontSize = fontSize;
    alloyTheme = theme;
  }

/**
 * Static accessors used by the anonymous listeners in the constructor.
 */
public static CopyCutTextField getFontSizeField(ApplicationPanel panel) { return panel.fontSizeField; }
public static ThemedRadioButton getAlloyLafRadio(ApplicationPanel panel) { return panel.alloyLafRadio; }
public static ThemedComboBox getThemeCombo(ApplicationPanel panel) { return panel.themeCombo; }
public static AntialiasedCheckBox getCustomFontCheck(ApplicationPanel panel) { return panel.customFontCheck; }
}
