/*
 * Runs an applet from an HTML page in a frame: reads the page's first applet tag and the param
 * tags after it, loads the code class from the codebase, calls init and start, and on closing
 * calls stop and destroy and exits.
 */
package sun.applet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the applet viewer that the JDK no longer has (ProcessLauncher runs it for applet
 * targets as "java sun.applet.AppletViewer URL"). It reads the first applet tag of the page,
 * loads the applet class from the page's folder (or its codebase) and the class path, and shows
 * it in a window with init and start; closing the window stops, destroys and exits. The applet's
 * context shows no documents and knows no other applets.
 */
public class AppletViewer implements AppletStub {
    private static final Pattern TAG = Pattern.compile("<(applet|param)\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)");

    private final URL page;
    private final URL codeBase;
    private final Map parameters;

    private AppletViewer(URL page, URL codeBase, Map parameters) {
        this.page = page;
        this.codeBase = codeBase;
        this.parameters = parameters;
    }

    public static void main(String[] args) throws Exception {
        URL page = new URL(args[0]);
        InputStream in = page.openStream();
        String html = new String(in.readAllBytes(), "ISO-8859-1");
        in.close();
        Map applet = null;
        Map parameters = new HashMap();
        for (Matcher tag = TAG.matcher(html); tag.find(); ) {
            Map attributes = attributes(tag.group(2));
            if (tag.group(1).equalsIgnoreCase("applet") && applet == null) {
                applet = attributes;
            } else if (applet != null && attributes.get("name") != null) {
                parameters.put(((String) attributes.get("name")).toLowerCase(), attributes.get("value"));
            }
        }
        if (applet == null || applet.get("code") == null) {
            System.err.println("No applet tag with a code attribute in " + page);
            System.exit(1);
        }
        parameters.putAll(applet);
        URL codeBase = new URL(page, applet.get("codebase") != null ? applet.get("codebase") + "/" : ".");
        String code = (String) applet.get("code");
        code = code.endsWith(".class") ? code.substring(0, code.length() - 6) : code;
        ClassLoader loader = new URLClassLoader(new URL[] {codeBase}, AppletViewer.class.getClassLoader());
        final Applet shown = (Applet) loader.loadClass(code.replace('/', '.')).getDeclaredConstructor().newInstance();
        shown.setStub(new AppletViewer(page, codeBase, parameters));
        Frame frame = new Frame("Applet Viewer: " + code);
        frame.add(shown, BorderLayout.CENTER);
        shown.setPreferredSize(new Dimension(size(applet.get("width")), size(applet.get("height"))));
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                shown.stop();
                shown.destroy();
                System.exit(0);
            }
        });
        shown.init();
        frame.pack();
        frame.setVisible(true);
        shown.start();
    }

    private static Map attributes(String text) {
        Map map = new HashMap();
        for (Matcher m = ATTRIBUTE.matcher(text); m.find(); ) {
            String value = m.group(2);
            if (value.startsWith("\"") || value.startsWith("'")) {
                value = value.substring(1, value.length() - 1);
            }
            map.put(m.group(1).toLowerCase(), value);
        }
        return map;
    }

    private static int size(Object text) {
        try {
            return Integer.parseInt((String) text);
        } catch (NumberFormatException e) {
            return 200;
        }
    }

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return page;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    public String getParameter(String name) {
        return (String) parameters.get(name.toLowerCase());
    }

    public AppletContext getAppletContext() {
        // Returns null here, whereas the JDK's applet viewer gives the applet a context for
        // showing documents and finding other applets.
        return null;
    }

    public void appletResize(int width, int height) {
    }
}
