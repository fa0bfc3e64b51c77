/**
 * A no-argument action with no result, run by whoever holds it.
 */
public interface Callback{
    void run();
}
