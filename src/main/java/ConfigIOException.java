/**
 * A project file that cannot be read, or whose settings are incomplete.
 */
public class ConfigIOException extends Exception {
}
