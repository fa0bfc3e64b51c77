/*
 * Tests editing jobs through the main window that TestApp holds. open writes a file, opens it and
 * stores the editor and its tab index in fields, so it must run before act, type or text. Keys are
 * simulated either by calling an editor action directly or by sending KEY_TYPED events, and
 * results are read back row by row. Some tests change configuration values for one save and put
 * them back in a finally block; others wait for a change on disk to be noticed or answer a dialog
 * from a second thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The editing jobs, through the editor that the main window opens and the actions its keys run.
 */
public class EditorTest {
    /**
     * Set by open, or directly by a test that opens its file another way. JUnit 4 builds a new
     * instance for each test, so these never carry over between tests.
     */
    private CodeEditor editor;
    private AppContext window;
    private int index;

    /**
     * The file is opened on the event thread, and its tab is found by file rather than by the
     * selected index.
     */
    private void open(String name, String text) throws Exception {
        final File f = TestApp.write(name, text);
        window = TestApp.get().getWindow();
        TestApp.onEventThread(new Runnable() {
            public void run() {
                window.openFile(f);
                index = MainWindowTest.indexOf(window.editorTabs(), f);
                editor = window.editorTabs().getEditor(index);
            }
        });
    }

    /**
     * Runs the editor's action for key directly, with a null event.
     */
    private void act(ActionKey key) {
        editor.getAction(key).actionPerformed(null);
    }

    /**
     * Each character goes in as a KEY_TYPED event, so typing follows the editor's insert or
     * overwrite mode.
     */
    private void type(String text) {
        for (int i = 0; i < text.length(); i++) {
            editor.processComponentKeyEvent(new KeyEvent(editor, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, text.charAt(i)));
        }
    }

    /**
     * A newline goes between rows and not after the last, so a file ending in a newline reads back
     * with it.
     */
    private String text() {
        LineBuffer doc = editor.getLineBuffer();
        StringBuffer b = new StringBuffer();
        for (int r = 0; r < doc.getTokenCount(); r++) {
            b.append(doc.getChars(0, r, doc.getTokenStart(r))).append(r < doc.getTokenCount() - 1 ? "\n" : "");
        }
        return b.toString();
    }

    @Test
    public void movingSelectingDeletingAndOverwriting() throws Exception {
        open("Moves.txt", "one two three\nfour");
        TestApp.onEventThread(new Runnable() {
            public void run() {
                // The word move and the forward word delete leave "one three" with the caret on
                // its 't'. Overwrite then makes that 'X', giving "one Xhree".
                act(ActionKey.WORD_RIGHT);
                act(ActionKey.DELETE_WORD_FORWARD);
                act(ActionKey.TOGGLE_OVERWRITE);
                type("X");
                act(ActionKey.TOGGLE_OVERWRITE);
                act(ActionKey.MOVE_DOWN);
                act(ActionKey.LINE_START);
                // Backspace at the start of row 1 removes the newline and joins "four" onto row 0.
                act(ActionKey.BACKSPACE);
                assertEquals("one Xhreefour", text());
                act(ActionKey.SELECT_ALL);
                act(ActionKey.DELETE_SELECTION);
                // Deleting everything leaves one empty row, which text reads back as "".
                assertEquals("", text());
            }
        });
    }

    @Test
    public void theWordDeletesLeaveAFileThatCannotBeWritten() throws Exception {
        open("WordsReadOnly.txt", "one two");
        TestApp.onEventThread(new Runnable() {
            public void run() {
                // As EditorTabs marks a file that cannot be written.
                editor.getLineBuffer().setModifiable(false);
                act(ActionKey.DELETE_WORD_FORWARD);
                // The backward delete runs from the document end, so each direction starts next to
                // a word.
                act(ActionKey.DOCUMENT_END);
                act(ActionKey.DELETE_WORD_BACKWARD);
                assertEquals("one two", text());
            }
        });
    }

