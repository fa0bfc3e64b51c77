import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * The icons of the program by name, loaded once from images/NAME.gif or images/NAME.png beside the
 * classes. A name without art gets a blank 16x16 placeholder.
 */
public class ComponentStyle {
    private final HashMap icons = new HashMap();

    public synchronized Icon getIcon(String name) {
        Icon icon = (Icon) icons.get(name);
        if (icon == null) {
            URL url = ComponentStyle.class.getResource("/images/" + name + ".gif");
            if (url == null) {
                url = ComponentStyle.class.getResource("/images/" + name + ".png");
            }
            icon = url != null ? new ImageIcon(url) : new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
            icons.put(name, icon);
        }
        return icon;
    }

    /**
     * The program's logo, images/logo.gif or .png; a blank placeholder while there is no art.
     */
    public Image getLogo() {
        return ((ImageIcon) getIcon("logo")).getImage();
    }
}
