/*
 * Exercises the Help menu of a real main window started once for the class. user.home points at a
 * fresh folder whose tools.xml sets the Web Browser tool to run the script stubs/browser through
 * /bin/sh with the URL and a log file. Each browser start adds a line to that log, which the tests
 * read back. The start accepts the licence through StartDialogs, which keep the licence and
 * evaluation box text for the first test. Other tests fire a menu action, find the dialog it
 * opens, press a button, and wait for it to close while the main window stays up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Scanner;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Help menu's jobs in the running program, which starts behind the licence and the evaluation
 * box; the web browser is the stand-in under stubs/, set up as the user's web browser tool.
 */
public class HelpMenuTest {
    private static File home;
    /**
     * The log the browser script writes, one line for each start of the configured tool.
     */
    private static File browserLog;
    private static BuildConfig app;

    @BeforeClass
    public static void start() throws Exception {
        home = Files.createTempDirectory("help").toFile();
        browserLog = new File(home, "browser.log");
        File settings = new File(home, ".javaide");
        settings.mkdirs();
        FileWriter w = new FileWriter(new File(settings, "tools.xml"));
        // The &quot; marks make the script path, the URL and the log path pass as single
        // arguments. $URL$ stands for the page the program opens.
        w.write("<Tools><Tool name=\"Web Browser\" kind=\"Web Browser\" executable=\"/bin/sh\" parameters=\"&quot;"
            + new File("stubs/browser").getAbsolutePath() + "&quot; &quot;$URL$&quot; &quot;" + browserLog + "&quot;\"/></Tools>");
        w.close();
        // Set before the app is built, so the settings above are the ones it reads.
        System.setProperty("user.home", home.getPath());
        StartDialogs.acceptAtStart();
        OptionSet options = new OptionSet();
        options.items = new Vector();
        app = new BuildConfig(options);
    }

