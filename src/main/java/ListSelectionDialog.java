/*
 * Shows a modal list of names and returns the index the user picked, or -1. The constructor lays
 * out a scrolling list above OK and Cancel buttons. showDialog packs and centres the dialog, then
 * blocks in show() until a handler hides it, and finally reads the result. The cancelled flag is
 * set to true at each showDialog and cleared only by OK or a double-click on a row, so Cancel or
 * closing the window yields -1. The dialog is pushed on the WheelScrollDispatcher while it is
 * open.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ListSelectionDialog extends ThemedDialog {
    private StringListView list;
    private boolean cancelled;

    public static StringListView getList(ListSelectionDialog lsc) {
        return lsc.list;
    }

    public static void setCancelled(ListSelectionDialog lsc, boolean cancelled) {
        lsc.cancelled = cancelled;
    }

    public ListSelectionDialog(JFrame owner, String title, String[] names) {
        super(owner, title, true);
        getContentPane().setLayout(new GridBagLayout());
        list = new StringListView(names);
        list.setSelectedIndex(0);

        ViewportScrollPane scroller = new ViewportScrollPane(list);

        final ThemedButton okBtn = new ThemedButton("OK");
        ThemedButton cancelBtn = new ThemedButton("Cancel");

        getContentPane().setLayout(new GridBagLayout());

        GridBagConstraints gridbagConstraints78 = new GridBagConstraints();
        // Row 0: the list spans both columns and takes all extra height and width.
        gridbagConstraints78.gridx = 0;
        gridbagConstraints78.gridy = 0;
        gridbagConstraints78.gridwidth = 2;
        gridbagConstraints78.fill = GridBagConstraints.BOTH;
        gridbagConstraints78.weightx = 2.0;
        gridbagConstraints78.weighty = 1.0;
        gridbagConstraints78.insets = new Insets(5, 5, 10, 5);
        getContentPane().add(scroller, gridbagConstraints78);

        gridbagConstraints78 = new GridBagConstraints();
        // Row 1: OK is anchored right in column 0 and Cancel left in column 1. Equal weights put
        // the pair on either side of the middle.
        gridbagConstraints78.gridx = 0;
        gridbagConstraints78.gridy = 1;
        gridbagConstraints78.gridwidth = 1;
        gridbagConstraints78.fill = GridBagConstraints.NONE;
        gridbagConstraints78.anchor = GridBagConstraints.EAST;
        gridbagConstraints78.weightx = 1.0;
        gridbagConstraints78.weighty = 0;
        gridbagConstraints78.insets = new Insets(0, 0, 5, 5);
        getContentPane().add(okBtn, gridbagConstraints78);
        // Enter presses OK.
        getRootPane().setDefaultButton(okBtn);

        gridbagConstraints78 = new GridBagConstraints();
        gridbagConstraints78.gridx = 1;
        gridbagConstraints78.gridy = 1;
        gridbagConstraints78.gridwidth = 1;
        gridbagConstraints78.fill = GridBagConstraints.NONE;
        gridbagConstraints78.anchor = GridBagConstraints.WEST;
        gridbagConstraints78.weightx = 1.0;
        gridbagConstraints78.weighty = 0;
        gridbagConstraints78.insets = new Insets(0, 5, 5, 0);
        getContentPane().add(cancelBtn, gridbagConstraints78);

        list.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                private final ListSelectionDialog dialog;
                private final ThemedButton okButton;
                {
                    dialog = ListSelectionDialog.this;
                    okButton = okBtn;
                }
                public void valueChanged(ListSelectionEvent e) {
                    // OK is enabled only while some row is selected.
                    okButton.setEnabled(list.getSelectedIndex() != -1);
                }
            });

        list.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2) {
                        // locationToIndex gives -1 when there is no row to map the point to, and
                        // then the double-click is ignored.
                        int rowIndex = list.locationToIndex(e.getPoint());

                        if (rowIndex != -1) {
                            cancelled = false;
                            list.setSelectedIndex(rowIndex);
                            ListSelectionDialog.this.hide();
                        }
                    }
                }
            });

        okBtn.addActionListener(new ActionListener() {
                private final ListSelectionDialog dialog;
                {
                    dialog = ListSelectionDialog.this;
                }
                public void actionPerformed(ActionEvent e) {
                    cancelled = false;
                    dialog.hide();
                }
            });

        cancelBtn.addActionListener(new ActionListener() {
                private final ListSelectionDialog dialog;
                {
                    dialog = ListSelectionDialog.this;
                }
                public void actionPerformed(ActionEvent e) {
                    // Clears the selection and leaves cancelled at true from showDialog, so the
                    // result is -1.
                    list.clearSelection();
                    dialog.hide();
                }
            });
    }

    public int showDialog(JComponent parent) {
        // Assume cancellation until OK or a double-click clears the flag.
        cancelled = true;
        pack();
        setLocationRelativeTo(parent);
        WheelScrollDispatcher.getInstance().pushContainer(this);
        // The dialog is modal, so this returns only after a handler hides it.
        super.show();
        // Paired with the push above, and runs once the dialog is closed.
        WheelScrollDispatcher.getInstance().popContainer();

        if (cancelled) {
            return -1;
        } else {
            // OK is disabled without a selection, so this is normally a real row index.
            return list.getSelectedIndex();
        }
    }
}
