/*
 * Writes a small set of Java sources into a fresh temporary folder once, reloads the file tree,
 * creates a project over that folder and waits until the inspection browser lists a result naming
 * "thrice", which marks the end of the first analysis. Each test then uses fix to find a result
 * row by its text, click the labelled item of that row's pop-up menu on the event thread, and poll
 * until the file's text differs and the row has gone. All tests share the one window and folder,
 * and two of them change p/Calc.java, so those tests take their expected text from the file's
 * current content rather than from a fixed literal.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.JPopupMenu;
import javax.swing.JMenuItem;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The quick fixes that the inspection results offer, applied from the inspection browser's pop-up
 * menu: each changes the file as the code emitter says, and "Undo last refactoring" takes it back.
 */
public class QuickFixTest {
    /**
     * The application window, fetched once in start and used by every test and helper.
     */
    private static AppContext window;
    /**
     * The "fix" subfolder of a new temporary directory; all test sources live under it as packages
     * p and q.
     */
    private static File folder;

    /**
     * Creates any missing package folders first, so paths such as "p/Main.java" work on an empty
     * folder; an existing file is overwritten.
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
        window = TestApp.get().getWindow();
        folder = new File(Files.createTempDirectory("quickfix").toFile().getCanonicalFile(), "fix");
        // main calls twice and twice calls half, while thrice is never called, so the analysis can
        // report thrice as unreachable and half as able to be private.
        write("p/Main.java", "package p;\n\npublic class Main {\n  public static void main(String[] args) {\n"
            + "    new Calc().twice(2);\n  }\n}\n");
        write("p/Circle.java", "package p;\n\npublic class Circle {\n  public static class Side {\n  }\n\n  public String toString() {\n    return \"\" + new Side();\n  }\n}\n");
        write("p/Calc.java", "package p;\n\npublic class Calc {\n  void twice(int n) {\n    half(n);\n  }\n\n"
            + "  void half(int n) {\n  }\n\n  int thrice(int n) {\n    return n * 3;\n  }\n}\n");
        // Uses names Tool from package q with no import, Counter and Meter assign names that are
        // never declared, and Total uses ArrayList with no import; each gives a problem row for
        // one of the quick fixes below.
        write("p/Uses.java", "package p;\n\nclass Uses {\n  Tool tool;\n}\n");
        write("p/Counter.java", "package p;\n\nclass Counter {\n  void f() {\n    count = 5;\n  }\n}\n");
        write("p/Meter.java", "package p;\n\nclass Meter {\n  void f() {\n    size = 7;\n  }\n}\n");
        write("p/Total.java", "package p;\n\nclass Total {\n  int sum() {\n    ArrayList l = new ArrayList();\n    return l.size();\n  }\n}\n");
        write("q/Tool.java", "package q;\n\npublic class Tool {\n}\n");
        write("q/Round.java", "package q;\n\nclass Round extends Tool {\n  public String toString() {\n    return \"round\";\n  }\n}\n");
        ((FileContainer) TestApp.get().getFileTree().find(folder.getParentFile().getParent())).reload(false);
        // A one-element array carries the lambda's result off the event thread, because a lambda
        // cannot assign a local variable.
        final boolean[] made = new boolean[1];
        TestApp.onEventThread(() -> made[0] = new ProjectChooser(window).create(0, "Fix", folder.getPath()));
        assertTrue(made[0]);
        // Gives up silently after 600 polls of 100 ms, about a minute; a later assertion is then
        // what fails.
        await("thrice");
    }

    /** The index of the browser's result that names the text, or -1. */
    private static int find(InspectionBrowser browser, String text) {
        // Rows are scanned in order and the first match wins; the test is contains, so a short
        // text such as "can be void" matches any row that includes it.
        Vector rows = browser.getResults();
        for (int j = 0; j < rows.size(); j++)
            if (InspectionBrowser.text((Object[]) rows.elementAt(j)).contains(text)) return j;
        return -1;
    }

    private static void await(String text) throws Exception {
        // Stops as soon as a row contains the text, or after about a minute without throwing.
        for (int i = 0; i < 600 && find(window.getInspectionBrowser(), text) == -1; i++) Thread.sleep(100);
    }

