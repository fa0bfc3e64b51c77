/*
 * Builds the Refactor menu in eight groups divided by separators: generify; rename and move;
 * organize imports; extract, introduce and surround; setters/getters and constructor; implement
 * and override; documentation; and undo. Unlike the Debug and Goto menus, it sets most mnemonics
 * right after each add, which works because the field is already assigned at that point. The
 * constructor ends by calling applyConfiguration with the application's configuration, which
 * passes item fields paired with ShortcutKey constants to AppContext.bindShortcut.
 */
import javax.swing.JSeparator;

public class RefactorMenu extends ThemedMenu {
    /**
     * Every field is set inside its add call. The mnemonic calls and applyConfiguration then
     * dereference it, so each must be assigned before either runs.
     */
    private ActionMenuItem generifyFileItem;
    private ActionMenuItem generifyProjectItem;
    private ActionMenuItem renameItem;
    private ActionMenuItem moveClassesItem;
    private ActionMenuItem organizeImportsItem;
    private ActionMenuItem extractMethodItem;
    private ActionMenuItem introduceVariableItem;
    private ActionMenuItem surroundItem;
    private ActionMenuItem settersAndGettersItem;
    private ActionMenuItem constructorItem;
    private ActionMenuItem implementMethodsItem;
    private ActionMenuItem overrideMethodItem;
    private ActionMenuItem documentizeItem;
    private ActionMenuItem documentizeFileItem;
    private ActionMenuItem undoItem;
    /**
     * The final context that supplies icons, actions, the configuration and shortcut binding.
     */
    private final AppContext appContext;

    public RefactorMenu(final AppContext ctx) {
        super("Refactor");
        // Set before any item is built, because each lookup reads this field rather than ctx.
        this.appContext = ctx;
        setMnemonic('R');

        // The two generify items get mnemonics but no shortcut in applyConfiguration.
        add(generifyFileItem = new ActionMenuItem("Generify file", AppContext.getIconManager(appContext).getIcon("toolbar-empty"), AppContext.getActionManager(appContext).getAction("generifyFile")));
        // setMnemonic(char) maps a lowercase letter to the uppercase key, so letters across this
        // menu must differ ignoring case. F, P, R, M, I, X, V, T, S, C, A, D, N and U are taken.
        generifyFileItem.setMnemonic('f');
        add(generifyProjectItem = new ActionMenuItem("Generify project...", AppContext.getIconManager(appContext).getIcon("toolbar-empty"), AppContext.getActionManager(appContext).getAction("generifyProject")));
        generifyProjectItem.setMnemonic('p');

        
        add(new JSeparator());
        // Rename and Move use their own toolbar icons and, like most items below, get both a
        // mnemonic and a shortcut.
        add(renameItem = new ActionMenuItem("Rename...", AppContext.getIconManager(appContext).getIcon("toolbar-renameIdentifier"), AppContext.getActionManager(appContext).getAction("renameIdentifier")));
        renameItem.setMnemonic('R');
        add(moveClassesItem = new ActionMenuItem("Move classes/packages...", AppContext.getIconManager(appContext).getIcon("toolbar-moveClasses"), AppContext.getActionManager(appContext).getAction("moveClasses")));
        moveClassesItem.setMnemonic('M');
        
        add(new JSeparator());
        // Organize imports sits alone between two separators and gets mnemonic i.
        add(organizeImportsItem = new ActionMenuItem("Organize imports / Auto import", AppContext.getIconManager(appContext).getIcon("toolbar-empty"), AppContext.getActionManager(appContext).getAction("organizeImports")));
        organizeImportsItem.setMnemonic('i');

        add(new JSeparator());

        add(extractMethodItem = new ActionMenuItem("Extract method...", AppContext.getIconManager(appContext).getIcon("toolbar-empty"), AppContext.getActionManager(appContext).getAction("extractMethod")));
        // Extract method takes x; no item in this menu uses E.
        extractMethodItem.setMnemonic('x');
        add(introduceVariableItem = new ActionMenuItem("Introduce variable...", AppContext.getIconManager(appContext).getIcon("toolbar-empty"), AppContext.getActionManager(appContext).getAction("introduceVariable")));
        introduceVariableItem.setMnemonic('v');
        // Surround uses t, and S goes to Create setters and getters below.
        add(surroundItem = new ActionMenuItem("Surround with try/catch", AppContext.getIconManager(appContext).getIcon("toolbar-empty"), AppContext.getActionManager(appContext).getAction("surroundWithTryCatch")));
        surroundItem.setMnemonic('t');

        add(new JSeparator());

        add(settersAndGettersItem = new ActionMenuItem("Create setters and getters", AppContext.getIconManager(appContext).getIcon("toolbar-empty"), AppContext.getActionManager(appContext).getAction("createSettersAndGetters")));
        settersAndGettersItem.setMnemonic('s');

        add(constructorItem = new ActionMenuItem("Create constructor", AppContext.getIconManager(appContext).getIcon("toolbar-empty"), AppContext.getActionManager(appContext).getAction("createConstructor")));
        constructorItem.setMnemonic('c');

        add(new JSeparator());

        add(implementMethodsItem = new ActionMenuItem("Implement all abstract/interface methods", AppContext.getIconManager(appContext).getIcon("toolbar-empty"), AppContext.getActionManager(appContext).getAction("implementMethods")));
        add(overrideMethodItem = new ActionMenuItem("Override method", AppContext.getIconManager(appContext).getIcon("toolbar-empty"), AppContext.getActionManager(appContext).getAction("overrideMethod")));
        // This is set after both adds. overrideMethodItem is left without a mnemonic but is bound
        // to a shortcut below.
        implementMethodsItem.setMnemonic('a');

        add(new JSeparator());

        // The two documentation items get different mnemonic letters, d and n, and both are bound
        // below.
        add(documentizeItem = new ActionMenuItem("Insert method documentation", AppContext.getIconManager(appContext).getIcon("toolbar-empty"), AppContext.getActionManager(appContext).getAction("documentize")));

        documentizeItem.setMnemonic('d');

        add(documentizeFileItem = new ActionMenuItem("Insert all missing method documentations", AppContext.getIconManager(appContext).getIcon("toolbar-empty"), AppContext.getActionManager(appContext).getAction("documentizeFile")));

        // The file-wide variant uses n, since d is already held by Insert method documentation.
        documentizeFileItem.setMnemonic('n');


        add(new JSeparator());

        // Undo last refactoring has a mnemonic but no shortcut binding.
        add(undoItem = new ActionMenuItem("Undo last refactoring", AppContext.getIconManager(appContext).getIcon("toolbar-undo"), AppContext.getActionManager(appContext).getAction("undoLastRefactoring")));
        undoItem.setMnemonic('U');
        // This is the last step because it dereferences the item fields, all of which must be
        // assigned by now.
        applyConfiguration(AppContext.getApplication(appContext).getConfiguration());
    }

