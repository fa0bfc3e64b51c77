/*
 * Builds command lines for running a program in a separate VM, optionally under a debugger, and
 * runs them on a background thread. A caller sets a LaunchConfig with setConfig, can attach output
 * and error streams and ReportSink listeners, then calls start. start stops any earlier run, turns
 * the config into a CommandSpec in buildCommand and hands it to a fresh LaunchThread. In the
 * two-process debug case the thread starts the target VM, reads a debug address from its first
 * output line into the debugger command, then starts the debugger. Listeners are opened when the
 * thread runs, receive the started process's stream, and are closed once, by stop or when the run
 * ends.
 */
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.Vector;

/**
 * Holds at most one LaunchThread at a time; the jar and policy paths are read once in the
 * constructor, while the config can be replaced between runs.
 */
public class ProcessLauncher {
    /**
     * Null when nothing has been started or after stop; replaced by a new thread on each start.
     */
    private ProcessLauncher.LaunchThread runnerThread;
    private OutputStream outputStream;
    /**
     * Despite its name, this stream is passed to ProcessRunner.setError, so it receives the
     * process's error output.
     */
    private OutputStream inputStream;
    /**
     * Never null: starts as an empty array and is replaced by a longer copy on each addListener.
     */
    private ReportSink[] listeners;
    private LaunchConfig config;
    /**
     * Supplies the file container and file tree used to resolve jar paths, the executable and the
     * launch target.
     */
    private BuildConfig environment;
    /**
     * Null when the container has no debugger.jar entry; the same holds for nativeJarPath with
     * native.jar.
     */
    private String debuggerJarPath;
    private String nativeJarPath;
    /**
     * Stored already quoted, e.g. a qualified name /x/appletviewer-1.2.policy becomes
     * "file:/x/appletviewer-1.2.policy" inside double quotes, ready to follow
     * -Djava.security.policy=.
     */
    private String policyUrl;

    /**
     * These static accessors are how LaunchThread reads the launcher's streams and listeners; it
     * calls them at each step, so it sees whatever value is set at that moment.
     */
    public static OutputStream getOutputStream(ProcessLauncher launcher) {
        return launcher.outputStream;
    }

    public static OutputStream getInputStream(ProcessLauncher launcher) {
        return launcher.inputStream;
    }

    public static ReportSink[] getListeners(ProcessLauncher launcher) {
        return launcher.listeners;
    }

    /**
     * The three container entries are looked up once here; any entry missing at construction time
     * leaves its field null for the life of this launcher.
     */
    public ProcessLauncher(BuildConfig environment) {
        this.environment = environment;
        this.runnerThread = null;
        this.outputStream = null;
        this.inputStream = null;
        this.listeners = new ReportSink[0];
        FileContainer container = environment.getFileContainer();
        if (container != null && container.getEntry("appletviewer-1.2.policy") != null) {
            this.policyUrl = container.getEntry("appletviewer-1.2.policy").getQualifiedName();
            this.policyUrl = "file:" + this.policyUrl;
            this.policyUrl = "\"" + this.policyUrl + "\"";
        }
        if (container != null && container.getEntry("debugger.jar") != null) {
            this.debuggerJarPath = container.getEntry("debugger.jar").getQualifiedName();
        }

        if (container != null && container.getEntry("native.jar") != null) {
            this.nativeJarPath = container.getEntry("native.jar").getQualifiedName();
        }

    }

    /**
     * setConfig must have been called first, because both this method and buildCommand read config
     * fields directly. Calling stop first ensures the previous thread is terminated before a new
     * one is created.
     */
    public void start(boolean debug) {
        this.stop();
        this.runnerThread = new ProcessLauncher.LaunchThread();
        CommandSpec spec = this.buildCommand(debug);
        String workingDir = this.config.workingDir;
        // An empty working directory is turned into null, so ProcessRunner gets null instead of an
        // empty path.
        if (workingDir != null && workingDir.equals("")) {
            workingDir = null;
        }

        String encoding = this.config.encoding;
        // The flag passed here comes from config.writeCommand; when true, the thread prints the
        // command lines to the output stream before starting anything.
        this.runnerThread.launch(spec, this.isAppletMode(), workingDir, encoding);
    }

    public void setOutputStream(OutputStream stream) {
        this.outputStream = stream;
    }

