import java.util.Enumeration;
import java.util.Vector;

/**
 * Maps (slot, position) pairs to values. Each slot holds a list of inclusive ranges. An end of
 * Integer.MAX_VALUE means the range runs to the end of the slot, which lets a value carry on into
 * following slots. Ranges with different values may overlap.
 */
public class RangeMap {
    /**
     * Indexed by slot number. Entries may be null for slots that never held a range or were
     * emptied.
     */
    private Vector slots;
    /**
     * Only ever set to false, so shiftRanges moves a range that starts exactly at the insertion
     * point instead of stretching it, except at position 0.
     */
    private boolean allowZeroStart;

    public RangeMap() {
        /* initialize instance variables */
        allowZeroStart = false;

        /* create the slots vector */
        initSlots();
    }

    /**
    * Put a single position into the map with a value.
    * @param v the value to associate with the position
    * @param s the slot of the position
    * @param p the position within the slot
    */
    public final void put(Object v, int s, int p) {
        putRange(v, s, p, s, p);
    }

    /**
     * Appends at the tail when add is true, which keeps the order of copied nodes; otherwise
     * pushes onto the head. Grows the vector and creates the slot on demand, so any non-negative s
     * is accepted. No merging happens here; callers follow with mergeSlot where they need it.
     */
    private void addNode(Object v, int s, int p0, int p1, boolean add) {
        if (slots.size() <= s) {
            slots.setSize(s + 1);
        }
        RangeSlot slot = (RangeSlot) slots.elementAt(s);
        if (slot == null) {
            slot = new RangeSlot();
            slots.setElementAt(slot, s);
        }
        if (add) {
            /* find tail */
            RangeNode tail = null;
            for (RangeNode r = RangeSlot.getHead(slot); r != null; r = RangeNode.getNext(r)) {
                tail = r;
            }
            /* create and append new node */
            RangeNode r = new RangeNode();
            RangeNode.setStart(r, p0);
            RangeNode.setEnd(r, p1);
            RangeNode.setValue(r, v);
            if (tail == null) {
                RangeSlot.setHead(slot, r);
            } else {
                RangeNode.setNext(tail, r);
            }
            RangeNode.setNext(r, null);
        } else {
            /* create and insert new node to head of list */
            RangeNode r = new RangeNode();
            RangeNode.setStart(r, p0);
            RangeNode.setEnd(r, p1);
            RangeNode.setValue(r, v);
            RangeNode.setNext(r, RangeSlot.getHead(slot));
            RangeSlot.setHead(slot, r);
        }
    }

