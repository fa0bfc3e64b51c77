/**
 * Popup fixed to class-navigation mode that, on each trigger string, asks the application's
 * navigation service to update results, passing the popup's own height along.
 */
public class GotoNavigator extends AutoCompletePopup
{
    public GotoNavigator(AppContext owner)
    {
        super(owner);
    }

    public SearchMode getTarget()
    {
        return SearchMode.GOTO_CLASS_MODE;
    }

    public void updateSuggestions(String trigger)
    {
        owner.getApplication().getNavigationService().updateResults(trigger, getPopupHeight());
    }
}