    @Test
    public void copyAndPasteThroughTheClipboard() throws Exception {
        open("Clip.txt", "abc\n");
        TestApp.onEventThread(new Runnable() {
            public void run() {
                // Two steps right from the start select "ab".
                act(ActionKey.SELECT_RIGHT);
                act(ActionKey.SELECT_RIGHT);
                act(ActionKey.COPY);
                act(ActionKey.DOCUMENT_END);
                // The document end is the empty row after "abc\n", so the paste fills that row.
                act(ActionKey.PASTE);
                assertEquals("abc\nab", text());
            }
        });
    }

    @Test
    public void undoAndRedoAreEnabledAsTheHistoryAllows() throws Exception {
        open("Undo.txt", "x");
        TestApp.onEventThread(new Runnable() {
            public void run() {
                // A newly opened file has no history to undo.
                assertFalse(editor.getAction(ActionKey.UNDO).isEnabled());
                // Typing at column 0 puts 'y' before 'x'. Undo removes it, and redo puts it back
                // until nothing is left to redo.
                type("y");
                assertTrue(editor.getAction(ActionKey.UNDO).isEnabled());
                act(ActionKey.UNDO);
                assertEquals("x", text());
                assertTrue(editor.getAction(ActionKey.REDO).isEnabled());
                act(ActionKey.REDO);
                assertEquals("yx", text());
                assertFalse(editor.getAction(ActionKey.REDO).isEnabled());
            }
        });
    }

    @Test
    public void commentAndIndentTheSelectedLines() throws Exception {
        open("Lines.txt", "a\nb\nc");
        TestApp.onEventThread(new Runnable() {
            public void run() {
                selectTwoRows();
                act(ActionKey.COMMENT);
                assertEquals("//a\n//b\nc", text());
                selectTwoRows();
                // Uncomment must strip the slashes again, as the indent result below has none.
                act(ActionKey.UNCOMMENT);
                selectTwoRows();
                act(ActionKey.INDENT);
                assertEquals("\ta\n\tb\nc", text());
            }
        });
    }

    /**
     * The selection ends at column 0 of row 2, so line actions touch only rows 0 and 1 and leave
     * "c" alone.
     */
    private void selectTwoRows() {
        act(ActionKey.DOCUMENT_START);
        act(ActionKey.SELECT_DOWN);
        act(ActionKey.SELECT_DOWN);
    }

    @Test
    public void savingAppliesTheFileOptions() throws Exception {
        // The File is kept here to read the saved bytes; open writes the same text again.
        final File f = TestApp.write("Options.txt", "a\t \n\t\nb");
        open("Options.txt", "a\t \n\t\nb");
        final Configuration conf = TestApp.get().getConfiguration();
        TestApp.onEventThread(new Runnable() {
            public void run() {
                conf.setValue("REMOVE_TRAILING_WHITESPACES_ON_SAVE", Boolean.TRUE);
                // Separator style 0 is the one that saves CR LF.
                conf.setValue("EDITOR_LINE_SEPARATOR_STYLE", Integer.valueOf(0));
                try {
                    window.saveEditor(index);
                } finally {
                    conf.setValue("REMOVE_TRAILING_WHITESPACES_ON_SAVE", Boolean.FALSE);
                    conf.setValue("EDITOR_LINE_SEPARATOR_STYLE", Integer.valueOf(1));
                }
            }
        });
        // "a\t " loses its trailing tab and space, while the row holding only a tab keeps it.
        assertEquals("a\r\n\t\r\nb", new String(Files.readAllBytes(f.toPath())));
    }

    @Test
    public void savedTabsBecomeSpacesToTheTabSizeNotTheIndentation() throws Exception {
        final File f = TestApp.write("Tabs.txt", "\tx");
        open("Tabs.txt", "\tx");
        final Configuration conf = TestApp.get().getConfiguration();
        TestApp.onEventThread(new Runnable() {
            public void run() {
                conf.setValue("CONVERT_TABS_TO_SPACES_ON_SAVE", Boolean.TRUE);
                // The indentation size is 2, yet the saved tab becomes four spaces, so the
                // conversion does not follow the indentation size.
                conf.setValue("EDITOR_INDENTATION_SIZE", Integer.valueOf(2));
                // Applied so the open editor takes the new values before the save, and applied
                // again after they are reset.
                window.editorTabs().applyConfiguration(conf);
                try {
                    window.saveEditor(index);
                } finally {
                    conf.setValue("CONVERT_TABS_TO_SPACES_ON_SAVE", Boolean.FALSE);
                    conf.setValue("EDITOR_INDENTATION_SIZE", Integer.valueOf(4));
                    window.editorTabs().applyConfiguration(conf);
                }
            }
        });
        assertEquals("    x", new String(Files.readAllBytes(f.toPath())));
    }

