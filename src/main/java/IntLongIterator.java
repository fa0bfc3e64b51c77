/**
 * Cursor over the entries of an IntLongHashMap2. hasNext advances; the readers give the current
 * entry without moving.
 */
public abstract class IntLongIterator {
  public abstract void reset();

  public abstract boolean advance();

  public abstract int getKey();

  public abstract long getValue();

  public boolean hasNext() {
    return advance();
  }

  public int nextKey() {
    return getKey();
  }

  public long value() {
    return getValue();
  }

  public long nextValue() {
    return getValue();
  }
}
