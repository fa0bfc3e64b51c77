/*
 * Drives the shared test application through its main window to build and run generated projects,
 * then checks the console text, the files written and the process state. Each test writes sources
 * into a new temporary folder and registers it as a project with project(), then starts a job with
 * run() or press(). waitFor() then polls console() until a given text shows and the process
 * controller reaches a given state. Setup points Tomcat at the TOMCAT_HOME variable or a fixed
 * folder and turns on building before a run, and after each test the running process is stopped on
 * the event thread. Dialog fields are found by type and position with find().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The project's build and run from the main window: the internal incremental compiler, "Rebuild
 * with javac", an applet in the applet viewer and a servlet in Tomcat.
 */
public class ProjectBuildTest {
    /**
     * Set once in start() and read both from the test thread and inside runnables on the event
     * thread.
     */
    private static BuildConfig app;
    private static AppContext window;

    @BeforeClass
    public static void start() throws Exception {
        app = TestApp.get();
        window = app.getWindow();
        // Falls back to /opt/tomcat9 when TOMCAT_HOME is unset; only the servlet test needs it.
        app.getConfiguration().setValue("TOMCAT_HOME_PATH", System.getenv().getOrDefault("TOMCAT_HOME", "/opt/tomcat9"));
        app.getConfiguration().setValue("BUILD_BEFORE_RUN", Boolean.TRUE);
        // The modal dialog of the projects' analyses would take the keys.
        app.getConfiguration().setValue("SHOW_REANALYZE_DIALOG", Boolean.FALSE);
    }

    @After
    public void stop() throws Exception {
        // Stopped after every test, so a server or applet a test started does not keep running
        // into the next test.
        TestApp.onEventThread(new Runnable() {
            public void run() {
                window.getProcessController().stopProcess();
            }
        });
    }

