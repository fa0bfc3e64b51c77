/**
 * Cursor over the entries of an IntObjectMap. hasNext advances; the readers give the current
 * entry without moving.
 */
public abstract class KeyIterator {
  public abstract void reset();

  public abstract boolean advance();

  public abstract int getKey();

  public abstract Object getValue();

  public boolean hasNext() {
    return advance();
  }

  public int key() {
    return getKey();
  }

  public int nextKey() {
    return getKey();
  }

  public Object value() {
    return getValue();
  }

  public Object nextValue() {
    return getValue();
  }
}
