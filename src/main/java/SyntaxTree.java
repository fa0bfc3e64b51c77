/*
 * Keeps a syntax tree and its side data in flat arrays. Nodes are runs of ints in nodeData,
 * addressed by their start index. Literal text sits in stringChars as count-prefixed runs, and
 * identifier text lives in a shared StringTable. A separate list of text spans with positions sits
 * in entryInfo and entryChars. The add methods build the tree bottom-up: children exist before the
 * node that lists them, and each child's offset-1 int is then set to that node. Slot accessors
 * find per-kind extra ints after a node's header, and three CRC32 hashes walk the tree from the
 * root with different filters, caching their results until reset.
 */
import java.util.zip.CRC32;

public class SyntaxTree {
   /**
    * Field initialisers run in textual order, so this must stay above unsetLong, whose value is
    * computed from it.
    */
   private long offsetBase = 1L;
   // Sentinel kept in long slots that hold no value.
   private long unsetLong = 1234567891234567891L - this.offsetBase;
   /**
    * Shared string table; kind-1 nodes and getStringConstant store and resolve indices into it.
    */
   private StringTable pool;
   /**
    * One checksum object serves all three hash methods; each resets it before walking the tree.
    */
   private CRC32 crc;
   /**
    * Literal text store: each entry is one char holding the length, followed by that many chars. A
    * node refers to an entry by the offset of its length char.
    */
   private char[] stringChars;
   /**
    * Next free index in stringChars. It starts at 1, so offset 0 is never handed out.
    */
   private int stringTop;
   /**
    * Six ints per span: text offset into entryChars, text length, start line, start column, end
    * line, end column.
    */
   private int[] entryInfo;
   private char[] entryChars;
   private int entryCharTop;
   private int entryCount;
   /**
    * Flat node storage; a node's index is the position of its opcode int, and nodeTop is the first
    * unused int.
    */
   private int[] nodeData;
   private int nodeTop;
   /**
    * Index of the top node, or -1 when the tree is empty.
    */
   private int root;
   /**
    * depth, stamp, dirty, frozen and mode are only stored, read back and copied by copyTo; reset
    * leaves them as they are.
    */
   private int depth;
   private long stamp;
   private boolean dirty;
   private boolean frozen;
   private int mode;
   /**
    * -1 means the hash has not been computed since the last reset.
    */
   private long cachedStructHash;
   private long cachedLeafHash;
   private long cachedShapeHash;
   /**
    * Pool index of "enum", interned once at construction and returned by getEnumIndex.
    */
   private int enumIndex;

   public SyntaxTree(StringTable pool) {
      this.pool = pool;
      this.enumIndex = pool.intern("enum");
      this.entryInfo = new int[600];
      this.entryChars = new char[1000];
      this.entryCount = 0;
      this.entryCharTop = 0;
      // String offsets start at 1, as in reset, so the first stored string gets offset 1.
      this.stringChars = new char[1000];
      this.stringTop = 1;
      this.nodeData = new int[10000];
      this.nodeTop = 0;
      this.root = -1;
      this.cachedStructHash = -1L;
      this.cachedLeafHash = -1L;
      this.cachedShapeHash = -1L;
      this.crc = new CRC32();
   }

   /**
    * Copies only the used part of each array, and grows a target array to 5/4 of the need. Kind-1
    * nodes hold pool indices, which read correctly only if other uses the same StringTable. The
    * mode goes with the content; the pool, CRC32 and enumIndex of other are left as they were.
    */
   public void copyTo(SyntaxTree other) {
      // Example: with nodeTop 12000 and a target array of 10000, the target gets a new array of
      // 15000 ints. Old contents are not kept, since the copy overwrites the used range.
      if (other.nodeData.length < this.nodeTop) {
         other.nodeData = new int[this.nodeTop * 5 / 4];
      }

      System.arraycopy(this.nodeData, 0, other.nodeData, 0, this.nodeTop);
      // The used entry range is entryCount * 6 ints; 200 entries need 1200, so a 600-int target
      // grows to 1500.
      if (other.entryInfo.length <= this.entryCount * 6) {
         other.entryInfo = new int[this.entryCount * 6 * 5 / 4];
      }

      System.arraycopy(this.entryInfo, 0, other.entryInfo, 0, this.entryCount * 6);
      if (other.entryChars.length <= this.entryCharTop) {
         other.entryChars = new char[this.entryCharTop * 5 / 4];
      }

      System.arraycopy(this.entryChars, 0, other.entryChars, 0, this.entryCharTop);
      if (other.stringChars.length <= this.stringTop) {
         other.stringChars = new char[this.stringTop * 5 / 4];
      }

      System.arraycopy(this.stringChars, 0, other.stringChars, 0, this.stringTop);
      other.entryCount = this.entryCount;
      other.entryCharTop = this.entryCharTop;
      other.stringTop = this.stringTop;
      other.nodeTop = this.nodeTop;
      other.root = this.root;
      other.cachedStructHash = this.cachedStructHash;
      other.cachedLeafHash = this.cachedLeafHash;
      other.cachedShapeHash = this.cachedShapeHash;
      other.depth = this.depth;
      other.stamp = this.stamp;
      other.dirty = this.dirty;
      other.frozen = this.frozen;
      other.mode = this.mode;
   }

   /**
    * Four bytes per stored int; only the used prefix counts here, while capacityNodeBytes counts
    * the whole array.
    */
   public long usedNodeBytes() {
      return this.nodeTop * 4;
   }

   public long capacityNodeBytes() {
      return this.nodeData.length * 4;
   }

   /**
    * Arrays are kept for reuse and only the tops move back, so old ints stay in place until
    * overwritten. Cached hashes are cleared because the next build changes the tree.
    */
   public void reset() {
      this.stringTop = 1;
      this.nodeTop = 0;
      this.root = -1;
      this.entryCount = 0;
      this.entryCharTop = 0;
      this.cachedStructHash = -1L;
      this.cachedLeafHash = -1L;
      this.cachedShapeHash = -1L;
   }

   /**
    * Walks from the root and puts the link, long and kind-specific slot-0 values back to the
    * defaults the add methods write. Requires a non-empty tree.
    */
   public void normalize() {
      this.pruneNode(this.getRoot());
   }

