import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenuBar;

/**
 * The main window: the menus, the named actions and the icons, over the application that owns it.
 */
public class AppContext extends JFrame {
    private final BuildConfig application;
    private final ActionRegistry actionManager = new ActionRegistry();
    private final ComponentStyle iconManager = new ComponentStyle();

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
        addFileBrowser();

        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                AppContext.this.application.exit();
            }
        });
        setSize(900, 650);
        setLocationRelativeTo(null);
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
     * Opens the file in an editor.
     */
    public void openFile(File file) {
        setTitle(file.getName() + " - Java IDE");
    }

    public BuildConfig getApplication() {
        return application;
    }

    public ComponentStyle getComponentStyle() {
        return iconManager;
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
}
