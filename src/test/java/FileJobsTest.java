/*
 * Runs editor jobs in the shared main window that TestApp provides. These are the structure tree
 * over an open Java file, restoring and undoing versions through the change history's two dialogs,
 * and making an interface with the new component wizard. Each test writes its files through
 * TestApp, opens them on the event thread and inspects Swing components found by type. Dialogs are
 * opened with invokeLater so the test thread stays free to find them and press their buttons
 * through StartDialogs. An empty event-thread job follows each press so its work is done before
 * the asserts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The structure view, the change history's dialogs and the new component wizard in the running
 * main window, over files made for the test.
 */
public class FileJobsTest {
    /**
     * Collects every component of the type in depth-first order, also searching inside matches,
     * and returns the list passed in.
     */
    private static List components(Container c, Class type, List found) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            if (type.isInstance(c.getComponent(i)))
                found.add(c.getComponent(i));
            if (c.getComponent(i) instanceof Container)
                components((Container) c.getComponent(i), type, found);
        }
        return found;
    }

    /**
     * Returns the first match in that order. When there is none, get(0) throws
     * IndexOutOfBoundsException.
     */
    private static Component component(Container c, Class type) {
        return (Component) components(c, type, new ArrayList()).get(0);
    }

    /**
     * The second, empty job runs after whatever the first job queued, so events posted by the
     * first job have been handled when this returns.
     */
    private static void onEdt(Runnable job) throws Exception {
        TestApp.onEventThread(job);
        TestApp.onEventThread(new Runnable() {
            public void run() {
            }
        });
    }

    /**
     * Joins each visible row's display text with single spaces, top row first. Rows inside
     * collapsed nodes are left out.
     */
    private static String rows(JTree tree) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < tree.getRowCount(); i++)
            out.append(tree.convertValueToText(tree.getPathForRow(i).getLastPathComponent(), false, false, false, i, false)).append(' ');
        return out.toString().trim();
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /**
     * Returns a row's text from column 0 up to getTokenStart(row).
     */
    private static String line(CodeEditor editor, int row) {
        return new String(editor.getLineBuffer().getChars(0, row, editor.getLineBuffer().getTokenStart(row)));
    }

    @Test
    public void structureViewShowsTheEditorsDeclarationsAndFollowsItsEdits() throws Exception {
        final File f = TestApp.write("Outline.java", "class Outline {\n  int a;\n  void run(String s) {}\n}\n");
        final AppContext window = TestApp.get().getWindow();
        onEdt(new Runnable() {
            public void run() {
                window.openFile(f);
                ((ToolBarButtonGroup) component(window.getContentPane(), ToolBarButtonGroup.class)).selectByName("Structure");
            }
        });
        final JTree tree = FileTreePanel.getTree((FileTreePanel) component(window.getContentPane(), FileTreePanel.class));
        final CodeEditor editor = window.editorTabs().getEditor(window.editorTabs().getSelectedIndex());
        // The rows are the file, the class, then its members in source order, with method run
        // shown by its parameter type.
        assertEquals("Outline.java Outline a run(String)", rows(tree));
        onEdt(new Runnable() {
            public void run() {
                // Row 3 is run(String). Selecting it puts the caret on its line, row 2, at column
                // 7, where run starts after two blanks and "void ".
                tree.setSelectionRow(3);
            }
        });
        assertEquals(2, editor.getCaretRow());
        assertEquals(7, editor.getCaretColumn());
        onEdt(new Runnable() {
            public void run() {
                try {
                    // A new line inserted at row 1 puts field b before field a.
                    editor.getLineBuffer().insert(0, 1, new StringReader("  int b;\n"), editor);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        // One second for the structure view to follow the edit, then an empty job for any tree
        // update it queued.
        Thread.sleep(1000);
        onEdt(new Runnable() {
            public void run() {
            }
        });
        assertEquals("Outline.java Outline b a run(String)", rows(tree));
    }

    @Test
    public void fileHistoryRestoresAVersionAndUndoLastRefactoringUndoesIt() throws Exception {
        final File f = TestApp.write("History.txt", "one");
        final AppContext window = TestApp.get().getWindow();
        onEdt(new Runnable() {
            public void run() {
                window.openFile(f);
                EditorTabs editors = window.editorTabs();
                CodeEditor editor = editors.getEditor(editors.getSelectedIndex());
                // Each insert at row 0, column 0 puts its text before the line. After the two
                // saves the file reads "three two one", over the earlier "two one" and "one".
                editor.getLineBuffer().insertText(0, 0, "two ".toCharArray(), editor);
                window.saveEditor(editors.getSelectedIndex());
                editor.getLineBuffer().insertText(0, 0, "three ".toCharArray(), editor);
                window.saveEditor(editors.getSelectedIndex());
            }
        });
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Queued without waiting, so the test thread can go on to find the dialog and
                // press its buttons.
                new FileHistoryDialog(window).showHistory();
            }
        });
        final Window dialog = StartDialogs.find(FileHistoryDialog.class);
        // The entry at index 1 is the one whose restore gives "two one", the text after the first
        // save.
        onEdt(new Runnable() {
            public void run() {
                ((JList) component(dialog, StringListView.class)).setSelectedIndex(1);
            }
        });
        StartDialogs.press(dialog, "Restore");
        // The empty job lets the restore finish before the dialog is closed.
        onEdt(new Runnable() {
            public void run() {
            }
        });
        StartDialogs.press(dialog, "Close");
        assertEquals("two one", read(f));
        EditorTabs editors = window.editorTabs();
        // The open editor shows the restored text as well as the file on disk.
        assertEquals("two one", line(editors.getEditor(editors.getSelectedIndex()), 0));

        // A refactoring changed the file; undoing it puts back the version before it.
        ChangeHistory history = TestApp.get().getHistory();
        // The file's text is replaced on disk, and a Rename entry is recorded for it, as a
        // refactoring would leave it.
        TestApp.write("History.txt", "renamed");
        history.record(3, "Rename", new String[] { f.getPath() });
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                AppContext.getActionManager(window).getAction("undoLastRefactoring").actionPerformed(null);
            }
        });
        Window global = StartDialogs.find(HistoryDialog.class);
        // Undo in the history dialog puts back the text from before the Rename, the version
        // restored above.
        StartDialogs.press(global, "Undo");
        onEdt(new Runnable() {
            public void run() {
            }
        });
        StartDialogs.press(global, "Close");
        assertEquals("two one", read(f));
        assertEquals("two one", line(editors.getEditor(editors.getSelectedIndex()), 0));
    }

    @Test
    public void undoingTheFirstSaveOfAFilePutsBackItsTextBeforeIt() throws Exception {
        final File f = TestApp.write("FirstSave.txt", "old");
        final AppContext window = TestApp.get().getWindow();
        onEdt(new Runnable() {
            public void run() {
                window.openFile(f);
                EditorTabs editors = window.editorTabs();
                CodeEditor editor = editors.getEditor(editors.getSelectedIndex());
                editor.getLineBuffer().insertText(0, 0, "new ".toCharArray(), editor);
                window.saveEditor(editors.getSelectedIndex());
            }
        });
        // The last history entry of the file is taken as the save just made, and its entryId
        // preselects it in the dialog.
        HistoryEntry[] versions = TestApp.get().getHistory().getEntries(f.getPath());
        final int save = versions[versions.length - 1].entryId;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new HistoryDialog(window).showWithSelection(new int[] { save });
            }
        });
        Window global = StartDialogs.find(HistoryDialog.class);
        StartDialogs.press(global, "Undo");
        onEdt(new Runnable() {
            public void run() {
            }
        });
        StartDialogs.press(global, "Close");
        // Undoing the file's first save brings back the text it had before being opened, on disk
        // and in the editor.
        assertEquals("old", read(f));
        EditorTabs editors = window.editorTabs();
        assertEquals("old", line(editors.getEditor(editors.getSelectedIndex()), 0));
    }

    @Test
    public void newClassFromTheWizardGoesIntoItsPackageAndOpens() throws Exception {
        // An empty file x is written only to get TestApp's folder from its parent. That folder's
        // node is then looked up in the file tree.
        final File dir = TestApp.write("x", "").getParentFile();
        final AppContext window = TestApp.get().getWindow();
        final FileContainer folder = (FileContainer) TestApp.get().getFileTree().find(dir.getPath());
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new NewComponentDialog(window, folder).showCentered(window);
            }
        });
        final Window wizard = StartDialogs.find(NewComponentDialog.class);
        // Index 3 of the wizard's first list is the kind that produces the interface checked
        // below.
        onEdt(new Runnable() {
            public void run() {
                ((JList) component(wizard, JList.class)).setSelectedIndex(3);
            }
        });
        StartDialogs.press(wizard, "Next >");
        onEdt(new Runnable() {
            public void run() {
                // The first text field takes the name and the second the package, as the file
                // p/q/Hello.java shows.
                List fields = components(wizard, JTextField.class, new ArrayList());
                ((JTextField) fields.get(0)).setText("Hello");
                ((JTextField) fields.get(1)).setText("p.q");
            }
        });
        StartDialogs.press(wizard, "Finish");
        onEdt(new Runnable() {
            public void run() {
            }
        });
        // Package p.q becomes the folders p/q below the chosen folder.
        File made = new File(dir, "p/q/Hello.java");
        assertEquals("package p.q;\n\npublic interface Hello {\n}\n", read(made));
        EditorTabs editors = window.editorTabs();
        // Finish opens the new file in the selected tab and hides the wizard.
        assertEquals(made.getPath(), editors.fileAt(editors.getSelectedIndex()).getPath());
        assertTrue(!wizard.isVisible());
    }
}
