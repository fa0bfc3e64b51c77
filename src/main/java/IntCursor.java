/**
 * Cursor over the values of an IntHashSet. hasNext advances; next and the other readers give the
 * current value without moving.
 */
public abstract class IntCursor {
  public abstract void reset();

  public abstract boolean advance();

  public abstract int current();

  public boolean hasNext() {
    return advance();
  }

  public boolean hasMoreElements() {
    return advance();
  }

  public int next() {
    return current();
  }

  public int nextKey() {
    return current();
  }

  public int nextValue() {
    return current();
  }

  public int currentKey() {
    return current();
  }

  public void init() {
    reset();
  }

  public void rewind() {
    reset();
  }

  public void clear() {
    reset();
  }
}
