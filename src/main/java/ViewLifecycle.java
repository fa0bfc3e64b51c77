/**
 * Four lifecycle hooks a view implements, with no arguments or results.
 */
public interface ViewLifecycle {

    void stop();

    void start();

    void init();

    void finish();
}
