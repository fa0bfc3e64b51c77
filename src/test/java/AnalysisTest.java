import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Code analysis in the running program on a project made of existing sources: the project is
 * analyzed when it opens or its settings change; its unused code is listed in the inspection
 * browser and marked in the editor, its TODO comments in the TODO browser, its errors in the
 * problems list; the Goto menu goes through them; the code metrics count its files.
 */
public class AnalysisTest {
    /**
     * Shared by every test and set once in start.
     */
    private static BuildConfig app;
    private static AppContext window;
    /**
     * The project folder, named calc, inside a new temp directory; the sources go below it in
     * package p.
     */
    private static File folder;

    /**
     * Makes the parent folders first, then writes the text; an existing file is overwritten.
     */
    private static void write(String name, String text) throws Exception {
        File f = new File(folder, name);
        f.getParentFile().mkdirs();
        FileWriter out = new FileWriter(f);
        out.write(text);
        out.close();
    }

    @BeforeClass
    public static void start() throws Exception {
        app = TestApp.get();
        window = app.getWindow();
        // The canonical temp path is used so that File objects made from folder match the paths
        // the application gives back, which caretRow compares with assertEquals.
        folder = new File(Files.createTempDirectory("analysis").toFile().getCanonicalFile(), "calc");
        // Main is the only entry point. It calls twice but drops the result, runs Style and
        // creates Casts, and never calls log, which is already void.
        write("p/Main.java", "package p;\n\npublic class Main {\n  public static void main(String[] args) {\n"
            + "    new Calc().twice(2);\n    new Style().run(1, 2); new Casts();\n  }\n  void log() {}\n}\n");
        write("p/Calc.java", "package p;\n\npublic class Calc {\n  // TODO make it faster\n"
            + "  public int twice(int n) {\n    return n * 2;\n  }\n\n  public int thrice(int n) {\n    return n * 3;\n  }\n}\n");
        write("p/Broken.java", "package p;\n\nclass Broken {\n  int x = y;\n}\n");
        write("p/Casts.java", "package p;\n\nclass Casts {\n  static int count;\n\n  int run(Casts c, Object o) {\n"
            + "    String t = (String) \"x\";\n    Box<String> b = (Box<String>) o;\n    return c.count + t.length() + b.hashCode();\n"
            + "  }\n\n  void save() throws java.io.IOException {\n    int x = 1;\n    x = 2;\n  }\n}\n\nclass Box<T> {\n}\n");
        write("p/Style.java", "package p;\n\nclass Style {\n  /** @deprecated use other */\n  static int old() { return 1; }\n\n"
            + "  int run(int unused, int k) {\n    Object spare = Character.UnicodeBlock.SURROGATES_AREA;\n    ;\n    if (k > 0) k++; else k++;\n    switch (k) {\n"
            + "      case 1:\n        k = 2;\n      case 2:\n        return old();\n    }\n    return k + keep();\n  }\n\n"
            + "  private int keep() {\n    return 0;\n  }\n}\n");
        ((FileContainer) app.getFileTree().find(folder.getParentFile().getParent())).reload(false);
        // A one-element array carries the result out of the anonymous Runnable, which can capture
        // only final locals.
        final boolean[] made = new boolean[1];
        TestApp.onEventThread(new Runnable() {
            public void run() {
                // Every open tab is closed first, so a selected tab later belongs to a file these
                // tests opened.
                while (window.editorTabs().getTabCount() > 0)
                    window.editorTabs().close(0);
                made[0] = new ProjectChooser(window).create(0, "Calc", folder.getPath());
            }
        });
        assertTrue(made[0]);
        // Broken's unresolved y is the only expected problem, so one row means the first analysis
        // has finished.
        awaitProblems(1);
    }

