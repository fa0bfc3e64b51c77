/**
 * Cursor over the entries of an IntIntMap, all of them after reset or those of one key after
 * start. hasNext advances; the readers give the current entry without moving.
 */
public abstract class IntIntIterator {
  public abstract void reset();

  public abstract void start(int key);

  public abstract boolean advance();

  public abstract int key();

  public abstract int value();

  public boolean hasNext() {
    return advance();
  }

  public int next() {
    return value();
  }

  public int nextKey() {
    return key();
  }

  public int nextValue() {
    return value();
  }

  public void seek(int key) {
    start(key);
  }

  public void startAt(int key) {
    start(key);
  }
}
