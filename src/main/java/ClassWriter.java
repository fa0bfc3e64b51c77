/*
 * Assembles a complete class file in growable byte buffers and streams it out in one pass. Callers
 * start with visit, which empties the constant pool and records the attribute-name indices used
 * later. They then set the super class, interfaces and inner classes, and open members one at a
 * time through the visitMethod overloads. Everything called between two member openings belongs to
 * the member opened last: constant values, signatures, exceptions, bytecode, labels and table
 * entries. A member's header bytes are written as soon as it is opened, but its attributes are
 * kept in shared fields until flushAttributes runs at the next opening or in write; that step also
 * patches branch offsets from the marked labels. Pool entries are appended by the add helpers, and
 * the instruction emitters append to the code buffer through emitByte while keeping a running
 * operand-stack depth whose peak becomes the method's max stack.
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/*
 * Builds a class file in memory: the constant pool, fields, methods with their bytecode
 * and the class attributes.
 */
public class ClassWriter
{

   /**
    * Both version numbers are fixed by the constructor and written by write as two-byte values,
    * minor before major.
    */
   private int majorVersion;
   private int minorVersion;

   /**
    * Turns strings and char ranges into integer ids, and those ids are the keys of utf8Indices;
    * visit clears it at the start of every class.
    */
   private StringTable symbols;

   /**
    * Maps a symbol id to the pool index of its UTF-8 entry, so a string that is already in the
    * pool reuses that entry instead of appending another.
    */
   private IntMap utf8Indices;
   /**
    * Maps the pool index of a UTF-8 entry to the pool index of the class entry that names it.
    */
   private IntMap classIndices;
   /**
    * Keyed by the pair (name index, descriptor index); the value is the pool index of the matching
    * name-and-type entry.
    */
   private LongIntMap nameTypeIndices;
   /**
    * These three maps are keyed by (class index, name-and-type index) and are kept apart, so one
    * pair can have a field, a method and an interface-method entry side by side.
    */
   private LongIntMap fieldrefIndices;
   private LongIntMap methodrefIndices;
   private LongIntMap interfaceMethodrefIndices;

   /**
    * Highest pool index handed out so far. Indices start at 1, so write emits this plus one as the
    * pool count, and long and double entries advance it by two.
    */
   private int constantCount;
   /**
    * Number of bytes of pool in use; the array is usually longer, and only the first poolLength
    * bytes are written.
    */
   private int poolLength;
   /**
    * Serialized pool entries in index order, each starting with its one-byte kind followed by its
    * big-endian data.
    */
   private byte[] pool;

   /**
    * Class flags after visit has masked them, written as one two-byte value.
    */
   private int accessFlags;
   /**
    * Taken from the access value in visit; while it is true, every method opened with code gets
    * 2048 added to its flags.
    */
   private boolean synthetic;
   /**
    * Class-level flag; when set, write appends a Deprecated class attribute with zero length.
    */
   private boolean deprecated;

   /**
    * Pool index of this class's own class entry.
    */
   private int thisClass;
   /**
    * Pool index of the super class entry, or 0 until a visitSuperName overload runs.
    */
   private int superClass;
   /**
    * Class-entry indices of the interfaces, kept in call order and written as they stand.
    */
   private IntArrayList interfaces;

   /**
    * UTF-8 index of the name passed to visit; write emits it as the value of the SourceFile
    * attribute.
    */
   private int nameIndex;
   /**
    * Raw InnerClasses entries of eight bytes each: inner class, outer class, simple name and
    * flags, each as a big-endian two-byte value.
    */
   private byte[] innerClassesBytes;
   /**
    * Counts bytes in innerClassesBytes, not entries; write divides it by 8 to get the entry count.
    */
   private int innerClassCount;

   /**
    * sourceFileIndex, codeIndex, exceptionsIndex, lineNumberTableIndex and localVarTableIndex are
    * added by visit for every class. constantValueIndex, syntheticIndex, innerClassesIndex,
    * signatureAttrIndex, deprecatedIndex and varargsIndex stay -1 until the first member or write
    * that needs the name adds it.
    */
   private int sourceFileIndex;
   private int constantValueIndex;
   private int exceptionsIndex;

   /**
    * Pool index of the name Signature, shared by the class, field and method Signature attributes.
    */
   private int signatureAttrIndex;
   private int varargsIndex;
   private int syntheticIndex;
   private int lineNumberTableIndex;
   private int localVarTableIndex;
   private int innerClassesIndex;
   private int deprecatedIndex;
   /**
    * UTF-8 index of the pending member's signature, or -1 when it has none; each member opening
    * resets it to -1.
    */
   private int methodSignatureIndex;
   /**
    * UTF-8 index of the class signature, or -1; write emits a class Signature attribute only when
    * it is set.
    */
   private int signatureValueIndex;

   /**
    * Number of field entries, written just before the field bytes.
    */
   private int fieldCount;
   /**
    * Bytes used in fieldBytes, which holds each field's six-byte header followed by its attribute
    * block.
    */
   private int fieldsLength;
   /**
    * True from a field opening until the next flushAttributes, which appends that field's
    * attributes and clears the flag.
    */
   private boolean fieldPending;
   private byte[] fieldBytes;
   /**
    * Whether the pending field gets a ConstantValue attribute pointing at constantValueRef.
    */
   private boolean hasConstantValue;
   /**
    * Pool index of the last constant set by visitInt, visitLong, visitFloat, visitDouble or
    * visitString; it is read only when a pending field has a constant value.
    */
   private int constantValueRef;

   /**
    * Number of method entries, written just before the method bytes.
    */
   private int methodCount;
   private int methodsLength;
   /**
    * True from a method opening until the next flush. At most one of fieldPending and
    * methodPending is set at a time, because every opening flushes first.
    */
   private boolean methodPending;
   private byte[] methodBytes;
   /**
    * Class-entry indices for the pending method's Exceptions attribute, in call order.
    */
   private IntArrayList exceptions;
   /**
    * Whether the pending method gets a Code attribute; the emitters append bytes either way, but
    * without it flush writes none of them.
    */
   private boolean hasCode;
   /**
    * Synthetic and deprecated marks for the pending member, used by both the field and the method
    * branch of flushAttributes.
    */
   private boolean syntheticMethod;
   private boolean deprecatedMethod;
   /**
    * When true, flush adds a Varargs attribute to the pending method.
    */
   private boolean varargs;
   /**
    * Running operand-stack depth in slots, with long and double counting two; each emitter adjusts
    * it by the instruction's net effect.
    */
   private int stackSize;
   /**
    * Peak depth for the pending method, raised whenever a push takes stackSize above it; emitters
    * that only pop leave it alone.
    */
   private int maxStack;
   /**
    * Starts at the descriptor's parameter slot count and is raised to the highest slot a load,
    * store or increment touches; flush writes it plus 2.
    */
   private int maxLocals;
   /**
    * Number of valid bytes in code; it is also the offset at which the next instruction will
    * start.
    */
   private int codeLength;
   /**
    * Bytecode buffer of the pending method; emitByte doubles it (plus one) when it is full.
    */
   private byte[] code;
   /**
    * Pool index of the UTF-8 name Code, not an offset into the code.
    */
   private int codeIndex;
   /**
    * Next label number for the pending method; labels are plain counters reset to 0 on each method
    * opening.
    */
   private int nextLabel;
   /**
    * Offset of the opcode of the most recent table or lookup switch. visitLabelOffset and
    * visitSwitchCase measure their jumps from it, so they must come right after their own switch
    * call.
    */
   private int instructionStart;
   /**
    * Maps the position of a two-byte jump operand to the offset that its jump is measured from.
    */
   private IntMap jumpFixups;
   /**
    * jumpFixupPositions and jumpFixupLabels are parallel: entry i says which operand position
    * receives the offset of which label.
    */
   private IntArrayList jumpFixupPositions;
   private IntArrayList jumpFixupLabels;
   /**
    * Maps a label number to the code offset it was marked at. It is read during flush, so every
    * label named in a fixup or table entry must be marked by then.
    */
   private IntMap labelOffsets;
   /**
    * Four parallel lists holding a start label, an end label, a label marked when the entry was
    * added, and a pool index (0 or a class entry). Flush writes them as eight-byte entries right
    * after the bytecode, which is where the class-file format puts the exception table.
    */
   private IntArrayList localVarStarts;
   private IntArrayList localVarSlots;
   private IntArrayList localVarEnds;
   private IntArrayList localVarNameIndices;

   /**
    * Four-byte pairs of a code offset and the value given to visitLabel; flush writes them under
    * the name LineNumberTable.
    */
   private byte[] stackMapBytes;
   private int stackMapLength;
   /**
    * Last value passed to visitLabel, or -1 when the method has no pairs yet; a repeat of the same
    * value adds nothing.
    */
   private int lastStackMapOffset;

   /**
    * Five parallel lists for LocalVariableTable entries: start and end labels, name and descriptor
    * UTF-8 indices, and the slot.
    */
   private IntArrayList localTypeStarts;
   private IntArrayList localTypeEnds;
   private IntArrayList localTypeNameIndices;
   private IntArrayList localTypeSlots;
   private IntArrayList localTypeDescIndices;


   /**
    * Only allocates the buffers and maps and keeps the version. visit must still run before
    * anything else, because it adds the first pool entries and the attribute-name indices that
    * write and flushAttributes read.
    */
   public ClassWriter(int majorVersion, int minorVersion)
   {
      this.symbols = new StringTable();
      this.utf8Indices = new IntMap();
      this.classIndices = new IntMap();
      this.nameTypeIndices = new LongIntMap();
      this.fieldrefIndices = new LongIntMap();
      this.methodrefIndices = new LongIntMap();
      this.interfaceMethodrefIndices = new LongIntMap();
      // These are starting capacities only; every writer into these arrays checks the length first
      // and grows the array when needed.
      this.pool = new byte[1000];
      this.interfaces = new IntArrayList();
      this.innerClassesBytes = new byte[1000];
      this.fieldBytes = new byte[1000];
      this.methodBytes = new byte[1000];
      this.exceptions = new IntArrayList();
      this.code = new byte[1000];
      this.jumpFixups = new IntMap();
      this.jumpFixupPositions = new IntArrayList();
      this.jumpFixupLabels = new IntArrayList();
      this.labelOffsets = new IntMap();
      this.localVarStarts = new IntArrayList();
      this.localVarSlots = new IntArrayList();
      this.localVarEnds = new IntArrayList();
      this.localVarNameIndices = new IntArrayList();
      this.stackMapBytes = new byte[1000];
      this.localTypeStarts = new IntArrayList();
      this.localTypeEnds = new IntArrayList();
      this.localTypeNameIndices = new IntArrayList();
      this.localTypeSlots = new IntArrayList();
      this.localTypeDescIndices = new IntArrayList();
      this.majorVersion = majorVersion;
      this.minorVersion = minorVersion;
   }

   /**
    * Finishes the pending member, adds the remaining attribute names to the pool, then streams the
    * class in class-file order. The order is magic, versions, pool count and bytes, flags, this
    * and super, interfaces, fields, methods and class attributes. All pool additions must happen
    * before the pool bytes go out, which is why the name lookups come first.
    */
   public void write(OutputStream output) throws IOException
   {
      // Appends the last member's attribute block. This can add UTF-8 entries such as Synthetic or
      // Deprecated, so it must come before the pool is written.
      this.flushAttributes();

      // The name is added only if no member has added it already; nothing may be added to the pool
      // after these three checks.
      if (this.deprecated && this.deprecatedIndex == -1)
      {
         this.deprecatedIndex = this.addUtf8("Deprecated");
      }

      // Looked up again on every write; addUtf8 returns the existing index when the name is
      // already in the pool.
      if (this.innerClassCount > 0)
      {
         this.innerClassesIndex = this.addUtf8("InnerClasses");
      }

      if (this.signatureValueIndex != -1 && this.signatureAttrIndex == -1)
      {
         this.signatureAttrIndex = this.addUtf8("Signature");
      }

      // Wraps the caller's stream for big-endian ints and two-byte values; the stream is neither
      // flushed nor closed here.
      DataOutputStream data = new DataOutputStream(output);

      // The standard class-file magic number, written as a signed int.
      data.writeInt(-889275714);
      data.writeChar(this.minorVersion);
      data.writeChar(this.majorVersion);
      // The count is one more than the highest index, because index 0 is never used.
      data.writeChar(this.constantCount + 1);
      data.write(this.pool, 0, this.poolLength);
      data.writeChar(this.accessFlags);
      data.writeChar(this.thisClass);
      data.writeChar(this.superClass);

      int index;
      // Interface count, then one two-byte class index per interface.
      data.writeChar(this.interfaces.size());

      for (index = 0; index < this.interfaces.size(); ++index)
      {
         data.writeChar(this.interfaces.get(index));
      }

      // Each field's and method's bytes already contain its attribute block, appended earlier by
      // flushAttributes.
      data.writeChar(this.fieldCount);
      data.write(this.fieldBytes, 0, this.fieldsLength);
      data.writeChar(this.methodCount);
      data.write(this.methodBytes, 0, this.methodsLength);
      // index now holds the class attribute count: SourceFile is always written, plus one each for
      // InnerClasses, Signature and Deprecated when present. For a deprecated class with two inner
      // classes and no signature, the count is 3.
      index = 1;

      if (this.innerClassCount > 0)
      {
         ++index;
      }

      if (this.signatureValueIndex != -1)
      {
         ++index;
      }

      if (this.deprecated)
      {
         ++index;
      }

      data.writeChar(index);
      // SourceFile attribute: the name index, length 2, then the UTF-8 index of the name given to
      // visit.
      data.writeChar(this.sourceFileIndex);
      data.writeInt(2);
      data.writeChar(this.nameIndex);

      // Deprecated carries no data, so its length is 0.
      if (this.deprecated)
      {
         data.writeChar(this.deprecatedIndex);
         data.writeInt(0);
      }

      if (this.innerClassCount > 0)
      {
         data.writeChar(this.innerClassesIndex);
         // The length is the two-byte entry count plus the raw bytes. With two inner classes,
         // innerClassCount is 16, so the length is 18 and the count written is 16 / 8 = 2.
         data.writeInt(2 + this.innerClassCount);
         data.writeChar(this.innerClassCount / 8);
         data.write(this.innerClassesBytes, 0, this.innerClassCount);
      }

      // Class Signature attribute: the name index, length 2, then the signature's UTF-8 index.
      if (this.signatureValueIndex != -1)
      {
         data.writeChar(this.signatureAttrIndex);
         data.writeInt(2);
         data.writeChar(this.signatureValueIndex);
      }
   }

   /**
    * Starts a new class. It clears the interning table, resets the four reference maps and the
    * pool counters, filters the access flags and adds the entries every class needs. The chars in
    * newThisClass from thisOffset for thisSize become this_class, while name becomes the
    * SourceFile value.
    */
   public void visit(String name, int access, char[] newThisClass, int thisOffset, int thisSize)
   {
      // resetWithCapacity empties the four reference maps; utf8Indices and classIndices only get
      // ensureCapacity here.
      this.symbols.clear();
      this.utf8Indices.ensureCapacity(100);
      this.classIndices.ensureCapacity(30);
      this.nameTypeIndices.resetWithCapacity(60);
      this.fieldrefIndices.resetWithCapacity(30);
      this.methodrefIndices.resetWithCapacity(30);
      this.interfaceMethodrefIndices.resetWithCapacity(30);
      // Setting both counters to 0 discards the previous pool; the next entry gets index 1.
      this.constantCount = 0;
      this.poolLength = 0;
      // deprecated and synthetic are read from the raw access value, before any bits are changed
      // or masked.
      this.deprecated = AccessFlags.isDeprecated(access);
      this.synthetic = AccessFlags.isStrict(access);

      // When AccessFlags.isProtected accepts the value, bit 4 is cleared and bit 1 set; for 0x14
      // this gives 0x11.
      if (AccessFlags.isProtected(access))
      {
         // drop the protected bit and make the class public
         access = access & ~4 | 1;
      }

      // Keeps only the bits of 1553 (1, 16, 512 and 1024), always sets 32 and limits the result to
      // 12 bits. Continuing the example, (0x11 & 1553 | 32) & 4095 = 0x31.
      this.accessFlags = (access & 1553 | 32) & 4095;
      // Added right after the pool reset, so this_class is among the first pool entries.
      this.thisClass = this.addClass(this.addUtf8(newThisClass, thisOffset, thisSize));
      // Stays 0 unless a visitSuperName overload runs; write emits whatever is here.
      this.superClass = 0;
      this.interfaces.clear();
      this.nameIndex = this.addUtf8(name);
      // -1 marks the optional class attributes as absent; write and flushAttributes test for it.
      this.signatureValueIndex = -1;
      this.innerClassCount = 0;
      this.fieldCount = 0;
      this.fieldsLength = 0;
      this.methodCount = 0;
      this.methodsLength = 0;
      // No member is pending at the start, so the first opening's flush writes nothing.
      this.fieldPending = false;
      this.methodPending = false;
      // These five names are added for every class, used or not, so later code can use their
      // indices without checking for -1.
      this.sourceFileIndex = this.addUtf8("SourceFile");
      this.codeIndex = this.addUtf8("Code");
      this.exceptionsIndex = this.addUtf8("Exceptions");
      this.lineNumberTableIndex = this.addUtf8("LineNumberTable");
      this.localVarTableIndex = this.addUtf8("LocalVariableTable");
      // The remaining attribute names are added lazily by the first member or write call that
      // needs them.
      this.constantValueIndex = -1;
      this.syntheticIndex = -1;
      this.innerClassesIndex = -1;
      this.signatureAttrIndex = -1;
      this.deprecatedIndex = -1;
      this.varargsIndex = -1;
   }