   // Makes the given unit the root and marks the type declaration with the given name,
   // appending a new declaration when none exists.
   public void ensureTypeDeclaration(int unit, int name) {
      // root is set first so that the found-declaration path returns with unit as the tree's root.
      this.root = unit;
      int count = this.getChildCount(unit);

      for(int index = 0; index < count; ++index) {
         int child = this.getChild(unit, index);
         // Child 2 of such a declaration is read as its name: its offset-2 int is compared with
         // the pool index in name.
         if ((this.getOpcode(child) == 120 || this.getOpcode(child) == 220 || this.getOpcode(child) == 121) && this.getStringRef(this.getChild(child, 2)) == name) {
            this.setSlot(child, 0, 0);
            return;
         }
      }

      // Java evaluates the arguments left to right, so every inner node is allocated before the
      // 120 node that lists them. The new declaration therefore always has a higher index than its
      // seven children.
      int declaration = this.addNodeWithChildren(120, new int[]{this.addNodeWithChildren(199, new int[]{this.addSimpleNode(84, 1, 1, 1)}, 0, 1, 1, 1), this.addSimpleNode(72, 1, 1, 1), this.addLinkedNode(1, name, 1, 1, 1), this.addNodeWithChildren(207, new int[0], 0, 0, 1, 1), this.addNodeWithChildren(192, new int[0], 0, 0, 1, 1), this.addNodeWithChildren(193, new int[0], 0, 0, 1, 1), this.addNodeWithChildren(122, new int[]{this.addSimpleNode(8, 1, 1, 1), this.addSimpleNode(9, 1, 1, 1)}, 0, 2, 1, 1)}, 0, 7, 1, 1);
      this.setSlot(declaration, 0, 0);
      // Nodes cannot grow in place, so a new 223 node is built with the old children plus the
      // declaration. It becomes root, and each old child's parent int now points to it.
      int[] children = new int[count + 1];

      for(int index = 0; index < count; ++index) {
         children[index] = this.getChild(unit, index);
      }

      children[count] = declaration;
      this.root = this.addNodeWithChildren(223, children, 0, children.length, 1, 1);
   }

   /**
    * Trace: after reset, a 223 unit with one kind-224 child is built. That child is none of 120,
    * 220 or 121, so ensureTypeDeclaration always appends, and root ends as a new 223 node with two
    * children, 224 then 120.
    */
   public void restart(int name) {
      this.reset();
      int unit = this.addNodeWithChildren(223, new int[]{this.addLinkedNode(224, 0, 0, 1, 1)}, 0, 1, 1, 1);
      this.ensureTypeDeclaration(unit, name);
   }

   /**
    * Depth-first, parent before children, returning the first match or -1. The tree must not be
    * empty, since root -1 would be read as a node index.
    */
   public int findOperand(int operand) {
      return this.searchOperand(this.getRoot(), operand);
   }

   public int findOperandCall(int operand) {
      return this.searchOperandAlt(this.getRoot(), operand);
   }

   /**
    * The cached value is cleared only by reset, and copyTo carries it across. Nodes added after a
    * call leave the old value in place.
    */
   public long structHash() {
      if (this.cachedStructHash != -1L) {
         return this.cachedStructHash;
      } else {
         // The CRC object is shared with the other two hashes, so it must be reset before each
         // walk.
         this.crc.reset();
         this.feedStructure(this.getRoot());
         this.cachedStructHash = this.crc.getValue();
         return this.cachedStructHash;
      }
   }

   public long shapeHash() {
      if (this.cachedShapeHash != -1L) {
         return this.cachedShapeHash;
      } else {
         this.crc.reset();
         this.feedShape(this.getRoot());
         this.cachedShapeHash = this.crc.getValue();
         return this.cachedShapeHash;
      }
   }

   /**
    * Same caching scheme as structHash, but it walks with feedLeaf.
    */
   public long leafHash() {
      if (this.cachedLeafHash != -1L) {
         return this.cachedLeafHash;
      } else {
         this.crc.reset();
         this.feedLeaf(this.getRoot());
         this.cachedLeafHash = this.crc.getValue();
         return this.cachedLeafHash;
      }
   }

   public boolean isEmpty() {
      return this.root == -1;
   }

   public void setDepth(int depth) {
      this.depth = depth;
   }

   public int getDepth() {
      return this.depth;
   }

   public void setDirty(boolean dirty) {
      this.dirty = dirty;
   }

   public void setFrozen(boolean frozen) {
      this.frozen = frozen;
   }

   public void setStamp(long stamp) {
      this.stamp = stamp;
   }

   public boolean isDirty() {
      return this.dirty;
   }

   public boolean isFrozen() {
      return this.frozen;
   }

   public long getStamp() {
      return this.stamp;
   }

   public void setMode(int mode) {
      this.mode = mode;
   }

   public int getMode() {
      return this.mode;
   }

   /**
    * Slot 5 exists within the six slots of kind-1 nodes, and addLinkedNode sets it to -1 there,
    * which hasExtra treats as absent.
    */
   public void setExtra(int node, int value) {
      this.setSlot(node, 5, value);
   }

   public int getExtra(int node) {
      return this.getSlot(node, 5);
   }

   public boolean hasExtra(int node) {
      return this.getSlot(node, 5) != -1;
   }

   /**
    * The slot depends on the opcode: kinds 140, 205, 147 and 211 use slot 0, kind 167 uses slot 1,
    * and all others use slot 4. getLinkByKind reads from the same positions.
    */
   public void setLinkByKind(int node, int value) {
      switch (this.getOpcode(node)) {
         case 140:
         case 205:
            this.setSlot(node, 0, value);
            break;
         case 147:
            this.setSlot(node, 0, value);
            break;
         case 167:
            this.setSlot(node, 1, value);
            break;
         case 211:
            this.setSlot(node, 0, value);
            break;
         default:
            this.setSlot(node, 4, value);
      }

   }

   public int getLinkByKind(int node) {
      switch (this.getOpcode(node)) {
         case 140:
         case 205:
            return this.getSlot(node, 0);
         case 147:
            return this.getSlot(node, 0);
         case 167:
            return this.getSlot(node, 1);
         case 211:
            return this.getSlot(node, 0);
         default:
            return this.getSlot(node, 4);
      }
   }

