/*
 * Tests the licence's evaluation mode over a settings folder written to a fresh temporary
 * directory. The folder's evaluation file holds a day count and the epoch day of last use. License
 * objects over that folder are checked for refused serials and for the day count. The expired case
 * runs this class's main in a second JVM whose user.home points at such a folder. A daemon thread
 * there presses buttons in the start dialogs, and the parent reads the child's output and exit
 * code.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Scanner;
import java.util.Vector;

import org.junit.Test;

/**
 * The licence has no key, so every serial is refused and the program runs as an evaluation whose
 * days of use are counted once a day; an expired evaluation ends the program at its start.
 */
public class EvaluationTest {
    /**
     * Writes the evaluation file as two key=value lines into a .javaide folder below a new
     * temporary directory, and returns that folder. The value last is an epoch day as
     * LocalDate.toEpochDay gives it, so settings("4", today - 3) means four days used, the last
     * one three days ago.
     */
    private static File settings(String days, long last) throws Exception {
        File dir = new File(Files.createTempDirectory("eval").toFile(), ".javaide");
        dir.mkdirs();
        FileWriter w = new FileWriter(new File(dir, "evaluation"));
        w.write("days=" + days + "\nlast=" + last + "\n");
        w.close();
        return dir;
    }

    @Test
    public void everySerialIsRefusedAndNoneIsStored() throws Exception {
        File dir = settings("0", 0);
        License license = new License(new File(dir, "license"));
        assertTrue(license.isTrial());
        assertFalse(license.isValidSerialNumber(""));
        assertFalse(license.isValidSerialNumber("1234-5678-9ABC-DEF0"));
        assertFalse(license.isValidSerialNumber("\"a\";\"1\";\"2\";\"3\";\"4\";\"5\";\"6\";\"7\";\"0a0b\";"));
        // Registering with a refused serial must leave the trial flag set and must write no
        // licence file.
        license.register("1234-5678-9ABC-DEF0", true);
        assertTrue(license.isTrial());
        assertFalse(new File(dir, "license").exists());
    }

    @Test
    public void eachDayOfUseCountsOnceAndAClockSetBackCountsAnotherDay() throws Exception {
        long today = LocalDate.now().toEpochDay();
        File dir = settings("4", today - 3);
        License license = new License(new File(dir, "license"));
        // Last use was three days ago, so the first call raises the count from 4 to 5. The second
        // call on the same day leaves it at 5. A new License rereads the file, which shows that
        // the count was saved.
        license.countDayOfUse();
        license.countDayOfUse();
        assertEquals(5, new License(new File(dir, "license")).getUsedDays());

        // A last-use day three days in the future, as after the clock is set back, still counts
        // today once: 4 becomes 5.
        dir = settings("4", today + 3);
        new License(new File(dir, "license")).countDayOfUse();
        assertEquals(5, new License(new File(dir, "license")).getUsedDays());
    }

    /**
     * Starts the program on an evaluation used on 30 days before today, and leaves the evaluation
     * box by the button named (and Cancel in the registration dialog it may open).
     */
    public static void main(String[] args) throws Exception {
        // The thread runs beside the program's start, which blocks in its dialogs. It finds the
        // evaluation box, prints the box's text for the parent process to read, and presses the
        // button given as the first argument.
        final String button = args[0];
        Thread t = new Thread() {
            public void run() {
                try {
                    Window w = StartDialogs.find(AboutDialog2.class);
                    System.out.println(StartDialogs.text(w));
                    StartDialogs.press(w, button);
                    if (button.equals("Register...")) {
                        StartDialogs.press(StartDialogs.find(SerialDialog2.class), "Cancel");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // As a daemon, this thread does not keep the JVM running if the program ends first.
        t.setDaemon(true);
        t.start();
        OptionSet options = new OptionSet();
        options.items = new Vector();
        // The parent expects exit code 0, so the program must end inside this constructor.
        // Reaching the next line exits with 3 and fails the test.
        new BuildConfig(options);
        System.exit(3);
    }

    private static String startExpired(String button) throws Exception {
        // Thirty days are already used and the last use is epoch day 0. A configuration file is
        // also saved for the child to find.
        File dir = settings("30", 0);
        new Configuration().save(new File(dir, "configuration.xml"));
        // The child uses the same JVM and class path, with user.home set to the directory that
        // holds .javaide, so it reads the settings written above. Its error stream is merged, so
        // stack traces from the watcher thread show in the captured output.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + dir.getParent(),
            "-cp", System.getProperty("java.class.path"), "EvaluationTest", button).redirectErrorStream(true).start();
        // With the \A delimiter, next() returns the whole output up to the end of the stream,
        // which comes when the child exits.
        String out = new Scanner(p.getInputStream()).useDelimiter("\\A").next();
        // The output is the assertion message, so a wrong exit code shows what the child printed.
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    @Test
    public void anExpiredEvaluationEndsTheProgramAtItsStart() throws Exception {
        assertTrue(startExpired("Exit").contains("Your evaluation version has expired."));
        assertTrue(startExpired("Register...").contains("Your evaluation version has expired."));
    }
}