    public void setInputStream(OutputStream stream) {
        this.inputStream = stream;
    }

    /**
     * Copy-on-write growth: with two listeners a new array of three is allocated and the new one
     * goes last. Duplicates and null are stored as given. A listener added after run has passed
     * its open loop is never opened, but still gets writeTo and close.
     */
    public void addListener(ReportSink listener) {
        ReportSink[] extended = new ReportSink[this.listeners.length + 1];
        System.arraycopy(this.listeners, 0, extended, 0, this.listeners.length);
        extended[extended.length - 1] = listener;
        this.listeners = extended;
    }

    /**
     * Does nothing when no thread is held; otherwise terminates it and drops the reference so a
     * second stop is a no-op.
     */
    public void stop() {
        if (this.runnerThread != null) {
            this.runnerThread.terminate();
            this.runnerThread = null;
        }

    }

    public void setConfig(LaunchConfig config) {
        this.config = config;
    }

    /**
     * Returns config.writeCommand unchanged.
     */
    private boolean isAppletMode() {
        return this.config.writeCommand;
    }

    /**
     * Example with separator '/': root "/src" and path "/src/pkg/Main.java" give "/pkg/Main", then
     * ".pkg.Main", then "pkg.Main". Returns null when the path is not under root or ends in
     * neither .java nor .class.
     */
    private String relativeClassName(String root, String path) {
        if (!path.startsWith(root)) {
            return null;
        } else {
            String name = path.substring(root.length(), path.length());
            if (name.endsWith(".java")) {
                name = name.substring(0, name.length() - 5);
            } else {
                if (!name.endsWith(".class")) {
                    return null;
                }

                name = name.substring(0, name.length() - 6);
            }

            // The leading dot appears when root has no trailing separator, so it is stripped after
            // the replacement.
            name = name.replace(File.separatorChar, '.');
            if (name.startsWith(".")) {
                name = name.substring(1, name.length());
            }

            return name;
        }
    }

