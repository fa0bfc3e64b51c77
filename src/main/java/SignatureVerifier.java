/*
 * Checks DSA signatures through one static Signature instance that every caller shares.
 * initVerifier must run first and creates the instance only once; verify throws a RuntimeException
 * until then. hexToBytes turns a hex string into the byte array these checks take.
 */
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

public class SignatureVerifier
{
    private static Signature verifier;

    public static void initVerifier()
	throws NoSuchAlgorithmException
    {
	if (verifier == null)
	    verifier = Signature.getInstance("DSA");
    }

    public static boolean verify(PublicKey key, byte[] data, byte[] signature)
	throws InvalidKeyException
    {
	// Called before initVerifier, this throws instead of returning false.
	if (verifier == null)
	{
	    throw new RuntimeException()
	    {
	    };
	}
	verifier.initVerify(key);
	try
	{
	    verifier.update(data);
	    return verifier.verify(signature);
	}
	catch (SignatureException s)
	{
	    // A failure while updating or verifying reports the signature as not valid rather than
	    // throwing.
	    return false;
	}
    }

    public static byte[] hexToBytes(String string)
	throws SignatureVerificationException
    {
	// Each byte needs two digits, so a string of odd length is rejected before any decoding.
	if (string.length() % 2 != 0)
	    throw new SignatureVerificationException();
	byte[] bytes = new byte[string.length() / 2];

	// Each hex pair encodes a byte offset by 0x80
	for (int i = 0; i < string.length(); i += 2)
	{
	    String hex = string.substring(i,i + 2);
	    int value;
	    try
	    {
		value = Integer.parseInt(hex,16);
	    }
	    catch (NumberFormatException nf)
	    {
		throw new SignatureVerificationException();
	    }
	    // For example, "80" parses to 128 and is stored as 0, and "00" is stored as -128.
	    bytes[i / 2] = (byte)(value - 0x80);
	}

	return bytes;
    }
}