			/**
			 * conf is not read. Generify file, generify project and undo are not bound here, so
			 * they keep only their mnemonics.
			 */
			public void applyConfiguration(Configuration conf) {
				// Bindings mostly follow menu order, but Organize imports is bound after Extract
				// method and Introduce variable even though it is added before them.
				AppContext.bindShortcut(appContext, renameItem, ShortcutKey.APPLICATION_RENAME_IDENTIFIER_KEY);
				AppContext.bindShortcut(appContext, moveClassesItem, ShortcutKey.APPLICATION_MOVE_CLASSES_KEY);
				AppContext.bindShortcut(appContext, extractMethodItem, ShortcutKey.APPLICATION_EXTRACT_METHOD_KEY);
				// The constant name APPLICATION_INTRODUCEVARIABLE_METHOD_KEY is used exactly as
				// spelled.
				AppContext.bindShortcut(appContext, introduceVariableItem, ShortcutKey.APPLICATION_INTRODUCEVARIABLE_METHOD_KEY);
				AppContext.bindShortcut(appContext, organizeImportsItem, ShortcutKey.APPLICATION_ORGANIZE_IMPORTS_KEY);
				AppContext.bindShortcut(appContext, surroundItem, ShortcutKey.APPLICATION_SURROUND_WITH_TRYCATCH_KEY);
				AppContext.bindShortcut(appContext, settersAndGettersItem, ShortcutKey.APPLICATION_CREATE_SETTERS_AND_GETTERS_KEY);
				AppContext.bindShortcut(appContext, constructorItem, ShortcutKey.APPLICATION_CREATE_CONSTRUCTOR_KEY);
				AppContext.bindShortcut(appContext, implementMethodsItem, ShortcutKey.APPLICATION_IMPLEMENT_METHODS_KEY);
				// Override method is the only item bound to a key without the APPLICATION_ prefix.
				AppContext.bindShortcut(appContext, overrideMethodItem, ShortcutKey.OVERRIDE_METHOD_KEY);
				AppContext.bindShortcut(appContext, documentizeItem, ShortcutKey.APPLICATION_DOCUMENTIZE_KEY);
				// The last binding is Insert all missing method documentations; Undo last
				// refactoring, which is added after it, gets none.
				AppContext.bindShortcut(appContext, documentizeFileItem, ShortcutKey.APPLICATION_DOCUMENTIZE_FILE_KEY);
			}
}
