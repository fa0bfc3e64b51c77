/*
 * A checkbox menu item whose three constructors mirror JCheckBoxMenuItem's. Every paint first
 * passes the Graphics to TextAntialiasing.applyNonMacHint, then paints normally.
 */
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;

public class ThemedCheckBoxMenuItem extends JCheckBoxMenuItem
{
    public ThemedCheckBoxMenuItem(String s)
    {
	super(s);
    }

    public ThemedCheckBoxMenuItem(Icon i)
    {
	super(i);
    }

    public ThemedCheckBoxMenuItem(String s, Icon i)
    {
	super(s, i);
    }

    public void paint(Graphics g)
    {
	TextAntialiasing.applyNonMacHint(g);
	super.paint(g);
    }
}
