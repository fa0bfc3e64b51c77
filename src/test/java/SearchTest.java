/*
 * Starts its own BuildConfig with user.home pointed at a fresh temporary directory and creates a
 * project over that directory. Each test writes files there, drives menu items through click,
 * finds dialog controls by type and label with find, and reads the results back from editor state
 * or from disk. Most UI steps run on the event thread through onEdt with a Step, which rethrows
 * checked exceptions unchecked so that they fail the test. Steps that open a dialog that would
 * block are posted with invokeLater instead, so the test thread can find that dialog with window.
 * The last tests call SearchQuery, LineBuffer and the replace manager directly without going
 * through the UI.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Search and Goto menus' jobs in the running program, driven through their menu items and
 * dialogs.
 */
public class SearchTest {
    /**
     * The running application, built once in start and shared by every test.
     */
    private static BuildConfig app;
    /**
     * A temporary directory that serves as the user's home, the project folder and the place where
     * every test file is written.
     */
    private static File dir;

    @BeforeClass
    public static void start() throws Exception {
        dir = Files.createTempDirectory("search").toFile();
        // Set before the application is built, so anything it reads from user.home while starting
        // points into the temporary directory.
        System.setProperty("user.home", dir.getPath());
        OptionSet options = new OptionSet();
        // An option set with an empty item list, given to the application at start.
        options.items = new Vector();
        StartDialogs.acceptAtStart();
        app = new BuildConfig(options);
        // Search and replace in project act in a project: the folder's sources are one.
        SwingUtilities.invokeAndWait(() -> new ProjectChooser(app.getWindow()).create(0, "Searched", dir.getPath()));
    }

