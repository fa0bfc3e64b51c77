/*
 * Toggle button that applies TextAntialiasing.applyNonMacHint to the Graphics before its normal
 * painting.
 */
import java.awt.Graphics;

import javax.swing.JToggleButton;

public class PaintingToggleButton extends JToggleButton {
    public void paint(Graphics graphics) {
        TextAntialiasing.applyNonMacHint(graphics);
        super.paint(graphics);
    }
}