    /**
     * Joins ranges with equal values that overlap or touch, e.g. (5..9,A) and (10..12,A) become
     * (5..12,A). Stored values must be non-null because equals is called on them. Each node
     * absorbs at most one later node per call, so two nodes with the same value may still touch
     * afterwards. Surviving nodes keep their order.
     */
    private void mergeSlot(int s) {
        if (slots.size() <= s)
            return;
        RangeSlot slot = (RangeSlot) slots.elementAt(s);
        if (slot == null)
            return;
        RangeSlot newSlot = new RangeSlot();
        RangeNode prev = null;
        /* traverse the slot list, skipping nodes already merged (end set to -1) */
        for (RangeNode r = RangeSlot.getHead(slot); r != null; ) {
            // Absorbed nodes carry end -1 and are dropped by never being relinked into newSlot.
            if (RangeNode.getEnd(r) < 0) {
                r = RangeNode.getNext(r);
                continue;
            }
            /*
             traverse the list from r, merging a node with the same value and
             setting the merged node's end to -1.
             */
            for (RangeNode nx = RangeNode.getNext(r); nx != null; nx = RangeNode.getNext(nx)) {
                /* merge if value is same */
                if (!RangeNode.getValue(r).equals(RangeNode.getValue(nx)))
                    continue;

                /* merge if r and nx intersect */
                if (RangeNode.getStart(nx) >= RangeNode.getStart(r) && RangeNode.getEnd(r) >= RangeNode.getEnd(nx)) {
                    /* nx contained inside r */
                    RangeNode.setEnd(nx, -1);
                    break;
                } else if (RangeNode.getStart(nx) <= RangeNode.getStart(r) && RangeNode.getEnd(r) <= RangeNode.getEnd(nx)) {
                    /* r contained inside nx */
                    RangeNode.setStart(r, RangeNode.getStart(nx));
                    RangeNode.setEnd(r, RangeNode.getEnd(nx));
                    RangeNode.setEnd(nx, -1);
                    break;
                } else if (RangeNode.getStart(nx) <= RangeNode.getStart(r) && RangeNode.getStart(r) <= RangeNode.getEnd(nx)) {
                    /* tail of nx inside r */
                    RangeNode.setStart(r, RangeNode.getStart(nx));
                    RangeNode.setEnd(nx, -1);
                    break;
                } else if (RangeNode.getStart(nx) <= RangeNode.getEnd(r) && RangeNode.getEnd(r) <= RangeNode.getEnd(nx)) {
                    /* head of nx inside r */
                    RangeNode.setEnd(r, RangeNode.getEnd(nx));
                    RangeNode.setEnd(nx, -1);
                    break;
                } else if (RangeNode.getEnd(r) == (RangeNode.getStart(nx) - 1)) {
                    /* nx is just past end of r */
                    RangeNode.setEnd(r, RangeNode.getEnd(nx));
                    RangeNode.setEnd(nx, -1);
                    break;
                } else if (RangeNode.getStart(r) == (RangeNode.getEnd(nx) + 1)) {
                    /* r is just past end of nx */
                    RangeNode.setStart(r, RangeNode.getStart(nx));
                    RangeNode.setEnd(nx, -1);
                    break;
                }
            }
            // Read next before setNext(r, null) below cuts the link.
            RangeNode next = RangeNode.getNext(r);

            /* move to newSlot set slot-header to first item. */
            if (prev == null) {
                RangeSlot.setHead(newSlot, r);
            } else {
                RangeNode.setNext(prev, r);
            }
            RangeNode.setNext(r, null);
            prev = r;
            r = next;
        }
        /* store into slots in position slot */
        slots.setElementAt(newSlot, s);
    }

    /**
    * Put a range into the map with a value.
    * @param v the value to associate with the range
    * @param s0 the beginning slot of the range
    * @param p0 the beginning position of the range
    * @param s1 the last slot of the range
    * @param p1 the last position of the range
    */
    public final void putRange(Object v, int s0, int p0, int s1, int p1) {
        // A negative start slot is clamped to 0; positions are used as given.
        if (s0 < 0)
            s0 = 0;
        if (s0 > s1) {
            return;
        }
        /* fit slots if need be */
        if (slots.size() <= s1) {
            slots.setSize(s1 + 1);
        }
        // A span over several slots is split per slot. For example, putRange(v, 2, 5, 4, 3) stores
        // 5..MAX in slot 2, 0..MAX in slot 3 and 0..3 in slot 4. Each slot is merged right after
        // its node is added.
        if (s0 != s1) {
            /* add node to the head of each slot in the range */
            addNode(v, s0, p0, Integer.MAX_VALUE, false);
            mergeSlot(s0);
            for (int i = s0 + 1; i < s1; i++) {
                addNode(v, i, 0, Integer.MAX_VALUE, false);
                mergeSlot(i);
            }
            addNode(v, s1, 0, p1, false);
            mergeSlot(s1);
            return;
        } else {
            /* add to head */
            addNode(v, s0, p0, p1, false);
            mergeSlot(s0);
        }
    }

    /**
    * Locate the values of the map at a given position.
    * @param s the slot to look within
    * @param p the position within the slot to give values for.
    */
    public final Enumeration valuesAt(int s, int p) {
        if (s < 0) {
            // Never returns null; a missing slot gives an empty enumeration. A p of -1 matches
            // every node, since -1 is the enumerator's match-all marker.
            return new RangeEnumerator(null, p);
        }
        if (s >= slots.size())
            return new RangeEnumerator(null, p);
        RangeSlot slot = (RangeSlot) slots.elementAt(s);
        if (slot == null)
            return new RangeEnumerator(null, p);
        return new RangeEnumerator(RangeSlot.getHead(slot), p);
    }

