/*
 * Settings page for file handling: the constructor builds checkboxes and two radio groups inside
 * one titled panel, load copies configuration values into them, and save writes the widget states
 * back under the same keys. The two trailing-whitespace scope radios are enabled only while the
 * remove-trailing checkbox is selected, kept in step by an item listener and by load. Call load
 * before showing the panel, since the constructor leaves every control in its default state.
 */
import javax.swing.JPanel;

public class EditorFileOptionsPanel extends SettingsPanel
{

    private AppContext appContext;
    private AntialiasedCheckBox autoSyncBox,
            autoReloadBox,
            removeTrailingBox;
    private ThemedRadioButton inNonEmptyRadio,
            inAllLinesRadio;
    private AntialiasedCheckBox convertTabsBox;
    private ThemedRadioButton windowsLineRadio,
            unixLineRadio;

    /**
     * Static accessors let the anonymous item listener below reach the private controls through
     * its owner reference.
     */
    public static AntialiasedCheckBox getRemoveTrailingBox(EditorFileOptionsPanel arg)
    {
        return arg.removeTrailingBox;
    }

    public static ThemedRadioButton getInNonEmptyRadio(EditorFileOptionsPanel arg)
    {
        return arg.inNonEmptyRadio;
    }

    public static ThemedRadioButton getInAllLinesRadio(EditorFileOptionsPanel arg)
    {
        return arg.inAllLinesRadio;
    }

    public EditorFileOptionsPanel(AppContext appContext)
    {
        this.appContext = appContext;
        setLayout(new java.awt.GridBagLayout());
        java.awt.GridBagConstraints c = new java.awt.GridBagConstraints();
        JPanel borderPanel = new JPanel();
        borderPanel.setLayout(new java.awt.GridBagLayout());
        borderPanel.setBorder(BorderUtil.titledBorder("Load/Save options"));

        removeTrailingBox = new AntialiasedCheckBox("Remove trailing whitespaces when saving");
        removeTrailingBox.addItemListener(new java.awt.event.ItemListener()
        {

            private final EditorFileOptionsPanel owner = EditorFileOptionsPanel.this;

            // Runs on each selection change of the checkbox and enables or disables both scope
            // radios to match, so a scope can only be picked while trailing removal is on.
            public void itemStateChanged(java.awt.event.ItemEvent itemEvent)
            {
                boolean selected = getRemoveTrailingBox(owner).isSelected();
                getInNonEmptyRadio(owner).setEnabled(selected);
                getInAllLinesRadio(owner).setEnabled(selected);
            }
        });


        inNonEmptyRadio = new ThemedRadioButton("in non-empty lines");
        inAllLinesRadio = new ThemedRadioButton("in all lines");
        // The group makes the two scope radios mutually exclusive; neither is selected until load
        // picks one.
        javax.swing.ButtonGroup groupB = new javax.swing.ButtonGroup();
        groupB.add(inAllLinesRadio);
        groupB.add(inNonEmptyRadio);

        convertTabsBox = new AntialiasedCheckBox("Convert tabs to spaces when saving");

        autoReloadBox = new AntialiasedCheckBox("Automatically reload externally modified files");
        autoSyncBox = new AntialiasedCheckBox("Automatically synchronize with filesystem");

        windowsLineRadio = new ThemedRadioButton("Use Windows line separators (\"\\r\\n\")");
        unixLineRadio = new ThemedRadioButton("Use UNIX line separators (\"\\n\")");

        javax.swing.ButtonGroup group = new javax.swing.ButtonGroup();
        group.add(windowsLineRadio);
        group.add(unixLineRadio);

        java.awt.GridBagConstraints panelConstraints = new java.awt.GridBagConstraints();
        panelConstraints.gridx = 0;
        // With gridx 0 and gridy RELATIVE, each add below puts its component on a new row of a
        // single column, in call order.
        panelConstraints.gridy = panelConstraints.RELATIVE;
        panelConstraints.weightx = 1.0;
        panelConstraints.weighty = 0;
        panelConstraints.fill = panelConstraints.NONE;
        panelConstraints.anchor = panelConstraints.NORTHWEST;

        panelConstraints.gridy = panelConstraints.RELATIVE;
        borderPanel.add(removeTrailingBox, panelConstraints);

        // A left inset of 20 indents the two scope radios under the checkbox they depend on; the
        // insets then change to a 5-pixel top gap before the tabs option and back to zero for the
        // rest.
        panelConstraints.insets = new java.awt.Insets(0, 20, 0, 0);
        borderPanel.add(inNonEmptyRadio, panelConstraints);
        borderPanel.add(inAllLinesRadio, panelConstraints);
        panelConstraints.insets = new java.awt.Insets(5, 0, 0, 0);
        borderPanel.add(convertTabsBox, panelConstraints);
        panelConstraints.insets = new java.awt.Insets(0, 0, 0, 0);
        borderPanel.add(autoReloadBox, panelConstraints);
        borderPanel.add(autoSyncBox, panelConstraints);
        borderPanel.add(windowsLineRadio, panelConstraints);
        // Only the last row gets vertical weight, so spare height goes below it and all rows stay
        // packed at the top.
        panelConstraints.weighty = 1;
        borderPanel.add(unixLineRadio, panelConstraints);

        c.gridx = 0;
        c.gridy = 1;
        c.weightx = 1.0;
        c.weighty = 1;
        c.gridwidth = 1;
        c.anchor = c.NORTHWEST;
        c.fill = c.HORIZONTAL;
        add(borderPanel, c);

    } // end constructor