    private static File write(String name, String text) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f;
    }

    private static CodeEditor open(File f) throws Exception {
        return app.getWindow().editorTabs().open(f);
    }

    private static void click(String menu, String item) {
        JMenuBar bar = app.getWindow().getJMenuBar();
        for (int i = 0; i < bar.getMenuCount(); i++) {
            JMenu m = bar.getMenu(i);
            // The menu's text is part of the loop condition, so the items of other menus are never
            // looked at; null entries, which are not menu items, are skipped.
            for (int j = 0; m.getText().equals(menu) && j < m.getItemCount(); j++) {
                if (m.getItem(j) != null && item.equals(m.getItem(j).getText())) {
                    m.getItem(j).doClick(0);
                    return;
                }
            }
        }
        // Reached only when no item matched; the message names the menu path that was looked for.
        throw new AssertionError(menu + " > " + item);
    }

    /** The n-th component of the type below root, whose text is the given one unless that is null. */
    private static Component find(Container root, Class type, String text, int[] n) {
        for (int i = 0; i < root.getComponentCount(); i++) {
            Component c = root.getComponent(i);
            // Text is taken only from buttons and labels; any other component gets null and can
            // therefore match only when no text is asked for.
            String t = c instanceof AbstractButton ? ((AbstractButton) c).getText() : c instanceof JLabel ? ((JLabel) c).getText() : null;
            // n[0] is one counter shared by the whole recursion and compared before it is
            // decremented: with n = 1, the first match turns it from 1 to 0, and the second match
            // returns.
            if (type.isInstance(c) && (text == null || text.equals(t)) && n[0]-- == 0) {
                return c;
            }
            // c is reused for the recursive result, so a match found below this child is returned
            // at once.
            if (c instanceof Container && (c = find((Container) c, type, text, n)) != null) {
                return c;
            }
        }
        return null;
    }

    private static Component find(Container root, Class type, String text) {
        // A counter of 0 returns the first match.
        return find(root, type, text, new int[1]);
    }

    /**
     * As used below, index 0 is the find field, 1 the replacement field and 2 the folder field.
     */
    private static JTextField field(Container root, int n) {
        return (JTextField) find(root, JTextField.class, null, new int[] {n});
    }

    /** The showing window of the type, once it is there. */
    private static Window window(Class type) throws Exception {
        // Up to 100 polls at 50 ms; a window matches when it is of the type itself or contains a
        // component of it, as with a dialog that holds a JOptionPane.
        for (int i = 0; i < 100; i++) {
            Window[] all = Window.getWindows();
            for (int j = 0; j < all.length; j++) {
                if (all[j].isShowing() && (type.isInstance(all[j]) || find(all[j], type, null) != null)) {
                    return all[j];
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getName());
    }

    /** Fills in the find field and sets the three options. */
    private static void query(FindReplaceDialog d, String text, boolean caseSensitive, boolean wholeWord, boolean regex) {
        // setSelected changes the checkboxes' state without firing action events, so only the
        // state that the dialog reads on Find is set.
        field(d, 0).setText(text);
        ((AbstractButton) find(d, AbstractButton.class, "Case sensitive")).setSelected(caseSensitive);
        ((AbstractButton) find(d, AbstractButton.class, "Whole words")).setSelected(wholeWord);
        ((AbstractButton) find(d, AbstractButton.class, "Regular expression")).setSelected(regex);
    }

    private static String selection(CodeEditor e) {
        // The row and start column of the selection, then its end column, for example "1:14-18";
        // the row where it ends is not shown.
        return e.isSelecting() ? e.getSelectionStartRow() + ":" + e.getSelectionStartColumn() + "-" + e.getSelectionEndColumn() : "none";
    }

    private static String text(CodeEditor e) {
        StringBuffer s = new StringBuffer();
        // One line per row, each followed by a newline, so the result ends in a newline even when
        // the file does not: "a1 b2\na3" reads back as "a1 b2\na3\n".
        for (int row = 0; row < e.getLineBuffer().getTokenCount(); row++) {
            s.append(SearchQuery.lineOf(e.getLineBuffer(), row)).append('\n');
        }
        return s.toString();
    }

    private static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /**
     * Lets a step throw checked exceptions while it runs as a Runnable on the event thread.
     */
    private abstract static class Step implements Runnable {
        public void run() {
            try {
                step();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        abstract void step() throws Exception;
    }

    @Test
    public void findWholeWordsThenNextAndPrevious() throws Exception {
        final File f = write("Find.java", "int count;\nint counter = count + 1;\ncount++;\n");
        final String[] seen = new String[4];
        onEdt(new Step() {
            void step() throws Exception {
                CodeEditor editor = open(f);
                click("Search", "Find...");
                FindReplaceDialog d = (FindReplaceDialog) window(FindReplaceDialog.class);
                // A case-insensitive whole-word search for "COUNT": it finds count at 0:4-8, skips
                // "counter", finds 1:14-18 and then 2:0-4, and Find previous steps back to
                // 1:14-18.
                query(d, "COUNT", false, true, false);
                ((AbstractButton) find(d, AbstractButton.class, "Find")).doClick(0);
                seen[0] = selection(editor);
                click("Search", "Find next");
                seen[1] = selection(editor);
                click("Search", "Find next");
                seen[2] = selection(editor);
                click("Search", "Find previous");
                seen[3] = selection(editor);
                d.dispose();
            }
        });
        assertEquals("0:4-8", seen[0]);
        assertEquals("1:14-18", seen[1]);
        assertEquals("2:0-4", seen[2]);
        assertEquals("1:14-18", seen[3]);
    }

    @Test
    public void aSearchThatFindsNothingSaysSoAndLeavesTheCaret() throws Exception {
        final File f = write("Nothing.java", "class Nothing {}\n");
        final String[] seen = new String[2];
        onEdt(new Step() {
            void step() throws Exception {
                CodeEditor editor = open(f);
                // Column 3, row 0; a search that fails must leave the caret there and select
                // nothing.
                editor.setCaretPosition(3, 0);
                click("Search", "Find...");
                FindReplaceDialog d = (FindReplaceDialog) window(FindReplaceDialog.class);
                // A case-sensitive regex asking for a digit after "Nothing", which the file does
                // not contain.
                query(d, "Nothing\\d", true, false, true);
                ((AbstractButton) find(d, AbstractButton.class, "Find")).doClick(0);
                // Looked up by its exact text, so the label must read as shown for the test to
                // pass.
                seen[0] = ((JLabel) find(d, JLabel.class, "\"Nothing\\d\" not found")).getText();
                seen[1] = selection(editor) + " " + editor.getCaretColumn();
                d.dispose();
            }
        });
        assertNotNull(seen[0]);
        assertEquals("none 3", seen[1]);
    }

    @Test
    public void replaceAndReplaceAllWithRegularExpressionGroupsUndoAsOneStep() throws Exception {
        // The last line has no newline, which text adds back when reading.
        final File f = write("Replace.java", "a1 b2\na3");
        final String[] seen = new String[3];
        onEdt(new Step() {
            void step() throws Exception {
                CodeEditor editor = open(f);
                click("Search", "Replace...");
                FindReplaceDialog d = (FindReplaceDialog) window(FindReplaceDialog.class);
                // Two groups that Replace swaps through "$2$1", turning "a1" into "1a".
                query(d, "([ab])(\\d)", true, false, true);
                field(d, 1).setText("$2$1");
                ((AbstractButton) find(d, AbstractButton.class, "Find")).doClick(0);
                ((AbstractButton) find(d, AbstractButton.class, "Replace")).doClick(0);
                seen[0] = text(editor) + selection(editor);
                ((AbstractButton) find(d, AbstractButton.class, "Replace all")).doClick(0);
                seen[1] = text(editor);
                editor.getAction(ActionKey.UNDO).actionPerformed(null);
                seen[2] = text(editor);
                d.dispose();
            }
        });
        assertEquals("1a b2\na3\n0:3-4", seen[0]);
        assertEquals("1a 2b\n3a\n", seen[1]);
        assertEquals("1a b2\na3\n", seen[2]);
    }

    @Test
    public void gotoLineAndBackToThePreviousCaretPosition() throws Exception {
        StringBuffer lines = new StringBuffer();
        for (int i = 1; i <= 80; i++) {
            lines.append("line ").append(i).append('\n');
        }
        // Line 70 lies below the editor's view, which must scroll to it.
        final File f = write("Lines.java", lines.toString());
        final CodeEditor[] editor = new CodeEditor[1];
        onEdt(new Step() {
            void step() throws Exception {
                editor[0] = open(f);
                // Column 1, row 0: the position that Previous caret position should return to,
                // read as "0:1".
                editor[0].setCaretPosition(1, 0);
            }
        });
        // Posted, because the Line question runs its own event loop and would keep onEdt from
        // returning.
        SwingUtilities.invokeLater(new Step() {
            void step() {
                click("Goto", "Line...");
            }
        });
        final Window ask = window(JOptionPane.class);
        final String[] seen = new String[3];
        onEdt(new Step() {
            void step() {
                // Lines are entered counting from 1: "70" is expected to put the caret at row 69,
                // column 0.
                field(ask, 0).setText("70");
                ((AbstractButton) find(ask, AbstractButton.class, "OK")).doClick(0);
            }
        });
        // The caret moves once the question's own event loop has ended.
        for (int i = 0; i < 100 && editor[0].getCaretRow() != 69; i++) {
            Thread.sleep(50);
        }
        onEdt(new Step() {
            void step() {
                seen[0] = editor[0].getCaretRow() + ":" + editor[0].getCaretColumn();
                click("Goto", "Previous caret position");
                seen[1] = editor[0].getCaretRow() + ":" + editor[0].getCaretColumn();
                click("Goto", "Next caret position");
                seen[2] = editor[0].getCaretRow() + ":" + editor[0].getCaretColumn();
            }
        });
        assertEquals("69:0", seen[0]);
        assertEquals("0:1", seen[1]);
        assertEquals("69:0", seen[2]);
    }

    @Test
    public void searchAndReplaceInAFolderReachOpenEditorsAndFilesOnDisk() throws Exception {
        final File folder = new File(dir, "project");
        final File open = write("project/Open.java", "class Open { Old o; }\n");
        // Disk.java has CRLF line ends and two matches, Open.java one match, and notes.txt also
        // holds "Old"; the expected summary counts 3 matches in 2 files.
        final File disk = write("project/sub/Disk.java", "class Disk {\r\n  Old a; Old b;\r\n}\r\n");
        write("project/notes.txt", "Old");
        final String[] seen = new String[2];
        final CodeEditor[] editor = new CodeEditor[1];
        final FindReplaceDialog[] d = new FindReplaceDialog[1];
        onEdt(new Step() {
            void step() throws Exception {
                editor[0] = open(open);
                click("Search", "Replace in project...");
                d[0] = (FindReplaceDialog) window(FindReplaceDialog.class);
                query(d[0], "Old", true, true, false);
                field(d[0], 1).setText("New");
                field(d[0], 2).setText(folder.getPath());
            }
        });
        // Posted, because Replace shows the preview dialog, which this thread then finds with
        // window.
        SwingUtilities.invokeLater(new Step() {
            void step() {
                ((AbstractButton) find(d[0], AbstractButton.class, "Replace")).doClick(0);
            }
        });
        // The preview lists the two files to change; Finish replaces.
        final Window ask = window(ChoiceDialog.class);
        final Object[] shownBy = new Object[2];
        onEdt(new Step() {
            void step() {
                // The summary label of the search panel plus the number of files listed in the
                // preview.
                seen[0] = ((JLabel) find(app.getWindow().getSearchPanel(), JLabel.class, null)).getText()
                    + " in " + ((javax.swing.JList) find(ask, javax.swing.JList.class, null)).getModel().getSize() + " files";
                // A copy of the dialog manager's list is taken while the preview shows and again
                // after Finish, to compare the two below.
                shownBy[0] = app.getWindow().getDialogManager().clone();
                ((AbstractButton) find(ask, AbstractButton.class, "Finish")).doClick(0);
            }
        });
        onEdt(new Step() {
            void step() {
                // The open file is changed only in its editor: its text gains a trailing empty
                // row, and on disk it still reads "Old".
                seen[1] = text(editor[0]);
                shownBy[1] = app.getWindow().getDialogManager().clone();
                d[0].dispose();
            }
        });
        // The preview shows through the dialog manager, which lets it go when it closes.
        assertEquals(java.util.Arrays.asList(ask), shownBy[0]);
        assertEquals(new Vector(), shownBy[1]);
        assertEquals("\"Old\" to replace with \"New\": 3 matches in 2 files", seen[0]);
        assertEquals("class Open { New o; }\n\n", seen[1]);
        // The file that is not open is written on disk with its CRLF line ends kept.
        assertEquals("class Disk {\r\n  New a; New b;\r\n}\r\n", new String(Files.readAllBytes(disk.toPath())));
        assertEquals("class Open { Old o; }\n", new String(Files.readAllBytes(open.toPath())));
    }

    /** A file that is not open is read and written in the project's encoding. */
    @Test
    public void replaceInProjectOfMatchesInOneFileAsksNothing() throws Exception {
        final File folder = new File(dir, "single");
        final File disk = write("single/One.java", "");
        // The file is written as windows-1252 bytes, so its non-ASCII character is one byte that
        // would not decode as UTF-8.
        Files.write(disk.toPath(), "class One { Old a; Old b; } // M\u00fcnchen\n".getBytes("windows-1252"));
        onEdt(new Step() {
            void step() throws Exception {
                // A copy of the project settings with the encoding changed, applied in place of
                // the current project.
                AntTaskEntry changed = (AntTaskEntry) app.getClasspathManager().getConfig().clone();
                changed.fileEncoding = "windows-1252";
                app.getWindow().getProjectManager().replaceProject(changed);
                click("Search", "Replace in project...");
                final FindReplaceDialog d = (FindReplaceDialog) window(FindReplaceDialog.class);
                query(d, "Old", true, true, false);
                field(d, 1).setText("New");
                field(d, 2).setText(folder.getPath());
                // A preview would be modal and keep the file as it is.
                SwingUtilities.invokeLater(new Step() {
                    void step() {
                        ((AbstractButton) find(d, AbstractButton.class, "Replace")).doClick(0);
                        d.dispose();
                    }
                });
            }
        });
        // Polls up to 5 seconds; "Old" is ASCII, so decoding with the default charset is enough
        // for this check.
        for (int i = 0; i < 50 && new String(Files.readAllBytes(disk.toPath())).contains("Old"); i++) {
            Thread.sleep(100);
        }
        // Decoded as windows-1252, so the non-ASCII character must have come through the read and
        // the write unchanged.
        assertEquals("class One { New a; New b; } // M\u00fcnchen\n", new String(Files.readAllBytes(disk.toPath()), "windows-1252"));
    }

    /** A link inside the folder back to it is not searched again. */
    @Test
    public void aSearchInAFolderFollowsNoLinkBackToIt() throws Exception {
        final File folder = new File(dir, "looped");
        write("looped/Loop.java", "class Loop { Old o; }\n");
        // A symbolic link inside the folder that points back at the folder itself, forming a loop.
        Files.createSymbolicLink(new File(folder, "back").toPath(), folder.toPath());
        final int[] found = new int[1];
        onEdt(new Step() {
            void step() throws Exception {
                // One "Old" in Loop.java gives a size of 1; a walk through the link would report
                // it again.
                found[0] = app.getWindow().getReplaceManager().search(folder, "*.java", new SearchQuery("Old", true, true, false), null).size();
            }
        });
        assertEquals(1, found[0]);
    }

    @Test
    public void queriesMatchWholeWordsAndWrapRoundTheFile() throws Exception {
        // Case-insensitive, whole words only, no regex.
        SearchQuery q = new SearchQuery("ab", false, true, false);
        // In "xab", "abx" and "_ab" the letters touch another word character, underscore included,
        // so there is no match and the result is null.
        assertNull(q.find("xab abx _ab", 0));
        // "AB" at offset 4 matches because case is ignored; index 0 of the result is the start
        // offset.
        assertEquals(4, q.find("xab AB", 0)[0]);
        // Searching back from offset 3 in "ab ab" does not take the match that starts at 3 and
        // returns the one at 0.
        assertEquals(0, q.findLast("ab ab", 3)[0]);
        // Rows "ab", "x" and "ab x"; the arguments are row, column and a flag that the results
        // show to be the direction.
        LineBuffer doc = new LineBuffer(new java.io.StringReader("ab\nx\nab x"), true, 64);
        // Forward from row 2, column 1: the "ab" on that row starts before the column, so the
        // search wraps to 0:0.
        int[] m = q.find(doc, 2, 1, true);
        assertEquals("0:0", m[0] + ":" + m[1]);
        // Backward from 0:0 there is nothing earlier, so the search wraps to the last match at
        // 2:0.
        m = q.find(doc, 0, 0, false);
        assertEquals("2:0", m[0] + ":" + m[1]);
        // "a*" can match the empty string, yet on "bbb" no match is reported.
        assertFalse(new SearchQuery("a*", true, false, true).find("bbb", 0) != null);
    }
}
