/*
 * Drives the file browser tree of a real main window, started once for the class with user.home
 * set to a temporary folder. That folder holds a plain folder, a jar, a zip with one source file,
 * and separate folders for the edit and refresh tests. Helpers walk the tree by names, starting
 * below its row at index 1, and expand rows on the event thread. An overridden openFile records
 * the last path opened. All tests share the one window and tree, but each works in its own folder
 * so their changes do not meet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The file browser in the running main window, over folders made for the test in the home folder.
 */
public class FileBrowserTest {
    private static BuildConfig app;
    private static FileTree tree;
    private static File home;
    /**
     * Holds the last path passed to openFile. It is set on the event thread and read by the test
     * thread after invokeAndWait returns.
     */
    private static String opened;

    @BeforeClass
    public static void start() throws Exception {
        // Canonical form, so a path built from home compares equal to the resolved path of the
        // same file.
        home = Files.createTempDirectory("files").toFile().getCanonicalFile();
        // Set before the window is built, so the program starts over this folder.
        System.setProperty("user.home", home.getPath());
        new File(home, "browse/dir").mkdirs();
        write(new File(home, "browse/a.txt"), "a");
        // The jar holds p/Q.class, so expanding it shows a package row p with Q.class below it.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(home, "browse/lib.jar")));
        zip.putNextEntry(new ZipEntry("p/Q.class"));
        zip.write(1);
        zip.close();
        new File(home, "zips").mkdir();
        zip = new ZipOutputStream(new FileOutputStream(new File(home, "zips/src.zip")));
        zip.putNextEntry(new ZipEntry("Gamma.java"));
        zip.write("class Gamma {}\n".getBytes());
        zip.close();
        new File(home, "ops/dir").mkdirs();
        new File(home, "watch").mkdir();
        OptionSet options = new OptionSet();
        options.items = new Vector();
        StartDialogs.acceptAtStart();
        // This subclass records each opened path before doing the normal open.
        app = new BuildConfig(options) {
            public void openFile(String path) {
                opened = path;
                super.openFile(path);
            }
        };
        // The browser panel is found by type in the content pane, and its tree is shared by all
        // tests.
        tree = ((FileBrowser) find(app.getWindow().getContentPane(), FileBrowser.class)).getTree();
    }