    private static String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(folder, name).toPath()));
    }

    private static String calc() throws Exception {
        return read("p/Calc.java");
    }

    /** Chooses the fix of the browser's result from its pop-up menu and waits until the file changes and the project is analyzed again. */
    private static void fix(final InspectionBrowser browser, String result, String label, String name) throws Exception {
        // Waits up to about a minute for the row, then fails with the row text as the message if
        // it never came.
        for (int i = 0; i < 600 && find(browser, result) == -1; i++) Thread.sleep(100);
        final int index = find(browser, result);
        assertTrue(result, index >= 0);
        // The file's text before the fix is the baseline that the wait below compares against.
        String before = read(name);
        TestApp.onEventThread(() -> {
            // Every item whose text equals the label is clicked; each component of the menu is
            // cast to JMenuItem.
            JPopupMenu menu = browser.fixes(index);
            for (int i = 0; i < menu.getComponentCount(); i++)
                if (((JMenuItem) menu.getComponent(i)).getText().equals(label)) ((JMenuItem) menu.getComponent(i)).doClick();
        });
        // Up to 30 seconds for the file to change, then up to 30 more for the row to vanish after
        // the new analysis; neither wait fails, so the assertions that follow report any timeout.
        for (int i = 0; i < 300 && read(name).equals(before); i++) Thread.sleep(100);
        for (int i = 0; i < 300 && find(browser, result) >= 0; i++) Thread.sleep(100);
    }

    @Test
    public void safeDeleteRemovesTheUnreachableMethodAndIsUndone() throws Exception {
        String old = calc();
        fix(window.getInspectionBrowser(), "Method thrice can not be reached", "Safe delete", "p/Calc.java");
        // The expected text drops the blank line before thrice together with its body.
        assertEquals(old.replace("\n\n  int thrice(int n) {\n    return n * 3;\n  }", ""), calc());
        // Posted rather than waited for, so this thread stays free to find the history dialog and
        // press its buttons.
        javax.swing.SwingUtilities.invokeLater(() -> AppContext.getActionManager(window).getAction("undoLastRefactoring").actionPerformed(null));
        java.awt.Window global = StartDialogs.find(HistoryDialog.class);
        StartDialogs.press(global, "Undo");
        // Undo is applied asynchronously; polls up to 10 seconds before closing the dialog.
        for (int i = 0; i < 100 && !calc().equals(old); i++) Thread.sleep(100);
        StartDialogs.press(global, "Close");
        assertEquals(old, calc());
    }

    @Test
    public void makePrivateInsertsTheModifier() throws Exception {
        String old = calc();
        fix(window.getInspectionBrowser(), "Method half can be private", "Make private", "p/Calc.java");
        assertEquals(old.replace("  void half", "  private void half"), calc());
        fix(window.getInspectionBrowser(), "Class Circle.Side can be private", "Make private", "p/Circle.java");
        assertTrue(read("p/Circle.java"), read("p/Circle.java").contains("\n  private static class Side {\n"));
        // The text "Class Circle can be private" is not a substring of the Side row, so this only
        // matches a row about the outer class itself.
        assertEquals(-1, find(window.getInspectionBrowser(), "Class Circle can be private"));
    }

    @Test
    public void anUnknownTypeIsImported() throws Exception {
        fix(window.getProblemsBrowser(), "Cannot resolve symbol Tool", "Import q.Tool", "p/Uses.java");
        assertEquals("package p;\nimport q.Tool;\n\n\n\nclass Uses {\n  Tool tool;\n}\n", read("p/Uses.java"));
    }

    @Test
    public void aFileThatIsNotOpenIsFixedAfterTheAnalysisReadItAgain() throws Exception {
        // The "Total.java:5:" prefix picks this file's row out of any other ArrayList problem.
        fix(window.getProblemsBrowser(), "Total.java:5: Cannot resolve symbol ArrayList", "Import java.util.ArrayList", "p/Total.java");
        assertTrue(read("p/Total.java"), read("p/Total.java").startsWith("package p;\nimport java.util.ArrayList;\n"));
    }

    @Test
    public void anUnknownNameIsDeclaredAsAVariable() throws Exception {
        fix(window.getProblemsBrowser(), "Cannot resolve symbol count", "Declare variable count", "p/Counter.java");
        // The declaration goes above the statement with six spaces of indent and an initial value
        // of 0.
        assertEquals("package p;\n\nclass Counter {\n  void f() {\n      int count = 0;\n      count = 5;\n  }\n}\n", read("p/Counter.java"));
    }

    @Test
    public void anUnknownNameIsDeclaredAsAField() throws Exception {
        fix(window.getProblemsBrowser(), "Cannot resolve symbol size", "Declare field size", "p/Meter.java");
        // The field is placed at the start of the class body, after a new blank line, with private
        // int.
        assertEquals("package p;\n\nclass Meter {\n\n    private int size;\n  void f() {\n    size = 7;\n  }\n}\n", read("p/Meter.java"));
    }

    @Test
    public void voidMethodsAreNotListedAsOnesThatCanBeVoid() throws Exception {
        // The unused-parameter row for main serves as a sign that the analysis has produced its
        // results; twice and half are already void and must not be listed.
        await("Parameter args is never used");
        assertEquals(-1, find(window.getInspectionBrowser(), "can be void"));
    }
}
