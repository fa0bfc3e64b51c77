/*
 * Paints a header strip as a diagonal gradient from the menu selection background to the component
 * background, with a shadow line on the left edge and gradient lines along the top and bottom.
 * Under the look and feel named Mac OS X Aqua nothing is painted, and the foreground comes from
 * Menu.foreground instead of Menu.selectionForeground.
 */
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class GradientHeaderBar extends JComponent 
{
  
  public GradientHeaderBar() 
  {
    if (!UIManager.getLookAndFeel().getName().equals("Mac OS X Aqua")) 
    {
      setForeground (UIManager.getColor ("Menu.selectionForeground"));
    }
    else
    {
    	setForeground(UIManager . getColor ("Menu.foreground"));
    }
  }
  
  
  /**
   * A one-pixel inset on the top, left and bottom and none on the right, matching the edge lines
   * painted below.
   */
  public Insets getInsets()
  {
      return new Insets(1, 1, 1, 0);
  }
  
  
  public void paintComponent(Graphics g) 
  {
    if (!UIManager.getLookAndFeel().getName().equals("Mac OS X Aqua")) 
    {
      TextAntialiasing.applyNonMacHint (g);
      Color color = getBackground();
      if (g instanceof Graphics2D)
      {
        Color startColor = UIManager.getColor("Menu.selectionBackground");
        ((Graphics2D) g).setPaint(new GradientPaint(0, 0, startColor, getSize().width, getSize().height, color));
        g.fillRect(0, 0, getSize().width, getSize().height);
      }
      if (g instanceof Graphics2D)
      {
        ((Graphics2D) g).setPaint(new GradientPaint(0, 0, UIManager.getColor("Button.shadow"), getSize().width, 0, color));
        g.fillRect(0, 0, getSize().width, 1);
        g.setColor(UIManager.getColor("Button.shadow"));
        g.drawLine(0, 0, 0, getSize().height - 1);
        // The bottom edge fades from Button.shadow under Metal and from Button.highlight under any
        // other look and feel.
        if (UIManager.getLookAndFeel() instanceof MetalLookAndFeel) 
        {
          ((Graphics2D) g).setPaint(new GradientPaint(0, 0, UIManager.getColor("Button.shadow"), getSize().width, 0, color));
        }
        else
        {
          ((Graphics2D) g).setPaint(new GradientPaint(0, 0, UIManager.getColor("Button.highlight"), getSize().width, 0, color));
        }
        g.fillRect(0, getSize().height - 1, getSize().width, 1);
      }
    }
  }
  
}