   public void setSlot0(int node, int value) {
      this.setSlot(node, 0, value);
   }

   public int getSlot0(int node) {
      return this.getSlot(node, 0);
   }

   public boolean hasSlot0(int node) {
      return this.getSlot(node, 0) != -1;
   }

   /**
    * Kind 1 keeps this link in slot 2, kind 177 in slot 1, and other kinds in slot 0. The add
    * methods and pruneNode set it to -1 for every hasLink kind.
    */
   public void setLinkSlot(int node, int value) {
      switch (this.getOpcode(node)) {
         case 1:
            this.setSlot(node, 2, value);
            break;
         case 177:
            this.setSlot(node, 1, value);
            break;
         default:
            this.setSlot(node, 0, value);
      }

   }

   public int getLinkSlot(int node) {
      switch (this.getOpcode(node)) {
         case 1:
            return this.getSlot(node, 2);
         case 177:
            return this.getSlot(node, 1);
         default:
            return this.getSlot(node, 0);
      }
   }

   /**
    * True only for kind-1 nodes whose slot 3 is not -1; every other kind gives false.
    */
   public boolean hasLinkSlot(int node) {
      return this.getOpcode(node) == 1 ? this.getSlot(node, 3) != -1 : false;
   }

   // Stores the low half in slot 2 and the high half in slot 1.
   public void setLong(int node, long value) {
      this.setSlot(node, 2, (int)value);
      this.setSlot(node, 1, (int)(value >> 32));
   }

   /**
    * The low half is masked so a negative low int does not sign-extend. Example: -1 is stored as
    * -1 in both slots and reads back as (-1 << 32) + 0xFFFFFFFF = -1.
    */
   public long getLong(int node) {
      return ((long)this.getSlot(node, 1) << 32) + ((long)this.getSlot(node, 2) & 4294967295L);
   }

   /**
    * Only kinds that carry a long can hold one; the value counts as set when it differs from the
    * unsetLong sentinel written at creation.
    */
   public boolean hasLongValue(int node) {
      return !AccessFlags.carriesLong(this.getOpcode(node)) ? false : this.getLong(node) != this.unsetLong;
   }

   /**
    * Writes only on kind-1 nodes; for other kinds the call does nothing, and getSlot3 returns -1.
    */
   public void setSlot3(int node, int value) {
      if (this.getOpcode(node) == 1) {
         this.setSlot(node, 3, value);
      }

   }

   public int getSlot3(int node) {
      return this.getOpcode(node) == 1 ? this.getSlot(node, 3) : -1;
   }

   /**
    * Checks the same slot that setLinkSlot writes for kinds 1 and 177. Other kinds answer from
    * slot 0 only when they are hasLink kinds, and otherwise give false.
    */
   public boolean hasAnyValue(int node) {
      if (this.getOpcode(node) == 1) {
         return this.getSlot(node, 2) != -1;
      } else if (this.getOpcode(node) == 177) {
         return this.getSlot(node, 1) != -1;
      } else {
         return !AccessFlags.hasLink(this.getOpcode(node)) ? false : this.getSlot(node, 0) != -1;
      }
   }

   public void setPair(int node, int first, int second) {
      this.setSlot(node, 0, first);
      this.setSlot(node, 1, second);
   }

   public int getFirstSlot(int node) {
      return this.getSlot(node, 0);
   }

   public int getSecondSlot(int node) {
      return this.getSlot(node, 1);
   }

   public int getEnumIndex() {
      return this.enumIndex;
   }

   /**
    * Operand and call kinds keep their operand in slot 0, and slotCount gives them at least one
    * slot. Any other kind yields 0.
    */
   public int getOperand(int node) {
      if (AccessFlags.isOperandNode(this.getOpcode(node))) {
         return this.getSlot(node, 0);
      } else {
         return AccessFlags.isCallNode(this.getOpcode(node)) ? this.getSlot(node, 0) : 0;
      }
   }

   public int getEntryCount() {
      return this.entryCount;
   }

   /**
    * Builds a new String from the span's stored offset and length in entryChars.
    */
   public String getEntryName(int entry) {
      return new String(this.entryChars, this.entryInfo[entry * 6], this.entryInfo[entry * 6 + 1]);
   }

   public int getEntryStartLine(int entry) {
      return this.entryInfo[entry * 6 + 2];
   }

   public int getEntryStartColumn(int entry) {
      return this.entryInfo[entry * 6 + 3];
   }

   public int getEntryEndLine(int entry) {
      return this.entryInfo[entry * 6 + 4];
   }

   public int getEntryEndColumn(int entry) {
      return this.entryInfo[entry * 6 + 5];
   }

   /**
    * Climbs three parent links through getNext; if that ancestor has opcode 121 or 228 the answer
    * is false. Otherwise it is true only when a direct child has opcode 94.
    */
   public boolean containsTerminator(int node) {
      switch (this.getOpcode(this.getNext(this.getNext(this.getNext(node))))) {
         case 121:
         case 228:
            return false;
      }

      int count = this.getChildCount(node);

      for(int index = 0; index < count; ++index) {
         if (this.getOpcode(this.getChild(node, index)) == 94) {
            return true;
         }
      }

      return false;
   }

   /**
    * Scans direct children only; true when any of them has opcode 86.
    */
   public boolean hasStaticModifier(int node) {
      int count = this.getChildCount(node);

      for(int index = 0; index < count; ++index) {
         if (this.getOpcode(this.getChild(node, index)) == 86) {
            return true;
         }
      }

      return false;
   }

   /**
    * Unless the parent is 120, 121 or 220, an ancestor three links up with opcode 121 or 228 gives
    * true. Otherwise it is true only when a direct child has opcode 84.
    */
   public boolean isPublic(int node) {
      switch (this.getOpcode(this.getNext(node))) {
         case 120:
         case 121:
         case 220:
            break;
         default:
            switch (this.getOpcode(this.getNext(this.getNext(this.getNext(node))))) {
               case 121:
               case 228:
                  return true;
            }
      }

      int count = this.getChildCount(node);

      for(int index = 0; index < count; ++index) {
         if (this.getOpcode(this.getChild(node, index)) == 84) {
            return true;
         }
      }

      return false;
   }

