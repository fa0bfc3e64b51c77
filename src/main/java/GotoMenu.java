import javax.swing.JSeparator;

public class GotoMenu extends ThemedMenu {
    /**
     * Field order does not follow menu order: matchingParenItem is declared first but added fifth,
     * after Line.
     */
    private ActionMenuItem matchingParenItem;
    private ActionMenuItem definitionItem;
    private ActionMenuItem classItem;
    private ActionMenuItem symbolItem;
    private ActionMenuItem lineItem;
    private ActionMenuItem nextDeclarationItem;
    private ActionMenuItem previousDeclarationItem;
    private ActionMenuItem nextErrorItem;
    private ActionMenuItem previousErrorItem;
    private ActionMenuItem nextInspectionItem;
    private ActionMenuItem previousInspectionItem;
    private ActionMenuItem nextTodoItem;
    private ActionMenuItem previousTodoItem;
    /**
     * The caret and file fields are bound to ShortcutKey constants that lack the _KEY suffix,
     * unlike the other navigation fields.
     */
    private ActionMenuItem nextCaretItem;
    private ActionMenuItem previousCaretItem;
    private ActionMenuItem nextFileItem;
    private ActionMenuItem previousFileItem;
    private ActionMenuItem nextBookmarkItem;
    private ActionMenuItem previousBookmarkItem;
    private ActionMenuItem toggleBookmarkItem;
    private ActionMenuItem removeBookmarksItem;
    /**
     * All icon, action and shortcut lookups go through this final context.
     */
    private final AppContext appContext;

