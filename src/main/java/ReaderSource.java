/*
 * Opens a Reader for a named entry of some source.
 */
import java.io.Reader;

public interface ReaderSource { public Reader openReader (String entry); }
