/*
 * Swing button whose paint first passes the Graphics to TextAntialiasing.applyNonMacHint, then
 * paints normally.
 */
import java.awt.Graphics;

import javax.swing.JButton;

public class ThemedButton extends JButton {

	public ThemedButton() {
		super();
	}

	public ThemedButton(String s) {
		super(s);
	}

	public void paint(Graphics g) {
		TextAntialiasing.applyNonMacHint(g);
		super.paint(g);
	}

}