   /**
    * Appends one eight-byte InnerClasses entry: the inner and outer class entries, the simple
    * name's UTF-8 index and the flags, each big-endian.
    */
   public void visitInnerClass(char[] newInnerClass, int innerOffset, int innerSize, char[] newOuterClass, int outerOffset,
         int outerSize, char[] newInnerClassName, int innerNameOffset, int innerNameSize, int access)
   {
      // Capacity is checked against innerClassCount + 8 because the buffer is indexed by byte
      // count; growth takes the larger of the need and twice the old length plus one.
      int capacity = this.innerClassCount + 8;

      if (this.innerClassesBytes.length <= capacity)
      {
         byte[] newBytes = new byte[Math.max(capacity, 2 * this.innerClassesBytes.length + 1)];
         System.arraycopy(this.innerClassesBytes, 0, newBytes, 0, this.innerClassesBytes.length);
         this.innerClassesBytes = newBytes;
      }

      // The three pool lookups happen after the capacity check; they add to pool, not to
      // innerClassesBytes, so the reserved space stays valid.
      int innerClass = this.addClass(this.addUtf8(newInnerClass, innerOffset, innerSize));
      int outerClass = this.addClass(this.addUtf8(newOuterClass, outerOffset, outerSize));
      int innerClassName = this.addUtf8(newInnerClassName, innerNameOffset, innerNameSize);
      this.innerClassesBytes[this.innerClassCount++] = (byte) (innerClass >>> 8 & 255);
      this.innerClassesBytes[this.innerClassCount++] = (byte) (innerClass >>> 0 & 255);
      this.innerClassesBytes[this.innerClassCount++] = (byte) (outerClass >>> 8 & 255);
      this.innerClassesBytes[this.innerClassCount++] = (byte) (outerClass >>> 0 & 255);
      this.innerClassesBytes[this.innerClassCount++] = (byte) (innerClassName >>> 8 & 255);
      this.innerClassesBytes[this.innerClassCount++] = (byte) (innerClassName >>> 0 & 255);
      // Only the low 12 bits of the flags are stored.
      access &= 4095;
      this.innerClassesBytes[this.innerClassCount++] = (byte) (access >>> 8 & 255);
      this.innerClassesBytes[this.innerClassCount++] = (byte) (access >>> 0 & 255);
   }

   /**
    * Adds or reuses the class entry and makes it the super class; a later call from either
    * overload replaces an earlier one.
    */
   public void visitSuperName(char[] newSuperClass, int offset, int size)
   {
      this.superClass = this.addClass(this.addUtf8(newSuperClass, offset, size));
   }

   /**
    * String form of the same step.
    */
   public void visitSuperName(String name)
   {
      this.superClass = this.addClass(this.addUtf8(name));
   }

   /**
    * Appends one interface per call; the list does not check for repeats, so the same name given
    * twice is written twice.
    */
   public void visitInterface(char[] newInterface, int offset, int size)
   {
      this.interfaces.add(this.addClass(this.addUtf8(newInterface, offset, size)));
   }

   /**
    * Converts name and descriptor to char arrays and forwards to the nine-argument overload, which
    * opens a field entry.
    */
   public void visitMethod(int access, String name, String descriptor, boolean isSynthetic, boolean constantValue)
   {
      this.visitMethod(access, name.toCharArray(), 0, name.length(), descriptor.toCharArray(), 0, descriptor.length(),
            isSynthetic, constantValue);
   }

   /**
    * Converts only the name and forwards to the nine-argument overload, which opens a field entry.
    */
   public void visitMethod(int access, String name, char[] newDesc, int offset, int size, boolean isSynthetic,
         boolean constantValue)
   {
      this.visitMethod(access, name.toCharArray(), 0, name.length(), newDesc, offset, size, isSynthetic, constantValue);
   }

   /**
    * Opens a field entry. It flushes the previous member, writes the access, name and descriptor
    * indices to fieldBytes and leaves the field pending so its attributes can be set before the
    * next opening. When hasValue is true, a ConstantValue attribute points at constantValueRef, so
    * one of the constant setters should run before the next flush.
    */
   public void visitMethod(int access, char[] newName, int offset, int size, char[] newDesc, int descOffset, int descSize,
         boolean isSynthetic, boolean hasValue)
   {
      // Flushing first keeps the previous member's attributes right behind that member's own
      // header, before this header starts.
      this.flushAttributes();
      this.fieldPending = true;
      this.hasConstantValue = hasValue;
      this.methodSignatureIndex = -1;
      this.syntheticMethod = isSynthetic;
      ++this.fieldCount;
      // The header needs six bytes and the check reserves eight; when short, the array grows to
      // twice its length plus one.
      int capacity = 8 + this.fieldsLength;

      if (this.fieldBytes.length <= capacity)
      {
         byte[] newBytes = new byte[Math.max(capacity, 2 * this.fieldBytes.length + 1)];
         System.arraycopy(this.fieldBytes, 0, newBytes, 0, this.fieldBytes.length);
         this.fieldBytes = newBytes;
      }

      // Read before masking, so the test sees the full access value.
      this.deprecatedMethod = AccessFlags.isDeprecated(access);
      // Only the low 12 bits reach the output.
      access &= 4095;
      this.fieldBytes[this.fieldsLength++] = (byte) (access >>> 8 & 255);
      this.fieldBytes[this.fieldsLength++] = (byte) (access >>> 0 & 255);
      int nameIndex = this.addUtf8(newName, offset, size);
      this.fieldBytes[this.fieldsLength++] = (byte) (nameIndex >>> 8 & 255);
      this.fieldBytes[this.fieldsLength++] = (byte) (nameIndex >>> 0 & 255);
      int descriptorIndex = this.addUtf8(newDesc, descOffset, descSize);
      this.fieldBytes[this.fieldsLength++] = (byte) (descriptorIndex >>> 8 & 255);
      this.fieldBytes[this.fieldsLength++] = (byte) (descriptorIndex >>> 0 & 255);
   }

   /**
    * Opens a method entry. It flushes the previous member, resets every per-method list, counter
    * and label, and writes access, name and descriptor to methodBytes. Instructions, labels,
    * exceptions and table entries recorded afterward belong to this method until the next opening
    * or write.
    */
   public void visitMethod(int access, char[] newMethodName, int offset, int size, char[] newDesc, int descOffset, int descSize,
         boolean isSynthetic, boolean isVarargs, boolean newHasCode)
   {
      this.flushAttributes();
      ++this.methodCount;
      this.methodPending = true;
      // Read before the mask, as in the field opener.
      this.deprecatedMethod = AccessFlags.isDeprecated(access);
      access &= 4095;

      // methods with code get the 0x800 flag when the class-level flag is set
      if (newHasCode && this.synthetic)
      {
         access |= 2048;
      }

      // Everything flushAttributes reads for a method is cleared here, so nothing from the
      // previous method reaches this one.
      this.methodSignatureIndex = -1;
      this.exceptions.clear();
      this.hasCode = newHasCode;
      this.syntheticMethod = isSynthetic;
      this.varargs = isVarargs;
      this.codeLength = 0;
      this.stackSize = 0;
      this.maxStack = 0;
      // Parameters take the first local slots, and no slot is counted for a receiver; for "(IJ)V"
      // this starts maxLocals at 1 + 2 = 3.
      this.maxLocals = this.argumentSlots(newDesc, descOffset, descSize);
      this.nextLabel = 0;
      this.localVarStarts.clear();
      this.localVarEnds.clear();
      this.localVarSlots.clear();
      this.localVarNameIndices.clear();
      this.localTypeStarts.clear();
      this.localTypeEnds.clear();
      this.localTypeNameIndices.clear();
      this.localTypeSlots.clear();
      this.localTypeDescIndices.clear();
      this.jumpFixupLabels.clear();
      this.jumpFixupPositions.clear();
      this.jumpFixups.clear();
      this.labelOffsets.clear();
      // -1 means no visitLabel pairs yet, and flush leaves the table out in that case.
      this.stackMapLength = 0;
      this.lastStackMapOffset = -1;
      // A method header is six bytes: flags, name index and descriptor index.
      int capacity = 6 + this.methodsLength;

      if (this.methodBytes.length <= capacity)
      {
         byte[] newBytes = new byte[Math.max(capacity, 2 * this.methodBytes.length + 1)];
         System.arraycopy(this.methodBytes, 0, newBytes, 0, this.methodBytes.length);
         this.methodBytes = newBytes;
      }

      this.methodBytes[this.methodsLength++] = (byte) (access >>> 8 & 255);
      this.methodBytes[this.methodsLength++] = (byte) (access >>> 0 & 255);
      int methodNameIndex = this.addUtf8(newMethodName, offset, size);
      this.methodBytes[this.methodsLength++] = (byte) (methodNameIndex >>> 8 & 255);
      this.methodBytes[this.methodsLength++] = (byte) (methodNameIndex >>> 0 & 255);
      int descriptorIndex = this.addUtf8(newDesc, descOffset, descSize);
      this.methodBytes[this.methodsLength++] = (byte) (descriptorIndex >>> 8 & 255);
      this.methodBytes[this.methodsLength++] = (byte) (descriptorIndex >>> 0 & 255);
   }

   /**
    * Each of these five setters adds a new pool constant and stores its index in constantValueRef
    * for the pending field. There is no lookup, so calling one twice adds two entries.
    */
   public void visitInt(int constant)
   {
      this.constantValueRef = this.addIntConstant(constant);
   }

   /**
    * The Long entry takes two pool indices; constantValueRef gets the first.
    */
   public void visitLong(long constant)
   {
      this.constantValueRef = this.addLongConstant(constant);
   }

   public void visitFloat(float constant)
   {
      this.constantValueRef = this.addFloatConstant(constant);
   }

   /**
    * Like visitLong, this uses two pool indices and records the first.
    */
   public void visitDouble(double constant)
   {
      this.constantValueRef = this.addDoubleConstant(constant);
   }

   /**
    * A string constant needs two entries: the UTF-8 text, shared when already present, and a new
    * String entry pointing at it.
    */
   public void visitString(String s)
   {
      this.constantValueRef = this.addStringConstant(this.addUtf8(s));
   }

   /**
    * Converts the method name to a char array and forwards to the ten-argument overload that opens
    * a method.
    */
   public void visitMethod(int access, String newMethodName, char[] newDesc, int offset, int size, boolean isSynthetic,
         boolean isVarargs, boolean newHasCode)
   {
      this.visitMethod(access, newMethodName.toCharArray(), 0, newMethodName.length(), newDesc, offset, size, isSynthetic,
            isVarargs, newHasCode);
   }

   /**
    * Sets the signature of the pending member, field or method. The opener resets it to -1, so
    * this must be called after the opening.
    */
   public void visitSignature(char[] newSignature, int offset, int size)
   {
      this.methodSignatureIndex = this.addUtf8(newSignature, offset, size);
   }

   /**
    * Sets the class signature; it can be called any time before write, and the last call wins.
    */
   public void visitClassSignature(char[] newSignature, int offset, int size)
   {
      this.signatureValueIndex = this.addUtf8(newSignature, offset, size);
   }

   /**
    * Adds a class entry to the pending method's Exceptions list; only the method branch of flush
    * reads that list.
    */
   public void visitException(char[] newException, int offset, int size)
   {
      this.exceptions.add(this.addClass(this.addUtf8(newException, offset, size)));
   }

   /**
    * Records one LocalVariableTable entry. start and end are label numbers resolved to offsets at
    * flush time, and the written length is the end offset minus the start offset, so end must be
    * marked at or after start.
    */
   public void visitLocalVariable(int start, int end, int index, char[] newName, int nameOffset, int nameSize,
         char[] newDesc, int descOffset, int descSize)
   {
      this.localTypeStarts.add(start);
      this.localTypeEnds.add(end);
      this.localTypeDescIndices.add(this.addUtf8(newDesc, descOffset, descSize));
      this.localTypeNameIndices.add(this.addUtf8(newName, nameOffset, nameSize));
      this.localTypeSlots.add(index);
   }

   /**
    * Appends a pair of the current code offset and the given value, unless the value equals the
    * last one given. Calling it with 7 and then 7 again adds one pair; calling it with 7, 8 and 7
    * adds three.
    */
   public void visitLabel(int label)
   {
      if (label != this.lastStackMapOffset)
      {
         this.lastStackMapOffset = label;
         // Each pair needs four bytes, two for codeLength and two for the value.
         int capacity = this.stackMapLength + 4;

         if (this.stackMapBytes.length <= capacity)
         {
            byte[] newBytes = new byte[Math.max(capacity, 2 * this.stackMapBytes.length + 1)];
            System.arraycopy(this.stackMapBytes, 0, newBytes, 0, this.stackMapBytes.length);
            this.stackMapBytes = newBytes;
         }

         this.stackMapBytes[this.stackMapLength++] = (byte) (this.codeLength >>> 8 & 255);
         this.stackMapBytes[this.stackMapLength++] = (byte) (this.codeLength >>> 0 & 255);
         this.stackMapBytes[this.stackMapLength++] = (byte) (label >>> 8 & 255);
         this.stackMapBytes[this.stackMapLength++] = (byte) (label >>> 0 & 255);
      }
   }

   /**
    * Label numbers are dense within a method and only refer to a position once markLabel has been
    * called for them.
    */
   public int newLabel()
   {
      return this.nextLabel++;
   }

   /**
    * Binds the label to the current end of code, which is the offset of the next emitted
    * instruction.
    */
   public void markLabel(int label)
   {
      this.labelOffsets.put(label, this.codeLength);
   }

   /**
    * Adds an entry covering labels start to end, with a new label marked here as its third value
    * and 0 as its fourth. The stack count rises by one to match the single value the class-file
    * format puts on the stack at the target of such an entry.
    */
   public void visitLineNumber(int start, int end)
   {
      int label = this.newLabel();
      this.markLabel(label);
      ++this.stackSize;

      if (this.stackSize > this.maxStack)
      {
         this.maxStack = this.stackSize;
      }

      // The four lists stay parallel: an entry has the same index in each, and flush removes all
      // four values together.
      this.localVarStarts.add(start);
      this.localVarEnds.add(end);
      this.localVarSlots.add(label);
      this.localVarNameIndices.add(0);
   }

   /**
    * Works like visitLineNumber, but the fourth value is a class entry for the given name instead
    * of 0.
    */
   public void visitLocalVariableName(int start, int end, char[] newName, int offset, int size)
   {
      int label = this.newLabel();
      this.markLabel(label);
      ++this.stackSize;

      if (this.stackSize > this.maxStack)
      {
         this.maxStack = this.stackSize;
      }

      this.localVarStarts.add(start);
      this.localVarEnds.add(end);
      this.localVarSlots.add(label);
      this.localVarNameIndices.add(this.addClass(this.addUtf8(newName, offset, size)));
   }

   /**
    * Emits the array-creation instruction for an array descriptor. The stack loses one slot per
    * dimension count already pushed and gains the new array reference.
    */
   public void visitMultiANewArray(char[] newDesc, int offset, int size, int dimensions)
   {
      this.stackSize -= dimensions;
      ++this.stackSize;
      // The character after the leading '[' picks the form: a reference element, a nested array,
      // or one of the eight primitive letters.
      char arrayElement = newDesc[offset + 1];

      switch (arrayElement)
      {
         case '[':
         case 'L':
            // With one dimension, the element class is named on its own. For "[Ljava/lang/String;"
            // (size 19), the 16 chars from offset + 2 give java/lang/String; for "[[I", the
            // component "[I" is taken from offset + 1.
            if (dimensions == 1)
            {
               this.emitByte(189);
               int type;

               if (arrayElement == 76)
               {
                  type = this.addClass(this.addUtf8(newDesc, offset + 2, size - 3));
               }
               else
               {
                  type = this.addClass(this.addUtf8(newDesc, offset + 1, size - 1));
               }

               this.emitByte(type >>> 8 & 255);
               this.emitByte(type >>> 0 & 255);
            }
            else
            {
               // With several dimensions, the whole descriptor names the array class, followed by
               // the dimension count as one byte.
               this.emitByte(197);
               int type = this.addClass(this.addUtf8(newDesc, offset, size));
               this.emitByte(type >>> 8 & 255);
               this.emitByte(type >>> 0 & 255);
               this.emitByte(dimensions);
            }

            break;
         // Each primitive element letter emits the same opcode followed by its own one-byte type
         // code.
         case 'B':
            this.emitByte(188);
            this.emitByte(8);
            break;
         case 'C':
            this.emitByte(188);
            this.emitByte(5);
            break;
         case 'D':
            this.emitByte(188);
            this.emitByte(7);
            break;
         case 'F':
            this.emitByte(188);
            this.emitByte(6);
            break;
         case 'I':
            this.emitByte(188);
            this.emitByte(10);
            break;
         case 'J':
            this.emitByte(188);
            this.emitByte(11);
            break;
         case 'S':
            this.emitByte(188);
            this.emitByte(9);
            break;
         case 'Z':
            this.emitByte(188);
            this.emitByte(4);
            break;
         default:
            this.emitByte(188);
            break;
      }
   }

