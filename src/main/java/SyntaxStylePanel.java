/*
 * Builds a settings panel that edits one editor mode's syntax highlighting: its
 * semicolon-separated file patterns and, for each highlighting style, the bold and italic flags
 * and the text or background color. load() takes a clone of the mode from the configuration into
 * editedStyle and fills the controls from it through loadControls. Edits to the fields, check
 * boxes and color chooser are written back into that clone by saveControls. Switching the style or
 * the color radio reloads the controls instead. save() stores the clone back into the
 * configuration's modes array at styleIndex. load() must run before the user touches a control,
 * because every handler dereferences editedStyle.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JColorChooser;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Allows customizing highlighting styles for a specified mode. */
public class SyntaxStylePanel extends SettingsPanel
{
  private AppContext app;
  /**
   * Position of the edited mode in the configuration's modes array, fixed for the panel's
   * lifetime.
   */
  private int styleIndex;
  private JColorChooser colorChooser;
  private AntialiasedCheckBox italicBox;
  private AntialiasedCheckBox boldBox;
  private ThemedComboBox styleCombo;
  private ThemedRadioButton textRadio;
  private ThemedRadioButton backgroundRadio;
  private AntialiasedCheckBox defaultBackgroundBox;
  private CopyCutTextField fileTypesField;

  /**
   * Mode name read once at construction and returned as the panel title.
   */
  private String styleName;
  /**
   * Working copy of the mode: null until load(), then the target of all control edits until save()
   * installs it.
   */
  private SyntaxStyleSet editedStyle;

