/*
 * Builds a CVS repository and working copy under the test home folder with the cvs executable, has
 * the program take up CVS through the Tools menu's first entry, then drives the file browser's
 * pop-up menu and checks the console, the dialogs and the files on disk. The one-time setup in
 * start fills the static fields that the tests read: the window, the file tree, the working copy,
 * the repository and the texts of the two configuration dialogs. Each command goes through popup,
 * which right-clicks a tree row, and then run or delete, which press a menu item and then answer
 * dialogs or wait on the console through ended.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreePath;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Version control with CVS, the client the program sets up with Tools | Configure version control:
 * its commands run from the file browser's pop-up menu on a working copy of a repository made on
 * this machine, with their output in the console.
 */
public class VersionControlTest {
    private static AppContext window;
    private static FileTree tree;
    private static File work;
    private static File repo;
    /**
     * The setup dialog's selected combo box item, a space, then the dialog's label and field
     * texts, one a line, read before OK is pressed.
     */
    private static String chosen;
    /**
     * The texts of the message that follows the setup dialog.
     */
    private static String info;

    @BeforeClass
    public static void start() throws Exception {
        // TestApp.get starts the program once with a temporary user.home, so home below is that
        // folder, and TestApp.write puts files relative to it.
        window = TestApp.get().getWindow();
        File home = new File(System.getProperty("user.home"));
        repo = Files.createTempDirectory("cvsroot").toFile();
        File source = new File(home, "source");
        source.mkdirs();
        TestApp.write("source/Old.txt", "old\n");
        TestApp.write("source/Gone.txt", "gone\n");
        // init creates the repository, import turns home/source into module mod with vendor tag
        // vendor and release tag v1, and checkout into work makes the working copy with its CVS
        // folders.
        cvs(home, "-d", repo.getPath(), "init");
        cvs(source, "-d", repo.getPath(), "import", "-m", "start", "mod", "vendor", "v1");
        cvs(home, "-d", repo.getPath(), "checkout", "-d", "work", "mod");
        work = new File(home, "work");
        // New.txt and dir are made after the checkout, so they are not under version control and
        // the Add commands have something to add.
        TestApp.write("work/New.txt", "new\n");
        new File(work, "dir").mkdir();
        TestApp.onEventThread(new Runnable() {
            public void run() {
                // Refreshes the file system so that the tree shows work; the sleep after it gives
                // the refresh time to show.
                AppContext.getActionManager(window).getAction("updateFilesystem").actionPerformed(null);
            }
        });
        Thread.sleep(500);
        // Makes the console show each tool's command line, which the Edit and Unedit checks wait
        // for, such as cvs edit "New.txt".
        window.getApplication().getConfiguration().setValue("SHOW_TOOL_COMMANDLINE", Boolean.TRUE);
        tree = ((FileBrowser) find(window.getContentPane(), FileBrowser.class)).getTree();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // invokeLater rather than invokeAndWait, so this thread is not held while the
                // dialog that the item opens is up; dialog finds it by polling.
                toolsMenu().getItem(0).doClick();
            }
        });
        JDialog setup = dialog("Configure version control");
        chosen = ((JComboBox) find(setup, JComboBox.class)).getSelectedItem() + " " + StartDialogs.text(setup);
        StartDialogs.press(setup, "OK");
        JDialog message = dialog("Version control configuration");
        info = StartDialogs.text(message);
        StartDialogs.press(message, "OK");
    }

    /**
     * Runs cvs in dir, discarding its merged output; waitFor makes each step end before the next,
     * and a non-zero exit code fails the setup.
     */
    private static void cvs(File dir, String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "cvs";
        System.arraycopy(args, 0, command, 1, args.length);
        assertEquals(0, new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
    }

    /** The Tools menu, whose first entry configures version control. */
    private static JMenu toolsMenu() {
        // Index 4 is the fifth menu; the assertion stops the tests early if the menus are in
        // another order.
        JMenu menu = window.getJMenuBar().getMenu(4);
        assertEquals("Tools", menu.getText());
        return menu;
    }

    /**
     * Depth-first in component order: a child is checked before its descendants, c itself is never
     * matched, and null comes back when nothing has the type.
     */
    private static Component find(Container c, Class type) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            Component child = c.getComponent(i);
            Component found = type.isInstance(child) ? child : child instanceof Container ? find((Container) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Waits for the showing dialog with the title. */
    private static JDialog dialog(String title) throws Exception {
        // Polls every 50 milliseconds for up to 200 rounds, about 10 seconds; the title must match
        // exactly.
        for (int i = 0; i < 200; i++) {
            Window[] windows = Window.getWindows();
            for (int j = 0; j < windows.length; j++) {
                if (windows[j] instanceof JDialog && windows[j].isShowing() && title.equals(((JDialog) windows[j]).getTitle())) {
                    return (JDialog) windows[j];
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog " + title);
    }

    /** The names of the pop-up menu's entries for the file or folder below the working copy. */
    private static String menu(String name) throws Exception {
        // The array lets the event thread job hand its result to this thread; invokeAndWait has
        // set it before the return.
        final String[] names = new String[1];
        popup(name, new Runnable() {
            public void run() {
                JPopupMenu menu = showingMenu();
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < menu.getComponentCount(); i++) {
                    if (menu.getComponent(i) instanceof JMenuItem) {
                        // Only menu items count, so separators are skipped; each name ends with a
                        // comma, which gives a list like ,Add,Commit, that the tests match with
                        // endsWith.
                        sb.append(((JMenuItem) menu.getComponent(i)).getText()).append(',');
                    }
                }
                // Hides the menu again so that the next popup starts with none showing.
                menu.setVisible(false);
                names[0] = sb.toString();
            }
        });
        return names[0];
    }

    /** Shows the pop-up menu on the row of the file or folder, then runs the job. */
    private static void popup(final String name, Runnable job) throws Exception {
        TestApp.onEventThread(new Runnable() {
            public void run() {
                // The search starts at the node of row 1, whose children must hold the first part
                // of the name, work or source.
                tree.expandRow(1);
                TreePath p = tree.getPathForRow(1);
                String[] names = name.split("/");
                // Goes down one part of the name at a time, each time looking among the children
                // of the node reached so far.
                for (int i = 0; i < names.length; i++) {
                    tree.expandPath(p);
                    Object node = p.getLastPathComponent();
                    for (int j = 0; j < tree.getModel().getChildCount(node); j++) {
                        Object child = tree.getModel().getChild(node, j);
                        if (names[i].equals(FileTree.itemOf(child).getName())) {
                            p = p.pathByAddingChild(child);
                        }
                    }
                    // If no child matched, p still ends at node and the test fails with the
                    // missing part.
                    if (p.getLastPathComponent() == node) {
                        throw new AssertionError("no " + names[i]);
                    }
                }
                Rectangle r = tree.getPathBounds(p);
                // A right-button press two pixels inside the row, with popupTrigger true,
                // dispatched straight to the tree, so the tree's own mouse listeners show its
                // pop-up menu without a real mouse.
                tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, 0, r.x + 2, r.y + 2, 1, true, MouseEvent.BUTTON3));
            }
        });
        // A separate event thread call, made after the press has been handled, so the job sees
        // whatever menu the press showed.
        TestApp.onEventThread(job);
    }

    private static JPopupMenu showingMenu() {
        Window[] windows = Window.getWindows();
        for (int i = 0; i < windows.length; i++) {
            // Every showing window is searched, since the pop-up may be in the main window or in a
            // window of its own; a menu counts only while it is itself showing.
            JPopupMenu menu = windows[i].isShowing() ? (JPopupMenu) find(windows[i], JPopupMenu.class) : null;
            if (menu != null && menu.isShowing()) {
                return menu;
            }
        }
        throw new AssertionError("no pop-up menu");
    }

    /**
     * Runs the command of the pop-up menu on the file or folder, giving the change message when it
     * is asked for; returns the console's text once it holds the expected text and the command has
     * ended.
     */
    private static String run(String name, final String command, String message, String expected) throws Exception {
        popup(name, new Runnable() {
            public void run() {
                JPopupMenu menu = showingMenu();
                // The menu is hidden first; press clicks later on the event thread, after this job
                // returns. If no item has the text, nothing is clicked and ended later fails on
                // its timeout.
                menu.setVisible(false);
                for (int i = 0; i < menu.getComponentCount(); i++) {
                    if (menu.getComponent(i) instanceof JMenuItem && command.equals(((JMenuItem) menu.getComponent(i)).getText())) {
                        StartDialogs.press(menu, command);
                    }
                }
            }
        });
        // Commands that ask for a change message, such as Add and Commit in the tests, open a
        // dialog titled Version control whose first text component takes it.
        if (message != null) {
            JDialog d = dialog("Version control");
            ((JTextComponent) find(d, JTextComponent.class)).setText(message);
            StartDialogs.press(d, "OK");
        }
        return ended(expected);
    }

    /** Waits until the console holds the text and the command has ended; returns the console's text. */
    private static String ended(String expected) throws Exception {
        // First waits up to 10 seconds, 100 rounds of 100 ms, for the expected text; then waits up
        // to another 10 seconds while the stop action is enabled, which is taken as the command
        // still running.
        for (int i = 0; i < 100 && console().indexOf(expected) == -1; i++) {
            Thread.sleep(100);
        }
        final boolean[] running = {true};
        for (int i = 0; i < 100 && running[0]; i++) {
            Thread.sleep(100);
            TestApp.onEventThread(new Runnable() {
                public void run() {
                    // The action's state is read on the event thread, like the rest of the UI.
                    running[0] = AppContext.getActionManager(window).getAction("stop").isEnabled();
                }
            });
        }
        String text = console();
        // Reads the console once more, so a timeout fails with its whole text as the message.
        assertTrue(text, text.indexOf(expected) != -1);
        return text;
    }

    private static String console() throws Exception {
        final StringBuffer text = new StringBuffer();
        TestApp.onEventThread(new Runnable() {
            public void run() {
                // Builds the text one line per r through the console model, on the event thread.
                ConsoleModel c = window.getOutputLog();
                for (int r = 0; r < c.getTokenCount(); r++) {
                    text.append(c.getChars(0, r, c.getTokenStart(r))).append('\n');
                }
            }
        });
        return text.toString();
    }

    @Test
    public void configuringCvsAddsItsCommandsToTheFileBrowser() throws Exception {
        assertTrue(chosen, chosen.startsWith("CVS Version control system\nPlease specify client executable (cvs)\ncvs"));
        assertTrue(info, info.indexOf("configured for each project") != -1);
        // Files get Edit and Unedit beyond the five entries that folders get; endsWith lets other
        // entries come before them.
        assertTrue(menu("work/New.txt").endsWith(",Add,Commit,Update,Status,Remove,Log,Edit,Unedit,"));
        assertTrue(menu("work/dir").endsWith(",Add,Commit,Update,Status,Remove,"));
    }

    @Test
    public void eachFileCommandRunsCvsOnTheFile() throws Exception {
        // The third argument is the text that ended waits for; indexOf then checks another line of
        // the cvs output.
        assertTrue(run("work/New.txt", "Add", "adding", "for addition").indexOf("scheduling file `New.txt'") != -1);
        assertTrue(run("work/New.txt", "Commit", "first", "initial revision: 1.1").indexOf("New.txt,v  <--  New.txt") != -1);
        run("work/New.txt", "Status", null, "Status: Up-to-date");
        run("work/New.txt", "Edit", null, "cvs edit \"New.txt\"");
        // cvs edit keeps a base copy under CVS/Base, which unedit removes again.
        assertTrue(new File(work, "CVS/Base/New.txt").isFile());
        run("work/New.txt", "Unedit", null, "cvs unedit \"New.txt\"");
        assertTrue(!new File(work, "CVS/Base/New.txt").exists());
        // Changing the file makes Update report it with M, as modified.
        TestApp.write("work/New.txt", "changed\n");
        run("work/New.txt", "Update", null, "M New.txt");
        // The log must show the message given to the earlier Commit.
        assertTrue(run("work/New.txt", "Log", null, "total revisions: 1").indexOf("\nfirst\n") != -1);
        run("work/Old.txt", "Remove", null, "scheduling `Old.txt' for removal");
        assertTrue(!new File(work, "Old.txt").exists());
    }

    @Test
    public void directoryCommandsRunCvsOnTheFolder() throws Exception {
        run("work/dir", "Add", null, "/mod/dir put under version control");
        run("work/dir", "Status", null, "Examining dir");
    }

    @Test
    public void aFailingCommandShowsCvsErrorsInTheConsole() throws Exception {
        // source lies outside the working copy and has no CVS folder, so cvs update aborts there.
        String text = run("source/Old.txt", "Update", null, "cvs [update aborted]");
        // Counts the newlines before the error to get its row: with limit -1 split keeps the
        // trailing empty part, so "a\nb\n" gives a, b and an empty part, 3 parts, and row 2.
        int row = text.substring(0, text.indexOf("cvs [update aborted]")).split("\n", -1).length - 1;
        assertEquals(1, window.getOutputLog().modelIndexAt(0, row));
    }

    @Test
    public void theProjectSettingsChooseCvsAndItsRepositoryForTheProjectCommands() throws Exception {
        TestApp.onEventThread(new Runnable() {
            public void run() {
                // Makes a project named Work on the working copy, which the settings dialog and
                // Update project then use.
                assertTrue(new ProjectChooser(window).create(0, "Work", work.getPath()));
            }
        });
        // invokeLater, as the action opens the settings dialog, which is then found by polling.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                AppContext.getActionManager(window).getAction("showProjectSettingsDialog").actionPerformed(null);
            }
        });
        final JDialog settings = dialog("Project settings");
        TestApp.onEventThread(new Runnable() {
            public void run() {
                ((JList) find(settings, JList.class)).setSelectedValue("Version control", false);
                Container page = (Container) find(settings, VersionControlPanel.class);
                ((JComboBox) find(page, JComboBox.class)).setSelectedItem("CVS");
                ((CopyCutTextField) find(page, CopyCutTextField.class)).setText(repo.getPath());
            }
        });
        // OK stores the page's choices, which the next block reads back from the project.
        StartDialogs.press(settings, "OK");
        TestApp.onEventThread(new Runnable() {
            public void run() {
                AntTaskEntry project = window.getApplication().getClasspathManager().getConfig();
                assertEquals(VcsType.CVS, project.versionControlSystem);
                assertEquals(repo.getPath(), project.repository);
                JMenu tools = toolsMenu();
                // Selects the menu as opening it would, and clears it afterwards; getItem gives
                // null for an entry that is not a menu item, such as a separator, hence the null
                // check.
                tools.setSelected(true);
                for (int i = 0; i < tools.getItemCount(); i++) {
                    if (tools.getItem(i) != null && tools.getItem(i).getText().equals("Update project")) {
                        tools.getItem(i).doClick();
                    }
                }
                tools.setSelected(false);
            }
        });
        // The project command runs cvs update on the project's folder, whose path shows in the
        // output.
        ended("cvs update: Updating " + work.getPath());
    }

    /**
     * With no version control system chosen for the project, RepositoryFileOps takes the user's own
     * "Delete file" tool: here "cvs remove" on the file that the file browser deletes.
     */
    @Test
    public void theFileBrowserDeletesThroughTheDeleteCommandAndReportsItsFailure() throws Exception {
        // Works on a clone of the project with version control set to NONE, put in place through
        // replaceProject.
        TestApp.onEventThread(new Runnable() {
            public void run() {
                AntTaskEntry project = (AntTaskEntry) window.getApplication().getClasspathManager().getConfig().clone();
                project.versionControlSystem = VcsType.NONE;
                window.getProjectManager().replaceProject(project);
                FileSpec remove = window.getApplication().getTools().addTool();
                remove.name = "Remove from CVS";
                remove.kind = "Delete file";
                remove.console = "cvs remove";
                remove.executable = "cvs";
                // With -f, cvs remove deletes the file from disk as well as scheduling it for
                // removal.
                remove.parameters = "remove -f \"$FILE_NAME$\"";
                remove.workingDir = "$PARENT_DIRECTORY_PATH$";
            }
        });
        delete("work/Gone.txt");
        assertTrue(!new File(work, "Gone.txt").exists());
        // A file scheduled for removal shows in CVS/Entries with a minus before its revision, here
        // -1.1.
        assertTrue(new String(Files.readAllBytes(Paths.get(work.getPath(), "CVS", "Entries"))).indexOf("/Gone.txt/-1.1") != -1);
        // source is not a working copy, so cvs remove fails there; the file browser shows an I/O
        // Error dialog and the file stays.
        delete("source/Old.txt");
        JDialog error = dialog("I/O Error");
        assertTrue(StartDialogs.text(error).indexOf("An error occured deleting the file.") != -1);
        StartDialogs.press(error, "OK");
        assertTrue(new File(new File(work.getParent(), "source"), "Old.txt").exists());
    }

    /** Deletes the file with the file browser's pop-up menu, confirming the deletion. */
    private static void delete(String name) throws Exception {
        popup(name, new Runnable() {
            public void run() {
                JPopupMenu menu = showingMenu();
                menu.setVisible(false);
                StartDialogs.press(menu, "Delete");
            }
        });
        // Yes confirms the deletion that the Delete item asked about.
        StartDialogs.press(dialog("Confirm deletion"), "Yes");
        // Gives the delete command a second, then makes an empty event thread call so that events
        // queued before it have been handled before the checks.
        Thread.sleep(1000);
        TestApp.onEventThread(new Runnable() {
            public void run() {
            }
        });
    }
}
