/*
 * Builds the Debug menu. The constructor creates each item from a label, an icon looked up by key
 * in the icon manager and an action looked up by name in the action manager. It adds the items in
 * display order with separators between groups, then sets their mnemonics. Every item it later
 * touches is kept in a field. As its last step the constructor calls applyConfiguration with the
 * application's configuration, which hands those fields, each paired with a ShortcutKey constant,
 * to AppContext.bindShortcut.
 */
import javax.swing.JSeparator;

public class DebugMenu extends ThemedMenu {
    /**
     * Each item field is assigned inside its add call in the constructor and is read again by the
     * mnemonic block and by applyConfiguration; until then it is null.
     */
    private ActionMenuItem suspendItem;
    private ActionMenuItem runItem;
    private ActionMenuItem runToCursorItem;
    private ActionMenuItem toggleBreakpointItem;
    private ActionMenuItem addWatchItem;
    private ActionMenuItem enableAllItem;
    private ActionMenuItem disableAllItem;
    private ActionMenuItem removeAllItem;
    private ActionMenuItem attachItem;
    private ActionMenuItem debugInfoItem;
    private ActionMenuItem stepIntoItem;
    private ActionMenuItem stepOverItem;
    private ActionMenuItem stepOutItem;
    private ActionMenuItem stopItem;
    private ActionMenuItem hotSwapItem;
    /**
     * Every icon, action and shortcut lookup goes through this context, and it is final, so the
     * menu stays tied to the context it was built with.
     */
    private final AppContext appContext;

    public DebugMenu(final AppContext ctx) {
        super("Debug");
        // This assignment has to come before the first item is built, because the lookups below
        // read the field rather than the ctx parameter and would otherwise pass null.
        this.appContext = ctx;
        setMnemonic('D');

        // Items appear in the order they are added, and the icon key and action name strings are
        // looked up exactly as spelled.
        add(runItem = new ActionMenuItem("Run/Continue", AppContext.getIconManager(appContext).getIcon("toolbar-executeInDebugger"), AppContext.getActionManager(appContext).getAction("runInDebugger")));

        add(new JSeparator());

        // These four stepping items form one group between separators, and each gets both a
        // mnemonic and a shortcut further down.
        add(runToCursorItem = new ActionMenuItem("Run to cursor", AppContext.getIconManager(appContext).getIcon("toolbar-runToCursor"), AppContext.getActionManager(appContext).getAction("runToCursor")));
        add(stepIntoItem = new ActionMenuItem("Step into", AppContext.getIconManager(appContext).getIcon("toolbar-stepin"), AppContext.getActionManager(appContext).getAction("stepInto")));
        add(stepOverItem = new ActionMenuItem("Step over", AppContext.getIconManager(appContext).getIcon("toolbar-stepover"), AppContext.getActionManager(appContext).getAction("stepOver")));
        add(stepOutItem = new ActionMenuItem("Step out", AppContext.getIconManager(appContext).getIcon("toolbar-stepout"), AppContext.getActionManager(appContext).getAction("stepOut")));

        add(new JSeparator());

        // Suspend is backed by the action named "break", not "suspend", so look it up under that
        // name.
        add(suspendItem = new ActionMenuItem("Suspend", AppContext.getIconManager(appContext).getIcon("toolbar-suspend"), AppContext.getActionManager(appContext).getAction("break")));

        add(new JSeparator());

        add(stopItem = new ActionMenuItem("Stop", AppContext.getIconManager(appContext).getIcon("toolbar-stop"), AppContext.getActionManager(appContext).getAction("stop")));

        add(new JSeparator());

        // HotSwap runs the "fixAndContinue" action and is bound below to
        // DEBUGGER_REPLACE_MODIFIED_CLASSES.
        add(hotSwapItem = new ActionMenuItem("HotSwap modified classes", AppContext.getIconManager(appContext).getIcon("toolbar-fixAndContinue"), AppContext.getActionManager(appContext).getAction("fixAndContinue")));

        add(new JSeparator());

        add(toggleBreakpointItem = new ActionMenuItem("Toggle breakpoint", AppContext.getIconManager(appContext).getIcon("editor-breakpoint"), AppContext.getActionManager(appContext).getAction("toggleBreakpoint")));
        // Enable all and disable all get shortcuts below but no mnemonic.
        add(enableAllItem = new ActionMenuItem("Enable all breakpoints", AppContext.getIconManager(appContext).getIcon("toolbar-empty"), AppContext.getActionManager(appContext).getAction("enableAllBreakpoints")));
        add(disableAllItem = new ActionMenuItem("Disable all breakpoints", AppContext.getIconManager(appContext).getIcon("toolbar-empty"), AppContext.getActionManager(appContext).getAction("disableAllBreakpoints")));
        // Remove all breakpoints gets mnemonic a, making it the only one of the three bulk
        // breakpoint items with a mnemonic.
        add(removeAllItem = new ActionMenuItem("Remove all breakpoints", AppContext.getIconManager(appContext).getIcon("toolbar-empty"), AppContext.getActionManager(appContext).getAction("removeAllBreakpoints")));

        add(new JSeparator());

        // The last three items get no shortcut below, and only Add watch gets a mnemonic.
        add(addWatchItem = new ActionMenuItem("Add watch...", AppContext.getIconManager(appContext).getIcon("debugbrowser-watch"), AppContext.getActionManager(appContext).getAction("addWatch")));

        add(new JSeparator());
        // Attach and server information use the toolbar-empty icon key, like the bulk breakpoint
        // items.
        add(attachItem = new ActionMenuItem("Attach to remote process...", AppContext.getIconManager(appContext).getIcon("toolbar-empty"), AppContext.getActionManager(appContext).getAction("attachToRemoteDebuggee")));
        add(debugInfoItem = new ActionMenuItem("Debugging server information....", AppContext.getIconManager(appContext).getIcon("toolbar-empty"), AppContext.getActionManager(appContext).getAction("showRemoteDebuggingServerInformation")));

        // Mnemonics are set only after all adds. The eleven letters used here, H, R, C, I, V, O,
        // S, T, B, A and W, are distinct even ignoring case, so a new one should avoid them.
        hotSwapItem.setMnemonic('H');
        runItem.setMnemonic('R');
        runToCursorItem.setMnemonic('c');
        stepIntoItem.setMnemonic('i');
        stepOverItem.setMnemonic('v');
        stepOutItem.setMnemonic('O');
        suspendItem.setMnemonic('S');
        stopItem.setMnemonic('t');
        toggleBreakpointItem.setMnemonic('b');
        removeAllItem.setMnemonic('a');
        addWatchItem.setMnemonic('w');
        // This must stay after all the adds, because applyConfiguration reads the item fields and
        // they are null until assigned above.
        applyConfiguration(AppContext.getApplication(appContext).getConfiguration());
    }

