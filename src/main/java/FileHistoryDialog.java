/*
 * Lists the saved versions of the file in the selected editor tab and restores a chosen one.
 * showHistory must run first: it sets fileName, synchronizes and checks the history, loads the
 * entries and shows the dialog. The Restore button then drives restoreSelected, which synchronizes
 * again, finds the chosen version again by its timestamp, restores it and reloads the list. The
 * entries field is shared by the list model, canRestore and restoreSelected, and every successful
 * load replaces it. Restore is enabled only while canRestore allows the selected row.
 */
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog to display the change history of a file and to restore the contents
 * of the file to a previous version.
 */
public class FileHistoryDialog extends ThemedDialog {
    /**
     * Application context used for editor tabs, history access, messages, checking state and the
     * window stack.
     */
    private AppContext owner;

    private StringListView historyList;
    private ViewportScrollPane scrollPane;
    private ThemedButton closeButton;
    private ActionListener closeAction;
    private ThemedButton restoreButton;
    /**
     * Current history list, read live by the list model; an index into it stays valid only until
     * the next loadEntries call.
     */
    private HistoryEntry[] entries;
    /**
     * Path of the file whose history is shown; set by showHistory and used by every later history
     * call.
     */
    private String fileName;

    /**
     * These static accessors give the anonymous listeners and the list model access to the fields.
     */
    public static ThemedButton getRestoreButton(FileHistoryDialog object) { return object.restoreButton; }
    public static HistoryEntry[] getEntries(FileHistoryDialog object) { return object.entries; }

    public FileHistoryDialog(AppContext context) {
        super(context, "File change history", true);
        this.owner = context;

        // With custom decoration the native frame is dropped, and the root pane draws a plain
        // dialog border instead.
        if (context.isCustomDecorated()) {
            setUndecorated(true);
            getRootPane().setWindowDecorationStyle(JRootPane.PLAIN_DIALOG);
        }

        ((JComponent)getContentPane()).setDoubleBuffered(false);
        // Double buffering is turned off on the content pane, root pane, list and scroll pane
        // alike.
        getRootPane().setDoubleBuffered(false);

        getContentPane().setLayout(new GridBagLayout());
        GridBagConstraints gridC = new GridBagConstraints();

        // List of history entries.
        historyList = new StringListView();
        DefaultListSelectionModel selectionModel =
            new DefaultListSelectionModel();
        // Single selection keeps canRestore and restoreSelected working on one index.
        selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        historyList.setSelectionModel(selectionModel);
        historyList.setDoubleBuffered(false);
        historyList.setCellRenderer(new EntryRenderer());
        historyList.addListSelectionListener(new ListSelectionListener() {
            private final FileHistoryDialog owner;
            {
                this.owner = FileHistoryDialog.this;
            }
            // Runs on every selection change, so the Restore button follows the current row.
            public void valueChanged(final ListSelectionEvent e) {
                FileHistoryDialog.getRestoreButton(owner).setEnabled(
                    FileHistoryDialog.isRestorable(owner));
            }
        });

        scrollPane = new ViewportScrollPane(historyList);
        scrollPane.setDoubleBuffered(false);
        gridC.insets = new Insets(0, 0, 0, 0);
        // The list takes row 1 and all spare space (weights 1.0); the buttons sit in row 3 with
        // zero vertical weight, so only the list grows when the dialog is resized.
        gridC.gridx = 0; gridC.gridy = 1;
        gridC.weightx = 1.0; gridC.weighty = 1.0;
        gridC.fill = GridBagConstraints.BOTH;
        getContentPane().add(scrollPane, gridC);

        // Panel for buttons at bottom.
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout());

        // Restore button.
        restoreButton = new ThemedButton("Restore");
        buttonPanel.add(restoreButton);
        // As the root pane's default button, Restore also fires on Enter inside the dialog.
        getRootPane().setDefaultButton(restoreButton);
        restoreButton.addActionListener(new ActionListener() {
            private final FileHistoryDialog owner;
            {
                this.owner = FileHistoryDialog.this;
            }
            public void actionPerformed(ActionEvent e) {
                FileHistoryDialog.onRestoreClicked(owner);
            }
        });

