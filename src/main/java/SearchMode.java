/**
 * Typesafe enumeration of the four popup search modes, each made with its name and a distinct
 * index from 0 to 3.
 */
public class SearchMode extends TypesafeEnum
{
    public static final SearchMode COMPLETION_MODE = new SearchMode("COMPLETION_MODE", 0);
    public static final SearchMode GOTO_SYMBOL_MODE = new SearchMode("GOTO_SYMBOL_MODE", 1);
    public static final SearchMode GOTO_CLASS_MODE = new SearchMode("GOTO_CLASS_MODE", 2);
    public static final SearchMode SEARCH_RESULTS_MODE = new SearchMode("SEARCH_RESULTS_MODE", 3);

    /**
     * Lists the constants in index order, so MODES[i] has index i; it must come after them because
     * static fields initialize in textual order.
     */
    private static SearchMode MODES[] =
    {
        COMPLETION_MODE,
        GOTO_SYMBOL_MODE,
        GOTO_CLASS_MODE,
        SEARCH_RESULTS_MODE,
    };

    public SearchMode(String name, int index)
    {
        super(name, index);
    }
}
