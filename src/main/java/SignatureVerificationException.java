/**
 * Checked exception thrown by SignatureVerifier.hexToBytes when the hex input is malformed.
 */
public class SignatureVerificationException extends Exception
{
}
