import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.util.Properties;

/**
 * The licence of this installation: the serial number that was registered, checked by
 * LicenseChecker against the product's public key. No public key ships with this build, so every
 * serial is refused and the program runs as an evaluation, whose days of use are counted in the file
 * "evaluation" beside the licence file.
 */
public class License {
    private static final byte[] PUBLIC_KEY = {};
    private static final byte[] PUBLIC_KEY_DIGEST = {};
    private static final int MIN_VERSION = 1;

    private static final int EVALUATION_DAYS = 30;

    private final File file;
    private final File evaluationFile;
    private String serialNumber = "";
    private LicenseChecker checker;
    private int usedDays;

    /**
     * Reads the serial registered for this user (file), else the one registered for this machine,
     * and the days of use counted so far.
     */
    public License(File file) {
        this.file = file;
        this.evaluationFile = new File(file.getParentFile(), "evaluation");
        File machineFile = new File(installationDir(), "license");
        Properties p = read(file.exists() ? file : machineFile);
        serialNumber = p.getProperty("serial", "");
        checker = check(serialNumber);
        usedDays = parseInt(read(evaluationFile).getProperty("days"));
    }

    private static File installationDir() {
        try {
            File dir = new File(License.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return dir.isDirectory() ? dir : dir.getParentFile();
        } catch (Exception e) {
            return new File(".");
        }
    }

    private static Properties read(File f) {
        Properties p = new Properties();
        try {
            InputStream in = new FileInputStream(f);
            try {
                p.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
        }
        return p;
    }

    private static void write(File f, Properties p) throws IOException {
        f.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(f);
        try {
            p.store(out, null);
        } finally {
            out.close();
        }
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static LicenseChecker check(String serial) {
        LicenseChecker c = new LicenseChecker(MIN_VERSION);
        c.verify(PUBLIC_KEY, PUBLIC_KEY_DIGEST, serial.getBytes());
        return c.isValid() ? c : null;
    }

    public boolean isTrial() {
        return checker == null;
    }

    public boolean isEducational() {
        return checker != null && "Educational".equalsIgnoreCase(checker.getProduct());
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public boolean isValidSerialNumber(String serial) {
        return check(serial) != null;
    }

    public boolean isRegistered() {
        return checker != null;
    }

    public int getTotalDays() {
        return EVALUATION_DAYS;
    }

    /**
     * The different days on which this evaluation was used, today included once it is counted.
     */
    public int getUsedDays() {
        return usedDays;
    }

    /**
     * Counts today as a day of use unless it was the last day counted, and writes the count at once.
     * A clock set back counts as another day.
     */
    public void countDayOfUse() throws IOException {
        Properties p = read(evaluationFile);
        String today = String.valueOf(LocalDate.now().toEpochDay());
        if (!today.equals(p.getProperty("last"))) {
            usedDays = parseInt(p.getProperty("days")) + 1;
            p.setProperty("days", String.valueOf(usedDays));
            p.setProperty("last", today);
            write(evaluationFile, p);
        }
    }

    /**
     * Stores a serial that passes the check, for the current user or for every user of this
     * machine; a refused serial is not stored and the licence stays as it is.
     */
    public void register(String serial, boolean user) throws IOException, ReportException {
        LicenseChecker c = check(serial);
        if (c == null) {
            return;
        }
        Properties p = new Properties();
        p.setProperty("serial", serial);
        write(user ? file : new File(installationDir(), "license"), p);
        serialNumber = serial;
        checker = c;
    }

    /**
     * Ends a registration dialog. Nothing waits for it here: the check for another copy running
     * with the same serial is not in this build.
     */
    public void finish() {
    }
}
