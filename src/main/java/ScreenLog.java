/*
 * Collects positioned log entries per integer index, sorts each into one of three lists, records
 * which indices changed or are severe, and saves and reloads everything through the deflating and
 * inflating streams. The entry most recently stored becomes the current one, and the sub-item
 * adders that follow attach WarningEntry details to it. Readers fetch entries either from the
 * items list or from the leading-then-trailing sequence, and dispatch turns one stored sub-item
 * into a CodeEmitter call. save and the stream constructor must keep the same field order.
 */
import java.io.IOException;
import java.util.Vector;

public class ScreenLog {
  /**
   * One group per index. write emits leading, trailing, then items, each as a count followed by
   * that many entries; the stream constructor reads the lists back in that order, so the two must
   * change together.
   */
  static class EntryGroup {
    public Vector items = new Vector(); // entries added by addInspectionResult
    public Vector leading = new Vector(); // entries with delay 0
    public Vector trailing = new Vector(); // entries with a nonzero delay
    EntryGroup() {}
    public void write(DeflatingDataWriter out) throws java.io.IOException {
      out.writeInt(leading.size()); for (int i = 0; i < leading.size(); i++) ((ShapeEntry)(leading.elementAt(i))).write(out);
      out.writeInt(trailing.size()); for (int i = 0; i < trailing.size(); i++) ((ShapeEntry)(trailing.elementAt(i))).write(out);
      out.writeInt(items.size()); for (int i = 0; i < items.size(); i++) ((ShapeEntry)(items.elementAt(i))).write(out);
    }
  }
  /**
   * A group is created on the first insert for its index and is never removed; the clear methods
   * only replace its lists.
   */
  private IntObjectMap entryGroups;
  /**
   * severeSet holds indices that got an entry with delay 4, changesSet those that got a non-quiet
   * entry; at run time only insertEntry fills them and only clearGroup empties them.
   */
  private IntHashSet severeSet, changesSet;
  /**
   * Target of every sub-item adder. It stays null until an entry is added, including after loading
   * from a stream, and is reset to null when insertEntry rejects an entry, so sub-items sent after
   * a rejected entry are dropped rather than joining an earlier one.
   */
  private ShapeEntry tmp;
  public ScreenLog() {
    severeSet = new IntHashSet();
    changesSet = new IntHashSet();
    entryGroups = new IntObjectMap();
  }
  /**
   * Reads in the order save writes: severe set, changed set, group count, then each key with its
   * group's three lists.
   */
  public ScreenLog(InflatingFileInput in) throws java.io.IOException {
    severeSet = new IntHashSet(in);
    changesSet = new IntHashSet(in);
    entryGroups = new IntObjectMap();
    int entryGroups_size = in.readInt();
    for (int j = 0; j < entryGroups_size; j++) {
      int index = in.readInt();
      // Each loaded group is stored first, then fetched back so its lists can be filled; a count
      // of zero or less reads no entries.
      entryGroups.put(index, new EntryGroup() {
        public void write(DeflatingDataWriter out) throws IOException {
          out.writeInt(leading.size());
          for (int i = 0; i < leading.size(); i++) ((ShapeEntry)(leading.elementAt(i))).write(out);
          out.writeInt(trailing.size());
          for (int i = 0; i < trailing.size(); i++) ((ShapeEntry)(trailing.elementAt(i))).write(out);
          out.writeInt(items.size());
          for (int i = 0; i < items.size(); i++) ((ShapeEntry)(items.elementAt(i))).write(out);
        }
      });
      EntryGroup group = (EntryGroup)entryGroups.get(index);
      for (int n = in.readInt(); n > 0; n--) group.leading.addElement(new ShapeEntry(in));
      for (int n = in.readInt(); n > 0; n--) group.trailing.addElement(new ShapeEntry(in));
      for (int n = in.readInt(); n > 0; n--) group.items.addElement(new ShapeEntry(in));
    }
  }
  /**
   * Keys come out in the map's iteration order, which does not matter because loading puts each
   * group back under its own key.
   */
  public void save(DeflatingDataWriter out) throws java.io.IOException {
    severeSet.writeTo(out);
    changesSet.writeTo(out);
    out.writeInt(entryGroups.size());
    // The cursor belongs to the map, so it is reset before every walk; collectIndices uses the
    // same cursor, so the two walks must not be interleaved.
    entryGroups.iterator.reset();
    while (entryGroups.iterator.hasNext()) {
      int i = entryGroups.iterator.nextKey();
      EntryGroup eg = (EntryGroup)(entryGroups.iterator.nextValue());
      out.writeInt(i);
      eg.write(out);
    }
  }
  /**
   * Stores a "Warning: "-prefixed entry with flags 0 in the items list. Unlike insertEntry it
   * accepts any L and touches neither set, but it still becomes the current entry for sub-items.
   */
  public void addInspectionResult(int index, int L, int T, int R, int B, String txt, int delay) {
    ShapeEntry tmp = new ShapeEntry(L, T, R, B, "Warning: " + txt, delay, 0);
    if (!entryGroups.containsKey(index)) {
      entryGroups.put(index, new EntryGroup() {
        public void write(DeflatingDataWriter out) throws IOException {
          out.writeInt(leading.size());
          for (int i = 0; i < leading.size(); i++) ((ShapeEntry)(leading.elementAt(i))).write(out);
          out.writeInt(trailing.size());
          for (int i = 0; i < trailing.size(); i++) ((ShapeEntry)(trailing.elementAt(i))).write(out);
          out.writeInt(items.size());
          for (int i = 0; i < items.size(); i++) ((ShapeEntry)(items.elementAt(i))).write(out);
        }
      });
    }
    ((EntryGroup)(entryGroups.get(index))).items.addElement(tmp);
    this.tmp = tmp;
  }
  public void addWarning(int index, int L, int T, int R, int B, String txt, int delay) {
    insertEntry(index, L, T, R, B, "Warning: " + txt, delay, 0);
  }
  
