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

        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                AppContext.this.application.exit();
            }
        });
        setSize(900, 650);
        setLocationRelativeTo(null);
        registerPreferences();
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
}
