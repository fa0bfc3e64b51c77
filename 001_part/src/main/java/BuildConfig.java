import java.io.File;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * The application: its settings and key bindings, and the main window it opens. Files named on the
 * command line or handed over by a later start open in it.
 */
public class BuildConfig {
    private final Configuration configuration = new Configuration();
    private final Keymap keymap = new Keymap();
    private final File settingsDir = new File(System.getProperty("user.home"), ".javaide");
    private final File settingsFile = new File(settingsDir, "configuration.xml");
    private final License license = new License(new File(settingsDir, "license"));
    private AppContext window;

    public BuildConfig(OptionSet options) {
        if (settingsFile.exists()) {
            try {
                configuration.load(settingsFile);
            } catch (Exception e) {
                System.err.println("The settings in " + settingsFile + " cannot be read: " + e);
            }
        }
        keymap.loadDefaultBindings(configuration);
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    // The editors' viewports scroll through this repaint manager.
                    RepaintManager.setCurrentManager(new DeferredRepaintManager());
                    window = new AppContext(BuildConfig.this);
                    window.setVisible(true);
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException("The main window cannot be opened: " + e);
        }
        if (!settingsFile.exists()) {
            // The licence was accepted: the next start is no first start, even after a crash.
            saveSettings();
        }
        HandshakeListener.setTargetWindow(this);
        for (int i = 0; i < options.items.size(); i++) {
            final String name = (String) options.items.get(i);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    openFile(name);
                }
            });
        }
    }

    /**
     * Opens each of the paths, which are joined with the path separator.
     */
    public void openFile(String paths) {
        StringTokenizer st = new StringTokenizer(paths, File.pathSeparator);
        while (st.hasMoreTokens()) {
            window.openFile(new File(st.nextToken()).getAbsoluteFile());
        }
    }

    public AppContext getWindow() {
        return window;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public License getLicense() {
        return license;
    }

    public Keymap getKeymap() {
        return keymap;
    }

    /**
     * Saves the settings and ends the program.
     */
    public void exit() {
        saveSettings();
        System.exit(0);
    }

    private void saveSettings() {
        try {
            configuration.save(settingsFile);
            // The external tools go to tools.xml, where getTools reads them.
            Document tools = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            tools.appendChild(tools.createElement("Tools"));
            getTools().writeTo(tools.getDocumentElement());
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(tools), new StreamResult(new File(settingsDir, "tools.xml")));
        } catch (Exception e) {
            System.err.println("The settings cannot be saved in " + settingsDir + ": " + e);
        }
    }

    // The local disk as a tree of nodes, and the change history of its files.
    private FileTree2 fileTree;
    private ChangeHistory history;

    /** The local change history, kept in the settings folder unless the settings name another. */
    public synchronized ChangeHistory getHistory() {
        if (history == null) {
            history = new ChangeHistory(configuration, new File(settingsDir, "history"));
        }
        return history;
    }

    /**
     * The local disk as a tree: folders, files and the archives in them, read as they are asked
     * for. Files are typed by FileTypeResolver.
     */
    public synchronized FileTree2 getFileTree() {
        if (fileTree == null) {
            fileTree = new FileTree2();
            fileTree.setSettings(new FileTypeResolver());
        }
        return fileTree;
    }

    /** The user's home folder, the file browser's second top folder. */
    public FileContainer getHomeFolder() {
        return (FileContainer) getFileTree().find(System.getProperty("user.home"));
    }

    // The classes of the source files, for the editors' breakpoints.
    private final ClassIndex classIndex = new ClassIndex();

    public ClassIndex classIndex() {
        return classIndex;
    }

    // The product, the first start and the external tools.
    private final boolean firstStart = !settingsFile.exists();
    private ToolList tools;

    public String getVersion() {
        return "1.0";
    }

    /**
     * Nothing follows the version number in this build.
     */
    public String getVersionSuffix() {
        return "";
    }

    /**
     * This build names no place where a licence is sold.
     */
    public String getPurchaseSite() {
        return null;
    }

    public String getPurchaseUrl() {
        return null;
    }

    /**
     * Whether no settings had been saved when the program started.
     */
    public boolean isFirstStart() {
        return firstStart;
    }

    /**
     * The external tools: the user's list in tools.xml beside the settings, else the default web
     * browser tool of this platform.
     */
    public synchronized ToolList getTools() {
        if (tools == null) {
            tools = new ToolList();
            File file = new File(settingsDir, "tools.xml");
            if (file.exists()) {
                try {
                    tools.readFrom(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement());
                } catch (Exception e) {
                    System.err.println("The tools in " + file + " cannot be read: " + e);
                }
            } else {
                tools.addWebBrowserTool();
            }
        }
        return tools;
    }

    // What the launchers take from the application: Ant's home and jars, and the program's folder.

    /** The Ant home folder that the settings name, or null. */
    public NamedNode getAntHomeNode() {
        return getFileTree().find((String) configuration.getValue("ANT_HOME_PATH"));
    }

    /** The jars in the lib folder of Ant's home, sorted; none without a home. */
    public List getClassPathEntries() {
        String home = (String) configuration.getValue("ANT_HOME_PATH");
        File[] files = home.equals("") ? null : new File(home, "lib").listFiles();
        String[] jars = new String[files == null ? 0 : files.length];
        int count = 0;
        for (int i = 0; i < jars.length; i++) {
            if (files[i].getName().endsWith(".jar")) {
                jars[count++] = files[i].getPath();
            }
        }
        jars = (String[]) Arrays.copyOf(jars, count);
        Arrays.sort(jars);
        return Arrays.asList(jars);
    }

    /** A 1.1 compiler (vmType 0) needs the class path in its own VM too. */
    public boolean isJvmClasspathEnabled() {
        return true;
    }

    /** The folder the program runs from, with the files its launches use. */
    public FileContainer getFileContainer() {
        File code;
        try {
            code = new File(BuildConfig.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e.toString());
        }
        return (FileContainer) getFileTree().find((code.isFile() ? code.getParentFile() : code).getPath());
    }
}
