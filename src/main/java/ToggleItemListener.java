/*
 * Forwards each item state change, whether a selection or a deselection, to AppContext so that the
 * shared toggle state is refreshed.
 */
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class ToggleItemListener implements ItemListener {
    private final AppContext appContext;

    public ToggleItemListener(final AppContext ctx) {
        super();
        this.appContext = ctx;
    }

    public void itemStateChanged(ItemEvent evt) {
        AppContext.refreshToggleState(appContext);
    }
}
