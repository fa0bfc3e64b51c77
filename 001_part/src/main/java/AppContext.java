import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The main window: the menus, the named actions and the icons, over the application that owns it.
 */
public class AppContext extends JFrame {
    private final BuildConfig application;
    private final ActionRegistry actionManager = new ActionRegistry();
    private final ComponentStyle iconManager = new ComponentStyle();
    private final EditorTabs editorTabs = new EditorTabs(this);
    private final CheckingState checkingState = new CheckingState();
    private final StatusPanel statusPanel;

    public AppContext(BuildConfig application) {
        super("Java IDE");
        this.application = application;

        JMenuBar menuBar = new JMenuBar();
        menuBar.add(new SearchMenu(this));
        menuBar.add(new GotoMenu(this));
        menuBar.add(new RefactorMenu(this));
        menuBar.add(new DebugMenu(this));
        OptionsMenu optionsMenu = new OptionsMenu(this);
        optionsMenu.applyConfiguration(application.getConfiguration());
        menuBar.add(optionsMenu);
        menuBar.add(new HelpMenu(this));
        setJMenuBar(menuBar);
        getContentPane().add(editorTabs, BorderLayout.CENTER);
        statusPanel = new StatusPanel(this);
        getContentPane().add(statusPanel, BorderLayout.SOUTH);
        editorTabs.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                int index = editorTabs.getSelectedIndex();
                statusPanel.setIndicatorVisible(index != -1);
                statusPanel.getIndicator().setEditor(index == -1 ? null : editorTabs.getEditor(index));
            }
        });
        addFileBrowser();
        bindEditorKeys();

        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                if (closeAllEditors()) {
                    AppContext.this.application.exit();
                }
            }
        });
        setSize(900, 650);
        setLocationRelativeTo(null);
        registerPreferences();
        registerProjects();
    }

    public static ActionRegistry getActionManager(AppContext ctx) {
        return ctx.actionManager;
    }

    public static ComponentStyle getIconManager(AppContext ctx) {
        return ctx.iconManager;
    }

    public static BuildConfig getApplication(AppContext ctx) {
        return ctx.application;
    }

    /**
     * Shows the key's bindings on the item and lets the key chords run the item's action.
     */
    public static void bindShortcut(AppContext ctx, final ActionMenuItem item, ShortcutKey key) {
        List bindings = ctx.application.getKeymap().getBindings(key);
        item.applyAccelerator(bindings);
        KeyChordManager.getInstance().bindAction(bindings, new ChordAction() {
            public void execute(Component keyDispatcher) {
                item.getAction().actionPerformed(new ActionEvent(keyDispatcher, ActionEvent.ACTION_PERFORMED, null));
            }

            public boolean isApplicableTo(Component dispatcher) {
                return item.getAction().isEnabled();
            }

            public int getPriority() {
                return 0;
            }
        });
    }

    /**
     * The key chords of the window: CustomRootPane hands the keys that nothing else takes to
     * KeyChordManager.
     */
    protected JRootPane createRootPane() {
        return new CustomRootPane();
    }

    /**
     * Opens the file in an editor.
     */
    public void openFile(File file) {
        try {
            editorTabs.open(file);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "The file " + file + " cannot be opened: " + e.getMessage(), "Open", JOptionPane.ERROR_MESSAGE);
        }
    }

    public CheckingState getCheckingState() {
        return checkingState;
    }

    public EditorTabs editorTabs() {
        return editorTabs;
    }

    /**
     * Saves the editor's file; says so when that fails.
     */
    public boolean saveEditor(int index) {
        try {
            editorTabs.save(index);
            return true;
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "The file " + editorTabs.fileAt(index) + " cannot be saved.", "Save", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /**
     * Closes the editor, asking first whether to save its changes; false when the user cancels.
     */
    public boolean closeEditor(int index) {
        if (editorTabs.isModified(index)) {
            int answer = JOptionPane.showConfirmDialog(this, "Save the changes to " + editorTabs.fileAt(index).getName() + "?", "Close", JOptionPane.YES_NO_CANCEL_OPTION);
            if (answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION || (answer == JOptionPane.YES_OPTION && !saveEditor(index))) {
                return false;
            }
        }
        editorTabs.close(index);
        return true;
    }

    public boolean closeAllEditors() {
        while (editorTabs.getTabCount() > 0) {
            if (!closeEditor(editorTabs.getTabCount() - 1)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Binds the keys of the editor actions and of the file jobs that have no menu.
     */
    private void bindEditorKeys() {
        Keymap keymap = application.getKeymap();
        ActionKey[] keys = ActionKey.getAllKeys();
        for (int i = 0; i < keys.length; i++) {
            final ActionKey key = keys[i];
            if (key.getShortcut() != null) {
                KeyChordManager.getInstance().bindAction(keymap.getBindings(key.getShortcut()), new ChordAction() {
                    public void execute(Component dispatcher) {
                        ((CodeEditor) dispatcher).getAction(key).actionPerformed(new ActionEvent(dispatcher, ActionEvent.ACTION_PERFORMED, null));
                    }

                    public boolean isApplicableTo(Component dispatcher) {
                        return dispatcher instanceof CodeEditor && ((CodeEditor) dispatcher).getAction(key).isEnabled();
                    }

                    public int getPriority() {
                        return key == ActionKey.FORMAT_SELECTION ? 1 : 0;
                    }
                });
            }
        }
        bindKey(ShortcutKey.APPLICATION_OPEN_FILE_KEY, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser();
                if (chooser.showOpenDialog(AppContext.this) == JFileChooser.APPROVE_OPTION) {
                    openFile(chooser.getSelectedFile());
                }
            }
        });
        bindKey(ShortcutKey.APPLICATION_SAVE_KEY, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (editorTabs.getSelectedIndex() != -1) {
                    saveEditor(editorTabs.getSelectedIndex());
                }
            }
        });
        bindKey(ShortcutKey.APPLICATION_SAVE_ALL_KEY, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (int i = 0; i < editorTabs.getTabCount(); i++) {
                    if (editorTabs.isModified(i)) {
                        saveEditor(i);
                    }
                }
            }
        });
        bindKey(ShortcutKey.APPLICATION_CLOSE_KEY, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (editorTabs.getSelectedIndex() != -1) {
                    closeEditor(editorTabs.getSelectedIndex());
                }
            }
        });
        bindKey(ShortcutKey.APPLICATION_CLOSE_ALL_KEY, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                closeAllEditors();
            }
        });
        ShortcutKey[] tabKeys = {ShortcutKey.APPLICATION_SELECT_PREVIOUS_FILE, ShortcutKey.APPLICATION_SELECT_PREVIOUS_FILE_2,
            ShortcutKey.APPLICATION_SELECT_PREVIOUS_FILE_3, ShortcutKey.APPLICATION_SELECT_PREVIOUS_FILE_4,
            ShortcutKey.APPLICATION_SELECT_PREVIOUS_FILE_5, ShortcutKey.APPLICATION_SELECT_PREVIOUS_FILE_6,
            ShortcutKey.APPLICATION_SELECT_PREVIOUS_FILE_7, ShortcutKey.APPLICATION_SELECT_PREVIOUS_FILE_8,
            ShortcutKey.APPLICATION_SELECT_PREVIOUS_FILE_9};
        for (int i = 0; i < tabKeys.length; i++) {
            final int tab = i;
            bindKey(tabKeys[i], new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (tab < editorTabs.getTabCount()) {
                        editorTabs.setSelectedIndex(tab);
                    }
                }
            });
        }
        actionManager.setJob("gotoNextFile", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (editorTabs.getTabCount() > 0) {
                    editorTabs.setSelectedIndex((editorTabs.getSelectedIndex() + 1) % editorTabs.getTabCount());
                }
            }
        });
        actionManager.setJob("gotoPreviousFile", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (editorTabs.getTabCount() > 0) {
                    editorTabs.setSelectedIndex((editorTabs.getSelectedIndex() + editorTabs.getTabCount() - 1) % editorTabs.getTabCount());
                }
            }
        });
    }

    /**
     * Lets the key's bindings run the job wherever the focus is in this window.
     */
    private void bindKey(ShortcutKey key, final ActionListener job) {
        KeyChordManager.getInstance().bindAction(application.getKeymap().getBindings(key), new ChordAction() {
            public void execute(Component dispatcher) {
                job.actionPerformed(new ActionEvent(dispatcher, ActionEvent.ACTION_PERFORMED, null));
            }

            public boolean isApplicableTo(Component dispatcher) {
                return true;
            }

            public int getPriority() {
                return 0;
            }
        });
    }

    public BuildConfig getApplication() {
        return application;
    }

    public ComponentStyle getComponentStyle() {
        return iconManager;
    }

    private final UiManager uiManager = new UiManager(this);

    public UiManager getUiManager() {
        return uiManager;
    }

    /**
     * Puts the appearance settings into effect and lets Options > Preferences open the dialog.
     */
    private void registerPreferences() {
        uiManager.refresh();
        getActionManager(this).setJob("showPreferencesDialog", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                new PreferencesDialog(AppContext.this).setVisible(true);
            }
        });
    }

    // The file browser side panel, the messages and the file system's jobs.
    private MessageDialogs messages;
    private FileBrowser fileBrowser;

    public synchronized MessageDialogs getMessages() {
        if (messages == null) {
            messages = new MessageDialogs(this);
        }
        return messages;
    }

    public ProcessState getProcessController() {
        return processState;
    }

    private final ProcessState processState = new ProcessState();

    /**
     * Puts the file browser at the left, binds its key, and has the file system read again and the
     * watched files checked when the window comes back to the front, as the settings say.
     */
    private void addFileBrowser() {
        fileBrowser = new FileBrowser(this);
        getContentPane().add(fileBrowser, BorderLayout.WEST);
        final FileTree2 files = application.getFileTree();
        actionManager.setJob("updateFilesystem", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                files.setRootAndNotify(files.getRoot(), true);
            }
        });
        addWindowListener(new WindowAdapter() {
            public void windowActivated(WindowEvent e) {
                Configuration settings = application.getConfiguration();
                if (Boolean.TRUE.equals(settings.getValue("AUTOMATICALLY_UPDATE_FILESYSTEM"))) {
                    actionManager.getAction("updateFilesystem").actionPerformed(null);
                }
                if (Boolean.TRUE.equals(settings.getValue("AUTOMATICALLY_RELOAD_MODIFIED_FILES"))) {
                    files.flushPending();
                }
            }
        });
        KeyChordManager.getInstance().bindAction(application.getKeymap().getBindings(ShortcutKey.APPLICATION_SHOW_FILEBROWSER_KEY), new ChordAction() {
            public void execute(Component dispatcher) {
                boolean hide = fileBrowser.isVisible() && fileBrowser.getTree().hasFocus();
                fileBrowser.setVisible(!hide);
                if (!hide) {
                    fileBrowser.getTree().requestFocusInWindow();
                }
                getContentPane().validate();
            }

            public boolean isApplicableTo(Component dispatcher) {
                return true;
            }

            public int getPriority() {
                return 0;
            }
        });
    }

    // The project: new, open, save and close, its settings dialog, and the file chooser.
    private final ProjectManager projectManager = new ProjectManager(this);
    private final NodeChooser fileChooser = new NodeChooser(this);

    public ProjectManager getProjectManager() {
        return projectManager;
    }

    public NodeChooser getFileChooser() {
        return fileChooser;
    }

    /**
     * Gives the project actions their jobs and APPLICATION_CHOOSE_PROJECT_KEY the project dialog,
     * then opens the unsaved project and, over it, the project open when the program last ended.
     */
    private void registerProjects() {
        actionManager.setJob("closeProject", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                projectManager.closeProject();
            }
        });
        actionManager.setJob("showProjectSettingsDialog", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                projectManager.showProjectDialog();
            }
        });
        bindKey(ShortcutKey.APPLICATION_CHOOSE_PROJECT_KEY, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                new ProjectChooser(AppContext.this).setVisible(true);
            }
        });
        String current = (String) application.getConfiguration().getValue("CURRENT_PROJECT");
        projectManager.newProject(true);
        if (!"".equals(current)) {
            projectManager.openProject(current);
        }
    }

    /** The title names the open project's file. */
    public void projectChanged() {
        String root = application.getClasspathManager().getRootPath();
        setTitle("".equals(root) ? "Java IDE" : "Java IDE - " + root);
    }

    /** The window's parts take the project's settings and its opening and closing here. */
    public void applyProjectSettings() {
    }

    public void projectOpened() {
    }

    public void projectClosed() {
    }
}
