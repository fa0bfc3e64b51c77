/*
 * Checks a signed record and returns its data fields. verify first requires the SHA-1 of the
 * serialized key bytes to equal the given digest, and only then deserializes a PublicKey from
 * them. It then parses the ASCII record into unquoted fields and checks that the last field is a
 * hex signature over the other fields, each followed by a semicolon. Key problems surface as
 * InvalidKeyException, record and signature problems as FieldIntegrityException.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

public abstract class SignedFieldReader {

  public static String[] verify(byte[] key, byte[] digest,
                         byte[] dataFieldSet)
      throws InvalidKeyException, FieldIntegrityException,
             NoSuchAlgorithmException {
    // Sha1Digest must be initialized before checkDigest hashes the key.
    Sha1Digest.initialize();
    checkDigest(key, digest);
    SignatureVerifier.initVerifier();

    try {
      ObjectInputStream keyInputStream =
          new ObjectInputStream(new ByteArrayInputStream(key));
      PublicKey publicKey = (PublicKey)keyInputStream.readObject();

      String[] fields = parseFields(dataFieldSet);

      verifySignature(publicKey, fields);

      // E.g. fields [a, b, sig] yield [a, b]; verifySignature has already required at least two
      // fields, so the result holds at least one.
      String[] data = new String[fields.length - 1];
      System.arraycopy(fields, 0, data, 0, data.length);

      return data;

    }
    catch (IOException e) {
      // Unreadable key streams, unknown classes and objects that are not a PublicKey all map to
      // InvalidKeyException.
      throw new InvalidKeyException();
    }
    catch (ClassNotFoundException e) {
      throw new InvalidKeyException();
    }
    catch (ClassCastException e) {
      throw new InvalidKeyException();
    }
  }
  /**
   * Compares lengths first and then each byte, so a digest of any other length is rejected before
   * indexing.
   */
  private static void checkDigest(byte[] key, byte[] digest) throws
      InvalidKeyException {
    byte[] digest2 = Sha1Digest.digestBytes(key);
    if (digest2.length != digest.length) {
      throw new InvalidKeyException();
    }
    for (int i = 0; i < digest2.length; i++) {
      if (digest2[i] != digest[i]) {
        throw new InvalidKeyException();
      }
    }
  }

  /**
   * Each item from StringArrayCodec is unquoted in place; a byte outside 1..127 or a decode
   * failure becomes FieldIntegrityException.
   */
  private static String[] parseFields(byte[] dataFile)
      throws FieldIntegrityException {
    try {
      String ascii = toAsciiString(dataFile);
      String[] fields = new StringArrayCodec(ascii).getItems();
      for (int i = 0; i < fields.length; i++) {
        fields[i] = StringArrayCodec.unquote(fields[i]);
      }
      return fields;
    }
    catch (InvalidCharException e) {
      throw new FieldIntegrityException() {};
    }
    catch (FieldDecodeException e) {
      throw new FieldIntegrityException() {};
    }
  }

  private static void verifySignature(PublicKey publicKey,
                                      String[] fields) throws
      FieldIntegrityException {
    // At least one data field plus the signature is required. E.g. [a, b, sig] checks the hex
    // field sig against the ASCII bytes of a;b;.
    if (fields.length < 2) throw new FieldIntegrityException() {};
    String[] sign = new String[fields.length - 1];
    System.arraycopy(fields, 0, sign, 0, fields.length - 1);
    String unsignedFieldSet = joinFields(sign);

    try {
      byte[] unsignedBytes = toAsciiBytes(unsignedFieldSet);
      byte[] signatureBytes = SignatureVerifier.hexToBytes(
          fields[fields.length - 1]);
      if (!SignatureVerifier.verify(publicKey, unsignedBytes, signatureBytes)) {
        throw new FieldIntegrityException() {};
      }
    }
    catch (InvalidCharException e) {
      throw new FieldIntegrityException() {};
    }
    catch (SignatureVerificationException e) {
      throw new FieldIntegrityException() {};
    }
    catch (InvalidKeyException e) {
      throw new FieldIntegrityException() {};
    }
  }

  /**
   * Every field, including the last, is followed by ';', so [a, b] becomes a;b;.
   */
  private static String joinFields(String[] s) {
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < s.length; i++) {
      buf.append(s[i]);
      buf.append(';');
    }
    return buf.toString();
  }

  /**
   * char is unsigned, so c <= 0 rejects only NUL; together with c > 127 this keeps every byte in
   * 1..127. The message names the string and the index.
   */
  public static byte[] toAsciiBytes(String string)
      throws InvalidCharException {
    byte[] result = new byte[string.length()];
    for (int i = 0; i < string.length(); i++) {
      char c = string.charAt(i);
      if (c <= 0 || c > 127) {
        throw new InvalidCharException(string, i);
      }
      result[i] = (byte) c;
    }
    return result;
  }

  /**
   * Java bytes are signed, so bytes <= 0 rejects NUL and every value from 128 to 255. Each
   * accepted byte maps to the char with the same code.
   */
  public static String toAsciiString(byte[] bytes)
      throws InvalidCharException {
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < bytes.length; i++) {
      if (bytes[i] <= 0) {
        throw new InvalidCharException();
      }
      buf.append((char) bytes[i]);
    }
    return buf.toString();
  }

}