    public GotoMenu(final AppContext ctx) {
        super("Goto");
        // This must come before the first item, since every lookup below reads the field, not ctx.
        this.appContext = ctx;
        setMnemonic('G');

        // Definition, Class and Symbol have their own icons and shortcuts but no mnemonics.
        add(definitionItem = new ActionMenuItem("Definition", AppContext.getIconManager(appContext).getIcon("toolbar-gotoDefinition"), AppContext.getActionManager(appContext).getAction("gotoDefinition")));
        add(classItem = new ActionMenuItem("Class...", AppContext.getIconManager(appContext).getIcon("toolbar-gotoClass"), AppContext.getActionManager(appContext).getAction("gotoClass")));
        add(symbolItem = new ActionMenuItem("Symbol...", AppContext.getIconManager(appContext).getIcon("toolbar-gotoSymbol"), AppContext.getActionManager(appContext).getAction("gotoSymbol")));

        add(new JSeparator());

        // Line gets mnemonic L and a shortcut, while Matching paren below gets a shortcut only.
        add(lineItem = new ActionMenuItem("Line...", AppContext.getIconManager(appContext).getIcon("toolbar-empty"), AppContext.getActionManager(appContext).getAction("gotoLine")));
        // This item uses the action named move_to_matching_paren, unlike the goto-prefixed names
        // around it, and the string must match exactly as written.
        add(matchingParenItem = new ActionMenuItem("Matching paren", AppContext.getIconManager(appContext).getIcon("toolbar-empty"), AppContext.getActionManager(appContext).getAction("move_to_matching_paren")));

        add(new JSeparator());

        // Only Next declaration uses the featurelistener-type icon; its Previous partner and most
        // other items in this menu use toolbar-empty.
        add(nextDeclarationItem = new ActionMenuItem("Next declaration", AppContext.getIconManager(appContext).getIcon("featurelistener-type"), AppContext.getActionManager(appContext).getAction("gotoNextDeclaration")));
        add(previousDeclarationItem = new ActionMenuItem("Previous declaration", AppContext.getIconManager(appContext).getIcon("toolbar-empty"), AppContext.getActionManager(appContext).getAction("gotoPreviousDeclaration")));

        add(new JSeparator());

        // Errors and inspection results share one group. All four are bound below, but only the
        // two error items get mnemonics, e and r.
        add(nextErrorItem = new ActionMenuItem("Next error", AppContext.getIconManager(appContext).getIcon("toolbar-empty"), AppContext.getActionManager(appContext).getAction("gotoNextError")));
        add(previousErrorItem = new ActionMenuItem("Previous error", AppContext.getIconManager(appContext).getIcon("toolbar-empty"), AppContext.getActionManager(appContext).getAction("gotoPreviousError")));
        add(nextInspectionItem = new ActionMenuItem("Next inspection result", AppContext.getIconManager(appContext).getIcon("toolbar-empty"), AppContext.getActionManager(appContext).getAction("gotoNextInspectionResult")));
        add(previousInspectionItem = new ActionMenuItem("Previous inspection result", AppContext.getIconManager(appContext).getIcon("toolbar-empty"), AppContext.getActionManager(appContext).getAction("gotoPreviousInspectionResult")));

        add(new JSeparator());

        add(nextTodoItem = new ActionMenuItem("Next TODO", AppContext.getIconManager(appContext).getIcon("toolbar-empty"), AppContext.getActionManager(appContext).getAction("gotoNextTodo")));
        add(previousTodoItem = new ActionMenuItem("Previous TODO", AppContext.getIconManager(appContext).getIcon("toolbar-empty"), AppContext.getActionManager(appContext).getAction("gotoPreviousTodo")));


        add(new JSeparator());

        // The caret and file navigation items get shortcuts below but no mnemonics.
        add(nextCaretItem = new ActionMenuItem("Next caret position", AppContext.getIconManager(appContext).getIcon("toolbar-empty"), AppContext.getActionManager(appContext).getAction("gotoNextCaretPosition")));
        add(previousCaretItem = new ActionMenuItem("Previous caret position", AppContext.getIconManager(appContext).getIcon("toolbar-empty"), AppContext.getActionManager(appContext).getAction("gotoPreviousCaretPosition")));

        // Next file and Previous file share a group with the caret items, and the next separator
        // comes only before the bookmarks.
        add(nextFileItem = new ActionMenuItem("Next file", AppContext.getIconManager(appContext).getIcon("toolbar-empty"), AppContext.getActionManager(appContext).getAction("gotoNextFile")));
        add(previousFileItem = new ActionMenuItem("Previous file", AppContext.getIconManager(appContext).getIcon("toolbar-empty"), AppContext.getActionManager(appContext).getAction("gotoPreviousFile")));

        add(new JSeparator());

        // removeBookmarksItem is the only item in this menu that applyConfiguration does not bind.
        add(nextBookmarkItem = new ActionMenuItem("Next bookmark", AppContext.getIconManager(appContext).getIcon("toolbar-empty"), AppContext.getActionManager(appContext).getAction("gotoNextBookmark")));
        add(previousBookmarkItem = new ActionMenuItem("Previous bookmark", AppContext.getIconManager(appContext).getIcon("toolbar-empty"), AppContext.getActionManager(appContext).getAction("gotoPreviousBookmark")));
        // Toggle bookmark is the one item in the bookmark group with its own icon key,
        // editor-bookmark.
        add(toggleBookmarkItem = new ActionMenuItem("Toggle bookmark", AppContext.getIconManager(appContext).getIcon("editor-bookmark"), AppContext.getActionManager(appContext).getAction("toggleBookmark")));
        add(removeBookmarksItem = new ActionMenuItem("Remove all bookmarks", AppContext.getIconManager(appContext).getIcon("toolbar-empty"), AppContext.getActionManager(appContext).getAction("removeAllBookmarks")));

        // setMnemonic(char) maps lowercase letters to the uppercase key. L, N, P, E, R, B, V, T
        // and A are in use, so a new mnemonic must avoid them ignoring case.
        lineItem.setMnemonic('L');
        nextDeclarationItem.setMnemonic('N');
        previousDeclarationItem.setMnemonic('P');
        nextErrorItem.setMnemonic('e');
        previousErrorItem.setMnemonic('r');
        nextBookmarkItem.setMnemonic('b');
        // Previous bookmark takes v, a letter from "Previous", because P already belongs to
        // Previous declaration and b to Next bookmark.
        previousBookmarkItem.setMnemonic('v');
        toggleBookmarkItem.setMnemonic('T');
        removeBookmarksItem.setMnemonic('A');
        // This must follow every add, because applyConfiguration reads all item fields and any
        // still null would reach bindShortcut.
        applyConfiguration(AppContext.getApplication(appContext).getConfiguration());
    }
    
