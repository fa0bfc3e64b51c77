import java.awt.Font;
import java.awt.RenderingHints;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;

import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/**
 * Puts the appearance settings into effect in every window: the look and feel (LAF_MODE 0 the
 * platform's, 1 Metal, 2 Alloy, for which Metal stands in), the application font size
 * (APPLICATION_FONT_SIZE, 0 for the look and feel's own) and the text antialiasing of the
 * application and of the editors.
 */
public class UiManager {
    private final AppContext app;
    private String installed;
    private final ArrayList fontKeys = new ArrayList();

    public UiManager(AppContext app) {
        this.app = app;
    }

    /**
     * Installs the look and feel and font size when they differ from those installed, and redraws
     * every window.
     */
    public void refresh() {
        Configuration config = app.getApplication().getConfiguration();
        TextAntialiasing.setNonMacHint(hint(config.getValue("USE_ANTIALIASING_NEW")));
        TextAntialiasing.setDefaultHint(hint(config.getValue("USE_EDITOR_ANTIALIASING_NEW")));
        int mode = ((Integer) config.getValue("LAF_MODE")).intValue();
        int fontSize = ((Integer) config.getValue("APPLICATION_FONT_SIZE")).intValue();
        String os = System.getProperty("os.name");
        String laf = UIManager.getCrossPlatformLookAndFeelClassName();
        if (mode != 1 && mode != 2
            && (os.toUpperCase(Locale.US).indexOf("WINDOWS") != -1 || "Mac OS X".equals(os))) {
            laf = UIManager.getSystemLookAndFeelClassName();
        }
        Window[] windows = Window.getWindows();
        if (!(laf + " " + fontSize).equals(installed)) {
            for (int i = 0; i < fontKeys.size(); i++) {
                UIManager.put(fontKeys.get(i), null);
            }
            fontKeys.clear();
            try {
                UIManager.setLookAndFeel(laf);
            } catch (Exception e) {
                System.err.println("The look and feel " + laf + " cannot be set: " + e);
            }
            if (fontSize > 0) {
                UIDefaults defaults = UIManager.getLookAndFeelDefaults();
                for (Enumeration keys = defaults.keys(); keys.hasMoreElements();) {
                    Object key = keys.nextElement();
                    if (defaults.get(key) instanceof FontUIResource) {
                        Font font = (Font) defaults.get(key);
                        UIManager.put(key, new FontUIResource(font.deriveFont((float) fontSize)));
                        fontKeys.add(key);
                    }
                }
            }
            installed = laf + " " + fontSize;
            for (int i = 0; i < windows.length; i++) {
                SwingUtilities.updateComponentTreeUI(windows[i]);
            }
        }
        // The open editors take the EDITOR_* settings.
        app.editorTabs().applyConfiguration(config);
        for (int i = 0; i < windows.length; i++) {
            windows[i].repaint();
        }
    }

    private static Object hint(Object on) {
        return Boolean.TRUE.equals(on) ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF;
    }
}
