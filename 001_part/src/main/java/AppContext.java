import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRootPane;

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

        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                AppContext.this.application.exit();
            }
        });
        setSize(900, 650);
        setLocationRelativeTo(null);
        startHelp();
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

    // The messages; the Help menu's jobs and the licence checks at the start; web pages.
    private MessageDialogs messages;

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

    public boolean isCustomDecorated() {
        return getRootPane().getWindowDecorationStyle() != JRootPane.NONE;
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
                    new ProcessBuilder(commandLine(tool.executable + " " + tool.parameters.replace("$URL$", url)))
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
}