    /**
    * Locate all of the positioned values in a slot
    * @param s the number of the slot to return values for.
    */
    public final Enumeration entriesAt(int s) {
        // Unlike valuesAt, a missing slot gives null rather than an empty enumeration.
        if (s < 0) {
            return null;
        }
        if (s >= slots.size())
            return null;
        RangeSlot slot = (RangeSlot) slots.elementAt(s);
        if (slot == null)
            return null;
        // -1 makes the enumerator yield every node's value regardless of position.
        return new RangeEnumerator(RangeSlot.getHead(slot), -1);
    }

    /**
    * Locate a single value in the map.
    * @param s0 the slot to look within
    * @param p0 the position within the slot to get the value for.
    * @exception ReadException if unable to locate the value
    */
    public final Object getValue(int s0, int p0) throws ReadException {
        if (s0 < 0) {
            throw new ReadException();
        }
        if (s0 >= slots.size())
            throw new ReadException();
        RangeSlot slot = (RangeSlot) slots.elementAt(s0);
        Object toReturn = null;
        if (slot == null)
            throw new ReadException();
        // When several nodes cover p0, the last one in list order wins. A missing slot or no
        // covering node throws ReadException.
        for (RangeNode r = RangeSlot.getHead(slot); r != null; r = RangeNode.getNext(r)) {
            if (RangeNode.getStart(r) <= p0 && p0 <= RangeNode.getEnd(r))
                toReturn = RangeNode.getValue(r);
        }
        if (toReturn != null) {
            return toReturn;
        } else {
            throw new ReadException();
        }
    }

    /**
    * Indicate whether a position has a value.
    * @param s0 the slot to look within
    * @param p0 the position within the slot to get the value for.
    * @return true if the position has a value
    */
    public final boolean containsPosition(int s0, int p0) {
        if (s0 < 0) {
            return false;
        }
        if (s0 >= slots.size())
            return false;
        RangeSlot slot = (RangeSlot) slots.elementAt(s0);
        if (slot == null)
            return false;
        for (RangeNode r = RangeSlot.getHead(slot); r != null; r = RangeNode.getNext(r)) {
            if (RangeNode.getStart(r) <= p0 && p0 <= RangeNode.getEnd(r))
                return true;
        }
        return false;
    }

    /**
    * Check for the existence of a value in a range.
    * @param v a value to look for.
    * @param s the slot to look within
    * @param p the position within the slot to check for the value
    */
    public final boolean containsValue(Object v, int s, int p) {
        if (s < 0) {
            return false;
        }
        if (s >= slots.size())
            return false;
        RangeSlot slot = (RangeSlot) slots.elementAt(s);
        if (slot == null)
            return false;
        for (RangeNode r = RangeSlot.getHead(slot); r != null; r = RangeNode.getNext(r)) {
            if (RangeNode.getStart(r) <= p && p <= RangeNode.getEnd(r)) {
                // equals is called on the stored value, so a null v matches nothing.
                if (RangeNode.getValue(r).equals(v))
                    return true;
            }
        }
        return false;
    }

    /**
    * Indicate whether the map has a slot.
    * @param s the slot to look for.
    * @return true if the slot exists in the map
    */
    public final boolean hasSlot(int s) {
        if (s < 0) {
            return false;
        }
        if (s >= slots.size())
            return false;
        RangeSlot slot = (RangeSlot) slots.elementAt(s);
        if (slot == null)
            return false;
        // A slot whose list was emptied counts as absent.
        if (RangeSlot.getHead(slot) == null)
            return false;
        return true;
    }

    /**
    * Indicate whether the map has any slots filled
    */
    public final boolean hasEntries() {
        for (int s = 0; s < slots.size(); s++) {
            RangeSlot slot = (RangeSlot) slots.elementAt(s);
            if (slot != null && RangeSlot.getHead(slot) != null)
                return true;
        }
        return false;
    }

