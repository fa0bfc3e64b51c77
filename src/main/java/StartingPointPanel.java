/*
 * Options page for what a session launches: the start point, application or applet, an optional
 * working directory and the command-line arguments. The constructor stacks four titled groups in
 * one grid. It also wires listeners that enable the working-directory and argument controls. The
 * Set buttons open the file chooser and copy the chosen node's qualified name into the matching
 * field. onAction fills the controls from the session, and onChange writes them back.
 */
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;

public class StartingPointPanel extends ModulePanel {
    private CopyCutTextField startPointField;
    private ThemedButton startPointButton;
    private ThemedRadioButton applicationRadio;
    private ThemedRadioButton appletRadio;
    private CopyCutTextField argumentsField;
    private CopyCutTextField workingDirField;
    private AntialiasedCheckBox useWorkingDirBox;
    private ThemedButton workingDirButton;

    public StartingPointPanel(final AppContext context, final OptionsNode root) {
        super(context, root, "Starting point");

        // The outer grid stacks the four groups in rows 0 to 3 of column 0.
        setLayout(new GridBagLayout());
        JPanel startPointPanel = new JPanel();
        startPointPanel.setBorder(BorderUtil.titledBorder("Starting point"));
        startPointPanel.setLayout(new GridBagLayout());
        startPointField = new CopyCutTextField();
        startPointField.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
        startPointButton = new ThemedButton("Set...");
        useWorkingDirBox = new AntialiasedCheckBox("Use working directory");
        workingDirField = new CopyCutTextField();
        workingDirField.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
        workingDirButton = new ThemedButton("Set...");

        JPanel argumentsPanel = new JPanel();
        argumentsPanel.setBorder(BorderUtil.titledBorder("Command-line arguments"));
        argumentsPanel.setLayout(new BorderLayout());
        argumentsField = new CopyCutTextField();
        argumentsField.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
        // The panel ends up with this GridBagLayout, which the constraints used below require.
        argumentsPanel.setLayout(new GridBagLayout());

        applicationRadio = new ThemedRadioButton("Application");
        appletRadio = new ThemedRadioButton("Applet");
        // The group makes the radios exclusive, so selecting one deselects the other and fires an
        // item event on each.
        ButtonGroup bg = new ButtonGroup();
        bg.add(applicationRadio);
        bg.add(appletRadio);

        JPanel typePanel = new JPanel();
        typePanel.setBorder(BorderUtil.titledBorder("Type"));
        typePanel.setLayout(new GridBagLayout());
        JPanel workingDirPanel = new JPanel();
        workingDirPanel.setBorder(BorderUtil.titledBorder("Working directory"));
        workingDirPanel.setLayout(new GridBagLayout());

        // One constraints object is reused for every add. Each block resets all its fields, and
        // add copies them, so later changes do not affect components already added.
        GridBagConstraints c = new GridBagConstraints();

        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(2, 2, 10, 2);
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 0;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.BOTH;
        // The arguments field stretches across its group.
        argumentsPanel.add(argumentsField, c);

        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(2, 2, 10, 2);
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 0;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.BOTH;
        startPointPanel.add(startPointField, c);

        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(2, 2, 10, 2);
        // The Set button takes no extra width, leaving the field to stretch.
        c.gridx = 1;
        c.gridy = 0;
        c.weightx = 0;
        c.weighty = 0;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.BOTH;
        startPointPanel.add(startPointButton, c);

        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(0, 0, 0, 0);
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 0;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        // Groups fill the width but keep their preferred height.
        add(startPointPanel, c);

        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(2, 2, 2, 2);
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 0;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.BOTH;
        typePanel.add(applicationRadio, c);

        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(2, 2, 2, 2);
        c.gridx = 0;
        c.gridy = 1;
        c.weightx = 1;
        c.weighty = 0;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.BOTH;
        typePanel.add(appletRadio, c);

        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(0, 0, 0, 0);
        c.gridx = 0;
        c.gridy = 1;
        c.weightx = 1;
        c.weighty = 0;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(typePanel, c);

        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(2, 2, 2, 2);
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0;
        c.weighty = 1;
        c.gridwidth = 3;
        c.fill = GridBagConstraints.HORIZONTAL;
        // The check box spans all three columns of row 0 and takes the panel's spare height.
        workingDirPanel.add(useWorkingDirBox, c);

        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(2, 2, 10, 2);
        c.gridx = 1;
        c.gridy = 1;
        c.weightx = 1;
        c.weighty = 0.0;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.BOTH;
        // Field and button share row 1. The field takes the spare width, and the button keeps its
        // preferred size.
        workingDirPanel.add(workingDirField, c);

        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(2, 2, 10, 2);
        c.gridx = 2;
        c.gridy = 1;
        c.weightx = 0;
        c.weighty = 0.0;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.NONE;
        workingDirPanel.add(workingDirButton, c);

        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(0, 0, 0, 0);
        c.gridx = 0;
        c.gridy = 2;
        c.weightx = 1;
        c.weighty = 0;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(workingDirPanel, c);

        // The arguments group sits at the top of the last row and takes all spare height, keeping
        // the groups above packed together.
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = new Insets(0, 0, 0, 0);
        c.gridx = 0;
        c.gridy = 3;
        c.weightx = 1;
        c.weighty = 1;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(argumentsPanel, c);

        // Checking enables the directory controls; unchecking disables them and empties the field,
        // so a later check starts blank.
        useWorkingDirBox.addItemListener(
            new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    if (useWorkingDirBox.isSelected()) {
                        workingDirField.setEnabled(true);
                        workingDirButton.setEnabled(true);
                    }
                    else {
                        workingDirField.setEnabled(false);
                        workingDirButton.setEnabled(false);
                        workingDirField.setText("");
                    }
                }
            }
        );

        // Arguments are editable only for an application. Selecting Applet deselects this radio
        // and so disables the field.
        applicationRadio.addItemListener(
            new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    if (applicationRadio.isSelected())
                        argumentsField.setEnabled(true);
                    else
                        argumentsField.setEnabled(false);
                }
            }
        );

        startPointButton.addActionListener(
            new ActionListener() {
                public void actionPerformed(final ActionEvent e) {
                    chooseStartPoint();
                }
            }
        );

        workingDirButton.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    chooseWorkingDir();
                }
            }
        );
    }

    private void chooseStartPoint() {
        NamedNode[] selected = app.getFileChooser().choose(
            "Select starting point",
            new CandidateFilter() {
                public boolean accept(final Selection sel) {
                    // Only selections of kind 1 whose file type is 1, 5 or 6 are offered as
                    // starting points. Everything else is rejected.
                    if (sel.getKind() == 1) {
                        // The cast relies on kind 1 selections holding file entries.
                        switch (((AbstractFileEntry) sel.getElement()).getFileType()) {
                            case 1:
                            case 5:
                            case 6:
                                return true;
                            default:
                                break;
                        }
                    }

                    return false;
                }
            }, null);
        // A null result leaves the field as it was; otherwise the first node's qualified name is
        // copied.
        if (selected != null)
            startPointField.setText(selected[0].getQualifiedName());
    }

    /**
     * Static wrapper around chooseStartPoint, as workingDirClicked is for chooseWorkingDir.
     */
    public static void startPointClicked(final StartingPointPanel thisRef) {
        thisRef.chooseStartPoint();
    }

    private void chooseWorkingDir() {
        // Same as chooseStartPoint, but the chooser gets 2 in place of a filter.
        NamedNode[] selected = app.getFileChooser().choose("Select working directory", 2, null);
        if (selected != null)
            workingDirField.setText(selected[0].getQualifiedName());
    }

    public static void workingDirClicked(final StartingPointPanel panel) {
        panel.chooseWorkingDir();
    }

    public void onAction(final AntTaskEntry session) {
        startPointField.setText(PathUtils.toPathString(session.target));
        // A null working directory means none. The box is unchecked and the field is disabled and
        // cleared directly, because setSelected fires the listener only when the state changes.
        if (session.workingDirectory == null) {
            useWorkingDirBox.setSelected(false);
            workingDirField.setEnabled(false);
            workingDirButton.setEnabled(false);
            workingDirField.setText("");
        }
        else {
            // When this changes the state, the listener enables the field and button before the
            // path is filled in.
            useWorkingDirBox.setSelected(true);
            String wdPath = PathUtils.toPathString(session.workingDirectory);
            workingDirField.setText(wdPath);
        }

        // 0 is application and 1 is applet; any other value leaves the radios and the arguments
        // field as they were. Enabling is set directly because a radio that is already selected
        // fires no event.
        switch (session.appletTarget) {
            case 0:
                argumentsField.setEnabled(true);
                applicationRadio.setSelected(true);
                break;
            case 1:
                appletRadio.setSelected(true);
                argumentsField.setEnabled(false);
                break;
        }

        // Arguments are loaded even for an applet, where the field stays disabled.
        argumentsField.setText(session.commandLine);
    }

    public void onChange(final AntTaskEntry session) {
        // The classpath manager turns the field text into references.
        ClasspathManager cpm = app.getApplication().getClasspathManager();
        session.target = cpm.makeRef(startPointField.getText());
        if (useWorkingDirBox.isSelected())
            session.workingDirectory = cpm.makeRef(workingDirField.getText());
        else
            session.workingDirectory = null;
        // With neither radio selected, appletTarget keeps its old value.
        if (applicationRadio.isSelected())
            session.appletTarget = 0;
        else if (appletRadio.isSelected())
            session.appletTarget = 1;
        // Arguments are saved even when the field is disabled.
        session.commandLine = argumentsField.getText();
    }

    /**
     * Every state of this page is accepted.
     */
    public boolean isApplicable(final AntTaskEntry _s) {
        return true;
    }
}
