/*
 * A lightweight AWT component that paints an optional Swing icon at its top-left corner. It sizes
 * itself exactly to the icon, so its minimum, preferred and maximum sizes agree; with no icon it
 * paints nothing and reports 0×0.
 */
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Icon;

public class IconComponent extends Component
{
    private Icon icon;

    public void paint(Graphics g)
    {
	if (icon != null) {
	    icon.paintIcon(this, g, 0, 0);
	}
    }

    public Dimension getMinimumSize()
    {
	return getPreferredSize();
    }

    public Dimension getMaximumSize()
    {
	return getPreferredSize();
    }

    public Dimension getPreferredSize()
    {
	if (icon != null) {
	    return new Dimension(icon.getIconWidth(), icon.getIconHeight());
	}
	else {
	    return new Dimension(0, 0);
	}
    }

    /**
     * Only stores the icon; the new size and image take effect on the next layout or paint.
     */
    public void setIcon(Icon icon)
    {
	this.icon = icon;
    }
}
