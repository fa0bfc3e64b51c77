/*
 * Builds a dialog with two bordered panels: a new project part and an open part. The new project
 * part has a template list, name and folder fields and a Create button. The open part has the
 * recent projects list and buttons to open a project or run the application's project actions.
 * Each way of opening or acting disposes the dialog first and then hands the path or event on:
 * open and create go to the project manager's closeAndOpen, and the action buttons to the actions
 * they wrap. Create closes the dialog only when create reports a project was made.
 */
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Arrays;

import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * The project dialog of APPLICATION_CHOOSE_PROJECT_KEY: a new project from one of the templates,
 * a recent project or a project file to open, and the open project's settings and close jobs.
 */
public class ProjectChooser extends ThemedDialog {
    private final AppContext app;
    private final ProjectTemplates templates;
    private final JList kinds;
    private final JList recent;
    private final CopyCutTextField name = new CopyCutTextField(20);
    private final CopyCutTextField folder = new CopyCutTextField(20);

    public ProjectChooser(final AppContext app) {
        super(app, true);
        setTitle("Projects");
        this.app = app;
        templates = new ProjectTemplates(app);
        // The renderer below takes templates.icons at the same index as templates.labels, so the
        // two arrays must line up and icons must be at least as long as labels.
        kinds = new JList(templates.labels);
        kinds.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Index 1 starts selected, so Create defaults to a template rather than kind 0, the import
        // of existing sources.
        kinds.setSelectedIndex(1);
        kinds.setCellRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focus) {
                super.getListCellRendererComponent(list, value, index, selected, focus);
                setIcon(templates.icons[index]);
                return this;
            }
        });
        // The stored RECENT_PROJECTS value is cast to Object[], so it must be an array; its
        // entries are later cast to String by Open.
        recent = new JList((Object[]) app.getApplication().getConfiguration().getValue("RECENT_PROJECTS"));
        recent.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        JPanel fields = new JPanel(new GridLayout(2, 2));
        fields.add(new NonFocusableLabel("Name"));
        fields.add(name);
        fields.add(new NonFocusableLabel("Folder"));
        JPanel folderRow = new JPanel(new BorderLayout());
        folderRow.add(folder, BorderLayout.CENTER);
        folderRow.add(button("Set...", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Nothing happens when the chooser returns null; otherwise only the first node
                // counts, and the folder becomes it joined with the name typed so far, e.g.
                // "/work" and "Demo" give "/work/Demo", which later name edits do not change.
                NamedNode[] dir = app.getFileChooser().choose("Project folder", 2, null);
                if (dir != null)
                    folder.setText(new File(dir[0].getQualifiedName(), name.getText()).getPath());
            }
        }), BorderLayout.EAST);
        fields.add(folderRow);
        JPanel newPanel = new JPanel(new BorderLayout());
        newPanel.setBorder(BorderUtil.titledBorder("New project"));
        newPanel.add(new JScrollPane(kinds), BorderLayout.CENTER);
        JPanel createRow = new JPanel(new BorderLayout());
        createRow.add(fields, BorderLayout.CENTER);
        createRow.add(button("Create", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A false result leaves the dialog open with the fields as typed.
                if (create(kinds.getSelectedIndex(), name.getText(), folder.getText()))
                    dispose();
            }
        }), BorderLayout.EAST);
        newPanel.add(createRow, BorderLayout.SOUTH);

        JPanel openPanel = new JPanel(new BorderLayout());
        openPanel.setBorder(BorderUtil.titledBorder("Open project"));
        openPanel.add(new JScrollPane(recent), BorderLayout.CENTER);
        JPanel openButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        openButtons.add(button("Open", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // With no row selected, Open does nothing.
                if (recent.getSelectedValue() != null)
                    open((String) recent.getSelectedValue());
            }
        }));
        openButtons.add(button("Open file...", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                NamedNode[] file = app.getFileChooser().choose("Open project", 3, null);
                if (file != null)
                    open(file[0].getQualifiedName());
            }
        }));
        // These buttons wrap the application's actions instead of copying them, so the dialog runs
        // whatever the actions do.
        openButtons.add(button(AppContext.getActionManager(app).getAction("showProjectSettingsDialog"), "Project settings..."));
        openButtons.add(button(AppContext.getActionManager(app).getAction("closeProject"), "Close project"));
        openPanel.add(openButtons, BorderLayout.SOUTH);

        getContentPane().add(newPanel, BorderLayout.CENTER);
        getContentPane().add(openPanel, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(app);
    }

    private static JButton button(String text, ActionListener job) {
        ThemedButton b = new ThemedButton(text);
        b.addActionListener(job);
        return b;
    }

    /** A button of the named action, which closes this dialog first. */
    private JButton button(final Action action, String text) {
        JButton b = new ThemedButton(text);
        // The enabled state is read once here; no listener keeps the button in step if the action
        // changes later.
        b.setEnabled(action.isEnabled());
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The dialog is disposed before the action runs, so the action acts with this
                // dialog already gone.
                dispose();
                action.actionPerformed(e);
            }
        });
        return b;
    }

    private void open(String path) {
        // Same order as the action buttons: dispose first, then close the current project and open
        // the path.
        dispose();
        app.getProjectManager().closeAndOpen(path);
    }

    /**
     * Makes a project of the template kind in the folder, with the project file name.cpr beside its
     * files, and opens it. Importing existing sources (kind 0) takes the folder's files as they
     * are. False when the project was not made.
     */
    public boolean create(int kind, String name, String folder) {
        // No folder leaves the path without one, which the templates refuse with their message.
        String path = folder.length() == 0 ? name + ".cpr" : new File(folder, name + ".cpr").getPath();
        // Kind 0 passes the folder as both lists; e.g. kind 0, name "Demo", folder "/work/demo"
        // gives path "/work/demo/Demo.cpr" and two lists of "/work/demo".
        ProjectResult result = kind == 0
            ? templates.createProject(0, path, folder, name, Arrays.asList(new String[] {folder}), Arrays.asList(new String[] {folder}), null)
            : templates.createProject(kind, path, folder, name, null, null, null);
        // A null result means the template made no project; nothing is stored or opened.
        if (result == null)
            return false;
        // As a project without stored settings, the new project gets the default JDK.
        result.info.jdkName = app.getApplication().getDefaultJdkName();
        // The node of result.path must be found, since its qualified name is the key the new info
        // is stored under.
        app.getApplication().getConfiguration().getProjectInfos().putProjectData(
            app.getApplication().getFileTree().find(result.path).getQualifiedName(), result.info);
        // The info is stored before the project is opened.
        app.getProjectManager().closeAndOpen(result.path);
        return true;
    }
}
