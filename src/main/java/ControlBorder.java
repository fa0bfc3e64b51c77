/*
 * Draws an etched Metal border: a dark rectangle with highlight lines just outside its right and
 * bottom edges.
 */
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class ControlBorder extends AbstractBorder implements UIResource
{
    private static final Insets borderInsets = new Insets (1, 1, 2, 2);

    public void paintBorder
    (Component c, Graphics g, int x, int y, int w, int h)
    {
	// The paired translates let drawing use border-relative coordinates and then restore the
	// caller's origin.
	g.translate (x, y);
	g.setColor (MetalLookAndFeel.getControlDarkShadow());
	g.drawRect (0, 0, w - 2, h - 2);
	g.setColor (MetalLookAndFeel.getControlHighlight());
	g.drawLine (w - 1, 1, w - 1, h - 1);
	g.drawLine (1, h - 1, w - 1, h - 1);
	g.setColor (MetalLookAndFeel.getControl());
	g.drawLine (w - 2, 2, w - 2, 2);
	g.drawLine (1, h - 2, 1, h - 2);
	g.translate (-x, -y);
    }

    /**
     * Gives one pixel on the left and top and two on the right and bottom, matching the drawn
     * lines.
     */
    public Insets getBorderInsets (Component c) { return (borderInsets); }
}
