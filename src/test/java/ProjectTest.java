/*
 * Drives the shared test application to make projects from template kinds through ProjectChooser
 * and change their settings by cloning the configuration and passing it to replaceProject. It then
 * checks the files written, the configuration, the window and the error rows the Java model marks.
 * Each test works in a fresh temporary folder from newDir(), whose parent the file tree reloads
 * first. Dialogs are opened with invokeLater and found by polling Window.getWindows(); their
 * fields and buttons are found by type and position with find() and by label with button().
 * answerDialogs() clicks Accept or OK in a background thread while a step that may ask questions
 * runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Projects in the running program: made from the templates, opened, saved, closed and converted,
 * their settings dialog, and the JDKs found for them.
 */
public class ProjectTest {
    /**
     * Set once in start() and shared by all tests, which each leave a different project open.
     */
    private static BuildConfig app;
    private static AppContext window;

    @BeforeClass
    public static void start() throws Exception {
        app = TestApp.get();
        window = app.getWindow();
        // Closing a project asks about the changes that other tests left in the editors.
        TestApp.onEventThread(new Runnable() {
            public void run() {
                // Always closes tab 0, since the remaining tabs move down after each close.
                while (window.editorTabs().getTabCount() > 0)
                    window.editorTabs().close(0);
            }
        });
    }

