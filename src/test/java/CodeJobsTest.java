/*
 * Drives the Refactor menu's generator jobs through the running program on real files. The
 * one-time setup makes a project in a temporary folder. Each test writes a class into a fresh
 * package and opens it with a caret or selection. It then runs a job by its action name and
 * compares the file's new text. `open` sets the shared `file` that `run` and `text` read, so it
 * must come first in each test. `run` posts the job and answers any question it asks, then polls
 * the file until its text differs from the text before the job.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Refactor menu's code generation jobs in the running program on a project's file: each
 * changes the file as its generator says, and "Undo last refactoring" takes a change back.
 */
public class CodeJobsTest {
    /**
     * The main window, shared by all tests; jobs are looked up through its action manager.
     */
    private static AppContext window;
    /**
     * Root of the project created once in start; every test's file goes into a package folder
     * under it.
     */
    private static File folder;
    /**
     * Counts open calls so each gets its own package p0, p1, …; no test's A.java overwrites
     * another's in the shared project.
     */
    private static int runs;
    /**
     * The file of the current test, set by open and read by run and text.
     */
    private File file;

    @BeforeClass
    public static void start() throws Exception {
        window = TestApp.get().getWindow();
        folder = Files.createTempDirectory("generated").toFile();
        // The project is created on the event thread, before any test opens a file in its folder.
        TestApp.onEventThread(() -> new ProjectChooser(window).create(0, "Generated", folder.getPath()));
    }

    /** Writes the class in a package of its own, opens it and puts the selection from one place to the other (rows and columns from 0). */
    private void open(String text, final int row, final int column, final int endRow, final int endColumn) throws Exception {
        // Example: the third open of the run gives package "p2" and the file folder/p2/A.java.
        String pkg = "p" + runs++;
        file = new File(folder, pkg + "/" + "A.java");
        file.getParentFile().mkdirs();
        FileWriter w = new FileWriter(file);
        // The package line and a blank line come before the class text, so the class's row r is
        // the file's row r + 2; that is why the caret rows below add 2.
        w.write("package " + pkg + ";\n\n" + text);
        w.close();
        TestApp.onEventThread(() -> {
            window.openFile(file);
            CodeEditor editor = window.editorTabs().getEditor(window.editorTabs().getSelectedIndex());
            // Column comes before row in the editor's calls.
            editor.setCaretPosition(column, row + 2);
            // A negative endRow means a caret only, with no selection.
            if (endRow >= 0) {
                editor.setDragStart(column, row + 2);
                // The end column given is the last selected character, so the drag ends one past
                // it. Example: row 2 of "        return a * 2 + 1;" with columns 15 to 19 covers
                // "a * 2", and the drag ends at column 20.
                editor.setDragEnd(endColumn + 1, endRow + 2);
                editor.setSelecting(true);
            }
        });
    }

    /** Runs the job; answers its question, when it asks one, with the text or the choice that starts so; waits for the file to change. */
    private String run(final String job, final String answer) throws Exception {
        // Snapshot taken before the job starts, so the wait below can tell when the job has
        // written the file.
        final String before = text();
        // Posted rather than waited for: a job that asks a question shows a dialog, and the test
        // must find and answer that dialog from this thread.
        javax.swing.SwingUtilities.invokeLater(() -> AppContext.getActionManager(window).getAction(job).actionPerformed(null));
        if (answer != null) {
            final JDialog d = (JDialog) StartDialogs.find(JDialog.class);
            // The question's fields are filled on the event thread, which its modal loop runs.
            TestApp.onEventThread(() -> {
                // When the question offers choices, each item whose text starts with the answer
                // gets selected. The loop does not stop early, so the last match wins; "Thread()"
                // picks the superclass constructor listed that way.
                javax.swing.JComboBox choices = (javax.swing.JComboBox) find(d, javax.swing.JComboBox.class);
                for (int i = 0; choices != null && i < choices.getItemCount(); i++)
                    if (choices.getItemAt(i).toString().startsWith(answer)) choices.setSelectedIndex(i);
                // Without choices, a text field gets the answer only when it is not empty; "" just
                // accepts the dialog as it stands.
                if (choices == null && answer.length() > 0) ((JTextField) find(d, JTextField.class)).setText(answer);
            });
            StartDialogs.press(d, "OK");
        }
        String after = text();
        // Polls up to 300 times at 100 ms, about 30 seconds. A job that never writes leaves the
        // text unchanged, and the test's assertion then fails.
        for (int i = 0; i < 300 && after.equals(before); i++) {
            Thread.sleep(100);
            after = text();
        }
        // Drops the package line and the blank line after it: the first newline's index plus 2
        // skips both. Example: "package p0;\n\nclass A…" gives "class A…".
        return after.substring(after.indexOf('\n') + 2);
    }