			/**
			 * conf is not read. Twelve items are bound; addWatchItem, attachItem and debugInfoItem
			 * are not, so this method gives them no accelerator.
			 */
			public void applyConfiguration(Configuration conf) {
				// Bindings run in a different order from the menu, so a new item that needs a
				// shortcut needs both an add call in the constructor and a line here.
				AppContext.bindShortcut(appContext, hotSwapItem, ShortcutKey.DEBUGGER_REPLACE_MODIFIED_CLASSES);
				// Stop uses an APPLICATION_ key, while every other binding in this menu uses a
				// DEBUGGER_ key.
				AppContext.bindShortcut(appContext, stopItem, ShortcutKey.APPLICATION_STOP_KEY);
				// Suspend's key is DEBUGGER_BREAK_KEY, in line with its break action name.
				AppContext.bindShortcut(appContext, suspendItem, ShortcutKey.DEBUGGER_BREAK_KEY);
				AppContext.bindShortcut(appContext, toggleBreakpointItem, ShortcutKey.DEBUGGER_TOGGLE_BREAKPOINT_KEY);
				AppContext.bindShortcut(appContext, enableAllItem, ShortcutKey.DEBUGGER_ENABLE_ALL_BREAKPOINTS_KEY);
				AppContext.bindShortcut(appContext, disableAllItem, ShortcutKey.DEBUGGER_DISABLE_ALL_BREAKPOINTS_KEY);
				AppContext.bindShortcut(appContext, removeAllItem, ShortcutKey.DEBUGGER_REMOVE_ALL_BREAKPOINTS_KEY);
				// Run/Continue is bound to DEBUGGER_EXECUTE_KEY, although its action is named
				// runInDebugger.
				AppContext.bindShortcut(appContext, runItem, ShortcutKey.DEBUGGER_EXECUTE_KEY);
				AppContext.bindShortcut(appContext, runToCursorItem, ShortcutKey.DEBUGGER_RUN_TO_CURSOR_KEY);
				AppContext.bindShortcut(appContext, stepIntoItem, ShortcutKey.DEBUGGER_STEP_INTO_KEY);
				AppContext.bindShortcut(appContext, stepOverItem, ShortcutKey.DEBUGGER_STEP_OVER_KEY);
				AppContext.bindShortcut(appContext, stepOutItem, ShortcutKey.DEBUGGER_STEP_OUT_KEY);
			}
}
