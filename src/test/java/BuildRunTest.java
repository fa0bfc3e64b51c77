/*
 * Integration tests that write small Java or Ant projects into fresh temporary folders and open a
 * file from them in the shared window. Builds and runs are started by pressing keys on the root
 * pane, so the window's own key handling chooses what happens. The tests then poll the console
 * until the expected text and process state appear. console() copies the ConsoleModel rows into
 * one string on the event thread, and waitFor polls that string every 100 ms, up to 300 times.
 * Tools and Stop are reached through the process controller and the action manager, and idle()
 * waits until Stop is disabled so that no run overlaps the next one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import javax.swing.JRootPane;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Build and run from the main window: javac over the current file's sources, the program with its
 * output and input in the console, Stop, Ant, an external tool, and a compile error leading to its
 * line.
 */
public class BuildRunTest {
    /**
     * Set once in start and shared by every test, so all tests drive one window, one configuration
     * and one process controller.
     */
    private static BuildConfig app;
    private static AppContext window;

    @BeforeClass
    public static void start() throws Exception {
        app = TestApp.get();
        window = app.getWindow();
        // Set before any test runs, so that the Ant home path is already in the settings when the
        // Ant test presses its build key.
        app.getConfiguration().setValue("ANT_HOME_PATH", "/usr/share/ant");
    }

    private static File write(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        // Parent folders are created so names such as "app/Main.java" work. An existing file is
        // overwritten, and FileWriter uses the platform's default charset.
        f.getParentFile().mkdirs();
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f;
    }

    private static void open(final File f) throws Exception {
        // Opening goes through the event thread because it changes Swing components.
        TestApp.onEventThread(new Runnable() {
            public void run() {
                window.openFile(f);
            }
        });
    }

    /** Presses the key in the main window, as the user does. */
    private static void press(final int key, final int modifiers) throws Exception {
        TestApp.focus(window, window.editorTabs());
        onEventThread(new Runnable() {
            public void run() {
                JRootPane root = window.getRootPane();
                // A KEY_PRESSED event with no character and time 0 is dispatched to the root pane,
                // so the window's key bindings decide which action runs.
                root.dispatchEvent(new KeyEvent(root, KeyEvent.KEY_PRESSED, 0, modifiers, key, KeyEvent.CHAR_UNDEFINED));
            }
        });
    }

    private static void onEventThread(Runnable r) throws Exception {
        TestApp.onEventThread(r);
    }

    private static String console() throws Exception {
        // A final StringBuffer is filled inside the Runnable and read after onEventThread returns.
        final StringBuffer text = new StringBuffer();
        onEventThread(new Runnable() {
            public void run() {
                ConsoleModel c = window.getOutputLog();
                for (int r = 0; r < c.getTokenCount(); r++) {
                    // Takes row r from column 0 up to getTokenStart(r) and ends each row with
                    // '\n'. This makes a row's index equal to the number of newlines before a
                    // position in the text.
                    text.append(c.getChars(0, r, c.getTokenStart(r))).append('\n');
                }
            }
        });
        return text.toString();
    }

    private static String waitFor(String text) throws Exception {
        return waitFor(text, 0);
    }

    /** Waits until the console holds the text and the state is reached. */
    private static String waitFor(String text, int state) throws Exception {
        // 300 rounds of 100 ms allow about 30 seconds. The one-argument form asks for state 0,
        // while the input test waits for state 2 while the program is still reading.
        for (int i = 0; i < 300; i++) {
            if (console().indexOf(text) != -1 && window.getProcessController().getProcessState() == state) {
                // Returns a fresh copy of the console, which may hold more than the copy that was
                // checked.
                return console();
            }
            Thread.sleep(100);
        }
        // On timeout the whole console goes into the failure message.
        throw new AssertionError("No \"" + text + "\" in the console: " + console());
    }

