/*
 * Titled border that passes the Graphics to TextAntialiasing.applyNonMacHint before Swing's
 * standard border and title painting.
 */
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

public class CustomTitledBorder extends TitledBorder {
	public CustomTitledBorder (Border border, String title) {
		super(border, title);
	}

	public CustomTitledBorder (String title) {
		super(title);
	}

	public void paintBorder (Component component, Graphics graphics, int x, int y, int width, int height) {
		TextAntialiasing.applyNonMacHint(graphics);
		super.paintBorder(component, graphics, x, y, width, height);
	}
}