    public String getTitle()
    {
        return "File handling";
    } // end method "getTitle"


    public void load()
    {
        Configuration conf = appContext.getApplication().getConfiguration();
        // Each value is cast and unboxed, so a null value or a value of another type throws here.
        boolean masterRemoveTrailingParam = (Boolean) conf.getValue("REMOVE_TRAILING_WHITESPACES_ON_SAVE");
        removeTrailingBox.setSelected(masterRemoveTrailingParam);
        // The enabled state is set directly rather than left to the item listener, which reacts
        // only to selection changes.
        inNonEmptyRadio.setEnabled(masterRemoveTrailingParam);
        inAllLinesRadio.setEnabled(masterRemoveTrailingParam);
        boolean convertTabsBoxParam = (Boolean) conf.getValue("CONVERT_TABS_TO_SPACES_ON_SAVE");
        convertTabsBox.setSelected(convertTabsBoxParam);
        if (((Boolean) conf.getValue("REMOVE_TRAILING_WHITESPACES_IN_ALL_LINES")).booleanValue() == true)
            inAllLinesRadio.setSelected(true);
        else
            inNonEmptyRadio.setSelected(true);

        boolean autoReloadBoxParam = (Boolean) conf.getValue("AUTOMATICALLY_RELOAD_MODIFIED_FILES");
        autoReloadBox.setSelected(autoReloadBoxParam);
        boolean autoSyncBoxParam = (Boolean) conf.getValue("AUTOMATICALLY_UPDATE_FILESYSTEM");
        autoSyncBox.setSelected(autoSyncBoxParam);

        int lineSeparatorStyleParam = (Integer) conf.getValue("EDITOR_LINE_SEPARATOR_STYLE");
        // Only style 1 selects UNIX separators; 0 and any other value fall back to Windows.
        switch (lineSeparatorStyleParam)
        {
            case 1: unixLineRadio.setSelected(true); break;
            default: windowsLineRadio.setSelected(true);
        } // end switch

    }


    public void save()
    {
        Configuration conf = appContext.getApplication().getConfiguration();

        boolean masterRemoveTrailingParam = removeTrailingBox.isSelected();
        conf.setValue("REMOVE_TRAILING_WHITESPACES_ON_SAVE", new Boolean(masterRemoveTrailingParam));

        // The scope is stored even while its radios are disabled; if neither radio is selected,
        // false is written.
        boolean inAllLinesBoxParam = inAllLinesRadio.isSelected();
        conf.setValue("REMOVE_TRAILING_WHITESPACES_IN_ALL_LINES", new Boolean(inAllLinesBoxParam));

        boolean autoReloadBoxParam = autoReloadBox.isSelected();
        conf.setValue("AUTOMATICALLY_RELOAD_MODIFIED_FILES", new Boolean(autoReloadBoxParam));
        boolean autoSyncBoxParam = autoSyncBox.isSelected();
        conf.setValue("AUTOMATICALLY_UPDATE_FILESYSTEM", new Boolean(autoSyncBoxParam));

        boolean convertTabsBoxParam = convertTabsBox.isSelected();
        conf.setValue("CONVERT_TABS_TO_SPACES_ON_SAVE", new Boolean(convertTabsBoxParam));

        // Windows maps to 0 and everything else, including no selection, to 1, matching the switch
        // in load.
        if (windowsLineRadio.isSelected())
            conf.setValue("EDITOR_LINE_SEPARATOR_STYLE", new Integer(0));
        else
            conf.setValue("EDITOR_LINE_SEPARATOR_STYLE", new Integer(1));
    } // end method "save"


} // end class "EditorFileOptionsPanel"
