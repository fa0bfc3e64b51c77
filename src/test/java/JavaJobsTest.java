import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

/**
 * The Java model's jobs in the running program: the open Java files are checked as they change,
 * with their errors marked and counted.
 */
public class JavaJobsTest {
    private AppContext window;
    private CodeEditor editor;
    private File file;

    private void open(String name, String text) throws Exception {
        window = TestApp.get().getWindow();
        file = new File(System.getProperty("user.home"), "src/" + name);
        file.getParentFile().mkdirs();
        FileWriter out = new FileWriter(file);
        out.write(text);
        out.close();
        TestApp.onEventThread(new Runnable() {
            public void run() {
                window.openFile(file);
                editor = window.editorTabs().getEditor(MainWindowTest.indexOf(window.editorTabs(), file));
            }
        });
    }

    /** Waits until the checker has counted the errors, or a minute has passed. */
    private void awaitErrors(int count) throws Exception {
        for (int i = 0; i < 600; i++) {
            CheckingState state = window.getCheckingState();
            if (!state.isChecking() && state.getErrorCount() == count && state.getTotalCount() > 0) {
                Thread.sleep(100);
                TestApp.onEventThread(new Runnable() {
                    public void run() {
                    }
                });
                return;
            }
            Thread.sleep(100);
        }
    }

    @Test
    public void errorsAreMarkedAndCountedAsTheTextChanges() throws Exception {
        open("p/Calc.java", "package p;\n\nclass Calc {\n  int twice(int n) {\n    String s = n;\n    return n * 2;\n  }\n}\n");
        awaitErrors(1);
        assertEquals(1, window.getCheckingState().getFileCount());
        int[] rows = window.breakpoints().rows(file, LineMarks.ERROR);
        assertEquals(4, rows[0]);
        assertTrue(window.breakpoints().hasStyleIn(file, 15, 4));
        TestApp.onEventThread(new Runnable() {
            public void run() {
                editor.getDocument2().removeText(4, 4, 6, null);
                editor.getDocument2().insertText(4, 4, "int".toCharArray(), null);
            }
        });
        awaitErrors(0);
        assertEquals(0, window.breakpoints().rows(file, LineMarks.ERROR).length);
    }
}
