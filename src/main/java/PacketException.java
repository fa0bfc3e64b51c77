/**
 * Checked exception that adds no fields or methods to Exception.
 */
@SuppressWarnings("serial")
public class PacketException extends Exception {
}