    /**
     * Depth-first search for a component of the given type. A matching child is returned before
     * anything deeper in that child, and null is returned when nothing matches.
     */
    private static Component find(Container c, Class type) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            Component child = c.getComponent(i);
            if (type.isInstance(child))
                return child;
            if (child instanceof Container && find((Container) child, type) != null)
                return find((Container) child, type);
        }
        return null;
    }

    private static void write(File f, String text) throws Exception {
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
    }

    /** Runs the job on the event thread, after the events queued so far. */
    private static void onEdt(Runnable job) throws Exception {
        SwingUtilities.invokeAndWait(job);
    }

    /** The names of the tree's rows below the folder row, expanding it and the named rows. */
    private static String rows(final String folder, final String... expand) throws Exception {
        final StringBuffer out = new StringBuffer();
        onEdt(new Runnable() {
            public void run() {
                // Row 1 is expanded first so that path() can find the named folder below it.
                tree.expandRow(1);
                TreePath top = path(folder);
                tree.expandPath(top);
                for (int i = 0; i < expand.length; i++)
                    tree.expandPath(path(folder + "/" + expand[i]));
                // Rows after the folder's own row are read while they stay below it, and the first
                // row outside ends the list. For example, rows("browse", "lib.jar", "lib.jar/p")
                // gives "dir lib.jar p Q.class a.txt".
                for (int i = tree.getRowForPath(top) + 1; i < tree.getRowCount(); i++) {
                    TreePath p = tree.getPathForRow(i);
                    if (!top.isDescendant(p))
                        break;
                    out.append(FileTree.itemOf(p.getLastPathComponent()).getName()).append(' ');
                }
            }
        });
        // The trim drops the trailing space, so a folder with no rows gives the empty string.
        return out.toString().trim();
    }

    /** The tree path of a folder or file given by its path below the home folder. */
    private static TreePath path(String name) {
        // Starts at row 1 and takes one child per name. A name with no match sets p to null, which
        // ends the loop and is returned. If two children share a name, the last one wins.
        TreePath p = tree.getPathForRow(1);
        String[] names = name.split("/");
        for (int i = 0; i < names.length && p != null; i++) {
            Object node = p.getLastPathComponent();
            TreePath next = null;
            for (int j = 0; j < tree.getModel().getChildCount(node); j++) {
                Object child = tree.getModel().getChild(node, j);
                if (names[i].equals(FileTree.itemOf(child).getName()))
                    next = p.pathByAddingChild(child);
            }
            p = next;
        }
        return p;
    }

    /** Waits until the file system updater has read the disk again and the tree has heard of it. */
    private static void settle() throws Exception {
        // A fixed half-second pause, so a slower updater would make the checks that follow fail.
        // The empty job then runs after the events the updater queued.
        Thread.sleep(500);
        onEdt(new Runnable() {
            public void run() {
            }
        });
    }

    @Test
    public void browsesFoldersAndArchivesAndOpensAFile() throws Exception {
        assertEquals("dir lib.jar p Q.class a.txt", rows("browse", "lib.jar", "lib.jar/p"));
        onEdt(new Runnable() {
            public void run() {
                tree.setSelectionPath(path("browse/a.txt"));
                tree.openSelected();
            }
        });
        assertEquals(new File(home, "browse/a.txt").getPath(), opened);
    }

    @Test
    public void aFileInAnArchiveOpensInAnEditor() throws Exception {
        assertEquals("src.zip Gamma.java", rows("zips", "src.zip"));
        // The open is queued without waiting. The test thread then polls for the tab up to 100
        // times at 100 ms, about ten seconds.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                tree.setSelectionPath(path("zips/src.zip/Gamma.java"));
                tree.openSelected();
            }
        });
        EditorTabs tabs = app.getWindow().editorTabs();
        // The editor tab is keyed by the path through the archive, as though the zip were a
        // folder.
        File f = new File(home, "zips/src.zip/Gamma.java");
        for (int i = 0; i < 100 && MainWindowTest.indexOf(tabs, f) == -1; i++)
            Thread.sleep(100);
        LineBuffer text = tabs.getEditor(MainWindowTest.indexOf(tabs, f)).getLineBuffer();
        // Reads row 0 from column 0 up to getTokenStart(0) and compares it with the zip entry's
        // text without its newline.
        assertEquals("class Gamma {}", new String(text.getChars(0, 0, text.getTokenStart(0))));
    }

    @Test
    public void newFileRenameAndMoveByDrag() throws Exception {
        onEdt(new Runnable() {
            public void run() {
                tree.expandRow(1);
                tree.setSelectionPath(path("ops/dir"));
                // createNewFile adds a node named New file. Its edit is cancelled, and the new
                // name is sent straight to the model, as a finished edit would do.
                tree.createNewFile();
                tree.cancelEditing();
                tree.getModel().valueForPathChanged(path("ops/dir/New file"), "b.txt");
            }
        });
        assertTrue(new File(home, "ops/dir/b.txt").exists());
        assertFalse(new File(home, "ops/dir/New file").exists());
        NamedNode b = app.getFileTree().find(new File(home, "ops/dir/b.txt").getPath());
        // Moves b.txt to its grandparent, the ops folder. transfer must report success.
        assertTrue(FileTree.transfer(b, (FileContainer) b.getParent().getParent(), false));
        settle();
        assertTrue(new File(home, "ops/b.txt").exists());
        // Folder dir is expanded and now empty, so only b.txt follows it.
        assertEquals("dir b.txt", rows("ops", "dir"));
    }

    @Test
    public void filesChangedOnDiskShowAfterAnUpdate() throws Exception {
        // The empty folder gives no rows, so the result is the empty string.
        assertEquals("", rows("watch"));
        write(new File(home, "watch/c.java"), "class C {}");
        // The file is written outside the program, so it only shows after the update action reads
        // the disk again.
        AppContext.getActionManager(app.getWindow()).getAction("updateFilesystem").actionPerformed(null);
        settle();
        assertEquals("c.java", rows("watch"));
    }
}
