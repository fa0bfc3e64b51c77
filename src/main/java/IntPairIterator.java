/**
 * Cursor over the pairs of an IntPairSet. hasNext advances; the readers give the current pair
 * without moving.
 */
public abstract class IntPairIterator {
  public abstract void reset();

  public abstract boolean advance();

  public abstract int key();

  public abstract int value();

  public boolean hasNext() {
    return advance();
  }

  public int next() {
    return key();
  }
}