    /** A folder name in a new folder, whose parent the file tree reads again. */
    private static File newDir(String name) throws Exception {
        // Only this temporary directory is made; the returned folder below it does not exist yet.
        // The reload is at its parent, the system temporary folder, so the tree knows the new
        // directory.
        File dir = Files.createTempDirectory("projects").toFile().getCanonicalFile();
        ((FileContainer) app.getFileTree().find(dir.getParent())).reload(false);
        return new File(dir, name);
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /** Makes a project of the template kind through the project dialog, which then opens it. */
    private static File create(final int kind, final String name, final File folder) throws Exception {
        // One-element array so the result made on the event thread reaches the test thread.
        final boolean[] made = new boolean[1];
        TestApp.onEventThread(new Runnable() {
            public void run() {
                made[0] = new ProjectChooser(window).create(kind, name, folder.getPath());
            }
        });
        assertTrue(made[0]);
        // The project file's path is built here as the folder plus name and .cpr, not read from
        // the dialog.
        return new File(folder, name + ".cpr");
    }

    /**
     * Read again at each call, so it follows every replaceProject.
     */
    private static AntTaskEntry config() {
        return app.getClasspathManager().getConfig();
    }

    @Test
    public void anApplicationTemplateIsCopiedWithItsNameAndOpened() throws Exception {
        // Kind 1 is the application template.
        File folder = newDir("hello");
        File cpr = create(1, "Hello", folder);
        // The template's class takes the project's name.
        assertTrue(read(new File(folder, "Hello.java")).contains("public class Hello {"));
        assertEquals(cpr.getPath(), app.getClasspathManager().getRootPath());
        // The run target is the main class, stored with both an absolute and a relative path.
        assertEquals(new File(folder, "Hello.java").getPath(), config().target.getAbsolutePath());
        assertEquals("Hello.java", config().target.getRelativePath());
        // The project folder is the first source directory.
        assertEquals(folder, new File(config().sourceDirectories[0].getAbsolutePath()));
        // The window title ends with the project file's path.
        assertEquals("Java IDE - " + cpr.getPath(), window.getTitle());
        // Closing is enabled while a project is open.
        assertTrue(AppContext.getActionManager(window).getAction("closeProject").isEnabled());
        // The new project heads the recent projects list.
        assertEquals(cpr.getPath(), ((Object[]) app.getConfiguration().getValue("RECENT_PROJECTS"))[0]);
    }

    /**
     * The Java model reads the open project's libraries: the class of a library folder resolves in
     * a project file, whose only errors are on the row of its unknown name.
     */
    @Test
    public void theProjectsLibrariesReachTheJavaModel() throws Exception {
        // The library and its source lie beside the project folder, not in it.
        File folder = newDir("model");
        File lib = new File(folder.getParentFile(), "lib");
        File helper = new File(folder.getParentFile(), "util/Helper.java");
        helper.getParentFile().mkdirs();
        Files.write(helper.toPath(), "package util;\npublic class Helper {\n  public static int size() { return 1; }\n}\n".getBytes());
        // The system javac returns 0 on success; the compiled Helper lands in lib/util.
        assertEquals(0, javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", lib.getPath(), helper.getPath()));
        final File use = new File(folder, "app/Use.java");
        use.getParentFile().mkdirs();
        // Rows counted from 0: package 0, empty 1, class 2, the Helper call 3 and "int m =
        // nothing;" 4, so only row 4 holds an error.
        Files.write(use.toPath(), "package app;\n\nclass Use {\n  int n = util.Helper.size();\n  int m = nothing;\n}\n".getBytes());
        create(0, "Model", folder);
        final String libPath = lib.getPath();
        TestApp.onEventThread(new Runnable() {
            public void run() {
                AntTaskEntry changed = (AntTaskEntry) config().clone();
                // The library folder goes in as a reference made by the classpath manager,
                // replacing any library folders before.
                changed.libraryClassDirectories = new ResourcePath[] {app.getClasspathManager().makeRef(libPath)};
                window.getProjectManager().replaceProject(changed);
                window.openFile(use);
            }
        });
        int[] rows = {};
        // Polls up to 600 times at 100 ms until some error rows exist and checking has ended.
        for (int i = 0; i < 600 && (rows.length == 0 || window.getCheckingState().isChecking()); i++) {
            Thread.sleep(100);
            rows = window.breakpoints().rows(use, LineMarks.ERROR);
        }
        // First and last error rows are both 4, so the Helper call on row 3 resolved.
        assertEquals(4, rows[0]);
        assertEquals(4, rows[rows.length - 1]);
    }

    /** The editors read and write a file in the project's encoding. */
    @Test
    public void theEditorsTakeTheProjectsFileEncoding() throws Exception {
        File folder = newDir("encoding");
        create(0, "Encoding", folder);
        final File f = new File(folder, "Gruen.java");
        // ü is written as one windows-1252 byte, which alone is not valid UTF-8, so only the
        // project encoding reads it back right.
        Files.write(f.toPath(), "class Gr\u00fcn {}".getBytes("windows-1252"));
        final String[] read = new String[1];
        TestApp.onEventThread(new Runnable() {
            public void run() {
                AntTaskEntry changed = (AntTaskEntry) config().clone();
                // The encoding is set before the file is opened, so the editor reads with it.
                changed.fileEncoding = "windows-1252";
                window.getProjectManager().replaceProject(changed);
                window.openFile(f);
                int index = window.editorTabs().getSelectedIndex();
                LineBuffer doc = window.editorTabs().getEditor(index).getLineBuffer();
                // Row 0 up to its token start gives the text of the first line as read.
                read[0] = new String(doc.getChars(0, 0, doc.getTokenStart(0)));
                // ä is inserted at row 0, column 0, then the editor is saved.
                doc.insertText(0, 0, "\u00e4".toCharArray(), window.editorTabs().getEditor(index));
                window.saveEditor(index);
            }
        });
        assertEquals("class Gr\u00fcn {}", read[0]);
        // The saved bytes, decoded as windows-1252, must show both characters.
        assertEquals("\u00e4class Gr\u00fcn {}", new String(Files.readAllBytes(f.toPath()), "windows-1252"));
    }

    /**
     * Imported sources whose packages lie under src/: the model takes the roots the build finds,
     * so the classes of the same and of another package resolve.
     */
    @Test
    public void importedSourcesResolveFromTheRootsBelowTheFolder() throws Exception {
        File folder = newDir("imported");
        final File main = new File(folder, "src/app/Main.java");
        File util = new File(folder, "src/util/Helper.java");
        main.getParentFile().mkdirs();
        util.getParentFile().mkdirs();
        // Same row layout as above: row 3 uses Other from the same package and Helper from util,
        // row 4 holds the unknown name.
        Files.write(main.toPath(), "package app;\n\nclass Main {\n  int n = Other.SIZE + util.Helper.size();\n  int m = nothing;\n}\n".getBytes());
        Files.write(new File(folder, "src/app/Other.java").toPath(), "package app;\nclass Other {\n  static final int SIZE = 1;\n}\n".getBytes());
        Files.write(util.toPath(), "package util;\npublic class Helper {\n  public static int size() { return 1; }\n}\n".getBytes());
        // Kind 0 on a folder whose sources lie under src/, not in the folder itself.
        create(0, "Imported", folder);
        TestApp.onEventThread(new Runnable() {
            public void run() {
                window.openFile(main);
            }
        });
        int[] rows = {};
        for (int i = 0; i < 600 && (rows.length == 0 || window.getCheckingState().isChecking()); i++) {
            Thread.sleep(100);
            rows = window.breakpoints().rows(main, LineMarks.ERROR);
        }
        // Only row 4 may carry an error, so both classes resolved from src.
        assertEquals("[4]", Arrays.toString(rows));
    }

    /** Create with an empty name and folder says that the path needs a folder, and the dialog stays. */
    @Test
    public void aNewProjectWithNoFolderIsRefusedWithAMessage() throws Exception {
        // Shown with invokeLater, since the dialog is modal and would hold the calling runnable.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new ProjectChooser(window).setVisible(true);
            }
        });
        Window chooser = StartDialogs.find(ProjectChooser.class);
        StartDialogs.press(chooser, "Create");
        // Create with empty fields brings a message asking for absolute path names; the chooser
        // must still show after OK.
        StartDialogs.press(message("Please use absolute path names!"), "OK");
        assertTrue(chooser.isShowing());
        chooser.dispose();
    }

    /** Waits for the showing dialog whose text holds the words. */
    private static JDialog message(String words) throws Exception {
        // Polls up to 100 times at 50 ms. Within one pass the last matching window is kept.
        JDialog message = null;
        for (int tries = 0; message == null && tries < 100; tries++) {
            Thread.sleep(50);
            Window[] windows = Window.getWindows();
            for (int i = 0; i < windows.length; i++)
                if (windows[i] instanceof JDialog && windows[i].isShowing() && StartDialogs.text((JDialog) windows[i]).contains(words))
                    message = (JDialog) windows[i];
        }
        assertNotNull(message);
        return message;
    }

    /** A class made in a folder outside the project's source folders: the folder joins them when the user says Yes. */
    @Test
    public void aNewClassOutsideTheSourceFoldersAddsItsFolderToThem() throws Exception {
        File folder = newDir("outside");
        // extra is a sibling of the project folder, so it is outside its sources.
        final File extra = new File(folder.getParentFile(), "extra");
        extra.mkdirs();
        folder.mkdirs();
        create(0, "Outside", folder);
        // The class dialog is opened on the tree node of extra.
        SwingUtilities.invokeLater(() -> new NewComponentDialog(window, (FileContainer) app.getFileTree().find(extra.getPath())).showCentered(window));
        Window wizard = StartDialogs.find(NewComponentDialog.class);
        StartDialogs.press(wizard, "Next >");
        // The first text field of the wizard's next page takes the class name.
        TestApp.onEventThread(() -> ((JTextField) find(wizard, JTextField.class, new int[] {0})).setText("Extra"));
        StartDialogs.press(wizard, "Finish");
        // Yes adds the folder of the new class to the source path.
        StartDialogs.press(message("to the SOURCEPATH?"), "Yes");
        // Waits up to 100 × 50 ms for the class file to appear.
        for (int i = 0; i < 100 && !new File(extra, "Extra.java").exists(); i++)
            Thread.sleep(50);
        // Entry names end with a separator, and the project folder stays first with extra after
        // it.
        assertEquals(Arrays.asList(folder + File.separator, extra + File.separator), Arrays.asList(app.getClasspathManager().getEntryNames()));
    }

    @Test
    public void aJspTemplateGetsItsSourceWorkAndClassFolders() throws Exception {
        File folder = newDir("web");
        // Kind 6 is the JSP template.
        create(6, "Web", folder);
        // The page refers to a bean class in the package named after the project.
        assertTrue(read(new File(folder, "webapps/Web/sample.jsp")).contains("class=\"Web.Greeting\""));
        String[] sources = new String[config().sourceDirectories.length];
        for (int i = 0; i < sources.length; i++)
            sources[i] = config().sourceDirectories[i].getRelativePath();
        // Three source roots in this order: src and two work folders.
        assertEquals(Arrays.asList("src", "work/localhost/Web", "work/Standalone/localhost/Web"), Arrays.asList(sources));
        // The first mapping compiles into the web application's classes folder.
        PathMapping compile = (PathMapping) config().compilationMappings.get(0);
        assertEquals(MappingType.COMPILATION, compile.getType());
        assertEquals("webapps/Web/WEB-INF/classes", compile.getDestination().getRelativePath());
        // The library entry is the placeholder as written, not a resolved path.
        assertEquals("$TOMCAT_LIBRARIES$", config().libraryClassDirectories[0].getAbsolutePath());
        assertEquals("webapps/Web", config().webApplicationRoot.getRelativePath());
        // The run command line of the template.
        assertEquals("start", config().commandLine);
    }

    @Test
    public void aProjectIsSavedClosedAndOpenedAgain() throws Exception {
        File folder = newDir("again");
        // Kind 2; the project is changed and closed in one event-thread step.
        final File cpr = create(2, "Again", folder);
        final ProjectManager projects = window.getProjectManager();
        TestApp.onEventThread(new Runnable() {
            public void run() {
                AntTaskEntry changed = (AntTaskEntry) config().clone();
                changed.commandLine = "one two";
                projects.replaceProject(changed);
                AppContext.getActionManager(window).getAction("closeProject").actionPerformed(null);
            }
        });
        // With no project open the root path is empty and the settings action is disabled.
        assertEquals("", app.getClasspathManager().getRootPath());
        assertFalse(AppContext.getActionManager(window).getAction("showProjectSettingsDialog").isEnabled());
        // Closing wrote the changed command line to the project file.
        assertTrue(read(cpr).contains("commandLine=\"one two\""));
        TestApp.onEventThread(new Runnable() {
            public void run() {
                // closeAndOpen reopens the project from its file.
                projects.closeAndOpen(cpr.getPath());
            }
        });
        assertEquals(cpr.getPath(), app.getClasspathManager().getRootPath());
        assertEquals("one two", config().commandLine);
        // The reopened project records the default JDK.
        assertEquals(app.getDefaultJdkName(), app.getConfiguration().getProjectInfos().getProjectData(cpr.getPath()).jdkName);
    }

    @Test
    public void aProjectOpenedAgainShowsTheEditorsItHadOpen() throws Exception {
        final File folder = newDir("editors");
        final File cpr = create(1, "Editors", folder);
        final File other = new File(folder, "Other.java");
        Files.write(other.toPath(), "class Other {}\n".getBytes());
        TestApp.onEventThread(new Runnable() {
            public void run() {
                window.openFile(new File(folder, "Editors.java"));
                window.openFile(other);
                // The first tab is selected, so the restore must keep the selection too.
                window.editorTabs().setSelectedIndex(0);
            }
        });
        // Making another project closes the first one, leaving no tabs.
        create(1, "Elsewhere", newDir("elsewhere"));
        assertEquals(0, window.editorTabs().getTabCount());
        TestApp.onEventThread(new Runnable() {
            public void run() {
                window.getProjectManager().closeAndOpen(cpr.getPath());
            }
        });
        // Reopening restores both tabs in their order and the selected one.
        assertEquals(2, window.editorTabs().getTabCount());
        assertEquals(new File(folder, "Editors.java"), window.editorTabs().fileAt(0));
        assertEquals(other, window.editorTabs().fileAt(1));
        assertEquals(0, window.editorTabs().getSelectedIndex());
    }

    @Test
    public void theProjectOpenAtTheEndIsOpenedAgainAtTheStart() throws Exception {
        // Kind 3; the project stays open while the configuration is saved.
        File cpr = create(3, "Restart", newDir("restart"));
        File home = Files.createTempDirectory("restart").toFile();
        // The configuration, with this project open, is saved under a new home folder.
        app.getConfiguration().save(new File(home, ".javaide/configuration.xml"));
        // setProperty returns the previous home, restored below.
        String oldHome = System.setProperty("user.home", home.getPath());
        OptionSet options = new OptionSet();
        // An empty item list for the second application's options.
        options.items = new java.util.Vector();
        // Dialogs the second start shows are answered until the start returns.
        Thread answer = answerDialogs();
        // A second application starts and reads its configuration from the new home.
        BuildConfig again = new BuildConfig(options);
        answer.interrupt();
        again.getWindow().dispose();
        System.setProperty("user.home", oldHome);
        // The second application opened the project saved as open.
        assertEquals(cpr.getPath(), again.getClasspathManager().getRootPath());
        assertEquals(app.getDefaultJdkName(), again.getConfiguration().getProjectInfos().getProjectData(cpr.getPath()).jdkName);
        assertEquals("Restart.java", again.getClasspathManager().getConfig().target.getRelativePath());
    }

    @Test
    public void anOldProjectFileIsConvertedToANewOne() throws Exception {
        File folder = newDir("old");
        folder.mkdirs();
        final File old = new File(folder, "app-60.cpr");
        // A project file with version 6.0 and an empty target.
        Files.write(old.toPath(), "<Project version=\"6.0\"><Target absolutePath=\"\"/></Project>".getBytes("UTF-8"));
        // The conversion asks questions, which the thread answers.
        Thread answer = answerDialogs();
        TestApp.onEventThread(new Runnable() {
            public void run() {
                window.getProjectManager().closeAndOpen(old.getPath());
            }
        });
        answer.interrupt();
        // The converted file lies next to the old one, named app-6_1.cpr.
        File converted = new File(folder, "app-6_1.cpr");
        assertEquals(converted.getPath(), app.getClasspathManager().getRootPath());
        // The new file carries the new version mark.
        assertTrue(read(converted).contains("version=\"Sapphire.1\""));
    }

    @Test
    public void theSettingsDialogShowsAndStoresThePages() throws Exception {
        File folder = newDir("settings");
        File cpr = create(1, "Settings", folder);
        // Opened with invokeLater, since the dialog is modal.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                AppContext.getActionManager(window).getAction("showProjectSettingsDialog").actionPerformed(null);
            }
        });
        JDialog dialog = null;
        // Polls up to 100 times at 50 ms for a showing dialog titled Project settings.
        for (int tries = 0; dialog == null && tries < 100; tries++) {
            Thread.sleep(50);
            Window[] windows = Window.getWindows();
            for (int i = 0; i < windows.length; i++)
                if (windows[i] instanceof JDialog && windows[i].isShowing() && "Project settings".equals(((JDialog) windows[i]).getTitle()))
                    dialog = (JDialog) windows[i];
        }
        assertNotNull(dialog);
        // The first field of the starting point page holds the main class path; the third, skip 2,
        // holds the arguments.
        final JTextField start = (JTextField) find(dialog, StartingPointPanel.class, CopyCutTextField.class, 0);
        assertEquals(new File(folder, "Settings.java").getPath(), start.getText());
        final JTextField arguments = (JTextField) find(dialog, StartingPointPanel.class, CopyCutTextField.class, 2);
        // The second field of the advanced page holds the maximum heap.
        final JTextField maxHeap = (JTextField) find(dialog, AdvancedSettingsPanel.class, CopyCutTextField.class, 1);
        final AbstractButton ok = button(dialog, "OK");
        TestApp.onEventThread(new Runnable() {
            public void run() {
                arguments.setText("-v");
                maxHeap.setText("256");
                // OK closes the dialog, and the values go to the configuration and the project
                // file.
                ok.doClick();
            }
        });
        assertFalse(dialog.isShowing());
        assertEquals("-v", config().commandLine);
        assertEquals("256", config().vmMaximumMem);
        assertTrue(read(cpr).contains("vmMaximumMem=\"256\""));
    }

    @Test
    public void theRunningJdkIsListedAndFound() throws Exception {
        // Canonical path, to compare with the stored base folders.
        String home = new File(System.getProperty("java.home")).getCanonicalPath();
        JdkList jdks = app.getConfiguration().getJdks();
        JdkEntry running = null;
        // The last entry whose base folder is the running Java home is kept.
        for (int i = 0; i < jdks.getCount(); i++)
            if (jdks.getEntry(i).baseDir.equals(home))
                running = jdks.getEntry(i);
        assertNotNull(running);
        assertEquals(running.name, app.getDefaultJdkName());
        // The listed version must equal the running one.
        assertEquals(System.getProperty("java.version"), running.version);
        // A search of the parent folder must list the running home, which must also pass the home
        // check.
        assertTrue(Arrays.asList(JavaLocator.findJavaHomes(new File(home).getParent())).contains(home));
        assertTrue(JavaLocator.isJavaHome(home));
    }

    @Test
    public void theJdkSearchFindsTheJavaHomesInTheChosenFolder() throws Exception {
        final String home = new File(System.getProperty("java.home")).getCanonicalPath();
        // The chooser shows the home folder, which other tests move to folders made after the
        // file tree read their parent.
        ((FileContainer) app.getFileTree().find(new File(System.getProperty("user.home")).getParent())).reload(false);
        // One-element array for the result made on the event thread.
        final JdkEntry[][] found = new JdkEntry[1][];
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Runs with invokeLater since the chooser is modal; the result is set only once it
                // closes.
                found[0] = window.getFileChooser().chooseDirectories(new JdkList());
            }
        });
        JDialog chooser = null;
        // Polls up to 100 times at 50 ms for the dialog titled Search JDKs in.
        for (int tries = 0; chooser == null && tries < 100; tries++) {
            Thread.sleep(50);
            Window[] windows = Window.getWindows();
            for (int i = 0; i < windows.length; i++)
                if (windows[i] instanceof JDialog && windows[i].isShowing() && "Search JDKs in".equals(((JDialog) windows[i]).getTitle()))
                    chooser = (JDialog) windows[i];
        }
        // The first text field of the chooser is the path field.
        final JTextField path = (JTextField) find(chooser, CopyCutTextField.class, new int[] {0});
        TestApp.onEventThread(new Runnable() {
            public void run() {
                path.setText(new File(home).getParent());
                // postActionEvent submits the typed folder as pressing Enter would.
                path.postActionEvent();
            }
        });
        // An empty runnable on the event thread, so events queued by the action are handled before
        // the checks.
        TestApp.onEventThread(new Runnable() {
            public void run() {
            }
        });
        assertFalse(chooser.isShowing());
        boolean listed = false;
        // Any found entry with the running home counts.
        for (int i = 0; i < found[0].length; i++)
            listed |= found[0][i].baseDir.equals(home);
        assertTrue(listed);
    }

    /** Answers the dialogs that show, with Accept or OK, until the thread is interrupted. */
    private static Thread answerDialogs() {
        // Every 50 ms each showing dialog's Accept button, or else its OK button, is clicked
        // through invokeLater. Finding a button does not wait for the click, so one dialog can get
        // several clicks.
        Thread t = new Thread() {
            public void run() {
                while (!isInterrupted()) {
                    Window[] windows = Window.getWindows();
                    for (int i = 0; i < windows.length; i++) {
                        final AbstractButton b = windows[i] instanceof JDialog && windows[i].isShowing()
                            ? (button((JDialog) windows[i], "Accept") != null ? button((JDialog) windows[i], "Accept") : button((JDialog) windows[i], "OK")) : null;
                        if (b != null)
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    b.doClick();
                                }
                            });
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        // sleep clears the interrupt flag when it throws, so the thread ends here
                        // rather than by the loop test.
                        return;
                    }
                }
            }
        };
        t.start();
        return t;
    }

    /** The component of the type, after skip others, on the page of the type. */
    private static Component find(Container c, Class page, Class type, int skip) {
        // The first component of the page type is found, and the search for the field starts
        // there.
        Container p = (Container) find(c, page, new int[] {0});
        return find(p, type, new int[] {skip});
    }

    /**
     * Same depth-first search as in the build tests: skip[0] is compared before it is decremented,
     * and all calls share it.
     */
    private static Component find(Container c, Class type, int[] skip) {
        Component[] children = c.getComponents();
        for (int i = 0; i < children.length; i++) {
            if (type.isInstance(children[i]) && skip[0]-- == 0)
                return children[i];
            if (children[i] instanceof Container) {
                Component found = find((Container) children[i], type, skip);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * Depth-first search for the first button whose text equals the given text exactly. A subtree
     * that holds one is searched again to return it.
     */
    private static AbstractButton button(Container c, String text) {
        Component[] children = c.getComponents();
        for (int i = 0; i < children.length; i++) {
            if (children[i] instanceof AbstractButton && text.equals(((AbstractButton) children[i]).getText()))
                return (AbstractButton) children[i];
            if (children[i] instanceof Container && button((Container) children[i], text) != null)
                return button((Container) children[i], text);
        }
        return null;
    }
}
