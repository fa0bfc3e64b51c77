/*
 * Draws a separator along the top edge of a component: one shadow line under the Metal look and
 * feel, otherwise a foreground line above a background line. The top inset of 1 or 2 pixels
 * matches the number of lines drawn.
 */
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class SeparatorBorder implements Border {
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		// Translating makes the border's origin (0, 0) for drawing; the last line undoes it for
		// later painting.
		g.translate(x, y);
		if (UIManager.getLookAndFeel() instanceof MetalLookAndFeel) {
			g.setColor(MetalLookAndFeel.getControlShadow());
			g.drawLine(0, 0, width, 0);
		} else {
			g.setColor(UIManager.getColor("Separator.foreground"));
			g.drawLine(0, 0, width, 0);
			g.setColor(UIManager.getColor("Separator.background"));
			g.drawLine(0, 1, width, 1);
		}
		g.translate(-x, -y);
	}
	
	public Insets getBorderInsets(Component c) {
		if (UIManager.getLookAndFeel() instanceof MetalLookAndFeel) {
			return new Insets(1, 0, 0, 0);
		}
		return new Insets(2, 0, 0, 0);
	}
	
	public boolean isBorderOpaque() {
		return true;
	}
}
