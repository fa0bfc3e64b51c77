/*
 * A radio-button menu item that takes its accelerator from a list of keystroke sequences and
 * paints with the shared text antialiasing hint.
 */
import java.awt.Graphics;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.ComponentInputMap;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class AcceleratorMenuItem extends JRadioButtonMenuItem
{
    public PropertyChangeListener changeListener = null;

    public AcceleratorMenuItem (String text)
    {
	super (text);
    }

    public AcceleratorMenuItem (Icon icon)
    {
	super (icon);
    }

    public AcceleratorMenuItem (String text, Icon icon)
    {
	super (text, icon);
    }

    /**
     * Only one sequence holding one keystroke becomes an accelerator; anything else clears it. The
     * item then shows that keystroke, while its window-wide UI input map is replaced with an empty
     * one.
     */
    public void applyAccelerator (List flatten)
    {
	if (flatten.size() == 1 && ((List)flatten.get (0)).size() == 1)
	{
	    super.setAccelerator ((KeyStroke)((List)flatten.get (0)).get (0));

	    SwingUtilities.replaceUIInputMap
		(this, JComponent.WHEN_IN_FOCUSED_WINDOW,
		new ComponentInputMap (this));
	}
	else
	    setAccelerator (null);
    }

    public void paint (Graphics graphics)
    {
	TextAntialiasing.applyNonMacHint (graphics);
	super.paint (graphics);
    }
}
