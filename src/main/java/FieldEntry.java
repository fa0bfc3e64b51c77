/*
 * Holds one field's entry in the shared ConstantPool, either registered on creation or restored
 * from a stream. The pool fills in its state later through setOffsets, setAttributes,
 * setConstantIndex and the value setters. Offset getters first ask the pool to resolve the
 * declaring class, and getConstantIndex asks once for that class's signature, so stored values are
 * read only after the pool could supply them. The stream constructor and write must keep the same
 * field order for a saved entry to load back. isCompatible uses kindFlags to decide how a class
 * must relate to the receiver type.
 */
import java.io.IOException;

public class FieldEntry
      extends TypeSignature {

   /**
    * Constructs a new field entry.
    */
   public FieldEntry(ConstantPool pool, int type, int flags) {
      this.pool = pool;
      // The pool hands out the index when the entry registers itself; constantIndex starts at -1
      // so getConstantIndex throws until a value is set.
      index = ConstantPool.register(pool, this);
      declaringClass = type;
      accessFlags = flags;
      constantIndex = -1;
      resolved = false;
      constantValue = 0;
      usedFlag = false;
      hasLongValue = false;
   }


   /**
    * Reads an existing field entry from file.
    */
   public FieldEntry(ConstantPool pool, InflatingFileInput in)
         throws IOException {
      this.pool = pool;
      // Fields are read in exactly the order write emits them, including offsetD before offsetB
      // and offsetC; changing either side alone misreads every later value.
      offsetA = in.readInt();
      offsetD = in.readInt();
      offsetB = in.readInt();
      offsetC = in.readInt();
      signatureRef = in.readInt();
      genericRef = in.readInt();
      constantRef = in.readInt();
      index = in.readInt();
      declaringClass = in.readInt();
      accessFlags = in.readInt();
      constantIndex = in.readInt();
      kindFlags = in.readInt();

      hasDefault = in.readBoolean();
      resolved = in.readBoolean();
      receiverType = in.readInt();
      nameIndex = in.readInt();
      constantValue = in.readLong();
      hasLongValue = in.readBoolean();
      usedFlag = in.readBoolean();
      hasStringValue = in.readBoolean();

      // The string is in the stream only when the flag before it is true, mirroring write.
      if (hasStringValue) {
         stringValue = in.readUTF();
      }
   }


   /**
    * Writes the necessary data of this field entry to file.
    */
   public void write(DeflatingDataWriter out)
         throws IOException {
      out.writeInt(offsetA);
      out.writeInt(offsetD);
      out.writeInt(offsetB);
      out.writeInt(offsetC);
      out.writeInt(signatureRef);
      out.writeInt(genericRef);
      out.writeInt(constantRef);
      out.writeInt(index);
      out.writeInt(declaringClass);
      out.writeInt(accessFlags);
      out.writeInt(constantIndex);
      out.writeInt(kindFlags);

      out.writeBoolean(hasDefault);
      out.writeBoolean(resolved);
      out.writeInt(receiverType);
      out.writeInt(nameIndex);
      out.writeLong(constantValue);
      out.writeBoolean(hasLongValue);
      out.writeBoolean(usedFlag);
      out.writeBoolean(hasStringValue);
      if (hasStringValue) {
         out.writeUTF(stringValue);
      }
   }


   public void reset() {
      // Clears resolution and constant state so the entry can be filled in again; declaring class,
      // flags, name and offsets are kept, and with hasStringValue false, write no longer emits the
      // old string.
      resolved = false;
      hasLongValue = false;
      usedFlag = false;
      constantIndex = -1;
      hasStringValue = false;
   }


   /**
    * Like the other offset and reference getters, resolves the declaring class in the pool before
    * returning the value set by setOffsets or read from file.
    */
   public int getSignatureRef() {
      ConstantPool.resolve(pool, declaringClass);
      return signatureRef;
   }

   public int getOffsetB() {
      ConstantPool.resolve(pool, declaringClass);
      return offsetB;
   }

   public int getGenericRef() {
      ConstantPool.resolve(pool, declaringClass);
      return genericRef;
   }

   public int getLongValueRef() {
      ConstantPool.resolve(pool, declaringClass);
      return constantRef;
   }

   public int getOffsetA() {
      ConstantPool.resolve(pool, declaringClass);
      return offsetA;
   }

   public int getOffsetC() {
      ConstantPool.resolve(pool, declaringClass);
      return offsetC;
   }

   public int getOffsetD() {
      ConstantPool.resolve(pool, declaringClass);
      return offsetD;
   }

   public boolean isStringConstant() {
      // A constant counts only while isActive holds, so a value set on an entry whose kind flags
      // are not loaded or that lacks a default reads as no constant.
      return isActive() && hasStringValue;
   }

   public boolean isLongConstant() {
      return isActive() && hasLongValue;
   }

   public long getLongValue() {
      // Returns the stored value whether or not hasLongValue is set; reset leaves it unchanged,
      // and a new entry holds 0.
      return constantValue;
   }

   public String getStringValue() {
      return this.stringValue;
   }

   public void setLongValue(long val) {
      constantValue = val;
      hasLongValue = true;
   }

   public void setStringValue(String str) {
      this.stringValue = str;
      hasStringValue = true;
   }


   public boolean isUsed() {
      return usedFlag;
   }

   public void markUsed() {
      usedFlag = true;
   }


   public boolean isActive() {
      return AccessFlags.isLoaded(kindFlags) && hasDefault;
   }


   /**
    * Returns whether this field is compatible with the given expected type index.
    */
   public boolean isCompatible(int requesterCls, int argClass) {
      // Unbounded kinds accept any class; exact kinds need the same group ID as the receiver type;
      // super-bound kinds are checked below; every other kind needs the same package.
      if (AccessFlags.isUnbounded(kindFlags))
         return true;
      if (AccessFlags.isExact(kindFlags)) {
         if (pool.getGroupId(receiverType) == pool.getGroupId(argClass))
            return true;
         else
            return false;
      } else if (AccessFlags.isSuperBound(kindFlags)) {
         int type = pool.getPackage(receiverType);
         if (type == pool.getPackage(argClass))
            return true;
         // A subclass of the receiver passes only for covariant kinds or when the requesting class
         // itself extends argClass.
         if (pool.extendsType(argClass, receiverType)) {
            if (AccessFlags.isCovariant(kindFlags) ||
                pool.extendsType(requesterCls, argClass))
               return true;
            return false;
         } else {
            // Otherwise walks out through enclosing types until one extends the receiver; for a
            // class nested in C where C extends the receiver, one step reaches C and returns true,
            // while meeting a top-level class first returns false.
            do {
               if (pool.isTopLevel(argClass))
                  return false;
               argClass = pool.getOuterType(argClass);
            } while (!pool.extendsType(argClass, receiverType));
            return true;
         }

      } else {
         if (pool.getPackage(receiverType) == pool.getPackage(argClass))
            return true;
         else
            return false;
      }
   }


   /**
    * Sets the resolved signature index of this field.
    */
   public void setConstantIndex(int index) {
      constantIndex = index;
      // Marking resolved here lets getConstantIndex skip asking the pool to resolve the signature.
      resolved = true;
   }

   /**
    * Returns the resolved signature index of this field, resolving the
    * signature of the declaring class once.
    * @exception LoadException if no index is set.
    */
   public int getConstantIndex()
         throws LoadException {
      if (!resolved) {
         // The flag is set before the pool call, so a call back into this method during that
         // resolution does not start it again; if nothing stored an index, -1 remains and the call
         // throws.
         resolved = true;
         ConstantPool.resolveSignature(pool, declaringClass);
      }
      if (constantIndex == -1)
         throw new LoadException();
      return constantIndex;
   }

   public int getReceiverType() {
      return receiverType;
   }

   public int getDeclaringClass() {
      return declaringClass;
   }

   /**
    * Stores several of this field's attributes being loaded.
    */
   public void setOffsets(int signatureRef, int genericRef, int constantRef,
                          int offsetA, int offsetD, int offsetB, int offsetC) {
      this.signatureRef = signatureRef;
      this.genericRef = genericRef;
      this.constantRef = constantRef;
      this.offsetA = offsetA;
      this.offsetD = offsetD;
      this.offsetB = offsetB;
      this.offsetC = offsetC;
   }

   /**
    * Stores several of this field's attributes being loaded.
    */
   public void setAttributes(int cls, int kFlags, int nameIndex,
                             boolean hasConstant) {
      // hasConstant becomes hasDefault, which together with loaded kind flags makes isActive true
      // and lets the constant getters report stored values.
      hasDefault = hasConstant;
      kindFlags = kFlags;
      receiverType = cls;
      this.nameIndex = nameIndex;
   }

   public int getNameIndex() {
      return nameIndex;
   }

   public int getIndex() {
      return index;
   }

   public int getAccessFlags() {
      return accessFlags;
   }

   public int getKindFlags() {
      return kindFlags;
   }

   public String getSimpleName() {
      return ConstantPool.names(pool).getString(nameIndex);
   }


   public int writeSignature(char[] buf, int len)
         throws LoadException {
      // Throws LoadException when no constant index is available; otherwise the pool writes the
      // signature for that index into buf starting at len.
      return pool.writeSignature(getConstantIndex(), buf, len);
   }

   public int writeSignature(char[] buf, int len, boolean skip)
         throws LoadException {
      return pool.writeSignature(getConstantIndex(), buf, len, skip);
   }

   public String describe() {
      // Joins the receiver type's qualified name and the field's simple name with a dot.
      return pool.getQualifiedName(receiverType) + "." +
            ConstantPool.names(pool).getString(nameIndex);
   }


   /**
    * The constant pool this field entry belongs to.
    */
   private ConstantPool pool;
   private int index;
   private int declaringClass;
   private int accessFlags;
   /**
    * The unqualified name of this field.
    */
   private int nameIndex;

   private int offsetA;
   private int offsetB;
   private int offsetC;
   private int offsetD;
   private int signatureRef;
   private int genericRef;
   private int constantRef;
   /**
    * The resolved signature index of this field, or -1.
    */
   private int constantIndex;
   /**
    * Set once the declaring class's signature has been requested or an index stored; reset clears
    * it.
    */
   private boolean resolved;

   private int kindFlags;
   private boolean hasDefault;
   /**
    * The type that isCompatible compares against and describe names; set by setAttributes.
    */
   private int receiverType;
   private long constantValue;
   private String stringValue;
   /**
    * Whether a long constant value is set.
    */
   private boolean hasLongValue;
   private boolean hasStringValue;
   private boolean usedFlag;
}
