/*
 * Lets the user pick one clipboard-history entry to paste through a modal dialog. chooseText adds
 * the current clipboard to the history, loads the entries into a single-selection list, preselects
 * the last one, and blocks while the dialog is visible. OK stores the selected entry in
 * selectedText, while Cancel or closing the window leaves it null. An empty history shows a
 * message and returns null without opening the dialog.
 */
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

public class PasteDialog extends ThemedDialog {
    private AppContext owner;
    private String selectedText;
    private StringListView pasteList;

    public static void setSelectedText(PasteDialog lsc, String text) {
        lsc.selectedText = text;
    }

    public static StringListView getPasteList(PasteDialog lsc) {
        return lsc.pasteList;
    }

    public PasteDialog(AppContext context) {
        super(context, "Paste...", true);

        owner = context;

        // With custom decoration, the native frame is dropped and the root pane draws a plain
        // dialog border.
        if (owner.isCustomDecorated()) {
            this.setUndecorated(true);
            this.getRootPane().setWindowDecorationStyle(JRootPane.PLAIN_DIALOG);
        }

        ((JComponent) this.getContentPane()).setDoubleBuffered(false);
        // Double buffering is turned off on the content pane, root pane, list and scroll pane.
        this.getRootPane().setDoubleBuffered(false);
        getContentPane().setLayout(new GridBagLayout());

        final GridBagConstraints constraints = new GridBagConstraints();

        pasteList = new StringListView();

        final DefaultListSelectionModel model = new DefaultListSelectionModel();
        // Single selection means OK yields at most one entry.
        model.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        pasteList.setSelectionModel(model);
        pasteList.setDoubleBuffered(false);
        // A prototype value sizes every cell from this one string instead of measuring each item.
        pasteList.setPrototypeCellValue("This is long string long enough for identifying what to paste");

        ViewportScrollPane scrollPane = null;
        scrollPane = new ViewportScrollPane(pasteList);
        scrollPane.setDoubleBuffered(false);

        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.gridx = 0;
        // The list goes in row 1 and the buttons in row 3. GridBag gives the unused rows no space.
        constraints.gridy = 1;
        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.fill = GridBagConstraints.BOTH;
        getContentPane().add(scrollPane, constraints);

        final JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout());

        ThemedButton okButton = null;
        okButton = new ThemedButton("OK");
        buttonPanel.add(okButton);
        this.getRootPane().setDefaultButton(okButton);

        okButton.addActionListener(new ActionListener() {
                private final PasteDialog dialog;
                {
                    dialog = PasteDialog.this;
                }
                public void actionPerformed(ActionEvent e) {
                    // getSelectedValue is null when nothing is selected, and then chooseText
                    // returns null.
                    setSelectedText(dialog,
                                    (String) getPasteList(dialog)
                                    .getSelectedValue());
                    dialog.setVisible(false);
                }
            });

        // Only hides the dialog; selectedText keeps the null set by chooseText.
        final ActionListener closeAction = new ActionListener() {
                private final PasteDialog dialog;
                {
                    dialog = PasteDialog.this;
                }
                public void actionPerformed(ActionEvent e) {
                    dialog.setVisible(false);
                }
            };

        this.getRootPane().setDefaultButton(okButton);

        ThemedButton cancelButton = null;
        cancelButton = new ThemedButton("Cancel");
        cancelButton.addActionListener(closeAction);
        buttonPanel.add(cancelButton);

        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.gridx = 0;
        constraints.gridy = 3;
        constraints.weightx = 1;
        constraints.weighty = 0;
        constraints.fill = GridBagConstraints.BOTH;
        getContentPane().add(buttonPanel, constraints);
        // Closing the window hides it rather than disposing it, so the same dialog can be shown
        // again.
        this.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
    }

    public String chooseText() {
        // Cleared first so that a cancelled run does not return the previous pick.
        selectedText = null;
        // Recording first makes the current clipboard content part of the list shown.
        ClipboardHistory.getInstance().recordCurrentClipboard();

        List items = ClipboardHistory.getInstance().getHistory();

        if (items.size() == 0) {
            owner.getMessages().showClipboardEmpty();

            return null;
        }

        pasteList.setItems(items);
        pasteList.setSelectedIndex(items.size() - 1);
        pack();
        // The fixed 400x400 size replaces whatever size pack computed.
        this.setSize(new Dimension(400, 400));
        setLocationRelativeTo(owner);
        // Blocks until OK, Cancel or the window close hides the dialog.
        setVisible(true);

        return selectedText;
    }
}