    private static Component find(Container c, Class type) {
        // Searches depth-first and returns the first match; null when nothing matches.
        for (int i = 0; i < c.getComponentCount(); i++) {
            Component found = type.isInstance(c.getComponent(i)) ? c.getComponent(i)
                : c.getComponent(i) instanceof Container ? find((Container) c.getComponent(i), type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static ProcessState jobs() {
        return window.getProcessController();
    }

    @Test
    public void buildCompilesThePackageAndExecuteRunsTheClass() throws Exception {
        // Each test gets its own temporary folder, so class files and outputs do not collide.
        File dir = Files.createTempDirectory("build").toFile();
        File main = write(dir, "app/Main.java", "package app;\npublic class Main {\n  public static void main(String[] a) {\n    System.out.println(Util.greeting() + a.length);\n    System.err.println(\"on error\");\n  }\n}\n");
        write(dir, "app/Util.java", "package app;\nclass Util {\n  static String greeting() { return \"hello from main \"; }\n}\n");
        open(main);
        press(KeyEvent.VK_F10, KeyEvent.SHIFT_DOWN_MASK);
        String text = waitFor("hello from main 0");
        // Both class files must exist, although only Main was opened and only Main refers to Util.
        assertTrue(new File(dir, "app/Main.class").isFile() && new File(dir, "app/Util.class").isFile());
        assertTrue(text.indexOf("on error") != -1);
        ConsoleModel c = window.getOutputLog();
        // For example, if the text before "on error" is "a\nb\n", split with limit -1 gives three
        // parts, so the row is 2.
        int row = text.substring(0, text.indexOf("on error")).split("\n", -1).length - 1;
        // The row holding the standard-error line is expected to give model index 1.
        assertEquals(1, c.modelIndexAt(0, row));
    }

    @Test
    public void typedInputReachesTheProgramAndStopEndsIt() throws Exception {
        File dir = Files.createTempDirectory("echo").toFile();
        File f = write(dir, "Echo.java", "import java.io.*;\npublic class Echo {\n  public static void main(String[] a) throws IOException {\n    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));\n    System.out.println(\"ready\");\n    for (String l; (l = in.readLine()) != null; ) System.out.println(\"got \" + l);\n  }\n}\n");
        open(f);
        press(KeyEvent.VK_F10, KeyEvent.SHIFT_DOWN_MASK);
        // State 2 is awaited together with "ready", while the program is blocked reading standard
        // input.
        waitFor("ready", 2);
        assertTrue(AppContext.getActionManager(window).getAction("stop").isEnabled());
        onEventThread(new Runnable() {
            public void run() {
                ConsoleModel c = window.getOutputLog();
                int last = c.getTokenCount() - 1;
                // Inserts at the last row's token start, which the test treats as the place where
                // input is typed. The trailing newline lets the program's readLine return "abc".
                c.insertText(c.getTokenStart(last), last, "abc\n".toCharArray(), this);
            }
        });
        waitFor("got abc", 2);
        onEventThread(new Runnable() {
            public void run() {
                AppContext.getActionManager(window).getAction("stop").actionPerformed(null);
            }
        });
        // After Stop the default state 0 is awaited, and the earlier output must still be in the
        // console.
        waitFor("got abc");
        onEventThread(new Runnable() {
            public void run() {
                assertTrue(!AppContext.getActionManager(window).getAction("stop").isEnabled());
            }
        });
    }

    @Test
    public void theConsoleFollowsTheRowBeingTypedAsOutputArrives() throws Exception {
        File dir = Files.createTempDirectory("rows").toFile();
        open(write(dir, "Rows.java", "public class Rows {\n  public static void main(String[] a) {\n    for (int i = 0; i < 200; i++) System.out.println(\"row \" + i);\n  }\n}\n"));
        // The output shows its panel, which is laid out anew.
        onEventThread(() -> { if (window.getConsolePanel().isShowing()) window.toggleBrowser(window.getConsolePanel()); });
        press(KeyEvent.VK_F10, KeyEvent.SHIFT_DOWN_MASK);
        // 200 rows are printed, numbered 0 to 199, so "row 199" is the last one.
        waitFor("row 199");
        onEventThread(new Runnable() {
            public void run() {
                ConsoleInput view = (ConsoleInput) find(window.getContentPane(), ConsoleInput.class);
                int last = window.getOutputLog().getTokenCount() - 1;
                // Both the second-to-last and the last row must lie inside the visible rectangle,
                // so the view has followed the output to its end.
                assertTrue(view.getVisibleRect().contains(view.getVisibleRect().x, view.getRowY(last - 1)));
                assertTrue(view.getVisibleRect().contains(view.getVisibleRect().x, view.getRowY(last)));
            }
        });
    }

    @Test
    public void buildOnABuildFileRunsAnt() throws Exception {
        File dir = Files.createTempDirectory("ant").toFile();
        File f = write(dir, "build.xml", "<project default=\"hello\"><target name=\"hello\"><echo message=\"ant says hi\"/></target></project>\n");
        open(f);
        // Ctrl+F9 runs Ant on a build file; the error test uses the same key to compile a Java
        // file.
        press(KeyEvent.VK_F9, KeyEvent.CTRL_DOWN_MASK);
        assertTrue(waitFor("BUILD SUCCESSFUL").indexOf("ant says hi") != -1);
    }

    @Test
    public void anExternalToolRunsOnAFileWithItsPlaceholders() throws Exception {
        File dir = Files.createTempDirectory("tool").toFile();
        final File f = write(dir, "pkg/Shown.java", "package pkg;\npublic class Shown { public int answer() { return 42; } }\n");
        open(f);
        press(KeyEvent.VK_F9, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK);
        // Every string contains "", so this returns as soon as the process state is 0.
        waitFor("");
        onEventThread(new Runnable() {
            public void run() {
                ToolList tools = jobs().getTools();
                for (int i = 0; i < tools.size(); i++) {
                    // Tools are matched by their exact name. If no tool matches, nothing runs and
                    // the later waitFor times out.
                    if (tools.getTool(i).name.equals("Show disassembled bytecode")) {
                        // Turned on so the console shows the tool's command line, which the final
                        // assertion checks.
                        app.getConfiguration().setValue("SHOW_TOOL_COMMANDLINE", Boolean.TRUE);
                        jobs().runTool(tools.getTool(i), app.getFileTree().find(f.getPath()));
                    }
                }
            }
        });
        // javap -c prints bipush for the constant 42 returned by answer().
        String text = waitFor("bipush");
        // The class folder is quoted with a trailing slash, and the class is named by its package.
        assertTrue(text.indexOf("/bin/javap -private -classpath \"" + dir.getPath() + "/\" -c pkg.Shown") != -1);
    }

    @Test
    public void theJarToolWritesBesideItsFolderAndTheDebuggerStartsFromTheToolsMenu() throws Exception {
        File dir = Files.createTempDirectory("jar").toFile();
        final File folder = write(dir, "jarme/a.txt", "a").getParentFile();
        ((FileContainer) app.getFileTree().find(dir.getParent())).reload(false);
        idle();
        // Posted with invokeLater, so this thread goes straight on to polling for the jar instead
        // of waiting for the Runnable to finish.
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                ToolList tools = jobs().getTools();
                for (int i = 0; i < tools.size(); i++) {
                    if (tools.getTool(i).name.equals("Create JAR archive")) {
                        jobs().runTool(tools.getTool(i), app.getFileTree().find(folder.getPath()));
                    }
                }
            }
        });
        // The jar is expected beside its folder and named after it. This waits up to about 30
        // seconds for it.
        for (int i = 0; i < 300 && !new File(dir, "jarme.jar").isFile(); i++) {
            Thread.sleep(100);
        }
        assertTrue(new File(dir, "jarme.jar").isFile());
        // The jar tool may still be ending: a second tool would first ask to cancel it.
        idle();
        // The menu at index 4 is the one that holds the "Start JDB Debugger" item.
        final javax.swing.JMenu menu = window.getJMenuBar().getMenu(4);
        onEventThread(new Runnable() {
            public void run() {
                // The menu is selected on the event thread before its popup is searched, and it is
                // deselected again afterwards.
                menu.setSelected(true);
            }
        });
        StartDialogs.press(menu.getPopupMenu(), "Start JDB Debugger");
        waitFor("Initializing jdb");
        onEventThread(new Runnable() {
            public void run() {
                menu.setSelected(false);
                AppContext.getActionManager(window).getAction("stop").actionPerformed(null);
            }
        });
        // Waits until jdb has ended, so the next test starts with Stop disabled.
        idle();
    }

