import java.awt.Graphics;

import javax.swing.JMenu;

/**
 * <p>Swing menu that applies text rendering hints before painting.</p>
 */
public class ThemedMenu extends JMenu {

	public ThemedMenu(String label) {
		super(label);
	}

	/**
	 * The hint is applied before super.paint so the label is drawn with it.
	 */
	public void paint(Graphics g) {
		TextAntialiasing.applyNonMacHint(g);
		super.paint(g);
	}
}
