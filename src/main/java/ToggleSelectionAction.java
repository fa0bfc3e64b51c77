/*
 * Inverts the selection of the toggle item held by AppContext each time the action fires, by
 * reading its current state and setting the opposite.
 */
import javax.swing.AbstractAction;
import java.awt.event.ActionEvent;

public class ToggleSelectionAction extends AbstractAction {
    private final AppContext appContext;

    public ToggleSelectionAction(final AppContext ctx) {
        super();
        this.appContext = ctx;
    }

    public void actionPerformed(ActionEvent event) {
        AppContext.getToggleItem(appContext).setSelected(!AppContext.getToggleItem(appContext).isSelected());
    }
}