    /**
    * Initialize the map
    */
    public final void initSlots() {
        // Discards all ranges. Size 1 leaves slot 0 present as a null entry.
        slots = new Vector();
        slots.setSize(1);
    }

    /**
    * Erase all values between two slots and positions. Retain the any existing structure beyond the range to erase
    * @param si the initial slot to erase
    * @param pi the position from which to begin the section
    * @param se the ending slot to erase
    * @param pe the position from which to end the section
    */
    public final void clearSpan(int si, int pi, int se, int pe) {
        // Erases without moving anything, so later positions keep their values. deleteSpan is the
        // variant that closes the gap.
        if (si > se)
            return;
        if (se < 0)
            return;
        if (si == se && pi > pe)
            return;
        // A span starting before slot 0 is clipped to the start of slot 0.
        if (si < 0) {
            si = 0;
            pi = 0;
        }
        // A span past the last slot is clipped to the end of the last slot. If none of it remains
        // in range, nothing happens.
        if (se >= slots.size()) {
            se = slots.size() - 1;
            pe = Integer.MAX_VALUE;
            if (si > se)
                return;
        }
        if (si != se) {
            /* clear the start */
            eraseRangeFromSlot(si, pi, Integer.MAX_VALUE);
            for (int s = si + 1; s < se; s++) {
                eraseRangeFromSlot(s, 0, Integer.MAX_VALUE);
            }
            eraseRangeFromSlot(se, 0, pe);
        } else {
            eraseRangeFromSlot(si, pi, pe);
        }
    }

    /**
    * Join the slot following a slot onto it, cutting the slot at a position.
    * @param i the slot to join onto
    * @param l the position at which the following slot's values are appended
    */
    public final void removeSlotAndShift(int i, int l) {
        // Joins slot i+1 onto slot i at position l. Ranges of slot i from l on are cut off, and
        // ranges of slot i+1 are shifted right by l and appended. For example, with l = 10, 0..4
        // in slot i+1 becomes 10..14 in slot i. The vector shrinks by one.
        if (l < 0)
            return;
        if (i < 0)
            return;
        // Slot i+1 must exist.
        if (i >= slots.size() - 1)
            return; /* out of bounds. */
        RangeSlot slot = (RangeSlot) slots.elementAt(i);
        // A null slot i is removed outright, so the following slot takes index i and keeps its
        // nodes, shifted right by l.
        if (slot == null) {
            slots.removeElementAt(i);
            /* shift the positions of the following slot up by l */
            RangeSlot slot2 = (RangeSlot) slots.elementAt(i);
            if (slot2 == null)
                return;
            for (RangeNode r = RangeSlot.getHead(slot2); r != null; r = RangeNode.getNext(r)) {
                int p0;
                int p1;
                // Shifting saturates at Integer.MAX_VALUE, so open-ended ranges stay open and
                // large positions do not wrap.
                if (RangeNode.getStart(r) > Integer.MAX_VALUE - l + 0)
                    p0 = Integer.MAX_VALUE;
                else
                    p0 = RangeNode.getStart(r) - 0 + l;
                RangeNode.setStart(r, p0);
                if (RangeNode.getEnd(r) > Integer.MAX_VALUE - l + 0)
                    p1 = Integer.MAX_VALUE;
                else
                    p1 = RangeNode.getEnd(r) - 0 + l;
                RangeNode.setEnd(r, p1);
            }
            return;
        }
        /* 1. Copy values from i + 1 and shift to slot i. Put in slot i. */
        RangeSlot slot2 = (RangeSlot) slots.elementAt(i + 1);
        slots.removeElementAt(i + 1);
        // When the following slot was null, slot i is left uncut.
        if (slot2 == null)
            return;
        RangeNode prev = null;
        /* remove range from original slot */
        for (RangeNode r = RangeSlot.getHead(slot); r != null; r = RangeNode.getNext(r)) {
            // With l == 0 every node of slot i is dropped. Otherwise nodes starting at or after l
            // are dropped and nodes running past l end at l - 1. Unlinking leaves prev unchanged
            // so the next unlink still uses the right predecessor.
            if (!(RangeNode.getStart(r) < l && l != 0)) {
                if (prev == null)
                    RangeSlot.setHead(slot, RangeNode.getNext(r));
                else
                    RangeNode.setNext(prev, RangeNode.getNext(r));
            } else if (RangeNode.getEnd(r) >= l) {
                RangeNode.setEnd(r, l - 1);
                prev = r;
            } else {
                prev = r;
            }
        }
        /* copy values */
        for (RangeNode r = RangeSlot.getHead(slot2); r != null; r = RangeNode.getNext(r)) {
            int p0;
            int p1;
            if (RangeNode.getStart(r) > Integer.MAX_VALUE - l + 0)
                p0 = Integer.MAX_VALUE;
            else
                p0 = RangeNode.getStart(r) - 0 + l;
            if (RangeNode.getEnd(r) > Integer.MAX_VALUE - l + 0)
                p1 = Integer.MAX_VALUE;
            else
                p1 = RangeNode.getEnd(r) - 0 + l;
            // add is true so the copies keep slot i+1's order after slot i's remaining nodes.
            // mergeSlot then joins a value that ran up to the cut with its continuation.
            addNode(RangeNode.getValue(r), i, p0, p1, true);
        }
        mergeSlot(i);
    }

