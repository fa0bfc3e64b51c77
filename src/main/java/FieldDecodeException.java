/**
 * A list of fields cannot be decoded from its text form.
 */
public abstract class FieldDecodeException extends Exception {
}
