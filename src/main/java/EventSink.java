/**
 * Declares four callbacks: begin, end, a text message, and a named rectangle given by position and
 * size.
 */
public interface EventSink {
    public void begin();

    public void report(String message);

    public void reportBounds(String name, int x, int y, int width, int height);

    public void end();
}
