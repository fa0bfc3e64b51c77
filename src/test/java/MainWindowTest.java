/*
 * Drives the running program shared through TestApp. It checks the main window's menu bar and
 * starts a second JVM running Launcher with a file name, which must hand the name to the running
 * window and exit. It also types into an editor, then saves and undoes the typing. Swing state is
 * changed on the event thread through invokeAndWait. Because the hand-off arrives from another
 * process, the hand-off tests poll up to 50 times at 100 ms, draining queued events with flush
 * each time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The program as it starts: the main window, the hand-off of a file name from a second start, and
 * editing a file in it.
 */
public class MainWindowTest {
    /**
     * A single program is shared by every test in the class, so tabs opened by one test stay open
     * for the next.
     */
    private static BuildConfig app;

    @BeforeClass
    public static void start() throws Exception {
        app = TestApp.get();
    }

    private static File write(String name, String text) throws Exception {
        return TestApp.write(name, text);
    }

    private static void flush() throws Exception {
        // invokeAndWait with an empty runnable returns only after every event queued before it has
        // run.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
    }

    @Test
    public void mainWindowShowsTheSevenMenus() {
        JMenuBar bar = app.getWindow().getJMenuBar();
        // Order matters: menu i must carry names[i], and no other menus may be present.
        String[] names = {"Search", "Goto", "Refactor", "Debug", "Tools", "Options", "Help"};
        assertEquals(names.length, bar.getMenuCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], bar.getMenu(i).getText());
        }
    }

    /** Starts the program a second time in the file's folder with the name, which it hands over. */
    private static void secondStart(File f, String name) throws Exception {
        // The target window is set before the second process starts, so the name it hands over
        // reaches app.
        HandshakeListener.setTargetWindow(app);
        // The same java executable and class path are used. The working directory is the file's
        // folder, so a relative name resolves against it.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            "Launcher", name).directory(f.getParentFile()).inheritIO().start();
        // A second start that found no running window would open its own and never end.
        boolean ended = p.waitFor(30, java.util.concurrent.TimeUnit.SECONDS);
        // A process still running after 30 s is killed, so it does not outlive the test run.
        if (!ended) {
            p.destroyForcibly();
        }
        assertTrue("the second start did not hand over its file and end", ended);
        assertEquals(0, p.exitValue());
    }

    @Test
    public void aSecondStartHandsItsFileNamedInItsFolderToTheRunningWindowAndExits() throws Exception {
        File f = write("Handed.java", "class Handed {}\n");
        secondStart(f, f.getName());
        EditorTabs tabs = app.getWindow().editorTabs();
        // The loop ends as soon as f's tab appears or after 50 tries; the assertion below then
        // decides.
        for (int i = 0; i < 50 && indexOf(tabs, f) == -1; i++) {
            Thread.sleep(100);
            flush();
        }
        assertTrue(indexOf(tabs, f) != -1);
    }

    @Test
    public void aNameWithDotsHandedOverShowsTheTabOfTheOpenFile() throws Exception {
        final File f = write("Dotted.java", "class Dotted {}\n");
        final File other = write("Undotted.java", "class Undotted {}\n");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                app.openFile(f.getPath());
                app.openFile(other.getPath());
            }
        });
        EditorTabs tabs = app.getWindow().editorTabs();
        int count = tabs.getTabCount();
        // "./../folder/Dotted.java" leads from the folder back to the same file, so the name must
        // resolve to the tab already open rather than a new one.
        secondStart(f, "./../" + f.getParentFile().getName() + "/Dotted.java");
        // Waiting stops as soon as a tab is added or f's tab becomes selected, whichever comes
        // first.
        for (int i = 0; i < 50 && tabs.getTabCount() == count && tabs.getSelectedIndex() != indexOf(tabs, f); i++) {
            Thread.sleep(100);
            flush();
        }
        assertEquals(count, tabs.getTabCount());
        assertEquals(indexOf(tabs, f), tabs.getSelectedIndex());
    }

    static int indexOf(EditorTabs tabs, File f) {
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // The comparison uses f's absolute form, so a relative path from write still matches
            // the editor's file.
            if (tabs.fileAt(i).equals(f.getAbsoluteFile())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void typedTextIsIndentedSavedAndUndone() throws Exception {
        final File f = write("Typed.java", "class Typed {\n}\n");
        final String[] saved = new String[1];
        final String[] afterUndo = new String[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                app.openFile(f.getPath());
                EditorTabs tabs = app.getWindow().editorTabs();
                int index = indexOf(tabs, f);
                CodeEditor editor = tabs.getEditor(index);
                // 13 is the length of "class Typed {".
                editor.setCaretPosition(13, 0);
                editor.getAction(ActionKey.NEW_LINE).actionPerformed(null);
                String text = "int x;";
                for (int i = 0; i < text.length(); i++) {
                    // The characters are sent one at a time as KEY_TYPED events, the way typing
                    // delivers them.
                    editor.processComponentKeyEvent(new KeyEvent(editor, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, text.charAt(i)));
                }
                app.getWindow().saveEditor(index);
                try {
                    saved[0] = new String(Files.readAllBytes(f.toPath()));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                // The undo runs after the save, so the file keeps the typed text while the buffer
                // is checked after the undo.
                editor.getAction(ActionKey.UNDO).actionPerformed(null);
                LineBuffer doc = editor.getLineBuffer();
                // afterUndo joins the buffer's token count with text read through getChars from
                // the start of the buffer.
                afterUndo[0] = doc.getTokenCount() + ":" + new String(doc.getChars(0, 0, doc.getTokenStart(0)));
            }
        });
        // The saved text shows that NEW_LINE inserted the line break and a tab of indent inside
        // the braces.
        assertEquals("class Typed {\n\tint x;\n}\n", saved[0]);
        assertEquals("3:class Typed {", afterUndo[0]);
    }
}
