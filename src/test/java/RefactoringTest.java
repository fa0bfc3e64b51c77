/*
 * Each test writes its own sources under a "refactor" folder in the user's home directory, opens
 * one file alone in the editor with the caret on a name, and posts a Refactor action. answer then
 * handles the name question, StartDialogs presses Finish in the preview wizard, and awaitText
 * polls the files on disk until their text is exact. Actions that open a dialog are posted with
 * invokeLater, so this thread can look for the dialog and press its buttons, while undo goes
 * through the global history dialog. Each test uses its own subfolder (r, t, m, o, f, s, k and l),
 * so files from one test do not change another's results.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The Refactor menu's rename, move and organize imports on files made for the test, from the
 * menu's action through the preview to the files, and undone from the global history.
 */
public class RefactoringTest {
    /**
     * Set by run, or directly by a test, before any action is looked up on it.
     */
    private AppContext window;

    private File write(String name, String text) throws Exception {
        TestApp.get();
        // The path is built from user.home as it stands when the method runs, under "refactor".
        File f = new File(System.getProperty("user.home"), "refactor/" + name);
        f.getParentFile().mkdirs();
        FileWriter out = new FileWriter(f);
        out.write(text);
        out.close();
        return f;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /** Opens the file alone in the window with the caret at the row and column, then runs the action. */
    private void run(final File file, final int row, final int column, final String action) throws Exception {
        window = TestApp.get().getWindow();
        TestApp.onEventThread(new Runnable() {
            public void run() {
                // Every tab is closed first, so the opened file's editor is the only one and is
                // the selected tab read on the next line.
                while (window.editorTabs().getTabCount() > 0) {
                    window.editorTabs().close(0);
                }
                window.openFile(file);
                // The column comes before the row, both counted from 0: run(use, 3, 3) puts the
                // caret in "Shape" on the line "  Shape s = new Shape();".
                window.editorTabs().getEditor(window.editorTabs().getSelectedIndex()).setCaretPosition(column, row);
            }
        });
        // Not waited for: the action's name question would otherwise keep the event thread busy
        // until answer presses OK.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                AppContext.getActionManager(window).getAction(action).actionPerformed(null);
            }
        });
    }

    /** Waits for a question or message box; answers with the text when it asks for one, then presses OK. */
    private static String answer(final String text) throws Exception {
        // Polls up to 600 times at 50 ms for a showing JDialog that holds a JOptionPane; when
        // several are showing, the last one in the window list is kept.
        JDialog box = null;
        for (int i = 0; i < 600 && box == null; i++) {
            Window[] windows = Window.getWindows();
            for (int j = 0; j < windows.length; j++) {
                if (windows[j] instanceof JDialog && windows[j].isShowing() && find((Container) windows[j], JOptionPane.class) != null) {
                    box = (JDialog) windows[j];
                }
            }
            Thread.sleep(50);
        }
        final JOptionPane pane = (JOptionPane) find(box, JOptionPane.class);
        // Null for a plain message box, so the text is only typed when the box asks for input;
        // answer(null) simply confirms a message.
        final JTextField field = (JTextField) find(box, JTextField.class);
        // Read before OK is pressed, so the question or error text can be returned, for example
        // "New name of class Shape:".
        String message = String.valueOf(pane.getMessage());
        TestApp.onEventThread(new Runnable() {
            public void run() {
                if (field != null) {
                    field.setText(text);
                }
            }
        });
        StartDialogs.press(box, "OK");
        // Waits up to 10 seconds for the box to close, so a following answer call does not pick up
        // the same box again.
        for (int i = 0; i < 200 && box.isShowing(); i++) {
            Thread.sleep(50);
        }
        return message;
    }

    /**
     * Depth-first in component order; a container is checked before its children, and the first
     * match is returned, or null when none is found.
     */
    private static Component find(Container c, Class type) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            Component child = c.getComponent(i);
            if (type.isInstance(child)) {
                return child;
            }
            Component inner = child instanceof Container ? find((Container) child, type) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    private static void awaitText(File f, String text) throws Exception {
        // Polls up to 30 seconds until the file exists with exactly the text; "(no file)" in the
        // failure message tells a missing file apart from wrong content.
        for (int i = 0; i < 300 && !(f.exists() && read(f).equals(text)); i++) {
            Thread.sleep(100);
        }
        assertEquals(text, f.exists() ? read(f) : "(no file)");
    }

    private void undo() throws Exception {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                AppContext.getActionManager(window).getAction("undoLastRefactoring").actionPerformed(null);
            }
        });
        Window history = StartDialogs.find(HistoryDialog.class);
        StartDialogs.press(history, "Undo");
        // An empty task run through onEventThread, so events queued before it, such as the
        // handling of the pressed Undo, are processed before Close is pressed.
        TestApp.onEventThread(new Runnable() {
            public void run() {
            }
        });
        StartDialogs.press(history, "Close");
    }

    @Test
    public void renameClassChangesItsUsesAndItsFileAndIsUndone() throws Exception {
        File shape = write("r/Shape.java", "package r;\n\npublic class Shape {\n  int size;\n}\n");
        File use = write("r/Use.java", "package r;\n\nclass Use {\n  Shape s = new Shape();\n}\n");
        run(use, 3, 3, "renameIdentifier");
        assertEquals("New name of class Shape:", answer("Figure"));
        // The name answer is followed by a preview wizard, which changes the files only on Finish.
        StartDialogs.press(StartDialogs.find(WizardDialog.class), "Finish");
        File figure = new File(shape.getParentFile(), "Figure.java");
        awaitText(figure, "package r;\n\npublic class Figure {\n  int size;\n}\n");
        awaitText(use, "package r;\n\nclass Use {\n  Figure s = new Figure();\n}\n");
        // The public class's file is renamed with it, so Shape.java must be gone.
        assertFalse(shape.exists());
        undo();
        awaitText(shape, "package r;\n\npublic class Shape {\n  int size;\n}\n");
        awaitText(use, "package r;\n\nclass Use {\n  Shape s = new Shape();\n}\n");
        assertFalse(figure.exists());
    }

    @Test
    public void renameToANameTakenIsRefused() throws Exception {
        String text = "package t;\n\nclass Box {\n  int width;\n  int height;\n  int area() {\n    return width * height;\n  }\n}\n";
        File box = write("t/Box.java", text);
        // Row 3, column 7 lies in "width" on the line "  int width;".
        run(box, 3, 7, "renameIdentifier");
        assertEquals("New name of field width:", answer("height"));
        // The refusal comes as a second box; height is on row 4, column 6 counted from 0, shown
        // one-based as "Box.java:5:7".
        String message = answer(null);
        assertTrue(message, message.contains("Box.java:5:7\n    There already is a field with that name."));
        // Refusing leaves the file untouched.
        assertEquals(text, read(box));
    }

    @Test
    public void moveClassChangesItsPackageAndItsUsers() throws Exception {
        File item = write("m/a/Item.java", "package m.a;\n\npublic class Item {\n}\n");
        File shop = write("m/a/Shop.java", "package m.a;\n\nclass Shop {\n  Item item;\n}\n");
        // "public class " is 13 characters long, so column 14 lies inside "Item".
        run(item, 2, 14, "moveClasses");
        answer("m.b");
        StartDialogs.press(StartDialogs.find(WizardDialog.class), "Finish");
        File moved = new File(item.getParentFile().getParentFile(), "b/Item.java");
        awaitText(moved, "package m.b;\n\npublic class Item {\n}\n");
        // Shop stays in m.a and gets a wildcard import of the new package.
        awaitText(shop, "package m.a;\nimport m.b.*;\n\nclass Shop {\n  Item item;\n}\n");
        assertFalse(item.exists());
    }

    @Test
    public void organizeImportsKeepsTheUsedAndAddsTheMissing() throws Exception {
        File lists = write("o/Lists.java", "package o;\n\nimport java.io.File;\nimport java.util.List;\n\nclass Lists {\n  List l;\n  ArrayList a;\n}\n");
        // Row 6, column 3 is inside "List" on "  List l;"; the expected text drops the unused
        // java.io.File and adds java.util.ArrayList before java.util.List.
        run(lists, 6, 3, "organizeImports");
        awaitText(lists, "package o;\n\nimport java.util.ArrayList;\nimport java.util.List;\n\nclass Lists {\n  List l;\n  ArrayList a;\n}\n");
    }

    @Test
    public void renameAJavaFileInTheFileTreeRenamesItsClass() throws Exception {
        File lamp = write("f/Lamp.java", "package f;\n\npublic class Lamp {\n  Lamp next;\n}\n");
        window = TestApp.get().getWindow();
        final FileTree tree = ((FileBrowser) find(window.getContentPane(), FileBrowser.class)).getTree();
        TestApp.onEventThread(new Runnable() {
            public void run() {
                // Refreshes the file tree so it lists the newly written file; the fixed one-second
                // sleep that follows gives the refresh time to finish.
                AppContext.getActionManager(window).getAction("updateFilesystem").actionPerformed(null);
            }
        });
        Thread.sleep(1000);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // From row 1 the walk goes down through the children named refactor, f and
                // Lamp.java; a name that is not found leaves the path at its parent.
                tree.expandRow(1);
                javax.swing.tree.TreePath p = tree.getPathForRow(1);
                String[] names = {"refactor", "f", "Lamp.java"};
                for (int i = 0; i < names.length; i++) {
                    Object node = p.getLastPathComponent();
                    for (int j = 0; j < tree.getModel().getChildCount(node); j++) {
                        if (names[i].equals(FileTree.itemOf(tree.getModel().getChild(node, j)).getName())) {
                            p = p.pathByAddingChild(tree.getModel().getChild(node, j));
                        }
                    }
                }
                // Setting a new value on the path stands in for the user typing a new name into
                // the tree node.
                tree.getModel().valueForPathChanged(p, "Light.java");
            }
        });
        // Yes answers the question that the rename brings up, and Finish confirms the preview of
        // the class rename.
        StartDialogs.press(StartDialogs.find(JDialog.class), "Yes");
        StartDialogs.press(StartDialogs.find(WizardDialog.class), "Finish");
        awaitText(new File(lamp.getParentFile(), "Light.java"), "package f;\n\npublic class Light {\n  Light next;\n}\n");
        assertFalse(lamp.exists());
    }

    @Test
    public void renameMethodRenamesItsOverridersAndCalls() throws Exception {
        File base = write("s/Base.java", "package s;\n\nclass Base {\n  int size() {\n    return 1;\n  }\n}\n");
        File sub = write("s/Sub.java", "package s;\n\nclass Sub extends Base {\n  int size() {\n    return super.size() * 2;\n  }\n}\n");
        // Row 3, column 7 lies in "size" in Base, the method that Sub overrides and calls through
        // super.
        run(base, 3, 7, "renameIdentifier");
        assertEquals("New name of method size:", answer("count"));
        StartDialogs.press(StartDialogs.find(WizardDialog.class), "Finish");
        awaitText(sub, "package s;\n\nclass Sub extends Base {\n  int count() {\n    return super.count() * 2;\n  }\n}\n");
        awaitText(base, "package s;\n\nclass Base {\n  int count() {\n    return 1;\n  }\n}\n");
    }

    @Test
    public void renamePackageMovesItsFolderAndChangesItsImports() throws Exception {
        File old = write("k/Key.java", "package k;\n\npublic class Key {\n}\n");
        File user = write("l/Lock.java", "package l;\n\nimport k.*;\n\nclass Lock {\n  Key key;\n}\n");
        // In "package k;" the name k sits at column 8, so column 9 puts the caret right after it,
        // before the semicolon.
        run(old, 0, 9, "renameIdentifier");
        assertEquals("New name of package k:", answer("key"));
        StartDialogs.press(StartDialogs.find(WizardDialog.class), "Finish");
        awaitText(new File(old.getParentFile().getParentFile(), "key/Key.java"), "package key;\n\npublic class Key {\n}\n");
        awaitText(user, "package l;\n\nimport key.*;\n\nclass Lock {\n  Key key;\n}\n");
    }
}
