/*
 * Checks the cursor each int collection exposes as its iterator field: a walk begins with startAt,
 * reset or clear, every hasNext call steps to the next entry, and next, nextKey, currentKey, value
 * and current read that entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The model walks its int collections through one cursor: hasNext moves, the readers do not. */
public class IntCursorTest {
  @Test
  public void keyedWalkGivesOnlyThatKeysValues() {
    IntIntMultiMap map = new IntIntMultiMap();
    map.putUnique(1, 10);
    map.putUnique(2, 20);
    map.putUnique(1, 11);
    int sum = 0;
    // Key 1 holds 10 and 11 and key 2 holds 20; a walk started at key 1 yields only 10 and 11,
    // summing to 21.
    for (map.iterator.startAt(1); map.iterator.hasNext();) {
      assertEquals(1, map.iterator.nextKey());
      sum += map.iterator.next();
    }
    assertEquals(21, sum);
    // Key 3 was never put, so its walk ends at once.
    map.iterator.startAt(3);
    assertFalse(map.iterator.hasNext());
  }

  @Test
  public void readersDoNotMoveTheCursor() {
    IntHashSet set = new IntHashSet();
    set.add(0);
    set.iterator.reset();
    assertTrue(set.iterator.hasNext());
    assertEquals(0, set.iterator.next());
    assertEquals(0, set.iterator.currentKey());
    assertFalse(set.iterator.hasNext());
    IntPairSet pairs = new IntPairSet();
    pairs.add(4, 5);
    pairs.iterator.reset();
    assertTrue(pairs.iterator.hasNext());
    assertEquals(4, pairs.iterator.next());
    assertEquals(5, pairs.iterator.value());
    IntMap ints = new IntMap();
    ints.put(7, 8);
    ints.iterator.clear();
    assertTrue(ints.iterator.hasNext());
    assertEquals(7, ints.iterator.next());
    assertEquals(8, ints.iterator.current());
  }
}