   public boolean isDocComment(int entry) {
      if (this.entryInfo[entry * 6 + 1] < 3) {
         return false;
      } else if (this.entryChars[this.entryInfo[entry * 6]] != '/') {
         return false;
      } else if (this.entryChars[this.entryInfo[entry * 6] + 1] != '*') {
         return false;
      } else {
         return this.entryChars[this.entryInfo[entry * 6] + 2] == '*';
      }
   }

   /**
    * Returns the offset-1 int, which addNodeWithChildren sets to the index of the node listing
    * this one. It is -1 for a node no one has listed yet.
    */
   public int getNext(int node) {
      return this.nodeData[node + 1];
   }

   public int getRoot() {
      return this.root;
   }

   /**
    * Returns the whole backing array, which is replaced when a string add grows it. Callers read
    * getStringSize chars starting at getStringEnd and should not keep the array across adds.
    */
   public char[] getStringChars(int node) {
      return this.stringChars;
   }

   /**
    * The node's offset-2 int is a stringChars offset; adding one skips the length char, giving the
    * first text char.
    */
   public int getStringEnd(int node) {
      return this.nodeData[node + 2] + 1;
   }

   public int getStringSize(int node) {
      int offset = this.nodeData[node + 2];
      return this.stringChars[offset];
   }

   public String getStringValue(int node) {
      int offset = this.nodeData[node + 2];
      return new String(this.stringChars, offset + 1, this.stringChars[offset]);
   }

   /**
    * Leaf kinds have no child count, so offset 2 is read only for non-leaf kinds.
    */
   public int getChildCount(int node) {
      return AccessFlags.isLeaf(this.nodeData[node]) ? 0 : this.nodeData[node + 2];
   }

   /**
    * Children are stored from offset 5 on; index must be below getChildCount.
    */
   public int getChild(int node, int index) {
      return this.nodeData[node + 5 + index];
   }

   public int getOpcode(int node) {
      return this.nodeData[node];
   }

   public int getStringRef(int node) {
      return this.nodeData[node + 2];
   }

   /**
    * Reads the offset-2 int as a pool index, so it gives text only for nodes whose value is a pool
    * index.
    */
   public String getStringConstant(int node) {
      return this.pool.getString(this.nodeData[node + 2]);
   }

   /**
    * A node with children takes its start from its first child, recursively down to a leaf. An
    * empty inner node uses its stored line at offset 3. Leaves read offset 3 or 2 depending on
    * whether they carry a value.
    */
   public int getStartLine(int node) {
      if (!AccessFlags.isLeaf(this.nodeData[node])) {
         return this.getChildCount(node) == 0 ? this.nodeData[node + 3] : this.getStartLine(this.getChild(node, 0));
      } else {
         return AccessFlags.hasValue(this.nodeData[node]) ? this.nodeData[node + 3] : this.nodeData[node + 2];
      }
   }

   /**
    * Mirrors getStartLine, but follows the last child.
    */
   public int getEndLine(int node) {
      if (!AccessFlags.isLeaf(this.nodeData[node])) {
         return this.getChildCount(node) == 0 ? this.nodeData[node + 3] : this.getEndLine(this.getChild(node, this.getChildCount(node) - 1));
      } else {
         return AccessFlags.hasValue(this.nodeData[node]) ? this.nodeData[node + 3] : this.nodeData[node + 2];
      }
   }

   public int getStartColumn(int node) {
      if (!AccessFlags.isLeaf(this.nodeData[node])) {
         return this.getChildCount(node) == 0 ? this.nodeData[node + 4] : this.getStartColumn(this.getChild(node, 0));
      } else {
         return AccessFlags.hasValue(this.nodeData[node]) ? this.nodeData[node + 4] : this.nodeData[node + 3];
      }
   }

   public int getEndColumn(int node) {
      if (!AccessFlags.isLeaf(this.nodeData[node])) {
         return this.getChildCount(node) == 0 ? this.nodeData[node + 4] : this.getEndColumn(this.getChild(node, this.getChildCount(node) - 1));
      } else {
         // A valued leaf stores its end column at offset 5. Otherwise the end is the start column
         // plus the kind's token length; for example, column 10 with a token length of 3 gives 13.
         return AccessFlags.hasValue(this.nodeData[node]) ? this.nodeData[node + 5] : this.nodeData[node + 3] + AccessFlags.tokenLength(this.nodeData[node]);
      }
   }

   /**
    * An empty tree prints as a single newline; otherwise there is one line per node, with children
    * indented.
    */
   public String toString() {
      if (this.isEmpty()) {
         return "\n";
      } else {
         StringBuffer buffer = new StringBuffer();
         this.dumpNode(buffer, "", this.getRoot());
         return buffer.toString();
      }
   }

   /**
    * Each entry takes six ints: text offset and length, start line and column, end line and column.
    */
   public void appendEntry(int startLine, int startColumn, int endLine, int endColumn, char[] chars, int offset, int length) {
      // pos is where this entry's six ints begin.
      int pos = this.entryCount * 6;
      // Doubling plus one keeps growth working from any length; all old ints are copied.
      if (pos + 6 >= this.entryInfo.length) {
         int[] grown = new int[this.entryInfo.length * 2 + 1];
         System.arraycopy(this.entryInfo, 0, grown, 0, this.entryInfo.length);
         this.entryInfo = grown;
      }

      this.entryInfo[pos++] = this.entryCharTop;
      this.entryInfo[pos++] = length;
      this.entryInfo[pos++] = startLine;
      this.entryInfo[pos++] = startColumn;
      this.entryInfo[pos++] = endLine;
      this.entryInfo[pos++] = endColumn;
      ++this.entryCount;
      // Example: with 1000 chars, top 990 and a 20-char span, 1010 >= 1000, so the new size is
      // max(2001, 1010) = 2001.
      if (this.entryCharTop + length >= this.entryChars.length) {
         char[] grownChars = new char[Math.max(this.entryChars.length * 2 + 1, this.entryCharTop + length)];
         System.arraycopy(this.entryChars, 0, grownChars, 0, this.entryChars.length);
         this.entryChars = grownChars;
      }

      System.arraycopy(chars, offset, this.entryChars, this.entryCharTop, length);
      this.entryCharTop += length;
   }