   /**
    * Pops the value, whose width comes from the descriptor's last character, and emits the opcode
    * followed by a two-byte field reference built from a class entry and a name-and-type entry.
    */
   public void visitPutStatic(String owner, String name, String newDesc)
   {
      this.stackSize -= this.descriptorWordSize(newDesc);
      this.emitByte(179);
      int classRef = this.addClass(this.addUtf8(owner));
      // Every layer is shared: the same owner, name and descriptor give the same field reference
      // index on later calls.
      int fieldRef = this.addFieldref(classRef, this.addNameAndType(this.addUtf8(name), this.addUtf8(newDesc)));
      this.emitByte(fieldRef >>> 8 & 255);
      this.emitByte(fieldRef >>> 0 & 255);
   }

   /**
    * Char-range form of the same step; only the given slices of the three arrays are read.
    */
   public void visitPutStatic(char[] newOwner, int ownerOffset, int ownerSize, char[] newName, int nameOffset, int nameSize,
         char[] newDesc, int descOffset, int descSize)
   {
      this.stackSize -= this.descriptorWordSizeChars(newDesc, descOffset, descSize);
      this.emitByte(179);
      int classRef = this.addClass(this.addUtf8(newOwner, ownerOffset, ownerSize));
      int fieldRef = this.addFieldref(classRef,
            this.addNameAndType(this.addUtf8(newName, nameOffset, nameSize), this.addUtf8(newDesc, descOffset, descSize)));
      this.emitByte(fieldRef >>> 8 & 255);
      this.emitByte(fieldRef >>> 0 & 255);
   }

   /**
    * Like visitPutStatic, but the object reference is popped too, hence the extra decrement; a
    * long field nets -3.
    */
   public void visitPutField(char[] newOwner, int ownerOffset, int ownerSize, char[] newName, int nameOffset, int nameSize,
         char[] newDesc, int descOffset, int descSize)
   {
      this.stackSize -= this.descriptorWordSizeChars(newDesc, descOffset, descSize);
      --this.stackSize;
      this.emitByte(181);
      int classRef = this.addClass(this.addUtf8(newOwner, ownerOffset, ownerSize));
      int fieldRef = this.addFieldref(classRef,
            this.addNameAndType(this.addUtf8(newName, nameOffset, nameSize), this.addUtf8(newDesc, descOffset, descSize)));
      this.emitByte(fieldRef >>> 8 & 255);
      this.emitByte(fieldRef >>> 0 & 255);
   }

   /**
    * Same as the overload above, with the field name given as a String.
    */
   public void visitPutField(char[] newOwner, int ownerOffset, int ownerSize, String name, char[] newDesc, int descOffset,
         int descSize)
   {
      this.stackSize -= this.descriptorWordSizeChars(newDesc, descOffset, descSize);
      --this.stackSize;
      this.emitByte(181);
      int classRef = this.addClass(this.addUtf8(newOwner, ownerOffset, ownerSize));
      int fieldRef = this.addFieldref(classRef, this.addNameAndType(this.addUtf8(name), this.addUtf8(newDesc, descOffset,
            descSize)));
      this.emitByte(fieldRef >>> 8 & 255);
      this.emitByte(fieldRef >>> 0 & 255);
   }

   /**
    * Pushes one or two slots for the field value, depending on the descriptor's last character,
    * and raises maxStack when needed.
    */
   public void visitGetStatic(String owner, String name, String newDesc)
   {
      this.stackSize += this.descriptorWordSize(newDesc);

      if (this.stackSize > this.maxStack)
      {
         this.maxStack = this.stackSize;
      }

      this.emitByte(178);
      int classRef = this.addClass(this.addUtf8(owner));
      int fieldRef = this.addFieldref(classRef, this.addNameAndType(this.addUtf8(name), this.addUtf8(newDesc)));
      this.emitByte(fieldRef >>> 8 & 255);
      this.emitByte(fieldRef >>> 0 & 255);
   }

   /**
    * Char-range form of the same step.
    */
   public void visitGetStatic(char[] newOwner, int ownerOffset, int ownerSize, char[] newName, int nameOffset, int nameSize,
         char[] newDesc, int descOffset, int descSize)
   {
      this.stackSize += this.descriptorWordSizeChars(newDesc, descOffset, descSize);

      if (this.stackSize > this.maxStack)
      {
         this.maxStack = this.stackSize;
      }

      this.emitByte(178);
      int classRef = this.addClass(this.addUtf8(newOwner, ownerOffset, ownerSize));
      int fieldRef = this.addFieldref(classRef,
            this.addNameAndType(this.addUtf8(newName, nameOffset, nameSize), this.addUtf8(newDesc, descOffset, descSize)));
      this.emitByte(fieldRef >>> 8 & 255);
      this.emitByte(fieldRef >>> 0 & 255);
   }

   /**
    * Replaces the object reference with the field value: one slot off, then the value's width on,
    * so a long field nets +1.
    */
   public void visitGetField(char[] newOwner, int ownerOffset, int ownerSize, String name, char[] newDesc, int descOffset,
         int descSize)
   {
      --this.stackSize;
      this.stackSize += this.descriptorWordSizeChars(newDesc, descOffset, descSize);

      if (this.stackSize > this.maxStack)
      {
         this.maxStack = this.stackSize;
      }

      this.emitByte(180);
      int classRef = this.addClass(this.addUtf8(newOwner, ownerOffset, ownerSize));
      int fieldRef = this.addFieldref(classRef, this.addNameAndType(this.addUtf8(name), this.addUtf8(newDesc, descOffset,
            descSize)));
      this.emitByte(fieldRef >>> 8 & 255);
      this.emitByte(fieldRef >>> 0 & 255);
   }

   /**
    * Same as the overload above, with the name as a char range.
    */
   public void visitGetField(char[] newOwner, int ownerOffset, int ownerSize, char[] newName, int nameOffset, int nameSize,
         char[] newDesc, int descOffset, int descSize)
   {
      --this.stackSize;
      this.stackSize += this.descriptorWordSizeChars(newDesc, descOffset, descSize);

      if (this.stackSize > this.maxStack)
      {
         this.maxStack = this.stackSize;
      }

      this.emitByte(180);
      int classRef = this.addClass(this.addUtf8(newOwner, ownerOffset, ownerSize));
      int fieldRef = this.addFieldref(classRef,
            this.addNameAndType(this.addUtf8(newName, nameOffset, nameSize), this.addUtf8(newDesc, descOffset, descSize)));
      this.emitByte(fieldRef >>> 8 & 255);
      this.emitByte(fieldRef >>> 0 & 255);
   }

   /**
    * Pops the arguments and the receiver and pushes the return value, then writes the
    * argument-slot count plus one and a zero byte after the reference. For
    * "(ILjava/lang/Object;)J", argumentSlots is 2, the stack changes by -2 - 1 + 2 = -1, and the
    * count byte is 3.
    */
   public void visitInvokeInterface(char[] newOwner, int ownerOffset, int ownerSize, char[] newName, int nameOffset,
         int nameSize, char[] newDesc, int descOffset, int descSize)
   {
      int argumentSlots = this.argumentSlots(newDesc, descOffset, descSize);
      this.stackSize -= argumentSlots;
      --this.stackSize;
      this.stackSize += this.descriptorWordSizeChars(newDesc, descOffset, descSize);

      if (this.stackSize > this.maxStack)
      {
         this.maxStack = this.stackSize;
      }

      this.emitByte(185);
      int classRef = this.addClass(this.addUtf8(newOwner, ownerOffset, ownerSize));
      int methodRef = this.addInterfaceMethodref(classRef,
            this.addNameAndType(this.addUtf8(newName, nameOffset, nameSize), this.addUtf8(newDesc, descOffset, descSize)));
      this.emitByte(methodRef >>> 8 & 255);
      this.emitByte(methodRef >>> 0 & 255);
      this.emitByte(argumentSlots + 1);
      this.emitByte(0);
   }

   /**
    * Same accounting and bytes as the char-range overload, using the String helpers.
    */
   public void visitInvokeInterface(String owner, String name, String newDesc)
   {
      int argumentSlots = this.argumentSlots(newDesc);
      this.stackSize -= argumentSlots;
      --this.stackSize;
      this.stackSize += this.descriptorWordSize(newDesc);

      if (this.stackSize > this.maxStack)
      {
         this.maxStack = this.stackSize;
      }

      this.emitByte(185);
      int classRef = this.addClass(this.addUtf8(owner));
      int methodRef = this.addInterfaceMethodref(classRef, this.addNameAndType(this.addUtf8(name), this.addUtf8(newDesc)));
      this.emitByte(methodRef >>> 8 & 255);
      this.emitByte(methodRef >>> 0 & 255);
      this.emitByte(argumentSlots + 1);
      this.emitByte(0);
   }

   /**
    * No receiver is popped. For "(DD)D" the stack drops by 4 for the arguments and gains 2 for the
    * result.
    */
   public void visitInvokeStatic(char[] newOwner, int ownerOffset, int ownerSize, char[] newName, int nameOffset,
         int nameSize, char[] newDesc, int descOffset, int descSize)
   {
      int argumentSlots = this.argumentSlots(newDesc, descOffset, descSize);
      this.stackSize -= argumentSlots;
      this.stackSize += this.descriptorWordSizeChars(newDesc, descOffset, descSize);

      if (this.stackSize > this.maxStack)
      {
         this.maxStack = this.stackSize;
      }

      this.emitByte(184);
      int classRef = this.addClass(this.addUtf8(newOwner, ownerOffset, ownerSize));
      int methodRef = this.addMethodref(classRef,
            this.addNameAndType(this.addUtf8(newName, nameOffset, nameSize), this.addUtf8(newDesc, descOffset, descSize)));
      this.emitByte(methodRef >>> 8 & 255);
      this.emitByte(methodRef >>> 0 & 255);
   }

   /**
    * Same as the overload above, with the method name given as a String.
    */
   public void visitInvokeStatic(char[] newOwner, int ownerOffset, int ownerSize, String name, char[] newDesc, int descOffset,
         int descSize)
   {
      int argumentSlots = this.argumentSlots(newDesc, descOffset, descSize);
      this.stackSize -= argumentSlots;
      this.stackSize += this.descriptorWordSizeChars(newDesc, descOffset, descSize);

      if (this.stackSize > this.maxStack)
      {
         this.maxStack = this.stackSize;
      }

      this.emitByte(184);
      int classRef = this.addClass(this.addUtf8(newOwner, ownerOffset, ownerSize));
      int methodRef = this.addMethodref(classRef,
            this.addNameAndType(this.addUtf8(name), this.addUtf8(newDesc, descOffset, descSize)));
      this.emitByte(methodRef >>> 8 & 255);
      this.emitByte(methodRef >>> 0 & 255);
   }

   /**
    * String form of the same static call.
    */
   public void visitInvokeStatic(String owner, String name, String newDesc)
   {
      int argumentSlots = this.argumentSlots(newDesc);
      this.stackSize -= argumentSlots;
      this.stackSize += this.descriptorWordSize(newDesc);

      if (this.stackSize > this.maxStack)
      {
         this.maxStack = this.stackSize;
      }

      this.emitByte(184);
      int classRef = this.addClass(this.addUtf8(owner));
      int methodRef = this.addMethodref(classRef, this.addNameAndType(this.addUtf8(name), this.addUtf8(newDesc)));
      this.emitByte(methodRef >>> 8 & 255);
      this.emitByte(methodRef >>> 0 & 255);
   }

   /**
    * Pops the receiver too; a constructor call with "(I)V" changes the stack by -1 - 1 + 0 = -2.
    */
   public void visitInvokeSpecial(char[] newOwner, int ownerOffset, int ownerSize, String name, char[] newDesc,
         int descOffset, int descSize)
   {
      int argumentSlots = this.argumentSlots(newDesc, descOffset, descSize);
      this.stackSize -= argumentSlots;
      --this.stackSize;
      this.stackSize += this.descriptorWordSizeChars(newDesc, descOffset, descSize);

      if (this.stackSize > this.maxStack)
      {
         this.maxStack = this.stackSize;
      }

      this.emitByte(183);
      int classRef = this.addClass(this.addUtf8(newOwner, ownerOffset, ownerSize));
      int methodRef = this.addMethodref(classRef,
            this.addNameAndType(this.addUtf8(name), this.addUtf8(newDesc, descOffset, descSize)));
      this.emitByte(methodRef >>> 8 & 255);
      this.emitByte(methodRef >>> 0 & 255);
   }

   /**
    * Same stack accounting as the special call: arguments, then receiver, then the return width.
    * It uses a method reference entry, like the static call.
    */
   public void visitInvokeVirtual(char[] newOwner, int ownerOffset, int ownerSize, char[] newName, int nameOffset,
         int nameSize, char[] newDesc, int descOffset, int descSize)
   {
      int argumentSlots = this.argumentSlots(newDesc, descOffset, descSize);
      this.stackSize -= argumentSlots;
      --this.stackSize;
      this.stackSize += this.descriptorWordSizeChars(newDesc, descOffset, descSize);

      if (this.stackSize > this.maxStack)
      {
         this.maxStack = this.stackSize;
      }

      this.emitByte(182);
      int classRef = this.addClass(this.addUtf8(newOwner, ownerOffset, ownerSize));
      int methodRef = this.addMethodref(classRef,
            this.addNameAndType(this.addUtf8(newName, nameOffset, nameSize), this.addUtf8(newDesc, descOffset, descSize)));
      this.emitByte(methodRef >>> 8 & 255);
      this.emitByte(methodRef >>> 0 & 255);
   }

   /**
    * String form of the same virtual call.
    */
   public void visitInvokeVirtual(String owner, String name, String newDesc)
   {
      int argumentSlots = this.argumentSlots(newDesc);
      this.stackSize -= argumentSlots;
      --this.stackSize;
      this.stackSize += this.descriptorWordSize(newDesc);

      if (this.stackSize > this.maxStack)
      {
         this.maxStack = this.stackSize;
      }

      this.emitByte(182);
      int classRef = this.addClass(this.addUtf8(owner));
      int methodRef = this.addMethodref(classRef, this.addNameAndType(this.addUtf8(name), this.addUtf8(newDesc)));
      this.emitByte(methodRef >>> 8 & 255);
      this.emitByte(methodRef >>> 0 & 255);
   }

   /**
    * String form of the special call; the name, owner and descriptor each reuse existing pool
    * entries where possible.
    */
   public void visitInvokeSpecial(String owner, String name, String newDesc)
   {
      int argumentSlots = this.argumentSlots(newDesc);
      this.stackSize -= argumentSlots;
      --this.stackSize;
      this.stackSize += this.descriptorWordSize(newDesc);

      if (this.stackSize > this.maxStack)
      {
         this.maxStack = this.stackSize;
      }

      this.emitByte(183);
      int classRef = this.addClass(this.addUtf8(owner));
      int methodRef = this.addMethodref(classRef, this.addNameAndType(this.addUtf8(name), this.addUtf8(newDesc)));
      this.emitByte(methodRef >>> 8 & 255);
      this.emitByte(methodRef >>> 0 & 255);
   }

   /**
    * Char-range form with the name also given as a range.
    */
   public void visitInvokeSpecial(char[] newOwner, int ownerOffset, int ownerSize, char[] newName, int nameOffset,
         int nameSize, char[] newDesc, int descOffset, int descSize)
   {
      int argumentSlots = this.argumentSlots(newDesc, descOffset, descSize);
      this.stackSize -= argumentSlots;
      --this.stackSize;
      this.stackSize += this.descriptorWordSizeChars(newDesc, descOffset, descSize);

      if (this.stackSize > this.maxStack)
      {
         this.maxStack = this.stackSize;
      }

      this.emitByte(183);
      int classRef = this.addClass(this.addUtf8(newOwner, ownerOffset, ownerSize));
      int methodRef = this.addMethodref(classRef,
            this.addNameAndType(this.addUtf8(newName, nameOffset, nameSize), this.addUtf8(newDesc, descOffset, descSize)));
      this.emitByte(methodRef >>> 8 & 255);
      this.emitByte(methodRef >>> 0 & 255);
   }

