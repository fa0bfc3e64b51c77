/*
 * Dialog that asks whether a serial number is bound to the current user or to the local machine.
 * Every way of leaving it stores a result through setResult and then hides the dialog. Once it is
 * hidden, getResult gives 1 for the user option, 2 for the machine option, and 0 when Cancel,
 * Escape or closing the window ended it.
 */
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class SerialDialog extends ThemedDialog{
    /**
     * Stays 0 unless OK is pressed.
     */
    private int result = 0;

    /**
     * Static setter through which the anonymous listeners below store the outcome.
     */
    public static void setResult(SerialDialog dialog, int result){
        dialog.result = result;
    }

    public SerialDialog(final AppContext appContext) {
        super(appContext, "Save serial number", true);
        ((JComponent)getContentPane()).registerKeyboardAction(new ActionListener(){
            private final SerialDialog dialog = SerialDialog.this;

            public void actionPerformed(ActionEvent e) {
                setResult(dialog, 0);
                setVisible(false);
            }
        },
        KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true),
        JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // The group keeps exactly one option selected, and the user option starts selected.
        ButtonGroup group = new ButtonGroup();
        final ThemedRadioButton userSerial = new ThemedRadioButton("Bind this serial number to the current user");
        final ThemedRadioButton localSerial = new ThemedRadioButton("Bind this serial number to the local machine");
        group.add(userSerial);
        group.add(localSerial);
        userSerial.setSelected(true);
      
        final ActionListener cancelAction = new ActionListener(){
            private final SerialDialog dialog = SerialDialog.this;

            public void actionPerformed(ActionEvent e) {
                setResult(dialog, 0);
                setVisible(false);
            }
        };
        final ActionListener okAction = 
            new ActionListener(){
                private final SerialDialog dialog = SerialDialog.this;
                // Only the machine option is checked; since the group keeps one option on,
                // anything else means the user option.
                private final ThemedRadioButton machineOption = localSerial;

                public void actionPerformed(ActionEvent e) {
                    if (machineOption.isSelected())
                        setResult(dialog, 2);
                    else
                        setResult(dialog, 1);
                    setVisible(false);
                }
        };
        JPanel serialPanel = new JPanel();
        serialPanel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        JPanel optionPanel = new JPanel();
        optionPanel.setLayout(new GridBagLayout());
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 0;
        c.insets.left = 3;
        c.fill = 0;
        // Anchor 17 is GridBagConstraints.WEST and fill 0 is NONE, so the button keeps its size
        // and sits at the left.
        c.anchor = 17;
        optionPanel.add(userSerial, c);
        c.gridx = 0;
        c.gridy = 1;
        c.weightx = 1;
        // The second row takes the spare height with anchor 18, NORTHWEST, so both options stay
        // together at the top.
        c.weighty = 1;
        c.insets.left = 3;
        c.fill = 0;
        c.anchor = 18;
        optionPanel.add(localSerial, c);
        // c is reused, so fields not set again, such as insets.left, carry over; fill 1 is BOTH,
        // so the option panel stretches over the dialog's centre.
        c.gridx = 0;
        c.gridy = 1;
        c.weightx = 1;
        c.weighty = 1;
        c.insets.left = 10;
        c.insets.right = 10;
        c.fill = 1;
        c.anchor = 18;
        serialPanel.add(optionPanel, c);
        JPanel buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new FlowLayout());
        final ThemedButton okButton = new ThemedButton("OK");
        buttonsPanel.add(okButton);
        okButton.addActionListener(okAction);
        ThemedButton cancelButton = new ThemedButton("Cancel");
        cancelButton.addActionListener(cancelAction);
        buttonsPanel.add(cancelButton);
        // Closing the window counts as a cancel, and the first activation puts focus on OK.
        addWindowListener(new WindowAdapter(){
            public boolean focusRequested;

            {
                focusRequested = false;
            }

            public void windowClosing(WindowEvent e) {
               // The cancel listener ignores its event, so null is passed.
               cancelAction.actionPerformed(null);
            }

            public void windowActivated(WindowEvent we) {
                // focusRequested limits this to the first activation, so a later reactivation
                // leaves focus where the user put it.
                if (!focusRequested) {
                    okButton.requestFocus();
                    focusRequested = true;
                } 
            }
         }
        );
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(serialPanel, "Center");
        getContentPane().add(buttonsPanel, "South");
    }

    public int getResult(){
        return result;
    }
}