    /**
     * Produces one of five command shapes, chosen by toolsMode being 0 or not, by debug and, for
     * non-zero toolsMode, by useAgent. Only the two shapes that run a separate JDWPServer fill
     * debugCommand and portIndex.
     */
    private CommandSpec buildCommand(boolean debug) {
        CommandSpec spec = new CommandSpec();
        Vector command = new Vector();
        Vector debugCommand = null;
        String separator = File.pathSeparator;
        String exe = this.config.exe;
        String debugExe = this.config.debugExe;
        String target;
        // In mode 1 the target is a quoted file URL of config.target. Otherwise the target file is
        // looked up in the file tree and turned into a dotted class name relative to its root
        // folder.
        if (this.config.mode == 1) {
            target = "file:" + this.config.target;
            target = "\"" + target + "\"";
        } else {
            NamedNode targetFile = this.environment.getFileTree().findNode(this.config.target);
            target = this.relativeClassName(this.environment.getFileTree().getRootOf(targetFile).getQualifiedName(), targetFile.getQualifiedName());
        }

        String mainClass;
        // Only mode 0 passes a main class; the empty string in other modes makes the later length
        // checks skip that argument.
        if (this.config.mode == 0) {
            mainClass = this.config.mainClass;
        } else {
            mainClass = "";
        }

        // tools.jar is looked up in the lib folder two levels above the executable
        String toolsJarPath = null;
        // toolsMode 1 is the only mode that searches for tools.jar; toolsJarPath stays null when
        // any step of the walk up from the executable fails.
        if (this.config.toolsMode == 1) {
            NamedNode exeNode = this.environment.getFileTree().findNode(exe);
            if (exeNode != null && exeNode.isFile() && exeNode.getParent() != null && exeNode.getParent().getParent() != null) {
                NamedNode libNode = exeNode.getParent().getParent().getEntry("lib");
                if (libNode != null && libNode.isFolder()) {
                    NamedNode toolsNode = ((FileContainer) libNode).getEntry("tools.jar");
                    if (toolsNode != null) {
                        toolsJarPath = toolsNode.getQualifiedName();
                    }
                }
            }
        }

        int debugPort = this.config.debugPort;
        // bootClasspath stays null unless tools.jar was found, and that null is what drops every
        // -Xbootclasspath argument below.
        String classpath = "";
        String bootClasspath = null;
        String baseClasspath = "";

        // Every part is followed by the separator, e.g. parts a and b with ':' give "a:b:", so a
        // non-empty base always ends with a separator.
        for (int i = 0; i < this.config.classpathParts.length; ++i) {
            baseClasspath = baseClasspath + this.config.classpathParts[i] + separator;
        }

        // With toolsMode 0 the base parts lead the user classpath; in other modes they appear only
        // in fullClasspath, the server classpath and the boot path.
        if (this.config.toolsMode == 0) {
            classpath = classpath + baseClasspath;
        }

        // Base parts plus the two jars form the JDWPServer classpath; the trailing separator is
        // trimmed before quoting.
        String serverClasspath = baseClasspath + this.debuggerJarPath + separator + this.nativeJarPath + separator;
        if (serverClasspath.endsWith(separator)) {
            serverClasspath = serverClasspath.substring(0, serverClasspath.length() - 1);
        }

        serverClasspath = "\"" + serverClasspath + "\"";
        if (toolsJarPath != null) {
            // Needs no trimming, since the tools.jar path comes last.
            String bootPath = baseClasspath + toolsJarPath;
            bootClasspath = "\"" + bootPath + "\"";
        }

        // Empty strings are skipped only in prependClasspath; entries in prepend and append are
        // added as they are.
        if (this.config.prependClasspath != null) {
            for (String entry : (List<String>) this.config.prependClasspath) {
                if (!entry.equals("")) {
                    classpath = classpath + entry + separator;
                }
            }
        }

        if (this.config.prepend != null) {
            String[] prepend = this.config.prepend;

            for (int i = 0; i < prepend.length; ++i) {
                classpath = classpath + prepend[i] + separator;
            }
        }

        for (int i = 0; i < this.config.append.length; ++i) {
            classpath = classpath + this.config.append[i] + separator;
        }

        // Example with toolsMode 2, base "a:b:" and append c: classpath is "c:" and fullClasspath
        // "a:b:c:"; after trimming and quoting they become "c" and "a:b:c", each in double quotes.
        String fullClasspath;
        if (this.config.toolsMode == 0) {
            fullClasspath = classpath;
        } else {
            fullClasspath = baseClasspath + classpath;
        }

        if (classpath.endsWith(separator)) {
            classpath = classpath.substring(0, classpath.length() - 1);
        }

        String quotedClasspath = "\"" + classpath + "\"";
        if (fullClasspath.endsWith(separator)) {
            fullClasspath = fullClasspath.substring(0, fullClasspath.length() - 1);
        }

        fullClasspath = "\"" + fullClasspath + "\"";
        // toolsMode 0 builds legacy-style flags such as -debug, -ms and -mx; the other modes use
        // -X forms and honour vmVersion.
        if (this.config.toolsMode == 0) {
            // The debug executable runs sun.tools.debug.EmptyApp, while a second command starts
            // JDWPServer on the debug port with the same user classpath.
            if (debug) {
                command.addElement(debugExe);
                command.addElement("-debug");
                command.addElement("-Djava.compiler=NONE");
                if (!"".equals(this.config.extraOptions)) {
                    command.addElement(this.config.extraOptions);
                }

                try {
                    // Heap values are clamped to 1..1024 megabytes: "2048" gives -ms1024m, "0"
                    // gives -ms1m. A non-numeric or null value throws NumberFormatException and
                    // the option is left out. The same clamp is repeated for every heap option
                    // below.
                    int heapSize = Integer.parseInt(this.config.minHeap);
                    if (heapSize < 1) {
                        heapSize = 1;
                    }

                    if (heapSize > 1024) {
                        heapSize = 1024;
                    }

                    command.addElement("-ms" + heapSize + "m");
                } catch (NumberFormatException e) {
                }

                try {
                    int heapSize = Integer.parseInt(this.config.maxHeap);
                    if (heapSize < 1) {
                        heapSize = 1;
                    }

                    if (heapSize > 1024) {
                        heapSize = 1024;
                    }

                    command.addElement("-mx" + heapSize + "m");
                } catch (NumberFormatException e) {
                }

                command.addElement("-classpath");
                command.addElement(quotedClasspath);
                command.addElement("sun.tools.debug.EmptyApp");
                debugCommand = new Vector();
                debugCommand.addElement(exe);
                debugCommand.addElement("-classpath");
                debugCommand.addElement(serverClasspath);
                debugCommand.addElement("JDWPServer");
                debugCommand.addElement(Integer.toString(debugPort));
                debugCommand.addElement(quotedClasspath);
                // placeholder, replaced by the address reported by the started VM
                debugCommand.addElement((Object) null);
                // Positions in debugCommand are exe 0, -classpath 1, server classpath 2,
                // JDWPServer 3, port 4, user classpath 5, so the null slot is 6.
                spec.portIndex = 6;
                if (this.config.mode == 1) {
                    debugCommand.addElement("sun.applet.AppletViewer");
                }

                debugCommand.addElement(target);
                if (mainClass.length() != 0) {
                    debugCommand.addElement(mainClass);
                }
            } else {
                // Plain legacy run: one command, no debugCommand, and -Djava.compiler=NONE only
                // when noJit is set.
                command.addElement(exe);
                if (this.config.noJit) {
                    command.addElement("-Djava.compiler=NONE");
                }

                if (!"".equals(this.config.extraOptions)) {
                    command.addElement(this.config.extraOptions);
                }

                try {
                    int heapSize = Integer.parseInt(this.config.minHeap);
                    if (heapSize < 1) {
                        heapSize = 1;
                    }

                    if (heapSize > 1024) {
                        heapSize = 1024;
                    }

                    command.addElement("-ms" + heapSize + "m");
                } catch (NumberFormatException e) {
                }

                try {
                    int heapSize = Integer.parseInt(this.config.maxHeap);
                    if (heapSize < 1) {
                        heapSize = 1;
                    }

                    if (heapSize > 1024) {
                        heapSize = 1024;
                    }

                    command.addElement("-mx" + heapSize + "m");
                } catch (NumberFormatException e) {
                }

                command.addElement("-classpath");
                command.addElement(quotedClasspath);
                if (this.config.mode == 1) {
                    command.addElement("sun.applet.AppletViewer");
                }

                command.addElement(target);
                if (mainClass.length() != 0) {
                    command.addElement(mainClass);
                }
            }
        } else if (debug) {
            // The agent variant debugs a single VM through -Xrunjdwp on a socket at debugPort with
            // suspend=y; no debugCommand is built, so run takes its single-process path.
            if (this.config.useAgent) {
                command.addElement(exe);
                // Values of vmVersion other than 1, 2 and 3 add no VM selection flag.
                switch (this.config.vmVersion) {
                    case 1:
                        command.addElement("-classic");
                        break;
                    case 2:
                        command.addElement("-hotspot");
                        break;
                    case 3:
                        command.addElement("-server");
                }

                command.addElement("-Xdebug");
                command.addElement("-Xnoagent");
                command.addElement("-Xrunjdwp:transport=dt_socket,address=" + debugPort + "," + "suspend=y");
                if (!"".equals(this.config.extraOptions)) {
                    command.addElement(this.config.extraOptions);
                }

                try {
                    int heapSize = Integer.parseInt(this.config.minHeap);
                    if (heapSize < 1) {
                        heapSize = 1;
                    }

                    if (heapSize > 1024) {
                        heapSize = 1024;
                    }

                    command.addElement("-Xms" + heapSize + "m");
                } catch (NumberFormatException e) {
                }

                try {
                    int heapSize = Integer.parseInt(this.config.maxHeap);
                    if (heapSize < 1) {
                        heapSize = 1;
                    }

                    if (heapSize > 1024) {
                        heapSize = 1024;
                    }

                    command.addElement("-Xmx" + heapSize + "m");
                } catch (NumberFormatException e) {
                }

                // The policy option is added only for mode 1 and only when the constructor found
                // the policy entry.
                if (this.config.mode == 1 && this.policyUrl != null) {
                    command.addElement("-Djava.security.policy=" + this.policyUrl);
                }

                command.addElement("-classpath");
                command.addElement(quotedClasspath);
                if (this.config.mode == 1) {
                    command.addElement("sun.applet.AppletViewer");
                }

                command.addElement(target);
                if (mainClass.length() != 0) {
                    command.addElement(mainClass);
                }
            } else {
                // The debug executable runs sun.tools.agent.EmptyApp and a second command starts
                // JDWPServer. Unlike the legacy branch, that second command gets fullClasspath
                // and, when tools.jar was found, the boot classpath too.
                command.addElement(debugExe);
                switch (this.config.vmVersion) {
                    case 1:
                        command.addElement("-classic");
                        break;
                    case 2:
                        command.addElement("-hotspot");
                        break;
                    case 3:
                        command.addElement("-server");
                }

                command.addElement("-Xdebug");
                command.addElement("-Djava.compiler=NONE");
                if (bootClasspath != null) {
                    command.addElement("-Xbootclasspath:" + bootClasspath);
                }

                if (!"".equals(this.config.extraOptions)) {
                    command.addElement(this.config.extraOptions);
                }

                try {
                    int heapSize = Integer.parseInt(this.config.minHeap);
                    if (heapSize < 1) {
                        heapSize = 1;
                    }

                    if (heapSize > 1024) {
                        heapSize = 1024;
                    }

                    command.addElement("-Xms" + heapSize + "m");
                } catch (NumberFormatException e) {
                }

                try {
                    int heapSize = Integer.parseInt(this.config.maxHeap);
                    if (heapSize < 1) {
                        heapSize = 1;
                    }

                    if (heapSize > 1024) {
                        heapSize = 1024;
                    }

                    command.addElement("-Xmx" + heapSize + "m");
                } catch (NumberFormatException e) {
                }

                if (this.config.mode == 1 && this.policyUrl != null) {
                    command.addElement("-Djava.security.policy=" + this.policyUrl);
                }

                command.addElement("-classpath");
                command.addElement(quotedClasspath);
                command.addElement("sun.tools.agent.EmptyApp");
                debugCommand = new Vector();
                debugCommand.addElement(exe);
                if (bootClasspath != null) {
                    debugCommand.addElement("-Xbootclasspath:" + bootClasspath);
                }

                debugCommand.addElement("-classpath");
                debugCommand.addElement(serverClasspath);
                debugCommand.addElement("JDWPServer");
                debugCommand.addElement(Integer.toString(debugPort));
                debugCommand.addElement(fullClasspath);
                // placeholder, replaced by the address reported by the started VM
                debugCommand.addElement((Object) null);
                // Counted with the -Xbootclasspath element at position 1 when present. That makes exe 0, boot
                // path 1, -classpath 2, server classpath 3, JDWPServer 4, port 5 and full
                // classpath 6, so the null slot is 7, or 6 without the boot path.
                spec.portIndex = bootClasspath != null ? 7 : 6;
                if (this.config.mode == 1) {
                    debugCommand.addElement("sun.applet.AppletViewer");
                }

                debugCommand.addElement(target);
                if (mainClass.length() != 0) {
                    debugCommand.addElement(mainClass);
                }
            }
        } else {
            // Non-debug run for non-zero toolsMode: one command, built like the agent variant but
            // without the JDWP options.
            command.addElement(exe);
            switch (this.config.vmVersion) {
                case 1:
                    command.addElement("-classic");
                    break;
                case 2:
                    command.addElement("-hotspot");
                    break;
                case 3:
                    command.addElement("-server");
            }

            if (this.config.noJit) {
                command.addElement("-Djava.compiler=NONE");
            }

            if (!"".equals(this.config.extraOptions)) {
                command.addElement(this.config.extraOptions);
            }

            try {
                int heapSize = Integer.parseInt(this.config.minHeap);
                if (heapSize < 1) {
                    heapSize = 1;
                }

                if (heapSize > 1024) {
                    heapSize = 1024;
                }

                command.addElement("-Xms" + heapSize + "m");
            } catch (NumberFormatException e) {
            }

            try {
                int heapSize = Integer.parseInt(this.config.maxHeap);
                if (heapSize < 1) {
                    heapSize = 1;
                }

                if (heapSize > 1024) {
                    heapSize = 1024;
                }

                command.addElement("-Xmx" + heapSize + "m");
            } catch (NumberFormatException e) {
            }

            if (this.config.mode == 1 && this.policyUrl != null) {
                command.addElement("-Djava.security.policy=" + this.policyUrl);
            }

            command.addElement("-classpath");
            command.addElement(quotedClasspath);
            if (this.config.mode == 1) {
                command.addElement("sun.applet.AppletViewer");
            }

            command.addElement(target);
            if (mainClass.length() != 0) {
                command.addElement(mainClass);
            }
        }

        // Vectors are copied into arrays. debugCommand stays null for every shape without a
        // separate debugger process, and run branches on exactly that.
        spec.command = new String[command.size()];
        command.copyInto(spec.command);
        if (debugCommand != null) {
            spec.debugCommand = new String[debugCommand.size()];
            debugCommand.copyInto(spec.debugCommand);
        }

        return spec;
    }

