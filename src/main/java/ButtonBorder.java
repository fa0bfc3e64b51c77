import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.UIManager;
import javax.swing.border.Border;

//
// One-pixel bevel border that is drawn sunken while its button is pressed or selected.
//
public class ButtonBorder implements Border
{
    /**
     * One shared instance is enough because the border keeps no per-component state.
     */
    private static ButtonBorder instance = null;

    public static ButtonBorder getInstance()
    {
    	if (instance == null)
    	{
    		instance = new ButtonBorder();
    	}
    	return instance;
    }

    // Returns the insets of the border.
    public Insets getBorderInsets(Component c)
    {
		// One pixel on every side, matching the single lines drawn in paintBorder.
		return new Insets(1, 1, 1, 1);
    }

    // Returns whether or not the border is opaque.
    public boolean isBorderOpaque()
    {
		// Opaque because the painted lines cover the entire one-pixel inset.
		return true;
    }

    // Paints the border for the specified component.
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
    {
		// Components that are not buttons are always drawn sunken using the fixed gray colors.
		boolean down = true;
		Color lightColor   = Color.lightGray;
		Color shadowColor  = Color.darkGray;

		if (c instanceof AbstractButton)
		{
			ButtonModel model = ((AbstractButton)c).getModel();
	
			// Reads as (pressed and armed) or selected, so a press dragged off the button shows
			// raised.
			down = model.isPressed() && model.isArmed() || model.isSelected();
			lightColor  = UIManager.getColor("Button.highlight");
			shadowColor = UIManager.getColor("Button.shadow");
		}
		
		g.setColor(down ? shadowColor : lightColor);
		// The -1 keeps the far edges inside the width and height.
		g.drawLine(x, y, x + width - 1, y);
		g.drawLine(x, y, x, y + height - 1);

		g.setColor(down ? lightColor  : shadowColor);
		g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
		g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
    }
}
