/**
 * Signed fields are malformed or their signature does not match.
 */
public abstract class FieldIntegrityException extends Exception {
}