    /**
     * Single-use worker: launch stores the spec and calls Thread.start, which may only be called
     * once per thread, so start creates a new LaunchThread each time.
     */
    private class LaunchThread extends Thread {
        /**
         * Runs the main command; created inside run, nulled by terminate.
         */
        private ProcessRunner process;
        /**
         * Runs debugCommand when there is one; stays null in every single-process shape.
         */
        private ProcessRunner errorProcess;
        private CommandSpec command;
        private boolean writeCommand;
        private String workingDir;
        private String encoding;
        /**
         * Set by whichever of terminate or the end of run gets there first, so listeners are
         * closed exactly once.
         */
        private boolean killed;
        /**
         * Guards process, errorProcess and killed against a concurrent terminate from another
         * thread.
         */
        private Object lock = new Object();

        /**
         * Kills both processes and marks the run as killed under the lock. Listener close calls
         * and ProcessState.stopThread run outside the lock and only on the first call. Only this
         * path calls stopThread; a run that ends by itself does not.
         */
        public void terminate() {
            boolean notify = false;
            synchronized (this.lock) {
                if (this.process != null) {
                    this.process.kill();
                    this.process = null;
                }

                if (this.errorProcess != null) {
                    this.errorProcess.kill();
                    this.errorProcess = null;
                }

                if (!this.killed) {
                    notify = true;
                    this.killed = true;
                }
            }

            if (notify) {
                for (int i = 0; i < ProcessLauncher.getListeners(ProcessLauncher.this).length; ++i) {
                    ProcessLauncher.getListeners(ProcessLauncher.this)[i].close();
                }

                ProcessState.stopThread(this);
            }
        }