    /**
    * Shift up all of the values in a buffer.
    * @param i the slot to look within
    * @param p the first position to shift from
    * @param l the length to shift the range by
    */
    public final void shiftRanges(int i, int p, int l) {
        // Opens l positions at p in slot i. For example, with p = 5 and l = 3, 2..7 becomes 2..10,
        // 5..8 becomes 8..11, and 0..4 is unchanged. Results saturate at Integer.MAX_VALUE.
        if (i < 0)
            return;
        if (i >= slots.size())
            return;
        RangeSlot slot = (RangeSlot) slots.elementAt(i);
        if (slot == null)
            return;
        for (RangeNode r = RangeSlot.getHead(slot); r != null; r = RangeNode.getNext(r)) {
            int p0;
            int p1;
            if (p > RangeNode.getStart(r) && RangeNode.getEnd(r) >= p) {
                /* contained */
                if (RangeNode.getEnd(r) > Integer.MAX_VALUE - l)
                    p1 = Integer.MAX_VALUE;
                else
                    p1 = RangeNode.getEnd(r) + l;
                RangeNode.setEnd(r, p1);
            } else if (p == RangeNode.getStart(r) && (allowZeroStart || ((p == 0) && containsValue(RangeNode.getValue(r), i - 1, Integer.MAX_VALUE)))) {
                if (RangeNode.getEnd(r) > Integer.MAX_VALUE - l)
                    p1 = Integer.MAX_VALUE;
                else
                    p1 = RangeNode.getEnd(r) + l;
                RangeNode.setEnd(r, p1);
            } else if (p <= RangeNode.getStart(r)) {
                if (RangeNode.getStart(r) > Integer.MAX_VALUE - l)
                    p0 = Integer.MAX_VALUE;
                else
                    p0 = RangeNode.getStart(r) + l;
                RangeNode.setStart(r, p0);
                if (RangeNode.getEnd(r) > Integer.MAX_VALUE - l)
                    p1 = Integer.MAX_VALUE;
                else
                    p1 = RangeNode.getEnd(r) + l;
                RangeNode.setEnd(r, p1);
            }
        }
    }

    /**
    * Remove all of the values in a slot that are beyond a specified buffer position.
    * @param i the slot to remove values from
    * @param p the first position to remove values for
    */
    private void truncateSlotFrom(int i, int p) {
        // Drops positions from p on without shifting. A p of 0 or less clears the whole slot to
        // null.
        if (i < 0)
            return;
        if (i >= slots.size())
            return;
        if (p <= 0) {
            slots.setElementAt(null, i);
            return;
        }
        RangeSlot slot = (RangeSlot) slots.elementAt(i);
        if (slot == null)
            return;
        RangeNode prev = null;
        /* remove range from original slot */
        for (RangeNode r = RangeSlot.getHead(slot); r != null; r = RangeNode.getNext(r)) {
            if (p <= RangeNode.getStart(r)) {
                /* remove completely */
                if (prev == null)
                    RangeSlot.setHead(slot, RangeNode.getNext(r));
                else
                    RangeNode.setNext(prev, RangeNode.getNext(r));
            } else if (p > RangeNode.getStart(r) && RangeNode.getEnd(r) >= p) {
                /* remove end */
                RangeNode.setEnd(r, p - 1);
                prev = r;
            } else {
                prev = r;
            }
        }
        /* if slot is empty, clear it */
        if (RangeSlot.getHead(slot) == null) {
            // An emptied slot becomes null. removeSlotAndShift treats a null slot differently from
            // an empty one.
            slots.setElementAt(null, i);
        }
    }

