/*
 * Combines two icons into one that paints the first at the given point and the second directly to
 * its right. It reports the summed width and the larger height.
 */
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An Icon that draws two icons aside each other.
 *
 */
public class SideBySideIcon implements Icon {

    public SideBySideIcon(ComponentStyle owner, Icon first, Icon second) {
        this.owner = owner;
        this.first = first;
        this.second = second;
    }

    public int getIconHeight() {
        return Math.max(first.getIconHeight(), second.getIconHeight());
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        first.paintIcon(c, g, x, y);
        // Both icons share y, so a shorter one is top-aligned: heights 16 and 10 give a
        // 16-pixel-high icon whose second part leaves 6 pixels blank below.
        second.paintIcon(c, g, x+first.getIconWidth(), y);
    }

    public int getIconWidth() {
        return first.getIconWidth() + second.getIconWidth();
    }

    private final ComponentStyle owner;
    private final Icon first, second;
}