    /**
     * files holds alternating relative path and content pairs, so its length must be even:
     * {"a/B.java", "class B {}"} writes one file a/B.java under folder. Parent folders are made as
     * needed. The folder itself sits one level below a new temporary directory and is the returned
     * project folder.
     */
    private static File project(int kind, String name, String[] files) throws Exception {
        final File folder = new File(Files.createTempDirectory("project").toFile().getCanonicalFile(), name);
        for (int i = 0; i < files.length; i += 2) {
            File f = new File(folder, files[i]);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), files[i + 1].getBytes("UTF-8"));
        }
        final int k = kind;
        final String n = name;
        // The file tree reloads the temporary directory's parent so it knows the new directory;
        // then the chooser must report success in making the project of template kind k.
        TestApp.onEventThread(new Runnable() {
            public void run() {
                ((FileContainer) app.getFileTree().find(folder.getParentFile().getParent())).reload(false);
                assertTrue(new ProjectChooser(window).create(k, n, folder.getPath()));
            }
        });
        return folder;
    }

    /**
     * Opens the file and runs the job of a key: Build, Rebuild or Execute; a modal dialog of the
     * Rebuild is left open.
     */
    private static void run(final File file, final String job) throws Exception {
        // Taken before the job is queued, so the runnable below uses the same controller.
        final ProcessState jobs = window.getProcessController();
        TestApp.onEventThread(new Runnable() {
            public void run() {
                window.openFile(file);
            }
        });
        // Queued with invokeLater rather than run through onEventThread, so this method returns
        // even when the job opens a modal dialog.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (job.equals("Execute")) {
                    jobs.execute();
                } else {
                    jobs.build(job.equals("Rebuild"));
                }
            }
        });
        // For Build and Execute an empty runnable passes through the event thread after the job's
        // runnable, so the job has begun when run() returns. Rebuild skips this because its dialog
        // stays open.
        if (!job.equals("Rebuild")) {
            TestApp.onEventThread(new Runnable() {
                public void run() {
                }
            });
        }
    }

    /**
     * Each console row r adds getChars(0, r, getTokenStart(r)) and a '\n', so line r of the result
     * is row r of the console. The first test relies on this to map a text offset back to a row.
     * StringBuffer carries the text from the event thread to the caller.
     */
    private static String console() throws Exception {
        final StringBuffer text = new StringBuffer();
        TestApp.onEventThread(new Runnable() {
            public void run() {
                ConsoleModel c = window.getOutputLog();
                for (int r = 0; r < c.getTokenCount(); r++) {
                    text.append(c.getChars(0, r, c.getTokenStart(r))).append('\n');
                }
            }
        });
        return text.toString();
    }

    /**
     * Polls up to 600 times at 100 ms, about a minute, until the console contains text and the
     * process state equals state, then returns a fresh console text. An empty text matches at
     * once, so waitFor("", 0) waits only for state 0. On timeout the error carries the whole
     * console.
     */
    private static String waitFor(String text, int state) throws Exception {
        for (int i = 0; i < 600; i++) {
            if (console().indexOf(text) != -1 && window.getProcessController().getProcessState() == state) {
                return console();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No \"" + text + "\" in the console: " + console());
    }

    /**
     * Returns the component of the given type after skipping skip earlier matches, so skip 0 gives
     * the first. The count sits in a one-element array so every recursive call shares it.
     */
    private static Component find(Container c, Class type, int skip) {
        int[] left = {skip};
        return find(c, type, left);
    }

    private static Component find(Container c, Class type, int[] left) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            Component child = c.getComponent(i);
            // The counter is compared before it is decremented: with left {2} the third match is
            // returned. A container that matched but was skipped is still searched below.
            if (type.isInstance(child) && left[0]-- == 0) {
                return child;
            }
            // Depth-first: the subtree of a child is searched before its later siblings.
            Component found = child instanceof Container ? find((Container) child, type, left) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void buildCompilesTheSourcesOfTheProjectsRootsAndListsTheErrors() throws Exception {
        // Kind 0 with sources under src/app, where Main uses Util from the same package.
        File folder = project(0, "Imported", new String[] {
            "src/app/Main.java", "package app;\npublic class Main { String s = Util.NAME; }\n",
            "src/app/Util.java", "package app;\nclass Util { static final String NAME = \"u\"; }\n"});
        run(new File(folder, "src/app/Main.java"), "Build");
        waitFor("", 0);
        // The class files are expected next to their sources.
        assertTrue(new File(folder, "src/app/Main.class").isFile() && new File(folder, "src/app/Util.class").isFile());
        File broken = new File(folder, "src/app/Broken.java");
        // A second file with a type error on its row 3 is added after the first build.
        Files.write(broken.toPath(), "package app;\nclass Broken {\n  int x = \"text\";\n}\n".getBytes("UTF-8"));
        run(broken, "Build");
        String text = waitFor("Broken.java:3:", 0);
        // Counts the newlines before the error text. For "a\nb\nBroken.java:3: …" the prefix
        // "a\nb\n" splits, with limit -1, into 3 parts, giving row 2, the row of the message.
        int row = text.substring(0, text.indexOf("Broken.java:3:")).split("\n", -1).length - 1;
        // The console row of the message must carry a problem entry.
        assertNotNull(window.getOutputLog().getProblem(row));
    }

    @Test
    public void aProjectUsingAntBuildsItsTargetsWithItsAntSettings() throws Exception {
        // Read as the Ant home for the build below.
        app.getConfiguration().setValue("ANT_HOME_PATH", "/usr/share/ant");
        // The build file has two targets. The empty work/.keep only serves to make the work
        // folder.
        final File folder = project(1, "Anted", new String[] {"tasks.xml", "<project>"
            + "<target name=\"one\"><echo message=\"one ${vm} ${arg} in ${user.dir}\"/></target>"
            + "<target name=\"two\"><echo message=\"two in ${user.dir}\"/></target></project>\n", "work/.keep", ""});
        TestApp.onEventThread(new Runnable() {
            public void run() {
                // The configuration is cloned, edited and handed back through replaceProject,
                // which makes it the project's settings.
                AntTaskEntry changed = (AntTaskEntry) app.getClasspathManager().getConfig().clone();
                changed.ant = new BuildSettings();
                changed.ant.useAnt = true;
                changed.ant.buildFile = app.getClasspathManager().makeRef(new File(folder, "tasks.xml").getPath());
                changed.ant.workingDirectory = app.getClasspathManager().makeRef(new File(folder, "work").getPath());
                changed.ant.buildTargets = "one";
                changed.ant.rebuildTargets = "two";
                changed.ant.additionalVmArguments = "-Dvm=fromvm";
                changed.ant.additionalArguments = "-Darg=fromarg";
                window.getProjectManager().replaceProject(changed);
            }
        });
        // Ctrl+F9 runs the build targets. Target one echoes the vm and arg properties passed in
        // and user.dir, which must be the work folder.
        press(KeyEvent.VK_F9, KeyEvent.CTRL_DOWN_MASK);
        assertTrue(waitFor("BUILD SUCCESSFUL", 0).indexOf("one fromvm fromarg in " + new File(folder, "work")) != -1);
        // Ctrl+Shift+F9 runs the rebuild targets, here only two.
        press(KeyEvent.VK_F9, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK);
        String text = waitFor("two in " + new File(folder, "work"), 0);
        // No output of target one may remain, so the console holds only this run.
        assertTrue(text.indexOf("one ") == -1 && text.indexOf("BUILD SUCCESSFUL") != -1);
    }

    /** Presses the key in the main window, as the user does. */
    private static void press(final int key, final int modifiers) throws Exception {
        // The editor tabs get the focus first, as when the user types in the window.
        TestApp.focus(window, window.editorTabs());
        TestApp.onEventThread(new Runnable() {
            public void run() {
                JRootPane root = window.getRootPane();
                // A bare KEY_PRESSED with time 0 and no key char, sent straight to the root pane.
                root.dispatchEvent(new KeyEvent(root, KeyEvent.KEY_PRESSED, 0, modifiers, key, KeyEvent.CHAR_UNDEFINED));
            }
        });
    }

    @Test
    public void rebuildWithJavacTakesTheDialogsSettings() throws Exception {
        // Kind 0 with a single source in pkg.
        File folder = project(0, "Rebuilt", new String[] {"pkg/A.java", "package pkg;\npublic class A { }\n"});
        run(new File(folder, "pkg/A.java"), "Rebuild");
        Window dialog = null;
        // Polls up to 100 times at 100 ms. If several showing dialogs of that type exist, the last
        // one in the window list is kept.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                dialog = w instanceof JavacRebuildDialog && w.isShowing() ? w : dialog;
            }
        }
        final Window shown = dialog;
        final File classes = new File(folder, "classes");
        // The first text field takes the output folder and the third, skip 2, the extra options.
        // Then the first button is clicked.
        TestApp.onEventThread(new Runnable() {
            public void run() {
                ((CopyCutTextField) find(shown, CopyCutTextField.class, 0)).setText(classes.getPath());
                ((CopyCutTextField) find(shown, CopyCutTextField.class, 2)).setText("-verbose");
                ((ThemedButton) find(shown, ThemedButton.class, 0)).doClick();
            }
        });
        // With -verbose, javac's output includes "[wrote …]" lines naming each class file.
        assertTrue(waitFor("[wrote ", 0).indexOf("classes/pkg/A.class") != -1);
        assertTrue(new File(classes, "pkg/A.class").isFile());
        // The options entered in the dialog are kept in the project's configuration.
        assertEquals("-verbose", app.getClasspathManager().getConfig().otherOptions);
    }

    @Test
    public void anAppletRunsInTheAppletViewer() throws Exception {
        // Kind 4 with no files of its own; the page index.html used below is not written here.
        File folder = project(4, "Shown", new String[0]);
        // The applet source is written after the project exists, replacing any file of that name
        // already there.
        Files.write(new File(folder, "Shown.java").toPath(), ("public class Shown extends java.applet.Applet {\n"
            + "  public void init() { System.out.println(\"applet \" + getParameter(\"width\") + \" \" + getCodeBase()); }\n}\n").getBytes("UTF-8"));
        run(new File(folder, "index.html"), "Execute");
        // State 2 is waited for while the viewer still runs. The line shows the width parameter
        // 300 and a code base under the folder's URI.
        assertTrue(waitFor("applet 300", 2).indexOf(folder.toURI().toString()) != -1);
    }

    @Test
    public void aServletRunsInTomcatAndTheWebBrowserOpensAfterTheDelay() throws Exception {
        // The stub browser writes the URL it gets into this log.
        File log = new File(Files.createTempDirectory("browser").toFile(), "browser.log");
        // Every tool of kind Web Browser becomes /bin/sh running stubs/browser with the $URL$
        // placeholder, left as written, and the log path.
        for (int i = 0; i < app.getTools().size(); i++) {
            FileSpec tool = app.getTools().getTool(i);
            if (tool.kind.equals("Web Browser")) {
                tool.executable = "/bin/sh";
                tool.parameters = "\"" + new File("stubs/browser").getAbsolutePath() + "\" \"$URL$\" \"" + log + "\"";
            }
        }
        // Kind 5 with no files of its own; the servlet source opened below is not written here.
        File folder = project(5, "Served", new String[0]);
        run(new File(folder, "src/ServedServlet.java"), "Execute");
        // Waits with state 2, the server still running.
        waitFor("Server startup", 2);
        InputStream in = new URL("http://localhost:8080/Served/").openStream();
        // The page the template's servlet serves must contain its greeting.
        assertTrue(new String(in.readAllBytes(), "UTF-8").indexOf("Hello from Served!") != -1);
        in.close();
        // The template's settings: http://localhost:8080, 8 seconds after the start.
        for (int i = 0; i < 150 && !log.isFile(); i++) {
            Thread.sleep(100);
        }
        // The log is polled up to 150 times at 100 ms, about 15 s, and must hold exactly the URL
        // and one newline.
        assertEquals("http://localhost:8080\n", new String(Files.readAllBytes(log.toPath()), "UTF-8"));
    }

    @Test
    public void stopEndsTheInternalCompiler() throws Exception {
        // 400 entries make 200 classes. Names take the even index i, so they run C0, C2, … C398,
        // each with a generic stream method to give the compiler work.
        String[] files = new String[400];
        for (int i = 0; i < files.length; i += 2) {
            files[i] = "src/p/C" + i + ".java";
            files[i + 1] = "package p;\npublic class C" + i + " { java.util.List<java.util.Map<String, Integer>> f(int n) {"
                + " return java.util.stream.IntStream.range(0, n).mapToObj(k -> java.util.Map.of(\"" + i + "\" + k, k)).toList(); } }\n";
        }
        // The folder's sources lie under src/p, the package of each class.
        File folder = project(0, "Stopped", files);
        run(new File(folder, "src/p/C0.java"), "Build");
        // The stop follows straight after the build is queued, while the compiler runs.
        TestApp.onEventThread(new Runnable() {
            public void run() {
                window.getProcessController().stopProcess();
            }
        });
        // The stopped thread ends as soon as it can, before the compiler wrote the classes.
        boolean running = true;
        // Polls up to 100 times at 50 ms until no live thread is named Internal compiler.
        for (int i = 0; i < 100 && running; i++) {
            Thread.sleep(50);
            running = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                running |= t.getName().equals("Internal compiler");
            }
        }
        // C398 is the last class, so its missing class file shows the compile did not finish.
        assertTrue(!running && !new File(folder, "src/p/C398.class").isFile());
        // State 0 means no process is left running.
        assertEquals(0, window.getProcessController().getProcessState());
    }
}
