/*
 * A callback that is given a collector and an untyped Vector of items to process.
 */
import java.util.Vector;

public interface ItemsHandler {
  void handle(ItemCollector handler, Vector items);
}
