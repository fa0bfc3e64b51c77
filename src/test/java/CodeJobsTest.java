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
    private static AppContext window;
    private static File folder;
    private static int runs;
    private File file;

    @BeforeClass
    public static void start() throws Exception {
        window = TestApp.get().getWindow();
        folder = Files.createTempDirectory("generated").toFile();
        TestApp.onEventThread(() -> new ProjectChooser(window).create(0, "Generated", folder.getPath()));
    }

    /** Writes the class in a package of its own, opens it and puts the selection from one place to the other (rows and columns from 0). */
    private void open(String text, final int row, final int column, final int endRow, final int endColumn) throws Exception {
        String pkg = "p" + runs++;
        file = new File(folder, pkg + "/" + "A.java");
        file.getParentFile().mkdirs();
        FileWriter w = new FileWriter(file);
        w.write("package " + pkg + ";\n\n" + text);
        w.close();
        TestApp.onEventThread(() -> {
            window.openFile(file);
            CodeEditor editor = window.editorTabs().getEditor(window.editorTabs().getSelectedIndex());
            editor.setCaretPosition(column, row + 2);
            if (endRow >= 0) {
                editor.setDragStart(column, row + 2);
                editor.setDragEnd(endColumn + 1, endRow + 2);
                editor.setSelecting(true);
            }
        });
    }

    /** Runs the job; answers its question, when it asks one, with the text or the first choice; waits for the file to change. */
    private String run(final String job, String answer) throws Exception {
        final String before = text();
        TestApp.onEventThread(() -> AppContext.getActionManager(window).getAction(job).actionPerformed(null));
        if (answer != null) {
            JDialog d = (JDialog) StartDialogs.find(JDialog.class);
            if (answer.length() > 0) field(d).setText(answer);
            StartDialogs.press(d, "OK");
        }
        for (int i = 0; i < 1200 && text().equals(before); i++) Thread.sleep(100);
        return text().substring(text().indexOf(";") + 3);
    }

    private static JTextField field(java.awt.Container c) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            if (c.getComponent(i) instanceof JTextField) return (JTextField) c.getComponent(i);
            if (c.getComponent(i) instanceof java.awt.Container) {
                JTextField f = field((java.awt.Container) c.getComponent(i));
                if (f != null) return f;
            }
        }
        return null;
    }

    private String text() {
        return RefactoringJobs.textOf(file);
    }

    @Test
    public void introduceVariableDeclaresTheSelectedExpression() throws Exception {
        open("class A {\n    int f(int a) {\n        return a * 2 + 1;\n    }\n}\n", 2, 15, 2, 19);
        assertEquals("class A {\n    int f(int a) {\n        int twice = a * 2;\n        return twice + 1;\n    }\n}\n",
            run("introduceVariable", "twice"));
    }
}