  /**
   * Leaves txt unprefixed and is the only adder that passes caller flags, which getFlagsAt later
   * returns.
   */
  public void addWarningFlagged(int index, int L, int T, int R, int B, String txt, int delay, int flags) {
    insertEntry(index, L, T, R, B, txt, delay, flags);
  }
  public void addEntry(int index, int L, int T, int R, int B, String txt, int delay) {
    insertEntry(index, L, T, R, B, txt, delay, 0);
  }
  /**
   * Entries with L zero or negative are dropped. Otherwise delay 0 goes to leading and any other
   * delay to trailing. Example: addWarning(5, 10, 20, 30, 40, "x", 4) stores "Warning: x" in group
   * 5's trailing list, adds 5 to severeSet, and adds 5 to changesSet unless AccessFlags.isQuiet(4)
   * holds.
   */
  private void insertEntry(int index, int L, int T, int R, int B, String txt, int delay, int flags) {
    if (L > 0) {
      ShapeEntry tmp = new ShapeEntry(L, T, R, B, txt, delay, flags);
      if (delay == 0) {
        if (!entryGroups.containsKey(index)) {
          entryGroups.put(index, new EntryGroup() {
            public void write(DeflatingDataWriter out) throws IOException {
              out.writeInt(leading.size());
              for (int i = 0; i < leading.size(); i++) ((ShapeEntry)(leading.elementAt(i))).write(out);
              out.writeInt(trailing.size());
              for (int i = 0; i < trailing.size(); i++) ((ShapeEntry)(trailing.elementAt(i))).write(out);
              out.writeInt(items.size());
              for (int i = 0; i < items.size(); i++) ((ShapeEntry)(items.elementAt(i))).write(out);
            }
          });
        }
        ((EntryGroup)(entryGroups.get(index))).leading.addElement(tmp);
      } else {
        if (!entryGroups.containsKey(index)) {
          entryGroups.put(index, new EntryGroup() {
            public void write(DeflatingDataWriter out) throws IOException {
              out.writeInt(leading.size());
              for (int i = 0; i < leading.size(); i++) ((ShapeEntry)(leading.elementAt(i))).write(out);
              out.writeInt(trailing.size());
              for (int i = 0; i < trailing.size(); i++) ((ShapeEntry)(trailing.elementAt(i))).write(out);
              out.writeInt(items.size());
              for (int i = 0; i < items.size(); i++) ((ShapeEntry)(items.elementAt(i))).write(out);
            }
          });
        }
        ((EntryGroup)(entryGroups.get(index))).trailing.addElement(tmp);
      }
      if (!AccessFlags.isQuiet(delay)) changesSet.add(index);
      if (delay == 4) severeSet.add(index); // delay 4 marks the index as severe
      this.tmp = tmp;
    } else tmp = null;
  }
  public void addHint(int index, int L, int T, String txt) {
    if (tmp != null) {
      ;
    }
  }
  // The following add sub-items to the most recently added entry
  public void addNewline(int index, String txt) {
    if (tmp != null) {
      WarningEntry we = new WarningEntry(10, txt);
      if (tmp.subItems == null) tmp.subItems = new Vector(3);
      tmp.subItems.addElement(we);
    }
  }
  public void addLabel(int n, String txt) {
    if (tmp != null) {
      // n is stored in x2, which dispatch hands to emitVariables.
      WarningEntry we = new WarningEntry(6, n, txt);
      if (tmp.subItems == null) tmp.subItems = new Vector(3);
      tmp.subItems.addElement(we);
    }
  }
  public void addArrayEntry(int w, int x, int y, int w2, int h2, int p2, int[] line, int[] font, String name) {
    if (tmp != null) {
      // The constructor moves w, w2, h2 and p2 into other fields; dispatch reads them back so
      // emitMethodDecl gets w, x, y, w2, h2, p2, line, font in this order.
      WarningEntry we = new WarningEntry(5, w, x, y, w2, h2, p2, line, font, name);
      if (tmp.subItems == null) tmp.subItems = new Vector(3);
      tmp.subItems.addElement(we);
    }
  }
  public void addRect(int w, int x, int y, int w2, int h2, int p2, String name) {
    if (tmp != null) {
      WarningEntry we = new WarningEntry(4, w, x, y, w2, h2, p2, name);
      if (tmp.subItems == null) tmp.subItems = new Vector(3);
      tmp.subItems.addElement(we);
    }
  }
  public void addShape(int index, int x, int y, int w2, int h2, String txt) {
    if (tmp != null) {
      // Stored as y2 = w2 and x2 = h2; emitStatement receives x, y, w2, h2 in the original order.
      WarningEntry we = new WarningEntry(3, x, y, w2, h2, txt);
      if (tmp.subItems == null) tmp.subItems = new Vector(3);
      tmp.subItems.addElement(we);
    }
  }
  public void addPoint(int index, int x1, int y1, String txt) {
    if (tmp != null) {
      WarningEntry we = new WarningEntry(8, x1, y1, txt);
      if (tmp.subItems == null) tmp.subItems = new Vector(3);
      tmp.subItems.addElement(we);
    }
  }
  public void addSymbol(int index, int num, String txt) {
    if (tmp != null) {
      WarningEntry we = new WarningEntry(2, num, txt);
      if (tmp.subItems == null) tmp.subItems = new Vector(3);
      tmp.subItems.addElement(we);
    }
  }
  public void addTaggedPoint(int index, int x1, int y1, String txt) {
    if (tmp != null) {
      WarningEntry we = new WarningEntry(9, x1, y1, txt);
      if (tmp.subItems == null) tmp.subItems = new Vector(3);
      tmp.subItems.addElement(we);
    }
  }
  public void addMarker(int index, int num1, int num2, String txt) {
    if (tmp != null) {
      WarningEntry we = new WarningEntry(1, num1, num2, txt);
      if (tmp.subItems == null) tmp.subItems = new Vector(3);
      tmp.subItems.addElement(we);
    }
  }
  public void addTextPair(int index, int x1, int y1, int w, int h, String txt1, String txt2) {
    if (tmp != null) {
      // txt1 lands in altText and txt2 in text; only altText reaches emitTextAt.
      WarningEntry we = new WarningEntry(0, x1, y1, w, h, txt1, txt2);
      if (tmp.subItems == null) tmp.subItems = new Vector(3);
      tmp.subItems.addElement(we);
    }
  }
  public void addComplex(int index, int num1, int x1, int y1, int w, int h, int c, int m, int n, String txt) {
    if (tmp != null) {
      // Each argument shifts one field (num1 into x, x1 into y, up to n into alpha), and dispatch
      // reads the fields in order, so emitPairedLines gets num1 through n unchanged.
      WarningEntry we = new WarningEntry(7, num1, x1, y1, w, h, c, m, n, txt);
      if (tmp.subItems == null) tmp.subItems = new Vector(3);
      tmp.subItems.addElement(we);
    }
  }
  
