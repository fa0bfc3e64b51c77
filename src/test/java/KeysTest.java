import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The keys of the main window, pressed in it as the user does: they reach the program's actions
 * while the bars show panels, a chord types nothing, Shift+Right starts a selection, and Ctrl+Q
 * ends the program after writing the settings.
 */
public class KeysTest {
    private static AppContext window;
    private static CodeEditor editor;

    private static void open(String name, String text) throws Exception {
        final File f = TestApp.write(name, text);
        window = TestApp.get().getWindow();
        TestApp.onEventThread(new Runnable() {
            public void run() {
                window.openFile(f);
                editor = window.editorTabs().getEditor(MainWindowTest.indexOf(window.editorTabs(), f));
            }
        });
        TestApp.focus(window, editor);
        final boolean[] focused = {false};
        for (int i = 0; i < 100 && !focused[0]; i++) {
            TestApp.onEventThread(new Runnable() {
                public void run() {
                    focused[0] = editor.isFocusOwner();
                    if (!focused[0]) {
                        editor.requestFocusInWindow();
                    }
                }
            });
            Thread.sleep(focused[0] ? 0 : 100);
        }
        assertTrue("the editor has no focus", focused[0]);
    }

    /**
     * Presses the key in the window as the keyboard does: posted to the window, the event goes to
     * the focused component and then to its parents; a key that types a character types it next.
     */
    private static void press(int key, int modifiers, char typed) throws Exception {
        EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
        queue.postEvent(new KeyEvent(window, KeyEvent.KEY_PRESSED, 0, modifiers, key, typed));
        if (typed != KeyEvent.CHAR_UNDEFINED) {
            queue.postEvent(new KeyEvent(window, KeyEvent.KEY_TYPED, 0, modifiers, KeyEvent.VK_UNDEFINED, typed));
        }
        TestApp.onEventThread(new Runnable() {
            public void run() {
            }
        });
    }

    private static String caret() throws Exception {
        final String[] s = new String[1];
        TestApp.onEventThread(new Runnable() {
            public void run() {
                LineBuffer doc = editor.getLineBuffer();
                s[0] = new String(doc.getChars(0, 0, doc.getTokenStart(0))) + "|" + editor.getCaretColumn()
                    + (editor.isSelecting() ? "|" + editor.getSelectionStartColumn() + "-" + editor.getSelectionEndColumn() : "");
            }
        });
        return s[0];
    }

    @Test
    public void arrowsAndEndMoveTheCaretWhileTheFilesPanelIsShown() throws Exception {
        open("Arrows.txt", "abc def");
        assertNotNull(SwingUtilities.getAncestorOfClass(JSplitPane.class, editor));
        press(KeyEvent.VK_RIGHT, 0, KeyEvent.CHAR_UNDEFINED);
        assertEquals("abc def|1", caret());
        press(KeyEvent.VK_END, 0, KeyEvent.CHAR_UNDEFINED);
        assertEquals("abc def|7", caret());
    }

    @Test
    public void ctrlSlashCommentsTheLineAndTypesNothing() throws Exception {
        open("Chord.txt", "a");
        press(KeyEvent.VK_SLASH, KeyEvent.CTRL_DOWN_MASK, '/');
        assertEquals("//a|2", caret());
    }

    @Test
    public void shiftRightSelectsFromTheCaret() throws Exception {
        open("Select.txt", "abc");
        press(KeyEvent.VK_RIGHT, KeyEvent.SHIFT_DOWN_MASK, KeyEvent.CHAR_UNDEFINED);
        // The selection holds columns 0 to 0, its end column included.
        assertEquals("abc|1|0-0", caret());
    }

    /** The program of the next test: presses Ctrl+Q in its window; exits with 1 if it is still running. */
    public static void main(String[] args) throws Exception {
        window = TestApp.get().getWindow();
        TestApp.focus(window, window.editorTabs());
        press(KeyEvent.VK_Q, KeyEvent.CTRL_DOWN_MASK, KeyEvent.CHAR_UNDEFINED);
        System.exit(1);
    }

    @Test
    public void ctrlQEndsTheProgramAfterWritingTheSettings() throws Exception {
        File tmp = Files.createTempDirectory("exit").toFile();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.io.tmpdir=" + tmp,
            "-cp", System.getProperty("java.class.path"), "KeysTest").inheritIO().start();
        boolean ended = p.waitFor(120, TimeUnit.SECONDS);
        if (!ended) {
            p.destroyForcibly();
        }
        assertTrue("the program did not end", ended);
        assertEquals(0, p.exitValue());
        // The window's close keeps the shown files panel's size in the settings it writes.
        File home = tmp.listFiles((d, name) -> name.startsWith("ide"))[0];
        String settings = new String(Files.readAllBytes(new File(home, ".javaide/configuration.xml").toPath()));
        assertTrue(settings, settings.matches("(?s).*name=\"FILEBROWSER_STATE\"[^>]*>[0-9]+<.*"));
    }
}