    @Test
    public void aFileChangedOnDiskIsReadAgainAndSavesAreKeptInTheHistory() throws Exception {
        File f = TestApp.write("Disk.txt", "old");
        open("Disk.txt", "old");
        // The new text gets a time of its own: written within the clock's tick, it could keep the old one.
        long before = f.lastModified();
        Files.write(f.toPath(), "new\ntext".getBytes());
        // Setting the time five seconds back gives the file a modification time that differs from
        // the one it had when opened.
        f.setLastModified(before - 5000);
        TestApp.get().getFileTree().flushPending();
        // Polls up to 50 times, 100 ms apart, for about five seconds in all. Each pass also drains
        // the event queue, until the editor shows the text from disk.
        for (int i = 0; i < 50 && !"new\ntext".equals(text()); i++) {
            Thread.sleep(100);
            TestApp.onEventThread(new Runnable() {
                public void run() {
                }
            });
        }
        assertEquals("new\ntext", text());
        TestApp.onEventThread(new Runnable() {
            public void run() {
                // The typed '!' changes the text, so the save writes content that differs from
                // what was read.
                type("!");
                window.saveEditor(index);
            }
        });
        // The text before the save and after it.
        assertEquals(2, TestApp.get().getHistory().getEntries(f.getPath()).length);
    }

    @Test
    public void aFileReadAgainUnderASelectionTakesItsNewText() throws Exception {
        final File f = TestApp.write("Selected.txt", "a\nb\nc");
        open("Selected.txt", "a\nb\nc");
        // The file is changed on disk first, and the reload is then asked for directly.
        Files.write(f.toPath(), "d".getBytes());
        TestApp.onEventThread(new Runnable() {
            public void run() {
                act(ActionKey.DOCUMENT_START);
                act(ActionKey.SELECT_DOWN);
                act(ActionKey.SELECT_DOWN);
                // The selection reaches row 2, which the one-row new text no longer has. The
                // reload must still replace the text.
                window.editorTabs().reload(new String[] { f.getPath() });
                assertEquals("d", text());
            }
        });
    }

