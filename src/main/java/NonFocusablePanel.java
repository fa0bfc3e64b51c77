/*
 * A JPanel that can never take keyboard focus, set once at construction.
 */
import javax.swing.JPanel;

public class NonFocusablePanel extends JPanel
{
    public NonFocusablePanel()
    {
	super();
	setFocusable(false);
    }
}
