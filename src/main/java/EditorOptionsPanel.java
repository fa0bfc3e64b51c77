/*
 * Builds the "Editor" settings page, with a font section (family combo, size field, antialiasing
 * checkbox) and a colour section (a combo of colour names above a JColorChooser). The colors array
 * is a working copy indexed in step with colorEntries and the combo items. Choosing a name copies
 * that slot into the chooser, and every chooser change writes back into the selected slot. load()
 * fills the widgets and colors from the application Configuration, and save() writes them back, so
 * colour edits reach the configuration only on save.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.JColorChooser;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class EditorOptionsPanel extends SettingsPanel {
    private AppContext app;
    private ThemedComboBox colorSelector;
    private JColorChooser colorChooser;
    private ThemedComboBox fontFamilyBox;
    private CopyCutTextField fontSizeField;
    /**
     * Each row pairs a display label with a configuration key; the row order fixes both the combo
     * item index and the colors index.
     */
    private Object[][] colorEntries = {
        { "Background", "EDITOR_BACKGROUND_COLOR" },
        { "Selection", "EDITOR_SELECTION_COLOR" },
        { "Caret", "EDITOR_CARET_COLOR" },
        { "Current line", "EDITOR_CARETLINE_COLOR" },
        { "Stepping bar", "EDITOR_STEPBAR_COLOR" },
        { "Separator lines", "EDITOR_SEPARATOR_COLOR" },
        { "Plain text", "EDITOR_PLAIN_STYLE_COLOR" },
        { "Matching parenthesis", "EDITOR_PARENTHESIS_MATCH_COLOR" },
        { "No parenthesis match", "EDITOR_PARENTHESIS_NO_MATCH_COLOR" },
        { "Margin", "EDITOR_SOFT_MAX_WIDTH_LINE_COLOR" },
        { "Line numbers", "EDITOR_LINE_NUMBER_COLOR" },
        { "Error underlining", "EDITOR_ERROR_COLOR" },
        { "Warning underlining", "EDITOR_WARNING_COLOR" },
        { "TODO underlining", "EDITOR_TODO_COLOR" },
        { "Hyperlinks", "EDITOR_HYPERLINK_COLOR" }
    };
    /**
     * Holds no colours until load() runs.
     */
    private Color[] colors = new Color[colorEntries.length];
    private AntialiasedCheckBox antialiasBox;

    public EditorOptionsPanel(final AppContext app) {
        this.app = app;
        setLayout(new BorderLayout());

        // Font preferences panel.
        GridBagConstraints c = new GridBagConstraints();
        JPanel fontPanel = new JPanel();
        fontPanel.setBorder(BorderUtil.titledBorder("Editor font"));
        fontPanel.setLayout(new GridBagLayout());
        {
            c.insets = new Insets(0, 5, 0, 0);
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0.0;
            c.weighty = 1.0;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.NONE;
            fontPanel.add(new NonFocusableLabel("Font"), c);

            // Creates fontFamilyBox, so it must run before the box is added below.
            populateFontFamilies();

            c.gridx = 1;
            c.gridy = 0;
            c.weightx = 1.0;
            c.weighty = 1.0;
            c.insets = new Insets(0, 4, 0, 4);
            c.fill = GridBagConstraints.HORIZONTAL;
            fontPanel.add(fontFamilyBox, c);
            c.gridx = 2;
            c.gridy = 0;
            c.weightx = 0.0;
            c.weighty = 1.0;
            c.insets = new Insets(0, 10, 0, 0);
            c.anchor = GridBagConstraints.EAST;
            c.fill = GridBagConstraints.NONE;
            fontPanel.add(new NonFocusableLabel("Size"), c);

            c.gridx = 3;
            c.gridy = 0;
            c.weightx = 1.0;
            c.weighty = 1.0;
            c.insets = new Insets(0, 10, 0, 0);
            fontSizeField = new CopyCutTextField(new DigitOnlyDocument(), "", 4);
            fontSizeField.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.HORIZONTAL;
            fontPanel.add(fontSizeField, c);

            antialiasBox = new AntialiasedCheckBox("Use antialiased fonts");
            c.gridx = 0;
            c.gridy = 1;
            // gridwidth 2 stays in c after this add; it is reset to 1 before the later grids.
            c.gridwidth = 2;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1.0;
            c.weighty = 0.0;
            c.insets = new Insets(5, 0, 10, 0);
            fontPanel.add(antialiasBox, c);
        }
        JPanel configPanel = new JPanel();
        configPanel.setLayout(new GridBagLayout());
        {
            // Resets the gridwidth, gridheight and insets left over from the font rows, so the
            // font panel spans one cell with no padding.
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1.0;
            c.weighty = 0.0;
            c.gridwidth = 1;
            c.gridheight = 1;
            c.insets = new Insets(0, 0, 0, 0);
            c.fill = GridBagConstraints.BOTH;
            configPanel.add(fontPanel, c);
        }

        // Colors panel.
        JPanel colorsPanel = new JPanel();
        colorsPanel.setBorder(BorderUtil.titledBorder("Editor colors"));
        colorsPanel.setLayout(new GridBagLayout());

        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        // Creates colorSelector, which the next line adds and the listener code below needs.
        populateColorList();
        colorsPanel.add(colorSelector, c);

        colorChooser = new JColorChooser();
        c.gridy = 1;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        colorsPanel.add(colorChooser, c);
        // Selecting a colour name copies its stored colour into the chooser.
        colorSelector.addItemListener(new ItemListener() {
            private final EditorOptionsPanel owner;
            {
                owner = EditorOptionsPanel.this;
            }
            public void itemStateChanged(ItemEvent e) {
                EditorOptionsPanel.onColorItemChanged(owner);
            }
        });
        // Any chooser change is stored into whichever slot is currently selected; a change event
        // raised by loading a slot only writes that same colour back.
        colorChooser.getSelectionModel().addChangeListener(new ChangeListener() {
            private final EditorOptionsPanel owner;
            {
                owner = EditorOptionsPanel.this;
            }
            public void stateChanged(ChangeEvent e) {
                EditorOptionsPanel.onColorChosen(owner);
            }
        });

        // The colour panel takes row 1 with weighty 1, so extra height goes to it rather than to
        // the font row (weighty 0).
        c.gridx = 0;
        c.gridy = 1;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.fill = GridBagConstraints.BOTH;
        configPanel.add(colorsPanel, c);
        add(configPanel, BorderLayout.CENTER);
    }

    /**
     * Returns the panel title
     * @return the panel title
     */
    public String getTitle() {
        return "Editor";
    }
    
    private void loadSelectedColor() {
        // The index comes from the combo, whose items are built from colorEntries, so it always
        // lies within colors.
        int index = colorSelector.getSelectedIndex();
        colorChooser.setColor(colors[index]);
    }
    public static void onColorItemChanged(EditorOptionsPanel panel) {
        panel.loadSelectedColor();
    }

    private void storeSelectedColor() {
        int index = colorSelector.getSelectedIndex();
        colors[index] = colorChooser.getColor();
    }
    public static void onColorChosen(EditorOptionsPanel panel) {
        panel.storeSelectedColor();
    }

    private void populateColorList() {
        String[] items = new String[colorEntries.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = (String) colorEntries[i][0];
        }
        colorSelector = new ThemedComboBox(items);
        // Done before the listeners are attached, so no callback runs during construction.
        colorSelector.setSelectedIndex(0);
    }
    private void populateFontFamilies() {
        String[] fonts = FontSupport.getFontNames();
        Vector vresults = new Vector();
        // "Default" is always the first entry and the initial selection, and "Monospaced" is left
        // out of the list.
        vresults.addElement("Default");
        for (int i = 0; i < fonts.length; i++) {
            if (!fonts[i].equals("Monospaced")) {
                vresults.addElement(fonts[i]);
            }
        }
        fonts = new String[vresults.size()];
        vresults.copyInto(fonts);
        fontFamilyBox = new ThemedComboBox(fonts);
        fontFamilyBox.setSelectedItem(fonts[0]);
    }

    /**
     * Loads the user preferences
     */
    public void load() {
        // The casts assume the configuration holds a Color, a Boolean, an Integer and a String
        // under these keys; any other type throws ClassCastException.
        Configuration c = app.getApplication().getConfiguration();
        for (int i = 0; i < colorEntries.length; i++) {
            colors[i] = (Color) c.getValue((String) colorEntries[i][1]);
        }
        boolean antialiased = ((Boolean) c.getValue("USE_EDITOR_ANTIALIASING_NEW")).booleanValue();
        antialiasBox.setSelected(antialiased);
        String sizeStr = ((Integer) c.getValue("EDITOR_FONT_SIZE")).toString();
        fontSizeField.setText(sizeStr);
        String familyName = (String) c.getValue("EDITOR_FONT_FAMILY");
        fontFamilyBox.setSelectedItem(familyName);
        // Runs after colors is filled, so the chooser shows the loaded colour for the currently
        // selected name.
        loadSelectedColor();
    }

    /**
     * Stores the user preferences
     */
    public void save() {
        Configuration c = app.getApplication().getConfiguration();
        c.setValue("USE_EDITOR_ANTIALIASING_NEW", new Boolean(antialiasBox.isSelected()));
        for (int i = 0; i < colorEntries.length; i++) {
            c.setValue((String) colorEntries[i][1], colors[i]);
        }
        try {
            // Empty or non-numeric text throws NumberFormatException, which is caught, so the
            // stored size stays as it was.
            int size = Integer.parseInt(fontSizeField.getText());
            c.setValue("EDITOR_FONT_SIZE", new Integer(size));
        } catch (NumberFormatException e) {
        }
        String fontName = (String) fontFamilyBox.getSelectedItem();
        // Only a family reported fixed-width at plain style is saved; any other choice is saved as
        // "Default".
        if (FontSupport.isFixedWidth(fontName, Font.PLAIN)) {
            c.setValue("EDITOR_FONT_FAMILY", (Object) fontName);
        } else {
            c.setValue("EDITOR_FONT_FAMILY", (Object) "Default");
        }
    }
}
