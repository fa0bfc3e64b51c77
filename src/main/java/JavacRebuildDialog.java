/*
 * Edits the javac rebuild options (warnings, deprecation detail, debug info, destination
 * directory, heap size and extra command-line options) in a dialog. showDialog clones the
 * classpath manager's config into settings, fills the fields from that copy, shows the dialog and
 * then returns confirmed. OK writes the fields back into the copy, passes a further clone to the
 * project manager between beginUndo and endUndo of the application history, and sets confirmed.
 * Cancel, or closing the window, leaves the project untouched.
 */
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

public class JavacRebuildDialog
    extends ThemedDialog
{
    private AntialiasedCheckBox showWarningsCheck;
    private AntialiasedCheckBox deprecationCheck;
    private AntialiasedCheckBox debugCheck;
    private CopyCutTextField destinationField;
    private CopyCutTextField heapSizeField;
    private CopyCutTextField compilerOptionsField;

    /**
     * Supplies the application, classpath manager, history and project manager that loading and
     * saving use.
     */
    private AppContext ownerFrame;
    /**
     * A clone of the project config. Edits land here and reach the project only through the clone
     * passed to replaceProject.
     */
    private AntTaskEntry settings;

    /**
     * Set to true only at the end of saveToSettings, after replaceProject has returned.
     */
    private boolean confirmed;

	public JavacRebuildDialog(AppContext ownerFrame)
	{
        super(ownerFrame, "Rebuild with javac", true);

        this.confirmed = false;

        this.ownerFrame = ownerFrame;

        getContentPane().setLayout(new GridBagLayout());

        JPanel grp1panel = new JPanel();
        grp1panel.setLayout(new GridBagLayout());

        this.showWarningsCheck = new AntialiasedCheckBox
            ("Show compiler warnings");
        this.deprecationCheck = new AntialiasedCheckBox
            ("Show detailed deprecation information");
        this.debugCheck = new AntialiasedCheckBox
            ("Generate debug information (-g)");
        NonFocusableLabel destinationLabel = new NonFocusableLabel
            ("Destination directory");
        NonFocusableLabel heapSizeLabel = new NonFocusableLabel
            ("Compiler maximum heap size (MB)");
        NonFocusableLabel compilerOptionsLabel = new NonFocusableLabel
            ("Additional compiler command-line options");

        this.destinationField = new CopyCutTextField(30);
        this.destinationField.setCursor(Cursor.getPredefinedCursor(
                    Cursor.TEXT_CURSOR));

        this.heapSizeField = new CopyCutTextField(new DigitOnlyDocument(),
                "", 5);
        this.heapSizeField.setCursor(Cursor.getPredefinedCursor(
                    Cursor.TEXT_CURSOR));

        this.compilerOptionsField = new CopyCutTextField();
        this.compilerOptionsField.setColumns(15);
        this.compilerOptionsField.setCursor(Cursor.getPredefinedCursor(
                    Cursor.TEXT_CURSOR));

        GridBagConstraints gc = new GridBagConstraints();

        // Rows 0 to 2 hold the check boxes across both columns, and rows 3 to 5 pair a label in
        // column 0 with a field in column 1. Only the field column has weightx 1, so any extra
        // width goes to the fields.
        gc.anchor = GridBagConstraints.NORTHWEST;
        gc.insets = new Insets(2, 2, 2, 2);
        gc.gridx = 0;
        gc.gridy = 0;
        gc.gridwidth = 2;
        gc.weightx = 0;
        gc.weighty = 0;
        gc.fill = GridBagConstraints.NONE;
        grp1panel.add(this.showWarningsCheck, gc);

        gc.anchor = GridBagConstraints.NORTHWEST;
        gc.insets = new Insets(2, 2, 2, 2);
        gc.gridx = 0;
        gc.gridy = 1;
        gc.gridwidth = 2;
        gc.weightx = 0;
        gc.weighty = 0;
        gc.fill = GridBagConstraints.NONE;
        grp1panel.add(this.deprecationCheck, gc);

        gc.anchor = GridBagConstraints.NORTHWEST;
        gc.insets = new Insets(2, 2, 2, 2);
        gc.gridx = 0;
        gc.gridy = 2;
        gc.gridwidth = 2;
        gc.weightx = 0;
        gc.weighty = 0;
        gc.fill = GridBagConstraints.NONE;
        grp1panel.add(this.debugCheck, gc);

        gc.anchor = GridBagConstraints.WEST;
        gc.insets = new Insets(2, 2, 2, 2);
        gc.gridx = 0;
        gc.gridy = 3;
        gc.weightx = 0;
        gc.weighty = 0;
        gc.gridwidth = 1;
 	    gc.fill = GridBagConstraints.NONE;
        grp1panel.add(destinationLabel, gc);
        gc.anchor = GridBagConstraints.WEST;
        gc.insets = new Insets(2, 2, 2, 2);
        gc.gridx = 1;
        gc.gridy = 3;
        gc.weightx = 1;
        gc.weighty = 0;
        gc.gridwidth = 1;
 	    gc.fill = GridBagConstraints.HORIZONTAL;
        grp1panel.add(this.destinationField, gc);

        gc.anchor = GridBagConstraints.WEST;
        gc.insets = new Insets(2, 2, 2, 2);
        gc.gridx = 0;
        gc.gridy = 4;
        gc.weightx = 0;
        gc.weighty = 0;
        gc.gridwidth = 1;
        gc.fill = GridBagConstraints.NONE;
        grp1panel.add(heapSizeLabel, gc);
        gc.anchor = GridBagConstraints.WEST;
        gc.insets = new Insets(2, 2, 2, 2);
        gc.gridx = 1;
        gc.gridy = 4;
        gc.weightx = 1;
        gc.weighty = 0;
        gc.gridwidth = 1;
 	    gc.fill = GridBagConstraints.HORIZONTAL;
        grp1panel.add(this.heapSizeField, gc);

        gc.anchor = GridBagConstraints.NORTHWEST;
        gc.insets = new Insets(2, 2, 2, 2);
        gc.gridx = 0;
        gc.gridy = 5;
        gc.weightx = 0;
        gc.weighty = 0;
        gc.gridwidth = 1;
 	    gc.fill = GridBagConstraints.NONE;
        grp1panel.add(compilerOptionsLabel, gc);
        gc.anchor = GridBagConstraints.NORTHWEST;
        gc.insets = new Insets(2, 2, 2, 2);
        gc.gridx = 1;
        gc.gridy = 5;
        // The last field also takes all extra height, which keeps the rows above it packed at the
        // top.
        gc.weightx = 1;
        gc.weighty = 1;
 	    gc.fill = GridBagConstraints.HORIZONTAL;
        grp1panel.add(this.compilerOptionsField, gc);

        GridBagConstraints gc2 = new GridBagConstraints();
        gc2.insets = new Insets(5, 5, 7, 5);
        gc2.gridx = 0;
        gc2.gridy = 0;
        gc2.weightx = 1;
        gc2.weighty = 1;
        gc2.fill = GridBagConstraints.BOTH;
        // The option panel fills the space above the button row, and the button row gets no extra
        // height.
        getContentPane().add(grp1panel, gc2);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        // The glue pushes OK and Cancel to the right edge.
        buttonPanel.add(Box.createHorizontalGlue());

        ThemedButton okButton = new ThemedButton("OK");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                // Settings are saved before the dialog is hidden, so confirmed is already set when
                // showDialog reads it.
                saveToSettings();
                setVisible(false);
            }
        });
        buttonPanel.add(okButton);
        buttonPanel.add(Box.createHorizontalStrut(5));

        // Pressing Enter activates OK and so saves the settings.
        getRootPane().setDefaultButton(okButton);

        ThemedButton cancelButton = new ThemedButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                // Cancel only hides the dialog. The next showDialog clones the config again, so
                // the edited copy is dropped.
                setVisible(false);
            }
        });
        buttonPanel.add(cancelButton);

        buttonPanel.setBorder(BorderUtil.compoundBorder(new SeparatorBorder(),
                    new EmptyBorder(7, 5, 5, 5)));

        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

        gc2.insets = new Insets(0, 5, 0, 5);
        gc2.gridx = 0;
        gc2.gridy = 1;
        gc2.weightx = 1;
        gc2.weighty = 0;
        gc2.fill = GridBagConstraints.HORIZONTAL;
        getContentPane().add(buttonPanel, gc2);

        // Closing the window disposes it without saving, and the empty windowClosing handler adds
        // nothing to that.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e)
            {
            }

            // Focus goes to OK each time the dialog becomes active.
            public void windowActivated(WindowEvent e)
            {
                okButton.requestFocus();
            }

            public void windowOpened(WindowEvent e)
            {
            }
        });
	}

    public boolean showDialog()
    {
        /* clone the internal project settings */
        this.settings = (AntTaskEntry)ownerFrame.getApplication().
            getClasspathManager().getConfig().clone();
        // The fields are filled from the clone, so a cancelled edit leaves the live config
        // unchanged.
        loadFromSettings();
        pack();
        setLocationRelativeTo(ownerFrame);
        // confirmed is read right after show(), so this relies on show() blocking until OK or
        // Cancel hides the dialog.
        show();

        return this.confirmed;
    }

    public void loadFromSettings()
    {
        this.compilerOptionsField.setText(this.settings.otherOptions);
        this.heapSizeField.setText(this.settings.maximumHeapSize);
        this.showWarningsCheck.setSelected(this.settings.showCompilerWarnings);
        this.deprecationCheck.setSelected(this.settings.showDeprecationWarnings);
        this.debugCheck.setSelected(this.settings.generateDebugInfo);

        // A null destination is shown as an empty field, and saveToSettings turns an empty field
        // back into null.
        if (this.settings.javacDestinationDirectory == null) {
            this.destinationField.setText("");
        } else {
            // Looks the stored reference up through the classpath manager, so that a known folder
            // can show its qualified name.
            NamedNode sel = ownerFrame.getApplication().getClasspathManager().
                findEntry(this.settings.javacDestinationDirectory);

            // Shows the qualified name only for a container that is found and is a folder. Otherwise it
            // shows the stored reference's path.
            if (sel != null && sel.isFolder())
                this.destinationField.setText(sel.getQualifiedName());
            else
                this.destinationField.setText(this.settings.javacDestinationDirectory.getAbsolutePath());
        }
    }

    public void saveToSettings()
    {
        // The heap size and the extra options are stored as text exactly as typed, with no
        // parsing.
        this.settings.otherOptions = this.compilerOptionsField.getText();
        this.settings.maximumHeapSize = this.heapSizeField.getText();
        this.settings.showCompilerWarnings = this.showWarningsCheck.isSelected();
        this.settings.showDeprecationWarnings = this.deprecationCheck.isSelected();
        this.settings.generateDebugInfo = this.debugCheck.isSelected();

        ClasspathManager classpathMgr = ownerFrame.getApplication().getClasspathManager();

        // An empty field clears the destination. Any other text becomes a reference built by
        // makeRef from that text.
        if (this.destinationField.getText().equals("")) {
            this.settings.javacDestinationDirectory = null;
        } else {
            this.settings.javacDestinationDirectory = classpathMgr.makeRef(
                this.destinationField.getText());
        }

        // The finally block makes sure endUndo runs even when replaceProject throws, and in that
        // case confirmed is not set.
        ownerFrame.getApplication().getHistory().beginUndo();
        try {
            /* put the new settings */
            ownerFrame.getProjectManager().replaceProject((AntTaskEntry)this.settings.
                clone());
        } finally {
            ownerFrame.getApplication().getHistory().endUndo();
        }

        this.confirmed = true;
    }
}