        // Close action.
        closeAction = new ActionListener() {
            private final FileHistoryDialog owner;
            {
                this.owner = FileHistoryDialog.this;
            }
            public void actionPerformed(ActionEvent e) {
                owner.setVisible(false);
            }
        };
        // Restore stays disabled until a restorable row is selected.
        restoreButton.setEnabled(false);

        // Close button.
        closeButton = new ThemedButton("Close");
        closeButton.addActionListener(closeAction);
        buttonPanel.add(closeButton);

        gridC.insets = new Insets(0, 0, 0, 0);
        gridC.gridx = 0; gridC.gridy = 3;
        gridC.weightx = 1.0; gridC.weighty = 0;
        gridC.fill = GridBagConstraints.BOTH;
        getContentPane().add(buttonPanel, gridC);
    }

    private class EntryRenderer extends NoOpComponent implements ListCellRenderer {
        private final FileHistoryDialog owner;

        public Component getListCellRendererComponent(JList list, Object value,
            int index, boolean isSelected, boolean cellHasFocus) {

            // No icon is ever set, so rows show text only.
            Icon icon = null;
            String text;
            if (value instanceof String) {
                text = (String)value;
            } else if (value instanceof HistoryEntry) {
                HistoryEntry entry = (HistoryEntry)value;
                text = entry.timeText + " - ";
                String type;
                // Each known type code maps to a label; any other code throws InternalError while
                // the row is being rendered.
                switch (entry.type) {
                case 0:
                    type = "External change"; break;
                case -2:
                    type = "Restore file"; break;
                case 2:
                    type = "Save"; break;
                case 1:
                    type = "Save all"; break;
                case 5:
                    type = "Delete"; break;
                case 3:
                    type = "Refactoring"; break;
                case -1:
                    type = "Global undo"; break;
                default:
                    throw new InternalError("unknown type");
                }
                text += type;
            } else {
                // A value that is neither a string nor a history entry renders as an empty row.
                text = "";
            }
            setContent(icon, text);

            // Colours come from the look and feel's text field keys; the background is painted
            // only for the selected row.
            if (isSelected) {
                setPaintBackground(true);
                setForeground(UIManager.getColor(
                    "TextField.selectionForeground"));
                setBackground(UIManager.getColor(
                    "TextField.selectionBackground"));
            } else {
                setPaintBackground(false);
                setForeground(UIManager.getColor("TextField.foreground"));
                setBackground(UIManager.getColor("TextField.background"));
            }

            // The one renderer instance is reconfigured and returned for every cell.
            return this;
        }

        public EntryRenderer() {
            super();
            this.owner = FileHistoryDialog.this;
        }
    }

    private void restoreSelected() {
        // Paired with endOperation in the finally block, so every return path, including the early
        // ones, ends the operation.
        owner.getCheckingState().beginOperation();
        try {
            final int selected = historyList.getSelectedIndex();
            if (selected < 0) return;
            // The version is identified by its timestamp rather than its index, because the
            // entries are reloaded below and positions may shift.
            final long timeStamp = entries[selected].timeStamp;

            // Open editors are flushed before the history is synchronized and checked for this
            // file.
            owner.editorTabs().flush(true);
            try {
                // beginUpdate and endUpdate bracket the synchronize and check calls even when one
                // of them throws.
                owner.getApplication().getHistory().beginUpdate();
                try {
                    owner.getApplication().getHistory().synchronize();
                    owner.getApplication().getHistory().checkFile(fileName);
                } finally {
                    owner.getApplication().getHistory().endUpdate();
                }
            } catch (IOException ex1) {
                // An I/O failure here hides the dialog and shows an error, but the restore attempt
                // below still goes on.
                setVisible(false);
                owner.getMessages().showFileHistoryError();
            }

            // The result is ignored here. After an I/O error, entries keeps its previous array;
            // with an empty history it becomes empty, so the search below finds nothing.
            loadEntries();
            int index = -1;
            for (int i = 0; i < entries.length; i++) {
                if (entries[i].timeStamp == timeStamp) {
                    index = i;
                    break;
                }
            }
            // The chosen version is no longer in the synchronized history, so the user is told and
            // nothing is restored.
            if (index == -1) {
                owner.getMessages().showFileVersionNotFound();
                return;
            }
            try {
                // The file is restored to that timestamp, and then the editor for that file is
                // reloaded.
                owner.getApplication().getHistory().restore(fileName, timeStamp);
                owner.editorTabs().reload(new String[] {fileName});
            } catch (IOException ex1) {
                owner.getMessages().showRestoreError();
            }

            // Runs the updateFilesystem action with a null event, then invalidates the checking
            // state and signals that it changed.
            AppContext.getActionManager(owner).getAction("updateFilesystem").actionPerformed(null);
            owner.getCheckingState().invalidate();
            owner.getCheckingState().notifyChanged();
            // Selecting the last entry makes canRestore false, so the selection listener disables
            // Restore; with three entries, index 2 is selected.
            if (loadEntries()) {
                historyList.
                    setSelectedIndex(entries.length - 1);
            }
        }  finally {
            owner.getCheckingState().endOperation();
        }
    }

    public static void onRestoreClicked(FileHistoryDialog object) {
        object.restoreSelected();
    }

    /**
     * Fetches the file's history into entries and installs a model over it. When the fetch fails
     * or returns no entries, it shows a message, hides the dialog and returns false.
     */
    private boolean loadEntries() {
        try {
            entries = owner.getApplication().getHistory().getEntries(fileName);
        } catch (IOException ex) {
            owner.getMessages().showFileHistoryError();
            setVisible(false);
            return false;
        }
        if (entries.length < 1) {
            owner.getMessages().showNoPreviousVersions();
            setVisible(false);
            return false;
        }
        // The model reads the entries field on every call instead of holding the array fetched
        // here.
        historyList.setModel(new AbstractListModel() {
            public int getSize() {
                return FileHistoryDialog.getEntries(FileHistoryDialog.this).
                    length;
            }
            public Object getElementAt(int index) {
                return FileHistoryDialog.getEntries(FileHistoryDialog.this)[index];
            }
        });
        return true;
    }

    /**
     * A row is restorable when one is selected and it is not the last entry; with 3 entries, only
     * indices 0 and 1 qualify.
     */
    private boolean canRestore() {
        final int selected = historyList.getSelectedIndex();
        return selected >= 0 && selected != entries.length - 1;
    }

    public static boolean isRestorable(FileHistoryDialog object) {
        return object.canRestore();
    }

    /**
     * Shows the history dialog box.
     */
    public void showHistory() {
        // Does nothing unless a tab is selected and that tab holds an editor.
        int index = owner.editorTabs().getSelectedIndex();
        if (index < 0 || owner.editorTabs().getEditor(index) == null) {
            return;
        }
        fileName = owner.editorTabs().fileAt(index).getPath();
        setTitle("File change history for " + fileName);
        // Load the file history entries.
        try {
            // Same synchronize-and-check bracket as in restoreSelected, run before the first load.
            owner.getApplication().getHistory().beginUpdate();
            try {
                owner.getApplication().getHistory().synchronize();
                owner.getApplication().getHistory().checkFile(fileName);
            } finally {
                owner.getApplication().getHistory().endUpdate();
            }
            if (loadEntries()) {
                // Pack and position the dialog.
                pack();
                // After pack, the size is overridden to three fifths of the screen and centred; on
                // a 1920x1080 screen that is 1152x648 at (384, 216).
                Dimension screenSize = getToolkit().getScreenSize();
                Dimension dialogSize = new Dimension(
                    3 * screenSize.width / 5, 3 * screenSize.height / 5);
                setBounds((screenSize.width - dialogSize.width) / 2,
                    (screenSize.height - dialogSize.height) / 2,
                    dialogSize.width, dialogSize.height);
                // Show the dialog.
                owner.getWindowStack().push(this);
                // The dialog stays pushed on the window stack while it is shown, and is popped
                // once show returns.
                super.show();
                owner.getWindowStack().pop();
            }
        } catch (IOException ex) {
            owner.getMessages().showFileHistoryError();
        }
        // release runs after success, after a caught I/O error, and when loadEntries returned
        // false.
        owner.getApplication().getHistory().release();
    }
}
