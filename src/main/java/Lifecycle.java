/**
 * Contract for objects that can be started, reset and stopped.
 */
public interface Lifecycle {
  void start();
  void reset();
  void stop();
}