   /**
    * Returns whatever index the pool's internChars gives for these chars; the tree stores nothing
    * here.
    */
   public int poolUtf8(char[] chars, int offset, int length) {
      return this.pool.internChars(chars, offset, length);
   }

   /**
    * Grows for the count char plus the raw length. Escape resolution never writes more chars than
    * it reads, so that bound is enough.
    */
   public int addEscapedString(char[] chars, int offset, int length) {
      if (this.stringTop + length + 1 >= this.stringChars.length) {
         char[] grown = new char[Math.max(this.stringChars.length * 2 + 1, this.stringTop + length + 1)];
         System.arraycopy(this.stringChars, 0, grown, 0, this.stringChars.length);
         this.stringChars = grown;
      }

      int start = this.stringTop;
      // The text is written one past stringTop first. Its resolved length is only known
      // afterwards, and then goes into the reserved count char.
      int written = this.unescapeInto(chars, offset, length, this.stringChars, this.stringTop + 1);
      this.stringChars[this.stringTop++] = (char)written;
      this.stringTop += written;
      return start;
   }

   // Copies the characters resolving escape sequences; returns the number of characters written.
   private int unescapeInto(char[] source, int offset, int length, char[] target, int targetPos) {
      int start = targetPos;

      for(int pos = offset; pos < offset + length; ++pos) {
         char ch = source[pos];
         // Ordinary chars are copied as they are; only a backslash starts a two-or-more-char
         // sequence.
         if (ch != '\\') {
            target[targetPos++] = ch;
         } else {
            // A letter not listed here matches no case, so nothing is written. The loop then moves
            // on and copies that letter as an ordinary char, so "\q" gives just "q".
            switch (source[pos + 1]) {
               case '\"':
                  target[targetPos++] = '"';
                  ++pos;
                  break;
               case '\'':
                  target[targetPos++] = '\'';
                  ++pos;
                  break;
               case '0':
               case '1':
               case '2':
               case '3':
               case '4':
               case '5':
               case '6':
               case '7':
                  // Up to three octal digits.
                  int code = 0;

                  // Reads up to three octal digits after the backslash, stopping at the first
                  // non-octal char. Example: "\101" gives 0 -> 1 -> 8 -> 65.
                  for(int digits = 0; digits < 3; ++digits) {
                     char digit = source[pos + 1];
                     if (digit < '0' || digit > '7') {
                        break;
                     }

                     code = code * 8 + (digit - 48);
                     ++pos;
                  }

                  target[targetPos++] = (char)code;
                  break;
               case '\\':
                  target[targetPos++] = '\\';
                  ++pos;
                  break;
               case 'b':
                  target[targetPos++] = '\b';
                  ++pos;
                  break;
               case 'f':
                  target[targetPos++] = '\f';
                  ++pos;
                  break;
               case 'n':
                  target[targetPos++] = '\n';
                  ++pos;
                  break;
               case 'r':
                  target[targetPos++] = '\r';
                  ++pos;
                  break;
               case 't':
                  target[targetPos++] = '\t';
                  ++pos;
            }
         }
      }

      return targetPos - start;
   }

   /**
    * Resolves escapes and stores text in the same count-prefixed layout as addEscapedString,
    * returning the offset of the count char.
    */
   public int addRawString(char[] chars, int offset, int length) {
      if (this.stringTop + length >= this.stringChars.length) {
         char[] grown = new char[Math.max(this.stringChars.length * 2 + 1, this.stringTop + length + 1)];
         System.arraycopy(this.stringChars, 0, grown, 0, this.stringChars.length);
         this.stringChars = grown;
      }

      int start = this.stringTop;
      int written = this.unescapeInto(chars, offset, length, this.stringChars, this.stringTop + 1);
      this.stringChars[this.stringTop++] = (char)written;
      this.stringTop += written;
      return start;
   }

   /**
    * Stores the decimal text of value; -42 becomes the three chars "-42".
    */
   public int addIntString(int value) {
      String text = Integer.toString(value);
      return this.addCountedString(text.toCharArray(), 0, text.length());
   }

   /**
    * Stores the pool text wrapped in double quotes, so a three-char name takes five chars plus the
    * count.
    */
   public int addQuotedPoolString(int index) {
      String text = new StringBuffer().append(new StringBuffer().append("\"").append(this.pool.getString(index)).toString()).append("\"").toString();
      return this.addCountedString(text.toCharArray(), 0, text.length());
   }

   // Stores the length in one char followed by the characters; returns the offset of the length char.
   public int addCountedString(char[] chars, int offset, int length) {
      // Needs stringTop + 1 + length chars; the >= test grows whenever fewer would be free.
      if (this.stringTop + length >= this.stringChars.length) {
         char[] grown = new char[Math.max(this.stringChars.length * 2 + 1, this.stringTop + length + 1)];
         System.arraycopy(this.stringChars, 0, grown, 0, this.stringChars.length);
         this.stringChars = grown;
      }

      int start = this.stringTop;
      // Unlike the escaped adds, the text is copied unchanged, so the count equals length.
      this.stringChars[this.stringTop++] = (char)length;
      System.arraycopy(chars, offset, this.stringChars, this.stringTop, length);
      this.stringTop += length;
      return start;
   }

   /**
    * Layout for leaf kinds without a value: opcode, parent (-1), line, column, then
    * slotCount(kind) slots from offset 4. Kinds must match this layout, since getSlot reads slots
    * at offset 4 only for such leaves.
    */
   public int addSimpleNode(int kind, int line, int column, int unused) {
      int pos = this.nodeTop;
      int node = this.nodeTop;
      this.nodeTop += 4 + this.slotCount(kind);

      // nodeTop is already moved past the new node; looping keeps doubling until the whole node
      // fits. Example: 10000 ints with nodeTop moving from 9998 to 10010 grows the array to 20001.
      while(this.nodeTop >= this.nodeData.length) {
         int[] grown = new int[this.nodeData.length * 2 + 1];
         System.arraycopy(this.nodeData, 0, grown, 0, this.nodeData.length);
         this.nodeData = grown;
      }

      this.nodeData[pos++] = kind;
      this.nodeData[pos++] = -1;
      this.nodeData[pos++] = line;
      this.nodeData[pos] = column;
      // Link and long defaults are written after the header because setLinkSlot and setLong locate
      // slots from the opcode just stored.
      if (AccessFlags.hasLink(kind)) {
         this.setLinkSlot(node, -1);
      }

      if (AccessFlags.carriesLong(kind)) {
         this.setLong(node, this.unsetLong);
      }

      return node;
   }

