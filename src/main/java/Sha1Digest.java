/*
 * Computes SHA-1 hashes through one shared MessageDigest created by initialize, which must run
 * before digestBytes.
 */
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1Digest {

  private static MessageDigest digest = null;

  public static void initialize() throws
      NoSuchAlgorithmException {
    if (digest == null) {
      digest = MessageDigest.getInstance("SHA-1");
    }
  }

  public static byte[] digestBytes(byte[] bytes) {
    if (digest == null) {
      throw new RuntimeException(){};
    }
    // Reset first so input left over from an earlier use cannot change this hash.
    digest.reset();
    return digest.digest(bytes);
  }
}
