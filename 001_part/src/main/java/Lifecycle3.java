/**
 * Declaration order implies no call order for these hooks.
 */
public interface Lifecycle3 {

    void stop();

    void start();

    void init();

    void finish();
}