    /** Waits until the problems list has so many rows, or a minute has passed. */
    private static void awaitProblems(int count) throws Exception {
        // 600 tries of 100 ms make up the minute. Nothing fails on a timeout; the caller's
        // assertions catch it instead.
        for (int i = 0; i < 600 && window.getProblemsBrowser().getResults().size() != count; i++)
            Thread.sleep(100);
        // An empty run on the event thread lets the events queued before it be handled before the
        // caller reads the browsers.
        run(null);
    }

    /**
     * Fires the named action from the window's action manager on the event thread, with a null
     * event; a null name runs nothing.
     */
    private static void run(final String action) throws Exception {
        TestApp.onEventThread(new Runnable() {
            public void run() {
                if (action != null) AppContext.getActionManager(window).getAction(action).actionPerformed(null);
            }
        });
    }

    /**
     * Each result row becomes one line ending in a newline, in list order, so an empty list gives
     * the empty string.
     */
    private static String texts(InspectionBrowser browser) {
        Vector rows = browser.getResults();
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < rows.size(); i++)
            all.append(InspectionBrowser.text((Object[]) rows.elementAt(i))).append('\n');
        return all.toString();
    }

    private static int caretRow(File file) {
        EditorTabs tabs = window.editorTabs();
        assertEquals(file, tabs.fileAt(tabs.getSelectedIndex()));
        return tabs.getEditor(tabs.getSelectedIndex()).getCaretRow();
    }

    @Test
    public void unusedCodeIsListedMarkedAndGoneThrough() throws Exception {
        String found = texts(window.getInspectionBrowser());
        assertTrue(found, found.contains("Calc.java:9: Warning: Method thrice can not be reached from the project's entry points"));
        assertTrue(found, found.contains("Calc.java:5: Warning: Method twice can be void. The returned value is never used"));
        assertTrue(found, found.contains("Broken.java:3: Warning: There is no usage of class Broken"));
        // Calc and Casts are used from Main and log is already void, so none of them may be
        // reported.
        assertFalse(found, found.contains("class Calc") || found.contains("class Casts") || found.contains("log can be void"));
        File calc = new File(folder, "p/Calc.java");
        assertTrue(window.breakpoints().isBoldAt(calc, 8));
        assertTrue(window.breakpoints().hasTextIn(calc, 14, 8));
        int first = window.getInspectionBrowser().getSelectedIndex();
        int n = window.getInspectionBrowser().getResults().size();
        // Next selects the row after first and wraps at the end. With first 4 of 5 rows, it
        // selects (4 + 1) % 5 = 0; with no selection, first is -1 and it also selects row 0.
        run("gotoNextInspectionResult");
        Object[] row = (Object[]) window.getInspectionBrowser().getResults().elementAt((first + 1) % n);
        // row[1] is the 1-based line and the caret row is 0-based, hence the minus one.
        assertEquals(((Integer) row[1]).intValue() - 1, caretRow((File) row[0]));
        run("gotoPreviousInspectionResult");
        // Previous returns to first, and (first + n) % n turns a first of -1 into n - 1, the row
        // it wraps to.
        assertEquals((first + n) % n, window.getInspectionBrowser().getSelectedIndex());
    }

    @Test
    public void inspectionsFindWhatTheirSwitchesAskFor() throws Exception {
        String found = texts(window.getInspectionBrowser());
        String[] expected = {"Style.java:7: Warning: Parameter unused is never used", "Style.java:8: Warning: Variable spare is never used",
            "Style.java:9: Warning: Empty statement", "Style.java:10: Warning: The if and else branches are the same",
            "Style.java:14: Warning: Fall-through from the case before", "Style.java:15: Warning: old is deprecated",
            "Casts.java:7: Warning: Redundant cast to String", "Casts.java:8: Warning: Unchecked cast to Box<String>",
            "Casts.java:9: Warning: Static member count accessed through an instance",
            "Casts.java:12: Warning: IOException is never thrown in the method", "Casts.java:13: Warning: The value assigned to x is never read"};
        for (int i = 0; i < expected.length; i++)
            assertTrue(found, found.contains(expected[i] + "\n"));
        assertFalse(found, found.contains("Style.java:12:") || found.contains("Parameter args"));
        // old is called only inside Style, so it can be private; keep already is private, so it
        // gets no such warning.
        assertTrue(found, found.contains("Style.java:5: Warning: Method old can be private. There is no call outside of this file\n"));
        assertFalse(found, found.contains("Method keep can be private"));
        // These options are the configuration's own object, changed in place and read by the next
        // analysis.
        InspectionOptions options = app.getConfiguration().getInspectionOptions();
        options.fallthrough = false;
        options.unreachedCode = false;
        // Replacing the project, here with the same patterns that setExcludes restores elsewhere,
        // makes it be analysed again with the changed switches.
        setExcludes(new String[] {"CVS", "SCCS"});
        for (int i = 0; i < 600 && texts(window.getInspectionBrowser()).contains("Fall-through"); i++)
            Thread.sleep(100);
        found = texts(window.getInspectionBrowser());
        // The switches are put back before any assertion, so a failure here does not leave them
        // off for the other tests.
        options.fallthrough = true;
        options.unreachedCode = true;
        assertFalse(found, found.contains("can not be reached"));
        assertTrue(found, found.contains("Style.java:9: Warning: Empty statement"));
        // A second replacement analyses again with both switches on, and waiting for Fall-through
        // to return leaves the full list for later tests.
        setExcludes(new String[] {"CVS", "SCCS"});
        for (int i = 0; i < 600 && !texts(window.getInspectionBrowser()).contains("Fall-through"); i++)
            Thread.sleep(100);
    }

    @Test
    public void deprecatedMembersOfLibraryClassesAreFound() throws Exception {
        String found = texts(window.getInspectionBrowser());
        assertTrue(found, found.contains("Style.java:8: Warning: SURROGATES_AREA is deprecated\n"));
    }

    @Test
    public void todoCommentsAreListedAndGoneThrough() throws Exception {
        assertEquals("Calc.java:4: TODO make it faster\n", texts(window.getTodoBrowser()));
        run("gotoNextTodo");
        assertEquals(3, caretRow(new File(folder, "p/Calc.java")));
        assertTrue(window.getTodoBrowser().isShowing());
    }

    @Test
    public void errorsAreListedAndFollowTheEdits() throws Exception {
        assertEquals("Broken.java:4: Cannot resolve symbol y\n", texts(window.getProblemsBrowser()));
        // Replacing y with 0 makes the file compile; putting y back must bring back the one error
        // in one file.
        edit(new File(folder, "p/Broken.java"), "0");
        awaitProblems(0);
        assertEquals(0, window.getCheckingState().getErrorCount());
        edit(new File(folder, "p/Broken.java"), "y");
        awaitProblems(1);
        assertEquals(1, window.getCheckingState().getFileCount());
    }

    /** Replaces the y of "int x = y;" in the file's editor. */
    private static void edit(final File file, final String text) throws Exception {
        TestApp.onEventThread(new Runnable() {
            public void run() {
                // The editor is read from the selected tab, which must be the file just opened.
                window.openFile(file);
                LineBuffer document = window.editorTabs().getEditor(window.editorTabs().getSelectedIndex()).getLineBuffer();
                // The y is at index 10 of "  int x = y;", the fourth line, which is row 3 counted
                // from 0. One character is removed there, and the new text is inserted at the same
                // place.
                document.removeText(10, 3, 1, null);
                document.insertText(10, 3, text.toCharArray(), null);
            }
        });
    }

    @Test
    public void excludedFilesAreLeftOutOfTheAnalysis() throws Exception {
        // The pattern Broken* excludes Broken.java, so its error and its unused-class warning both
        // go. CVS and SCCS are restored afterwards, and the error must return.
        setExcludes(new String[] {"CVS", "Broken*"});
        awaitProblems(0);
        assertFalse(texts(window.getInspectionBrowser()).contains("Broken"));
        setExcludes(new String[] {"CVS", "SCCS"});
        awaitProblems(1);
    }

    /**
     * Replaces the project with a clone of the current configuration that carries the given
     * exclusion patterns, which starts a new analysis.
     */
    private static void setExcludes(final String[] patterns) throws Exception {
        TestApp.onEventThread(new Runnable() {
            public void run() {
                AntTaskEntry changed = (AntTaskEntry) app.getClasspathManager().getConfig().clone();
                changed.buildExclusionPatterns = patterns;
                window.getProjectManager().replaceProject(changed);
            }
        });
    }

    @Test
    public void codeMetricsCountTheProjectsFiles() throws Exception {
        TestApp.onEventThread(new Runnable() {
            public void run() {
                // Opens the code metrics dialog through the fifth menu's second item, on the event
                // thread.
                window.getJMenuBar().getMenu(4).getItem(1).doClick();
            }
        });
        JTable table = null;
        // Polls the open windows for up to a minute for a showing dialog titled Code metrics. Its
        // table sits in a scroll pane, the first component of its content pane; if no dialog
        // appears, table stays null and the row loop fails.
        for (int i = 0; i < 600 && table == null; i++) {
            Thread.sleep(100);
            Window[] windows = Window.getWindows();
            for (int w = 0; w < windows.length; w++)
                if (windows[w].isShowing() && windows[w] instanceof JDialog && "Code metrics".equals(((JDialog) windows[w]).getTitle()))
                    table = (JTable) ((JScrollPane) ((JDialog) windows[w]).getContentPane().getComponent(0)).getViewport().getView();
        }
        // Columns 2 and 5 agree with each file's line and method counts. Calc has 12 lines and 2
        // methods; Main 9 and 2, Broken 5 and 0, Casts 19 and 2, and Style 23 and 3 bring the
        // totals to 68 and 9.
        String rows = "";
        for (int r = 0; r < table.getRowCount(); r++)
            rows += table.getValueAt(r, 0) + " " + table.getValueAt(r, 2) + " " + table.getValueAt(r, 5) + "\n";
        assertTrue(rows, rows.contains("Calc.java 12 2\n"));
        assertTrue(rows, rows.contains("Total 68 9\n"));
        ((Window) table.getTopLevelAncestor()).dispose();
    }

    /**
     * Depth-first search that checks node itself before its children, in child order; returns the
     * first node whose opcode equals kind, or -1 when the subtree has none.
     */
    private static int find(BytecodeNavigator tree, int node, int kind) {
        if (tree.getOpcode(node) == kind) return node;
        for (int i = 0; i < tree.getChildCount(node); i++) {
            int found = find(tree, tree.getChild(node, i), kind);
            if (found != -1) return found;
        }
        return -1;
    }

    @Test
    public void dependenceAnalysisFindsDefinitionsAndUses() throws Exception {
        // Counter lives in a temp folder of its own: bump writes count, and run declares a local a
        // and calls bump.
        File root = Files.createTempDirectory("dependence").toFile().getCanonicalFile();
        File counter = new File(root, "q/Counter.java");
        counter.getParentFile().mkdirs();
        FileWriter out = new FileWriter(counter);
        out.write("package q;\n\nclass Counter {\n  int count, other;\n\n  void bump() {\n    count++;\n  }\n\n"
            + "  void run() {\n    int a = 1;\n    bump();\n  }\n}\n");
        out.close();
        // A standalone ProjectModel over that folder, with no running window. The file is written
        // into a tree, and Listener visits it before the analysis runs.
        ProjectModel model = new ProjectModel(null, null, root.getPath(), root.getPath(), "", "", new String[0], new boolean[0]);
        ExtendedSession session = new ExtendedSession(true, true, true, model.trees, model.names, model.files, model.closure);
        int file = model.files.resolvePath(counter.getPath());
        BytecodeNavigator tree = model.trees.newEntry();
        model.files.writeFormatted(tree, file, true, true, false, false, 0, 0);
        new Listener(model.names, model.files, session, model.problems).visit(tree);
        int c = session.getClassesOfFile(file)[0];
        int local = find(tree, tree.getRoot(), 151), block = tree.getNext(local);
        IntArrayList call = new IntArrayList();
        call.add(find(tree, tree.getChild(block, tree.getChildCount(block) - 2), 146));
        // The definitions that reach the call must be exactly the fields count and other, looked
        // up by their interned names.
        IntHashSet defs = new DependenceAnalyzer(session).reachingDefs(tree, call);
        assertEquals(2, defs.size());
        assertTrue(defs.contains(session.findField(c, model.names.intern("count"))));
        assertTrue(defs.contains(session.findField(c, model.names.intern("other"))));
        IntArrayList declaration = new IntArrayList();
        declaration.add(local);
        IntHashSet uses = new DependenceAnalyzer(session).collectUses(tree, declaration);
        assertEquals(1, uses.size());
        assertEquals("a", model.names.getString(tree.getStringRef(uses.first())));
    }

    /** The findings of the inspections in the class q.Checked, read by itself. */
    private static String inspect(String source, InspectionOptions options) throws Exception {
        // Each call writes a new Checked class in its own temp folder and analyses it as the
        // dependence test does, then runs InspectionChecker with the given options.
        File root = Files.createTempDirectory("inspect").toFile().getCanonicalFile();
        File checked = new File(root, "q/Checked.java");
        checked.getParentFile().mkdirs();
        FileWriter out = new FileWriter(checked);
        out.write("package q;\n\nclass Checked {\n" + source + "}\n");
        out.close();
        ProjectModel model = new ProjectModel(null, null, root.getPath(), root.getPath(), "", "", new String[0], new boolean[0]);
        ExtendedSession session = new ExtendedSession(true, true, true, model.trees, model.names, model.files, model.closure);
        int file = model.files.resolvePath(checked.getPath());
        BytecodeNavigator tree = model.trees.newEntry();
        model.files.writeFormatted(tree, file, true, true, false, false, 0, 0);
        new Listener(model.names, model.files, session, model.problems).visit(tree);
        Vector rows = new Vector();
        new InspectionChecker(model.names, session).check(tree, checked, options, rows);
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < rows.size(); i++)
            all.append(InspectionBrowser.text((Object[]) rows.elementAt(i))).append('\n');
        return all.toString();
    }

    @Test
    public void unsafeUpcastsOfArraysAreFound() throws Exception {
        String source = "  static class A {\n  }\n\n  static class B extends A {\n  }\n\n  A[] run(B[] b, int[][] n) {\n"
            + "    A[] a = b;\n    Object[] o = n;\n    a = (A[]) b;\n    B[] c = b;\n    return o.length > 0 ? a : c;\n  }\n";
        assertEquals("Checked.java:11: Warning: Unsafe upcast from Checked.B[] to Checked.A[]\n"
            + "Checked.java:13: Warning: Unsafe upcast from Checked.B[] to Checked.A[]\n", inspect(source, new InspectionOptions()));
        // With the unsafeUpcast switch off, nothing is reported.
        InspectionOptions off = new InspectionOptions();
        off.unsafeUpcast = false;
        assertEquals("", inspect(source, off));
    }

    @Test
    public void suppressWarningsLeavesOutWhatItNamesAndRedundantNamesAreFound() throws Exception {
        String source = "  @SuppressWarnings(\"unused\")\n  void run(int a) {\n    int b;\n  }\n\n"
            + "  @SuppressWarnings({\"cast\", \"deprecation\"})\n  void cast(int a) {\n    a = (int) a;\n  }\n";
        assertEquals("Checked.java:9: Warning: Redundant suppression of deprecation\n", inspect(source, new InspectionOptions()));
        InspectionOptions off = new InspectionOptions();
        // With redundantSuppression off, nothing is left to report.
        off.redundantSuppression = false;
        assertEquals("", inspect(source, off));
    }
}