  public SyntaxStylePanel(AppContext app, int styleIndex)
  {
    this.app = app;
    this.styleIndex = styleIndex;

    setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();

    JPanel fileTypesBox = new JPanel();
    fileTypesBox.setBorder(BorderUtil.titledBorder("File types"));
    fileTypesBox.setLayout(new BorderLayout());
    fileTypesField = new CopyCutTextField("");
    fileTypesBox.add(fileTypesField);
    // The 10-pixel bottom inset separates the file types box from the styles box below it; the
    // same constraints object is reused and reset for every later add.
    c.insets = new Insets(0, 0, 10, 0);
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    add(fileTypesBox, c);

    JPanel controlBox = new JPanel();
    controlBox.setLayout(new GridBagLayout());
    controlBox.setBorder(BorderUtil.titledBorder("Styles"));

    c.insets = new Insets(0, 2, 0, 2);
    c.gridx = 0;
    c.gridy = 1;
    c.weightx = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    // populateStyles creates styleCombo, so it must run before the combo is added to the panel.
    populateStyles();
    controlBox.add(styleCombo, c);

    JPanel fontPanel = new JPanel();
    fontPanel.setBorder(BorderUtil.titledBorder("Font"));
    fontPanel.setLayout(new GridLayout(1, 2, 0, 0));
    fontPanel.add(boldBox = new AntialiasedCheckBox("Bold"));
    fontPanel.add(italicBox = new AntialiasedCheckBox("Italic"));
    c.insets = new Insets(0, 0, 0, 0);
    c.gridy = 2;
    controlBox.add(fontPanel, c);

    colorChooser = new JColorChooser();
    JPanel colorChooserPanel = new JPanel();
    colorChooserPanel.setBorder(BorderUtil.titledBorder("Color"));
    colorChooserPanel.setLayout(new GridBagLayout());
    GridBagConstraints cc = new GridBagConstraints();
    cc.gridx = 0;
    cc.gridy = 0;
    cc.fill = GridBagConstraints.BOTH;
    cc.weightx = 1;
    cc.weighty = 1;
    colorChooserPanel.add(colorChooser, cc);
    textRadio = new ThemedRadioButton("Text");
    backgroundRadio = new ThemedRadioButton("Background");
    ButtonGroup sel = new ButtonGroup();
    JPanel colorSelectPanel = new JPanel();
    colorSelectPanel.setLayout(new BoxLayout(colorSelectPanel, BoxLayout.X_AXIS));
    sel.add(textRadio);
    colorSelectPanel.add(textRadio);
    colorSelectPanel.add(Box.createHorizontalGlue());
    sel.add(backgroundRadio);
    colorSelectPanel.add(backgroundRadio);
    colorSelectPanel.add(Box.createHorizontalGlue());
    // The text radio is selected before any listener is attached at the end of the constructor, so
    // no handler runs here while editedStyle is still null.
    textRadio.setSelected(true);
    defaultBackgroundBox = new AntialiasedCheckBox("Default background");
    colorSelectPanel.add(defaultBackgroundBox);
    cc.gridx = 0;
    cc.gridy = 1;
    cc.fill = GridBagConstraints.BOTH;
    cc.weightx = 1;
    cc.weighty = 0;
    colorChooserPanel.add(colorSelectPanel, cc);
    c.gridy = 3;
    c.weightx = 1;
    // Weighty 1 lets the color chooser take the panel's spare vertical space, while the font row
    // keeps its preferred height.
    c.weighty = 1;
    c.fill = GridBagConstraints.BOTH;
    controlBox.add(colorChooserPanel, c);

    c.insets = new Insets(0, 0, 0, 0);
    c.gridx = 0;
    c.gridy = 1;
    c.weightx = 1;
    c.weighty = 1;
    c.fill = GridBagConstraints.BOTH;
    add(controlBox, c);

    // load / save changes
    ItemListener itemListener = new ItemListener()
    {
      public void itemStateChanged(ItemEvent e)
      {
        // A radio or style switch changes what the controls should show, so it reloads them from
        // editedStyle rather than saving. The combo sends one event for deselection and one for
        // selection, so a style switch reloads twice.
        refreshControls(SyntaxStylePanel.this);
      }
    };
    textRadio.addItemListener(itemListener);
    backgroundRadio.addItemListener(itemListener);
    styleCombo.addItemListener(itemListener);
    defaultBackgroundBox.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent e)
      {
        onControlChanged(SyntaxStylePanel.this);
        // While the default background is checked there is no background color to edit, so the
        // background radio is disabled.
        getBackgroundRadio(SyntaxStylePanel.this).setEnabled(!getDefaultBackgroundBox(SyntaxStylePanel.this).isSelected());
        // The save just above set the background to null. Reloading with the background radio
        // still selected makes loadControls switch to the text radio.
        if (getDefaultBackgroundBox(SyntaxStylePanel.this).isSelected() && getBackgroundRadio(SyntaxStylePanel.this).isSelected())
          refreshControls(SyntaxStylePanel.this);
      }
    });
    DocumentListener documentListener = new DocumentListener()
    {
      public void changedUpdate(DocumentEvent e)
      {
        onControlChanged(SyntaxStylePanel.this);
      }

      public void insertUpdate(DocumentEvent e)
      {
        onControlChanged(SyntaxStylePanel.this);
      }

      public void removeUpdate(DocumentEvent e)
      {
        onControlChanged(SyntaxStylePanel.this);
      }
    };
    // Every insert or removal in the file types field re-parses the whole field into editedStyle.
    fileTypesField.getDocument().addDocumentListener(documentListener);
    colorChooser.getSelectionModel().addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        onControlChanged(SyntaxStylePanel.this);
      }
    });
    italicBox.addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        onControlChanged(SyntaxStylePanel.this);
      }
    });
    boldBox.addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        onControlChanged(SyntaxStylePanel.this);
      }
    });

    Configuration settings = app.getApplication().getConfiguration();
    EditorModeSettings modeSettings = settings.getEditorModes();
    styleName = modeSettings.modes[styleIndex].name;
  }

  /** Retrieves all styles names and fills the combobox with them. */
  private void populateStyles()
  {
    Configuration settings = app.getApplication().getConfiguration();
    EditorModeSettings modeSettings = settings.getEditorModes();
    // One combo entry per highlighting style of the mode. With zero styles, setSelectedIndex(0)
    // below throws IllegalArgumentException.
    String[] styles = new String[modeSettings.modes[styleIndex].highlightingStyles.length];
    for (int i = 0; i < styles.length; i++)
      styles[i] = modeSettings.modes[styleIndex].highlightingStyles[i].name;

    styleCombo = new ThemedComboBox(styles);
    styleCombo.setSelectedIndex(0);
  }

  /** Loads current style controls state from the edited style set. */
  private void loadControls()
  {
    int style = styleCombo.getSelectedIndex();
    // Joins the patterns with ";": {"*.java", "*.jav"} becomes "*.java;*.jav", and an empty array
    // gives an empty string.
    String extensions = "";
    if (editedStyle.filePatterns.length > 0)
      extensions = editedStyle.filePatterns[0];
    for (int i = 1; i < editedStyle.filePatterns.length; i++)
      extensions += ";" + editedStyle.filePatterns[i];
    int fontStyle = editedStyle.highlightingStyles[style].fontStyle;
    Color currentColor;
    boolean textColor = textRadio.isSelected();
    if (textColor)
      currentColor = editedStyle.highlightingStyles[style].fontColor;
    else
      currentColor = editedStyle.highlightingStyles[style].backgroundColor;
    boolean noBackground = editedStyle.highlightingStyles[style].backgroundColor == null;
    
    // The background radio is selected but this style has no background, so the text radio is
    // selected instead. Its item listener runs loadControls again with the text color, which sets
    // the remaining controls.
    if (!textColor && noBackground)
    {
      textRadio.setSelected(true);
    }
    else
    {
      // Each setter in this branch fires its control's listener, so saveControls runs repeatedly
      // while the controls are being loaded.
      defaultBackgroundBox.setSelected(noBackground);

      // set font style
      if ((fontStyle & Font.ITALIC) != 0)
        italicBox.setSelected(true);
      else
        italicBox.setSelected(false);
      if ((fontStyle & Font.BOLD) != 0)
        boldBox.setSelected(true);
      else
        boldBox.setSelected(false);

      // set new color
      if (textColor)
      {
        // A null font color leaves the chooser showing its previous color.
        if (currentColor != null)
          colorChooser.setColor(currentColor);
      }
      else
      {
        if (noBackground)
          colorChooser.setColor(Color.white);
        else if (currentColor != null)
          colorChooser.setColor(currentColor);
      }
      
      fileTypesField.setText(extensions);
    }
  }
  
  /**
   * Static entry points that let the anonymous listeners reach the panel's private load and save
   * logic.
   */
  public static void refreshControls(SyntaxStylePanel stylePanel)
  {
  	stylePanel.loadControls();
  }

  /** Saves current controls state to the edited style set. */
  private void saveControls()
  {
    int style = styleCombo.getSelectedIndex();
    // StringTokenizer skips empty tokens: "a;;b;" yields two patterns, and an empty field yields a
    // zero-length array.
    StringTokenizer st = new StringTokenizer(fileTypesField.getText(), ";");
    // Tokens are counted before any are consumed, so the array has exactly one slot per pattern.
    editedStyle.filePatterns = new String[st.countTokens()];
    int i = 0;
    while (st.hasMoreTokens())
    {
      editedStyle.filePatterns[i++] = st.nextToken();
    }

    // set new font style
    int fontStyle;
    // The two check boxes map to the Font style bits: bold plus italic gives BOLD|ITALIC (1|2 =
    // 3), and neither gives PLAIN (0).
    if (italicBox.isSelected() && boldBox.isSelected())
      fontStyle = Font.BOLD | Font.ITALIC;
    else if (!italicBox.isSelected() && boldBox.isSelected())
      fontStyle = Font.BOLD;
    else if (italicBox.isSelected() && !boldBox.isSelected())
      fontStyle = Font.ITALIC;
    else
      fontStyle = Font.PLAIN;
    editedStyle.highlightingStyles[style].fontStyle = fontStyle;

    // set new color
    if (textRadio.isSelected())
      editedStyle.highlightingStyles[style].fontColor = colorChooser.getColor();
    else
      editedStyle.highlightingStyles[style].backgroundColor = colorChooser.getColor();

    // The default-background box overrides the chooser: when it is checked, the background stays
    // null even if the chooser color was just stored as the background.
    if (defaultBackgroundBox.isSelected())
      editedStyle.highlightingStyles[style].backgroundColor = null;
    else
    {
      // If the default background is unchecked and the style has no background, it gets the
      // EDITOR_BACKGROUND_COLOR setting, or white when that is missing. The style then always
      // holds an explicit color.
      if (editedStyle.highlightingStyles[style].backgroundColor == null)
      {
        Configuration globalSettings = app.getApplication().getConfiguration();
        Color background = (Color) globalSettings.getValue("EDITOR_BACKGROUND_COLOR");
        if (background == null)
          background = Color.white;
        editedStyle.highlightingStyles[style].backgroundColor = background;
      }
    }
  }
  
  public static void onControlChanged(SyntaxStylePanel stylePanel)
  {
  	stylePanel.saveControls();
  }

  public static ThemedRadioButton getBackgroundRadio(SyntaxStylePanel stylePanel)
  {
    return stylePanel.backgroundRadio;
  }

  public static AntialiasedCheckBox getDefaultBackgroundBox(SyntaxStylePanel stylePanel)
  {
    return stylePanel.defaultBackgroundBox;
  }

  public void load()
  {
    // Replaces any unsaved edits with a fresh clone of the configured mode, then shows its values.
    editedStyle = (SyntaxStyleSet) app.getApplication().getConfiguration().getEditorModes().modes[styleIndex].clone();
    loadControls();
  }

  public void save()
  {
    // After this, editedStyle and the configuration entry are the same object until the next
    // load() clones again.
    app.getApplication().getConfiguration().getEditorModes().modes[styleIndex] = editedStyle;
  }

  public String getTitle()
  {
    // Returns the name captured in the constructor, so it does not follow later changes to the
    // mode.
    return styleName;
  }
}
