import java.applet.Applet;
import java.awt.Graphics;

/**
 * The $project_name$ applet, shown by index.html.
 */
public class $project_name$ extends Applet {
    public void paint(Graphics g) {
        g.drawString("Hello from $project_name$!", 20, 30);
    }
}
