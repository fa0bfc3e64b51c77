/**
 * The editor actions of CodeEditor, each with the shortcut key whose bindings run it (none for
 * SELECT_TO_MATCH). FORMAT_SELECTION and FORMAT_DOCUMENT share a key: the selection wins while there is one.
 */
public class ActionKey extends TypesafeEnum {
    /**
     * Each constant passes its own name, an ordinal and the ShortcutKey whose bindings
     * AppContext.bindEditorKeys ties to this key's CodeEditor action; ordinals run from 0 without
     * gaps, in declaration order.
     */
    public static final ActionKey MOVE_UP = new ActionKey("MOVE_UP", 0, ShortcutKey.EDITOR_UP_KEY);
    public static final ActionKey MOVE_DOWN = new ActionKey("MOVE_DOWN", 1, ShortcutKey.EDITOR_DOWN_KEY);
    public static final ActionKey PAGE_UP = new ActionKey("PAGE_UP", 2, ShortcutKey.EDITOR_PAGE_UP_KEY);
    public static final ActionKey PAGE_DOWN = new ActionKey("PAGE_DOWN", 3, ShortcutKey.EDITOR_PAGE_DOWN_KEY);
    public static final ActionKey MOVE_LEFT = new ActionKey("MOVE_LEFT", 4, ShortcutKey.EDITOR_LEFT_KEY);
    public static final ActionKey MOVE_RIGHT = new ActionKey("MOVE_RIGHT", 5, ShortcutKey.EDITOR_RIGHT_KEY);
    public static final ActionKey WORD_LEFT = new ActionKey("WORD_LEFT", 6, ShortcutKey.EDITOR_WORD_LEFT_KEY);
    public static final ActionKey WORD_RIGHT = new ActionKey("WORD_RIGHT", 7, ShortcutKey.EDITOR_WORD_RIGHT_KEY);
    /**
     * SMART_HOME and LINE_START use two different keys, EDITOR_HOME_KEY and EDITOR_PLAIN_HOME_KEY,
     * so their bindings reach separate editor actions.
     */
    public static final ActionKey SMART_HOME = new ActionKey("SMART_HOME", 8, ShortcutKey.EDITOR_HOME_KEY);
    public static final ActionKey LINE_START = new ActionKey("LINE_START", 9, ShortcutKey.EDITOR_PLAIN_HOME_KEY);
    public static final ActionKey LINE_END = new ActionKey("LINE_END", 10, ShortcutKey.EDITOR_END_KEY);
    public static final ActionKey DOCUMENT_START = new ActionKey("DOCUMENT_START", 11, ShortcutKey.EDITOR_TEXT_BEGIN_KEY);
    public static final ActionKey DOCUMENT_END = new ActionKey("DOCUMENT_END", 12, ShortcutKey.EDITOR_TEXT_END_KEY);
    public static final ActionKey GO_TO_MATCH = new ActionKey("GO_TO_MATCH", 13, ShortcutKey.EDITOR_MATCHING_PAREN_KEY);
    /**
     * SELECT_UP through SELECT_DOCUMENT_END, ordinals 14 to 26, follow MOVE_UP through
     * DOCUMENT_END, ordinals 0 to 12, in the same order, each bound to the EDITOR_SELECT_
     * counterpart of that constant's key.
     */
    public static final ActionKey SELECT_UP = new ActionKey("SELECT_UP", 14, ShortcutKey.EDITOR_SELECT_UP_KEY);
    public static final ActionKey SELECT_DOWN = new ActionKey("SELECT_DOWN", 15, ShortcutKey.EDITOR_SELECT_DOWN_KEY);
    public static final ActionKey SELECT_PAGE_UP = new ActionKey("SELECT_PAGE_UP", 16, ShortcutKey.EDITOR_SELECT_PAGE_UP_KEY);
    public static final ActionKey SELECT_PAGE_DOWN = new ActionKey("SELECT_PAGE_DOWN", 17, ShortcutKey.EDITOR_SELECT_PAGE_DOWN_KEY);
    public static final ActionKey SELECT_LEFT = new ActionKey("SELECT_LEFT", 18, ShortcutKey.EDITOR_SELECT_LEFT_KEY);
    public static final ActionKey SELECT_RIGHT = new ActionKey("SELECT_RIGHT", 19, ShortcutKey.EDITOR_SELECT_RIGHT_KEY);
    public static final ActionKey SELECT_WORD_LEFT = new ActionKey("SELECT_WORD_LEFT", 20, ShortcutKey.EDITOR_SELECT_WORD_LEFT_KEY);
    public static final ActionKey SELECT_WORD_RIGHT = new ActionKey("SELECT_WORD_RIGHT", 21, ShortcutKey.EDITOR_SELECT_WORD_RIGHT_KEY);
    public static final ActionKey SELECT_SMART_HOME = new ActionKey("SELECT_SMART_HOME", 22, ShortcutKey.EDITOR_SELECT_HOME_KEY);
    public static final ActionKey SELECT_LINE_START = new ActionKey("SELECT_LINE_START", 23, ShortcutKey.EDITOR_SELECT_PLAIN_HOME_KEY);
    public static final ActionKey SELECT_LINE_END = new ActionKey("SELECT_LINE_END", 24, ShortcutKey.EDITOR_SELECT_END_KEY);
    public static final ActionKey SELECT_DOCUMENT_START = new ActionKey("SELECT_DOCUMENT_START", 25, ShortcutKey.EDITOR_SELECT_TEXT_BEGIN_KEY);
    public static final ActionKey SELECT_DOCUMENT_END = new ActionKey("SELECT_DOCUMENT_END", 26, ShortcutKey.EDITOR_SELECT_TEXT_END_KEY);
    /**
     * With a null shortcut, bindEditorKeys skips this constant, so no key chord runs it, yet it
     * keeps index 27 in ALL_KEYS.
     */
    public static final ActionKey SELECT_TO_MATCH = new ActionKey("SELECT_TO_MATCH", 27, null);
    public static final ActionKey SELECT_ALL = new ActionKey("SELECT_ALL", 28, ShortcutKey.EDITOR_SELECT_ALL_KEY);
    public static final ActionKey NEW_LINE = new ActionKey("NEW_LINE", 29, ShortcutKey.EDITOR_ENTER_KEY);
    public static final ActionKey INSERT_TAB = new ActionKey("INSERT_TAB", 30, ShortcutKey.EDITOR_INSERT_TAB_KEY);
    public static final ActionKey BACKSPACE = new ActionKey("BACKSPACE", 31, ShortcutKey.EDITOR_BACKSPACE_KEY);
    public static final ActionKey DELETE = new ActionKey("DELETE", 32, ShortcutKey.EDITOR_DELETE_KEY);
    public static final ActionKey DELETE_WORD_BACKWARD = new ActionKey("DELETE_WORD_BACKWARD", 33, ShortcutKey.EDITOR_DELETE_WORD_LEFT_KEY);
    public static final ActionKey DELETE_WORD_FORWARD = new ActionKey("DELETE_WORD_FORWARD", 34, ShortcutKey.EDITOR_DELETE_WORD_RIGHT_KEY);
    /**
     * DELETE_LINES and KILL_LINE take separate keys, so each can be rebound in the keymap without
     * touching the other.
     */
    public static final ActionKey DELETE_LINES = new ActionKey("DELETE_LINES", 35, ShortcutKey.EDITOR_DELETE_LINE_KEY);
    public static final ActionKey KILL_LINE = new ActionKey("KILL_LINE", 36, ShortcutKey.EDITOR_EMACS_KILL_LINE);
    public static final ActionKey CUT = new ActionKey("CUT", 37, ShortcutKey.EDITOR_CUT_KEY);
    public static final ActionKey COPY = new ActionKey("COPY", 38, ShortcutKey.EDITOR_COPY_KEY);
    public static final ActionKey PASTE = new ActionKey("PASTE", 39, ShortcutKey.EDITOR_PASTE_KEY);
    public static final ActionKey DELETE_SELECTION = new ActionKey("DELETE_SELECTION", 40, ShortcutKey.EDITOR_REMOVE_SELECTION_KEY);
    /**
     * UNDO and REDO go through the CodeEditor's own actions, like the other constants here, and
     * only while those actions are enabled.
     */
    public static final ActionKey UNDO = new ActionKey("UNDO", 41, ShortcutKey.EDITOR_UNDO_KEY);
    public static final ActionKey REDO = new ActionKey("REDO", 42, ShortcutKey.EDITOR_REDO_KEY);
    public static final ActionKey TOGGLE_OVERWRITE = new ActionKey("TOGGLE_OVERWRITE", 43, ShortcutKey.EDITOR_TOGGLE_OVERWRITE_MODE_KEY);
    public static final ActionKey INDENT = new ActionKey("INDENT", 44, ShortcutKey.EDITOR_INDENT_SELECTION_KEY);
    public static final ActionKey UNINDENT = new ActionKey("UNINDENT", 45, ShortcutKey.EDITOR_UNINDENT_SELECTION_KEY);
    public static final ActionKey INDENT_LINE = new ActionKey("INDENT_LINE", 46, ShortcutKey.EDITOR_AUTO_INDENT_SINGLE_LINE_KEY);
    /**
     * bindEditorKeys gives FORMAT_SELECTION priority 1 and every other action 0; both constants
     * register the same bindings, each applicable only while its CodeEditor action is enabled.
     */
    public static final ActionKey FORMAT_SELECTION = new ActionKey("FORMAT_SELECTION", 47, ShortcutKey.EDITOR_AUTO_INDENT_ALL_TEXT_KEY);
    public static final ActionKey FORMAT_DOCUMENT = new ActionKey("FORMAT_DOCUMENT", 48, ShortcutKey.EDITOR_AUTO_INDENT_ALL_TEXT_KEY);
    public static final ActionKey COMMENT = new ActionKey("COMMENT", 49, ShortcutKey.EDITOR_COMMENT_SELECTION_KEY);
    public static final ActionKey UNCOMMENT = new ActionKey("UNCOMMENT", 50, ShortcutKey.EDITOR_UNCOMMENT_SELECTION_KEY);