    /**
     * Depth-first search in component order. Returns the first component of the type, or null when
     * the container holds none.
     */
    private static java.awt.Component find(java.awt.Container c, Class type) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            if (type.isInstance(c.getComponent(i))) return c.getComponent(i);
            if (c.getComponent(i) instanceof java.awt.Container) {
                java.awt.Component f = find((java.awt.Container) c.getComponent(i), type);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Closes what a job left showing, and says what it was. */
    @org.junit.After
    public void closeDialogs() throws Exception {
        // Windows are listed and disposed on the event thread. A dialog still showing after a test
        // is printed with its title and text, then closed.
        TestApp.onEventThread(() -> {
            java.awt.Window[] ws = java.awt.Window.getWindows();
            for (int i = 0; i < ws.length; i++)
                if (ws[i] instanceof JDialog && ws[i].isShowing()) {
                    System.out.println("LEFT " + ((JDialog) ws[i]).getTitle() + ": " + StartDialogs.text((JDialog) ws[i]));
                    ws[i].dispose();
                }
        });
    }

    /** The file's text, read on the event thread, where the jobs write it whole (truncated, then written). */
    private String text() throws Exception {
        // One-element array, so the lambda can hand the text back to the calling thread.
        final String[] text = new String[1];
        TestApp.onEventThread(() -> text[0] = RefactoringJobs.textOf(file));
        return text[0];
    }

    @Test
    public void introduceVariableDeclaresTheSelectedExpression() throws Exception {
        // The selection covers "a * 2" on the return row, and the variable is named "twice".
        open("class A {\n    int f(int a) {\n        return a * 2 + 1;\n    }\n}\n", 2, 15, 2, 19);
        assertEquals("class A {\n    int f(int a) {\n        int twice = a * 2;\n        return twice + 1;\n    }\n}\n",
            run("introduceVariable", "twice"));
    }

    @Test
    public void introduceVariableImportsANestedTypeArgumentOnce() throws Exception {
        // Columns 15 to 29 select "a.subList(0, 1)". Its type nests a qualified type argument, so
        // two imports are involved.
        open("class A {\n    Object f(java.util.List<java.util.Map.Entry<String, String>> a) {\n        return a.subList(0, 1);\n    }\n}\n", 2, 15, 2, 29);
        run("introduceVariable", "part");
        String text = text();
        assertTrue(text, text.contains("        List<Map.Entry<String, String>> part = a.subList(0, 1);\n"));
        // The import is present once only when its first and last positions are the same.
        assertEquals(text, text.indexOf("import java.util.List;"), text.lastIndexOf("import java.util.List;"));
    }

    @Test
    public void introduceVariableIsRefusedWithoutAnExpression() throws Exception {
        // endRow -1 leaves only a caret at the start, so no expression is selected.
        open("class A {\n    int f(int a) {\n        return a;\n    }\n}\n", 0, 0, -1, 0);
        TestApp.onEventThread(() -> AppContext.getActionManager(window).getAction("introduceVariable").actionPerformed(null));
        JDialog d = (JDialog) StartDialogs.find(JDialog.class);
        assertEquals("Refactoring error", d.getTitle());
        assertTrue(StartDialogs.text(d).contains("Select an expression to be extracted."));
        StartDialogs.press(d, "OK");
    }

    @Test
    public void extractMethodMovesTheStatementsIntoANewMethod() throws Exception {
        // The selection runs from "int b = a * 2;" through "b++;", whose last character is at
        // column 11.
        open("class A {\n    int f(int a) {\n        int b = a * 2;\n        b++;\n        return b;\n    }\n}\n", 2, 8, 3, 11);
        assertEquals("class A {\n    int f(int a) {\n        int b = twice(a);\n        return b;\n    }\n\n"
            + "    private int twice(int a) {\n        int b = a * 2;\n        b++;\n        return b;\n    }\n}\n",
            run("extractMethod", "twice"));
    }

    @Test
    public void surroundWithTryCatchCatchesWhatTheCallsThrow() throws Exception {
        // The caret stands inside the call r(), whose method declares IOException.
        open("class A {\n    void f() {\n        r();\n    }\n    void r() throws java.io.IOException {\n    }\n}\n", 2, 9, -1, 0);
        run("surroundWithTryCatch", null);
        // The full text is matched because the import lands between the package line and the
        // class; "\n+" accepts any number of blank lines there.
        assertTrue(text(), text().matches("package p\\d+;\nimport java.io.IOException;\n+class A \\{\n    void f\\(\\) \\{\n        try \\{\n            r\\(\\);\n"
            + "        \\} catch \\(IOException e\\) \\{\n            e.printStackTrace\\(\\);\n        \\}\n    \\}\n(.|\n)*"));
    }

    @Test
    public void settersAndGettersAreMadeForTheFields() throws Exception {
        // The expected text shows the final field getting a getter but no setter.
        open("class A {\n    private int size;\n    final String name = \"\";\n}\n", 1, 5, -1, 0);
        assertEquals("class A {\n    private int size;\n    final String name = \"\";\n\n    public int getSize() {\n"
            + "        return size;\n    }\n\n    public void setSize(int size) {\n        this.size = size;\n    }\n\n"
            + "    public String getName() {\n        return name;\n    }\n}\n", run("createSettersAndGetters", null));
    }

    @Test
    public void constructorCallsTheSuperclasssConstructor() throws Exception {
        open("class A extends Thread {\n    int n;\n}\n", 1, 5, -1, 0);
        String text = run("createConstructor", "Thread()");
        assertTrue(text, text.contains("    public A() {\n        super();\n"));
    }

    @Test
    public void implementMethodsDeclaresTheAbstractOnes() throws Exception {
        // Comparable is named raw, so compareTo is expected with an Object parameter.
        open("abstract class A implements Runnable, Comparable {\n    int n;\n}\n", 1, 5, -1, 0);
        String text = run("implementMethods", null);
        assertTrue(text, text.contains("    public void run() {\n        // TODO\n    }\n"));
        assertTrue(text, text.contains("    public int compareTo(Object p0) {\n        // TODO\n        return 0;\n    }\n"));
    }

    @Test
    public void overrideMethodDeclaresTheChosenOne() throws Exception {
        open("class A {\n    int n;\n}\n", 1, 5, -1, 0);
        String text = run("overrideMethod", "toString");
        assertTrue(text, text.contains("    public String toString() {\n        // TODO\n        return super.toString();\n    }\n"));
    }

    @Test
    public void documentationIsInsertedForOneMethodAndForTheFile() throws Exception {
        // The caret is on f's header, so documentize covers f alone, not g.
        open("class A {\n    int f(int a) {\n        return a;\n    }\n    void g() {\n    }\n}\n", 1, 9, -1, 0);
        String text = run("documentize", null);
        assertTrue(text, text.startsWith("class A {\n    /**\n     * Method f\n     *\n     * @param    a                   an int\n"));
        assertTrue(text, text.contains("     */\n    int f(int a) {\n") && !text.contains("Method g"));
        // documentizeFile then documents g too, but adds no second comment to f.
        text = run("documentizeFile", null);
        assertTrue(text, text.contains("     * Method g\n") && text.indexOf("Method f") == text.lastIndexOf("Method f"));
    }

    @Test
    public void generatedLinesAfterABlankLineTakeTheIndentationAboveItAndOthersStay() throws Exception {
        // f's body is indented by six spaces and must keep them; only the inserted comment lines
        // take their indentation from the lines above.
        open("class A {\n\n    int f(int a) {\n      return a;\n    }\n\n    void g() {\n    }\n}\n", 2, 9, -1, 0);
        String text = run("documentizeFile", null);
        assertTrue(text, text.startsWith("class A {\n\n    /**\n     * Method f\n"));
        assertTrue(text, text.contains("     */\n    int f(int a) {\n      return a;\n    }\n\n    /**\n     * Method g\n"));
    }

    @Test
    public void generifyFileGivesTheCollectionsTheirTypes() throws Exception {
        open("import java.util.*;\nclass A {\n    private List names = new ArrayList();\n    String first() {\n        names.add(\"a\");\n        return (String) names.get(0);\n    }\n}\n", 1, 5, -1, 0);
        String text = run("generifyFile", null);
        assertTrue(text, text.contains("    private List<String> names = new ArrayList<String>();\n"));
        assertTrue(text, text.contains("        return names.get(0);\n"));
        // The on-demand import stays where it was.
        assertTrue(text, text.startsWith("import java.util.*;\nclass A {\n"));
    }

    @Test
    public void generifyProjectAsksAndUndoTakesItBack() throws Exception {
        String old = "import java.util.*;\nclass A {\n    private Vector v = new Vector();\n    void f() {\n        v.add(new Integer(1));\n    }\n}\n";
        open(old, 1, 5, -1, 0);
        // "" accepts the project-wide question without typing anything.
        assertTrue(run("generifyProject", "").contains("Vector<Integer> v = new Vector<Integer>();"));
        // Posted, because undo opens its history dialog, which this thread then finds and presses.
        javax.swing.SwingUtilities.invokeLater(() -> AppContext.getActionManager(window).getAction("undoLastRefactoring").actionPerformed(null));
        java.awt.Window global = StartDialogs.find(HistoryDialog.class);
        StartDialogs.press(global, "Undo");
        // Waits up to 10 seconds. endsWith is used because the file also holds the package line
        // that open put before the class.
        for (int i = 0; i < 100 && !text().endsWith(old); i++) Thread.sleep(100);
        // The history dialog is closed before the final assertion.
        StartDialogs.press(global, "Close");
        assertTrue(text().endsWith(old));
    }
}