   /**
    * Pushes one reference and writes the opcode with a two-byte class entry index.
    */
   public void visitNew(String newType)
   {
      ++this.stackSize;

      if (this.stackSize > this.maxStack)
      {
         this.maxStack = this.stackSize;
      }

      this.emitByte(187);
      int newTypeIndex = this.addClass(this.addUtf8(newType));
      this.emitByte(newTypeIndex >>> 8 & 255);
      this.emitByte(newTypeIndex >>> 0 & 255);
   }

   /**
    * Char-range form of the same step.
    */
   public void visitNew(char[] newType, int offset, int size)
   {
      ++this.stackSize;

      if (this.stackSize > this.maxStack)
      {
         this.maxStack = this.stackSize;
      }

      this.emitByte(187);
      int newTypeIndex = this.addClass(this.addUtf8(newType, offset, size));
      this.emitByte(newTypeIndex >>> 8 & 255);
      this.emitByte(newTypeIndex >>> 0 & 255);
   }

   /**
    * The count is unchanged because the checked reference stays on the stack.
    */
   public void visitCheckCast(String newType)
   {
      this.emitByte(192);
      int classRef = this.addClass(this.addUtf8(newType));
      this.emitByte(classRef >>> 8 & 255);
      this.emitByte(classRef >>> 0 & 255);
   }

   /**
    * Char-range form of the same step.
    */
   public void visitCheckCast(char[] newType, int offset, int size)
   {
      this.emitByte(192);
      int classRef = this.addClass(this.addUtf8(newType, offset, size));
      this.emitByte(classRef >>> 8 & 255);
      this.emitByte(classRef >>> 0 & 255);
   }

   /**
    * The count is unchanged: the reference on the stack is replaced by an int result.
    */
   public void visitInstanceOf(char[] newType, int offset, int size)
   {
      this.emitByte(193);
      int classRef = this.addClass(this.addUtf8(newType, offset, size));
      this.emitByte(classRef >>> 8 & 255);
      this.emitByte(classRef >>> 0 & 255);
   }

   /**
    * Emits an unconditional jump with a zero offset and registers no fixup, so flush never changes
    * its operand.
    */
   public void visitGoto()
   {
      this.emitByte(167);
      this.emitByte(0);
      this.emitByte(0);
   }

   /**
    * One value is replaced by another, so the count is unchanged.
    */
   public void visitArrayLength()
   {
      this.emitByte(190);
   }

   /**
    * Both monitor emitters pop the object reference.
    */
   public void visitMonitorEnter()
   {
      --this.stackSize;
      this.emitByte(194);
   }

   public void visitMonitorExit()
   {
      --this.stackSize;
      this.emitByte(195);
   }

   /**
    * The offset operand starts right after the opcode. The fixup maps that position to the
    * opcode's offset (codeLength - 1), and flush writes the label offset minus the opcode offset:
    * a jump at 10 to a label marked at 4 gets -6, written as 0xFF 0xFA.
    */
   public void visitGotoLabel(int label)
   {
      this.emitByte(167);
      this.jumpFixups.put(this.codeLength, this.codeLength - 1);
      this.jumpFixupLabels.add(label);
      this.jumpFixupPositions.add(this.codeLength);
      this.emitByte(0);
      this.emitByte(0);
   }

   /**
    * Starts a table switch by popping the key and writing the opcode, padding, the default jump,
    * low and high. The caller must then add high - low + 1 entries with visitLabelOffset, which
    * read instructionStart.
    */
   public void visitTableSwitch(int defaultLabel, int low, int high)
   {
      --this.stackSize;
      this.instructionStart = this.codeLength;
      this.emitByte(170);
      // Padding is counted from the byte after the opcode. An opcode at offset 5 leaves codeLength
      // at 6, so 2 zero bytes follow and the default offset starts at 8; when codeLength is
      // already a multiple of 4, the 4 is turned into 0.
      int padding = 4 - this.codeLength % 4;

      if (padding == 4)
      {
         padding = 0;
      }

      for (int index = 0; index < padding; ++index)
      {
         this.emitByte(0);
      }

      // The default offset takes four bytes: the upper two stay zero, and only the lower two, at
      // the position recorded next, are patched.
      this.emitByte(0);
      this.emitByte(0);
      // The fixup is measured from the switch opcode, not from the padded position.
      this.jumpFixups.put(this.codeLength, this.instructionStart);
      this.jumpFixupLabels.add(defaultLabel);
      this.jumpFixupPositions.add(this.codeLength);
      this.emitByte(0);
      this.emitByte(0);
      // low and high are written in full as big-endian four-byte values and are never patched.
      this.emitByte(low >>> 24 & 255);
      this.emitByte(low >>> 16 & 255);
      this.emitByte(low >>> 8 & 255);
      this.emitByte(low >>> 0 & 255);
      this.emitByte(high >>> 24 & 255);
      this.emitByte(high >>> 16 & 255);
      this.emitByte(high >>> 8 & 255);
      this.emitByte(high >>> 0 & 255);
   }

   /**
    * Appends one four-byte jump-table entry measured from the last switch opcode; as with the
    * default, only its lower two bytes are patched.
    */
   public void visitLabelOffset(int label)
   {
      this.emitByte(0);
      this.emitByte(0);
      this.jumpFixups.put(this.codeLength, this.instructionStart);
      this.jumpFixupLabels.add(label);
      this.jumpFixupPositions.add(this.codeLength);
      this.emitByte(0);
      this.emitByte(0);
   }

   /**
    * Same opening layout as visitTableSwitch, followed by the four-byte pair count. The caller
    * must then make caseCount visitSwitchCase calls, and the format expects the match values
    * sorted in ascending order.
    */
   public void visitLookupSwitch(int defaultLabel, int caseCount)
   {
      --this.stackSize;
      this.instructionStart = this.codeLength;
      this.emitByte(171);
      int padding = 4 - this.codeLength % 4;

      if (padding == 4)
      {
         padding = 0;
      }

      for (int index = 0; index < padding; ++index)
      {
         this.emitByte(0);
      }

      this.emitByte(0);
      this.emitByte(0);
      this.jumpFixups.put(this.codeLength, this.instructionStart);
      this.jumpFixupLabels.add(defaultLabel);
      this.jumpFixupPositions.add(this.codeLength);
      this.emitByte(0);
      this.emitByte(0);
      // caseCount is written in full, big-endian.
      this.emitByte(caseCount >>> 24 & 255);
      this.emitByte(caseCount >>> 16 & 255);
      this.emitByte(caseCount >>> 8 & 255);
      this.emitByte(caseCount >>> 0 & 255);
   }

   /**
    * Appends a four-byte match value and a four-byte jump to label, measured from
    * instructionStart; the match value is never patched.
    */
   public void visitSwitchCase(int matchValue, int label)
   {
      this.emitByte(matchValue >>> 24 & 255);
      this.emitByte(matchValue >>> 16 & 255);
      this.emitByte(matchValue >>> 8 & 255);
      this.emitByte(matchValue >>> 0 & 255);
      this.emitByte(0);
      this.emitByte(0);
      this.jumpFixups.put(this.codeLength, this.instructionStart);
      this.jumpFixupLabels.add(label);
      this.jumpFixupPositions.add(this.codeLength);
      this.emitByte(0);
      this.emitByte(0);
   }

   /**
    * Pops one int and emits one of two single-operand branches, chosen by reverse; the fixup is
    * measured from the branch opcode.
    */
   public void visitIfZero(int label, boolean reverse)
   {
      --this.stackSize;

      if (reverse)
      {
         this.emitByte(154);
      }
      else
      {
         this.emitByte(153);
      }

      // The key is the operand position and the value is the opcode just written, the same pattern
      // every conditional branch below uses.
      this.jumpFixups.put(this.codeLength, this.codeLength - 1);
      this.jumpFixupLabels.add(label);
      this.jumpFixupPositions.add(this.codeLength);
      this.emitByte(0);
      this.emitByte(0);
   }

   /**
    * Pops one reference and branches on it being null or not, depending on reverse.
    */
   public void visitIfNull(int label, boolean reverse)
   {
      --this.stackSize;

      if (reverse)
      {
         this.emitByte(198);
      }
      else
      {
         this.emitByte(199);
      }

      this.jumpFixups.put(this.codeLength, this.codeLength - 1);
      this.jumpFixupLabels.add(label);
      this.jumpFixupPositions.add(this.codeLength);
      this.emitByte(0);
      this.emitByte(0);
   }

   /**
    * Pops two references and emits one of two reference-compare branches, chosen by reverse.
    */
   public void visitIfAcmp(int label, boolean reverse)
   {
      this.stackSize -= 2;

      if (reverse)
      {
         this.emitByte(165);
      }
      else
      {
         this.emitByte(166);
      }

      this.jumpFixups.put(this.codeLength, this.codeLength - 1);
      this.jumpFixupLabels.add(label);
      this.jumpFixupPositions.add(this.codeLength);
      this.emitByte(0);
      this.emitByte(0);
   }

   /**
    * The negated forms only forward with reverse flipped, so visitIfAcmpNegated(l, true) writes
    * the same bytes as visitIfAcmp(l, false).
    */
   public void visitIfAcmpNegated(int label, boolean reverse)
   {
      this.visitIfAcmp(label, !reverse);
   }

   /**
    * Emits a long compare followed by a conditional branch on its int result. The stack drops by 4
    * for the two longs, and the int pushed by the compare is consumed by the branch at once, so it
    * is never counted. The fixup uses codeLength - 1, the branch opcode, because the offset is
    * relative to the branch and not to the compare.
    */
   public void visitIfLcmp(int label, boolean reverse)
   {
      this.stackSize -= 4;
      this.emitByte(148);

      if (reverse)
      {
         this.emitByte(155);
      }
      else
      {
         this.emitByte(156);
      }

      this.jumpFixups.put(this.codeLength, this.codeLength - 1);
      this.jumpFixupLabels.add(label);
      this.jumpFixupPositions.add(this.codeLength);
      this.emitByte(0);
      this.emitByte(0);
   }

   public void visitIfLcmpNegated(int label, boolean reverse)
   {
      this.visitIfLcmp(label, !reverse);
   }

   /**
    * Same two-byte shape as visitIfLcmp, with a different pair of branch opcodes.
    */
   public void visitIfLcmpAlt(int label, boolean reverse)
   {
      this.stackSize -= 4;
      this.emitByte(148);

      if (reverse)
      {
         this.emitByte(158);
      }
      else
      {
         this.emitByte(157);
      }

      this.jumpFixups.put(this.codeLength, this.codeLength - 1);
      this.jumpFixupLabels.add(label);
      this.jumpFixupPositions.add(this.codeLength);
      this.emitByte(0);
      this.emitByte(0);
   }

   /**
    * Flips reverse and forwards, like the other negated forms.
    */
   public void visitIfLcmpAltNegated(int label, boolean reverse)
   {
      this.visitIfLcmpAlt(label, !reverse);
   }

   public void visitIfLcmpRevNegated(int label, boolean reverse)
   {
      this.visitIfLcmpRev(label, !reverse);
   }

   /**
    * Same shape again, with a third pair of branch opcodes; four slots are popped.
    */
   public void visitIfLcmpRev(int label, boolean reverse)
   {
      this.stackSize -= 4;
      this.emitByte(148);

      if (reverse)
      {
         this.emitByte(153);
      }
      else
      {
         this.emitByte(154);
      }

      this.jumpFixups.put(this.codeLength, this.codeLength - 1);
      this.jumpFixupLabels.add(label);
      this.jumpFixupPositions.add(this.codeLength);
      this.emitByte(0);
      this.emitByte(0);
   }

   /**
    * The first byte, the compare, also depends on reverse here, and the branch follows it; two
    * floats are popped.
    */
   public void visitIfFcmp(int label, boolean reverse)
   {
      this.stackSize -= 2;

      if (reverse)
      {
         this.emitByte(149);
         this.emitByte(155);
      }
      else
      {
         this.emitByte(150);
         this.emitByte(156);
      }

      this.jumpFixups.put(this.codeLength, this.codeLength - 1);
      this.jumpFixupLabels.add(label);
      this.jumpFixupPositions.add(this.codeLength);
      this.emitByte(0);
      this.emitByte(0);
   }

   public void visitIfFcmpNegated(int label, boolean reverse)
   {
      this.visitIfFcmp(label, !reverse);
   }

   public void visitIfFcmpAltNegated(int label, boolean reverse)
   {
      this.visitIfFcmpAlt(label, !reverse);
   }

   /**
    * Same as visitIfFcmp with another pair of branch opcodes; the fixup still points at the second
    * byte.
    */
   public void visitIfFcmpAlt(int label, boolean reverse)
   {
      this.stackSize -= 2;

      if (reverse)
      {
         this.emitByte(149);
         this.emitByte(158);
      }
      else
      {
         this.emitByte(150);
         this.emitByte(157);
      }

      this.jumpFixups.put(this.codeLength, this.codeLength - 1);
      this.jumpFixupLabels.add(label);
      this.jumpFixupPositions.add(this.codeLength);
      this.emitByte(0);
      this.emitByte(0);
   }

   public void visitIfFcmpRevNegated(int label, boolean reverse)
   {
      this.visitIfFcmpRev(label, !reverse);
   }

   /**
    * A third pairing of compare and branch bytes for floats, with the same stack effect of -2.
    */
   public void visitIfFcmpRev(int label, boolean reverse)
   {
      this.stackSize -= 2;

      if (reverse)
      {
         this.emitByte(149);
         this.emitByte(153);
      }
      else
      {
         this.emitByte(150);
         this.emitByte(154);
      }

      this.jumpFixups.put(this.codeLength, this.codeLength - 1);
      this.jumpFixupLabels.add(label);
      this.jumpFixupPositions.add(this.codeLength);
      this.emitByte(0);
      this.emitByte(0);
   }

   /**
    * The double compares pop four slots, for two doubles, before the branch.
    */
   public void visitIfDcmp(int label, boolean reverse)
   {
      this.stackSize -= 4;

      if (reverse)
      {
         this.emitByte(151);
         this.emitByte(155);
      }
      else
      {
         this.emitByte(152);
         this.emitByte(156);
      }

      this.jumpFixups.put(this.codeLength, this.codeLength - 1);
      this.jumpFixupLabels.add(label);
      this.jumpFixupPositions.add(this.codeLength);
      this.emitByte(0);
      this.emitByte(0);
   }

   public void visitIfDcmpNegated(int label, boolean reverse)
   {
      this.visitIfDcmp(label, !reverse);
   }

   /**
    * Same as visitIfDcmp with another pair of branch opcodes.
    */
   public void visitIfDcmpAlt(int label, boolean reverse)
   {
      this.stackSize -= 4;

      if (reverse)
      {
         this.emitByte(151);
         this.emitByte(158);
      }
      else
      {
         this.emitByte(152);
         this.emitByte(157);
      }

      this.jumpFixups.put(this.codeLength, this.codeLength - 1);
      this.jumpFixupLabels.add(label);
      this.jumpFixupPositions.add(this.codeLength);
      this.emitByte(0);
      this.emitByte(0);
   }

   public void visitIfDcmpAltNegated(int label, boolean reverse)
   {
      this.visitIfDcmpAlt(label, !reverse);
   }

   public void visitIfDcmpRevNegated(int label, boolean reverse)
   {
      this.visitIfDcmpRev(label, !reverse);
   }

   /**
    * Pops two doubles and emits the compare byte, then a branch chosen by reverse, with the fixup
    * on the branch.
    */
   public void visitIfDcmpRev(int label, boolean reverse)
   {
      this.stackSize -= 4;

      if (reverse)
      {
         this.emitByte(152);
         this.emitByte(153);
      }
      else
      {
         this.emitByte(152);
         this.emitByte(154);
      }

      this.jumpFixups.put(this.codeLength, this.codeLength - 1);
      this.jumpFixupLabels.add(label);
      this.jumpFixupPositions.add(this.codeLength);
      this.emitByte(0);
      this.emitByte(0);
   }

   /**
    * Int compares need no compare byte: one branch opcode pops both ints directly.
    */
   public void visitIfIcmp(int label, boolean reverse)
   {
      this.stackSize -= 2;

      if (reverse)
      {
         this.emitByte(161);
      }
      else
      {
         this.emitByte(162);
      }

      this.jumpFixups.put(this.codeLength, this.codeLength - 1);
      this.jumpFixupLabels.add(label);
      this.jumpFixupPositions.add(this.codeLength);
      this.emitByte(0);
      this.emitByte(0);
   }

   public void visitIfIcmpNegated(int label, boolean reverse)
   {
      this.visitIfIcmp(label, !reverse);
   }

