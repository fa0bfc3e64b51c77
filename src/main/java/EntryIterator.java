/**
 * Cursor over the entries of an IntIntMultiMap, all of them after reset or those of one key
 * after find. hasNext advances; the readers give the current entry without moving.
 */
public abstract class EntryIterator {
  public abstract void reset();

  public abstract void find(int key);

  public abstract boolean advance();

  public abstract int getKey();

  public abstract int getValue();

  public boolean hasNext() {
    return advance();
  }

  public int next() {
    return getValue();
  }

  public int nextKey() {
    return getKey();
  }

  public int currentKey() {
    return getKey();
  }

  public int nextValue() {
    return getValue();
  }

  public int value() {
    return getValue();
  }

  public int current() {
    return getValue();
  }

  public void start(int key) {
    find(key);
  }

  public void startAt(int key) {
    find(key);
  }

  public void seek(int key) {
    find(key);
  }

  public void resetTo(int key) {
    find(key);
  }
}
