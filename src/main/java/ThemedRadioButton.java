import java.awt.Graphics;

import javax.swing.JRadioButton;

/**
 * <p>Radio button that applies text rendering hints before painting.</p>
 */
public class ThemedRadioButton extends JRadioButton {

	public ThemedRadioButton(String text) {
		super(text);
	}

	public ThemedRadioButton() { }

	/**
	 * The hint is applied before super.paint so the text is drawn with it.
	 */
	public void paint(Graphics g) {
		TextAntialiasing.applyNonMacHint(g);
		super.paint(g);
	}

}