    /** Runs the Help menu's action; the dialog it opens waits on the event thread. */
    private static void run(final String name) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                AppContext.getActionManager(app.getWindow()).getAction(name).actionPerformed(new ActionEvent(app.getWindow(), 0, null));
            }
        });
    }

    /**
     * Polls up to 100 times at 50 ms, about five seconds, for the dialog to hide. Then it checks
     * that the main window is still showing.
     */
    private static void closed(Window w) throws Exception {
        for (int i = 0; i < 100 && w.isShowing(); i++) {
            Thread.sleep(50);
        }
        assertFalse(w.isShowing());
        assertTrue(app.getWindow().isShowing());
    }

    @Test
    public void theFirstStartAsksForTheLicenceThenShowsTheEvaluationDays() throws Exception {
        assertTrue(StartDialogs.licenceText.contains("EVALUATION LICENCE"));
        // The first start counts one day of use, leaving 29 of the 30 days.
        assertTrue(StartDialogs.boxText.contains("You have used the software on 1 day,"));
        assertTrue(StartDialogs.boxText.contains("29 days remaining."));
        // A fresh License reads the saved count back from the settings folder.
        assertEquals(1, new License(new File(home, ".javaide/license")).getUsedDays());
        assertTrue(app.getWindow().isShowing());
    }

    @Test
    public void theAboutBoxIsTheEvaluationBoxWhileTheLicenceIsATrial() throws Exception {
        run("showCopyrightDialog");
        Window w = StartDialogs.find(AboutDialog2.class);
        assertTrue(StartDialogs.text(w).contains("29 days remaining."));
        StartDialogs.press(w, "OK");
        closed(w);
    }

    @Test
    public void theLicenceFromTheMenuIsOnlyShown() throws Exception {
        run("showLicenseDialog");
        Window w = StartDialogs.find(LicenseDialog.class);
        assertTrue(StartDialogs.text(w).contains("EVALUATION LICENCE"));
        // Opened from the menu, the licence has no Reject button, only OK.
        assertNull(StartDialogs.button(w, "Reject"));
        StartDialogs.press(w, "OK");
        closed(w);
    }

    @Test
    public void registrationRefusesEveryEditedSerial() throws Exception {
        run("showRegistrationDialog");
        final Window w = StartDialogs.find(SerialDialog2.class);
        // The results are kept in an array because they are taken on the event thread but asserted
        // on the test thread.
        final boolean[] enabled = new boolean[2];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                JTextField field = (JTextField) find(w, JTextField.class);
                // Both an edited serial and an empty field must leave OK disabled.
                field.setText("1234-5678-9ABC-DEF0");
                enabled[0] = StartDialogs.button(w, "OK").isEnabled();
                field.setText("");
                enabled[1] = StartDialogs.button(w, "OK").isEnabled();
            }
        });
        assertFalse(enabled[0]);
        assertFalse(enabled[1]);
        StartDialogs.press(w, "Cancel");
        closed(w);
        assertTrue(app.getLicense().isTrial());
    }

    /**
     * Four bytes in no image format make the image fail to load. The timeout turns a constructor
     * that waits forever into a failure after ten seconds.
     */
    @Test(timeout = 10000, expected = ImageLoadException.class)
    public void aLogoThatFailsToLoadIsRefusedInsteadOfWaitingForever() throws Exception {
        new ImageComponent(Toolkit.getDefaultToolkit().createImage(new byte[] {1, 2, 3, 4}));
    }

    /**
     * Depth-first search that returns the first component of the type, or null when there is none.
     */
    static Component find(Container c, Class type) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            Component f = type.isInstance(c.getComponent(i)) ? c.getComponent(i)
                : c.getComponent(i) instanceof Container ? find((Container) c.getComponent(i), type) : null;
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void systemInformationShowsTheMemoryAndTheVirtualMachine() throws Exception {
        run("showSystemInfoDialog");
        Window w = StartDialogs.find(SystemInfoDialog.class);
        String text = StartDialogs.text(w);
        // The (?s) flag lets .* run across the lines of the dialog's text.
        assertTrue(text, text.matches("(?s).*\\d+ KB of \\d+ KB used.*"));
        assertTrue(text.contains(System.getProperty("java.version")));
        StartDialogs.press(w, "OK");
        closed(w);
    }

    @Test
    public void helpContentsAndTheWebSiteOpenInTheWebBrowserTool() throws Exception {
        run("showHelpContents");
        String url = nextBrowserLine(0);
        assertTrue(url.endsWith("/help/index.html"));
        // The help URL is fetched to check that it serves the help contents page.
        Scanner s = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A");
        assertTrue(s.next().contains("<h1>Help contents</h1>"));
        s.close();

        // Menu index 6 is taken to be Help. The website item is found by the end of its text, and
        // its action is then run by name.
        JMenu help = app.getWindow().getJMenuBar().getMenu(6);
        Action site = null;
        for (int i = 0; i < help.getItemCount(); i++) {
            JMenuItem item = help.getItem(i);
            if (item != null && item.getText().endsWith("website...")) {
                site = item.getAction();
            }
        }
        assertTrue(site.isEnabled());
        run((String) site.getValue(Action.NAME));
        assertEquals(AboutDialog.WEB_SITE, nextBrowserLine(1));
    }

    @Test
    public void theWebBrowserToolStartsFromAFolderWithABlankInItsPath() throws Exception {
        // The blank in the folder name checks that the tool's executable path is passed whole.
        File browser = new File(home, "web browser/browser");
        browser.getParentFile().mkdirs();
        Files.copy(new File("stubs/browser").toPath(), browser.toPath());
        browser.setExecutable(true);
        File log = new File(home, "blank.log");
        FileSpec tool = null;
        for (int i = 0; i < app.getTools().size(); i++) {
            if (app.getTools().getTool(i).kind.equals("Web Browser")) {
                tool = app.getTools().getTool(i);
            }
        }
        // The live tool's executable and parameters are swapped and put back in finally, because
        // later tests share the tool list.
        String executable = tool.executable, parameters = tool.parameters;
        tool.executable = browser.getPath();
        tool.parameters = "\"$URL$\" \"" + log + "\"";
        try {
            run("showHelpContents");
            // Polls up to 200 times at 50 ms, about ten seconds, for the log to appear.
            for (int i = 0; i < 200 && !log.exists(); i++) {
                Thread.sleep(50);
            }
            assertTrue("the browser was not started", log.exists());
            assertTrue(Files.readAllLines(log.toPath()).get(0).endsWith("/help/index.html"));
        } finally {
            tool.executable = executable;
            tool.parameters = parameters;
        }
    }

    /**
     * Waits up to about ten seconds for the log to hold more than index lines, since earlier lines
     * come from earlier browser starts. If that never happens it fails with an AssertionError.
     */
    private static String nextBrowserLine(int index) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (browserLog.exists()) {
                List lines = Files.readAllLines(browserLog.toPath());
                if (lines.size() > index) {
                    return (String) lines.get(index);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the browser was not started");
    }
}