   /**
    * Same as visitIfIcmp with another pair of branch opcodes.
    */
   public void visitIfIcmpAlt(int label, boolean reverse)
   {
      this.stackSize -= 2;

      if (reverse)
      {
         this.emitByte(164);
      }
      else
      {
         this.emitByte(163);
      }

      this.jumpFixups.put(this.codeLength, this.codeLength - 1);
      this.jumpFixupLabels.add(label);
      this.jumpFixupPositions.add(this.codeLength);
      this.emitByte(0);
      this.emitByte(0);
   }

   public void visitIfIcmpAltNegated(int label, boolean reverse)
   {
      this.visitIfIcmpAlt(label, !reverse);
   }

   public void visitIfIcmpEqNegated(int label, boolean reverse)
   {
      this.visitIfIcmpEq(label, !reverse);
   }

   /**
    * Pops two ints and branches on equality or inequality, chosen by reverse.
    */
   public void visitIfIcmpEq(int label, boolean reverse)
   {
      this.stackSize -= 2;

      if (reverse)
      {
         this.emitByte(159);
      }
      else
      {
         this.emitByte(160);
      }

      this.jumpFixups.put(this.codeLength, this.codeLength - 1);
      this.jumpFixupLabels.add(label);
      this.jumpFixupPositions.add(this.codeLength);
      this.emitByte(0);
      this.emitByte(0);
   }

   /**
    * Pops the thrown reference.
    */
   public void visitAthrow()
   {
      --this.stackSize;
      this.emitByte(191);
   }

   /**
    * A void return pops nothing.
    */
   public void visitReturn()
   {
      this.emitByte(177);
   }

   /**
    * The typed returns pop the returned value: one slot for int, float and reference, two for long
    * and double.
    */
   public void visitIReturn()
   {
      --this.stackSize;
      this.emitByte(172);
   }

   public void visitLReturn()
   {
      this.stackSize -= 2;
      this.emitByte(173);
   }

   public void visitFReturn()
   {
      --this.stackSize;
      this.emitByte(174);
   }

   public void visitDReturn()
   {
      this.stackSize -= 2;
      this.emitByte(175);
   }

   public void visitAReturn()
   {
      --this.stackSize;
      this.emitByte(176);
   }

   /**
    * The two values change places, so the count is unchanged.
    */
   public void visitSwap()
   {
      this.emitByte(95);
   }

   public void visitPop()
   {
      --this.stackSize;
      this.emitByte(87);
   }

   /**
    * Drops two slots: one long or double, or two single-slot values.
    */
   public void visitPop2()
   {
      this.stackSize -= 2;
      this.emitByte(88);
   }

   /**
    * Each dup form raises the count by the slots it copies: one for dup, dup_x1 and dup_x2, and
    * two for the dup2 forms.
    */
   public void visitDupX1()
   {
      ++this.stackSize;

      if (this.stackSize > this.maxStack)
      {
         this.maxStack = this.stackSize;
      }

      this.emitByte(90);
   }

   public void visitDup2X2()
   {
      this.stackSize += 2;

      if (this.stackSize > this.maxStack)
      {
         this.maxStack = this.stackSize;
      }

      this.emitByte(94);
   }

   public void visitDupX2()
   {
      ++this.stackSize;

      if (this.stackSize > this.maxStack)
      {
         this.maxStack = this.stackSize;
      }

      this.emitByte(91);
   }

   public void visitDup2X1()
   {
      this.stackSize += 2;

      if (this.stackSize > this.maxStack)
      {
         this.maxStack = this.stackSize;
      }

      this.emitByte(93);
   }

   public void visitDup()
   {
      ++this.stackSize;

      if (this.stackSize > this.maxStack)
      {
         this.maxStack = this.stackSize;
      }

      this.emitByte(89);
   }

   public void visitDup2()
   {
      this.stackSize += 2;

      if (this.stackSize > this.maxStack)
      {
         this.maxStack = this.stackSize;
      }

      this.emitByte(92);
   }

   /**
    * Array stores pop the array, the index and the value: 3 slots, or 4 when the value is long or
    * double.
    */
   public void visitIAStore()
   {
      this.stackSize -= 3;
      this.emitByte(79);
   }

   public void visitLAStore()
   {
      this.stackSize -= 4;
      this.emitByte(80);
   }

   public void visitFAStore()
   {
      this.stackSize -= 3;
      this.emitByte(81);
   }

   public void visitDAStore()
   {
      this.stackSize -= 4;
      this.emitByte(82);
   }

   public void visitAAStore()
   {
      this.stackSize -= 3;
      this.emitByte(83);
   }

   public void visitBAStore()
   {
      this.stackSize -= 3;
      this.emitByte(84);
   }

   public void visitCAStore()
   {
      this.stackSize -= 3;
      this.emitByte(85);
   }

   public void visitSAStore()
   {
      this.stackSize -= 3;
      this.emitByte(86);
   }

   /**
    * Array loads pop the array and the index and push the element, a net -1 for one-slot elements
    * and 0 for long and double.
    */
   public void visitIALoad()
   {
      --this.stackSize;
      this.emitByte(46);
   }

   public void visitLALoad()
   {
      this.emitByte(47);
   }

   public void visitFALoad()
   {
      --this.stackSize;
      this.emitByte(48);
   }

   public void visitDALoad()
   {
      this.emitByte(49);
   }

   public void visitAALoad()
   {
      --this.stackSize;
      this.emitByte(50);
   }

   public void visitBALoad()
   {
      --this.stackSize;
      this.emitByte(51);
   }

   public void visitCALoad()
   {
      --this.stackSize;
      this.emitByte(52);
   }

   public void visitSALoad()
   {
      --this.stackSize;
      this.emitByte(53);
   }

   /**
    * Pushes a float in the shortest form: a dedicated opcode for 0, 1 and 2, otherwise a new pool
    * entry loaded with a one-byte index when that index fits in 255, else with a two-byte index.
    */
   public void visitFloatConst(float value)
   {
      ++this.stackSize;

      if (this.stackSize > this.maxStack)
      {
         this.maxStack = this.stackSize;
      }

      // The sign-bit test keeps -0.0f, which compares equal to 0.0f, out of the zero shortcut, so
      // it goes through the pool with its sign intact.
      if (value == 0.0F && (Float.floatToIntBits(value) & -2147483648) == 0)
      {
         this.emitByte(11);
      }
      else if (value == 1.0F)
      {
         this.emitByte(12);
      }
      else if (value == 2.0F)
      {
         this.emitByte(13);
      }
      else
      {
         // A new Float entry is added on every call, even when an equal value is already in the
         // pool.
         int constant = this.addFloatConstant(value);

         if (constant <= 255)
         {
            this.emitByte(18);
            this.emitByte(constant);
         }
         else
         {
            this.emitByte(19);
            this.emitByte(constant >>> 8 & 255);
            this.emitByte(constant >>> 0 & 255);
         }
      }
   }

   /**
    * Pushes two slots. Only positive zero and one have short forms; any other value gets a new
    * pool entry loaded with a two-byte index, as two-slot constants require.
    */
   public void visitDoubleConst(double value)
   {
      this.stackSize += 2;

      if (this.stackSize > this.maxStack)
      {
         this.maxStack = this.stackSize;
      }

      if (value == 0.0D && (Double.doubleToLongBits(value) & Long.MIN_VALUE) == 0L)
      {
         this.emitByte(14);
      }
      else if (value == 1.0D)
      {
         this.emitByte(15);
      }
      else
      {
         int constant = this.addDoubleConstant(value);
         this.emitByte(20);
         this.emitByte(constant >>> 8 & 255);
         this.emitByte(constant >>> 0 & 255);
      }
   }

   /**
    * 0 and 1 have dedicated opcodes; any other value gets a new Long entry loaded with the same
    * two-byte-index opcode as doubles.
    */
   public void visitLongConst(long value)
   {
      this.stackSize += 2;

      if (this.stackSize > this.maxStack)
      {
         this.maxStack = this.stackSize;
      }

      if (value == 0L)
      {
         this.emitByte(9);
      }
      else if (value == 1L)
      {
         this.emitByte(10);
      }
      else
      {
         int constant = this.addLongConstant(value);
         this.emitByte(20);
         this.emitByte(constant >>> 8 & 255);
         this.emitByte(constant >>> 0 & 255);
      }
   }

   /**
    * Pushes one null reference.
    */
   public void visitAConstNull()
   {
      ++this.stackSize;

      if (this.stackSize > this.maxStack)
      {
         this.maxStack = this.stackSize;
      }

      this.emitByte(1);
   }

   /**
    * Adds a String entry for the text (reusing its UTF-8 entry) and loads it with a one-byte index
    * when the String entry's index is at most 255, else with a two-byte index. A new String entry
    * is added on each call.
    */
   public void visitLdc(char[] newString, int offset, int size)
   {
      ++this.stackSize;

      if (this.stackSize > this.maxStack)
      {
         this.maxStack = this.stackSize;
      }

      int constant = this.addStringConstant(this.addUtf8(newString, offset, size));

      if (constant <= 255)
      {
         this.emitByte(18);
         this.emitByte(constant);
      }
      else
      {
         this.emitByte(19);
         this.emitByte(constant >>> 8 & 255);
         this.emitByte(constant >>> 0 & 255);
      }
   }

   /**
    * String form of the same step.
    */
   public void visitLdc(String newString)
   {
      ++this.stackSize;

      if (this.stackSize > this.maxStack)
      {
         this.maxStack = this.stackSize;
      }

      int constant = this.addStringConstant(this.addUtf8(newString));

      if (constant <= 255)
      {
         this.emitByte(18);
         this.emitByte(constant);
      }
      else
      {
         this.emitByte(19);
         this.emitByte(constant >>> 8 & 255);
         this.emitByte(constant >>> 0 & 255);
      }
   }

   /**
    * Picks the shortest encoding: dedicated opcodes for -1 to 5, a one-byte immediate for -128 to
    * 127, a two-byte immediate for -32768 to 32767, and otherwise an Integer pool entry. For 200
    * this writes the two-byte form 0x00 0xC8; for 100000 it adds a pool entry.
    */
   public void visitPushInt(int value)
   {
      ++this.stackSize;

      if (this.stackSize > this.maxStack)
      {
         this.maxStack = this.stackSize;
      }

      switch (value)
      {
         case -1:
            this.emitByte(2);
            break;
         case 0:
            this.emitByte(3);
            break;
         case 1:
            this.emitByte(4);
            break;
         case 2:
            this.emitByte(5);
            break;
         case 3:
            this.emitByte(6);
            break;
         case 4:
            this.emitByte(7);
            break;
         case 5:
            this.emitByte(8);
            break;
         default:
            // emitByte keeps only the low byte, so -100 is written as 0x9C, and the machine
            // sign-extends it back.
            if (value >= -128 && value <= 127)
            {
               this.emitByte(16);
               this.emitByte(value);
            }
            else if (value <= 32767 && value >= -32768)
            {
               this.emitByte(17);
               this.emitByte(value >>> 8 & 255);
               this.emitByte(value >>> 0 & 255);
            }
            else
            {
               // The pool entry is new on each call, and the load form again depends on whether
               // its index fits in one byte.
               int constant = this.addIntConstant(value);

               if (constant <= 255)
               {
                  this.emitByte(18);
                  this.emitByte(constant);
               }
               else
               {
                  this.emitByte(19);
                  this.emitByte(constant >>> 8 & 255);
                  this.emitByte(constant >>> 0 & 255);
               }
            }
      }
   }

   /**
    * Binary int operations pop two ints and push one, a net -1; negation leaves the count
    * unchanged.
    */
   public void visitIAdd()
   {
      --this.stackSize;
      this.emitByte(96);
   }

   public void visitIAnd()
   {
      --this.stackSize;
      this.emitByte(126);
   }

   public void visitIDiv()
   {
      --this.stackSize;
      this.emitByte(108);
   }

   public void visitIMul()
   {
      --this.stackSize;
      this.emitByte(104);
   }

   public void visitINeg()
   {
      this.emitByte(116);
   }

   public void visitIOr()
   {
      --this.stackSize;
      this.emitByte(128);
   }

   public void visitIRem()
   {
      --this.stackSize;
      this.emitByte(112);
   }

   public void visitIShl()
   {
      --this.stackSize;
      this.emitByte(120);
   }

   public void visitIShr()
   {
      --this.stackSize;
      this.emitByte(122);
   }

   public void visitISub()
   {
      --this.stackSize;
      this.emitByte(100);
   }

   public void visitIUshr()
   {
      --this.stackSize;
      this.emitByte(124);
   }

   public void visitIXor()
   {
      --this.stackSize;
      this.emitByte(130);
   }

   /**
    * Binary long operations pop four slots and push two, a net -2.
    */
   public void visitLAdd()
   {
      this.stackSize -= 2;
      this.emitByte(97);
   }

   public void visitLAnd()
   {
      this.stackSize -= 2;
      this.emitByte(127);
   }

   public void visitLDiv()
   {
      this.stackSize -= 2;
      this.emitByte(109);
   }

   public void visitLMul()
   {
      this.stackSize -= 2;
      this.emitByte(105);
   }

   public void visitLNeg()
   {
      this.emitByte(117);
   }

   public void visitLOr()
   {
      this.stackSize -= 2;
      this.emitByte(129);
   }

   public void visitLRem()
   {
      this.stackSize -= 2;
      this.emitByte(113);
   }

   /**
    * Long shifts take an int shift count, so 2 + 1 slots are popped and 2 pushed, a net -1.
    */
   public void visitLShl()
   {
      --this.stackSize;
      this.emitByte(121);
   }

   public void visitLShr()
   {
      --this.stackSize;
      this.emitByte(123);
   }

   public void visitLSub()
   {
      this.stackSize -= 2;
      this.emitByte(101);
   }

   public void visitLUShr()
   {
      --this.stackSize;
      this.emitByte(125);
   }

   public void visitLXor()
   {
      this.stackSize -= 2;
      this.emitByte(131);
   }

   /**
    * Binary float operations pop two slots and push one, a net -1.
    */
   public void visitFAdd()
   {
      --this.stackSize;
      this.emitByte(98);
   }

   public void visitFDiv()
   {
      --this.stackSize;
      this.emitByte(110);
   }

   public void visitFMul()
   {
      --this.stackSize;
      this.emitByte(106);
   }

   public void visitFNeg()
   {
      this.emitByte(118);
   }

   public void visitFRem()
   {
      --this.stackSize;
      this.emitByte(114);
   }

   public void visitFSub()
   {
      --this.stackSize;
      this.emitByte(102);
   }

   /**
    * Binary double operations pop four slots and push two, a net -2.
    */
   public void visitDAdd()
   {
      this.stackSize -= 2;
      this.emitByte(99);
   }

   public void visitDDiv()
   {
      this.stackSize -= 2;
      this.emitByte(111);
   }

   public void visitDMul()
   {
      this.stackSize -= 2;
      this.emitByte(107);
   }

   public void visitDNeg()
   {
      this.emitByte(119);
   }

   public void visitDRem()
   {
      this.stackSize -= 2;
      this.emitByte(115);
   }

   public void visitDSub()
   {
      this.stackSize -= 2;
      this.emitByte(103);
   }

   /**
    * Conversions change the count by the width difference: double to float or int is -1, double to
    * long is 0, and long to int or float is -1.
    */
   public void visitD2F()
   {
      --this.stackSize;
      this.emitByte(144);
   }

   public void visitD2I()
   {
      --this.stackSize;
      this.emitByte(142);
   }

   public void visitD2L()
   {
      this.emitByte(143);
   }

   /**
    * Widening from one slot to two raises the count by one, so these conversions compare against
    * maxStack.
    */
   public void visitF2D()
   {
      ++this.stackSize;

      if (this.stackSize > this.maxStack)
      {
         this.maxStack = this.stackSize;
      }

      this.emitByte(141);
   }

   public void visitF2L()
   {
      ++this.stackSize;

      if (this.stackSize > this.maxStack)
      {
         this.maxStack = this.stackSize;
      }

      this.emitByte(140);
   }

   /**
    * Same width on both sides, so the count is unchanged; the same holds for the int narrowings
    * and long to double below.
    */
   public void visitF2I()
   {
      this.emitByte(139);
   }

   public void visitI2D()
   {
      ++this.stackSize;

      if (this.stackSize > this.maxStack)
      {
         this.maxStack = this.stackSize;
      }

      this.emitByte(135);
   }

   public void visitI2L()
   {
      ++this.stackSize;

      if (this.stackSize > this.maxStack)
      {
         this.maxStack = this.stackSize;
      }

      this.emitByte(133);
   }

   public void visitI2F()
   {
      this.emitByte(134);
   }

   public void visitI2B()
   {
      this.emitByte(145);
   }

   public void visitI2C()
   {
      this.emitByte(146);
   }

   public void visitI2S()
   {
      this.emitByte(147);
   }

   public void visitL2D()
   {
      this.emitByte(138);
   }

   public void visitL2F()
   {
      --this.stackSize;
      this.emitByte(137);
   }

