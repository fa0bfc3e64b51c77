import java.io.IOException;

/**
 * An I/O exception signalling a read failure.
 */
public class ReadFailureException extends IOException
{
}