    /**
    * Remove the specified values from a buffer and shorten the the contents beyond those
    * values toward the beginning of the file by the length specified.
    * @param i the slot to remove values from
    * @param p the position to remove before
    * @param l the length of the range to remove
    */
    public final void removeRangeFromSlot(int i, int p, int l) {
        // Deletes positions p..p+l-1 and moves later positions l to the left; open ends stay at
        // Integer.MAX_VALUE. For example, with p = 5 and l = 3 (p2 = 7): 10..12 becomes 7..9,
        // 3..12 becomes 3..9, 6..9 becomes 5..6, 3..6 becomes 3..4, and 5..7 is removed.
        if (i < 0)
            return;
        if (i >= slots.size())
            return;
        RangeSlot slot = (RangeSlot) slots.elementAt(i);
        if (slot == null)
            return;
        int p2 = p + l - 1;

        RangeNode prev = null;
        /* remove range from original slot */
        for (RangeNode r = RangeSlot.getHead(slot); r != null; r = RangeNode.getNext(r)) {
            // The range lies wholly after the deleted span, so both ends move left.
            if (p < RangeNode.getStart(r) && p2 < RangeNode.getStart(r)) {
                if (RangeNode.getEnd(r) != Integer.MAX_VALUE)
                    RangeNode.setEnd(r, RangeNode.getEnd(r) - l);
                RangeNode.setStart(r, RangeNode.getStart(r) - l);
                prev = r;
            } else if (p <= RangeNode.getStart(r) && RangeNode.getEnd(r) <= p2) {
                /* remove completely */
                if (prev == null)
                    RangeSlot.setHead(slot, RangeNode.getNext(r));
                else
                    RangeNode.setNext(prev, RangeNode.getNext(r));
            } else if (p > RangeNode.getStart(r) && RangeNode.getEnd(r) > p2) {
                /* remove middle */
                if (RangeNode.getEnd(r) != Integer.MAX_VALUE)
                    RangeNode.setEnd(r, RangeNode.getEnd(r) - l);
                prev = r;
            } else if (p <= RangeNode.getStart(r) && RangeNode.getStart(r) <= p2) {
                /* remove beginning */
                RangeNode.setStart(r, p);
                if (RangeNode.getEnd(r) != Integer.MAX_VALUE)
                    RangeNode.setEnd(r, RangeNode.getEnd(r) - l);
                prev = r;
            } else if (p <= RangeNode.getEnd(r) && RangeNode.getEnd(r) <= p2) {
                /* remove end */
                if (RangeNode.getEnd(r) != Integer.MAX_VALUE)
                    RangeNode.setEnd(r, p - 1);
                prev = r;
            } else {
                prev = r;
            }
        }
        /* if slot is empty, clear it */
        if (RangeSlot.getHead(slot) == null) {
            slots.setElementAt(null, i);
        }
    }

