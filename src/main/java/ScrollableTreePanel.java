import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.BoxLayout;
import javax.swing.Scrollable;
import javax.swing.UIManager;

/**
 * A panel with the tree background colour that stacks its children
 * vertically and can be placed in a scroll pane.
 * 
 */
public class ScrollableTreePanel extends NonFocusablePanel implements Scrollable {

    /**
     * Constructs a <code>ScrollableTreePanel</code>.
     */
    public ScrollableTreePanel() {
        super();
        setBackground(UIManager.getColor("Tree.background"));
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    }

    /**
     * A fixed 10-pixel step for both orientations and directions, whatever the visible rectangle.
     */
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 10;
    }

    /**
     * Returning false keeps the preferred width and height, so the scroll pane shows scrollbars
     * instead of stretching or squeezing the panel.
     */
    public boolean getScrollableTracksViewportWidth() {
        return false;
    }

    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 10;
    }

    public boolean getScrollableTracksViewportHeight() {
        return false;
    }
}