   public void visitL2I()
   {
      --this.stackSize;
      this.emitByte(136);
   }

   /**
    * Loads a reference from a local slot in the shortest form: a slot-specific opcode for 0 to 3,
    * a one-byte index up to 255, and the wide prefix with a two-byte index beyond that.
    */
   public void visitLoadIndex(int index)
   {
      ++this.stackSize;

      if (this.stackSize > this.maxStack)
      {
         this.maxStack = this.stackSize;
      }

      // maxLocals tracks the highest slot used, not a count, and flush adds 2 when writing it. A
      // load from slot 5 after a "(I)V" opening raises it from 1 to 5, so 7 is written.
      if (index >= this.maxLocals)
      {
         this.maxLocals = index;
      }

      switch (index)
      {
         case 0:
            this.emitByte(42);

            break;
         case 1:
            this.emitByte(43);

            break;
         case 2:
            this.emitByte(44);

            break;
         case 3:
            this.emitByte(45);

            break;
         default:
            if (index <= 255)
            {
               this.emitByte(25);
               this.emitByte(index);
            }
            else
            {
               // The wide prefix comes before the opcode and widens its slot operand to two bytes;
               // slot 300 is written as 0x01 0x2C.
               this.emitByte(196);
               this.emitByte(25);
               this.emitByte(index >>> 8 & 255);
               this.emitByte(index >>> 0 & 255);
            }
      }
   }

   /**
    * Same encoding choice and slot tracking as visitLoadIndex, for an int local.
    */
   public void visitILoad(int index)
   {
      ++this.stackSize;

      if (this.stackSize > this.maxStack)
      {
         this.maxStack = this.stackSize;
      }

      if (index >= this.maxLocals)
      {
         this.maxLocals = index;
      }

      switch (index)
      {
         case 0:
            this.emitByte(26);

            break;
         case 1:
            this.emitByte(27);

            break;
         case 2:
            this.emitByte(28);

            break;
         case 3:
            this.emitByte(29);

            break;
         default:
            if (index <= 255)
            {
               this.emitByte(21);
               this.emitByte(index);
            }
            else
            {
               this.emitByte(196);
               this.emitByte(21);
               this.emitByte(index >>> 8 & 255);
               this.emitByte(index >>> 0 & 255);
            }
      }
   }

   /**
    * Same pattern for a float local.
    */
   public void visitFLoad(int index)
   {
      ++this.stackSize;

      if (this.stackSize > this.maxStack)
      {
         this.maxStack = this.stackSize;
      }

      if (index >= this.maxLocals)
      {
         this.maxLocals = index;
      }

      switch (index)
      {
         case 0:
            this.emitByte(34);

            break;
         case 1:
            this.emitByte(35);

            break;
         case 2:
            this.emitByte(36);

            break;
         case 3:
            this.emitByte(37);

            break;
         default:
            if (index <= 255)
            {
               this.emitByte(23);
               this.emitByte(index);
            }
            else
            {
               this.emitByte(196);
               this.emitByte(23);
               this.emitByte(index >>> 8 & 255);
               this.emitByte(index >>> 0 & 255);
            }
      }
   }

   /**
    * A double uses slots index and index + 1, so the highest slot recorded is index + 1, and the
    * stack grows by two.
    */
   public void visitDLoad(int index)
   {
      this.stackSize += 2;

      if (this.stackSize > this.maxStack)
      {
         this.maxStack = this.stackSize;
      }

      if (index + 1 >= this.maxLocals)
      {
         this.maxLocals = index + 1;
      }

      switch (index)
      {
         case 0:
            this.emitByte(38);

            break;
         case 1:
            this.emitByte(39);

            break;
         case 2:
            this.emitByte(40);

            break;
         case 3:
            this.emitByte(41);

            break;
         default:
            if (index <= 255)
            {
               this.emitByte(24);
               this.emitByte(index);
            }
            else
            {
               this.emitByte(196);
               this.emitByte(24);
               this.emitByte(index >>> 8 & 255);
               this.emitByte(index >>> 0 & 255);
            }
      }
   }

   /**
    * A long uses two slots, as the double load does.
    */
   public void visitLLoad(int index)
   {
      this.stackSize += 2;

      if (this.stackSize > this.maxStack)
      {
         this.maxStack = this.stackSize;
      }

      if (index + 1 >= this.maxLocals)
      {
         this.maxLocals = index + 1;
      }

      switch (index)
      {
         case 0:
            this.emitByte(30);

            break;
         case 1:
            this.emitByte(31);

            break;
         case 2:
            this.emitByte(32);

            break;
         case 3:
            this.emitByte(33);

            break;
         default:
            if (index <= 255)
            {
               this.emitByte(22);
               this.emitByte(index);
            }
            else
            {
               this.emitByte(196);
               this.emitByte(22);
               this.emitByte(index >>> 8 & 255);
               this.emitByte(index >>> 0 & 255);
            }
      }
   }

   /**
    * Pops one reference into a slot; the encoding choice matches the loads.
    */
   public void visitAStore(int index)
   {
      --this.stackSize;

      if (index >= this.maxLocals)
      {
         this.maxLocals = index;
      }

      switch (index)
      {
         case 0:
            this.emitByte(75);

            break;
         case 1:
            this.emitByte(76);

            break;
         case 2:
            this.emitByte(77);

            break;
         case 3:
            this.emitByte(78);

            break;
         default:
            if (index <= 255)
            {
               this.emitByte(58);
               this.emitByte(index);
            }
            else
            {
               this.emitByte(196);
               this.emitByte(58);
               this.emitByte(index >>> 8 & 255);
               this.emitByte(index >>> 0 & 255);
            }
      }
   }

   /**
    * Increments an int local in place. Small values use the short form, larger ones the wide form
    * with a two-byte index and increment. Anything else falls back to load, push, add and store
    * through the other emitters, which also keep the stack counters right.
    */
   public void visitIInc(int index, int increment)
   {
      if (index >= this.maxLocals)
      {
         this.maxLocals = index;
      }

      // visitIInc(3, 200) skips the short form because 200 > 127 and writes the wide prefix, the
      // opcode, 0x00 0x03 and 0x00 0xC8.
      if (increment >= -128 && increment <= 127 && index <= 255)
      {
         this.emitByte(132);
         this.emitByte(index);
         this.emitByte(increment);
      }
      else if (increment <= 32767 && increment >= -32768 && index <= '\uffff')
      {
         this.emitByte(196);
         this.emitByte(132);
         this.emitByte(index >>> 8 & 255);
         this.emitByte(index >>> 0 & 255);
         this.emitByte(increment >>> 8 & 255);
         this.emitByte(increment >>> 0 & 255);
      }
      else
      {
         // Reached only for increments outside -32768 to 32767 or slots above 65535; visitPushInt
         // then adds an Integer pool entry.
         this.visitILoad(index);
         this.visitPushInt(increment);
         this.visitIAdd();
         this.visitIStore(index);
      }
   }

   /**
    * Pops one int into a slot, with the same encoding choice as the loads.
    */
   public void visitIStore(int index)
   {
      --this.stackSize;

      if (index >= this.maxLocals)
      {
         this.maxLocals = index;
      }

      switch (index)
      {
         case 0:
            this.emitByte(59);

            break;
         case 1:
            this.emitByte(60);

            break;
         case 2:
            this.emitByte(61);

            break;
         case 3:
            this.emitByte(62);

            break;
         default:
            if (index <= 255)
            {
               this.emitByte(54);
               this.emitByte(index);
            }
            else
            {
               this.emitByte(196);
               this.emitByte(54);
               this.emitByte(index >>> 8 & 255);
               this.emitByte(index >>> 0 & 255);
            }
      }
   }

   /**
    * Same pattern for a float store.
    */
   public void visitFStore(int index)
   {
      --this.stackSize;

      if (index >= this.maxLocals)
      {
         this.maxLocals = index;
      }

      switch (index)
      {
         case 0:
            this.emitByte(67);

            break;
         case 1:
            this.emitByte(68);

            break;
         case 2:
            this.emitByte(69);

            break;
         case 3:
            this.emitByte(70);

            break;
         default:
            if (index <= 255)
            {
               this.emitByte(56);
               this.emitByte(index);
            }
            else
            {
               this.emitByte(196);
               this.emitByte(56);
               this.emitByte(index >>> 8 & 255);
               this.emitByte(index >>> 0 & 255);
            }
      }
   }

   /**
    * Pops two slots into index and index + 1, raising maxLocals to index + 1 when needed.
    */
   public void visitLStore(int index)
   {
      this.stackSize -= 2;

      if (index + 1 >= this.maxLocals)
      {
         this.maxLocals = index + 1;
      }

      switch (index)
      {
         case 0:
            this.emitByte(63);

            break;
         case 1:
            this.emitByte(64);

            break;
         case 2:
            this.emitByte(65);

            break;
         case 3:
            this.emitByte(66);

            break;
         default:
            if (index <= 255)
            {
               this.emitByte(55);
               this.emitByte(index);
            }
            else
            {
               this.emitByte(196);
               this.emitByte(55);
               this.emitByte(index >>> 8 & 255);
               this.emitByte(index >>> 0 & 255);
            }
      }
   }

   /**
    * Same as the long store, for a double.
    */
   public void visitDStore(int index)
   {
      this.stackSize -= 2;

      if (index + 1 >= this.maxLocals)
      {
         this.maxLocals = index + 1;
      }

      switch (index)
      {
         case 0:
            this.emitByte(71);

            break;
         case 1:
            this.emitByte(72);

            break;
         case 2:
            this.emitByte(73);

            break;
         case 3:
            this.emitByte(74);

            break;
         default:
            if (index <= 255)
            {
               this.emitByte(57);
               this.emitByte(index);
            }
            else
            {
               this.emitByte(196);
               this.emitByte(57);
               this.emitByte(index >>> 8 & 255);
               this.emitByte(index >>> 0 & 255);
            }
      }
   }

   /**
    * Appends the low eight bits of b. The buffer grows to twice its length plus one when full, so
    * the emitters never check capacity themselves.
    */
   private void emitByte(int b)
   {
      if (this.codeLength >= this.code.length)
      {
         byte[] newCode = new byte[2 * this.code.length + 1];
         System.arraycopy(this.code, 0, newCode, 0, this.code.length);
         this.code = newCode;
      }

      this.code[this.codeLength++] = (byte) b;
   }

