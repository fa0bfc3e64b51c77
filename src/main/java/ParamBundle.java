/**
 * A plain mutable holder of a count, offset, size and optional names array. The three-argument
 * constructor leaves names null.
 */
public class ParamBundle {
  public int count;
  public int size;
  public int offset;
  public String[] names;

  public ParamBundle(int count, int offset, int size, String[] names) {
    this.count = count;
    this.offset = offset;
    this.size = size;
    this.names = names;
  }

  public ParamBundle(int count, int offset, int size) {
    this(count, offset, size, null);
  }
}
