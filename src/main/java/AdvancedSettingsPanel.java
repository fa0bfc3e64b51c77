/*
 * Builds a Swing form with three regions: a grid of heap and VM-option fields, two four-button
 * radio groups for the runtime and debug VM modes, and a web-browser panel. onAction copies an
 * AntTaskEntry into these controls, and onChange copies the controls back into the same fields of
 * the entry. Mode fields are stored as integer codes 0 to 3, and browserDelay uses -1 to mean the
 * browser is off. An item listener on the browser check box, using the static accessors at the
 * end, keeps the URL and delay fields enabled only while the box is checked.
 */
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;

/**
 * Edits VM, VM-mode and browser launch settings of an AntTaskEntry. onAction fills the controls
 * from the model and onChange writes them back.
 */
public class AdvancedSettingsPanel
extends ModulePanel {
    /**
     * The two heap fields and the delay field use a DigitOnlyDocument and five columns. The
     * VM-options and URL fields use a plain document and fifteen columns.
     */
    private CopyCutTextField initialHeapField;
    private CopyCutTextField maxHeapField;
    private NonFocusableLabel initialHeapLabel;
    private NonFocusableLabel maxHeapLabel;
    private NonFocusableLabel vmOptionsLabel;
    private CopyCutTextField vmOptionsField;
    /**
     * These eight buttons form two ButtonGroups of four. Which button is selected maps to
     * java2RuntimeVmType or java2DebugVmType in onAction and onChange.
     */
    private ThemedRadioButton defaultClientRadio;
    private ThemedRadioButton hotspotClientRadio;
    private ThemedRadioButton hotspotDebugRadio;
    private ThemedRadioButton serverClientRadio;
    private ThemedRadioButton defaultDebugRadio;
    private ThemedRadioButton classicClientRadio;
    private ThemedRadioButton classicDebugRadio;
    private ThemedRadioButton serverDebugRadio;
    /**
     * Toggling this box changes the enabled state of the two browser fields declared below it.
     */
    private AntialiasedCheckBox browserCheckBox;
    private CopyCutTextField browserUrlField;
    private CopyCutTextField browserDelayField;

    /**
     * The constructor builds the VM grid, the two radio panels and the browser panel, then places
     * them in a GridBag outer panel in the centre of the BorderLayout. The VM grid spans both
     * columns of row 0, the radio panels share row 1, and the browser panel spans row 2.
     */
    public AdvancedSettingsPanel(AppContext context, OptionsNode options) {
        super(context, options, "Advanced ");
        super.setLayout(new BorderLayout());
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        this.initialHeapLabel = new NonFocusableLabel("Initial heap size (MB)");
        this.maxHeapLabel = new NonFocusableLabel("Maximum heap size (MB)");
        this.initialHeapField = new CopyCutTextField(new DigitOnlyDocument(), "", 5);
        // Cursor type 2 is the text cursor.
        this.initialHeapField.setCursor(Cursor.getPredefinedCursor(2));
        this.maxHeapField = new CopyCutTextField(new DigitOnlyDocument(), "", 5);
        this.maxHeapField.setCursor(Cursor.getPredefinedCursor(2));
        this.vmOptionsLabel = new NonFocusableLabel("VM command-line options");
        this.vmOptionsField = new CopyCutTextField();
        this.vmOptionsField.setColumns(15);
        this.vmOptionsField.setCursor(Cursor.getPredefinedCursor(2));
        // This constraints object is reused for every cell. Fields not reassigned keep earlier
        // values, so gridwidth stays 1 for the first six cells.
        GridBagConstraints constraints = new GridBagConstraints();
        // Anchor 17 is WEST and 18 is NORTHWEST. Fill 0 is NONE, 1 BOTH, 2 HORIZONTAL and 3
        // VERTICAL.
        constraints.anchor = 17;
        constraints.insets = new Insets(2, 2, 2, 2);
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.gridwidth = 1;
        // Labels in the first two rows fill vertically only, so each label matches its field's row
        // height without widening.
        constraints.fill = 3;
        panel.add(this.initialHeapLabel, constraints);
        constraints.anchor = 17;
        constraints.insets = new Insets(2, 2, 2, 2);
        constraints.gridx = 1;
        constraints.gridy = 0;
        // Only the field column takes extra width, so labels keep their preferred size.
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        // The heap fields fill both ways, so they stretch across the width that weightx 1 gives
        // their column.
        constraints.fill = 1;
        panel.add(this.initialHeapField, constraints);
        constraints.anchor = 17;
        constraints.insets = new Insets(2, 2, 2, 2);
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.fill = 3;
        panel.add(this.maxHeapLabel, constraints);
        constraints.anchor = 17;
        constraints.insets = new Insets(2, 2, 2, 2);
        constraints.gridx = 1;
        constraints.gridy = 1;
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        constraints.fill = 1;
        panel.add(this.maxHeapField, constraints);
        constraints.anchor = 18;
        // The larger bottom inset separates the last VM row from the titled border.
        constraints.insets = new Insets(2, 2, 10, 2);
        constraints.gridx = 0;
        constraints.gridy = 2;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        // From this row on, both cells fill horizontally only, and the NORTHWEST anchor keeps them
        // at the top.
        constraints.fill = 2;
        panel.add(this.vmOptionsLabel, constraints);
        constraints.anchor = 18;
        constraints.insets = new Insets(2, 2, 10, 2);
        constraints.gridx = 1;
        constraints.gridy = 2;
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        constraints.fill = 2;
        panel.add(this.vmOptionsField, constraints);
        panel.setBorder(BorderUtil.titledBorder("VM options"));
        JPanel clientModePanel = new JPanel();
        // Axis 1 stacks the buttons vertically.
        clientModePanel.setLayout(new BoxLayout(clientModePanel, 1));
        // The group allows at most one client mode to be selected.
        ButtonGroup clientModeGroup = new ButtonGroup();
        // Buttons are added in code order 0 Default, 1 Classic, 2 Hotspot and 3 Server, so the
        // display order matches the codes used in onAction and onChange.
        this.defaultClientRadio = new ThemedRadioButton("Default");
        clientModePanel.add(this.defaultClientRadio);
        clientModeGroup.add(this.defaultClientRadio);
        this.classicClientRadio = new ThemedRadioButton("Classic");
        clientModePanel.add(this.classicClientRadio);
        clientModeGroup.add(this.classicClientRadio);
        this.hotspotClientRadio = new ThemedRadioButton("Hotspot");
        clientModePanel.add(this.hotspotClientRadio);
        clientModeGroup.add(this.hotspotClientRadio);
        this.serverClientRadio = new ThemedRadioButton("Server");
        clientModePanel.add(this.serverClientRadio);
        clientModeGroup.add(this.serverClientRadio);
        clientModePanel.setBorder(BorderUtil.titledBorder("Java 2 Runtime VM"));
        JPanel debugModePanel = new JPanel();
        debugModePanel.setLayout(new BoxLayout(debugModePanel, 1));
        ButtonGroup debugModeGroup = new ButtonGroup();
        this.defaultDebugRadio = new ThemedRadioButton("Default");
        debugModePanel.add(this.defaultDebugRadio);
        debugModeGroup.add(this.defaultDebugRadio);
        this.classicDebugRadio = new ThemedRadioButton("Classic");
        debugModePanel.add(this.classicDebugRadio);
        debugModeGroup.add(this.classicDebugRadio);
        this.hotspotDebugRadio = new ThemedRadioButton("Hotspot");
        debugModePanel.add(this.hotspotDebugRadio);
        debugModeGroup.add(this.hotspotDebugRadio);
        this.serverDebugRadio = new ThemedRadioButton("Server");
        debugModePanel.add(this.serverDebugRadio);
        debugModeGroup.add(this.serverDebugRadio);
        debugModePanel.setBorder(BorderUtil.titledBorder("Java 2 Debug VM"));
        JPanel browserPanel = new JPanel();
        browserPanel.setLayout(new GridBagLayout());
        browserPanel.setBorder(BorderUtil.titledBorder("Web browser"));
        GridBagConstraints browserConstraints = new GridBagConstraints();
        this.browserCheckBox = new AntialiasedCheckBox("Run web browser on application start");
        // Each toggle enables or disables the URL and delay fields to match the box.
        this.browserCheckBox.addItemListener(new ItemListener(){

            // This runs only when the box changes state after construction, so both browser fields
            // assigned further down already exist when it reads them.
            public void itemStateChanged(ItemEvent e) {
                if (AdvancedSettingsPanel.getBrowserCheckBox(AdvancedSettingsPanel.this).isSelected()) {
                    AdvancedSettingsPanel.getBrowserUrlField(AdvancedSettingsPanel.this).setEnabled(true);
                    AdvancedSettingsPanel.getBrowserDelayField(AdvancedSettingsPanel.this).setEnabled(true);
                } else {
                    AdvancedSettingsPanel.getBrowserUrlField(AdvancedSettingsPanel.this).setEnabled(false);
                    AdvancedSettingsPanel.getBrowserDelayField(AdvancedSettingsPanel.this).setEnabled(false);
                }
            }
        });
        this.browserUrlField = new CopyCutTextField();
        this.browserUrlField.setColumns(15);
        this.browserUrlField.setCursor(Cursor.getPredefinedCursor(2));
        this.browserDelayField = new CopyCutTextField(new DigitOnlyDocument(), "", 5);
        this.browserDelayField.setCursor(Cursor.getPredefinedCursor(2));
        browserConstraints.anchor = 18;
        browserConstraints.insets = new Insets(0, 0, 5, 0);
        browserConstraints.gridx = 0;
        browserConstraints.gridy = 0;
        browserConstraints.weightx = 0.0;
        browserConstraints.weighty = 0.0;
        // The browser grid has three columns. The check box spans all three and the URL field
        // spans columns 1 and 2.
        browserConstraints.gridwidth = 3;
        browserConstraints.fill = 2;
        browserPanel.add(this.browserCheckBox, browserConstraints);
        browserConstraints.anchor = 18;
        // The right inset of 10 puts a gap between each browser label and its field.
        browserConstraints.insets = new Insets(0, 0, 5, 10);
        browserConstraints.gridx = 0;
        browserConstraints.gridy = 1;
        browserConstraints.weightx = 0.0;
        browserConstraints.weighty = 0.0;
        browserConstraints.gridwidth = 1;
        browserConstraints.fill = 2;
        browserPanel.add(new NonFocusableLabel("URL"), browserConstraints);
        browserConstraints.anchor = 18;
        browserConstraints.insets = new Insets(0, 0, 5, 0);
        browserConstraints.gridx = 1;
        browserConstraints.gridy = 1;
        browserConstraints.weightx = 1.0;
        browserConstraints.weighty = 0.0;
        browserConstraints.gridwidth = 2;
        browserConstraints.fill = 2;
        browserPanel.add(this.browserUrlField, browserConstraints);
        browserConstraints.anchor = 18;
        browserConstraints.insets = new Insets(0, 0, 10, 10);
        browserConstraints.gridx = 0;
        browserConstraints.gridy = 2;
        browserConstraints.weightx = 0.0;
        browserConstraints.weighty = 1.0;
        browserConstraints.gridwidth = 1;
        browserConstraints.fill = 2;
        browserPanel.add(new NonFocusableLabel("Delay"), browserConstraints);
        browserConstraints.anchor = 18;
        browserConstraints.insets = new Insets(0, 0, 10, 5);
        browserConstraints.gridx = 1;
        browserConstraints.gridy = 2;
        browserConstraints.weightx = 0.0;
        // Weighty 1 on the last row absorbs spare height, keeping the rows packed at the top.
        browserConstraints.weighty = 1.0;
        browserConstraints.gridwidth = 1;
        // Fill 0 keeps the delay field at its five-column preferred width instead of stretching
        // it.
        browserConstraints.fill = 0;
        browserPanel.add(this.browserDelayField, browserConstraints);
        browserConstraints.anchor = 18;
        browserConstraints.insets = new Insets(0, 0, 10, 0);
        browserConstraints.gridx = 2;
        browserConstraints.gridy = 2;
        browserConstraints.weightx = 1.0;
        // The seconds label takes the spare width, so the delay field keeps its five-column size.
        browserConstraints.weighty = 1.0;
        browserConstraints.gridwidth = 1;
        browserConstraints.fill = 0;
        browserPanel.add(new NonFocusableLabel("seconds"), browserConstraints);
        JPanel outerPanel = new JPanel();
        outerPanel.setLayout(new GridBagLayout());
        constraints.anchor = 18;
        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.gridx = 0;
        constraints.gridy = 0;
        // The VM options and browser panels span both columns. The client and debug panels split
        // row 1 through weights of 0.5.
        constraints.gridwidth = 2;
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        constraints.fill = 2;
        // The VM grid takes the full width because weightx is 1 and fill is horizontal, while
        // weighty 0 keeps it at its preferred height.
        outerPanel.add(panel, constraints);
        constraints.anchor = 18;
        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.weightx = 0.5;
        constraints.weighty = 0.0;
        constraints.gridwidth = 1;
        constraints.fill = 2;
        outerPanel.add(clientModePanel, constraints);
        constraints.anchor = 18;
        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.gridx = 1;
        constraints.gridy = 1;
        constraints.weightx = 0.5;
        constraints.weighty = 0.0;
        constraints.gridwidth = 1;
        constraints.fill = 2;
        outerPanel.add(debugModePanel, constraints);
        constraints.anchor = 18;
        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.gridx = 0;
        constraints.gridy = 2;
        constraints.weightx = 1.0;
        // Only this last row has weighty 1, so spare height in the outer panel goes below the
        // browser panel and the upper sections stay at the top.
        constraints.weighty = 1.0;
        constraints.gridwidth = 2;
        constraints.fill = 2;
        outerPanel.add(browserPanel, constraints);
        // The outer panel goes in the BorderLayout centre, so it gets all of this panel's space.
        super.add(outerPanel, "Center");
    }

    /**
     * Every control is overwritten from the model, so values from an entry shown earlier do not
     * carry over. Selecting one radio button makes its ButtonGroup clear the others.
     */
    public void onAction(AntTaskEntry model) {
        this.vmOptionsField.setText(model.vmOptions);
        this.initialHeapField.setText(model.vmMinimumMem);
        this.maxHeapField.setText(model.vmMaximumMem);
        // Mode codes are 0 Default, 1 Classic, 2 Hotspot and 3 Server. Any other value selects
        // Default, and saving writes it back as 0.
        switch (model.java2RuntimeVmType) {
            case 1: {
                this.classicClientRadio.setSelected(true);
                break;
            }
            case 2: {
                this.hotspotClientRadio.setSelected(true);
                break;
            }
            case 3: {
                this.serverClientRadio.setSelected(true);
                break;
            }
            default: {
                this.defaultClientRadio.setSelected(true);
            }
        }
        switch (model.java2DebugVmType) {
            case 1: {
                this.classicDebugRadio.setSelected(true);
                break;
            }
            case 2: {
                this.hotspotDebugRadio.setSelected(true);
                break;
            }
            case 3: {
                this.serverDebugRadio.setSelected(true);
                break;
            }
            default: {
                this.defaultDebugRadio.setSelected(true);
            }
        }
        // -1 means the browser is off. Any other value, including 0, checks the box.
        if (model.browserDelay != -1) {
            this.browserCheckBox.setSelected(true);
            // A stored delay of 0 shows as "0" with the box checked. onChange then writes 0 back,
            // so the entry stays checked.
            this.browserDelayField.setText(String.valueOf(model.browserDelay));
        } else {
            this.browserCheckBox.setSelected(false);
            this.browserUrlField.setEnabled(false);
            this.browserDelayField.setEnabled(false);
            this.browserDelayField.setText("");
        }
        // The URL is filled in either case, so a URL saved while the browser was off stays visible
        // in the disabled field.
        this.browserUrlField.setText(model.browserUrl);
    }

    /**
     * Reads the controls in the same order that onAction writes them. If neither group has a
     * selected button, the else branches store code 0 for both modes.
     */
    public void onChange(AntTaskEntry model) {
        // Heap sizes and options are copied as raw text. Nothing here parses them or checks
        // initial against maximum.
        model.vmOptions = this.vmOptionsField.getText();
        model.vmMinimumMem = this.initialHeapField.getText();
        model.vmMaximumMem = this.maxHeapField.getText();
        if (this.classicClientRadio.isSelected()) {
            model.java2RuntimeVmType = 1;
        } else if (this.hotspotClientRadio.isSelected()) {
            model.java2RuntimeVmType = 2;
        } else if (this.serverClientRadio.isSelected()) {
            model.java2RuntimeVmType = 3;
        } else {
            model.java2RuntimeVmType = 0;
        }
        if (this.classicDebugRadio.isSelected()) {
            model.java2DebugVmType = 1;
        } else if (this.hotspotDebugRadio.isSelected()) {
            model.java2DebugVmType = 2;
        } else if (this.serverDebugRadio.isSelected()) {
            model.java2DebugVmType = 3;
        } else {
            model.java2DebugVmType = 0;
        }
        // When checked, a delay from 1 to 999 is kept. Empty, non-numeric or out-of-range text
        // stores 0, so "1500" gives 0.
        if (this.browserCheckBox.isSelected()) {
            try {
                // parseInt throws NumberFormatException on empty text, and the catch below turns
                // that into 0.
                int delay = Integer.parseInt(this.browserDelayField.getText());
                // For example, "45" stores 45 and "999" stores 999. "0" and "1000" fail the range
                // test and store 0.
                if (delay > 0 && delay < 1000) {
                    model.browserDelay = delay;
                } else {
                    model.browserDelay = 0;
                }
            }
            catch (NumberFormatException exception) {
                model.browserDelay = 0;
            }
        } else {
            // -1 is the only value that leaves the box unchecked on the next onAction.
            model.browserDelay = -1;
        }
        // The URL is saved even when the box is unchecked, so it comes back on the next onAction.
        model.browserUrl = this.browserUrlField.getText();
    }

    /**
     * This panel is offered for every entry.
     */
    public boolean isApplicable(AntTaskEntry model) {
        // Returns true for any entry, without looking at the model.
        return true;
    }

    /**
     * Accessors used by the check box listener.
     */
    public static AntialiasedCheckBox getBrowserCheckBox(AdvancedSettingsPanel panel) {
        // This accessor and the two below take the panel as an argument. The anonymous listener
        // calls them with AdvancedSettingsPanel.this to reach the private fields.
        return panel.browserCheckBox;
    }

    public static CopyCutTextField getBrowserUrlField(AdvancedSettingsPanel panel) {
        return panel.browserUrlField;
    }

    public static CopyCutTextField getBrowserDelayField(AdvancedSettingsPanel panel) {
        return panel.browserDelayField;
    }
}