   /**
    * Appends the attribute block of whichever member is pending and clears its flag; it does
    * nothing when no member is pending. It first works out the bytes to append, grows the buffer
    * once, then writes the attribute count and the attributes, adding attribute-name UTF-8 entries
    * on first use.
    */
   private void flushAttributes()
   {
      int length;
      int len;
      int index;
      int start;
      int end;
      int localVarNameIndex;
      int localVar;

      if (this.fieldPending)
      {
         this.fieldPending = false;
         // Two bytes for the attribute count, then 8 for ConstantValue, 6 each for Synthetic and
         // Deprecated (which carry no data), and 8 for Signature.
         length = 2;

         if (this.hasConstantValue)
         {
            length += 8;
         }

         if (this.syntheticMethod)
         {
            length += 6;
         }

         if (this.deprecatedMethod)
         {
            length += 6;
         }

         if (this.methodSignatureIndex != -1)
         {
            length += 8;
         }

         len = length + this.fieldsLength;

         if (this.fieldBytes.length <= len)
         {
            byte[] newBytes = new byte[Math.max(len, 2 * this.fieldBytes.length + 1)];
            System.arraycopy(this.fieldBytes, 0, newBytes, 0, this.fieldBytes.length);
            this.fieldBytes = newBytes;
         }

         // The count must match the attributes written below, which come in the order Synthetic,
         // Deprecated, ConstantValue, Signature.
         index = 0;

         if (this.hasConstantValue)
         {
            ++index;
         }

         if (this.syntheticMethod)
         {
            ++index;
         }

         if (this.deprecatedMethod)
         {
            ++index;
         }

         if (this.methodSignatureIndex != -1)
         {
            ++index;
         }

         this.fieldBytes[this.fieldsLength++] = (byte) (index >>> 8 & 255);
         this.fieldBytes[this.fieldsLength++] = (byte) (index >>> 0 & 255);

         if (this.syntheticMethod)
         {
            if (this.syntheticIndex == -1)
            {
               this.syntheticIndex = this.addUtf8("Synthetic");
            }

            this.fieldBytes[this.fieldsLength++] = (byte) (this.syntheticIndex >>> 8 & 255);
            this.fieldBytes[this.fieldsLength++] = (byte) (this.syntheticIndex >>> 0 & 255);
            this.fieldBytes[this.fieldsLength++] = 0;
            this.fieldBytes[this.fieldsLength++] = 0;
            this.fieldBytes[this.fieldsLength++] = 0;
            this.fieldBytes[this.fieldsLength++] = 0;
         }

         if (this.deprecatedMethod)
         {
            if (this.deprecatedIndex == -1)
            {
               this.deprecatedIndex = this.addUtf8("Deprecated");
            }

            this.fieldBytes[this.fieldsLength++] = (byte) (this.deprecatedIndex >>> 8 & 255);
            this.fieldBytes[this.fieldsLength++] = (byte) (this.deprecatedIndex >>> 0 & 255);
            this.fieldBytes[this.fieldsLength++] = 0;
            this.fieldBytes[this.fieldsLength++] = 0;
            this.fieldBytes[this.fieldsLength++] = 0;
            this.fieldBytes[this.fieldsLength++] = 0;
         }

         // ConstantValue has length 2 and holds whatever constantValueRef was set to last; the
         // field opener does not reset it.
         if (this.hasConstantValue)
         {
            if (this.constantValueIndex == -1)
            {
               this.constantValueIndex = this.addUtf8("ConstantValue");
            }

            this.fieldBytes[this.fieldsLength++] = (byte) (this.constantValueIndex >>> 8 & 255);
            this.fieldBytes[this.fieldsLength++] = (byte) (this.constantValueIndex >>> 0 & 255);
            this.fieldBytes[this.fieldsLength++] = 0;
            this.fieldBytes[this.fieldsLength++] = 0;
            this.fieldBytes[this.fieldsLength++] = 0;
            this.fieldBytes[this.fieldsLength++] = 2;
            this.fieldBytes[this.fieldsLength++] = (byte) (this.constantValueRef >>> 8 & 255);
            this.fieldBytes[this.fieldsLength++] = (byte) (this.constantValueRef >>> 0 & 255);
         }

         // Field Signature attribute: length 2, then the UTF-8 index from visitSignature.
         if (this.methodSignatureIndex != -1)
         {
            if (this.signatureAttrIndex == -1)
            {
               this.signatureAttrIndex = this.addUtf8("Signature");
            }

            this.fieldBytes[this.fieldsLength++] = (byte) (this.signatureAttrIndex >>> 8 & 255);
            this.fieldBytes[this.fieldsLength++] = (byte) (this.signatureAttrIndex >>> 0 & 255);
            this.fieldBytes[this.fieldsLength++] = 0;
            this.fieldBytes[this.fieldsLength++] = 0;
            this.fieldBytes[this.fieldsLength++] = 0;
            this.fieldBytes[this.fieldsLength++] = 2;
            this.fieldBytes[this.fieldsLength++] = (byte) (this.methodSignatureIndex >>> 8 & 255);
            this.fieldBytes[this.fieldsLength++] = (byte) (this.methodSignatureIndex >>> 0 & 255);
         }
      }
      else if (this.methodPending)
      {
         // drop table entries whose start and end labels ended up at the same offset
         for (index = 0; index < this.localVarSlots.size(); ++index)
         {
            // After a removal, index steps back so that the entry shifted into this position is
            // checked too.
            start = this.labelOffsets.get(this.localVarStarts.get(index));
            end = this.labelOffsets.get(this.localVarEnds.get(index));

            if (start == end)
            {
               this.localVarSlots.removeAt(index);
               this.localVarEnds.removeAt(index);
               this.localVarNameIndices.removeAt(index);
               this.localVarStarts.removeAt(index);
               --index;
            }
         }

         // Bytes to append, counted part by part to match what is written below; the nested tables
         // are counted once, at the same size the Code length uses.
         this.methodPending = false;
         length = 2;

         if (this.exceptions.size() > 0)
         {
            length += 8 + 2 * this.exceptions.size();
         }

         if (this.hasCode)
         {
            // Code attribute: a 6-byte name and length header, 2 each for max stack and max
            // locals, 4 for the code length, the code, a 2-byte count with 8 bytes per entry of
            // the four parallel lists, and a 2-byte nested count, 18 + codeLength + 8n in all.
            length += 18 + this.codeLength + 8 * this.localVarSlots.size();
         }

         if (this.syntheticMethod)
         {
            length += 6;
         }

         if (this.varargs)
         {
            length += 6;
         }

         if (this.deprecatedMethod)
         {
            length += 6;
         }

         // Nested LineNumberTable: a 6-byte header, a 2-byte count and the raw pair bytes.
         if (this.hasCode && this.lastStackMapOffset != -1)
         {
            length += 8 + this.stackMapLength;
         }

         // Nested LocalVariableTable: 8 fixed bytes plus 10 per entry.
         if (this.localTypeSlots.size() > 0)
         {
            length += 8 + 10 * this.localTypeSlots.size();
         }

         if (this.methodSignatureIndex != -1)
         {
            length += 8;
         }

         len = length + this.methodsLength;

         if (this.methodBytes.length <= len)
         {
            byte[] newBytes = new byte[Math.max(len, 2 * this.methodBytes.length + 1)];
            System.arraycopy(this.methodBytes, 0, newBytes, 0, this.methodBytes.length);
            this.methodBytes = newBytes;
         }

         // Method-level attribute count; the two nested tables sit inside Code and are not counted
         // here.
         index = 0;

         if (this.hasCode)
         {
            ++index;
         }

         if (this.syntheticMethod)
         {
            ++index;
         }

         if (this.varargs)
         {
            ++index;
         }

         if (this.deprecatedMethod)
         {
            ++index;
         }

         if (this.exceptions.size() > 0)
         {
            ++index;
         }

         if (this.methodSignatureIndex != -1)
         {
            ++index;
         }

         this.methodBytes[this.methodsLength++] = (byte) (index >>> 8 & 255);
         this.methodBytes[this.methodsLength++] = (byte) (index >>> 0 & 255);

         if (this.syntheticMethod)
         {
            if (this.syntheticIndex == -1)
            {
               this.syntheticIndex = this.addUtf8("Synthetic");
            }

            this.methodBytes[this.methodsLength++] = (byte) (this.syntheticIndex >>> 8 & 255);
            this.methodBytes[this.methodsLength++] = (byte) (this.syntheticIndex >>> 0 & 255);
            this.methodBytes[this.methodsLength++] = 0;
            this.methodBytes[this.methodsLength++] = 0;
            this.methodBytes[this.methodsLength++] = 0;
            this.methodBytes[this.methodsLength++] = 0;
         }

         if (this.varargs)
         {
            if (this.varargsIndex == -1)
            {
               this.varargsIndex = this.addUtf8("Varargs");
            }

            this.methodBytes[this.methodsLength++] = (byte) (this.varargsIndex >>> 8 & 255);
            this.methodBytes[this.methodsLength++] = (byte) (this.varargsIndex >>> 0 & 255);
            this.methodBytes[this.methodsLength++] = 0;
            this.methodBytes[this.methodsLength++] = 0;
            this.methodBytes[this.methodsLength++] = 0;
            this.methodBytes[this.methodsLength++] = 0;
         }

         if (this.deprecatedMethod)
         {
            if (this.deprecatedIndex == -1)
            {
               this.deprecatedIndex = this.addUtf8("Deprecated");
            }

            this.methodBytes[this.methodsLength++] = (byte) (this.deprecatedIndex >>> 8 & 255);
            this.methodBytes[this.methodsLength++] = (byte) (this.deprecatedIndex >>> 0 & 255);
            this.methodBytes[this.methodsLength++] = 0;
            this.methodBytes[this.methodsLength++] = 0;
            this.methodBytes[this.methodsLength++] = 0;
            this.methodBytes[this.methodsLength++] = 0;
         }

         // Exceptions attribute: its length is 2 + 2k for k classes, so three exceptions give
         // length 8 and count 3.
         if (this.exceptions.size() > 0)
         {
            this.methodBytes[this.methodsLength++] = (byte) (this.exceptionsIndex >>> 8 & 255);
            this.methodBytes[this.methodsLength++] = (byte) (this.exceptionsIndex >>> 0 & 255);

            int exceptionsLength = 2 + 2 * this.exceptions.size();
            this.methodBytes[this.methodsLength++] = (byte) (exceptionsLength >>> 24 & 255);
            this.methodBytes[this.methodsLength++] = (byte) (exceptionsLength >>> 16 & 255);
            this.methodBytes[this.methodsLength++] = (byte) (exceptionsLength >>> 8 & 255);
            this.methodBytes[this.methodsLength++] = (byte) (exceptionsLength >>> 0 & 255);
            this.methodBytes[this.methodsLength++] = (byte) (this.exceptions.size() >>> 8 & 255);
            this.methodBytes[this.methodsLength++] = (byte) (this.exceptions.size() >>> 0 & 255);

            for (index = 0; index < this.exceptions.size(); ++index)
            {
               this.methodBytes[this.methodsLength++] = (byte) (this.exceptions.get(index) >>> 8 & 255);
               this.methodBytes[this.methodsLength++] = (byte) (this.exceptions.get(index) >>> 0 & 255);
            }
         }

         // Method Signature attribute, the same layout as the field form.
         if (this.methodSignatureIndex != -1)
         {
            if (this.signatureAttrIndex == -1)
            {
               this.signatureAttrIndex = this.addUtf8("Signature");
            }

            this.methodBytes[this.methodsLength++] = (byte) (this.signatureAttrIndex >>> 8 & 255);
            this.methodBytes[this.methodsLength++] = (byte) (this.signatureAttrIndex >>> 0 & 255);
            this.methodBytes[this.methodsLength++] = 0;
            this.methodBytes[this.methodsLength++] = 0;
            this.methodBytes[this.methodsLength++] = 0;
            this.methodBytes[this.methodsLength++] = 2;
            this.methodBytes[this.methodsLength++] = (byte) (this.methodSignatureIndex >>> 8 & 255);
            this.methodBytes[this.methodsLength++] = (byte) (this.methodSignatureIndex >>> 0 & 255);
         }

         // Code is written last among the method's attributes.
         if (this.hasCode)
         {
            int attrCount;

            // patch jump offsets relative to the start of each jumping instruction
            for (index = 0; index < this.jumpFixupLabels.size(); ++index)
            {
               // attrCount is reused here as the operand position; start is the offset the jump is
               // measured from, and end is the label's offset.
               attrCount = this.jumpFixupPositions.get(index);
               start = this.jumpFixups.get(attrCount);
               end = this.labelOffsets.get(this.jumpFixupLabels.get(index));
               // Only the low 16 bits of the difference are stored, big-endian, at the recorded
               // position. The code array is patched before it is copied below, so the copy
               // carries the final offsets.
               int offset = end - start;
               this.code[attrCount] = (byte) (offset >>> 8 & 255);
               this.code[attrCount + 1] = (byte) (offset >>> 0 & 255);
            }

            this.methodBytes[this.methodsLength++] = (byte) (this.codeIndex >>> 8 & 255);
            this.methodBytes[this.methodsLength++] = (byte) (this.codeIndex >>> 0 & 255);
            // The attribute length excludes its six-byte header: 2 + 2 + 4 + codeLength + 2 + 8n +
            // 2 = codeLength + 12 + 8n, plus the nested tables. Twenty bytes of code and one entry
            // give 40.
            attrCount = this.codeLength + 12 + 8 * this.localVarSlots.size();

            if (this.lastStackMapOffset != -1)
            {
               attrCount += 8 + this.stackMapLength;
            }

            if (this.localTypeSlots.size() > 0)
            {
               attrCount += 8 + 10 * this.localTypeSlots.size();
            }

            this.methodBytes[this.methodsLength++] = (byte) (attrCount >>> 24 & 255);
            this.methodBytes[this.methodsLength++] = (byte) (attrCount >>> 16 & 255);
            this.methodBytes[this.methodsLength++] = (byte) (attrCount >>> 8 & 255);
            this.methodBytes[this.methodsLength++] = (byte) (attrCount >>> 0 & 255);
            this.methodBytes[this.methodsLength++] = (byte) (this.maxStack >>> 8 & 255);
            this.methodBytes[this.methodsLength++] = (byte) (this.maxStack >>> 0 & 255);
            // maxLocals holds the highest slot seen or the parameter slot count, and 2 more are
            // added here.
            this.methodBytes[this.methodsLength++] = (byte) (this.maxLocals + 2 >>> 8 & 255);
            this.methodBytes[this.methodsLength++] = (byte) (this.maxLocals + 2 >>> 0 & 255);
            this.methodBytes[this.methodsLength++] = (byte) (this.codeLength >>> 24 & 255);
            this.methodBytes[this.methodsLength++] = (byte) (this.codeLength >>> 16 & 255);
            this.methodBytes[this.methodsLength++] = (byte) (this.codeLength >>> 8 & 255);
            this.methodBytes[this.methodsLength++] = (byte) (this.codeLength >>> 0 & 255);
            System.arraycopy(this.code, 0, this.methodBytes, this.methodsLength, this.codeLength);
            this.methodsLength += this.codeLength;
            // Entry count, then the eight-byte entries built from the four parallel lists.
            this.methodBytes[this.methodsLength++] = (byte) (this.localVarSlots.size() >>> 8 & 255);
            this.methodBytes[this.methodsLength++] = (byte) (this.localVarSlots.size() >>> 0 & 255);

            for (index = 0; index < this.localVarSlots.size(); ++index)
            {
               start = this.labelOffsets.get(this.localVarStarts.get(index));
               end = this.labelOffsets.get(this.localVarEnds.get(index));
               // The third list holds a label, so its value is resolved to the offset it was
               // marked at; the fourth is already a pool index.
               localVarNameIndex = this.labelOffsets.get(this.localVarSlots.get(index));
               localVar = this.localVarNameIndices.get(index);
               this.methodBytes[this.methodsLength++] = (byte) (start >>> 8 & 255);
               this.methodBytes[this.methodsLength++] = (byte) (start >>> 0 & 255);
               this.methodBytes[this.methodsLength++] = (byte) (end >>> 8 & 255);
               this.methodBytes[this.methodsLength++] = (byte) (end >>> 0 & 255);
               this.methodBytes[this.methodsLength++] = (byte) (localVarNameIndex >>> 8 & 255);
               this.methodBytes[this.methodsLength++] = (byte) (localVarNameIndex >>> 0 & 255);
               this.methodBytes[this.methodsLength++] = (byte) (localVar >>> 8 & 255);
               this.methodBytes[this.methodsLength++] = (byte) (localVar >>> 0 & 255);
            }

            // Nested attribute count inside Code, covering only the two optional tables.
            attrCount = 0;

            if (this.lastStackMapOffset != -1)
            {
               ++attrCount;
            }

            if (this.localTypeSlots.size() > 0)
            {
               ++attrCount;
            }

            this.methodBytes[this.methodsLength++] = (byte) (attrCount >>> 8 & 255);
            this.methodBytes[this.methodsLength++] = (byte) (attrCount >>> 0 & 255);

            // Written under the LineNumberTable name: length 2 + stackMapLength, count
            // stackMapLength / 4, then the raw pairs. Three pairs give length 14 and count 3.
            if (this.lastStackMapOffset != -1)
            {
               this.methodBytes[this.methodsLength++] = (byte) (this.lineNumberTableIndex >>> 8 & 255);
               this.methodBytes[this.methodsLength++] = (byte) (this.lineNumberTableIndex >>> 0 & 255);

               int mapLength = 2 + this.stackMapLength;
               this.methodBytes[this.methodsLength++] = (byte) (mapLength >>> 24 & 255);
               this.methodBytes[this.methodsLength++] = (byte) (mapLength >>> 16 & 255);
               this.methodBytes[this.methodsLength++] = (byte) (mapLength >>> 8 & 255);
               this.methodBytes[this.methodsLength++] = (byte) (mapLength >>> 0 & 255);
               this.methodBytes[this.methodsLength++] = (byte) (this.stackMapLength / 4 >>> 8 & 255);
               this.methodBytes[this.methodsLength++] = (byte) (this.stackMapLength / 4 >>> 0 & 255);
               System.arraycopy(this.stackMapBytes, 0, this.methodBytes, this.methodsLength, this.stackMapLength);
               this.methodsLength += this.stackMapLength;
            }

            // LocalVariableTable entries, two bytes per value: start offset, length, name,
            // descriptor and slot. A variable marked from offset 4 to 20 gets start 4 and length
            // 16.
            if (this.localTypeSlots.size() > 0)
            {
               this.methodBytes[this.methodsLength++] = (byte) (this.localVarTableIndex >>> 8 & 255);
               this.methodBytes[this.methodsLength++] = (byte) (this.localVarTableIndex >>> 0 & 255);

               len = 2 + 10 * this.localTypeSlots.size();
               this.methodBytes[this.methodsLength++] = (byte) (len >>> 24 & 255);
               this.methodBytes[this.methodsLength++] = (byte) (len >>> 16 & 255);
               this.methodBytes[this.methodsLength++] = (byte) (len >>> 8 & 255);
               this.methodBytes[this.methodsLength++] = (byte) (len >>> 0 & 255);
               this.methodBytes[this.methodsLength++] = (byte) (this.localTypeSlots.size() >>> 8 & 255);
               this.methodBytes[this.methodsLength++] = (byte) (this.localTypeSlots.size() >>> 0 & 255);

               for (index = 0; index < this.localTypeSlots.size(); ++index)
               {
                  start = this.labelOffsets.get(this.localTypeStarts.get(index));
                  // Stored as a length, not as an end offset.
                  end = this.labelOffsets.get(this.localTypeEnds.get(index)) - start;
                  localVarNameIndex = this.localTypeNameIndices.get(index);
                  int typeIndex = this.localTypeDescIndices.get(index);
                  localVar = this.localTypeSlots.get(index);
                  this.methodBytes[this.methodsLength++] = (byte) (start >>> 8 & 255);
                  this.methodBytes[this.methodsLength++] = (byte) (start >>> 0 & 255);
                  this.methodBytes[this.methodsLength++] = (byte) (end >>> 8 & 255);
                  this.methodBytes[this.methodsLength++] = (byte) (end >>> 0 & 255);
                  this.methodBytes[this.methodsLength++] = (byte) (localVarNameIndex >>> 8 & 255);
                  this.methodBytes[this.methodsLength++] = (byte) (localVarNameIndex >>> 0 & 255);
                  this.methodBytes[this.methodsLength++] = (byte) (typeIndex >>> 8 & 255);
                  this.methodBytes[this.methodsLength++] = (byte) (typeIndex >>> 0 & 255);
                  this.methodBytes[this.methodsLength++] = (byte) (localVar >>> 8 & 255);
                  this.methodBytes[this.methodsLength++] = (byte) (localVar >>> 0 & 255);
               }
            }
         }
      }
   }

   /**
    * Slot width of the value a field or method descriptor gives, judged by its last character. V
    * gives 0, a final D or J gives 2 unless '[' comes just before it (such an array is one
    * reference), and anything else gives 1. So "(I)J" gives 2, "(I)[J" gives 1 and
    * "Ljava/lang/String;" gives 1.
    */
   private int descriptorWordSize(String newDesc)
   {
      int length = newDesc.length();

      if (newDesc.charAt(length - 1) == 86)
      {
         return 0;
      }
      else if (newDesc.charAt(length - 1) == 68 && (length == 1 || newDesc.charAt(length - 2) != 91))
      {
         return 2;
      }
      else if (newDesc.charAt(length - 1) == 74 && (length == 1 || newDesc.charAt(length - 2) != 91))
      {
         return 2;
      }
      else
      {
         return 1;
      }
   }

   /**
    * Same rule on a char range; offset + size - 1 is the last character of the range.
    */
   private int descriptorWordSizeChars(char[] newDesc, int offset, int size)
   {
      if (newDesc[offset + size - 1] == 'V')
      {
         return 0;
      }
      else if (newDesc[offset + size - 1] == 'D' && (size == 1 || newDesc[offset + size - 2] != 91))
      {
         return 2;
      }
      else if (newDesc[offset + size - 1] == 'J' && (size == 1 || newDesc[offset + size - 2] != 91))
      {
         return 2;
      }
      else
      {
         return 1;
      }
   }

   /**
    * Counts parameter slots by walking from the character after the start of the range to the
    * first ')': long and double count 2 and everything else 1. Class names are skipped to their
    * ';' and array prefixes to the element, so "(ILjava/lang/String;[[JD)V" gives 1 + 1 + 1 + 2 =
    * 5.
    */
   private int argumentSlots(char[] newDesc, int offset, int size)
   {
      int slots = 0;

      // Starts at offset + 1, so the range must begin with '('; the walk reads past the range end
      // if no ')' appears.
      for (int index = offset + 1; newDesc[index] != ')'; ++index)
      {
         switch (newDesc[index])
         {
            case 'L':
               ++slots;

               while (newDesc[index] != 59)
               {
                  ++index;
               }

               break;
            case 'D':
            case 'J':
               slots += 2;

               break;
            case '[':
               ++slots;

               // After the run of '[', index rests on the element letter; a primitive element
               // needs no further skip, because the loop increment moves past it.
               while (newDesc[index] == 91)
               {
                  ++index;
               }

               if (newDesc[index] == 76)
               {
                  while (newDesc[index] != 59)
                  {
                     ++index;
                  }
               }

               break;
            default:
               ++slots;
         }
      }

      return slots;
   }