    /**
     * Holds all 51 constants with index equal to ordinal; a new constant needs both its field and
     * a place here, since bindEditorKeys binds only what this array lists.
     */
    private static final ActionKey[] ALL_KEYS = {
        MOVE_UP, MOVE_DOWN, PAGE_UP, PAGE_DOWN, MOVE_LEFT, MOVE_RIGHT,
        WORD_LEFT, WORD_RIGHT, SMART_HOME, LINE_START, LINE_END, DOCUMENT_START,
        DOCUMENT_END, GO_TO_MATCH, SELECT_UP, SELECT_DOWN, SELECT_PAGE_UP, SELECT_PAGE_DOWN,
        SELECT_LEFT, SELECT_RIGHT, SELECT_WORD_LEFT, SELECT_WORD_RIGHT, SELECT_SMART_HOME, SELECT_LINE_START,
        SELECT_LINE_END, SELECT_DOCUMENT_START, SELECT_DOCUMENT_END, SELECT_TO_MATCH, SELECT_ALL, NEW_LINE,
        INSERT_TAB, BACKSPACE, DELETE, DELETE_WORD_BACKWARD, DELETE_WORD_FORWARD, DELETE_LINES,
        KILL_LINE, CUT, COPY, PASTE, DELETE_SELECTION, UNDO,
        REDO, TOGGLE_OVERWRITE, INDENT, UNINDENT, INDENT_LINE, FORMAT_SELECTION,
        FORMAT_DOCUMENT, COMMENT, UNCOMMENT
    };

    /**
     * Null only for SELECT_TO_MATCH; bindEditorKeys tests for null before it asks the keymap for
     * bindings.
     */
    private final ShortcutKey shortcut;

    /**
     * Private, so the 51 constants above are the only instances; name and ordinal go to the
     * superclass constructor.
     */
    private ActionKey(String name, int ordinal, ShortcutKey shortcut) {
        super(name, ordinal);
        this.shortcut = shortcut;
    }

    /**
     * Returns the array itself, not a copy; bindEditorKeys only reads it, once, while the window
     * is built.
     */
    public static ActionKey[] getAllKeys() {
        return ALL_KEYS;
    }

    /**
     * The key that AppContext looks up in the keymap to bind this action; null for
     * SELECT_TO_MATCH.
     */
    public ShortcutKey getShortcut() {
        return shortcut;
    }
}