        public void launch(CommandSpec command, boolean writeCommand, String workingDir, String encoding) {
            this.command = command;
            this.writeCommand = writeCommand;
            this.workingDir = workingDir;
            this.encoding = encoding;
            this.start();
        }

        /**
         * Order: open listeners, optionally print the commands, start the main process, start the
         * debugger if there is one, hand the process stream to listeners, wait, then clean up in
         * finally.
         */
        public void run() {
            for (int i = 0; i < ProcessLauncher.getListeners(ProcessLauncher.this).length; ++i) {
                ProcessLauncher.getListeners(ProcessLauncher.this)[i].open();
            }

            try {
                try {
                    // Printing happens before any process is created, so the lines appear even
                    // when a later start fails.
                    if (this.writeCommand) {
                        // The encoding is used as a charset name; an unknown name throws
                        // UnsupportedEncodingException, an IOException, which the catch below
                        // handles.
                        PrintWriter writer = new PrintWriter(new OutputStreamWriter(ProcessLauncher.getOutputStream(ProcessLauncher.this), this.encoding));
                        writer.println(ProcessRunner.joinCommand(this.command.command));
                        if (this.command.debugCommand != null) {
                            writer.println(ProcessRunner.joinCommand(this.command.debugCommand));
                        }

                        writer.flush();
                    }

                    OutputStream processStream = null;
                    synchronized (this.lock) {
                        // Created under the lock so that a concurrent terminate either sees and
                        // kills it or finds it not yet created.
                        this.process = new ProcessRunner(this.command.command, null, this.workingDir);
                        // In the single-process case the streams are attached before start, so no
                        // early output is lost.
                        if (this.command.debugCommand == null) {
                            if (ProcessLauncher.getOutputStream(ProcessLauncher.this) != null) {
                                this.process.setOutput(ProcessLauncher.getOutputStream(ProcessLauncher.this));
                            }

                            if (ProcessLauncher.getInputStream(ProcessLauncher.this) != null) {
                                this.process.setError(ProcessLauncher.getInputStream(ProcessLauncher.this));
                            }

                            processStream = this.process.start();
                        }
                    }

                    // The target VM's output first goes into a pipe so its first line can be read
                    // here before the debugger command is complete.
                    if (this.command.debugCommand != null) {
                        PipedInputStream pipe = new PipedInputStream();
                        this.process.setOutput(new PipedOutputStream(pipe));
                        processStream = this.process.start();
                        // the started VM prints its debug address after the last '=' of its first line
                        String line = new DataInputStream(pipe).readLine();
                        if (line == null) {
                            throw new IOException("no debug address");
                        }
                        // Everything after the last '=' is taken, e.g. "a=b=X" gives "X"; a line
                        // without '=' is taken whole, because lastIndexOf returns -1 and the
                        // substring starts at 0.
                        String address = line.substring(line.lastIndexOf("=") + 1, line.length());
                        // Fills the null slot reserved by buildCommand; portIndex has to match
                        // that slot's position in debugCommand.
                        this.command.debugCommand[this.command.portIndex] = address;
                        // After the address line has been read, the target VM's output is sent on
                        // to the caller's streams.
                        if (ProcessLauncher.getOutputStream(ProcessLauncher.this) != null) {
                            this.process.setOutput(ProcessLauncher.getOutputStream(ProcessLauncher.this));
                        }

                        if (ProcessLauncher.getInputStream(ProcessLauncher.this) != null) {
                            this.process.setError(ProcessLauncher.getInputStream(ProcessLauncher.this));
                        }

                        synchronized (this.lock) {
                            // The debugger process is created and started under the lock so
                            // terminate can see and kill it; its streams are attached right after
                            // start.
                            this.errorProcess = new ProcessRunner(this.command.debugCommand, null, this.workingDir);
                            this.errorProcess.start();
                            if (ProcessLauncher.getOutputStream(ProcessLauncher.this) != null) {
                                this.errorProcess.setOutput(ProcessLauncher.getOutputStream(ProcessLauncher.this));
                            }

                            if (ProcessLauncher.getInputStream(ProcessLauncher.this) != null) {
                                this.errorProcess.setError(ProcessLauncher.getInputStream(ProcessLauncher.this));
                            }
                        }
                    }

                    // Each listener gets the stream returned by starting the main process; in the
                    // debug case that is the target VM's, not the debugger's.
                    for (int i = 0; i < ProcessLauncher.getListeners(ProcessLauncher.this).length; ++i) {
                        ProcessLauncher.getListeners(ProcessLauncher.this)[i].writeTo(processStream);
                    }

                    // Blocks until the main process ends; the debugger process is not waited on
                    // but is killed in finally.
                    this.process.waitFor();
                } catch (IOException e) {
                    // Only IOException reaches this block: the main process is killed and
                    // listeners get finish. Other exceptions skip it, but finally still runs.
                    synchronized (this.lock) {
                        if (this.process != null) {
                            this.process.kill();
                        }
                    }

                    for (int i = 0; i < ProcessLauncher.getListeners(ProcessLauncher.this).length; ++i) {
                        ProcessLauncher.getListeners(ProcessLauncher.this)[i].finish();
                    }
                }
            } finally {
                // Only errorProcess is killed here. The main process has already returned from
                // waitFor or was killed in the catch above.
                boolean notify = false;
                // Runs on every exit from run. Listeners are closed here only if terminate has not
                // already done so.
                synchronized (this.lock) {
                    if (this.errorProcess != null) {
                        this.errorProcess.kill();
                    }

                    if (!this.killed) {
                        notify = true;
                        this.killed = true;
                    }
                }

                if (notify) {
                    for (int i = 0; i < ProcessLauncher.getListeners(ProcessLauncher.this).length; ++i) {
                        ProcessLauncher.getListeners(ProcessLauncher.this)[i].close();
                    }
                }

            }

        }
    }

    // the launch command, the optional debugger command and the slot in it that receives the debug address
    private static class CommandSpec {
        /**
         * Arguments of the main command; each element is passed to ProcessRunner as one argument,
         * so quotes added in buildCommand stay part of the value.
         */
        public String[] command;
        /**
         * Arguments of the JDWPServer command; null whenever only one process is run.
         */
        public String[] debugCommand;
        /**
         * Index in debugCommand that run overwrites with the address read from the target VM;
         * meaningful only when debugCommand is not null.
         */
        public int portIndex;
    }
}
