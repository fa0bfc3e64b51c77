import java.awt.Component;
import java.awt.DefaultFocusTraversalPolicy;
import java.awt.Window;

/**
 * A focus traversal policy that accepts only visible, displayable, enabled
 * and focusable components that are not windows.
 *
 */
public class VisibleFocusPolicy extends DefaultFocusTraversalPolicy {

    public boolean accept(Component c) {
        if (c.isVisible() && c.isDisplayable() && c.isEnabled()) {
            // Windows are rejected even when focusable, so traversal stays on components inside
            // them.
            if ((c instanceof Window))
                return false;

            return c.isFocusable();
        }
        return false;
    }
}