   /**
    * Makes a kind-1 node whose value is the given pool index.
    */
   public int addIdentifierNode(int value, int line, int startColumn, int endColumn) {
      return this.addLinkedNode(1, value, line, startColumn, endColumn);
   }

   /**
    * Like addIdentifierNode, but the value is the index pool.intern returns for empty text.
    */
   public int addNamedNode(int line, int startColumn, int endColumn) {
      return this.addLinkedNode(1, this.pool.intern(""), line, startColumn, endColumn);
   }

   /**
    * Layout for leaf kinds with a value: opcode, parent (-1), value, line, start column, end
    * column, then slots from offset 6. Kinds passed here must be valued leaves for slot access to
    * line up.
    */
   public int addLinkedNode(int kind, int value, int line, int startColumn, int endColumn) {
      int pos = this.nodeTop;
      int node = this.nodeTop;
      this.nodeTop += 6 + this.slotCount(kind);

      while(this.nodeTop >= this.nodeData.length) {
         int[] grown = new int[this.nodeData.length * 2 + 1];
         System.arraycopy(this.nodeData, 0, grown, 0, this.nodeData.length);
         this.nodeData = grown;
      }

      this.nodeData[pos++] = kind;
      this.nodeData[pos++] = -1;
      this.nodeData[pos++] = value;
      this.nodeData[pos++] = line;
      this.nodeData[pos++] = startColumn;
      this.nodeData[pos] = endColumn;
      // Kind-1 defaults: slot 0 is 0 and slots 2 to 5 are -1. The link and long steps below run
      // afterwards and may overwrite slots 1 and 2 when those flags hold for kind 1.
      if (kind == 1) {
         this.setSlot(node, 0, 0);
         this.setSlot(node, 2, -1);
         this.setSlot(node, 3, -1);
         this.setSlot(node, 4, -1);
         this.setSlot(node, 5, -1);
      }

      if (AccessFlags.hasLink(kind)) {
         this.setLinkSlot(node, -1);
      }

      if (AccessFlags.carriesLong(kind)) {
         this.setLong(node, this.unsetLong);
      }

      return node;
   }

   /**
    * Layout for inner kinds: opcode, parent (-1), child count, two ints, children from offset 5,
    * then slots after the last child. The two ints hold line and column only when there are no
    * children.
    */
   public int addNodeWithChildren(int kind, int[] children, int offset, int count, int line, int column) {
      int pos = this.nodeTop;
      int node = this.nodeTop;
      this.nodeTop = this.nodeTop + 5 + count + this.slotCount(kind);

      while(this.nodeTop >= this.nodeData.length) {
         int[] grown = new int[this.nodeData.length * 2 + 1];
         System.arraycopy(this.nodeData, 0, grown, 0, this.nodeData.length);
         this.nodeData = grown;
      }

      this.nodeData[pos++] = kind;
      this.nodeData[pos++] = -1;
      this.nodeData[pos++] = count;
      if (count > 0) {
         // Children go to node + 5, skipping the two position ints; they are left unwritten when
         // count > 0, since positions then come from the children.
         System.arraycopy(children, offset, this.nodeData, pos + 2, count);

         // Each child records this node as its parent.
         for(int index = 0; index < count; ++index) {
            // A child listed by several nodes keeps only the last one as its parent.
            this.nodeData[children[offset + index] + 1] = node;
         }
      } else {
         this.nodeData[pos++] = line;
         this.nodeData[pos++] = column;
      }

      if (AccessFlags.hasLink(kind)) {
         this.setLinkSlot(node, -1);
      }

      if (AccessFlags.carriesLong(kind)) {
         this.setLong(node, this.unsetLong);
      }

      // Kinds 138 and 139 start with slot 0 at -1; pruneNode restores the same value.
      if (this.getOpcode(node) == 138) {
         this.setSlot(node, 0, -1);
      }

      if (this.getOpcode(node) == 139) {
         this.setSlot(node, 0, -1);
      }

      return node;
   }

   public void setChildSlot(int node, int value) {
      this.setSlot(node, 0, value);
   }

   /**
    * Post-order walk that writes back the creation defaults for link, long, kind-1 slot 0 and
    * kinds 138/139 slot 0. Other kind-1 slots keep their current values.
    */
   private void pruneNode(int node) {
      int count = this.getChildCount(node);

      for(int index = 0; index < count; ++index) {
         this.pruneNode(this.getChild(node, index));
      }

      if (AccessFlags.hasLink(this.getOpcode(node))) {
         this.setLinkSlot(node, -1);
      }

      if (AccessFlags.carriesLong(this.getOpcode(node))) {
         this.setLong(node, this.unsetLong);
      }

      if (this.getOpcode(node) == 1) {
         this.setSlot(node, 0, 0);
      }

      if (this.getOpcode(node) == 138) {
         this.setSlot(node, 0, -1);
      }

      if (this.getOpcode(node) == 139) {
         this.setSlot(node, 0, -1);
      }

   }

   /**
    * Feeds four bytes derived from value into the shared checksum, lowest byte first. All three
    * hashes depend on this exact byte sequence.
    */
   private void feedCrcInt(int value) {
      this.crc.update((byte)value);
      this.crc.update((byte)(value >> 8));
      this.crc.update((byte)(value >> 16));
      this.crc.update((byte)(value >> 32));
   }

