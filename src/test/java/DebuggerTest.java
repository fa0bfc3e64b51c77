/*
 * Tests the Debug menu's jobs in the running program. start records which actions are enabled
 * before any session, sets a free port for remote debugging and creates a project. Each test
 * writes and opens a small program, then sets breakpoints or the caret and clicks Debug menu items
 * by their text. It polls the debug browser's six views until they show the expected text. After
 * every test, end stops the session, waits for it to finish, removes and re-enables breakpoints
 * and kills leftover child processes. The views are read on the event thread through the lists'
 * renderers and the trees' models. A last test checks the watch expression parser directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Debug menu's jobs in the running program, each on a small program that the test writes and
 * debugs; every debuggee ends with its test.
 */
public class DebuggerTest {
    /**
     * The main window; menus, editor tabs, breakpoints and the debug browser are all reached
     * through it.
     */
    private static AppContext window;
    /**
     * Application settings that tests change while running: port, array limit, build before run.
     */
    private static Configuration settings;
    /**
     * Counts open calls, so each source gets a temporary folder of its own.
     */
    private static int runs;
    /** Run, Run to cursor, Step into, over, out and Suspend, enabled or not as the program starts. */
    private static boolean[] atStart = new boolean[6];

    static final String PROGRAM = "package demo;\n"
        + "public class Prog {\n"
        + "    static int counter = 3;\n"
        + "    int field = 7;\n"
        + "    public static void main(String[] args) throws Exception {\n"
        + "        Prog p = new Prog();\n"
        + "        int[] arr = {1, 2, 3};\n"
        + "        String s = \"hello\";\n"
        + "        int total = p.add(2, 3) + p.add(4, 5);\n"
        + "        int m = Math.max(total, arr.length);\n"
        + "        System.out.println(s + m);\n"
        + "    }\n"
        + "    int add(int a, int b) {\n"
        + "        int c = a + b;\n"
        + "        return c;\n"
        + "    }\n"
        + "}\n";

    @BeforeClass
    public static void start() throws Exception {
        window = TestApp.get().getWindow();
        TestApp.onEventThread(() -> {
            // Same order as atStart; "break" is the Suspend action.
            String[] items = {"runInDebugger", "runToCursor", "stepInto", "stepOver", "stepOut", "break"};
            for (int i = 0; i < items.length; i++)
                atStart[i] = AppContext.getActionManager(window).getAction(items[i]).isEnabled();
        });
        settings = window.getApplication().getConfiguration();
        // A port free at setup time, so the remote debugging server has one to listen on.
        settings.setValue("REMOTE_DEBUGGING_PORT", new Integer(freePort()));
        // The breakpoint jobs of the Debug menu act in a project.
        final String folder = Files.createTempDirectory("project").toFile().getPath();
        TestApp.onEventThread(() -> new ProjectChooser(window).create(0, "Debugged", folder));
    }

    @After
    public void end() throws Exception {
        click("Stop");
        // Until the session has ended, the next test's Run/Continue would continue it.
        ended();
        // Clears the breakpoints and re-enables any that a test disabled, so the next test starts
        // without either.
        click("Remove all breakpoints");
        click("Enable all breakpoints");
        // Kills any debuggee still alive, such as the looping programs or those started by
        // debuggee.
        ProcessHandle.current().children().forEach(p -> p.destroyForcibly());
    }

    /**
     * Binding port 0 lets the system pick a free port. The socket is closed at once and only the
     * number is kept.
     */
    static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    /** Writes the source under a folder of its own and opens it. */
    static File open(String name, String text) throws Exception {
        // The same name, such as demo/Prog.java, is a different file in each test.
        final File f = new File(Files.createTempDirectory("debug" + runs++).toFile(), name);
        f.getParentFile().mkdirs();
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        TestApp.onEventThread(new Runnable() {
            public void run() {
                window.openFile(f);
            }
        });
        return f;
    }

    static void breakpoint(final File f, final int row) throws Exception {
        TestApp.onEventThread(new Runnable() {
            public void run() {
                // The row is counted from 0.
                window.breakpoints().toggleBreakpoint(f, row);
            }
        });
    }

    static void caret(final int row) throws Exception {
        TestApp.onEventThread(new Runnable() {
            public void run() {
                window.editorTabs().getEditor(window.editorTabs().getSelectedIndex()).setCaretPosition(0, row);
            }
        });
    }

