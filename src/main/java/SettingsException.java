/**
 * Checked exception type with no fields or constructors of its own.
 */
public class SettingsException extends Exception {
}
