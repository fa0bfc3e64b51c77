import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.CellRendererPane;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Finds the dialogs that the start and the Help menu show, reads them and presses their buttons, as
 * a user would: the program's start waits for them.
 */
public class StartDialogs {
    /** What the licence dialog and the evaluation box showed at the start. */
    public static volatile String licenceText;
    public static volatile String boxText;

    /**
     * Lets the start go on: accepts the licence when a first start asks for it, then closes the
     * evaluation box with OK. Returns at once; the answers come from another thread.
     */
    public static void acceptAtStart() {
        Thread t = new Thread() {
            public void run() {
                try {
                    Window w = find(LicenseDialog.class, AboutDialog2.class);
                    if (w instanceof LicenseDialog) {
                        licenceText = text(w);
                        press(w, "Accept");
                        w = find(AboutDialog2.class, AboutDialog2.class);
                    }
                    boxText = text(w);
                    press(w, "OK");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    public static Window find(Class type) throws InterruptedException {
        return find(type, type);
    }

    /**
     * Waits up to 20 seconds for a showing window of one of the two types.
     */
    public static Window find(Class type, Class other) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            Window[] windows = Window.getWindows();
            for (int j = 0; j < windows.length; j++) {
                if ((type.isInstance(windows[j]) || other.isInstance(windows[j])) && windows[j].isShowing()) {
                    return windows[j];
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getName() + " showed");
    }

    /**
     * Clicks the button with the text on the event thread, without waiting for what it opens.
     */
    public static void press(Container c, String text) {
        final AbstractButton b = button(c, text);
        if (b == null) {
            throw new AssertionError("no button " + text);
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                b.doClick();
            }
        });
    }

    public static AbstractButton button(Container c, String text) {
        Component[] cs = c.getComponents();
        for (int i = 0; i < cs.length; i++) {
            if (cs[i] instanceof AbstractButton && text.equals(((AbstractButton) cs[i]).getText())) {
                return (AbstractButton) cs[i];
            }
            AbstractButton b = cs[i] instanceof Container ? button((Container) cs[i], text) : null;
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    /**
     * The texts of the labels and text fields, one a line; not a cell renderer's, which stands in its
     * list or combo box only while that is being painted.
     */
    public static String text(Container c) {
        StringBuffer sb = new StringBuffer();
        Component[] cs = c.getComponents();
        for (int i = 0; i < cs.length; i++) {
            if (cs[i] instanceof JLabel) {
                sb.append(((JLabel) cs[i]).getText()).append('\n');
            } else if (cs[i] instanceof JTextComponent) {
                sb.append(((JTextComponent) cs[i]).getText()).append('\n');
            } else if (cs[i] instanceof Container && !(cs[i] instanceof CellRendererPane)) {
                sb.append(text((Container) cs[i]));
            }
        }
        return sb.toString();
    }
}
