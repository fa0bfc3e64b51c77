import java.io.File;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.net.URL;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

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
     * Saves the settings, and ends the program; the window saved the open project before it closed
     * the editors.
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
    private FileSystem fileTree;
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
    public synchronized FileSystem getFileTree() {
        if (fileTree == null) {
            fileTree = new FileSystem();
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

    // The project: its settings, the JDKs and the Java model's view of its paths.
    private ClasspathManager classpathManager;
    private final ReentrantLock runLock = new ReentrantLock();
    private DebugView debugView;

    /**
     * The settings of the open project. The JDK list gets the running JDK and the JDKs beside it
     * when it holds none.
     */
    public synchronized ClasspathManager getClasspathManager() {
        if (classpathManager == null) {
            JdkList jdks = configuration.getJdks();
            if (jdks.getCount() == 0) {
                String home = System.getProperty("java.home");
                jdks.addEntry(JdkEntry.forHome(home));
                String[] homes = JavaLocator.findJavaHomes(new File(home).getParent());
                for (int i = 0; i < homes.length; i++) {
                    jdks.addEntry(JdkEntry.forHome(homes[i]));
                }
            }
            classpathManager = new ClasspathManager(this);
        }
        return classpathManager;
    }

    /** The JDK a project without one of its own uses: the running JDK, else the first listed. */
    public String getDefaultJdkName() {
        JdkList jdks = configuration.getJdks();
        for (int i = 0; i < jdks.getCount(); i++) {
            if (new File(jdks.getEntry(i).baseDir).equals(new File(System.getProperty("java.home")))) {
                return jdks.getEntry(i).name;
            }
        }
        return jdks.getEntry(0).name;
    }

    public String getJavaVersion() {
        return System.getProperty("java.version");
    }

    /** Held while the project changes, so that nothing builds or runs meanwhile. */
    public ReentrantLock getRunLock() {
        return runLock;
    }

    public synchronized DebugView getDebugView() {
        if (debugView == null) {
            debugView = DebugFactory.createView();
            ((ViewImpl) debugView).model = getNavigationService();
        }
        return debugView;
    }

    /**
     * Makes the project file the current project and the first of the recent projects; "" is the
     * unsaved project, which is no recent project.
     */
    public void setCurrentProject(String path) {
        configuration.setValue("CURRENT_PROJECT", path);
        Vector recent = new Vector(java.util.Arrays.asList((Object[]) configuration.getValue("RECENT_PROJECTS")));
        recent.remove(path);
        if (!"".equals(path)) {
            recent.insertElementAt(path, 0);
        }
        recent.setSize(Math.min(recent.size(), 10));
        configuration.setValue("RECENT_PROJECTS", recent.toArray());
    }

    /** The JUnit folder that the Paths settings name, or null. */
    public NamedNode getJunit() {
        return getFileTree().find((String) configuration.getValue("JUNIT_HOME_PATH"));
    }

    /** The jars of the Tomcat folder that the Paths settings name. */
    public List getTomcatLibraryNames() {
        Vector jars = new Vector();
        String home = (String) configuration.getValue("TOMCAT_HOME_PATH");
        String[] dirs = {"common" + File.separator + "lib", "server" + File.separator + "lib", "lib", "bin"};
        for (int i = 0; !"".equals(home) && i < dirs.length; i++) {
            String[] names = new File(home, dirs[i]).list();
            for (int j = 0; names != null && j < names.length; j++) {
                if (names[j].endsWith(".jar")) {
                    jars.addElement(new File(new File(home, dirs[i]), names[j]).getPath());
                }
            }
        }
        return jars;
    }

    /**
     * The folder of the new-project templates among the program's resources, in the folder or
     * archive the program runs from.
     */
    public FileContainer getTemplateRoot() {
        URL url = BuildConfig.class.getResource("/templates");
        String path = url.getPath();
        try {
            if ("jar".equals(url.getProtocol())) {
                path = new File(new URL(path.substring(0, path.indexOf("!/"))).toURI()).getPath() + File.separator + "templates";
            } else {
                path = new File(url.toURI()).getPath();
            }
        } catch (Exception e) {
            throw new IllegalStateException("The templates cannot be found: " + e);
        }
        return (FileContainer) getFileTree().find(path);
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
        File code = codeLocation();
        return (FileContainer) getFileTree().find((code.isFile() ? code.getParentFile() : code).getPath());
    }

    /** The folder of the program's classes, or its jar. */
    private File codeLocation() {
        try {
            return new File(BuildConfig.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    private NavigationService navigationService;

    /** The Java model of the open project: checking, goto, completion and help. */
    public synchronized NavigationService getNavigationService() {
        if (navigationService == null) {
            navigationService = new NavigationService(this);
        }
        return navigationService;
    }
}
