import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.io.OutputStream;
import java.nio.charset.Charset;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * What the main window runs, with its output in the console: state 0 is nothing, 1 a build (javac
 * or Ant), 2 the program, or the debugger's session (isDebugging); the external tools run beside
 * them. A project that names source folders is built and run by its settings (see the end of this
 * class); otherwise, or with Ant as its build system, the jobs take the current editor's file: Build
 * compiles the changed sources under the file's source root, beside them (Ant builds a build.xml),
 * Rebuild compiles all of them, Execute runs the file's class with the root as class path, after a
 * build when BUILD_BEFORE_RUN says so and it lists no problems.
 */
public class ProcessState {
    private final AppContext window;
    private final ConsoleModel console;
    private final CompilerLauncher compiler;
    private final AntLauncher ant;
    private final ProcessLauncher launcher;
    private final ToolList tools;
    private ProcessController tool;
    private File runAfterBuild;
    private boolean runProject;
    private FileContainer builtFolder;
    private int state;
    private boolean debugging;
    private volatile boolean debugRun;
    private Thread internalCompiler;

    public ProcessState(AppContext window, ConsoleModel console) {
        this.window = window;
        this.console = console;
        BuildConfig app = window.getApplication();
        compiler = new CompilerLauncher(app);
        compiler.setStdout(console.getStdout());
        compiler.setStderr(console.getStderr());
        compiler.addListener(new Lifecycle() {
            public void start() {
                setState(1);
            }

            public void stop() {
            }

            public void reset() {
                buildEnded();
            }
        });
        ant = new AntLauncher(app);
        ant.setOutput(console.getStdout());
        ant.setError(console.getStderr());
        ant.addListener(new AntRunListener() {
            public void start() {
                setState(1);
            }

            public void stop() {
                buildEnded();
            }

            public void dispose() {
            }
        });
        launcher = new ProcessLauncher(app);
        launcher.setOutputStream(console.getStdout());
        launcher.setInputStream(console.getStderr());
        launcher.addListener(new ReportSink() {
            public void open() {
                setState(2, debugRun);
            }

            public void writeTo(OutputStream stream) {
                ProcessState.this.console.setStream(stream);
            }

            public void finish() {
                ProcessState.this.console.stop();
            }

            public void close() {
                ProcessState.this.console.setStream(null);
                setState(0);
            }
        });
        tools = app.getTools();
        tools.addJdkTools();
    }

    public int getProcessState() {
        synchronized (this) {
            if (state != 0) {
                return state;
            }
        }
        return debugSession() ? 2 : 0;
    }

    public boolean isDebugging() {
        synchronized (this) {
            if (debugging) {
                return true;
            }
        }
        return debugSession();
    }

    /**
     * True while the debugger has a session, with a debuggee started here or attached.
     */
    private boolean debugSession() {
        return window.getSourceView() != null && window.getSourceView().isDebugging();
    }

    public ToolList getTools() {
        return tools;
    }

    /**
     * Ends the build, the program, the debug session and the tool that run; the session first, so
     * that the end of its debuggee is no error of the session.
     */
    /**
     * Thread.stop where the runtime has it; a runtime without it is asked to end the thread
     * instead, so the caller goes on to stop the rest.
     */
    static void stopThread(Thread thread) {
        try {
            thread.stop();
        } catch (UnsupportedOperationException e) {
            thread.interrupt();
        }
    }

    public void stopProcess() {
        if (window.getSourceView() != null) {
            window.getSourceView().stop();
        }
        runAfterBuild = null;
        runProject = false;
        compiler.cancel();
        if (internalCompiler != null) {
            // As CompileThread.cancel ends its thread.
            stopThread(internalCompiler);
            internalCompiler = null;
        }
        ant.stop();
        launcher.stop();
        if (tool != null) {
            tool.cancelIfRunning();
        }
        setState(0);
    }

    /**
     * Lets Stop act while something runs.
     */
    public void refresh() {
        AppContext.getActionManager(window).getAction("stop").setEnabled(getProcessState() != 0 || tool != null && tool.isBusy());
    }

    private void setState(int newState) {
        setState(newState, false);
    }

