import java.awt.Window;
import java.util.Stack;

/**
 * The dialogs open over the main window: the modal ones pushed in turn around their show, and a
 * dialog added to be shown by refresh. hideAll hides them all, as the project closes.
 */
public class DialogManager extends Stack {

    /** Shows the dialog added last; a modal one is taken off once it is closed. */
    public void refresh() {
        Window dialog = (Window) peek();
        dialog.setVisible(true);
        if (!dialog.isVisible()) {
            remove(dialog);
        }
    }

    public void hideAll() {
        for (int i = size() - 1; i >= 0; i--) {
            ((Window) elementAt(i)).setVisible(false);
        }
    }
}
