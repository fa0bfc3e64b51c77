import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Debug menu's jobs on a small program that each test writes and debugs in the running
 * program.
 */
public class DebuggerTest {
    private static AppContext window;
    private static File dir;

    static final String PROGRAM = "package demo;\n"
        + "public class Prog {\n"
        + "    static int counter = 3;\n"
        + "    int field = 7;\n"
        + "    public static void main(String[] args) throws Exception {\n"
        + "        Prog p = new Prog();\n"
        + "        int[] arr = {1, 2, 3};\n"
        + "        String s = \"hello\";\n"
        + "        int total = p.add(2, 3);\n"
        + "        System.out.println(total + s + arr.length);\n"
        + "    }\n"
        + "    int add(int a, int b) {\n"
        + "        int c = a + b;\n"
        + "        return c;\n"
        + "    }\n"
        + "}\n";

    @BeforeClass
    public static void start() throws Exception {
        window = TestApp.get().getWindow();
        dir = Files.createTempDirectory("debug").toFile();
        ServerSocket free = new ServerSocket(0);
        window.getApplication().getConfiguration().setValue("REMOTE_DEBUGGING_PORT", new Integer(free.getLocalPort()));
        free.close();
    }

    @After
    public void end() throws Exception {
        click("Stop");
        ProcessHandle.current().children().forEach(p -> p.destroyForcibly());
    }

    static File write(String name, String text) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f;
    }

    static void click(final String item) throws Exception {
        TestApp.onEventThread(new Runnable() {
            public void run() {
                JMenuBar bar = window.getJMenuBar();
                for (int i = 0; i < bar.getMenuCount(); i++) {
                    JMenu m = bar.getMenu(i);
                    for (int j = 0; m.getText().equals("Debug") && j < m.getItemCount(); j++) {
                        if (m.getItem(j) != null && item.equals(m.getItem(j).getText())) {
                            m.getItem(j).doClick(0);
                            return;
                        }
                    }
                }
                throw new AssertionError(item);
            }
        });
    }

    static Component find(Container root, Class type, int[] n) {
        for (int i = 0; i < root.getComponentCount(); i++) {
            Component c = root.getComponent(i);
            if (type.isInstance(c) && n[0]-- == 0) {
                return c;
            }
            if (c instanceof Container && (c = find((Container) c, type, n)) != null) {
                return c;
            }
        }
        return null;
    }

    /** What the debugger's views show: status, threads, frames, variables, watches. */
    static String[] views() throws Exception {
        final String[] seen = new String[5];
        TestApp.onEventThread(new Runnable() {
            public void run() {
                DebugBrowser b = window.getDebugBrowser();
                seen[0] = ((JLabel) find(b, JLabel.class, new int[] {0})).getText();
                seen[1] = list((JList) find(b, JList.class, new int[] {0}));
                seen[2] = list((JList) find(b, JList.class, new int[] {1}));
                seen[3] = tree((JTree) find(b, JTree.class, new int[] {0}));
                seen[4] = tree((JTree) find(b, JTree.class, new int[] {1}));
            }
        });
        return seen;
    }

    static String list(JList l) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < l.getModel().getSize(); i++) {
            s.append(((JLabel) l.getCellRenderer().getListCellRendererComponent(l, l.getModel().getElementAt(i), i, false, false)).getText()).append('\n');
        }
        return s.toString();
    }

    static String tree(JTree t) {
        StringBuffer s = new StringBuffer();
        tree(t.getModel(), t.getModel().getRoot(), "", s);
        return s.toString();
    }

    static void tree(TreeModel m, Object node, String indent, StringBuffer s) {
        for (int i = 0; i < m.getChildCount(node); i++) {
            s.append(indent).append(m.getChild(node, i)).append('\n');
            tree(m, m.getChild(node, i), indent + " ", s);
        }
    }

    interface Condition {
        boolean holds(String[] views);
    }

    static String[] waitFor(Condition c) throws Exception {
        String[] v = null;
        for (int i = 0; i < 200; i++) {
            v = views();
            if (c.holds(v)) {
                return v;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not seen: " + java.util.Arrays.asList(v));
    }

    static Condition stoppedAt(final String where) {
        return new Condition() {
            public boolean holds(String[] v) {
                return v[0].equals("Stopped at " + where);
            }
        };
    }

    @Test
    public void runStopsAtABreakpointThenContinuesToTheEnd() throws Exception {
        final File f = write("demo/Prog.java", PROGRAM);
        TestApp.onEventThread(new Runnable() {
            public void run() {
                window.openFile(f);
                window.breakpoints().toggleBreakpoint(f, 8);
            }
        });
        click("Run/Continue");
        String[] v = waitFor(stoppedAt("demo/Prog.java:9"));
        v = waitFor(new Condition() {
            public boolean holds(String[] v) {
                return v[3].contains("s = \"hello\"");
            }
        });
        System.out.println(java.util.Arrays.asList(v));
        click("Run/Continue");
        waitFor(new Condition() {
            public boolean holds(String[] v) {
                return v[1].equals("");
            }
        });
    }
}
