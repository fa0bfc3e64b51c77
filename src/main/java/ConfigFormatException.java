/**
 * A project file that is not well-formed XML.
 */
public class ConfigFormatException extends Exception {
}