   /**
    * Same walk over a String, starting at index 1.
    */
   private int argumentSlots(String newDesc)
   {
      int slots = 0;

      for (int index = 1; newDesc.charAt(index) != 41; ++index)
      {
         switch (newDesc.charAt(index))
         {
            case 'L':
               ++slots;

               while (newDesc.charAt(index) != 59)
               {
                  ++index;
               }

               break;
            case 'D':
            case 'J':
               slots += 2;

               break;
            case '[':
               ++slots;

               while (newDesc.charAt(index) == 91)
               {
                  ++index;
               }

               if (newDesc.charAt(index) == 76)
               {
                  while (newDesc.charAt(index) != 59)
                  {
                     ++index;
                  }
               }

               break;
            default:
               ++slots;
         }
      }

      return slots;
   }

   /**
    * Appends a nine-byte Long entry, its kind byte then the value big-endian, with no lookup for
    * an equal value. The entry takes two indices: with constantCount at 10 it returns 11 and
    * leaves the count at 12, so the next entry gets 13.
    */
   private int addLongConstant(long constantValue)
   {
      // The check reserves the entry size; when the pool is short it grows to the larger of that
      // size and twice its length plus one.
      int length = 9 + this.poolLength;

      if (this.pool.length <= length)
      {
         byte[] newPool = new byte[Math.max(length, 2 * this.pool.length + 1)];
         System.arraycopy(this.pool, 0, newPool, 0, this.pool.length);
         this.pool = newPool;
      }

      this.pool[this.poolLength++] = 5;
      this.pool[this.poolLength++] = (byte) ((int) (constantValue >>> 56 & 255L));
      this.pool[this.poolLength++] = (byte) ((int) (constantValue >>> 48 & 255L));
      this.pool[this.poolLength++] = (byte) ((int) (constantValue >>> 40 & 255L));
      this.pool[this.poolLength++] = (byte) ((int) (constantValue >>> 32 & 255L));
      this.pool[this.poolLength++] = (byte) ((int) (constantValue >>> 24 & 255L));
      this.pool[this.poolLength++] = (byte) ((int) (constantValue >>> 16 & 255L));
      this.pool[this.poolLength++] = (byte) ((int) (constantValue >>> 8 & 255L));
      this.pool[this.poolLength++] = (byte) ((int) (constantValue >>> 0 & 255L));
      // long constants occupy two pool slots
      int index = ++this.constantCount;
      ++this.constantCount;
      return index;
   }

   /**
    * Same as addLongConstant, for the raw bits of the double; Double.doubleToLongBits gives every
    * NaN the same bit pattern.
    */
   private int addDoubleConstant(double constantValue)
   {
      int length = 9 + this.poolLength;

      if (this.pool.length <= length)
      {
         byte[] newPool = new byte[Math.max(length, 2 * this.pool.length + 1)];
         System.arraycopy(this.pool, 0, newPool, 0, this.pool.length);
         this.pool = newPool;
      }

      this.pool[this.poolLength++] = 6;
      long bits = Double.doubleToLongBits(constantValue);
      this.pool[this.poolLength++] = (byte) ((int) (bits >>> 56 & 255L));
      this.pool[this.poolLength++] = (byte) ((int) (bits >>> 48 & 255L));
      this.pool[this.poolLength++] = (byte) ((int) (bits >>> 40 & 255L));
      this.pool[this.poolLength++] = (byte) ((int) (bits >>> 32 & 255L));
      this.pool[this.poolLength++] = (byte) ((int) (bits >>> 24 & 255L));
      this.pool[this.poolLength++] = (byte) ((int) (bits >>> 16 & 255L));
      this.pool[this.poolLength++] = (byte) ((int) (bits >>> 8 & 255L));
      this.pool[this.poolLength++] = (byte) ((int) (bits >>> 0 & 255L));
      int index = ++this.constantCount;
      ++this.constantCount;
      return index;
   }

   /**
    * Five-byte Integer entry using one index, appended even when an equal value is already
    * present.
    */
   private int addIntConstant(int constantValue)
   {
      int length = 5 + this.poolLength;

      if (this.pool.length <= length)
      {
         byte[] newPool = new byte[Math.max(length, 2 * this.pool.length + 1)];
         System.arraycopy(this.pool, 0, newPool, 0, this.pool.length);
         this.pool = newPool;
      }

      this.pool[this.poolLength++] = 3;
      this.pool[this.poolLength++] = (byte) (constantValue >>> 24 & 255);
      this.pool[this.poolLength++] = (byte) (constantValue >>> 16 & 255);
      this.pool[this.poolLength++] = (byte) (constantValue >>> 8 & 255);
      this.pool[this.poolLength++] = (byte) (constantValue >>> 0 & 255);
      return ++this.constantCount;
   }

   /**
    * Three-byte String entry pointing at a UTF-8 entry; a new one is added on every call, even for
    * the same text.
    */
   private int addStringConstant(int utf8Index)
   {
      int length = 3 + this.poolLength;

      if (this.pool.length <= length)
      {
         byte[] newPool = new byte[Math.max(length, 2 * this.pool.length + 1)];
         System.arraycopy(this.pool, 0, newPool, 0, this.pool.length);
         this.pool = newPool;
      }

      this.pool[this.poolLength++] = 8;
      this.pool[this.poolLength++] = (byte) (utf8Index >>> 8 & 255);
      this.pool[this.poolLength++] = (byte) (utf8Index >>> 0 & 255);
      return ++this.constantCount;
   }

   /**
    * Five-byte Float entry; Float.floatToIntBits gives every NaN the same bit pattern.
    */
   private int addFloatConstant(float constantValue)
   {
      int length = 5 + this.poolLength;

      if (this.pool.length <= length)
      {
         byte[] newPool = new byte[Math.max(length, 2 * this.pool.length + 1)];
         System.arraycopy(this.pool, 0, newPool, 0, this.pool.length);
         this.pool = newPool;
      }

      this.pool[this.poolLength++] = 4;
      int bits = Float.floatToIntBits(constantValue);
      this.pool[this.poolLength++] = (byte) (bits >>> 24 & 255);
      this.pool[this.poolLength++] = (byte) (bits >>> 16 & 255);
      this.pool[this.poolLength++] = (byte) (bits >>> 8 & 255);
      this.pool[this.poolLength++] = (byte) (bits >>> 0 & 255);
      return ++this.constantCount;
   }

   /**
    * Returns the existing index for a (class, name-and-type) pair seen before; otherwise it
    * appends a five-byte entry and records its index. The three reference adders differ only in
    * their map and their first byte.
    */
   private int addInterfaceMethodref(int classIndex, int nameTypeIndex)
   {
      if (this.interfaceMethodrefIndices.containsPair(classIndex, nameTypeIndex))
      {
         return this.interfaceMethodrefIndices.getPair(classIndex, nameTypeIndex);
      }
      else
      {
         int length = 5 + this.poolLength;

         if (this.pool.length <= length)
         {
            byte[] newPool = new byte[Math.max(length, 2 * this.pool.length + 1)];
            System.arraycopy(this.pool, 0, newPool, 0, this.pool.length);
            this.pool = newPool;
         }

         this.pool[this.poolLength++] = 11;
         this.pool[this.poolLength++] = (byte) (classIndex >>> 8 & 255);
         this.pool[this.poolLength++] = (byte) (classIndex >>> 0 & 255);
         this.pool[this.poolLength++] = (byte) (nameTypeIndex >>> 8 & 255);
         this.pool[this.poolLength++] = (byte) (nameTypeIndex >>> 0 & 255);
         int index = ++this.constantCount;
         this.interfaceMethodrefIndices.putPair(classIndex, nameTypeIndex, index);
         return index;
      }
   }

   /**
    * Method reference form, keyed by its own map, so it never returns an interface-method or field
    * entry.
    */
   private int addMethodref(int classIndex, int nameTypeIndex)
   {
      if (this.methodrefIndices.containsPair(classIndex, nameTypeIndex))
      {
         return this.methodrefIndices.getPair(classIndex, nameTypeIndex);
      }
      else
      {
         int length = 5 + this.poolLength;

         if (this.pool.length <= length)
         {
            byte[] newPool = new byte[Math.max(length, 2 * this.pool.length + 1)];
            System.arraycopy(this.pool, 0, newPool, 0, this.pool.length);
            this.pool = newPool;
         }

         this.pool[this.poolLength++] = 10;
         this.pool[this.poolLength++] = (byte) (classIndex >>> 8 & 255);
         this.pool[this.poolLength++] = (byte) (classIndex >>> 0 & 255);
         this.pool[this.poolLength++] = (byte) (nameTypeIndex >>> 8 & 255);
         this.pool[this.poolLength++] = (byte) (nameTypeIndex >>> 0 & 255);
         int index = ++this.constantCount;
         this.methodrefIndices.putPair(classIndex, nameTypeIndex, index);
         return index;
      }
   }

   /**
    * Field reference form of the same lookup-or-append step.
    */
   private int addFieldref(int classIndex, int nameTypeIndex)
   {
      if (this.fieldrefIndices.containsPair(classIndex, nameTypeIndex))
      {
         return this.fieldrefIndices.getPair(classIndex, nameTypeIndex);
      }
      else
      {
         int length = 5 + this.poolLength;

         if (this.pool.length <= length)
         {
            byte[] newPool = new byte[Math.max(length, 2 * this.pool.length + 1)];
            System.arraycopy(this.pool, 0, newPool, 0, this.pool.length);
            this.pool = newPool;
         }

         this.pool[this.poolLength++] = 9;
         this.pool[this.poolLength++] = (byte) (classIndex >>> 8 & 255);
         this.pool[this.poolLength++] = (byte) (classIndex >>> 0 & 255);
         this.pool[this.poolLength++] = (byte) (nameTypeIndex >>> 8 & 255);
         this.pool[this.poolLength++] = (byte) (nameTypeIndex >>> 0 & 255);
         int index = ++this.constantCount;
         this.fieldrefIndices.putPair(classIndex, nameTypeIndex, index);
         return index;
      }
   }

   /**
    * Keyed by (name, descriptor) UTF-8 indices, so a repeated name and descriptor pair shares one
    * entry across fields and methods.
    */
   private int addNameAndType(int nameIndex, int descIndex)
   {
      if (this.nameTypeIndices.containsPair(nameIndex, descIndex))
      {
         return this.nameTypeIndices.getPair(nameIndex, descIndex);
      }
      else
      {
         int length = 5 + this.poolLength;

         if (this.pool.length <= length)
         {
            byte[] newPool = new byte[Math.max(length, 2 * this.pool.length + 1)];
            System.arraycopy(this.pool, 0, newPool, 0, this.pool.length);
            this.pool = newPool;
         }

         this.pool[this.poolLength++] = 12;
         this.pool[this.poolLength++] = (byte) (nameIndex >>> 8 & 255);
         this.pool[this.poolLength++] = (byte) (nameIndex >>> 0 & 255);
         this.pool[this.poolLength++] = (byte) (descIndex >>> 8 & 255);
         this.pool[this.poolLength++] = (byte) (descIndex >>> 0 & 255);
         int index = ++this.constantCount;
         this.nameTypeIndices.putPair(nameIndex, descIndex, index);
         return index;
      }
   }

   /**
    * Keyed by the UTF-8 index, so a name that reuses its UTF-8 entry also reaches the same class
    * entry.
    */
   private int addClass(int utf8Index)
   {
      if (this.classIndices.containsKey(utf8Index))
      {
         return this.classIndices.get(utf8Index);
      }
      else
      {
         int length = 3 + this.poolLength;

         if (this.pool.length <= length)
         {
            byte[] newPool = new byte[Math.max(length, 2 * this.pool.length + 1)];
            System.arraycopy(this.pool, 0, newPool, 0, this.pool.length);
            this.pool = newPool;
         }

         this.pool[this.poolLength++] = 7;
         this.pool[this.poolLength++] = (byte) (utf8Index >>> 8 & 255);
         this.pool[this.poolLength++] = (byte) (utf8Index >>> 0 & 255);
         int index = ++this.constantCount;
         this.classIndices.put(utf8Index, index);
         return index;
      }
   }

   /**
    * Returns the pool index for s and appends a UTF-8 entry the first time it is seen. The bytes
    * follow the JVM's modified UTF-8: chars 1 to 127 take one byte, chars above 2047 take three,
    * and the rest, including char 0, take two. For "é" (233) the entry is 1, 0x00 0x02, 0xC3 0xA9.
    */
   private int addUtf8(String s)
   {
      int length = s.length();
      int index = this.symbols.intern(s);

      if (this.utf8Indices.containsKey(index))
      {
         return this.utf8Indices.get(index);
      }
      else
      {
         // The first pass only sizes the encoding, so the length prefix and the capacity are known
         // before anything is written.
         int utf8Length = 0;

         for (int offset = 0; offset < length; ++offset)
         {
            char ch = s.charAt(offset);

            if (ch >= 1 && ch <= 127)
            {
               ++utf8Length;
            }
            else if (ch > 2047)
            {
               utf8Length += 3;
            }
            else
            {
               utf8Length += 2;
            }
         }

         int capacity = utf8Length + 3 + this.poolLength;

         if (this.pool.length <= capacity)
         {
            byte[] newPool = new byte[Math.max(capacity, 2 * this.pool.length + 1)];
            System.arraycopy(this.pool, 0, newPool, 0, this.pool.length);
            this.pool = newPool;
         }

         // The length prefix is two bytes, counted in encoded bytes, not in chars.
         this.pool[this.poolLength++] = 1;
         this.pool[this.poolLength++] = (byte) (utf8Length >>> 8 & 255);
         this.pool[this.poolLength++] = (byte) (utf8Length >>> 0 & 255);

         for (int offset = 0; offset < length; ++offset)
         {
            char ch = s.charAt(offset);

            if (ch >= 1 && ch <= 127)
            {
               this.pool[this.poolLength++] = (byte) ch;
            }
            else if (ch > 2047)
            {
               // Three-byte form: the top 4 bits under marker 224, then the middle 6 and the low 6
               // bits, each under marker 128.
               this.pool[this.poolLength++] = (byte) (224 | ch >> 12 & 15);
               this.pool[this.poolLength++] = (byte) (128 | ch >> 6 & 63);
               this.pool[this.poolLength++] = (byte) (128 | ch >> 0 & 63);
            }
            else
            {
               // Two-byte form: the upper 5 bits under marker 192 and the low 6 bits under 128, so
               // char 0 becomes 0xC0 0x80.
               this.pool[this.poolLength++] = (byte) (192 | ch >> 6 & 31);
               this.pool[this.poolLength++] = (byte) (128 | ch >> 0 & 63);
            }
         }

         // The new index is recorded under the symbol id before it is returned, so a later call
         // with the same text reuses it.
         ++this.constantCount;
         this.utf8Indices.put(index, this.constantCount);
         return this.constantCount;
      }
   }

   /**
    * Same as the String overload, for newString from start for size chars; only that range is
    * read.
    */
   private int addUtf8(char[] newString, int start, int size)
   {
      int index = this.symbols.internChars(newString, start, size);

      if (this.utf8Indices.containsKey(index))
      {
         return this.utf8Indices.get(index);
      }
      else
      {
         int utf8Length = 0;

         for (int offset = 0; offset < size; ++offset)
         {
            char ch = newString[offset + start];

            // Same size rule as the String overload: one, two or three bytes per char.
            if (ch >= 1 && ch <= 127)
            {
               ++utf8Length;
            }
            else if (ch > 2047)
            {
               utf8Length += 3;
            }
            else
            {
               utf8Length += 2;
            }
         }

         int capacity = utf8Length + 3 + this.poolLength;

         if (this.pool.length <= capacity)
         {
            byte[] newPool = new byte[Math.max(capacity, 2 * this.pool.length + 1)];
            System.arraycopy(this.pool, 0, newPool, 0, this.pool.length);
            this.pool = newPool;
         }

         this.pool[this.poolLength++] = 1;
         this.pool[this.poolLength++] = (byte) (utf8Length >>> 8 & 255);
         this.pool[this.poolLength++] = (byte) (utf8Length >>> 0 & 255);

         for (int offset = 0; offset < size; ++offset)
         {
            char ch = newString[offset + start];

            if (ch >= 1 && ch <= 127)
            {
               this.pool[this.poolLength++] = (byte) ch;
            }
            else if (ch > 2047)
            {
               this.pool[this.poolLength++] = (byte) (224 | ch >> 12 & 15);
               this.pool[this.poolLength++] = (byte) (128 | ch >> 6 & 63);
               this.pool[this.poolLength++] = (byte) (128 | ch >> 0 & 63);
            }
            else
            {
               this.pool[this.poolLength++] = (byte) (192 | ch >> 6 & 31);
               this.pool[this.poolLength++] = (byte) (128 | ch >> 0 & 63);
            }
         }

         ++this.constantCount;
         this.utf8Indices.put(index, this.constantCount);
         return this.constantCount;
      }
   }
}