   /**
    * Children are visited before the node itself. For listed opcodes it then feeds whole subtrees
    * of a fixed number of leading children plus the operand, so the node must have at least that
    * many children.
    */
   private void feedStructure(int node) {
      int count = this.getChildCount(node);

      for(int index = 0; index < count; ++index) {
         this.feedStructure(this.getChild(node, index));
      }

      switch (this.getOpcode(node)) {
         case 120:
         case 121:
         case 128:
         case 129:
         case 220:
         case 221:
         case 222:
         case 227:
         case 228:
            this.feedNodeFull(this.getChild(node, 0));
            this.feedNodeFull(this.getChild(node, 1));
            this.feedNodeFull(this.getChild(node, 2));
            this.feedNodeFull(this.getChild(node, 3));
            this.feedNodeFull(this.getChild(node, 4));
            this.feedNodeFull(this.getChild(node, 5));
            this.feedCrcInt(this.getOperand(node));
            break;
         case 123:
            this.feedNodeFull(this.getChild(node, 0));
            this.feedNodeFull(this.getChild(node, 1));
            this.feedNodeFull(this.getChild(node, 2));
            this.feedNodeFull(this.getChild(node, 3));
            this.feedNodeFull(this.getChild(node, 4));
            this.feedCrcInt(this.getOperand(node));
            break;
         case 124:
            this.feedNodeFull(this.getChild(node, 0));
            this.feedNodeFull(this.getChild(node, 1));
            this.feedNodeFull(this.getChild(node, 2));
            this.feedNodeFull(this.getChild(node, 3));
            this.feedNodeFull(this.getChild(node, 4));
            this.feedNodeFull(this.getChild(node, 5));
            this.feedNodeFull(this.getChild(node, 6));
            this.feedNodeFull(this.getChild(node, 7));
            this.feedCrcInt(this.getOperand(node));
            break;
         case 126:
            // Kinds 126, 208 and 213 to 226 feed their whole subtree each time they are reached,
            // on top of what their children already fed.
            this.feedNodeFull(node);
            break;
         case 127:
            this.feedCrcInt(1);
            break;
         case 177:
            // Feeds all children except the last two; with two or fewer children nothing is fed.
            for(int index = 0; index < this.getChildCount(node) - 2; ++index) {
               this.feedNodeFull(this.getChild(node, index));
            }
            break;
         case 194:
            this.feedCrcInt(this.getOperand(node));
            break;
         case 208:
            this.feedNodeFull(node);
            this.feedCrcInt(this.getOperand(node));
            break;
         case 213:
         case 214:
         case 224:
         case 225:
         case 226:
            this.feedNodeFull(node);
      }

   }

   /**
    * Parent first, then children. Kinds 123, 124 and 126 feed nothing when containsTerminator
    * holds for their first child but still descend. Kinds 221, 227 and 228 stop the walk below
    * them in that case.
    */
   private void feedShape(int node) {
      switch (this.getOpcode(node)) {
         case 120:
         case 121:
         case 220:
            this.feedNodeFull(this.getChild(node, 0));
            this.feedNodeFull(this.getChild(node, 1));
            this.feedNodeFull(this.getChild(node, 2));
            this.feedNodeFull(this.getChild(node, 3));
            this.feedNodeFull(this.getChild(node, 4));
            this.feedNodeFull(this.getChild(node, 5));
            this.feedCrcInt(this.getOperand(node));
            break;
         case 123:
            if (!this.containsTerminator(this.getChild(node, 0))) {
               this.feedNodeFull(this.getChild(node, 0));
               // Child 1 is left out of this hash, while feedStructure includes it for kind 123.
               this.feedNodeFull(this.getChild(node, 2));
               this.feedNodeFull(this.getChild(node, 3));
               this.feedNodeFull(this.getChild(node, 4));
               this.feedCrcInt(this.getOperand(node));
            }
            break;
         case 124:
            if (!this.containsTerminator(this.getChild(node, 0))) {
               this.feedNodeFull(this.getChild(node, 0));
               this.feedNodeFull(this.getChild(node, 1));
               this.feedNodeFull(this.getChild(node, 2));
               this.feedNodeFull(this.getChild(node, 3));
               this.feedNodeFull(this.getChild(node, 4));
               this.feedNodeFull(this.getChild(node, 5));
               this.feedNodeFull(this.getChild(node, 6));
               this.feedNodeFull(this.getChild(node, 7));
               this.feedCrcInt(this.getOperand(node));
            }
            break;
         case 126:
            if (!this.containsTerminator(this.getChild(node, 0))) {
               this.feedNodeFull(node);
               this.feedCrcInt(this.getOperand(node));
            }
            break;
         case 133:
            // Kind 133 and everything below it take no part in this hash.
            return;
         case 213:
         case 214:
         case 224:
         case 225:
         case 226:
            this.feedNodeFull(node);
            break;
         case 221:
         case 227:
         case 228:
            if (this.containsTerminator(this.getChild(node, 0))) {
               return;
            }

            this.feedNodeFull(this.getChild(node, 0));
            this.feedNodeFull(this.getChild(node, 1));
            this.feedNodeFull(this.getChild(node, 2));
            this.feedNodeFull(this.getChild(node, 3));
            this.feedNodeFull(this.getChild(node, 4));
            this.feedNodeFull(this.getChild(node, 5));
            this.feedCrcInt(this.getOperand(node));
      }

      int count = this.getChildCount(node);

      for(int index = 0; index < count; ++index) {
         this.feedShape(this.getChild(node, index));
      }

   }

   /**
    * Parent first, then children. Declaration-like opcodes feed their first six children and
    * operand, the listed kinds feed their whole subtree, and kind 133 cuts off its branch.
    */
   private void feedLeaf(int node) {
      switch (this.getOpcode(node)) {
         case 120:
         case 121:
         case 220:
         case 221:
         case 227:
         case 228:
            this.feedNodeFull(this.getChild(node, 0));
            this.feedNodeFull(this.getChild(node, 1));
            this.feedNodeFull(this.getChild(node, 2));
            this.feedNodeFull(this.getChild(node, 3));
            this.feedNodeFull(this.getChild(node, 4));
            this.feedNodeFull(this.getChild(node, 5));
            this.feedCrcInt(this.getOperand(node));
            break;
         case 133:
            return;
         case 213:
         case 214:
         case 224:
         case 225:
         case 226:
            this.feedNodeFull(node);
      }

      int count = this.getChildCount(node);

      for(int index = 0; index < count; ++index) {
         this.feedLeaf(this.getChild(node, index));
      }

   }