    /**
     * conf is not read; every binding goes through appContext. Twenty items are bound: every item
     * except removeBookmarksItem.
     */
    public void applyConfiguration(Configuration conf) {
        // Matching paren is bound first even though it is added after Line, so the binding order
        // here does not follow menu order.
        AppContext.bindShortcut(appContext, matchingParenItem, ShortcutKey.EDITOR_MATCHING_PAREN_KEY);
        
        AppContext.bindShortcut(appContext, definitionItem, ShortcutKey.EDITOR_GOTO_DEFINITION_KEY);
        AppContext.bindShortcut(appContext, classItem, ShortcutKey.EDITOR_GOTO_CLASS_KEY);
        AppContext.bindShortcut(appContext, symbolItem, ShortcutKey.EDITOR_GOTO_SYMBOL_KEY);
       
        AppContext.bindShortcut(appContext, lineItem, ShortcutKey.EDITOR_GOTO_LINE_KEY);
        AppContext.bindShortcut(appContext, nextDeclarationItem, ShortcutKey.EDITOR_GOTO_NEXT_DECLARATION_KEY);
        AppContext.bindShortcut(appContext, previousDeclarationItem, ShortcutKey.EDITOR_GOTO_PREVIOUS_DECLARATION_KEY);
        AppContext.bindShortcut(appContext, nextErrorItem, ShortcutKey.EDITOR_GOTO_NEXT_ERROR_KEY);
        AppContext.bindShortcut(appContext, previousErrorItem, ShortcutKey.EDITOR_GOTO_PREVIOUS_ERROR_KEY);
        AppContext.bindShortcut(appContext, nextInspectionItem, ShortcutKey.EDITOR_GOTO_NEXT_INSPECTION_RESULT_KEY);
        AppContext.bindShortcut(appContext, previousInspectionItem, ShortcutKey.EDITOR_GOTO_PREVIOUS_INSPECTION_RESULT_KEY);
        AppContext.bindShortcut(appContext, nextTodoItem, ShortcutKey.EDITOR_GOTO_NEXT_TODO_KEY);
        AppContext.bindShortcut(appContext, previousTodoItem, ShortcutKey.EDITOR_GOTO_PREVIOUS_TODO_KEY);
        
        // These four keys are named without the _KEY suffix and must be written exactly as they
        // stand.
        AppContext.bindShortcut(appContext, nextCaretItem, ShortcutKey.EDITOR_GOTO_NEXT_POS);
        AppContext.bindShortcut(appContext, previousCaretItem, ShortcutKey.EDITOR_GOTO_PREVIOUS_POS);
        AppContext.bindShortcut(appContext, nextFileItem, ShortcutKey.EDITOR_GOTO_NEXT_FILE);
        AppContext.bindShortcut(appContext, previousFileItem, ShortcutKey.EDITOR_GOTO_PREVIOUS_FILE);
        // The bookmark bindings end with Toggle bookmark, which uses EDITOR_TOGGLE_BOOKMARK_KEY
        // without GOTO in its name.
        AppContext.bindShortcut(appContext, nextBookmarkItem, ShortcutKey.EDITOR_GOTO_NEXT_BOOKMARK_KEY);
        AppContext.bindShortcut(appContext, previousBookmarkItem, ShortcutKey.EDITOR_GOTO_PREVIOUS_BOOKMARK_KEY);
        AppContext.bindShortcut(appContext, toggleBookmarkItem, ShortcutKey.EDITOR_TOGGLE_BOOKMARK_KEY);
    }
}
