/*
 * An ordered object store in an array used as a ring, where logical position i lives at slot (head
 * + i) modulo capacity. The one-argument constructor gives a buffer that doubles from 16 slots and
 * keeps head at 0. The two-argument constructor fixes capacity, and adding to a full fixed buffer
 * overwrites the oldest element. With fifo 0, public indices count from the newest element; any
 * other value counts from the oldest.
 */
import java.util.Arrays;

public class ObjectRingBuffer {
  private int fifo;
  private int size;
  private int head;
  private Object[] elements;
  private boolean growable;

  public ObjectRingBuffer(int fifo) {
    this.fifo = fifo;
    growable = true;
    elements = new Object[16];
  }

  public ObjectRingBuffer(int length, int fifo) {
    this.elements = new Object[length];
    this.fifo = fifo;
  }

  public void addFirst(Object object) {
    // Only growable buffers take this path. The shift starts at slot 0, which is logical 0 because
    // head stays 0 in a growable buffer.
    if(!growable) throw new InternalError();
    if(size == ((Object[])elements).length) {
      Object[] new_elements = new Object[((Object[])elements).length * 2];
      System.arraycopy((Object[])elements, 0, new_elements, 0, ((Object[])elements).length);
      elements = new_elements;
    }
    System.arraycopy((Object[])elements, 0, (Object[])elements, 1, size);
    ((Object[])elements)[0] = object;
    size++;
  }

  private void append(Object object) {
    if(growable && size == ((Object[])elements).length) {
      Object[] new_elements = new Object[((Object[])elements).length * 2];
      System.arraycopy((Object[])elements, 0, new_elements, 0, ((Object[])elements).length);
      elements = new_elements;
    }
    // A full fixed buffer overwrites its oldest slot and advances head. For example, capacity 4
    // holding a,b,c,d with head 0 becomes e,b,c,d with head 1, read as b,c,d,e.
    if(size < ((Object[])elements).length) ((Object[])elements)[size++] = object;
    else {
      ((Object[])elements)[head] = object;
      head = physicalIndex(1);
    }
  }

  public int indexOf(Object element) {
    int i = 0;
    while(true) {
      if(i >= size) return -1;
      Object obj = ((Object[])elements)[physicalIndex(i)];
      if(element == obj || element.equals(obj)) break;
      i++;
    }
    // The position is mirrored for fifo 0: with 5 elements, a match at logical 1 is reported as 3.
    if(fifo == 0) return size - i - 1;
    else return i;
  }

  public Object get(int index) {
    if(fifo == 0) index = size - index - 1;
    return ((Object[])elements)[physicalIndex(index)];
  }

  public void removeObject(Object element) {
    int index = indexOf(element);
    if(index != -1) removeAt(index);
  }

  public void toggle(Object element) {
    // A present element goes through removeAt, which moves it to the newest position; an absent
    // one is appended.
    int index = indexOf(element);
    if(index != -1) removeAt(index);
    else append(element);
  }

  public void removeAt(int index) {
    if(fifo == 0) index = size - index - 1;
    removeRaw(index);
  }

  public void remove(Object element) {
    int spec_idx = indexOf(element);
    if(spec_idx != -1) removeIndex(spec_idx);
  }

  public void removeIndex(int index) {
    if(fifo == 0) index = size - index - 1;
    // Unrolling into a new array with head 0 makes physical and logical positions equal, so a
    // single shift closes the gap.
    if(head != 0) {
      Object[] new_elements = new Object[((Object[])elements).length];
      System.arraycopy((Object[])elements, head, new_elements, 0, ((Object[])elements).length - head);
      System.arraycopy((Object[])elements, 0, new_elements, ((Object[])elements).length - head, head);
      elements = new_elements;
      head = 0;
    }
    System.arraycopy((Object[])elements, index + 1, (Object[])elements, index, size - index - 1);
    ((Object[])elements)[--size] = null;
  }

  public void clear() {
    Arrays.fill((Object[])elements, null);
    head = 0;
    size = 0;
  }

  public int size() {
    return size;
  }

  public ObjectRingBuffer copy() {
    ObjectRingBuffer other = new ObjectRingBuffer(((Object[])elements).length, fifo);
    System.arraycopy((Object[])elements, 0, (Object[])other.elements, 0, ((Object[])elements).length);
    other.size = size;
    other.head = head;
    other.growable = growable;
    return other;
  }

  public Object clone() {
    return copy();
  }

  private int physicalIndex(int index) {
    return (head + index) % ((Object[])elements).length;
  }

  private void removeRaw(int index) {
    int real_index = physicalIndex(index);
    Object obj = ((Object[])elements)[real_index];
    // Shifts the later slots down and writes the taken element back at the newest logical
    // position, so size does not change. A full fixed buffer first realigns head; for example,
    // moving a in a,b,c,d gives b,c,d,a.
    System.arraycopy((Object[])elements, real_index + 1, (Object[])elements, real_index, ((Object[])elements).length - real_index - 1);
    if(size == ((Object[])elements).length && !growable) {
      if(head > real_index) head--;
      System.arraycopy((Object[])elements, head, (Object[])elements, head + 1, ((Object[])elements).length - head - 1);
      head = physicalIndex(1);
    }
    ((Object[])elements)[physicalIndex(size - 1)] = obj;
  }
}