  /**
   * Includes groups whose lists were all cleared, so a returned key does not mean any entry
   * remains.
   */
  public IntHashSet collectIndices() {
    IntHashSet out = new IntHashSet();
    entryGroups.iterator.reset();
    while (entryGroups.iterator.hasNext()) out.add(entryGroups.iterator.nextKey());
    return out;
  }
  /**
   * Replaces only the items list; both sets and the other two lists stay as they are.
   */
  public void clearSevere(int index) {
    if (entryGroups.containsKey(index)) ((EntryGroup)(entryGroups.get(index))).items = new Vector();
  }
  /**
   * Removes the index from both sets even when it has no group; leading and items are kept.
   */
  public void clearGroup(int index) {
    if (entryGroups.containsKey(index)) ((EntryGroup)(entryGroups.get(index))).trailing = new Vector();
    severeSet.remove(index);
    changesSet.remove(index);
  }
  public void clearHints(int index) {
    if (entryGroups.containsKey(index)) ((EntryGroup)(entryGroups.get(index))).leading = new Vector();
  }
  /**
   * Counts only items entries; leading and trailing entries from insertEntry don't make this true.
   */
  public boolean hasWarnings(int index) {
    return entryGroups.containsKey(index) && ((EntryGroup)(entryGroups.get(index))).items.size() > 0;
  }
  public boolean isChanged(int index) { return changesSet.contains(index); }
  public boolean hasGroup(int index) { return entryGroups.containsKey(index); }
  public boolean isSevere(int index) { return severeSet.contains(index); }
  public int countEntries(int index) { return entryGroups.containsKey(index) ? ((EntryGroup)(entryGroups.get(index))).items.size() : 0; }
  /**
   * These getters read the items list at position j; the group must exist and j must be below
   * countEntries(index), since neither is checked.
   */
  public int getLeft(int index, int j) { return ((ShapeEntry)(((EntryGroup)(entryGroups.get(index))).items.elementAt(j))).left; }
  public int getTop(int index, int j) { return ((ShapeEntry)(((EntryGroup)(entryGroups.get(index))).items.elementAt(j))).top; }
  public int getRight(int index, int j) { return ((ShapeEntry)(((EntryGroup)(entryGroups.get(index))).items.elementAt(j))).right; }
  public int getBottom(int index, int j) { return ((ShapeEntry)(((EntryGroup)(entryGroups.get(index))).items.elementAt(j))).bottom; }
  public String getText(int index, int j) { return ((ShapeEntry)(((EntryGroup)(entryGroups.get(index))).items.elementAt(j))).text; }
  public int getDelay(int index, int j) { return ((ShapeEntry)(((EntryGroup)(entryGroups.get(index))).items.elementAt(j))).delay; }
  public int countSubItems(int index, int j) { Vector tmp = ((ShapeEntry)(((EntryGroup)(entryGroups.get(index))).items.elementAt(j))).subItems; return tmp == null ? 0 : tmp.size(); }
  /**
   * subItems is null for an entry without sub-items, so k must be below countSubItems(index, j).
   */
  public String getSubItemText(int index, int j, int k) { return ((WarningEntry)(((ShapeEntry)(((EntryGroup)(entryGroups.get(index))).items.elementAt(j))).subItems.elementAt(k))).text; }
  // Positions index the leading entries first, then the trailing ones
  public int countAll(int index) { return entryGroups.containsKey(index) ? ((EntryGroup)(entryGroups.get(index))).trailing.size() +
  ((EntryGroup)(entryGroups.get(index))).leading.size() : 0; }
  /**
   * A position below leading's size reads leading[j], otherwise trailing[j - len]. Example: with 2
   * leading and 3 trailing entries, j = 3 reads trailing[1]; j must stay below countAll(index).
   */
  public int getLeftAt(int index, int j) { int len = ((EntryGroup)(entryGroups.get(index))).leading.size(); return  j >= len ?
      ((ShapeEntry)(((EntryGroup)(entryGroups.get(index))).trailing.elementAt(j - len))).left :
        ((ShapeEntry)(((EntryGroup)(entryGroups.get(index))).leading.elementAt(j))).left;
  }
  public int getTopAt(int index, int j) { int len = ((EntryGroup)(entryGroups.get(index))).leading.size(); return  j >= len ?
      ((ShapeEntry)(((EntryGroup)(entryGroups.get(index))).trailing.elementAt(j - len))).top :
        ((ShapeEntry)(((EntryGroup)(entryGroups.get(index))).leading.elementAt(j))).top;
  }
  public int getRightAt(int index, int j) { int len = ((EntryGroup)(entryGroups.get(index))).leading.size(); return  j >= len ?
      ((ShapeEntry)(((EntryGroup)(entryGroups.get(index))).trailing.elementAt(j - len))).right :
        ((ShapeEntry)(((EntryGroup)(entryGroups.get(index))).leading.elementAt(j))).right;
  }
  public int getBottomAt(int index, int j) { int len = ((EntryGroup)(entryGroups.get(index))).leading.size(); return  j >= len ?
      ((ShapeEntry)(((EntryGroup)(entryGroups.get(index))).trailing.elementAt(j - len))).bottom :
        ((ShapeEntry)(((EntryGroup)(entryGroups.get(index))).leading.elementAt(j))).bottom;
  }
  public String getTextAt(int index, int j) { int len = ((EntryGroup)(entryGroups.get(index))).leading.size(); return  j >= len ?
      ((ShapeEntry)(((EntryGroup)(entryGroups.get(index))).trailing.elementAt(j - len))).text :
        ((ShapeEntry)(((EntryGroup)(entryGroups.get(index))).leading.elementAt(j))).text;
  }
  public int getDelayAt(int index, int j) { int len = ((EntryGroup)(entryGroups.get(index))).leading.size(); return  j >= len ?
      ((ShapeEntry)(((EntryGroup)(entryGroups.get(index))).trailing.elementAt(j - len))).delay :
        ((ShapeEntry)(((EntryGroup)(entryGroups.get(index))).leading.elementAt(j))).delay;
  }
  public int getFlagsAt(int index, int j) { int len = ((EntryGroup)(entryGroups.get(index))).leading.size(); return  j >= len ?
      ((ShapeEntry)(((EntryGroup)(entryGroups.get(index))).trailing.elementAt(j - len))).flags :
        ((ShapeEntry)(((EntryGroup)(entryGroups.get(index))).leading.elementAt(j))).flags;
  }
  public int countSubItemsAt(int index, int j) { int len = ((EntryGroup)(entryGroups.get(index))).leading.size();
    ShapeEntry tmp = j >= len ?
        ((ShapeEntry)(((EntryGroup)(entryGroups.get(index))).trailing.elementAt(j - len))) :
          ((ShapeEntry)(((EntryGroup)(entryGroups.get(index))).leading.elementAt(j)));
  return tmp.subItems == null ? 0 : tmp.subItems.size();
  }
  public String getSubItemTextAt(int index, int j, int k) { int len = ((EntryGroup)(entryGroups.get(index))).leading.size();
    ShapeEntry tmp = j >= len ?
        ((ShapeEntry)(((EntryGroup)(entryGroups.get(index))).trailing.elementAt(j - len))) :
          ((ShapeEntry)(((EntryGroup)(entryGroups.get(index))).leading.elementAt(j)));
  return ((WarningEntry)(tmp.subItems.elementAt(k))).text;
  }

