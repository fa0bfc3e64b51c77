/*
 * Verifies a signed license message against a public key and signature, then reads its fields. The
 * license is marked valid only when there are eight fields, the first equals the expected marker,
 * and the version is at least the minimum given at construction. Owner and product are kept once
 * the field count and the marker match.
 */
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

public class LicenseChecker {
    private int minVersion;
    private int version;
    private String owner;
    private String product;
    private boolean valid;

    public LicenseChecker(int minVersion) {
        this.minVersion = minVersion;
        this.valid = false;
    }

    public void verify(byte[] pubKey, byte[] message, byte[] signature) {
        long today = 0;
        try {
            String[] licenseFields =
                SignedFieldReader.verify(pubKey, message, signature);
            String magic = licenseFields[0];
            if (licenseFields.length != 8
                 || !magic.equals("CodeGuide"))
                return;
            String productField = licenseFields[1];
            version = Integer.parseInt(licenseFields[2]);
            owner = licenseFields[3];
            product = licenseFields[4];
            int expireEpoch =
                Integer.parseInt(licenseFields[5]);

            if (version >= minVersion)
                valid = true;
        }
        catch (FieldIntegrityException nvke) {
            valid = false;
        }
        catch (InvalidKeyException ike) {
            valid = false;
        }
        catch (NoSuchAlgorithmException nsae) {
            valid = false;
        }
    }

    public boolean isValid() {
        return valid;
    }

    public String getOwner() {
        return owner;
    }

    public String getProduct() {
        return product;
    }
}
