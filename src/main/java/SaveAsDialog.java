/*
 * A "Save as" dialog that asks for a file name and a folder, then creates that file through the
 * application's file tree. prompt fills both fields from an existing entry, sizes the dialog from
 * the screen and the tree font, shows it, disposes it and returns result. The Save button is
 * enabled only while both fields are non-empty; Save builds the full path, asks the file tree to
 * create the file, reports an error when nothing came back, and hides the dialog. Cancel only
 * hides it, so prompt then returns null.
 */
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class SaveAsDialog extends ThemedDialog
{
    private AppContext owner;
    private CopyCutTextField directoryField;
    private CopyCutTextField nameField;
    private ThemedButton saveButton;
    private ThemedButton cancelButton;
    /**
     * Set by the Save handler and cleared by each prompt call; null means no file was created.
     */
    private AbstractFileEntry result;

    public SaveAsDialog(AppContext owner)
    {
        super(owner, "Save as...", true);

        this.owner = owner;

        this.getContentPane().setLayout(new GridBagLayout());
        GridBagConstraints gridBagConstraints = new GridBagConstraints();

        // Rows run top to bottom: name label, name field, folder label, folder field with the Set
        // button beside it, an empty filler panel, and the button row.
        gridBagConstraints.insets = new Insets(10,30,0,30);
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        this.getContentPane().add(
            new NonFocusableLabel("Please enter the new name of the file:"),
            gridBagConstraints);

        this.nameField = new CopyCutTextField();
        this.nameField.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
        // One listener serves both fields, so an edit in either re-checks whether Save is enabled.
        DocumentListener documentListener = new DocumentListener() {
            public void changedUpdate(DocumentEvent documentEvent)
            {
                SaveAsDialog.this.updateSaveButton();
            }
            public void insertUpdate(DocumentEvent documentEvent)
            {
                SaveAsDialog.this.updateSaveButton();
            }
            public void removeUpdate(DocumentEvent documentEvent)
            {
                SaveAsDialog.this.updateSaveButton();
            }
        };
        this.nameField.getDocument().addDocumentListener(documentListener);
        gridBagConstraints.insets = new Insets(5,30,0,30);
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        this.getContentPane().add(nameField,gridBagConstraints);

        gridBagConstraints.insets = new Insets(10,30,0,30);
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        this.getContentPane().add(
            new NonFocusableLabel("Please select the directory where the file will be stored:"),
            gridBagConstraints);

        this.directoryField = new CopyCutTextField();
        this.directoryField.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
        this.directoryField.getDocument().addDocumentListener(documentListener);
        // No right inset, so the Set button in the next column sits close to the field.
        gridBagConstraints.insets = new Insets(5,30,0,0);
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 0;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        this.getContentPane().add(this.directoryField, gridBagConstraints);

        ThemedButton setButton = new ThemedButton("Set...");
        setButton.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent actionEvent)
            {
                NamedNode[] nodes = owner.getFileChooser().choose("Choose directory",
                    2, null);
                // Only the first chosen node is used, and a trailing separator is added to match
                // the form prompt puts in the field.
                if (nodes != null)
                {
                    String scriptPath = nodes[0].getQualifiedName();
                    if (!scriptPath.endsWith(File.separator))
                        scriptPath += File.separator;
                    SaveAsDialog.this.directoryField.setText(scriptPath);
                }
            }
        });
        gridBagConstraints.insets = new Insets(5,5,0,30);
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.weightx = 0;
        gridBagConstraints.weighty = 0;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        this.getContentPane().add(setButton, gridBagConstraints);

        gridBagConstraints.insets = new Insets(0,0,0,0);
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.weightx = 1;
        // The filler panel alone has vertical weight, so it takes any extra height and keeps the
        // rows above packed at the top.
        gridBagConstraints.weighty = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        this.getContentPane().add( new JPanel(), gridBagConstraints);

        JPanel saveAndCancelPanel = new JPanel();
        saveAndCancelPanel.setLayout(new GridBagLayout());

        this.saveButton = new ThemedButton("Save");

        this.saveButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent i_AppEvent)
            {
                try
                {
                    // Any of the four exceptions leaves result null, and so does a null from
                    // createFile; both show the same error box.
                    result = owner.getApplication().getFileTree().createFile(
                                    SaveAsDialog.this.getFullPath());
                }
                catch(IOException ex) {}
                catch(ReportException ex) {}
                catch(ParseFailure ex) {}
                catch(AnalysisException ex) {}

                if (result == null)
                    JOptionPane.showMessageDialog(
                        owner,
                        "An error occured saving the file!",
                        "I/O Error",
                        JOptionPane.ERROR_MESSAGE);
                // The dialog hides after a failed save too, so prompt then returns null.
                SaveAsDialog.this.setVisible(false);
            }
        });
        saveAndCancelPanel.add(saveButton,
            new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
                                   GridBagConstraints.NONE, new Insets(10,5,0,5), 0, 0));
        // As the root pane's default button, Save is triggered by Enter in either field.
        this.getRootPane().setDefaultButton(saveButton);

        this.cancelButton = new ThemedButton("Cancel");
        this.cancelButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent i_AppEvent)
                {
                    SaveAsDialog.this.setVisible(false);
                }
            });
        saveAndCancelPanel.setBorder(new SeparatorBorder());
        saveAndCancelPanel.add(this.cancelButton,
            new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                                   GridBagConstraints.NONE, new Insets(10,5,0,5), 0, 0));
        gridBagConstraints.insets = new Insets(20,5,5,5);
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.weightx = 0;
        gridBagConstraints.weighty = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        this.getContentPane().add(saveAndCancelPanel,gridBagConstraints);

        this.getRootPane().setDefaultButton(saveButton);
    }

    public AbstractFileEntry prompt(AbstractFileEntry entry)
    {
        // The entry must have a parent; its folder path gets a trailing separator.
        String currentDir = entry.getParent().getQualifiedName();
        if (!currentDir.endsWith(File.separator))
            currentDir += File.separator;
        String fileName = entry.getName();
        this.nameField.setText(fileName);

        this.directoryField.setText(currentDir);
        // Sets Save's state from the prefilled fields before the dialog appears.
        this.updateSaveButton();
        // Cleared so that a file from an earlier call is not returned again.
        this.result = null;

        this.pack();
        // Width is half the screen but at most 500*fontSize/12 and never under 500; height is 30%
        // of the screen, at most 200*fontSize/12 and never under 200. On 1920x1080 with font 12
        // this gives 500x200; with font 18 it gives 750x300.
        Dimension size = getToolkit().getScreenSize();
        int pct50 = (int)((size.width)*0.5);
        int pct30 = (int)((size.height)*0.3);
        int W0 = 500;
        int H0 = 200;
        int fontSize = UIManager.getFont("Tree.font").getSize();
        int pct_50 = W0*fontSize/12;
        int pct_30 = H0*fontSize/12;
        pct50 = Math.max(W0, Math.min(pct50, pct_50));
        pct30 = Math.max(H0, Math.min(pct30, pct_30));
        this.setSize(new Dimension(pct50, pct30));

        this.setLocationRelativeTo(owner);
        super.show();
        // Released once show returns, which is after Save or Cancel hides the dialog.
        this.dispose();
        return result;
    }

    public String getFullPath()
    {
        // Both fields are trimmed and a separator is added when missing, so " /tmp" and "a.txt "
        // give "/tmp/a.txt".
        String nameValue = nameField.getText().trim();
        String pathValue = directoryField.getText().trim();
        if (!pathValue.endsWith(File.separator))
            pathValue += File.separator;

        return pathValue + nameValue;
    }

    public boolean isInputValid()
    {
        // Compares the untrimmed text with "", so any character, a space included, counts as
        // input.
        String nameValue = nameField.getText();
        String pathValue = directoryField.getText();
        return (!"".equals(nameValue) && !"".equals(pathValue));
    }

    private void updateSaveButton()
    {
        this.saveButton.setEnabled(this.isInputValid());
    }
}
