/*
 * Shows a modal dialog with a list of page titles on the left and one card per page, and applies
 * the edited copy. showSection clones the configuration into entry, passes it to each chosen page
 * through onAction, and blocks until the dialog hides. apply, reached through OK, reads that same
 * entry back. The seven pages are made once and reused for every showing, so whether a page has a
 * parent tells apply if it was shown this time.
 */
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The project settings dialog: its pages edit a copy of the open project's settings, and OK puts
 * the copy in the project's place once every page accepts it.
 */
public class OptionsNode {
    private final AppContext app;
    private final ThemedDialog dialog;
    private final Vector pages = new Vector();
    private AntTaskEntry entry;

    public OptionsNode(AppContext app) {
        this.app = app;
        dialog = new ThemedDialog(app, true);
        dialog.setTitle("Project settings");
        pages.addElement(new StartingPointPanel(app, this));
        pages.addElement(new AdvancedSettingsPanel(app, this));
        pages.addElement(new AnalysisPanel(app, this));
        pages.addElement(new BuildOptionsPanel(app, this));
        pages.addElement(new AntOptionsPanel(app, this));
        pages.addElement(new EncodingPanel(app, this));
        pages.addElement(new VersionControlPanel(app, this));
    }

    /**
     * Shows every page, and returns when the dialog is closed.
     */
    public void show() {
        showSection(null);
    }

    /**
     * Shows the page of that title alone, or every page for null.
     */
    public void showSection(String title) {
        // Cloning leaves the live configuration untouched while the pages edit. Cancel drops this
        // copy, and the next showing clones a new one.
        entry = (AntTaskEntry) app.getApplication().getClasspathManager().getConfig().clone();
        final JPanel cards = new JPanel(new CardLayout());
        cards.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        Vector titles = new Vector();
        for (int i = 0; i < pages.size(); i++) {
            ModulePanel page = (ModulePanel) pages.elementAt(i);
            // A component has only one parent, so a page still in the previous showing's cards is
            // taken out first. This also leaves only the pages added below with a parent, which is
            // how apply picks the shown pages.
            if (page.getParent() != null)
                page.getParent().remove(page);
            // With a title, only the page whose getTitle equals it is shown. A title that no page
            // has leaves both the list and the cards empty.
            if (title == null || title.equals(page.getTitle())) {
                page.onAction(entry);
                cards.add(page, page.getTitle());
                titles.addElement(page.getTitle());
            }
        }
        final JList list = new JList(titles);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (list.getSelectedValue() != null)
                    ((CardLayout) cards.getLayout()).show(cards, (String) list.getSelectedValue());
            }
        });
        // Selecting the first title fires the listener above, which brings that title's card to
        // the front.
        list.setSelectedIndex(0);

        ThemedButton ok = new ThemedButton("OK");
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // When a page rejects the copy, apply returns false and the dialog stays open with
                // the user's edits.
                if (apply())
                    dialog.setVisible(false);
            }
        });
        ThemedButton cancel = new ThemedButton("Cancel");
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialog.setVisible(false);
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        // The dialog is reused across showings, so the previous list, cards and buttons are
        // cleared before the new ones are added.
        dialog.getContentPane().removeAll();
        dialog.getContentPane().add(new JScrollPane(list), BorderLayout.WEST);
        dialog.getContentPane().add(cards, BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(app);
        // The dialog is modal, so this call returns only once the dialog is hidden.
        dialog.setVisible(true);
    }

    /**
     * Writes every shown page into the copy; when every page accepts it, the copy becomes the
     * project's settings and true is returned.
     */
    public boolean apply() {
        // Every shown page writes its fields before any page is checked, so each isApplicable sees
        // the values of all pages.
        for (int i = 0; i < pages.size(); i++) {
            ModulePanel page = (ModulePanel) pages.elementAt(i);
            if (page.getParent() != null)
                page.onChange(entry);
        }
        // Checking stops at the first page that rejects: entry keeps the written values and the
        // project is not replaced.
        for (int i = 0; i < pages.size(); i++) {
            ModulePanel page = (ModulePanel) pages.elementAt(i);
            if (page.getParent() != null && !page.isApplicable(entry))
                return false;
        }
        app.getProjectManager().replaceProject(entry);
        return true;
    }

    public void dispose() {
        dialog.dispose();
    }
}
