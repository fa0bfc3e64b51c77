/**
 * Builds the Options menu with a single Preferences entry whose icon and action come from the
 * shared AppContext. Its shortcut is bound by applyConfiguration, which the constructor does not
 * call, so that method must be called after construction.
 */
public class OptionsMenu extends ThemedMenu {
    private ActionMenuItem preferencesItem;
    private final AppContext appContext;

    public OptionsMenu(final AppContext ctx) {
        super("Options");
        this.appContext = ctx;
        setMnemonic('O');

        add(preferencesItem = new ActionMenuItem("Preferences...", AppContext.getIconManager(appContext).getIcon("toolbar-empty"), AppContext.getActionManager(appContext).getAction("showPreferencesDialog")));
        preferencesItem.setMnemonic('P');
    }

			public void applyConfiguration(Configuration conf) {
				AppContext.bindShortcut(appContext, preferencesItem, ShortcutKey.APPLICATION_SHOW_PREFERENCES_DIALOG_KEY);
			}
}