    /**
    * Insert a gap into a range of the map.
    * @param si the initial slot of the gap
    * @param pi the position from which to begin the section
    * @param se the ending slot of the gap
    * @param pe the position from which to end the section
    */
    public final void insertGap(int si, int pi, int se, int pe) {
        /* if extends to only one slot, shift the offsets within that slot */
        if (si == se) {
            // Within one slot the gap is pi..pe inclusive, so its length is pe - pi + 1; for
            // example, pi = 4 and pe = 6 shift by 3.
            shiftRanges(si, pi, (pe - pi) + 1);
        } else {
            /* create new buffers if necessary between the slots */
            if (slots.size() >= si + 1) {
                // Inserts se - si null slots after si. The old slot si+1 moves to se+1, and the
                // new slots si+1..se start empty.
                for (int s = si + 1; s <= se; s++) {
                    slots.insertElementAt(null, si + 1);
                }
            }
            /* advance the positions once per node found in slot se */
            RangeSlot slot = null;
            if (se < slots.size())
                slot = (RangeSlot) slots.elementAt(se);

            if (slot != null) {
                RangeNode r = RangeSlot.getHead(slot);
                if (pe + 1 > 0) {
                    while (r != null) {
                        int p0;
                        int p1;
                        p0 = pi + (pe + 1);
                        pi = p0;
                        if (pe != Integer.MAX_VALUE) {
                            p1 = pe + (pe + 1);
                            pe = p1;
                        }
                        r = RangeNode.getNext(r);
                    }
                }
            }
            /* copy each value to a new slot with same location - beginning, plus pe. */
            slot = null;
            if (si < slots.size())
                slot = (RangeSlot) slots.elementAt(si);

            if (slot != null) {
                RangeNode prev = null;
                for (RangeNode r = RangeSlot.getHead(slot); r != null; r = RangeNode.getNext(r)) {
                    int p0;
                    int p1;
                    // A node straddling pi is split. Its part in slot si becomes open-ended, the
                    // slots in between are filled entirely, and slot se gets 0 up to the shifted
                    // end. For example, with pi = 4 and pe = 2, 2..7 becomes 2..MAX in slot si and
                    // 0..6 in slot se.
                    if (!(RangeNode.getStart(r) < pi && pi <= RangeNode.getEnd(r))) {
                        // Nodes ending before pi stay in slot si. Nodes starting at or after pi
                        // move to slot se at offset pe + 1 and keep their length; for example,
                        // with pi = 4 and pe = 2, 5..8 becomes 4..7 in slot se.
                        if (!(RangeNode.getStart(r) >= pi)) {
                            prev = r;
                        } else {
                            /* move rest to end */
                            if (RangeNode.getEnd(r) == Integer.MAX_VALUE) {
                                p0 = (pe + 1) + (RangeNode.getStart(r) - pi);
                                addNode(RangeNode.getValue(r), se, p0, Integer.MAX_VALUE, false);
                            } else {
                                p0 = (pe + 1) + (RangeNode.getStart(r) - pi);
                                p1 = (pe + 1) + (RangeNode.getStart(r) - pi) + (RangeNode.getEnd(r) - RangeNode.getStart(r));
                                addNode(RangeNode.getValue(r), se, p0, p1, false);
                            }
                            if (prev == null)
                                RangeSlot.setHead(slot, RangeNode.getNext(r));
                            else
                                RangeNode.setNext(prev, RangeNode.getNext(r));
                        }
                    } else {
                        /* end of range contained, need to chop and move halves. */
                        if (RangeNode.getEnd(r) == Integer.MAX_VALUE) {
                            /* add new to new location ( 0 to pi ). */
                            for (int s = si + 1; s < se; s++) {
                                addNode(RangeNode.getValue(r), s, 0, Integer.MAX_VALUE, false);
                            }
                            addNode(RangeNode.getValue(r), se, 0, Integer.MAX_VALUE, false);

                            RangeNode.setEnd(r, Integer.MAX_VALUE);
                            prev = r;
                        } else {
                            /* add new to new location ( 0 to pi ). */
                            for (int s = si + 1; s < se; s++) {
                                addNode(RangeNode.getValue(r), s, 0, Integer.MAX_VALUE, false);
                            }
                            addNode(RangeNode.getValue(r), se, 0, (pe + 1) + (RangeNode.getEnd(r) - pi), false);
                            RangeNode.setEnd(r, Integer.MAX_VALUE);
                            prev = r;
                        }
                    }
                }
                /* if slot is empty, clear it */
                if (RangeSlot.getHead(slot) == null) {
                    slots.setElementAt(null, si);
                }
            }
        }
    }