  // Calls an appropriate finder method
  public void dispatch(int index, boolean fromList, int j, int k, CodeEmitter finder, ConnectionOptions conns) {
    WarningEntry we;
    // fromList reads j as an items position, as getLeft does; otherwise j is a combined position,
    // as in getLeftAt. The chosen entry must have more than k sub-items.
    if (fromList) {
      we = (WarningEntry)(((ShapeEntry)(((EntryGroup)(entryGroups.get(index))).items.elementAt(j))).subItems.elementAt(k));
    } else {
      int len = ((EntryGroup)(entryGroups.get(index))).leading.size();
      ShapeEntry tmp = j >= len ?
          ((ShapeEntry)(((EntryGroup)(entryGroups.get(index))).trailing.elementAt(j - len))) :
            ((ShapeEntry)(((EntryGroup)(entryGroups.get(index))).leading.elementAt(j)));
      we = (WarningEntry)(tmp.subItems.elementAt(k));
    }
    // kind alone picks the call, and a kind outside 0 to 10 does nothing. The sub-item's text is
    // never passed on; conns goes only to kinds 1 to 5, 8 and 9.
    switch (we.kind) {
    case 0: finder.emitTextAt(index, we.x, we.y, we.w, we.h, we.altText); break;
    case 1: finder.emitClassDoc(index, we.x, we.y, conns); break;
    case 2: finder.emitImport(index, we.x2, conns); break;
    case 3: finder.emitStatement(index, we.x, we.y, we.y2, we.x2, conns); break;
    case 4: finder.emitFieldDecl(we.w2, we.x, we.y, we.h2, we.y2, we.x2, conns); break;
    case 5: finder.emitMethodDecl(we.w2, we.x, we.y, we.h2, we.y2, we.x2, we.xs, we.ys, conns); break;
    case 6: finder.emitVariables(we.x2); break;
    case 7: finder.emitPairedLines(index, we.x, we.y, we.w, we.h, we.color, we.style, we.mode, we.alpha); break;
    case 8: finder.emitWrapped(index, we.x, we.y, conns); break;
    case 9: finder.emitCommented(index, we.x, we.y, conns); break;
    case 10: finder.flush(); break;
    }
  }

}
