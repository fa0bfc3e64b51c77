/*
 * Builds a dialog showing version details, clickable web labels and a serial-number field with OK
 * and Cancel buttons, stacked in one GridBagLayout column that reuses a single constraints object.
 * Escape, Cancel and closing the window each finish the license and hide the dialog. Editing the
 * field sets the valid flag and enables OK only for a serial the license accepts; OK then confirms
 * through a SerialDialog before registering. show centers the dialog and uses a static flag to
 * ignore calls while one is showing.
 */
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class SerialDialog2 extends ThemedDialog
{
    /**
     * Set to true on the first edit to the serial field and never cleared here; OK uses it to tell
     * an edited serial from the prefilled one.
     */
    private boolean valid;
    /**
     * Static, so the guard in show covers every instance of this dialog, not just one.
     */
    private static boolean dialogShowing;

    public SerialDialog2(AppContext appContext)
    {
        this(appContext, null);
    }

    /**
     * Static accessors let the anonymous listeners read and write the flag through their captured
     * dialog reference.
     */
    public static boolean getValid(SerialDialog2 dialog)
    {
        return dialog.valid;
    }

    public static void setValid(SerialDialog2 dialog, boolean valid)
    {
        dialog.valid = valid;
    }

    public SerialDialog2(final AppContext appContext, String runningOn)
    {
        super(appContext, new StringBuffer().append("CodeGuide ").append(appContext.getApplication().getVersion()).toString(), true);

        getContentPane().setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();

        ((JComponent) getContentPane()).registerKeyboardAction(new ActionListener() {
private final SerialDialog2 dialog;
{
    dialog = SerialDialog2.this;
}
            // Fires on release of Escape while focus is anywhere inside the content pane,
            // finishing the license and hiding the dialog just like Cancel.
            public void actionPerformed(ActionEvent event)
            {
                appContext.getApplication().getLicense().finish();
                dialog.setVisible(false);
            }
        },
        KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true),
        JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        constraints.insets = new Insets(2, 1, 5, 1);
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 0;
        constraints.weighty = 0;
        constraints.fill = GridBagConstraints.NONE;
        // Any exception while loading or adding the logo is swallowed, leaving row 0 empty and the
        // rest of the dialog intact.
        try
        {
            getContentPane().add(new ImageComponent(appContext.getComponentStyle().getLogo()), constraints);
        }
        catch (Exception e)
        {
        }

        // Each row resets insets, grid position, weights and fill on the shared constraints before
        // adding, because values from the previous row would otherwise carry over.
        constraints.insets = new Insets(5, 2, 0, 2);
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.weightx = 1;
        constraints.weighty = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        getContentPane().add(new NonFocusableLabel(new StringBuffer().append(new StringBuffer().append("Examplesoft CodeGuide ").append(appContext.getApplication().getVersion()).toString()).append(appContext.getApplication().getVersionSuffix()).toString()), constraints);

        constraints.insets = new Insets(5, 2, 0, 2);
        constraints.gridx = 0;
        constraints.gridy = 2;
        constraints.weightx = 1;
        constraints.weighty = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        getContentPane().add(new NonFocusableLabel("Copyright \u00a9 1998-2003 Examplesoft Inc."), constraints);

        constraints.insets = new Insets(5, 2, 0, 2);
        constraints.gridx = 0;
        constraints.gridy = 3;
        constraints.weightx = 1;
        constraints.weighty = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        getContentPane().add(new NonFocusableLabel("All rights reserved."), constraints);

        constraints.insets = new Insets(5, 2, 0, 2);
        constraints.gridx = 0;
        constraints.gridy = 4;
        constraints.weightx = 1;
        constraints.weighty = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        final NonFocusableLabel websiteLabel = new NonFocusableLabel("http://www.examplesoft.example");
        websiteLabel.setForeground(Color.blue);
        websiteLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Clicking the blue hand-cursor label opens the fixed address through the app context.
        websiteLabel.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e)
            {
                appContext.openUrl("http://www.examplesoft.example");
            }
        });
        getContentPane().add(websiteLabel, constraints);

        // The purchase row appears only when a purchase site is set; it sets anchor to CENTER,
        // which stays in effect for all later rows, and keeps fill HORIZONTAL from the row above.
        if (appContext.getApplication().getPurchaseSite() != null)
        {
            constraints.insets = new Insets(20, 2, 0, 2);
            constraints.gridx = 0;
            constraints.gridy = 5;
            constraints.weightx = 1;
            constraints.weighty = 0;
            constraints.anchor = GridBagConstraints.CENTER;
            JPanel copyrightPanel = new JPanel();
            copyrightPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
            copyrightPanel.add(new NonFocusableLabel("You can purchase CodeGuide at "));
            final NonFocusableLabel purchaseLabel = new NonFocusableLabel(appContext.getApplication().getPurchaseSite());
            copyrightPanel.add(purchaseLabel);
            purchaseLabel.setForeground(Color.blue);
            purchaseLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            purchaseLabel.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e)
                {
                    // The click opens the purchase URL, which may differ from the site text shown
                    // in the label.
                    appContext.openUrl(appContext.getApplication().getPurchaseUrl());
                }
            });
            getContentPane().add(copyrightPanel, constraints);
        }

        constraints.insets = new Insets(20, 2, 0, 2);
        constraints.gridx = 0;
        constraints.gridy = 6;
        constraints.weightx = 1;
        constraints.weighty = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        getContentPane().add(new NonFocusableLabel("Please enter a valid serial number:"), constraints);

        // Prefilled with the stored serial number and sized to 31 columns.
        final CopyCutTextField serialField = new CopyCutTextField();
        serialField.setColumns(31);
        serialField.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
        serialField.setText(appContext.getApplication().getLicense().getSerialNumber());
        constraints.insets = new Insets(5, 2, 0, 2);
        constraints.gridx = 0;
        constraints.gridy = 7;
        constraints.weightx = 0;
        constraints.weighty = 0;
        constraints.fill = GridBagConstraints.NONE;
        getContentPane().add(serialField, constraints);

        // Rows 8 and 9 appear only when another running instance was reported; otherwise
        // GridBagLayout gives the unused rows no height.
        if (runningOn != null)
        {
            constraints.insets = new Insets(10, 2, 0, 2);
            constraints.gridx = 0;
            constraints.gridy = 8;
            constraints.weightx = 0;
            constraints.weighty = 0;
            constraints.fill = GridBagConstraints.NONE;
            NonFocusableLabel label = new NonFocusableLabel();
            label.setText("There is another CodeGuide with this serial number running on:");
            getContentPane().add(label, constraints);

            constraints.insets = new Insets(5, 2, 15, 2);
            constraints.gridx = 0;
            constraints.gridy = 9;
            constraints.weightx = 0;
            constraints.weighty = 0;
            constraints.fill = GridBagConstraints.NONE;
            label = new NonFocusableLabel();
            label.setText(runningOn);
            getContentPane().add(label, constraints);
        }

        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.gridx = 0;
        constraints.gridy = 10;
        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.fill = GridBagConstraints.BOTH;
        // This filler is the only row with vertical weight, so extra height goes here and keeps
        // the buttons at the bottom.
        getContentPane().add(new JPanel(), constraints);

        constraints.insets = new Insets(10, 0, 0, 0);
        constraints.gridx = 0;
        constraints.gridy = 11;
        constraints.weightx = 1;
        constraints.weighty = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;

        JPanel buttonsPanel = new JPanel();
        getContentPane().add(buttonsPanel, constraints);

        final ThemedButton okButton = new ThemedButton("OK");
        buttonsPanel.add(okButton);
        ThemedButton cancelButton = new ThemedButton("Cancel");
        buttonsPanel.add(cancelButton);

        // Initially OK only needs non-empty text; after the first edit the document listener takes
        // over with the real serial check.
        okButton.setEnabled(!serialField.getText().equals(""));
        okButton.addActionListener(new ActionListener() {
private final SerialDialog2 dialog;
{
    dialog = SerialDialog2.this;
}
            public void actionPerformed(ActionEvent event)
            {
                try
                {
                    // An untouched field keeps the stored serial, so OK just finishes; an edited
                    // one must be confirmed through SerialDialog first.
                    if (getValid(dialog))
                    {
                        SerialDialog c = new SerialDialog(appContext);
                        c.pack();
                        c.setLocationRelativeTo(dialog);
                        c.show();
                        // A result of 0 leaves this dialog open; 1 registers with the flag true
                        // and any other nonzero result with false.
                        int result = c.getResult();
                        if (result != 0)
                        {
                            appContext.getApplication().getLicense().register(serialField.getText(), result == 1);
                            appContext.getApplication().getLicense().finish();
                            dialog.setVisible(false);
                        }
                    }
                    else
                    {
                        appContext.getApplication().getLicense().finish();
                        dialog.setVisible(false);
                    }
                }
                catch (IOException | ReportException e)
                {
                    // A failure while registering or finishing shows a license write error and
                    // leaves the dialog visible.
                    appContext.getMessages().showLicenseWriteError();
                }
            }
        });

        cancelButton.addActionListener(new ActionListener() {
            private final SerialDialog2 dialog;
            {
                dialog = SerialDialog2.this;
            }
            public void actionPerformed(ActionEvent event)
            {
                appContext.getApplication().getLicense().finish();
                dialog.setVisible(false);
            }
        });

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e)
            {
                // Closing through the window frame behaves like Cancel.
                appContext.getApplication().getLicense().finish();
                setVisible(false);
            }
        });

        serialField.getDocument().addDocumentListener(new DocumentListener() {
            private final SerialDialog2 dialog;
            {
                dialog = SerialDialog2.this;
            }
            public void insertUpdate(DocumentEvent e) { checkSerial(); }
            public void removeUpdate(DocumentEvent e) { checkSerial(); }
            public void changedUpdate(DocumentEvent e) { checkSerial(); }
            // Every insert, removal or attribute change rechecks the whole text, so the OK state
            // tracks the current serial.
            private void checkSerial()
            {
                setValid(dialog, true);
                okButton.setEnabled(appContext.getApplication().getLicense().isValidSerialNumber(serialField.getText()));
            }
        });
    }

    public void show()
    {
        // A repeated or nested call while a dialog is showing returns without doing anything.
        if (dialogShowing)
            return;

        dialogShowing = true;

        pack();
        Dimension screenSize = getToolkit().getScreenSize();
        Dimension size = getPreferredSize();
        // Centers on screen, then shifts 20 pixels right and down: a 400x300 dialog on a 1024x768
        // screen lands at 332, 254.
        setBounds((screenSize.width - size.width) / 2 + 20,
            (screenSize.height - size.height) / 2 + 20,
            size.width, size.height);
        super.show();

        // Cleared only after super.show() returns, so if that call blocks while the dialog is open
        // the guard lasts until it closes.
        dialogShowing = false;
    }
}
