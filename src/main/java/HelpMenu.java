/*
 * Builds the Help menu. Each entry pairs a label and mnemonic with an icon and an action, both
 * looked up by string key through the shared AppContext, and separators split the entries into
 * groups. The Register entry is included only when the application reports a non-null license.
 * Once every item exists, the constructor applies the application's configuration, which binds a
 * keyboard shortcut to the context help entry.
 */
import javax.swing.JSeparator;

public class HelpMenu extends ThemedMenu {
    /**
     * Kept as a field, unlike the other items, because applyConfiguration binds its shortcut after
     * the item is built.
     */
    private ActionMenuItem contextHelpItem;
    private final AppContext appContext;

    public HelpMenu(final AppContext ctx) {
        super("Help");
        this.appContext = ctx;
        setMnemonic('H');

        contextHelpItem = new ActionMenuItem("Context-sensitive Java help...", AppContext.getIconManager(appContext).getIcon("toolbar-showHelp"), AppContext.getActionManager(appContext).getAction("showHelp"));
        contextHelpItem.setMnemonic('J');
        add(contextHelpItem);

        add(new JSeparator());

        ActionMenuItem contentsItem = new ActionMenuItem("Contents...", AppContext.getIconManager(appContext).getIcon("toolbar-empty"), AppContext.getActionManager(appContext).getAction("showHelpContents"));
        contentsItem.setMnemonic('C');
        add(contentsItem);

        ActionMenuItem websiteItem = new ActionMenuItem("Acmesoft website...", AppContext.getIconManager(appContext).getIcon("toolbar-empty"), AppContext.getActionManager(appContext).getAction("showVallarenWebSite"));
        // Swing's setMnemonic(char) maps lowercase letters to uppercase key codes, so 'w' acts
        // like 'W'.
        websiteItem.setMnemonic('w');
        add(websiteItem);
        add(new JSeparator());

        // The license is checked only once, here, so the menu keeps whatever choice was made at
        // construction.
        if (AppContext.getApplication(appContext).getLicense() != null) {
            ActionMenuItem registerItem = new ActionMenuItem("Register...", AppContext.getIconManager(appContext).getIcon("toolbar-empty"), AppContext.getActionManager(appContext).getAction("showRegistrationDialog"));
            registerItem.setMnemonic('R');
            add(registerItem);
        }

        ActionMenuItem licenseItem = new ActionMenuItem("Show license...", AppContext.getIconManager(appContext).getIcon("toolbar-empty"), AppContext.getActionManager(appContext).getAction("showLicenseDialog"));
        licenseItem.setMnemonic('l');
        add(licenseItem);

        ActionMenuItem aboutItem = new ActionMenuItem("About CodeGuide...", AppContext.getIconManager(appContext).getIcon("toolbar-empty"), AppContext.getActionManager(appContext).getAction("showCopyrightDialog"));
        aboutItem.setMnemonic('A');
        add(aboutItem);

        add(new JSeparator());

        ActionMenuItem systemInfoItem = new ActionMenuItem("System information...", AppContext.getIconManager(appContext).getIcon("toolbar-empty"), AppContext.getActionManager(appContext).getAction("showSystemInfoDialog"));
        systemInfoItem.setMnemonic('S');
        add(systemInfoItem);
        // Runs last so that contextHelpItem is already assigned when its shortcut is bound.
        applyConfiguration(AppContext.getApplication(appContext).getConfiguration());
    }

			public void applyConfiguration(Configuration conf) {
				AppContext.bindShortcut(appContext, contextHelpItem, ShortcutKey.SHOW_HELPER_KEY);
			}
}
