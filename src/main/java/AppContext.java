import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JTextField;
import javax.swing.JList;
import javax.swing.JLabel;
import javax.swing.JComboBox;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.UIManager;
import javax.swing.Timer;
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
        menuBar.add(new ToolsMenu(this));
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
        new EditorSearch(this);

        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // The project keeps the editors open at the end, so it is saved before they close.
                projectManager.saveProject();
                if (closeAllEditors()) {
                    saveBarStates();
                    AppContext.this.application.exit();
                }
            }
        });
        // The exit key ends the program as the window's close does.
        bindKey(ShortcutKey.APPLICATION_EXIT_KEY, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispatchEvent(new WindowEvent(AppContext.this, WindowEvent.WINDOW_CLOSING));
            }
        });
        setSize(900, 650);
        setLocationRelativeTo(null);
        registerPreferences();
        addOutputWindow();
        startDebugger();
        addStructureView();
        bindHistoryJobs();
        application.getNavigationService().bindJobs(this);
        getOperations();
        codeJobs = new CodeJobs(this);
        getCompletion();
        registerVersionControl();
        startHelp();
        addAnalysis();
        addBars();
        // The project's panels and editors are all there for it to put back as it kept them.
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

    /**
     * Whether buttons keep the look and feel's own borders: only under the platform's native look;
     * elsewhere toolbar buttons show a border only while the mouse is over them.
     */
    public static boolean useNativeButtons() {
        return UIManager.getLookAndFeel().isNativeLookAndFeel();
    }

    public static boolean isMacOS() {
        return "Mac OS X".equals(System.getProperty("os.name"));
    }

    /**
     * Whether windows draw their own frames through the look and feel.
     */
    public boolean isCustomDecorated() {
        return JDialog.isDefaultLookAndFeelDecorated();
    }

    public CheckingState getCheckingState() {
        return checkingState;
    }

    public EditorTabs editorTabs() {
        return editorTabs;
    }

    /** The editors as the project keeps and reopens them. */
    public EditorTabs getDocumentManager() {
        return editorTabs;
    }

    /**
     * Saves the editor's file; says so when that fails.
     */
    public boolean saveEditor(int index) {
        File file = editorTabs.fileAt(index);
        if (file.exists() && !file.canWrite()) {
            // A file that cannot be written is saved under another name the user gives.
            NamedNode node = application.getFileTree().findNode(file.getPath());
            AbstractFileEntry target = node instanceof AbstractFileEntry ? new SaveAsDialog(this).prompt((AbstractFileEntry) node) : null;
            if (target == null) {
                return false;
            }
            editorTabs.rename(index, new File(target.getQualifiedName()));
        }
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
        bindKey(ShortcutKey.EDITOR_PASTE_RECENT_KEY, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int index = editorTabs.getSelectedIndex();
                String text = index == -1 ? null : new PasteDialog(AppContext.this).chooseText();
                if (text != null) {
                    CodeEditor editor = editorTabs.getEditor(index);
                    try {
                        TextPosition end = editor.getLineBuffer().insert(editor.getCaretColumn(), editor.getCaretRow(), new StringReader(text), editor);
                        editor.setCaretPosition(end.getColumn(), end.getLine());
                    } catch (IOException ex) {
                    }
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
        bindEditorJobs();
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

    /** The file browser, whose open folders the project keeps. */
    public FileBrowser getProjectPanel() {
        return fileBrowser;
    }

    private ProcessState processState;

    /**
     * Puts the file browser at the left, binds its key, and has the file system read again and the
     * watched files checked when the window comes back to the front, as the settings say.
     */
    private void addFileBrowser() {
        fileBrowser = new FileBrowser(this);
        addPanel(sideBar, "Files", fileBrowser, "FILEBROWSER_STATE", ShortcutKey.APPLICATION_SHOW_FILEBROWSER_KEY, fileBrowser.getTree());
        final FileSystem files = application.getFileTree();
        actionManager.setJob("updateFilesystem", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                files.setRootAndNotify(files.getRoot(), true);
            }
        });
        bindKey(ShortcutKey.APPLICATION_UPDATE_KEY, actionManager.getAction("updateFilesystem"));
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
    }

    // Search and navigation: the results of a search in files, and the replacing in files.
    private SearchPanel searchPanel;
    private ReplaceManager replaceManager;

    public SearchPanel getSearchPanel() {
        if (searchPanel == null) {
            searchPanel = new SearchPanel(this);
        }
        return searchPanel;
    }

    public ReplaceManager getReplaceManager() {
        if (replaceManager == null) {
            replaceManager = new ReplaceManager(this);
        }
        return replaceManager;
    }

    // The marks of the editors' rows, and the editor jobs of the Goto menu and of the template and
    // print keys.
    private final LineMarks lineMarks = new LineMarks(iconManager);

    public LineMarks breakpoints() {
        return lineMarks;
    }

    private void bindEditorJobs() {
        actionManager.setJob("move_to_matching_paren", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (editorTabs.getSelectedIndex() != -1) {
                    editorTabs.getEditor(editorTabs.getSelectedIndex()).getAction(ActionKey.GO_TO_MATCH).actionPerformed(e);
                }
            }
        });
        actionManager.setJob("toggleBookmark", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                editorTabs.toggleBookmark();
            }
        });
        actionManager.setJob("gotoNextBookmark", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                editorTabs.gotoBookmark(true);
            }
        });
        actionManager.setJob("gotoPreviousBookmark", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                editorTabs.gotoBookmark(false);
            }
        });
        actionManager.setJob("removeAllBookmarks", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (editorTabs.getSelectedIndex() != -1) {
                    lineMarks.removeAll(editorTabs.fileAt(editorTabs.getSelectedIndex()), LineMarks.MARKER);
                }
            }
        });
        bindKey(ShortcutKey.EDITOR_INSERT_CODE_TEMPLATE_KEY, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                editorTabs.insertTemplate();
            }
        });
        bindKey(ShortcutKey.APPLICATION_PRINT_FILE_KEY, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (editorTabs.getSelectedIndex() != -1) {
                    PrinterJob job = PrinterJob.getPrinterJob();
                    job.setPrintable(editorTabs.printable(editorTabs.getSelectedIndex()));
                    try {
                        if (job.printDialog()) {
                            job.print();
                        }
                    } catch (Exception ex) {
                        JOptionPane.showMessageDialog(AppContext.this, "The file cannot be printed: " + ex.getMessage(), "Print", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        });
    }

    /**
     * Gives the Help menu's actions their jobs. Then, at the first start, the licence must be
     * accepted, and while the licence is a trial today counts as a day of use and the evaluation
     * box shows the days; an evaluation that has expired ends the program.
     */
    private void startHelp() {
        final AppContext ctx = this;
        actionManager.setJob("showCopyrightDialog", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showAboutBox();
            }
        });
        actionManager.setJob("showLicenseDialog", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                LicenseDialog d = new LicenseDialog(ctx, true);
                d.show();
                d.dispose();
            }
        });
        actionManager.setJob("showRegistrationDialog", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                SerialDialog2 d = new SerialDialog2(ctx);
                d.show();
                d.dispose();
            }
        });
        actionManager.setJob("showSystemInfoDialog", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                SystemInfoDialog d = new SystemInfoDialog(ctx);
                d.show();
                d.dispose();
            }
        });
        actionManager.setJob("showHelpContents", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                openUrl(AppContext.class.getResource("/help/index.html").toString());
            }
        });
        // The web site item's action bears the maker's name; it is found on the Help menu.
        JMenu help = getJMenuBar().getMenu(getJMenuBar().getMenuCount() - 1);
        for (int i = 0; i < help.getItemCount(); i++) {
            JMenuItem item = help.getItem(i);
            Action action = item == null ? null : item.getAction();
            String name = action == null ? "" : (String) action.getValue(Action.NAME);
            if (name.endsWith("WebSite")) {
                actionManager.setJob(name, new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        openUrl(AboutDialog.WEB_SITE);
                    }
                });
            }
        }

        License license = application.getLicense();
        if (application.isFirstStart()) {
            LicenseDialog d = new LicenseDialog(this, false);
            d.show();
            d.dispose();
        }
        if (license.isTrial()) {
            try {
                license.countDayOfUse();
            } catch (IOException e) {
                System.err.println("The days of use cannot be recorded: " + e);
            }
            showAboutBox();
            // The box hides instead of ending the program when a registration fails.
            if (!license.isRegistered() && license.getUsedDays() > license.getTotalDays()) {
                System.exit(0);
            }
        }
    }

    /**
     * The evaluation box while the licence is a trial, else the about box.
     */
    private void showAboutBox() {
        ThemedDialog d = application.getLicense().isTrial() ? (ThemedDialog) new AboutDialog2(this) : new AboutDialog(this);
        d.show();
        d.dispose();
    }

    /**
     * Opens the address with the web browser tool: its executable, with the address in place of
     * $URL$ in its parameters. Without such a tool, offers the preferences to set one up.
     */
    public void openUrl(String url) {
        ToolList tools = application.getTools();
        for (int i = 0; i < tools.size(); i++) {
            FileSpec tool = tools.getTool(i);
            if (tool.kind.equals("Web Browser")) {
                try {
                    List command = new ArrayList();
                    command.add(tool.executable.replace("\"", ""));
                    command.addAll(Arrays.asList(commandLine(tool.parameters.replace("$URL$", url))));
                    new ProcessBuilder(command)
                        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                } catch (IOException e) {
                    getMessages().showRawErrorMessage("The web browser cannot be started: " + e.getMessage());
                }
                return;
            }
        }
        if (getMessages().confirmConfigureBrowser()) {
            actionManager.getAction("showPreferencesDialog").actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
        }
    }

    /**
     * Splits a command line at spaces outside double quotes; the quotes are dropped.
     */
    private static String[] commandLine(String line) {
        List words = new ArrayList();
        StringBuffer word = null;
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                quoted = !quoted;
                word = word == null ? new StringBuffer() : word;
            } else if (c == ' ' && !quoted) {
                if (word != null) {
                    words.add(word.toString());
                }
                word = null;
            } else {
                word = word == null ? new StringBuffer() : word;
                word.append(c);
            }
        }
        if (word != null) {
            words.add(word.toString());
        }
        return (String[]) words.toArray(new String[words.size()]);
    }

    // The output window under the editors: the console of the builds, the program and the tools.
    // The keys build, rebuild and run the current editor's file; "stop" ends what runs.
    private ConsoleModel console;
    private ConsolePanel outputWindow;

    private void addOutputWindow() {
        outputWindow = new ConsolePanel(this);
        console = outputWindow.getModel();
        addPanel(bottomBar, "Output", outputWindow, "OUTPUTBROWSER_STATE", ShortcutKey.APPLICATION_SHOW_OUTPUTBROWSER_KEY, null);
        processState = new ProcessState(this, console);
        bindKey(ShortcutKey.APPLICATION_BUILD_KEY, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                processState.build(false);
            }
        });
        bindKey(ShortcutKey.APPLICATION_REBUILD_KEY, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                processState.build(true);
            }
        });
        bindKey(ShortcutKey.APPLICATION_EXECUTE_KEY, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                processState.execute();
            }
        });
        actionManager.setJob("stop", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                processState.stopProcess();
            }
        });
        processState.refresh();
    }

    public void showOutputWindow() {
        showBrowser(outputWindow);
    }

    public ConsoleModel getOutputLog() {
        return console;
    }

    public ConsolePanel getConsolePanel() {
        return outputWindow;
    }

    /** The menus' states that follow the debugger's: Stop acts while a session or a process runs. */
    public void loadMenus() {
        processState.refresh();
    }

    public StatusPanel getStatusPanel() {
        return statusPanel;
    }

    // The debugger: its views at the right of the editors, shown when a session starts or on their
    // key, and the Debug menu's jobs.
    private DebugController debugController;
    private DebugBrowser debugBrowser;
    private DebugLauncher debugLauncher;

    private void startDebugger() {
        debugController = new DebugController(this);
        debugBrowser = new DebugBrowser(this, debugController);
        addPanel(rightBar, "Debugger", debugBrowser, "DEBUGBROWSER_STATE", ShortcutKey.APPLICATION_SHOW_DEBUGBROWSER_KEY, null);
        debugLauncher = new DebugLauncher(this, debugController, debugBrowser);
    }

    public DebugBrowser getDebugBrowser() {
        return debugBrowser;
    }

    /** The debugger's views, whose watches the project keeps. */
    public DebugBrowser getDebugPanel() {
        return debugBrowser;
    }

    /** The debugger's views hold its values too: the variables and the watches. */
    public DebugBrowser getValuesPanel() {
        return debugBrowser;
    }

    /** The editors as the debugger shows its locations in them. */
    public DebugLauncher getSourceView() {
        return debugLauncher;
    }

    /** What sends the breakpoints to a debuggee. */
    public DebugLauncher getTypeLoader() {
        return debugLauncher;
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
     * then opens the project open when the program last ended, or else the unsaved project.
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
        if ("".equals(current) || !projectManager.openProject(current)) {
            projectManager.newProject(true);
        }
    }

    /** The title names the open project's file. */
    public void projectChanged() {
        String root = application.getClasspathManager().getRootPath();
        setTitle("".equals(root) ? "Java IDE" : "Java IDE - " + root);
        application.getNavigationService().reanalyze();
    }

    /** The window's parts take the project's settings and its opening and closing here. */
    public void applyProjectSettings() {
    }

    public void projectOpened() {
    }

    public void projectClosed() {
    }

    // The structure view of the current editor's Java file, at the left. It is read again from the
    // editor's text when another tab is chosen and half a second after the last edit.
    private FileTreePanel structureView;
    private LineBuffer structureDocument;
    private final Timer structureTimer = new Timer(500, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            showStructure();
        }
    });
    private final TextDocumentListener structureListener = new TextDocumentListener() {
        public void onRegionRemoved(SourceScanner s, int r, int c, int er, int ec) {
            structureTimer.restart();
        }

        public void onInserted(SourceScanner s, int r, int c) {
            structureTimer.restart();
        }

        public void onReset(SourceScanner s) {
        }

        public void onClosed(SourceScanner s) {
        }

        public void onUpdated(SourceScanner s, int r, int c) {
        }

        public void onRegionChanged(SourceScanner s, int r, int c, int er, int ec) {
            structureTimer.restart();
        }

        public void onRegionAdded(SourceScanner s, int r, int c, int er, int ec) {
            structureTimer.restart();
        }

        public void onTextInserted(SourceScanner s, int r, int c, int n, char[] chars) {
            structureTimer.restart();
        }
    };

    /**
     * Puts the structure view under the file browser, its boxes as the source browser settings
     * say, and binds its key.
     */
    private void addStructureView() {
        structureView = new FileTreePanel();
        Configuration settings = application.getConfiguration();
        FileTreePanel.getSortBox(structureView).setSelected(Boolean.TRUE.equals(settings.getValue("SOURCE_BROWSER_DEFAULT_SORT")));
        FileTreePanel.getShowAllBox(structureView).setSelected(Boolean.TRUE.equals(settings.getValue("SOURCE_BROWSER_DEFAULT_SHOW_FIELDS")));
        structureView.setPreferredSize(new Dimension(240, 250));
        addPanel(sideBar, "Structure", structureView, "SOURCEBROWSER_STATE", ShortcutKey.APPLICATION_SHOW_SOURCEBROWSER_KEY, FileTreePanel.getTree(structureView));
        structureTimer.setRepeats(false);
        editorTabs.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                showStructure();
            }
        });
    }

    /** Shows the elements of the current editor's Java file; nothing for other files. */
    private void showStructure() {
        int index = editorTabs.getSelectedIndex();
        CodeEditor editor = index == -1 ? null : editorTabs.getEditor(index);
        LineBuffer document = editor == null ? null : editor.getLineBuffer();
        if (document != structureDocument) {
            if (structureDocument != null) {
                structureDocument.removeListener(structureListener);
            }
            if (document != null) {
                document.addListener(structureListener);
            }
            structureDocument = document;
        }
        String name = index == -1 ? "" : editorTabs.fileAt(index).getName();
        structureView.show(name.endsWith(".java") ? SourceElement.parse(name, document) : null, editor);
    }

    // The dialogs over the window: the change history's modal ones open in turn, and the others
    // that the dialog manager shows and hides.
    private final DialogManager windowStack = new DialogManager();

    public Stack getWindowStack() {
        return windowStack;
    }

    public DialogManager getDialogManager() {
        return windowStack;
    }

    /** The dialogs that close with the project. */
    public DialogManager getToolDialogs() {
        return windowStack;
    }

    /**
     * "Undo last refactoring" shows the global change history with the newest refactoring chosen.
     */
    private void bindHistoryJobs() {
        actionManager.setJob("undoLastRefactoring", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                HistoryEntry[] entries;
                try {
                    application.getHistory().load();
                    entries = application.getHistory().getEntries();
                } catch (IOException ex) {
                    getMessages().showGlobalHistoryError();
                    return;
                }
                for (int i = entries.length - 1; i >= 0; i--) {
                    if (entries[i].type == 3) {
                        HistoryDialog d = new HistoryDialog(AppContext.this);
                        d.showWithSelection(new int[] {entries[i].entryId});
                        d.dispose();
                        return;
                    }
                }
                getMessages().showNoRecentRefactoring();
            }
        });
    }

    private ListBox listBox;
    private HintBar hintBar;

    /** The list of the completion and goto popups. */
    public ListBox getListBox() {
        if (listBox == null) {
            listBox = new ListBox(this);
        }
        return listBox;
    }

    public HintBar getHintBar() {
        if (hintBar == null) {
            hintBar = new HintBar(this);
        }
        return hintBar;
    }

    /** Where the focus goes back when a popup closes: the shown editor. */
    public EditorTabs getFocusManager() {
        return editorTabs;
    }

    /** The Java model, which goes to the declarations that the goto popups choose. */
    public NavigationService getSession() {
        return application.getNavigationService();
    }

    private Completion completion;

    /** The code completion of the Java editors. */
    public Completion getCompletion() {
        if (completion == null) {
            completion = new Completion(this);
        }
        return completion;
    }

    /** The Java model's jobs on the shown editor: goto definition and the searches of its links. */
    public NavigationService getActiveEditor() {
        return application.getNavigationService();
    }

    // Version control: a system's commands set up as external tools, the job of the menu entry
    // that the "not configured" messages name.
    private void registerVersionControl() {
        actionManager.setJob("configureVersionControl", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                configureVersionControl();
            }
        });
    }

    /**
     * Asks for a version control system and its client program, adds the system's commands to the
     * external tools and says where each project chooses its system.
     */
    public void configureVersionControl() {
        final VcsCommandSetup setup = new VcsCommandSetup(this);
        final JComboBox systems = new JComboBox(setup.vcsNames);
        final JLabel hint = new JLabel(VcsCommandSetup.executableHint(0));
        final JTextField executable = new JTextField(VcsCommandSetup.executableName(0));
        systems.setRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focus) {
                super.getListCellRendererComponent(list, value, index, selected, focus);
                setIcon(setup.icons[Arrays.asList(setup.vcsNames).indexOf(value)]);
                return this;
            }
        });
        systems.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                hint.setText(VcsCommandSetup.executableHint(systems.getSelectedIndex()));
                executable.setText(VcsCommandSetup.executableName(systems.getSelectedIndex()));
            }
        });
        Object[] fields = {"Version control system", systems, hint, executable};
        if (JOptionPane.showConfirmDialog(this, fields, "Configure version control", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            setup.addCommands(systems.getSelectedIndex(), executable.getText());
            getMessages().showVersionControlNotConfigured();
        }
    }

    // analysis branch: the inspection, TODO and problems browsers under the editors, the toolbar
    // that shows them, and the code analysis jobs. A project is analyzed when it opens and when
    // its settings change.
    private InspectionBrowser inspectionBrowser, todoBrowser, problemsBrowser;
    private final ToolbarPanel toolbarPanel = new ToolbarPanel(this);
    private final Vector markedFiles = new Vector();

    private void addAnalysis() {
        inspectionBrowser = new InspectionBrowser(this, "Inspections");
        inspectionBrowser.setIcons(new WarningIconProvider(inspectionBrowser, this));
        todoBrowser = new InspectionBrowser(this, "TODO");
        problemsBrowser = new InspectionBrowser(this, "Problems");
        addPanel(bottomBar, "Inspections", inspectionBrowser, "INSPECTIONBROWSER_STATE", ShortcutKey.APPLICATION_SHOW_INSPECTIONBROWSER_KEY, null);
        addPanel(bottomBar, "TODO", todoBrowser, "TODOBROWSER_STATE", ShortcutKey.APPLICATION_SHOW_TODOBROWSER_KEY, null);
        addPanel(bottomBar, "Problems", problemsBrowser, "ERRORBROWSER_STATE", ShortcutKey.APPLICATION_SHOW_ERRORBROWSER_KEY, null);
        toolbarPanel.add(new TodoToolbarAction(toolbarPanel, this), "TODO", todoBrowser);
        getContentPane().add(toolbarPanel, BorderLayout.NORTH);
        bindNext("gotoNextInspectionResult", inspectionBrowser, true);
        bindNext("gotoPreviousInspectionResult", inspectionBrowser, false);
        bindNext("gotoNextTodo", todoBrowser, true);
        bindNext("gotoPreviousTodo", todoBrowser, false);
        actionManager.setJob("showCodeMetricsDialog", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                application.getNavigationService().showCodeMetrics();
            }
        });
    }

    private void bindNext(String name, final InspectionBrowser browser, final boolean forward) {
        actionManager.setJob(name, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showBrowser(browser);
                browser.next(forward);
            }
        });
    }

    public InspectionBrowser getInspectionBrowser() {
        return inspectionBrowser;
    }

    public InspectionBrowser getTodoBrowser() {
        return todoBrowser;
    }

    public InspectionBrowser getProblemsBrowser() {
        return problemsBrowser;
    }

    /** Shows the panel in its bar; the focus stays where it is. */
    public void showBrowser(Component browser) {
        ToolBarButtonGroup bar = (ToolBarButtonGroup) barOf.get(browser);
        if (!bar.isSelectedName((String) panelNames.get(browser))) {
            Component focus = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
            bar.selectByName((String) panelNames.get(browser));
            if (focus != null) {
                focus.requestFocusInWindow();
            }
        }
    }

    /** Shows the panel, or hides it when it is the one shown in its bar. */
    public void toggleBrowser(Component browser) {
        ToolBarButtonGroup bar = (ToolBarButtonGroup) barOf.get(browser);
        if (bar.isSelectedName((String) panelNames.get(browser))) {
            bar.clearSelection();
        } else {
            showBrowser(browser);
        }
    }

    /**
     * Takes the results of a project analysis: the problems, the TODO entries and the inspection
     * results, which are also marked as warnings in the editors.
     */
    public void showAnalysis(Vector problems, Vector todos, Vector inspections) {
        problemsBrowser.setResults(problems);
        todoBrowser.setResults(todos);
        inspectionBrowser.setResults(inspections);
        for (int i = 0; i < markedFiles.size(); i++) {
            File file = (File) markedFiles.elementAt(i);
            Vector marks = lineMarks.marksOf(file);
            for (int j = marks.size() - 1; j >= 0; j--) {
                int[] m = (int[]) marks.elementAt(j);
                if (m[0] == LineMarks.WARNING) lineMarks.removeStyleAt(file, m[1], j);
            }
        }
        markedFiles.clear();
        for (int i = 0; i < inspections.size(); i++) {
            Object[] row = (Object[]) inspections.elementAt(i);
            File file = (File) row[0];
            int line = ((Integer) row[1]).intValue() - 1, column = ((Integer) row[2]).intValue() - 1;
            int end = ((Integer) row[3]).intValue() - 1 == line ? ((Integer) row[4]).intValue() - 1 : Integer.MAX_VALUE;
            if (!markedFiles.contains(file)) markedFiles.addElement(file);
            if (lineMarks.indexOf(file, LineMarks.WARNING, line) == -1) lineMarks.add(file, LineMarks.WARNING, line, -1, -1);
            lineMarks.add(file, LineMarks.WARNING, line, column, Math.max(column + 1, end));
        }
        editorTabs.repaint();
        statusPanel.refreshCheckingState();
        if (!problems.isEmpty()) showBrowser(problemsBrowser);
        else if (!inspections.isEmpty()) showBrowser(inspectionBrowser);
    }

    /** The check's errors of an open file replace the file's rows in the problems list. */
    public void updateProblems(File file, Vector errors) {
        Vector rows = new Vector();
        for (int i = 0; i < problemsBrowser.getResults().size(); i++) {
            Object[] row = (Object[]) problemsBrowser.getResults().elementAt(i);
            if (!row[0].equals(file)) rows.addElement(row);
        }
        rows.addAll(errors);
        problemsBrowser.setResults(rows);
    }

    /** The code metrics dialog: a row for each folder and file, and the totals. */
    public void showCodeMetrics(Vector rows) {
        Vector columns = new Vector(Arrays.asList(new String[] {"File or folder", "Bytes", "Lines", "Comment lines",
            "Classes", "Methods", "Fields", "Names used"}));
        Vector data = new Vector();
        for (int i = 0; i < rows.size(); i++) data.addElement(new Vector(Arrays.asList((Object[]) rows.elementAt(i))));
        JDialog dialog = new ThemedDialog(this, "Code metrics", false);
        dialog.getContentPane().add(new javax.swing.JScrollPane(new javax.swing.JTable(data, columns)));
        dialog.setSize(700, 400);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }

    // refactor branch: the Refactor menu's jobs, which the file tree's renames also use.
    private RefactoringJobs refactorings;

    public RefactoringJobs getOperations() {
        if (refactorings == null) {
            refactorings = new RefactoringJobs(this);
        }
        return refactorings;
    }

    // bars branch: the window's panels in three bars of toggle buttons (ToolBarButtonGroup): files
    // and structure at the left, the debugger at the right, output, search results and the analysis
    // browsers under the editors. Each panel's key shows it or hides it; "Show bars" (Options menu,
    // APPLICATION_SHOW_BARS) shows or hides the buttons. The panels' sizes are kept in the settings.
    private final ToolBarButtonGroup sideBar = new ToolBarButtonGroup(this, ToolBarButtonGroup.STYLE_TEXT, 0, ToolBarButtonGroup.POLICY_SINGLE, 0.25);
    private final ToolBarButtonGroup rightBar = new ToolBarButtonGroup(this, ToolBarButtonGroup.STYLE_TEXT, 0, ToolBarButtonGroup.POLICY_MULTI, 0.7);
    private final ToolBarButtonGroup bottomBar = new ToolBarButtonGroup(this, ToolBarButtonGroup.STYLE_ICON, 1, ToolBarButtonGroup.POLICY_MULTI, 0.7);
    private final java.util.Hashtable barOf = new java.util.Hashtable();
    private final java.util.Hashtable panelNames = new java.util.Hashtable();
    private final javax.swing.JToolBar[] barButtons = new javax.swing.JToolBar[3];
    private JCheckBoxMenuItem showBarsItem;

    /**
     * Puts the panel into the bar under the name, its size kept under the settings' key, and lets
     * the shortcut show it (focusing focus, if given) or hide it when it is shown (and has the focus).
     */
    private void addPanel(final ToolBarButtonGroup bar, final String name, javax.swing.JComponent panel, String stateKey,
            ShortcutKey key, final Component focus) {
        bar.addButton(name, name, iconManager.getIcon(stateKey.substring(0, stateKey.indexOf("_STATE")).toLowerCase()), stateKey, null);
        bar.getComponentByName(name).setContent(panel);
        barOf.put(panel, bar);
        panelNames.put(panel, name);
        bindKey(key, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (bar.isSelectedName(name) && (focus == null || focus.hasFocus())) {
                    bar.clearSelection();
                } else {
                    bar.selectByName(name);
                    if (focus != null) {
                        focus.requestFocusInWindow();
                    }
                }
            }
        });
    }

    /**
     * Lays the bars around the editors, reads their sizes from the settings, shows the file
     * browser and adds "Show bars" to the Options menu.
     */
    private void addBars() {
        addPanel(bottomBar, "Search", getSearchPanel(), "SEARCHBROWSER_STATE", ShortcutKey.APPLICATION_SHOW_SEARCHBROWSER_KEY, null);
        bottomBar.setFirstComponent(editorTabs);
        bottomBar.setResizeWeight(1.0);
        rightBar.setFirstComponent(bottomBar);
        rightBar.setResizeWeight(1.0);
        sideBar.setSecondComponent(rightBar);
        sideBar.setMode(1);
        javax.swing.JPanel center = new javax.swing.JPanel(new BorderLayout());
        center.add(sideBar, BorderLayout.CENTER);
        getContentPane().add(center, BorderLayout.CENTER);
        // The buttons' labels are painted in the colour the bars take from the window.
        ToolBarButtonGroup[] bars = {sideBar, rightBar, bottomBar};
        for (int i = 0; i < bars.length; i++) {
            barButtons[i] = new javax.swing.JToolBar(i < 2 ? javax.swing.JToolBar.VERTICAL : javax.swing.JToolBar.HORIZONTAL);
            barButtons[i].setFloatable(false);
            javax.swing.JComponent[] buttons = bars[i].createComponents();
            for (int j = 0; j < buttons.length; j++) {
                barButtons[i].add(buttons[j]);
            }
            bars[i].loadStates();
        }
        center.add(barButtons[2], BorderLayout.SOUTH);
        getContentPane().add(barButtons[0], BorderLayout.WEST);
        getContentPane().add(barButtons[1], BorderLayout.EAST);
        sideBar.selectByName("Files");
        showBarsItem = new ThemedCheckBoxMenuItem("Show bars");
        showBarsItem.setSelected(true);
        showBarsItem.addItemListener(new ToggleItemListener(this));
        for (int i = 0; i < getJMenuBar().getMenuCount(); i++) {
            if ("Options".equals(getJMenuBar().getMenu(i).getText())) {
                getJMenuBar().getMenu(i).add(showBarsItem);
            }
        }
        bindKey(ShortcutKey.APPLICATION_SHOW_BARS, new ToggleSelectionAction(this));
        // The close-window key hides the bar's panel that holds the focus.
        bindKey(ShortcutKey.APPLICATION_CLOSE_CURRENT_WINDOW_KEY, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (int i = 0; i < bars.length; i++) {
                    if (bars[i].getSelectedComponent() != null && javax.swing.SwingUtilities.isDescendingFrom((Component) e.getSource(), bars[i].getSelectedComponent())) {
                        bars[i].clearSelection();
                    }
                }
            }
        });
    }

    /** The bar under the editors, whose shown panel the project keeps. */
    public ToolBarButtonGroup getToolBook() {
        return bottomBar;
    }

    /** The bar at the left, whose shown panel the project keeps. */
    public ToolBarButtonGroup getSideToolBook() {
        return sideBar;
    }

    public static JCheckBoxMenuItem getToggleItem(AppContext ctx) {
        return ctx.showBarsItem;
    }

    /** The bars' buttons show while "Show bars" is checked. */
    public static void refreshToggleState(AppContext ctx) {
        for (int i = 0; i < ctx.barButtons.length; i++) {
            ctx.barButtons[i].setVisible(ctx.showBarsItem.isSelected());
        }
        ctx.getContentPane().validate();
    }

    /** Keeps the panels' sizes in the settings. */
    public void saveBarStates() {
        sideBar.saveStates();
        rightBar.saveStates();
        bottomBar.saveStates();
    }

    // quickfix branch: the code jobs, which also apply the quick fixes of the inspection results.
    private CodeJobs codeJobs;

    public CodeJobs getCodeJobs() {
        return codeJobs;
    }
}
