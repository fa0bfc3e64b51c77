/*
 * Popup menu that paints with TextAntialiasing.applyNonMacHint and, in showAt, moves the requested
 * point when the menu would overflow the screen edge before calling show.
 */
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Toolkit;

import javax.swing.JPopupMenu;

public class ScreenAwarePopupMenu extends JPopupMenu
{
	public ScreenAwarePopupMenu()
	{
		super();
	}

	public void paint(Graphics g0)
	{
		TextAntialiasing.applyNonMacHint(g0);
		super.paint(g0);
	}

	public void showAt(Component invoker, int x, int y)
	{
		Dimension psize = this.getPreferredSize();
		Point    comp_pos = invoker.getLocationOnScreen();
		Toolkit  toolkit  = this.getToolkit();
		Dimension scr_size= toolkit.getScreenSize();

		if(comp_pos != null)
		{
			int xx = comp_pos.x + x;
			int yy = comp_pos.y + y;
			if((xx + psize.width) > scr_size.width)
				x -= psize.width;

			if((yy + psize.height) > scr_size.height)
			{
				// If placing the menu fully above would pass the top edge, it moves up only half
				// its height.
				if( (comp_pos.y + y-psize.height) < 0)
					y -= psize.height / 2;
				else
					y -= psize.height;
			}
		}
		super.show(invoker, x, y);
	}
};