   /**
    * Feeds child count and opcode, then the pool index for kind 1 or a text hash for kinds 2 to 7,
    * then recurses into every child. Its whole subtree lands in the checksum.
    */
   private void feedNodeFull(int node) {
      this.feedCrcInt(this.getChildCount(node));
      this.feedCrcInt(this.getOpcode(node));
      switch (this.getOpcode(node)) {
         case 1:
            this.feedCrcInt(this.getStringRef(node));
            break;
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
            // The value int is read as a stringChars offset; the text is folded with multiplier
            // 31. For example, "ab" gives 31 * 97 + 98 = 3105.
            int pos = this.getStringEnd(node);
            int size = this.getStringSize(node);
            char[] chars = this.getStringChars(node);
            int hash = 0;

            for(int index = 0; index < size; ++index) {
               hash = 31 * hash + chars[pos++];
            }

            this.feedCrcInt(hash);
      }

      int count = this.getChildCount(node);

      for(int index = 0; index < count; ++index) {
         this.feedNodeFull(this.getChild(node, index));
      }

   }

   /**
    * Only operand kinds can match; the walk goes depth-first, parent before children, so the first
    * match in that order wins.
    */
   private int searchOperand(int node, int operand) {
      if (AccessFlags.isOperandNode(this.getOpcode(node)) && this.getOperand(node) == operand) {
         return node;
      } else {
         int count = this.getChildCount(node);

         for(int index = 0; index < count; ++index) {
            int found = this.searchOperand(this.getChild(node, index), operand);
            if (found != -1) {
               return found;
            }
         }

         return -1;
      }
   }

   /**
    * Same search as searchOperand, but it matches call kinds instead.
    */
   private int searchOperandAlt(int node, int operand) {
      if (AccessFlags.isCallNode(this.getOpcode(node)) && this.getOperand(node) == operand) {
         return node;
      } else {
         int count = this.getChildCount(node);

         for(int index = 0; index < count; ++index) {
            int found = this.searchOperandAlt(this.getChild(node, index), operand);
            if (found != -1) {
               return found;
            }
         }

         return -1;
      }
   }

   /**
    * Writes "(startLine,startColumn-endLine,endColumn) index" in a fixed-width column, then the
    * indent and a label, then every slot value. Children follow with two more spaces of indent.
    */
   private void dumpNode(StringBuffer buffer, String indent, int node) {
      String prefix = new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append("(").append(this.getStartLine(node)).toString()).append(",").toString()).append(this.getStartColumn(node)).toString()).append("-").toString()).append(this.getEndLine(node)).toString()).append(",").toString()).append(this.getEndColumn(node)).toString()).append(") ").toString()).append(node).toString();

      // Pads with 21 spaces and cuts to 25 chars in one pass. Example: "(3,4-3,9) 120" is 13
      // chars, becomes 34 and is cut back to 25.
      for(prefix = new StringBuffer().append(prefix).append("                     ").toString(); prefix.length() > 25; prefix = prefix.substring(0, 25)) {
      }

      // Kind 1 prints its pool text, kinds 3 to 7 print their stored literal text, and other kinds
      // print their kind name.
      switch (this.getOpcode(node)) {
         case 1:
            buffer.append(new StringBuffer().append(new StringBuffer().append(prefix).append(indent).toString()).append(this.getStringConstant(node)).toString());
            break;
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
            buffer.append(new StringBuffer().append(new StringBuffer().append(prefix).append(indent).toString()).append(this.getStringValue(node)).toString());
            break;
         default:
            buffer.append(new StringBuffer().append(new StringBuffer().append(prefix).append(indent).toString()).append(AccessFlags.kindName(this.getOpcode(node))).toString());
      }

      for(int slot = 0; slot < this.slotCount(this.getOpcode(node)); ++slot) {
         buffer.append(new StringBuffer().append(" ").append(this.getSlot(node, slot)).toString());
      }

      buffer.append("\n");
      int count = this.getChildCount(node);

      for(int index = 0; index < count; ++index) {
         this.dumpNode(buffer, new StringBuffer().append(indent).append("  ").toString(), this.getChild(node, index));
      }

   }

   /**
    * Does nothing; slotCount calls it on every lookup.
    */
   public void touch() {
   }

   // Number of extra slots stored after a node of the given kind.
   private int slotCount(int kind) {
      this.touch();
      switch (kind) {
         case 1:
            return 6;
         case 138:
         case 139:
            return 1;
         case 140:
         case 147:
         case 205:
         case 211:
            return 1;
         case 167:
            return 2;
         case 177:
            return 2;
         case 180:
            return 1;
         default:
            // Kinds not listed get one slot if they are operand or call kinds. hasLink kinds get
            // three slots when they also carry a long (slot 0 plus the two halves in slots 1 and
            // 2), otherwise one.
            if (AccessFlags.isOperandNode(kind)) {
               return 1;
            } else if (AccessFlags.isCallNode(kind)) {
               return 1;
            } else if (AccessFlags.hasLink(kind)) {
               return AccessFlags.carriesLong(kind) ? 3 : 1;
            } else {
               return 0;
            }
      }
   }

   /**
    * The slot base depends on layout: after the children for inner kinds, offset 4 for leaves
    * without a value, and offset 6 for valued leaves. This matches the three add methods.
    */
   private void setSlot(int node, int slot, int value) {
      if (!AccessFlags.isLeaf(this.nodeData[node])) {
         this.nodeData[node + this.nodeData[node + 2] + 5 + slot] = value;
      } else if (!AccessFlags.hasValue(this.nodeData[node])) {
         this.nodeData[node + 4 + slot] = value;
      } else {
         this.nodeData[node + 6 + slot] = value;
      }

   }

   /**
    * Reads from the same positions setSlot writes; slot must be below slotCount for the node's
    * kind.
    */
   private int getSlot(int node, int slot) {
      if (!AccessFlags.isLeaf(this.nodeData[node])) {
         return this.nodeData[node + this.nodeData[node + 2] + 5 + slot];
      } else {
         return !AccessFlags.hasValue(this.nodeData[node]) ? this.nodeData[node + 4 + slot] : this.nodeData[node + 6 + slot];
      }
   }
}
