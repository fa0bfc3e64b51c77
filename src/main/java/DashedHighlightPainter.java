/*
 * Paints a text highlight as a dotted outline rectangle instead of a filled area. Every exit from
 * paintLayer restores the stroke it replaced.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;

import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;
import javax.swing.text.View;

public class DashedHighlightPainter extends DefaultHighlighter.DefaultHighlightPainter {
	public DashedHighlightPainter() {
		super(Color.black);
	}
	
	public Shape paintLayer(Graphics g, int offs0, int offs1, Shape bounds, JTextComponent c, View view) {
		Stroke 			oldstroke 		= null;
		
		if (g instanceof Graphics2D) {
			Graphics2D 				ng 			= (Graphics2D)g;
			
			oldstroke = ng.getStroke();
			// A zero-length dash with a square cap renders as a 1-pixel dot, so the pattern {0, 2}
			// draws one dot every 2 pixels.
			ng.setStroke(new BasicStroke(1.0F, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER,
					1.0F, new float[] {0.0F, 2.0F}, 0.0F));
		}
		g.setColor(UIManager.getColor("Textfield.foreground"));
		// When the highlight covers the whole view, the view's allocation is outlined directly and
		// modelToView is skipped.
		if (offs0 == view.getStartOffset() && offs1 == view.getEndOffset()) {
			Rectangle 				alloc 		= null;
			
			if (bounds instanceof Rectangle)
				alloc = (Rectangle)bounds;
			else
				alloc = bounds.getBounds();
			// Subtracting 1 from the width keeps the right edge inside the allocation.
			g.drawRect(alloc.x, alloc.y, alloc.width - 1, alloc.height);
			if (oldstroke != null)
				((Graphics2D)g).setStroke(oldstroke);
			return alloc;
		}
		try {
			Shape shape = view.modelToView(offs0, Position.Bias.Forward, offs1, Position.Bias.Backward, bounds);
			Rectangle r = (shape instanceof Rectangle) ? (Rectangle)shape : shape.getBounds();
			g.drawRect(r.x, r.y, r.width - 1, r.height);
			if (oldstroke != null)
				((Graphics2D)g).setStroke(oldstroke);
			return r;
		} catch (BadLocationException e) {
			if (oldstroke != null)
				((Graphics2D)g).setStroke(oldstroke);
			return null;
		}
	}
}
