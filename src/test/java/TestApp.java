import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * Starts the program once for all tests, as Launcher does after the splash, with a fresh home
 * folder; and small helpers to write files and run code on the event thread.
 */
public class TestApp {
    private static BuildConfig app;
    private static File dir;

    public static synchronized BuildConfig get() throws Exception {
        if (app == null) {
            dir = Files.createTempDirectory("ide").toFile();
            System.setProperty("user.home", dir.getPath());
            HandshakeListener.startServer(20503);
            OptionSet options = new OptionSet();
            options.items = new Vector();
            StartDialogs.acceptAtStart();
            app = new BuildConfig(options);
        }
        return app;
    }

    public static BuildConfig getQuietly() {
        try {
            return get();
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }

    public static File write(String name, String text) throws Exception {
        get();
        File f = new File(dir, name);
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f;
    }

    public static void onEventThread(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /**
     * Waits until the window has a focus owner, asking for it on the event thread: without one keys
     * go nowhere, and a focus that comes late closes the popups as it moves.
     */
    public static void focus(final Window w, final Component c) throws Exception {
        final boolean[] focused = {false};
        for (int i = 0; i < 300 && !focused[0]; i++) {
            onEventThread(new Runnable() {
                public void run() {
                    focused[0] = w.getFocusOwner() != null;
                    if (!focused[0]) {
                        w.toFront();
                        c.requestFocus();
                    }
                }
            });
            if (!focused[0]) {
                Thread.sleep(100);
            }
        }
        if (!focused[0]) {
            throw new AssertionError("no focus owner in " + w);
        }
    }
}
