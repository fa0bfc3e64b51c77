/*
 * Labels from every constructor are made non-focusable, so keyboard focus passes over them, and
 * each paint first applies TextAntialiasing.applyNonMacHint to the graphics.
 */
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JLabel;

public class NonFocusableLabel extends JLabel {
	public NonFocusableLabel() {
		super();
        setFocusable(false);
	}
	public NonFocusableLabel(String text) {
		super(text);
        setFocusable(false);
	}
	public NonFocusableLabel(String text, Icon icon, int horizontalAlignment) {
		super(text, icon, horizontalAlignment);
        setFocusable(false);
	}

    public void paint(Graphics g) {
        TextAntialiasing.applyNonMacHint(g);
        super.paint(g);
    }
}
