import java.io.IOException;

/**
 * An IOException subtype used by the file history.
 */
public class HistoryException extends IOException {
}
