/**
 * Receives AbstractFileEntry items through addItem and removeItem calls.
 */
public interface Observer {
  void addItem(AbstractFileEntry item);
  void removeItem(AbstractFileEntry item);
}