    /**
    * Delete the values from the map from the initial to the ending position inclusive
    * and shorten the remaining contents beyond those values
    * @param si the initial slot to erase
    * @param pi the position from which to begin the section
    * @param se the ending slot to erase
    * @param pe the position from which to end the section
    */
    public final void deleteSpan(int si, int pi, int se, int pe) {
        // Across slots: slots strictly between si and se are removed, and slot si is cut at pi.
        // Positions 0..pe of the old slot se (now at si+1) are deleted with the rest shifted left,
        // and that slot is then joined onto si at pi. For example, deleteSpan(1, 4, 3, 2) drops
        // slot 2 and moves old slot 3's position 3 to position 4 of slot 1.
        if (si != se) {
            /* delete all rows between si and se */
            for (int s = si + 1; s < se; s++) {
                if (si + 1 < slots.size())
                    slots.removeElementAt(si + 1);
            }
            /* delete everything in above row after pi */
            truncateSlotFrom(si, pi);
            /* adjust start of next row */
            if (pe >= 0) {
                removeRangeFromSlot(si + 1, 0, (pe - 0) + 1);
            }
            /* adjust end of initial row */
            removeSlotAndShift(si, pi);
            return;
        }
        // Same slot: pi..pe inclusive, so the length is pe - pi + 1.
        removeRangeFromSlot(si, pi, (pe - pi) + 1);
    }

    public String toString() {
        // Shows slot numbers and range bounds only, not values; a null slot gives an empty line.
        String s = "{\n";

        for (int i = 0; i < slots.size(); i++) {
            s = s + i + ": ";
            RangeSlot slot = (RangeSlot) slots.elementAt(i);
            if (slot != null) {
                for (RangeNode r = RangeSlot.getHead(slot); r != null; r = RangeNode.getNext(r)) {
                    s = s + "(" + RangeNode.getStart(r) + "|" + RangeNode.getEnd(r) + "), ";
                }
            }
            s = s + "\n";
        }
        s = s + "}";
        return s;
    }

    /**
     * Erases positions p..l inclusive, where l is a position, not a length, without shifting. The
     * slot index must be within the vector, as clearSpan ensures.
     */
    private void eraseRangeFromSlot(int i, int p, int l) {
        RangeSlot slot = (RangeSlot) slots.elementAt(i);
        if (slot == null)
            return;
        RangeNode prev = null;
        /* remove range from original slot */
        for (RangeNode r = RangeSlot.getHead(slot); r != null; r = RangeNode.getNext(r)) {
            if (p <= RangeNode.getStart(r) && RangeNode.getEnd(r) <= l) {
                /* remove completely */
                if (prev == null)
                    RangeSlot.setHead(slot, RangeNode.getNext(r));
                else
                    RangeNode.setNext(prev, RangeNode.getNext(r));
            } else if (p > RangeNode.getStart(r) && RangeNode.getEnd(r) > l) {
                /* remove middle: split into two nodes */
                RangeNode s = new RangeNode();
                if (prev == null)
                    RangeSlot.setHead(slot, s);
                else
                    RangeNode.setNext(prev, s);
                RangeNode.setNext(s, r);
                /* set values */
                RangeNode.setValue(s, RangeNode.getValue(r));
                RangeNode.setStart(s, RangeNode.getStart(r));
                RangeNode.setEnd(s, p - 1);
                /* adjust end one */
                RangeNode.setStart(r, l + 1);
                // prev becomes the second half, so the new node s is not visited again.
                prev = r;
            } else if (p <= RangeNode.getStart(r) && RangeNode.getStart(r) <= l) {
                /* remove beginning */
                RangeNode.setStart(r, l + 1);
                prev = r;
            } else if (p <= RangeNode.getEnd(r) && RangeNode.getEnd(r) <= l) {
                /* remove end */
                RangeNode.setEnd(r, p - 1);
                prev = r;
            } else {
                prev = r;
            }
        }
        /* if slot is empty, clear it */
        if (RangeSlot.getHead(slot) == null) {
            slots.setElementAt(null, i);
        }
    }
}
