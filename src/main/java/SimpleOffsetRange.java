/**
 * An offset range belonging to a BufferChangeSequenceBuilder and fixed at construction: both start
 * getters return start, both end getters return end, and the description is empty.
 */
public class SimpleOffsetRange extends BufferChangeSequenceBuilder.OffsetRange {

  public int getEnd() {
    return end;
  }

  public int getStart() {
    return start;
  }

  public int getEndOffset() {
    return end;
  }

  public int getStartOffset() {
    return start;
  }

  public String getDescription() {
    return "";
  }

  public SimpleOffsetRange(BufferChangeSequenceBuilder owner, int start, int end) {
    owner.super(null);
    this.owner = owner;
    this.start = start;
    this.end = end;
  }

  private int start;
  private int end;
  private final BufferChangeSequenceBuilder owner;
}
