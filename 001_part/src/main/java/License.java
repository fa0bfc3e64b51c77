import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The licence of this installation: the serial number that was registered, checked by
 * LicenseChecker against the product's public key. No public key ships with this build, so every
 * serial is refused and the program runs as an evaluation.
 */
public class License {
    private static final byte[] PUBLIC_KEY = {};
    private static final byte[] PUBLIC_KEY_DIGEST = {};
    private static final int MIN_VERSION = 1;

    private String serialNumber = "";
    private LicenseChecker checker;

    /**
     * Reads the serial registered for this user (file) if there is one.
     */
    public License(File file) {
        if (file.exists()) {
            Properties p = new Properties();
            try {
                InputStream in = new FileInputStream(file);
                try {
                    p.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
            }
            serialNumber = p.getProperty("serial", "");
            checker = check(serialNumber);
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
}