    @Test
    public void anArchiveEntryIsReadAgainFromItsArchive() throws Exception {
        // The archive goes into the folder where TestApp writes its files, found through an empty
        // file written there.
        final File zip = new File(TestApp.write("Reread.txt", "").getParentFile(), "reread.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("Entry.java"));
        out.write("class Entry {}".getBytes());
        out.close();
        ((FileContainer) TestApp.get().getFileTree().find(zip.getParent())).reload(false);
        window = TestApp.get().getWindow();
        TestApp.onEventThread(new Runnable() {
            public void run() {
                // An entry inside the archive is opened as a path under the archive's own path.
                window.openFile(new File(zip, "Entry.java"));
                index = window.editorTabs().getSelectedIndex();
                editor = window.editorTabs().getEditor(index);
            }
        });
        // Posted with invokeLater so the test thread does not wait on the reload itself. If the
        // reload opens a modal box, the next round trip still completes and the loop below can
        // close it.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                window.editorTabs().reload(index);
            }
        });
        // Runs after the reload, or under the error box that it shows.
        TestApp.onEventThread(new Runnable() {
            public void run() {
            }
        });
        // Any JDialog still showing is taken as the reload's error box. It is closed first, so it
        // does not block later tests, and its text becomes the failure message.
        java.awt.Window[] windows = java.awt.Window.getWindows();
        for (int i = 0; i < windows.length; i++) {
            if (windows[i] instanceof JDialog && windows[i].isShowing()) {
                windows[i].dispose();
                fail(StartDialogs.text(windows[i]));
            }
        }
        assertEquals("class Entry {}", text());
    }

    @Test
    public void saveAsOfAFileThatCannotBeWrittenGoesOnEditingTheNewFile() throws Exception {
        // Not even root may write it, so it opens read-only.
        final File f = new File("/proc/sys/kernel/osrelease");
        // The folder the copy is saved into.
        final File dir = Files.createTempDirectory("saveas").toFile();
        // Expected content of the copy, trimmed of the trailing newline.
        final String release = new String(Files.readAllBytes(f.toPath())).trim();
        // Answers the save dialog from another thread while the event thread runs openFile and
        // saveEditor. Its name and folder fields are found by the text they start with.
        Thread presser = new Thread() {
            public void run() {
                try {
                    java.awt.Window w = StartDialogs.find(SaveAsDialog.class);
                    final javax.swing.text.JTextComponent name = field(w, "osrelease");
                    final javax.swing.text.JTextComponent folder = field(w, "/proc/sys/kernel/");
                    // The field texts are changed on the event thread, following Swing's
                    // single-thread rule.
                    TestApp.onEventThread(new Runnable() {
                        public void run() {
                            name.setText("Renamed.txt");
                            folder.setText(dir.getPath());
                        }
                    });
                    StartDialogs.press(w, "Save");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        presser.start();
        window = TestApp.get().getWindow();
        TestApp.onEventThread(new Runnable() {
            public void run() {
                window.openFile(f);
                index = MainWindowTest.indexOf(window.editorTabs(), f);
                editor = window.editorTabs().getEditor(index);
                window.saveEditor(index);
                // Typed after the save, '!' lands at the start of the text in the editor that is
                // now bound to Renamed.txt.
                type("!");
            }
        });
        File renamed = new File(dir, "Renamed.txt");
        assertEquals(release, new String(Files.readAllBytes(renamed.toPath())).trim());
        assertEquals(renamed, window.editorTabs().fileAt(index));
        // startsWith, because the editor text may hold more after the release string.
        assertTrue(text().startsWith("!" + release));
    }

    /**
     * Searches c's component tree depth first for the first text component whose text equals text,
     * and returns null if none matches.
     */
    private static javax.swing.text.JTextComponent field(java.awt.Container c, String text) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            java.awt.Component x = c.getComponent(i);
            if (x instanceof javax.swing.text.JTextComponent && text.equals(((javax.swing.text.JTextComponent) x).getText())) {
                return (javax.swing.text.JTextComponent) x;
            }
            javax.swing.text.JTextComponent y = x instanceof java.awt.Container ? field((java.awt.Container) x, text) : null;
            if (y != null) {
                return y;
            }
        }
        return null;
    }

    @Test
    public void theStatusBarFollowsTheCaretAndTheMode() throws Exception {
        open("Status.txt", "hello");
        TestApp.onEventThread(new Runnable() {
            public void run() {
                // The tab is selected so the status bar reports this editor.
                window.editorTabs().setSelectedIndex(index);
                act(ActionKey.LINE_END);
                act(ActionKey.TOGGLE_OVERWRITE);
                IndicatorBar bar = getIndicator();
                // After LINE_END on "hello" the caret is at column 5 counting from 0; the status
                // bar counts from 1.
                assertEquals("Line: 1, Column: 6", IndicatorBar.getIndicatorPanel(bar).getText());
                assertEquals("OVERWRITE", IndicatorBar.getModeLabel(bar).getText());
                // Overwrite is turned off again, leaving this editor in insert mode.
                act(ActionKey.TOGGLE_OVERWRITE);
            }
        });
    }

    /**
     * Looks only at the direct children of the content pane, and fails the test with a message if
     * no status panel is there.
     */
    private IndicatorBar getIndicator() {
        java.awt.Container c = window.getContentPane();
        for (int i = 0; i < c.getComponentCount(); i++) {
            if (c.getComponent(i) instanceof StatusPanel) {
                return ((StatusPanel) c.getComponent(i)).getIndicator();
            }
        }
        throw new AssertionError("no status bar");
    }
}
