public class MessageCommand extends AutoCompletePopup {
    public MessageCommand(AppContext context) {
        super(context);
    }

    public SearchMode getTarget() {
        return SearchMode.GOTO_SYMBOL_MODE;
    }


    public void updateSuggestions(String str) {
        // Passes the query and the current popup height to the editor's highlighter.
        owner.getEditor().getHighlighter().applySuggestion(str, getPopupHeight());
    }
}
