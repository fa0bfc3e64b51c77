import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;

/**
 * The Debug menu's jobs over DebugController, and what the controller asks of the main window:
 * - a debug run of the shown editor's class, which the main window's ProcessState runs with its
 *   output in the console and ends with Stop, attaching to a debuggee that listens on a host and
 *   port, and the remote debugging server on the debugger port, to which a debuggee started with
 *   the JDWP agent connects;
 * - the breakpoints: the editors' breakpoint marks go to the debuggee as they change, and all of
 *   them again when a session starts or classes were replaced (reload), unless they are disabled;
 * - the source view: the stopped location is the marked line of its file's editor;
 * - HotSwap: a rebuild, and the classes whose bytes changed replaced in the debuggee.
 */
public class DebugLauncher implements ColumnVisitor {
    private final AppContext context;
    private final DebugController controller;
    private final DebugBrowser browser;
    /** The breakpoint rows of the files, as last seen; replaced, never changed, on a change. */
    private volatile HashMap marks = new HashMap();
    private volatile boolean enabled = true;
    /** The folders under which the source view looks for a location's file, the last run's first. */
    private final Vector roots = new Vector();
    private File sourceFile, classes;
    private ServerSocket server;

    public DebugLauncher(AppContext context, DebugController controller, DebugBrowser browser) {
        this.context = context;
        this.controller = controller;
        this.browser = browser;
        context.breakpoints().addVisitor(this);
        String[] jobs = {"runInDebugger", "runToCursor", "stepInto", "stepOver", "stepOut", "break", "fixAndContinue",
            "toggleBreakpoint", "enableAllBreakpoints", "disableAllBreakpoints", "removeAllBreakpoints", "addWatch",
            "attachToRemoteDebuggee", "showRemoteDebuggingServerInformation"};
        for (int i = 0; i < jobs.length; i++) {
            final String job = jobs[i];
            AppContext.getActionManager(context).setJob(job, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    perform(job);
                }
            });
        }
        applyConfiguration(context.getApplication().getConfiguration());
        // A debuggee started here ends with the program.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                if (context.getProcessController().isDebugging()) {
                    context.getProcessController().stopProcess();
                }
            }
        });
    }

    private void perform(String job) {
        int index = context.editorTabs().getSelectedIndex();
        File file = index == -1 ? null : context.editorTabs().fileAt(index);
        int row = index == -1 ? 0 : context.editorTabs().getEditor(index).getCaretRow();
        if (job.equals("runInDebugger")) {
            if (!controller.stepDebugger()) {
                controller.setPendingBreakpoint(null, 0);
                start(file);
            }
        } else if (job.equals("runToCursor")) {
            String path = file == null ? null : path(file);
            // A new run stops on the cursor's line, which counts from 1.
            if (path != null && !controller.sendBreakpoint(path, row)) {
                controller.setPendingBreakpoint(path, row + 1);
                start(file);
            }
        } else if (job.equals("stepInto")) {
            controller.stepIntoRequest();
        } else if (job.equals("stepOver")) {
            controller.stepOverRequest();
        } else if (job.equals("stepOut")) {
            controller.stepOutRequest();
        } else if (job.equals("break")) {
            controller.resumeRun();
        } else if (job.equals("fixAndContinue")) {
            hotSwap();
        } else if (job.equals("toggleBreakpoint")) {
            if (file != null && (context.breakpoints().hasBreakpoint(file, row) || path(file) != null)) {
                context.breakpoints().toggleBreakpoint(file, row);
            }
        } else if (job.equals("enableAllBreakpoints") || job.equals("disableAllBreakpoints")) {
            boolean enable = job.equals("enableAllBreakpoints");
            if (enable != enabled) {
                enabled = enable;
                for (Iterator i = marks.entrySet().iterator(); i.hasNext();) {
                    Map.Entry e = (Map.Entry) i.next();
                    send((File) e.getKey(), enable ? new int[0] : (int[]) e.getValue(), enable ? (int[]) e.getValue() : new int[0]);
                }
            }
        } else if (job.equals("removeAllBreakpoints")) {
            for (Iterator i = marks.keySet().iterator(); i.hasNext();) {
                context.breakpoints().removeAll((File) i.next(), LineMarks.BREAKPOINT);
            }
        } else if (job.equals("addWatch")) {
            String text = JOptionPane.showInputDialog(context, "Expression:", "Add watch", JOptionPane.QUESTION_MESSAGE);
            NameExpression watch = text == null ? null : NameExpression.parse(text);
            if (watch != null) {
                showBrowser();
                browser.addWatch(text.trim(), watch);
            } else if (text != null) {
                context.getMessages().showWatchParseError();
            }
        } else if (job.equals("attachToRemoteDebuggee")) {
            attachToRemote();
        } else {
            showServerInformation();
        }
    }

    // The debug run.

    /**
     * Starts a debug run of the file's class, after what runs has been stopped: the file is built,
     * the debuggee started, and it is attached when it connects.
     */
    private void start(final File file) {
        final String mainClass = file == null ? null : context.getApplication().classIndex().classFor(file);
        if (mainClass == null) {
            return;
        }
        context.getProcessController().stopProcess();
        saveEditors();
        final int port = ((Integer) context.getApplication().getConfiguration().getValue("REMOTE_DEBUGGING_PORT")).intValue();
        new Thread("Debug launcher") {
            public void run() {
                try {
                    if (classes == null) {
                        classes = Files.createTempDirectory("debug").toFile();
                    }
                    sourceFile = file;
                    if (build() != null) {
                        launch(port);
                    }
                } catch (IOException e) {
                    showError("The program cannot be started: " + e.getMessage());
                }
            }
        }.start();
    }

    /**
     * Starts the debuggee on the classes built here, with the JDWP agent connecting to the port on
     * this machine and holding the program until the debugger has set its breakpoints; the remote
     * debugging server, when it runs on the port, attaches it, else a server on this machine that
     * takes this one debuggee while it runs.
     */
    private void launch(final int port) throws IOException {
        ServerSocket listener = null;
        if (server == null || server.getLocalPort() != port) {
            try {
                listener = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        context.getMessages().showDebugServerPortError();
                    }
                });
                return;
            }
        }
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    context.getProcessController().launch(sourceFile, classes.getPath(), port);
                }
            });
            while (listener != null) {
                listener.setSoTimeout(500);
                try {
                    attach(listener.accept());
                    break;
                } catch (SocketTimeoutException e) {
                    if (context.getProcessController().getProcessState() != 2) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            showError("The program cannot be started: " + e.getMessage());
        } finally {
            if (listener != null) {
                listener.close();
            }
        }
    }

    /**
     * Builds the run's file, and the open files under its source root, into the classes folder
     * with the running JDK's compiler, the source root on the source path; the class files whose
     * bytes changed, by path, or null when the build failed and its errors were shown.
     */
    private Map build() {
        File root = rootOf(sourceFile);
        roots.removeElement(root);
        roots.insertElementAt(root, 0);
        HashMap before = new HashMap();
        collect(classes, before);
        Vector args = new Vector(Arrays.asList(new String[] {"-g", "-sourcepath", root.getPath(), "-classpath", classes.getPath(), "-d", classes.getPath(), sourceFile.getPath()}));
        for (int i = 0; i < context.editorTabs().getTabCount(); i++) {
            File f = context.editorTabs().fileAt(i);
            if (!f.equals(sourceFile) && f.getName().endsWith(".java") && f.getPath().startsWith(root.getPath() + File.separator)) {
                args.addElement(f.getPath());
            }
        }
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        if (ToolProvider.getSystemJavaCompiler().run(null, errors, errors, (String[]) args.toArray(new String[args.size()])) != 0) {
            showError(errors.toString());
            return null;
        }
        HashMap after = new HashMap();
        collect(classes, after);
        for (Iterator i = after.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            if (Arrays.equals((byte[]) e.getValue(), (byte[]) before.get(e.getKey()))) {
                i.remove();
            }
        }
        return after;
    }

    private static void collect(File dir, HashMap files) {
        File[] list = dir.listFiles();
        for (int i = 0; list != null && i < list.length; i++) {
            if (list[i].isDirectory()) {
                collect(list[i], files);
            } else if (list[i].getName().endsWith(".class")) {
                try {
                    files.put(list[i].getPath(), Files.readAllBytes(list[i].toPath()));
                } catch (IOException e) {
                    // a class file that cannot be read counts as changed
                }
            }
        }
    }

    /**
     * The folder of the file's package root: its folder, up one for each part of its package.
     */
    private File rootOf(File file) {
        File root = file.getAbsoluteFile().getParentFile();
        String name = context.getApplication().classIndex().classFor(file);
        for (int i = name.indexOf('.'); i != -1; i = name.indexOf('.', i + 1)) {
            root = root.getParentFile();
        }
        return root;
    }

    private void saveEditors() {
        if (Boolean.TRUE.equals(context.getApplication().getConfiguration().getValue("SAVE_BEFORE_COMPILE"))) {
            for (int i = 0; i < context.editorTabs().getTabCount(); i++) {
                if (context.editorTabs().isModified(i)) {
                    context.saveEditor(i);
                }
            }
        }
    }

    private void showError(final String message) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                context.getMessages().showRawErrorMessage(message);
            }
        });
    }

    /**
     * True while a session is attached.
     */
    public boolean isDebugging() {
        return controller.isAttached() || controller.getStateValue() != 0;
    }

    /**
     * Ends the session; ProcessState.stopProcess ends the debuggee started here.
     */
    public void stop() {
        controller.terminate();
    }

    /**
     * A debuggee connected: its session starts, with the pending breakpoint of a run to the
     * cursor, which is used once.
     */
    private void attach(Socket socket) {
        controller.attachSocket(socket);
        controller.setPendingBreakpoint(null, 0);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                showBrowser();
            }
        });
    }

    private void showBrowser() {
        context.showBrowser(browser);
    }

    /**
     * Rebuilds the run's classes and has the debuggee replace those that changed.
     */
    private void hotSwap() {
        if (controller.getStateValue() == 0 || sourceFile == null) {
            return;
        }
        if (!Boolean.TRUE.equals(context.getApplication().getConfiguration().getValue("BUILD_BEFORE_RUN"))) {
            context.getMessages().showHotSwapRequiresBuild();
        } else if (!controller.isAttached()) {
            context.getMessages().showHotSwapUnsupported();
        } else {
            saveEditors();
            Map changed = build();
            if (changed != null) {
                controller.sendMapUpdate(changed);
            }
        }
    }

    // Attaching, and the remote debugging server.

    private void attachToRemote() {
        JTextField host = new JTextField(20);
        JTextField port = new JTextField(6);
        JPanel fields = new JPanel(new GridLayout(2, 2, 4, 4));
        fields.add(new JLabel("Host:"));
        fields.add(host);
        fields.add(new JLabel("Port:"));
        fields.add(port);
        if (JOptionPane.showConfirmDialog(context, fields, "Attach to remote process", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
            return;
        }
        int number = -1;
        try {
            number = Integer.parseInt(port.getText().trim());
        } catch (NumberFormatException e) {
        }
        InetAddress address = null;
        if (host.getText().trim().length() == 0) {
            context.getMessages().showHostnameRequired();
        } else if (number < 0 || number > 0xFFFF) {
            context.getMessages().showInvalidPortError();
        } else {
            try {
                address = InetAddress.getByName(host.getText().trim());
            } catch (IOException e) {
                context.getMessages().showHostnameUnresolved();
                return;
            }
            try {
                context.getProcessController().stopProcess();
                attach(new Socket(address, number));
            } catch (IOException e) {
                context.getMessages().showRemoteVmConnectFailed();
            }
        }
    }

    /**
     * Starts or stops the remote debugging server as the settings say; a debuggee that connects to
     * it on the debugger port is attached.
     */
    public void applyConfiguration(Configuration conf) {
        boolean run = Boolean.TRUE.equals(conf.getValue("REMOTE_DEBUGGING_RUN_SERVER"));
        int port = ((Integer) conf.getValue("REMOTE_DEBUGGING_PORT")).intValue();
        if (server != null && (!run || server.getLocalPort() != port)) {
            try {
                server.close();
            } catch (IOException e) {
            }
            server = null;
        }
        if (run && server == null) {
            try {
                server = new ServerSocket(port);
            } catch (IOException e) {
                context.getMessages().showRemoteDebugServerPortError();
                return;
            }
            final ServerSocket s = server;
            Thread t = new Thread("Remote debugging server") {
                public void run() {
                    try {
                        while (true) {
                            attach(s.accept());
                        }
                    } catch (IOException e) {
                        // closed
                    }
                }
            };
            t.setDaemon(true);
            t.start();
        }
    }

    private void showServerInformation() {
        if (server == null) {
            context.getMessages().showRemoteDebugServerNotRunning();
            return;
        }
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            host = "localhost";
        }
        int port = server.getLocalPort();
        JOptionPane.showMessageDialog(context, new String[] {"The remote debugging server listens on port " + port + " of " + host + ".",
            "Start the program to debug with the options",
            "-Xdebug -Xrunjdwp:transport=dt_socket,address=" + host + ":" + port + ",suspend=y"},
            "Debugging server information", JOptionPane.INFORMATION_MESSAGE);
    }

    // The breakpoints.

    /**
     * The breakpoint path of a Java file whose class is known: its package's folders and its
     * name; else null.
     */
    private String path(File file) {
        String name = file.getName().endsWith(".java") ? context.getApplication().classIndex().classFor(file) : null;
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        return dot == -1 ? file.getName() : name.substring(0, dot).replace('.', File.separatorChar) + File.separator + file.getName();
    }

    /**
     * The marks of the file changed: the debuggee hears of the breakpoints that came and went.
     */
    public void visit(File file, int startRow, int endRow) {
        int[] now = context.breakpoints().rows(file, LineMarks.BREAKPOINT);
        HashMap changed = new HashMap(marks);
        int[] before = (int[]) changed.put(file, now);
        marks = changed;
        if (enabled) {
            send(file, before == null ? new int[0] : before, now);
        }
    }

    private void send(File file, int[] before, int[] now) {
        String path = path(file);
        for (int i = 0; path != null && i < before.length; i++) {
            if (Arrays.binarySearch(now, before[i]) < 0) {
                controller.removeBreakpoint(path, before[i]);
            }
        }
        for (int i = 0; path != null && i < now.length; i++) {
            if (Arrays.binarySearch(before, now[i]) < 0) {
                controller.addBreakpoint(path, now[i]);
            }
        }
    }

    /**
     * Sends every enabled breakpoint to the debuggee.
     */
    public void reload() {
        for (Iterator i = marks.entrySet().iterator(); enabled && i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            send((File) e.getKey(), new int[0], (int[]) e.getValue());
        }
    }

    // The source view.

    /**
     * Shows the line, counted from 1, of the file at the path below a source root or of an open
     * editor, as its editor's marked line.
     */
    public void showLocation(String path, int line) {
        File file = null;
        for (int i = 0; file == null && i < roots.size(); i++) {
            File f = new File((File) roots.elementAt(i), path);
            file = f.isFile() ? f : null;
        }
        for (int i = 0; file == null && i < context.editorTabs().getTabCount(); i++) {
            File f = context.editorTabs().fileAt(i);
            file = f.getPath().endsWith(File.separator + path) ? f : null;
        }
        if (file != null) {
            clearMarks();
            context.openFile(file);
            CodeEditor editor = context.editorTabs().getEditor(context.editorTabs().getSelectedIndex());
            ((SyntaxTokenizer) editor.getLineBuffer()).setMarkedLine(line - 1);
            editor.setCaretPosition(0, line - 1);
        }
    }

    public void clearMarks() {
        for (int i = 0; i < context.editorTabs().getTabCount(); i++) {
            ((SyntaxTokenizer) context.editorTabs().getEditor(i).getLineBuffer()).setMarkedLine(-1);
        }
    }
}
