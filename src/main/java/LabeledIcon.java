/*
 * Icon that paints a child icon with a one-line text label 5 pixels to its right, using label
 * metrics measured once from the owner component's font metrics.
 */
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.Icon;

public class LabeledIcon implements Icon
{
    public LabeledIcon (Component owner, Icon child, String label, Font labelFont)
    {
        FontMetrics fm;

        fm = owner.getFontMetrics(labelFont);
        textWidth = fm.stringWidth(label);
        textHeight = fm.getAscent() + fm.getDescent();
        ascent = fm.getAscent();
        font = labelFont;
        icon = child;
        text = label;
    }
    
    public int getIconHeight ()
    {
        return Math.max(icon.getIconHeight(), textHeight);
    }
    
    public int getIconWidth ()
    {
        return textWidth + 5 + icon.getIconWidth();
    }
    
    public void paintIcon (Component c, Graphics g, int x, int y)
    {
        int textY;
        
        icon.paintIcon(c, g, x, y);
        g.setFont(font);
        // The text takes the painting component's foreground colour.
        g.setColor(c.getForeground());
        // Centers the text box vertically, then adds the ascent to reach the baseline: icon height
        // 24, text height 16 and ascent 12 give baseline 16.
        textY = (getIconHeight() - textHeight)/2 + ascent;
        g.drawString(text, x + icon.getIconWidth() + 5, y + textY);
    }
    
    private int textWidth;
    private int textHeight;
    private int ascent;
    private String text;
    private Icon icon;
    private Font font;
}