    /** Clicks the Debug menu's item; returns once it ran or opened its dialog. */
    static void click(final String item) throws Exception {
        // Posted, because an item may open a modal dialog that the test must then find and answer.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JMenuBar bar = window.getJMenuBar();
                for (int i = 0; i < bar.getMenuCount(); i++) {
                    JMenu m = bar.getMenu(i);
                    // The Debug test sits in the loop condition, so every other menu's items are
                    // skipped.
                    for (int j = 0; m.getText().equals("Debug") && j < m.getItemCount(); j++) {
                        // Separators come back as null items.
                        if (m.getItem(j) != null && item.equals(m.getItem(j).getText())) {
                            m.getItem(j).doClick(0);
                        }
                    }
                }
            }
        });
        // Events run in order, so this empty task runs only after the posted click has been
        // handled.
        TestApp.onEventThread(new Runnable() {
            public void run() {
            }
        });
    }

    /** The showing dialog's texts; the dialog's fields are filled and it is answered with the button. */
    static String answer(final String[] fields, String button) throws Exception {
        final Window d = StartDialogs.find(JDialog.class);
        TestApp.onEventThread(new Runnable() {
            public void run() {
                // The i-th text field of the dialog, in depth-first order, gets fields[i]; null
                // fills nothing.
                for (int i = 0; fields != null && i < fields.length; i++) {
                    ((JTextField) find(d, JTextField.class, i)).setText(fields[i]);
                }
            }
        });
        // The text is read before the press, and lines reading "null" are dropped from it.
        String text = StartDialogs.text(d).replace("null\n", "");
        StartDialogs.press(d, button);
        // The next answer must not find this dialog again.
        for (int i = 0; i < 400 && d.isShowing(); i++) {
            Thread.sleep(50);
        }
        assertFalse(d.isShowing());
        return text;
    }

    /**
     * Returns the n-th component of the type, counting from 0, or null when there are fewer.
     */
    static Component find(Container root, Class type, int n) {
        return find(root, type, new int[] {n});
    }

    /**
     * The count lives in an array, so matches inside nested containers use up the same count as
     * matches at the top.
     */
    static Component find(Container root, Class type, int[] n) {
        for (int i = 0; i < root.getComponentCount(); i++) {
            Component c = root.getComponent(i);
            // The count is checked and then decreased, so n = 1 skips the first match and returns
            // the second.
            if (type.isInstance(c) && n[0]-- == 0) {
                return c;
            }
            if (c instanceof Container && (c = find((Container) c, type, n)) != null) {
                return c;
            }
        }
        return null;
    }

    /** The views: location, threads, call stack, variables, watches, classes. */
    static String[] views() throws Exception {
        // Order: 0 the location label, 1 the threads list, 2 the call stack, 3 the variables tree,
        // 4 the watches tree, 5 the classes list.
        final String[] seen = new String[6];
        TestApp.onEventThread(new Runnable() {
            public void run() {
                DebugBrowser b = window.getDebugBrowser();
                seen[0] = ((JLabel) find(b, JLabel.class, 0)).getText();
                seen[1] = list((JList) find(b, JList.class, 0));
                seen[2] = list((JList) find(b, JList.class, 1));
                seen[3] = tree((JTree) find(b, JTree.class, 0));
                seen[4] = tree((JTree) find(b, JTree.class, 1));
                seen[5] = list((JList) find(b, JList.class, 2));
            }
        });
        return seen;
    }

    static String list(JList l) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < l.getModel().getSize(); i++) {
            // Each element is rendered by the list's own renderer to get the text shown, with one
            // line per element; an empty list gives "".
            s.append(((JLabel) l.getCellRenderer().getListCellRendererComponent(l, l.getModel().getElementAt(i), i, false, false)).getText()).append('\n');
        }
        return s.toString();
    }

    static String tree(JTree t) {
        StringBuffer s = new StringBuffer();
        // The root itself is left out; only its descendants are written.
        tree(t.getModel(), t.getModel().getRoot(), "", s);
        return s.toString();
    }

    static void tree(TreeModel m, Object node, String indent, StringBuffer s) {
        for (int i = 0; i < m.getChildCount(node); i++) {
            // Each level adds one space of indentation, so a child of "this" reads " field = 7".
            s.append(indent).append(m.getChild(node, i)).append('\n');
            tree(m, m.getChild(node, i), indent + " ", s);
        }
    }

    /** Waits until the view (0 location ... 5 classes) shows the text: equals it, or with "~" contains it. */
    static String[] see(int view, String text) throws Exception {
        // 600 tries at 50 ms, about 30 seconds. On failure, the message lists all six views.
        String[] v = look(view, text, 600);
        if (v == null) {
            throw new AssertionError("view " + view + " never showed " + text + ": " + Arrays.asList(views()));
        }
        return v;
    }

    /** The views once the view shows the text, or null when it did not within the tries. */
    static String[] look(int view, String text, int tries) throws Exception {
        for (int i = 0; i < tries; i++) {
            String[] v = views();
            // With "~", the rest of the text must be contained in the view; without it, the view
            // must equal the text.
            if (text.startsWith("~") ? v[view].contains(text.substring(1)) : v[view].equals(text)) {
                return v;
            }
            Thread.sleep(50);
        }
        return null;
    }

    static String[] stoppedAt(int line) throws Exception {
        // The separator is the platform's. Example: stoppedAt(9) expects "Stopped at
        // demo/Prog.java:9" where the separator is "/".
        return see(0, "Stopped at demo" + File.separator + "Prog.java:" + line);
    }

    /** Waits for the end of the session: the views are empty. */
    static void ended() throws Exception {
        // An ended session shows an empty threads list and a location label holding a single
        // space.
        see(1, "");
        see(0, " ");
        // Continue empties the views at once; the session ends once the debuggee is gone, and
        // until then Run/Continue continues it rather than starting a new one.
        final int[] state = {-1};
        // Polls up to 600 times at 50 ms until the process controller reports state 0.
        for (int i = 0; i < 600 && state[0] != 0; i++) {
            TestApp.onEventThread(new Runnable() {
                public void run() {
                    state[0] = window.getProcessController().getProcessState();
                }
            });
            if (state[0] != 0) {
                Thread.sleep(50);
            }
        }
        assertEquals(0, state[0]);
    }

    /**
     * Opens the variable and waits until the variables show the text; a stop fills the variables
     * twice (at the stop and with the thread list), and a row opened in between is filled anew
     * closed, so it is opened again.
     */
    static String[] expandUntil(String prefix, String text) throws Exception {
        // Up to 30 rounds. Each round opens the row, then looks for about one second. A last see
        // waits longer and fails with all the views.
        for (int i = 0; i < 30; i++) {
            expand(0, prefix);
            String[] v = look(3, text, 20);
            if (v != null) {
                return v;
            }
        }
        return see(3, text);
    }

    /** Opens the node of the tree whose text starts with the prefix. */
    static void expand(final int treeIndex, final String prefix) throws Exception {
        TestApp.onEventThread(new Runnable() {
            public void run() {
                JTree t = (JTree) find(window.getDebugBrowser(), JTree.class, treeIndex);
                for (int i = 0; i < t.getRowCount(); i++) {
                    TreePath path = t.getPathForRow(i);
                    // Only visible rows are searched, and the first one whose text starts with the
                    // prefix is opened. The AssertionError below reports a prefix that no row
                    // matched.
                    if (path.getLastPathComponent().toString().startsWith(prefix)) {
                        t.expandPath(path);
                        return;
                    }
                }
                throw new AssertionError(prefix);
            }
        });
    }

    static void select(final int listIndex, final int item) throws Exception {
        TestApp.onEventThread(new Runnable() {
            public void run() {
                ((JList) find(window.getDebugBrowser(), JList.class, listIndex)).setSelectedIndex(item);
            }
        });
    }

    /** Waits until the console's first line contains the text; returns that line. */
    static String console(String text) throws Exception {
        final String[] line = {""};
        // Polls up to 400 times at 50 ms, about 20 seconds, and returns the last line read even
        // when it never matched.
        for (int i = 0; i < 400 && !line[0].contains(text); i++) {
            Thread.sleep(50);
            TestApp.onEventThread(new Runnable() {
                public void run() {
                    ConsoleModel c = window.getOutputLog();
                    line[0] = new String(c.getChars(0, 0, c.getTokenStart(0)));
                }
            });
        }
        return line[0];
    }

    static int markedLine() throws Exception {
        final int[] line = new int[1];
        TestApp.onEventThread(new Runnable() {
            public void run() {
                // The row marked as the place where the program stands, counted from 0; -1 when no
                // row is marked.
                line[0] = ((SyntaxTokenizer) window.editorTabs().getEditor(window.editorTabs().getSelectedIndex()).getLineBuffer()).getMarkedLine();
            }
        });
        return line[0];
    }

    @Test
    public void beforeAnySessionTheStepsAndSuspendWaitForOne() {
        // Before any session only Run and Run to cursor are enabled; the steps and Suspend are
        // not.
        assertEquals("[true, true, false, false, false, false]", Arrays.toString(atStart));
    }

    @Test
    public void runStopsOnABreakpointContinuesToTheEndAndStopEndsTheDebuggee() throws Exception {
        File f = open("demo/Prog.java", PROGRAM);
        breakpoint(f, 8);
        click("Run/Continue");
        String[] v = stoppedAt(9);
        assertEquals(8, markedLine());
        assertTrue(v[1], v[1].startsWith("main\n"));
        assertTrue(AppContext.getActionManager(window).getAction("stop").isEnabled());
        click("Run/Continue");
        ended();
        assertEquals(-1, markedLine());
        // The debuggee's output is in the console.
        assertEquals("hello14", console("hello14"));

        click("Run/Continue");
        stoppedAt(9);
        // The first child process is the debuggee, and Stop must end it within 5 seconds.
        ProcessHandle debuggee = ProcessHandle.current().children().findFirst().get();
        click("Stop");
        ended();
        assertTrue(debuggee.onExit().get(5, TimeUnit.SECONDS) != null);
    }

    @Test
    public void runToCursorThenStepIntoOutOverAndIntoAnExcludedClass() throws Exception {
        open("demo/Prog.java", PROGRAM);
        caret(8);
        click("Run to cursor");
        stoppedAt(9);
        click("Step into");
        stoppedAt(14);
        click("Step out");
        stoppedAt(9);
        click("Step over");
        stoppedAt(10);
        // java.* is on the step-exclusion list: Math.max is stepped over.
        click("Step into");
        stoppedAt(11);
        // F8 steps over from the Call stack too: the split panes around it take no keys.
        final JList frames = (JList) find(window.getDebugBrowser(), JList.class, 1);
        TestApp.focus(window, frames);
        // Focus is requested again every 100 ms, for up to 10 seconds, until the call stack list
        // owns it.
        for (int i = 0; i < 100 && !frames.isFocusOwner(); i++) {
            TestApp.onEventThread(() -> frames.requestFocusInWindow());
            Thread.sleep(100);
        }
        assertTrue(frames.isFocusOwner());
        // A raw F8 press is posted to the window's event queue.
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new KeyEvent(window, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_F8, KeyEvent.CHAR_UNDEFINED));
        stoppedAt(12);
    }

    @Test
    public void suspendShowsTheThreadsAndWhereMainStands() throws Exception {
        open("demo/Loop.java", "package demo;\npublic class Loop {\n    public static void main(String[] args) throws Exception { System.out.println(\"looping\");\n"
            + "        while (true) {\n            Thread.sleep(20);\n        }\n    }\n}\n");
        click("Run/Continue");
        // Until the program stands in its loop.
        for (int i = 0; i < 200 && !AppContext.getActionManager(window).getAction("break").isEnabled(); i++) {
            Thread.sleep(50);
        }
        assertEquals("looping", console("looping"));
        click("Suspend");
        String[] v = see(2, "~Loop.main (Loop.java:5)");
        assertTrue(v[1], v[1].startsWith("main\n"));
    }

    @Test
    public void breakpointsFromTheGutterAndTheMenuStopUntilDisabledOrRemoved() throws Exception {
        File f = open("demo/Prog.java", PROGRAM);
        TestApp.onEventThread(new Runnable() {
            public void run() {
                // The gutter taken is the one whose place among all gutters matches the selected
                // tab's index.
                BreakpointGutter gutter = (BreakpointGutter) find(window.editorTabs(), BreakpointGutter.class, window.editorTabs().getSelectedIndex());
                // A y one pixel into row 8, the total line.
                int y = 8 * gutter.editor().getLineHeight() + 1;
                for (int i = 0; i < 2; i++) {
                    gutter.dispatchEvent(new MouseEvent(gutter, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_MASK, 3, y, 1, false, MouseEvent.BUTTON1));
                }
            }
        });
        assertTrue(window.breakpoints().hasBreakpoint(f, 8));
        caret(13);
        click("Toggle breakpoint");
        click("Run/Continue");
        stoppedAt(9);
        click("Run/Continue");
        stoppedAt(14);
        // The second call of add passes the disabled breakpoint.
        click("Disable all breakpoints");
        click("Run/Continue");
        ended();

        click("Enable all breakpoints");
        click("Run/Continue");
        stoppedAt(9);
        click("Remove all breakpoints");
        click("Run/Continue");
        ended();
        // No breakpoint rows remain for the file after the removal.
        assertEquals(0, window.breakpoints().rows(f, LineMarks.BREAKPOINT).length);
    }

    @Test
    public void threadsStackLocalsFieldsArraysStringsStaticsAndWatches() throws Exception {
        open("demo/Prog.java", PROGRAM);
        // With at most 2 elements shown, the three-element arr is split into the groups [0..1] and
        // [2..2].
        settings.setValue("DEBUGGING_MAXIMUM_ARRAY_ELEMENTS", new Integer(2));
        caret(14);
        click("Run to cursor");
        String[] v = stoppedAt(15);
        assertTrue(v[1], v[1].startsWith("main\n"));
        see(2, "Prog.add (Prog.java:15)\nProg.main (Prog.java:9)\n");
        v = see(3, "~c = 5");
        // The frame shows this, then parameters a = 2 and b = 3, then c = 2 + 3 = 5.
        assertTrue(v[3], v[3].startsWith("this = demo.Prog@") && v[3].contains("\na = 2\nb = 3\nc = 5\n"));
        expandUntil("this", "~ field = 7");
        v = see(3, "~\"demo.Prog@");
        assertTrue(v[3], v[3].startsWith("this = demo.Prog@"));

        click("Add watch...");
        answer(new String[] {"field"}, "OK");
        click("Add watch...");
        answer(new String[] {"c"}, "OK");
        see(4, "field = 7\nc = 5\n");
        click("Add watch...");
        // "c[" cannot be parsed, so a second dialog reports it. Its text is read and it is closed
        // with OK.
        answer(new String[] {"c["}, "OK");
        assertEquals("Could not parse watch expression.\n", answer(null, "OK"));

        // Item 1 of the call stack is main's frame, so the variables switch to main's locals.
        select(1, 1);
        v = see(3, "~s = \"hello\"");
        assertTrue(v[3], v[3].contains("arr = int[3]@"));
        expand(0, "arr");
        expand(0, "[2..2]");
        // The group [2..2] is opened, so its element sits two spaces deep while [0..1] stays
        // closed one space deep.
        v = see(3, "~  [2] = 3");
        assertTrue(v[3], v[3].contains("\n [0..1]\n"));
        // Choosing main's frame marks row 8, where main stands in the call to add.
        assertEquals(8, markedLine());

        // The default limit is set back, so later tests see arrays whole.
        settings.setValue("DEBUGGING_MAXIMUM_ARRAY_ELEMENTS", new Integer(1000));
    }

    @Test
    public void openingTwoObjectsInTurnShowsBothTheirLabels() throws Exception {
        File f = open("demo/Two.java", "package demo;\npublic class Two {\n    public static void main(String[] args) {\n        int[] arr = {1};\n"
            + "        StringBuilder a = new StringBuilder(\"A\"), b = new StringBuilder(\"B\");\n        System.out.println(arr.length);\n    }\n}\n");
        breakpoint(f, 5);
        click("Run/Continue");
        see(3, "~b = java.lang.StringBuilder@");
        // Each opens while the array before it is still unopened.
        expandUntil("a = ", "~ \"A\"\n");
        expandUntil("b = ", "~ \"B\"\n");
    }

    /** Waits until the tree (0 variables, 1 watches) shows a row with the text. */
    static void shows(final int treeIndex, final String text) throws Exception {
        final boolean[] found = {false};
        // Polls up to 600 times at 50 ms until a visible row's text equals the text exactly.
        for (int i = 0; i < 600 && !found[0]; i++) {
            Thread.sleep(50);
            TestApp.onEventThread(new Runnable() {
                public void run() {
                    JTree t = (JTree) find(window.getDebugBrowser(), JTree.class, treeIndex);
                    for (int j = 0; j < t.getRowCount(); j++) {
                        found[0] |= t.getPathForRow(j).getLastPathComponent().toString().equals(text);
                    }
                }
            });
        }
        assertTrue(text, found[0]);
    }

    @Test
    public void aClassChosenInTheClassesTabShowsItsStaticFields() throws Exception {
        File f = open("demo/Prog.java", PROGRAM);
        breakpoint(f, 8);
        click("Run/Continue");
        stoppedAt(9);
        TestApp.onEventThread(new Runnable() {
            public void run() {
                ((JTabbedPane) find(window.getDebugBrowser(), JTabbedPane.class, 0)).setSelectedIndex(2);
            }
        });
        String[] v = see(5, "~demo.Prog\n");
        // The row whose rendered text is exactly "demo.Prog" gets selected; that class's node then
        // appears in the variables tree.
        select(2, Arrays.asList(v[5].split("\n")).indexOf("demo.Prog"));
        shows(0, "demo.Prog");
        expand(0, "demo.Prog");
        shows(0, "counter = 3");
    }

    @Test
    public void hotSwapReplacesTheRebuiltClassInTheRunningProgram() throws Exception {
        String swap = "package demo;\npublic class Swap {\n    public static void main(String[] args) throws Exception {\n"
            + "        while (true) {\n            step();\n        }\n    }\n"
            + "    static void step() throws Exception {\n        int v = value();\n        Thread.sleep((\"a\" + v).length());\n    }\n"
            + "    static int value() {\n        return 1;\n    }\n}\n";
        File f = open("demo/Swap.java", swap);
        breakpoint(f, 9);
        click("Run/Continue");
        see(3, "~v = 1");
        FileWriter w = new FileWriter(f);
        // Only the source changes; the running program still has the class that returns 1.
        w.write(swap.replace("return 1;", "return 2;"));
        w.close();
        settings.setValue("BUILD_BEFORE_RUN", Boolean.FALSE);
        click("HotSwap modified classes");
        // With building before run switched off, HotSwap refuses and says why.
        assertEquals("HotSwap is only available if the \"Build before run\" option is enabled.\n", answer(null, "OK"));
        settings.setValue("BUILD_BEFORE_RUN", Boolean.TRUE);
        click("HotSwap modified classes");
        click("Run/Continue");
        // After the swap, the next pass of the loop stops with the new value.
        see(3, "~v = 2");
    }

    /** Compiles the program into a folder and starts it with the JDWP agent's options. */
    static Process debuggee(File source, String agent) throws Exception {
        File classes = Files.createTempDirectory("classes").toFile();
        // -g keeps local variable debug information, so the views can show locals by name.
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "-g", "-d", classes.getPath(), source.getPath());
        // The debuggee is started outside the program with the given JDWP agent options; its error
        // output is merged into its standard output, which the attach test reads.
        return new ProcessBuilder(JavaLocator.findJava(System.getProperty("java.home")), "-agentlib:jdwp=transport=dt_socket," + agent,
            "-cp", classes.getPath(), "demo.Prog").redirectErrorStream(true).start();
    }

    @Test
    public void attachToAProgramThatListensOnAPort() throws Exception {
        File f = open("demo/Prog.java", PROGRAM);
        // The agent listens on a port it picks itself and holds the program until a debugger
        // attaches.
        Process p = debuggee(f, "server=y,suspend=y,address=localhost:0");
        String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        breakpoint(f, 14);
        click("Attach to remote process...");
        // The first output line ends with the port, after its last space; it is typed in as the
        // second field.
        answer(new String[] {"localhost", line.substring(line.lastIndexOf(' ') + 1)}, "OK");
        stoppedAt(15);
        assertEquals(14, markedLine());
        // Stop acts while a session runs without a process started here.
        assertTrue(AppContext.getActionManager(window).getAction("stop").isEnabled());
        click("Run/Continue");
        // The second add call reaches the breakpoint again.
        stoppedAt(15);
        click("Stop");
        // Stop must end the remote process within 5 seconds.
        assertTrue(p.waitFor(5, TimeUnit.SECONDS));
    }

    /** Ticks or clears the remote debugging server's box in Preferences, applies it and closes the dialog. */
    static void switchServer() throws Exception {
        // Posted, because the preferences dialog is modal and this thread must press its buttons.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                AppContext.getActionManager(window).getAction("showPreferencesDialog").actionPerformed(null);
            }
        });
        Window d = StartDialogs.find(PreferencesDialog.class);
        // Pressing the box flips it, so two calls switch the server and then switch it back.
        StartDialogs.press(d, "Start remote debugging server");
        StartDialogs.press(d, "Apply");
        answer(null, "Cancel");
    }

    @Test
    public void theRemoteDebuggingServerTellsItsPortAndAttachesAProgramThatConnects() throws Exception {
        int port = freePort();
        settings.setValue("REMOTE_DEBUGGING_PORT", new Integer(port));
        // The new port is set before the server is switched on, so the information below must name
        // it.
        switchServer();
        click("Debugging server information....");
        assertTrue(answer(null, "OK").contains("listens on port " + port + " of "));

        File f = open("demo/Prog.java", PROGRAM);
        breakpoint(f, 8);
        // Without server=y, the agent connects out to the program's server on that port and holds
        // the program until it is attached.
        debuggee(f, "suspend=y,address=localhost:" + port);
        stoppedAt(9);
        click("Stop");
        ended();

        switchServer();
        click("Debugging server information....");
        // After the second switch, the server must no longer run.
        assertEquals("The remote debugging server is not running. Check your preferences\n", answer(null, "OK"));
    }

    @Test
    public void attachSaysWhatIsWrongWithTheHostOrPortOrThatNothingListens() throws Exception {
        // In turn: an empty host, a port above 65535, and a free port where nothing listens.
        String[][] inputs = {{"", "8000"}, {"localhost", "70000"}, {"localhost", "" + freePort()}};
        String[] said = {"You must specify a hostname.\n", "The port must be a positive integer between 0 and 65535.\n",
            "Could not establish a connection to the remote VM.\n"};
        for (int i = 0; i < inputs.length; i++) {
            click("Attach to remote process...");
            // The first answer fills and accepts the attach dialog; the second reads and closes
            // the error that follows.
            answer(inputs[i], "OK");
            assertEquals(said[i], answer(null, "OK"));
        }
    }

    @Test
    public void aProgramThatDoesNotCompileShowsTheCompilersErrors() throws Exception {
        open("demo/Broken.java", "package demo;\npublic class Broken {\n    int x = ;\n}\n");
        click("Run/Continue");
        assertTrue(answer(null, "OK").contains("Broken.java:3: error"));
    }

    @Test
    public void watchExpressionsAreNamesWithFieldsAndIndexes() {
        // Spaces around names, dots and brackets are ignored. The chain is a, then field b, then
        // index 3, then an index given by the expression k.n, then field c.
        NameExpression e = NameExpression.parse(" a.b [3][ k.n ].c ");
        assertEquals("a", e.getName());
        assertEquals("b", ((FieldSelector) e.getNext()).getFieldName());
        assertEquals(3, ((ConstantIndex) e.getNext().getNext()).getIndex());
        NameExpression k = ((ExpressionIndex) e.getNext().getNext().getNext()).getIndexName();
        assertEquals("k", k.getName());
        assertEquals("n", ((FieldSelector) k.getNext()).getFieldName());
        assertNull(k.getNext().getNext());
        assertEquals("c", ((FieldSelector) e.getNext().getNext().getNext().getNext()).getFieldName());
        // Each must give null: empty text, a leading digit, a trailing dot, an empty index, an
        // unclosed bracket, two names side by side, an eleven-digit index, and a field that begins
        // with a digit.
        String[] wrong = {"", "1a", "a.", "a[]", "a[2", "a b", "a[99999999999]", "a.3"};
        for (int i = 0; i < wrong.length; i++) {
            assertNull(wrong[i], NameExpression.parse(wrong[i]));
        }
        // Underscore, dollar and digits after the first character are accepted in a name.
        assertFalse(NameExpression.parse("_x$1") == null);
    }
}
