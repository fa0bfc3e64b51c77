/*
 * Shows analysis problems in a read-only, word-wrapping text area under a fixed heading, with a
 * button that hides the given dialog and hands the text to the context's output log. setMessage
 * stores the text both in the area and in a field, and the button sends the field.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

public class ProblemsPanel extends NamedComponent
{
    private CustomTextArea messageArea;
    private String message;

    public static String getMessage(ProblemsPanel panel)
    {
        return panel.message;
    }

    public String getDisplayName()
    {
        return "Problems";
    }

    public ProblemsPanel(final AppContext context, final JDialog dialog)
    {
        setLayout(new GridBagLayout());
        // The empty overrides and the false traversal flag stop the area from taking focus on
        // request or by tab traversal.
        messageArea = new CustomTextArea() {

            public void requestFocus()
            {
            }

            public void grabFocus()
            {
            }

            public boolean isFocusTraversable()
            {
                return false;
            }

        };
        messageArea.setLineWrap(true);
        messageArea.setWrapStyleWord(true);
        messageArea.setRequestFocusEnabled(false);
        messageArea.setEditable(false);
        ViewportScrollPane viewportScrollPane = new ViewportScrollPane(messageArea);
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0D;
        c.weighty = 0.0D;
        c.insets = new Insets(30, 60, 0, 30);
        // Anchor 18 is GridBagConstraints.NORTHWEST and fill 0 is NONE; the one constraints object
        // is reused for the next rows, so only fields set again change.
        c.anchor = 18;
        c.fill = 0;
        add(new NonFocusableLabel("Some problems have been identified during the analysis:"), c);
        c.gridx = 0;
        c.gridy = 1;
        c.weightx = 1.0D;
        c.weighty = 1.0D;
        c.insets = new Insets(5, 60, 0, 30);
        // Fill 1 is BOTH with weighty 1, so the scroll pane takes all spare height.
        c.fill = 1;
        add(viewportScrollPane, c);
        ThemedButton transferLog = new ThemedButton("Transfer to Output Window");
        transferLog.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e)
            {
                dialog.setVisible(false);
                // Sends whatever setMessage stored last, null if it was never called.
                context.getOutputLog().transfer(ProblemsPanel.getMessage(ProblemsPanel.this));
            }

        });
        c.gridx = 0;
        c.gridy = 2;
        c.weightx = 1.0D;
        c.weighty = 0.0D;
        c.insets = new Insets(10, 60, 30, 30);
        // Anchor 13 is EAST, putting the button at the right.
        c.anchor = 13;
        c.fill = 0;
        add(transferLog, c);
    }

    public void setMessage(String message)
    {
        this.message = message;
        messageArea.setText(message);
    }
}