    private void setState(int newState, boolean debug) {
        synchronized (this) {
            state = newState;
            debugging = debug;
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                refresh();
            }
        });
    }

    /**
     * Builds the sources of the current editor's file, the changed ones or all of them, or runs the
     * build or rebuild targets of a project set to use Ant with its Ant settings; false when no
     * build starts.
     */
    public boolean build(boolean all) {
        File file = currentFile();
        if (getProcessState() != 1 && projectRoots().length > 0) {
            saveBeforeBuild();
            return all ? rebuildProject() : buildProject();
        }
        BuildSettings antProject = project().getConfig() != null && project().getConfig().ant.useAnt ? project().getConfig().ant : null;
        file = antProject != null ? new File(project().getRootPath()) : file;
        if (file == null || getProcessState() == 1) {
            return false;
        }
        saveBeforeBuild();
        BuildConfig app = window.getApplication();
        console.clearOutput();
        boolean echo = Boolean.TRUE.equals(app.getConfiguration().getValue("SHOW_COMPILER_VM_COMMANDLINE"));
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator;
        if (antProject != null || file.getName().equals("build.xml")) {
            if (app.getAntHomeNode() == null) {
                window.getMessages().showAntNotConfigured();
                return false;
            }
            AntConfig config = new AntConfig();
            config.javaHome = java + "java";
            config.buildFile = antProject != null ? pathOf(antProject.buildFile) : file.getPath();
            config.workingDir = antProject != null ? pathOf(antProject.workingDirectory) : file.getParent();
            config.echo = echo;
            if (antProject != null) {
                config.targetName = all ? antProject.rebuildTargets : antProject.buildTargets;
                config.jvmOptions = antProject.additionalVmArguments;
                config.option = antProject.additionalArguments;
                config.extraClassPath = new String[antProject.additionalClasspaths.length];
                for (int i = 0; i < config.extraClassPath.length; i++) {
                    config.extraClassPath[i] = pathOf(antProject.additionalClasspaths[i]);
                }
            }
            builtFolder = nodeOf(file).getParent();
            ant.setConfig(config);
            setState(1);
            ant.execute();
            return true;
        }
        builtFolder = app.getFileTree().getRootOf(nodeOf(file));
        builtFolder.reload(true);
        String root = builtFolder.getQualifiedName();
        CompileOptions options = new CompileOptions();
        options.executable = java + "javac";
        options.debugMode = echo;
        options.extraPath = new String[] {root};
        options.sourceGroups = new String[][] {{root, root}};
        compiler.setOptions(options);
        setState(1);
        compiler.compile(!all, true);
        return true;
    }

    /**
     * Runs the current editor's class, after a build when the settings ask for one.
     */
    public void execute() {
        File file = currentFile();
        if (projectTarget() != null) {
            runProject = true;
            if (!Boolean.TRUE.equals(window.getApplication().getConfiguration().getValue("BUILD_BEFORE_RUN")) || !build(false)) {
                runProject = false;
                launchProject();
            }
        } else if (file == null || !file.getName().endsWith(".java")) {
            window.getMessages().showNoStartingPoint();
        } else if (Boolean.TRUE.equals(window.getApplication().getConfiguration().getValue("BUILD_BEFORE_RUN"))) {
            runAfterBuild = file;
            if (!build(false)) {
                runAfterBuild = null;
            }
        } else {
            launch(file);
        }
    }

    private void launch(File file) {
        launch(file, null, 0);
    }

    /**
     * Runs the file's class on the class path, by default its source root; with a debug port, as
     * the debuggee whose JDWP agent connects to the debugger on that port of this machine, a debug
     * run from the start on.
     */
    public void launch(File file, String classpath, int debugPort) {
        BuildConfig app = window.getApplication();
        NamedNode node = nodeOf(file);
        launcher.stop();
        console.clearOutput();
        LaunchConfig config = new LaunchConfig();
        config.exe = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        config.debugExe = config.exe;
        config.target = file.getPath();
        config.encoding = Charset.defaultCharset().name();
        config.append = new String[] {classpath != null ? classpath : app.getFileTree().getRootOf(node).getQualifiedName()};
        config.writeCommand = Boolean.TRUE.equals(app.getConfiguration().getValue("SHOW_COMPILER_VM_COMMANDLINE"));
        config.useAgent = true;
        config.debugPort = debugPort;
        launcher.setConfig(config);
        debugRun = debugPort != 0;
        if (debugRun) {
            setState(2, true);
        }
        launcher.start(debugRun);
    }

    /**
     * After a build its folder is read again; the program waiting for it runs when the console
     * lists no problems.
     */
    private void buildEnded() {
        setState(0);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                builtFolder.reload(true);
                File file = runAfterBuild;
                boolean project = runProject;
                runAfterBuild = null;
                runProject = false;
                for (int row = 0; (file != null || project) && row < console.getTokenCount(); row++) {
                    if (console.getProblem(row) != null) {
                        file = null;
                        project = false;
                    }
                }
                if (file != null) {
                    launch(file);
                } else if (project) {
                    launchProject();
                }
            }
        });
    }

    /**
     * Runs the tool on the file or folder in the console; a tool still running there is cancelled
     * first when the user agrees.
     */
    public void runTool(FileSpec spec, NamedNode node) {
        if (tool != null && tool.isBusy()) {
            if (!window.getMessages().confirmCancelExternalTool()) {
                return;
            }
            tool.cancelIfRunning();
        }
        try {
            ToolProcess process = new ToolProcess(window.getApplication(), spec, node, null, null, null);
            console.clearOutput();
            tool = new ProcessController(window, process, console);
            process.start();
        } catch (ConfigurationException e) {
            window.getMessages().showExternalToolError();
        }
    }

    /**
     * The node of the file, the nearest folder of it in the tree read again from the disk.
     */
    private NamedNode nodeOf(File file) {
        FileSystem tree = window.getApplication().getFileTree();
        File dir = file.getParentFile();
        while (dir.getParentFile() != null && tree.find(dir.getPath()) == null) {
            dir = dir.getParentFile();
        }
        ((FileContainer) tree.find(dir.getPath())).reload(true);
        return tree.find(file.getPath());
    }

    private File currentFile() {
        EditorTabs tabs = window.editorTabs();
        return tabs.getSelectedIndex() == -1 ? null : tabs.fileAt(tabs.getSelectedIndex()).getAbsoluteFile();
    }

    private void saveBeforeBuild() {
        if (Boolean.TRUE.equals(window.getApplication().getConfiguration().getValue("SAVE_BEFORE_COMPILE"))) {
            EditorTabs tabs = window.editorTabs();
            for (int i = 0; i < tabs.getTabCount(); i++) {
                if (tabs.isModified(i)) {
                    window.saveEditor(i);
                }
            }
        }
    }

    // The project's jobs, once it names source folders: Build compiles the changed sources with the
    // internal incremental compiler, Rebuild all of them with javac and the settings of "Rebuild
    // with javac"; Execute runs the project's target: a class with its arguments, an applet page in
    // the applet viewer, or the servlet container's class with the project as catalina.base.

    private ClasspathManager project() {
        return window.getApplication().getClasspathManager();
    }

    private String[] projectRoots() {
        return project().getConfig() == null || project().getConfig().ant.useAnt ? new String[0] : project().getEntryNames();
    }

    private static String jdk(String tool) {
        return System.getProperty("java.home") + File.separator + "bin" + File.separator + tool;
    }

    /** The path of the reference with the Tomcat home put in, or "" for none. */
    private String pathOf(ResourcePath ref) {
        NamedNode node = ref == null || ref.getAbsolutePath() == null ? null : project().findEntry(ref);
        String path = node != null ? node.getQualifiedName() : ref == null || ref.getAbsolutePath() == null ? "" : ref.getAbsolutePath();
        return tomcat(path.indexOf("$TOMCAT_HOME_PATH$") > 0 ? path.substring(path.indexOf("$TOMCAT_HOME_PATH$")) : path);
    }

    private String tomcat(String text) {
        return text.replace("$TOMCAT_HOME_PATH$", (String) window.getApplication().getConfiguration().getValue("TOMCAT_HOME_PATH"));
    }

    /** The class folder: the one given, else the project's first compilation destination, else beside the sources. */
    private String output(ResourcePath destination) {
        List outputs = project().listPathNames();
        String out = destination != null ? pathOf(destination) : outputs.isEmpty() ? "" : (String) outputs.get(0);
        if (!out.equals("")) {
            new File(out).mkdirs();
        }
        builtFolder = (FileContainer) nodeOf(new File(out.equals("") ? projectRoots()[0] : out));
        return out;
    }

    private String[] classPath(String[] roots) {
        List path = new ArrayList(Arrays.asList(roots));
        path.addAll(Arrays.asList(project().getCompilePaths()));
        return (String[]) path.toArray(new String[path.size()]);
    }

    /**
     * Rebuild with javac: after the dialog is confirmed, javac compiles every source of the
     * project's folders with the settings it stored.
     */
    private boolean rebuildProject() {
        if (!new JavacRebuildDialog(window).showDialog()) {
            return false;
        }
        AntTaskEntry config = project().getConfig();
        String[] roots = projectRoots();
        console.clearOutput();
        CompileOptions options = new CompileOptions();
        options.executable = jdk("javac");
        options.debugMode = Boolean.TRUE.equals(window.getApplication().getConfiguration().getValue("SHOW_COMPILER_VM_COMMANDLINE"));
        options.showWarnings = config.showCompilerWarnings;
        options.deprecation = config.showDeprecationWarnings;
        options.debugInfo = config.generateDebugInfo;
        options.maxHeap = config.maximumHeapSize;
        options.extraOption = config.otherOptions;
        options.extraPath = classPath(roots);
        options.outputDirectory = output(config.javacDestinationDirectory);
        options.sourceGroups = new String[roots.length][];
        for (int i = 0; i < roots.length; i++) {
            options.sourceGroups[i] = new String[] {roots[i], roots[i]};
        }
        options.extraArgs = config.buildExclusionPatterns;
        compiler.setOptions(options);
        setState(1);
        compiler.compile(false, true);
        return true;
    }

    /**
     * The internal incremental compiler: FileTreeScanner finds the source roots under the project's
     * folders (a folder with none below it is a root itself), ClassFileLister the sources changed
     * since their class files, and the JDK's compiler (javax.tools) writes the classes.
     */
    private boolean buildProject() {
        AntTaskEntry config = project().getConfig();
        String[] folders = projectRoots();
        console.clearOutput();
        final String out = output(null);
        CompileTask task = DebugFactory.getSession().createTask(null, null, folders);
        List roots = new ArrayList(task.sourceRootList);
        for (int i = 0; i < folders.length; i++) {
            boolean below = false;
            for (int j = 0; j < task.sourceRootList.size(); j++) {
                below |= ((String) task.sourceRootList.get(j)).startsWith(folders[i]);
            }
            if (!below) {
                roots.add(folders[i]);
            }
        }
        final List args = new ArrayList();
        ClassFileLister lister = new ClassFileLister(window.getApplication().getFileTree());
        for (int i = 0; i < roots.size(); i++) {
            String root = (String) roots.get(i);
            args.addAll(Arrays.asList(lister.listMatchingFiles(root, root, out.equals("") ? root : out, true, true, new String[0], config.buildExclusionPatterns)));
        }
        final int files = args.size();
        args.addAll(0, Arrays.asList(new String[] {"-classpath", String.join(File.pathSeparator, classPath((String[]) roots.toArray(new String[roots.size()]))),
            config.generateDebugInfo ? "-g" : "-g:none", "-encoding", config.fileEncoding}));
        if (!out.equals("")) {
            args.addAll(0, Arrays.asList(new String[] {"-d", out}));
        }
        if (!config.showCompilerWarnings) {
            args.add(0, "-nowarn");
        }
        if (config.showDeprecationWarnings) {
            args.add(0, "-deprecation");
        }
        setState(1);
        internalCompiler = new Thread("Internal compiler") {
            public void run() {
                try {
                    if (files > 0) {
                        javax.tools.ToolProvider.getSystemJavaCompiler().run(null, console.getStdout(), console.getStderr(), (String[]) args.toArray(new String[args.size()]));
                    }
                } finally {
                    buildEnded();
                }
            }
        };
        internalCompiler.start();
        return true;
    }

    /** The project's run target, or null when it names none. */
    private String projectTarget() {
        AntTaskEntry config = project().getConfig();
        String target = config == null ? "" : pathOf(config.target);
        return target.equals("") || window.getApplication().getFileTree().find(target) == null ? null : target;
    }

    private void launchProject() {
        AntTaskEntry config = project().getConfig();
        BuildConfig app = window.getApplication();
        String target = projectTarget();
        launcher.stop();
        console.clearOutput();
        LaunchConfig launch = new LaunchConfig();
        launch.exe = jdk("java");
        launch.debugExe = launch.exe;
        launch.target = target;
        launch.mode = config.appletTarget;
        launch.mainClass = tomcat(config.commandLine);
        launch.extraOptions = tomcat(config.vmOptions);
        launch.minHeap = config.vmMinimumMem;
        launch.maxHeap = config.vmMaximumMem;
        launch.vmVersion = config.java2RuntimeVmType;
        launch.workingDir = pathOf(config.workingDirectory);
        launch.encoding = config.outputEncoding;
        launch.writeCommand = Boolean.TRUE.equals(app.getConfiguration().getValue("SHOW_COMPILER_VM_COMMANDLINE"));
        List path = new ArrayList(project().listPathNames());
        path.addAll(Arrays.asList(classPath(project().getEntryNames())));
        // The applet viewer stand-in is among the program's classes; a class target's root, a
        // folder or archive, holds it.
        path.add(config.appletTarget == 1 ? app.getFileContainer().getQualifiedName() : app.getFileTree().getRootOf(app.getFileTree().find(target)).getQualifiedName());
        launch.append = (String[]) path.toArray(new String[path.size()]);
        launcher.setConfig(launch);
        debugRun = false;
        launcher.start(false);
        // "Run web browser on application start": the settings' address, the delay's seconds later.
        if (config.browserDelay != -1) {
            final String url = config.browserUrl;
            Timer browser = new Timer(config.browserDelay * 1000, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    window.openUrl(url);
                }
            });
            browser.setRepeats(false);
            browser.start();
        }
    }
}
