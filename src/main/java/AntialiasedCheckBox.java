/*
 * Check box whose paint applies the non-Mac text antialiasing hint to the Graphics, then paints as
 * usual.
 */
import java.awt.Graphics;

import javax.swing.JCheckBox;

/** A check box that renders antialiased text. */
public class AntialiasedCheckBox extends JCheckBox {
    
    public AntialiasedCheckBox(String text) {
        super(text);
    }

    public AntialiasedCheckBox() {
        super();
    }
    
    public void paint(Graphics g) {
        TextAntialiasing.applyNonMacHint(g);
        super.paint(g);
    }
}