    /** Waits until no tool or program runs, when Stop has nothing to end. */
    private static void idle() throws Exception {
        // Ends as soon as Stop is disabled, or after about 30 seconds without failing.
        for (int i = 0; i < 300 && AppContext.getActionManager(window).getAction("stop").isEnabled(); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void aCompileErrorIsListedAndLeadsToItsLine() throws Exception {
        File dir = Files.createTempDirectory("error").toFile();
        final File f = write(dir, "Broken.java", "public class Broken {\n  void f() {\n    int x = \"text\";\n  }\n}\n");
        open(f);
        press(KeyEvent.VK_F9, KeyEvent.CTRL_DOWN_MASK);
        String text = waitFor("error");
        // The row is found by counting the newlines before the first "Broken.java:3:".
        final int row = text.substring(0, text.indexOf("Broken.java:3:")).split("\n", -1).length - 1;
        final ConsoleModel c = window.getOutputLog();
        assertNotNull(c.getProblem(row));
        assertTrue(c.isEndOfLine(row));
        onEventThread(new Runnable() {
            public void run() {
                ConsoleInput view = (ConsoleInput) find(window.getContentPane(), ConsoleInput.class);
                // A double click at x 5, two pixels below the top of the problem row.
                view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_CLICKED, 0, 0, 5, view.getRowY(row) + 2, 2, false, MouseEvent.BUTTON1));
                EditorTabs tabs = window.editorTabs();
                assertEquals(f, tabs.fileAt(tabs.getSelectedIndex()));
                // Caret row 2 is the third line, the one holding the error.
                assertEquals(2, tabs.getEditor(tabs.getSelectedIndex()).getCaretRow());
            }
        });
    }
}
