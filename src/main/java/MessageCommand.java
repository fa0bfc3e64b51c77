public class MessageCommand extends AutoCompletePopup {
    public MessageCommand(AppContext context) {
        super(context);
    }

    public SearchMode getTarget() {
        return SearchMode.GOTO_SYMBOL_MODE;
    }


    public void updateSuggestions(String str) {
        // Passes the query and the current popup height to the Java model.
        owner.getApplication().getNavigationService().applySuggestion(str, getPopupHeight());
    }
}
