/*
 * Dialog that shows license terms chosen by the current license kind, and outside view-only mode
 * makes the user accept them or end the program. The constructor fills one GridBagLayout column in
 * order: the title at row 0, the intro text at row 3 (only when acceptance is asked for), the
 * scrollable license text at row 4, and the buttons at row 5. Accept or OK only hides the dialog,
 * while Reject, or closing the window when not view-only, calls System.exit(0). show() gives the
 * dialog a fixed 600x500 size centered on screen and registers it with the wheel scroll dispatcher
 * while it is shown.
 */
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.Locale;

import javax.swing.JPanel;
import javax.swing.JRootPane;

public class LicenseDialog extends ThemedDialog
{
    private ThemedButton acceptButton;
    private ThemedButton rejectButton;
    private ViewportScrollPane licenseScrollPane;

    public LicenseDialog(AppContext ctx, boolean viewOnly)
    {
        super(ctx, "License agreement", true);

        // With custom decoration the native frame is removed and the root pane draws a plain
        // dialog border instead.
        if(ctx.isCustomDecorated())
        {
            setUndecorated(true);
            getRootPane().setWindowDecorationStyle(JRootPane.PLAIN_DIALOG);
        }

        getContentPane().setLayout(new GridBagLayout());

        boolean linux = System.getProperty("os.name").toUpperCase(Locale.US).indexOf("LINUX") != -1;

        getContentPane().setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();

        NonFocusableLabel titleLabel = new NonFocusableLabel("Examplesoft CodeGuide " + ctx.getApplication().getVersion());
        titleLabel.setOpaque(false);
        titleLabel.setBorder(BorderUtil.emptyBorder(0, 0, 0, 0));
        c.insets = new Insets(5, 5, 5, 5);
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        getContentPane().add(titleLabel, c);

        License license = ctx.getApplication().getLicense();

        CustomTextArea licenseLabel = new CustomTextArea
        (
            "Please read the following license agreement carefully. " +
            "By using this software you agree to become " +
            "bound by the terms of this agreement."
        )
        {
            public boolean isFocusTraversable()
            {
                return(false);
            }
        };
        licenseLabel.setEditable(false);
        licenseLabel.setOpaque(false);
        licenseLabel.setBorder(BorderUtil.emptyBorder(0, 0, 0, 0));
        licenseLabel.setLineWrap(true);
        licenseLabel.setWrapStyleWord(true);
        c.insets = new Insets(5, 5, 5, 0);
        c.gridx = 0;
        // Rows 1 and 2 hold nothing, and GridBagLayout gives empty rows no height, so row 3 sits
        // directly below the title.
        c.gridy = 3;
        c.weightx = 1.0;
        c.weighty = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        // The prompt to accept is only shown when the user must accept.
        if(!viewOnly)
            getContentPane().add(licenseLabel, c);

        // Stays empty if a ClassNotFoundException or IOException is thrown below, leaving the
        // license area blank.
        String text = "";

        try
        {
            // Resource names are resolved relative to the CodeGuide class, which is in the default
            // package, so the LICENSE files are looked up at the classpath root.
            Class cls = Class.forName("CodeGuide");

            // No license or an educational one shows the educational terms
            if(license == null || license.isEducational())
            {
                InputStreamReader isr = new InputStreamReader(cls.getResource("LICENSE.EDUCATIONAL").openStream());
                StringWriter sw = new StringWriter();

                StreamUtil.copy(isr, sw);

                text = sw.toString();
            }
            else
            if(license.isTrial())
            {
                InputStreamReader isr = new InputStreamReader(cls.getResource("LICENSE.TRIAL").openStream());
                StringWriter sw = new StringWriter();

                StreamUtil.copy(isr, sw);

                text = sw.toString();
            }
            else
            {
                InputStreamReader isr = new InputStreamReader(cls.getResource("LICENSE.FULL").openStream());
                StringWriter sw = new StringWriter();

                StreamUtil.copy(isr, sw);

                text = sw.toString();
            }
        }
        catch(ClassNotFoundException ex)
        {
        }
        catch(IOException ex)
        {
        }

        CustomTextArea licenseText = new CustomTextArea()
        {
            public boolean isFocusTraversable()
            {
                return(false);
            }
        };
        licenseText.setEditable(false);
        licenseText.setText(text);
        licenseText.setLineWrap(true);
        licenseText.setWrapStyleWord(true);
        licenseText.setFont(new Font("SansSerif", Font.PLAIN, 12));
        licenseScrollPane = new ViewportScrollPane(licenseText);
        c.insets = new Insets(0, 5, 5, 5);
        c.gridx = 0;
        c.gridy = 4;
        c.weightx = 1.0;
        // This row alone has a vertical weight, so all extra height on resize goes to the license
        // text.
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        getContentPane().add(licenseScrollPane, c);

        JPanel buttonPanel = new JPanel();

        // In view-only mode the same button is labelled OK, but its action below is identical: it
        // hides the dialog.
        if(viewOnly)
            acceptButton = new ThemedButton("OK");
        else
            acceptButton = new ThemedButton("Accept");
        buttonPanel.add(acceptButton);
        // Pressing Enter triggers the accept or OK button.
        getRootPane().setDefaultButton(acceptButton);
        // The reject button is always created and given a listener, but it only appears in the
        // panel when acceptance is required.
        rejectButton = new ThemedButton("Reject");
        if(!viewOnly)
            buttonPanel.add(rejectButton, c);

        c.insets = new Insets(0, 0, 0, 0);
        c.gridx = 0;
        c.gridy = 5;
        c.weightx = 1.0;
        c.weighty = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        getContentPane().add(buttonPanel, c);

        acceptButton.addActionListener
        (
            new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Accepting only hides the dialog; nothing about the choice is stored here.
                    LicenseDialog.this.setVisible(false);
                }
            }
        );

        rejectButton.addActionListener
        (
            new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Rejecting ends the whole JVM with status 0.
                    System.exit(0);
                }
            }
        );

        addWindowListener
        (
            new WindowAdapter()
            {
                public void windowClosing(WindowEvent evt)
                {
                    // Closing from the window frame counts as rejection unless the dialog is only
                    // for viewing.
                    if(viewOnly)
                    {
                        setVisible(false);
                    }
                    else
                        System.exit(0);
                }
            }
        );

        // With DO_NOTHING_ON_CLOSE the window listener above alone decides what closing does,
        // which here means exiting.
        if(viewOnly)
            setDefaultCloseOperation(HIDE_ON_CLOSE);
        else
            setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    }

    /**
     * pack() lays out the components first, then setBounds replaces the packed size with a fixed
     * one; on a 1920x1080 screen the dialog lands at x = (1920-600)/2 = 660, y = (1080-500)/2 =
     * 290.
     */
    public void show()
    {
        pack();
        Dimension d = getToolkit().getScreenSize();
        Dimension d2 = new Dimension(600, 500);
        setBounds((d.width - d2.width) / 2, (d.height - d2.height) / 2, d2.width, d2.height);
        // The dialog is pushed before super.show() and popped after it returns, so it stays
        // registered for as long as that call runs.
        WheelScrollDispatcher.getInstance().pushContainer(this);
        super.show();
        WheelScrollDispatcher.getInstance().popContainer();
    }
}
