/*
 * Builds a settings page titled Printing with two groups. The Sizes group holds a font family
 * choice and digit-only fields for font size and the four page bounds, and the Options group holds
 * five check boxes. load copies the printing values from the application configuration into these
 * widgets and save writes them back, so both rely on the constructor having created every widget.
 * populateFontFamilies runs before the layout code because it creates the combo that is added
 * below.
 */
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class PrintingOptionsPanel extends SettingsPanel {
    private AppContext owner;
    private AntialiasedCheckBox colorsBox;
    private AntialiasedCheckBox fontStylesBox;
    private AntialiasedCheckBox separatorsBox;
    private AntialiasedCheckBox headersBox;
    private AntialiasedCheckBox lineNumbersBox;
    private ThemedComboBox fontFamilyCombo;
    private CopyCutTextField fontSizeField;
    private CopyCutTextField leftBoundField;
    private CopyCutTextField rightBoundField;
    private CopyCutTextField topBoundField;
    private CopyCutTextField bottomBoundField;

    public PrintingOptionsPanel(AppContext appContext) {
        owner = appContext;
        setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        JPanel panel = new JPanel();
        panel.setBorder(BorderUtil.titledBorder("Sizes"));
        panel.setLayout(new GridBagLayout());
        GridBagConstraints constraints1 = new GridBagConstraints();
        // Creates fontFamilyCombo, which the next rows add to the panel; moving this call later
        // would leave the combo null when it is added.
        populateFontFamilies();
        constraints1.insets = new Insets(0, 0, 3, 0);
        constraints1.gridx = 0;
        constraints1.gridy = 0;
        constraints1.weightx = 0.0d;
        constraints1.weighty = 0.0d;
        // Anchor 17 is GridBagConstraints.WEST and fill 0 is NONE, so labels and fields keep their
        // preferred size and sit at the left. constraints1 is reused, so these values carry over
        // to each later row unless reset.
        constraints1.anchor = 17;
        constraints1.fill = 0;
        panel.add(new NonFocusableLabel("Font "), constraints1);
        constraints1.gridx = 1;
        constraints1.gridy = 0;
        panel.add(fontFamilyCombo, constraints1);
        constraints1.insets = new Insets(0, 0, 3, 0);
        constraints1.gridx = 0;
        constraints1.gridy = 1;
        constraints1.anchor = 17;
        constraints1.fill = 0;
        panel.add(new NonFocusableLabel("Font size "), constraints1);
        // Each numeric field uses DigitOnlyDocument and 4 columns, and its maximum size is pinned
        // to its preferred size; cursor 2 is Cursor.TEXT_CURSOR.
        fontSizeField = new CopyCutTextField(new DigitOnlyDocument(), "", 4);
        fontSizeField.setMaximumSize(fontSizeField.getPreferredSize());
        fontSizeField.setCursor(Cursor.getPredefinedCursor(2));
        constraints1.gridx = 1;
        constraints1.gridy = 1;
        panel.add(fontSizeField, constraints1);
        constraints1.gridx = 0;
        constraints1.gridy = 2;
        panel.add(new NonFocusableLabel("Left bounds (%) "), constraints1);
        leftBoundField = new CopyCutTextField(new DigitOnlyDocument(), "", 4);
        leftBoundField.setMaximumSize(leftBoundField.getPreferredSize());
        leftBoundField.setCursor(Cursor.getPredefinedCursor(2));
        constraints1.gridx = 1;
        constraints1.gridy = 2;
        panel.add(leftBoundField, constraints1);
        constraints1.gridx = 0;
        constraints1.gridy = 3;
        panel.add(new NonFocusableLabel("Right bounds (%) "), constraints1);
        rightBoundField = new CopyCutTextField(new DigitOnlyDocument(), "", 4);
        rightBoundField.setMaximumSize(rightBoundField.getPreferredSize());
        rightBoundField.setCursor(Cursor.getPredefinedCursor(2));
        constraints1.gridx = 1;
        constraints1.gridy = 3;
        panel.add(rightBoundField, constraints1);
        constraints1.gridx = 0;
        constraints1.gridy = 4;
        panel.add(new NonFocusableLabel("Top bounds (%) "), constraints1);
        topBoundField = new CopyCutTextField(new DigitOnlyDocument(), "", 4);
        topBoundField.setMaximumSize(topBoundField.getPreferredSize());
        topBoundField.setCursor(Cursor.getPredefinedCursor(2));
        constraints1.gridx = 1;
        constraints1.gridy = 4;
        panel.add(topBoundField, constraints1);
        constraints1.gridx = 0;
        constraints1.gridy = 5;
        // The last field row gets no bottom gap, unlike the 3-pixel gap above.
        constraints1.insets = new Insets(0, 0, 0, 0);
        panel.add(new NonFocusableLabel("Bottom bounds (%) "), constraints1);
        bottomBoundField = new CopyCutTextField(new DigitOnlyDocument(), "", 4);
        bottomBoundField.setMaximumSize(bottomBoundField.getPreferredSize());
        bottomBoundField.setCursor(Cursor.getPredefinedCursor(2));
        constraints1.gridx = 1;
        constraints1.gridy = 5;
        panel.add(bottomBoundField, constraints1);
        constraints1.gridx = 0;
        constraints1.gridy = 6;
        // This filler in row 6 spans three columns and takes all extra height, which keeps the
        // field rows at the top of the group.
        constraints1.gridwidth = 3;
        constraints1.weightx = 0.0d;
        constraints1.weighty = 1.0d;
        panel.add(new JPanel(), constraints1);
        // This filler in column 2 takes all extra width so the label and field columns stay at the
        // left; gridwidth 3 from the previous filler still applies because constraints1 is reused.
        constraints1.gridx = 2;
        constraints1.gridy = 0;
        constraints1.gridheight = 4;
        constraints1.weightx = 1.0d;
        constraints1.weighty = 0.0d;
        panel.add(new JPanel(), constraints1);
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1.0d;
        constraints.weighty = 0.0d;
        // Fill 2 is HORIZONTAL and anchor 18 is NORTHWEST, so the group stretches across the panel
        // but stays at the top.
        constraints.fill = 2;
        constraints.anchor = 18;
        add(panel, constraints);
        JPanel panel1 = new JPanel();
        // BoxLayout axis 1 is Y_AXIS, stacking the check box rows; each Box(0) is a horizontal box
        // whose glue keeps its check box at the left.
        panel1.setLayout(new BoxLayout(panel1, 1));
        panel1.setBorder(BorderUtil.titledBorder("Options"));
        colorsBox = new AntialiasedCheckBox("Use syntax colors");
        Box box = new Box(0);
        box.add(colorsBox);
        box.add(Box.createHorizontalGlue());
        fontStylesBox = new AntialiasedCheckBox("Use syntax font styles");
        Box box1 = new Box(0);
        box1.add(fontStylesBox);
        box1.add(Box.createHorizontalGlue());
        separatorsBox = new AntialiasedCheckBox("Print method separators");
        Box box2 = new Box(0);
        box2.add(separatorsBox);
        box2.add(Box.createHorizontalGlue());
        lineNumbersBox = new AntialiasedCheckBox("Print line numbers");
        Box box3 = new Box(0);
        box3.add(lineNumbersBox);
        box3.add(Box.createHorizontalGlue());
        headersBox = new AntialiasedCheckBox("Print page headers");
        Box box4 = new Box(0);
        box4.add(headersBox);
        box4.add(Box.createHorizontalGlue());
        panel1.add(box);
        panel1.add(box1);
        panel1.add(box2);
        panel1.add(box3);
        panel1.add(box4);
        constraints.gridy = 1;
        constraints.gridx = 0;
        constraints.weightx = 1.0d;
        // Only this second group has vertical weight, so it takes any spare height below the Sizes
        // group.
        constraints.weighty = 1.0d;
        constraints.anchor = 18;
        constraints.fill = 2;
        add(panel1, constraints);
    }

    /**
     * Puts Default first, drops the Monospaced entry from the installed names, and selects Default
     * until load sets the stored family.
     */
    private void populateFontFamilies() {
        String[] fontNames = FontSupport.getFontNames();
        Vector vector = new Vector();
        vector.addElement("Default");
        for (int i = 0; i < fontNames.length; i++) {
            if (!fontNames[i].equals("Monospaced")) {
                vector.addElement(fontNames[i]);
            }
        }
        String[] strArr = new String[vector.size()];
        vector.copyInto(strArr);
        fontFamilyCombo = new ThemedComboBox(strArr);
        fontFamilyCombo.setSelectedItem(strArr[0]);
    }

    public String getTitle() {
        return "Printing";
    }

    /**
     * Each key is expected to hold an Integer, Boolean or String that matches its cast here; a
     * missing or differently typed value makes load throw before the remaining widgets are filled.
     */
    public void load() {
        Configuration config = owner.getApplication().getConfiguration();
        String num = ((Integer) config.getValue("PRINTER_FONT_SIZE")).toString();
        fontSizeField.setText(num);
        boolean booleanValue = ((Boolean) config.getValue("PRINTER_COLORS")).booleanValue();
        colorsBox.setSelected(booleanValue);
        boolean booleanValue2 = ((Boolean) config.getValue("PRINTER_FONT_STYLES")).booleanValue();
        fontStylesBox.setSelected(booleanValue2);
        boolean booleanValue3 = ((Boolean) config.getValue("PRINTER_SEPARATORS")).booleanValue();
        separatorsBox.setSelected(booleanValue3);
        boolean booleanValue4 = ((Boolean) config.getValue("PRINTER_HEADERS")).booleanValue();
        headersBox.setSelected(booleanValue4);
        boolean booleanValue5 = ((Boolean) config.getValue("PRINTER_LINE_NUMBERS")).booleanValue();
        lineNumbersBox.setSelected(booleanValue5);
        leftBoundField.setText(((Integer) config.getValue("PRINTER_LEFT_BOUND")).toString());
        rightBoundField.setText(((Integer) config.getValue("PRINTER_RIGHT_BOUND")).toString());
        topBoundField.setText(((Integer) config.getValue("PRINTER_TOP_BOUND")).toString());
        bottomBoundField.setText(((Integer) config.getValue("PRINTER_BOTTOM_BOUND")).toString());
        String str = (String) config.getValue("PRINTER_FONT_FAMILY");
        fontFamilyCombo.setSelectedItem(str);
    }

    /**
     * Check boxes are always written. Each number is written only when its field parses, so an
     * empty field or digits beyond int range leave the stored value unchanged.
     */
    public void save() {
        Configuration config = owner.getApplication().getConfiguration();
        config.setValue("PRINTER_COLORS", new Boolean(colorsBox.isSelected()));
        config.setValue("PRINTER_FONT_STYLES", new Boolean(fontStylesBox.isSelected()));
        config.setValue("PRINTER_SEPARATORS", new Boolean(separatorsBox.isSelected()));
        config.setValue("PRINTER_HEADERS", new Boolean(headersBox.isSelected()));
        config.setValue("PRINTER_LINE_NUMBERS", new Boolean(lineNumbersBox.isSelected()));
        try {
            int parseInt = Integer.parseInt(fontSizeField.getText());
            config.setValue("PRINTER_FONT_SIZE", new Integer(parseInt));
        } catch (NumberFormatException e) {
        }
        try {
            int parseInt2 = Integer.parseInt(leftBoundField.getText());
            config.setValue("PRINTER_LEFT_BOUND", new Integer(parseInt2));
        } catch (NumberFormatException e2) {
        }
        try {
            int parseInt3 = Integer.parseInt(rightBoundField.getText());
            config.setValue("PRINTER_RIGHT_BOUND", new Integer(parseInt3));
        } catch (NumberFormatException e3) {
        }
        try {
            int parseInt4 = Integer.parseInt(topBoundField.getText());
            config.setValue("PRINTER_TOP_BOUND", new Integer(parseInt4));
        } catch (NumberFormatException e4) {
        }
        try {
            int parseInt5 = Integer.parseInt(bottomBoundField.getText());
            config.setValue("PRINTER_BOTTOM_BOUND", new Integer(parseInt5));
        } catch (NumberFormatException e5) {
        }
        // The chosen family is stored only when FontSupport.isFixedWidth accepts it; otherwise
        // Default is stored, so a family that fails the check does not survive save.
        String str = (String) fontFamilyCombo.getSelectedItem();
        if (FontSupport.isFixedWidth(str, 0)) {
            config.setValue("PRINTER_FONT_FAMILY", (Object) str);
        } else {
            config.setValue("PRINTER_FONT_FAMILY", (Object) "Default");
        }
    }
}
