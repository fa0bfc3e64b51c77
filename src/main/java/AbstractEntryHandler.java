/*
 * Looks up the entry under a line and column in a symbol's page and reports it through one of
 * three abstract callbacks. search resolves the name to a symbol id and takes that symbol's
 * BytecodeNavigator from the page cache. When an entry covers the position, it passes the
 * navigator to the listener and switches on the entry's first slot. Every path ends in one
 * pages.release call for the id taken, so subclasses can still use the page while a named or range
 * callback runs. A miss or an unlisted kind ends in onSimpleMatch after the release.
 */
import java.io.IOException;

public abstract class AbstractEntryHandler {
    /**
     * Turns the string reference stored in a found entry into the name passed to onNamedMatch.
     */
    private final StringTable table;
    private final BuildTask symbols;
    private final ExtendedSession records;
    private final PageCache pages;
    /**
     * Receives the navigator on every hit, before any callback runs.
     */
    private final Listener listener;

    public abstract void onSimpleMatch(int symbolId, int line, int column);

    public abstract void onRangeMatch(int symbolId, int line, int column, int slot, boolean decoded);

    public abstract void onNamedMatch(int symbolId, int line, int column, String name, int linkSlot, int line2,
            int startColumn, int endColumn, boolean decoded);

    public AbstractEntryHandler(StringTable table, BuildTask symbols, ExtendedSession records, PageCache pages,
            Listener listener) {
        this.table = table;
        this.symbols = symbols;
        this.records = records;
        this.pages = pages;
        this.listener = listener;
    }

    public void search(String name, int line, int column) {
        int symbolId;
        try {
            // An IOException is rethrown unchecked with only its text, so the cause's stack trace
            // is not carried along.
            symbolId = this.symbols.resolvePath(name);
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        BytecodeNavigator navigator = pages.get(symbolId);
        // -1 means no entry covers the position; control then skips to the release and
        // onSimpleMatch at the end.
        int found = navigator.findNameInRange(line, column);
        if (found != -1) {
            int nameRef = navigator.getStringRef(found);
            this.listener.visit(navigator);
            int kind = navigator.getFirstSlot(found);
            int second = navigator.getSecondSlot(found);
            // Kind 1 reports a named match with the flag true, and kinds 2 and 3 report one with
            // false. The kinds listed below report a range match, and any other kind, such as 4 or
            // 5, breaks out to the simple match.
            switch(kind) {
                case 1:
                    this.onNamedMatch(symbolId, line, column, table.getString(nameRef), navigator.getLinkSlot(found),
                            navigator.getStartLine(second), navigator.getStartColumn(second),
                            navigator.getEndColumn(second), true);
                    pages.release(symbolId);
                    return;
                case 2:
                case 3:
                    this.onNamedMatch(symbolId, line, column, table.getString(nameRef), navigator.getLinkSlot(found),
                            navigator.getStartLine(second), navigator.getStartColumn(second),
                            navigator.getEndColumn(second), false);
                    pages.release(symbolId);
                    return;
                case 6:
                case 8:
                case 9:
                case 10:
                case 12:
                case 14:
                case 16:
                case 17:
                case 20:
                case 22:
                case 23:
                case 24:
                case 25:
                    // The raw second slot is handed on here, whereas the named cases pass the
                    // start line and columns read through it.
                    this.onRangeMatch(symbolId, line, column, second, false);
                    this.pages.release(symbolId);
                    return;
                case 7:
                case 11:
                case 13:
                case 15:
                case 19:
                case 21:
                    this.onRangeMatch(symbolId, line, column, second, true);
                    this.pages.release(symbolId);
                    return;
                default:
                    break;
            }
        }
        // The page is released before the callback here, unlike the other branches, so
        // onSimpleMatch gets only the ids and the position.
        this.pages.release(symbolId);
        this.onSimpleMatch(symbolId, line, column);
    }
}
