/*
 * Builds the Search menu: usage searches first, then a group of class and method queries, then
 * text find, project search and replace, each group divided by separators. The constructor creates
 * each item from a label, an icon key and an action name through the context's managers and keeps
 * it in a field. It sets mnemonics on most items and finally calls applyConfiguration with the
 * application's configuration, which binds shortcut keys to the stored fields via
 * AppContext.bindShortcut.
 */
import javax.swing.JSeparator;

public class SearchMenu extends ThemedMenu {
    /**
     * Fields are declared in a different order from the menu; for example, findOverriddenItem is
     * declared before findOverridingItem but added after it.
     */
    private ActionMenuItem findItem;
    private ActionMenuItem findNextItem;
    private ActionMenuItem findPreviousItem;
    private ActionMenuItem replaceItem;
    private ActionMenuItem searchProjectItem;
    private ActionMenuItem replaceInProjectItem;
    private ActionMenuItem findUsagesItem;
    private ActionMenuItem findExtendedUsagesItem;
    private ActionMenuItem findSubClassesItem;
    private ActionMenuItem findReturningItem;
    private ActionMenuItem findTakingItem;
    private ActionMenuItem findOverriddenItem;
    private ActionMenuItem findOverridingItem;
    /**
     * Final context used for every icon, action and shortcut lookup.
     */
    private final AppContext appContext;

    public SearchMenu(final AppContext ctx) {
        super("Search");
        // Assigned before the first item, because all lookups read this field, not ctx.
        this.appContext = ctx;
        setMnemonic('S');
				
				// Find usages takes mnemonic F right after its add, whereas the later items get
				// theirs in one block near the end.
				add(findUsagesItem = new ActionMenuItem("Find usages in project", AppContext.getIconManager(appContext).getIcon("toolbar-empty"), AppContext.getActionManager(appContext).getAction("searchUsages")));
        findUsagesItem.setMnemonic('F');

				// Only Find extended usages in this group has its own icon,
				// toolbar-searchIdentifier.
				add(findExtendedUsagesItem = new ActionMenuItem("Find extended usages in project", AppContext.getIconManager(appContext).getIcon("toolbar-searchIdentifier"), AppContext.getActionManager(appContext).getAction("searchExtendedUsages")));
        findExtendedUsagesItem.setMnemonic('i');


        add(new JSeparator());

       

				// The five items in this group get neither a mnemonic nor a shortcut in this
				// class.
				add(findSubClassesItem = new ActionMenuItem("Find sub classes", AppContext.getIconManager(appContext).getIcon("toolbar-empty"), AppContext.getActionManager(appContext).getAction("searchSubClasses")));

				add(findReturningItem = new ActionMenuItem("Find methods returning", AppContext.getIconManager(appContext).getIcon("toolbar-empty"), AppContext.getActionManager(appContext).getAction("searchMethodsReturning")));

				add(findTakingItem = new ActionMenuItem("Find methods taking", AppContext.getIconManager(appContext).getIcon("toolbar-empty"), AppContext.getActionManager(appContext).getAction("searchMethodsTaking")));

				add(findOverridingItem = new ActionMenuItem("Find overriding methods", AppContext.getIconManager(appContext).getIcon("toolbar-empty"), AppContext.getActionManager(appContext).getAction("searchMethodsOverriding")));

				add(findOverriddenItem = new ActionMenuItem("Find overridden methods", AppContext.getIconManager(appContext).getIcon("toolbar-empty"), AppContext.getActionManager(appContext).getAction("searchMethodsOverridden")));

       

        add(new JSeparator());

        // Find is given d while F stays with Find usages, and Find next and Find previous use n
        // and p.
        add(findItem = new ActionMenuItem("Find...", AppContext.getIconManager(appContext).getIcon("toolbar-search"), AppContext.getActionManager(appContext).getAction("showSearchDialog")));
        add(findNextItem = new ActionMenuItem("Find next", AppContext.getIconManager(appContext).getIcon("toolbar-empty"), AppContext.getActionManager(appContext).getAction("findNextMatching")));
        add(findPreviousItem = new ActionMenuItem("Find previous", AppContext.getIconManager(appContext).getIcon("toolbar-empty"), AppContext.getActionManager(appContext).getAction("findPreviousMatching")));
        

        add(new JSeparator());

        // Search in project sits alone between separators and has its own toolbar-searchInFiles
        // icon.
        add(searchProjectItem = new ActionMenuItem("Search in project...", AppContext.getIconManager(appContext).getIcon("toolbar-searchInFiles"), AppContext.getActionManager(appContext).getAction("searchProject")));
        
        add(new JSeparator());

        add(replaceItem = new ActionMenuItem("Replace...", AppContext.getIconManager(appContext).getIcon("toolbar-empty"), AppContext.getActionManager(appContext).getAction("showReplaceDialog")));
        // Replace in project uses j, a letter from "project", since R belongs to Replace.
        add(replaceInProjectItem = new ActionMenuItem("Replace in project...", AppContext.getIconManager(appContext).getIcon("toolbar-empty"), AppContext.getActionManager(appContext).getAction("replaceInProject")));

        // setMnemonic(char) maps a lowercase letter to its uppercase key, so the letters in this
        // menu must stay distinct ignoring case: F, I, D, N, P, R, J and S are taken.
        findItem.setMnemonic('d');
        findNextItem.setMnemonic('n');
        findPreviousItem.setMnemonic('p');
        replaceItem.setMnemonic('R');
        replaceInProjectItem.setMnemonic('j');
        searchProjectItem.setMnemonic('S');
        // This runs last because it reads every item field, and each field is null until its add
        // above has assigned it.
        applyConfiguration(AppContext.getApplication(appContext).getConfiguration());

    }

			/**
			 * conf is not read, and every binding goes through appContext. Only eight items are
			 * bound here, so the group between the first two separators stays menu-only.
			 */
			public void applyConfiguration(Configuration conf) {
				// Binding order matches menu order except for Replace, which is bound before
				// Search in project even though it is added after it.
				AppContext.bindShortcut(appContext, findUsagesItem, ShortcutKey.APPLICATION_FIND_USAGES_KEY);
				AppContext.bindShortcut(appContext, findExtendedUsagesItem, ShortcutKey.APPLICATION_FIND_EXTENDED_USAGES_KEY);
				// The find and replace items bound here use EDITOR_ keys, while the usage and
				// project-wide items use APPLICATION_ keys.
				AppContext.bindShortcut(appContext, findItem, ShortcutKey.EDITOR_SEARCH_DIALOG_KEY);
				AppContext.bindShortcut(appContext, findNextItem, ShortcutKey.EDITOR_FIND_NEXT_KEY);
				AppContext.bindShortcut(appContext, findPreviousItem, ShortcutKey.EDITOR_FIND_PREVIOUS_KEY);
				AppContext.bindShortcut(appContext, replaceItem, ShortcutKey.EDITOR_REPLACE_DIALOG_KEY);
				AppContext.bindShortcut(appContext, searchProjectItem, ShortcutKey.APPLICATION_SEARCH_PROJECT_KEY);
				AppContext.bindShortcut(appContext, replaceInProjectItem, ShortcutKey.APPLICATION_REPLACE_IN_PROJECT_KEY);
			}
}
