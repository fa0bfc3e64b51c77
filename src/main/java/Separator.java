/*
 * Vertical divider component whose width is twice the offset plus 2 pixels and whose height
 * stretches up to 4096. It paints two adjacent one-pixel lines in the look-and-feel separator
 * colors.
 */
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.UIManager;

public class Separator extends JComponent {
    private int offset;

    public Separator(int offset) {
        this.offset = offset;
        setOpaque(true);
    }

    public Dimension getMinimumSize() {
        return new Dimension(offset * 2 + 2, 0);
    }

    public Dimension getMaximumSize() {
        return new Dimension(offset * 2 + 2, 4096);
    }

    public Dimension getPreferredSize() {
        return new Dimension(offset * 2 + 2, 0);
    }

    /**
     * Both lines leave a 2-pixel margin at top and bottom; the second line, one pixel right of
     * offset, gives a two-tone groove.
     */
    public void paintComponent(Graphics g) {
        Rectangle r = getBounds();
        g.setColor(UIManager.getColor("Separator.foreground"));
        g.drawLine(offset, 2, offset, (r.height - 2));
        g.setColor(UIManager.getColor("Separator.background"));
        g.drawLine(offset + 1, 2, offset + 1, (r.height - 2));
    }
}
