import java.io.IOException;

/**
 * A type variable entry. Its bounds are filled in by resolving the owner's signature, and when
 * none are listed the pool's default bound stands in.
 */
public final class TypeVariableSignature
      extends TypeSignature {

   /**
    * Constructs a new type variable entry.
    */
   public TypeVariableSignature(ConstantPool pool,
                                int ownerIndex, int classBoundIndex) {
      this.pool = pool;
      index = ConstantPool.register(pool, this);
      this.ownerIndex = ownerIndex;
      this.classBoundIndex = classBoundIndex;
      boundList = null;
      resolved = false;
   }

   /**
    * Reads an existing type variable entry from file.
    */
   public TypeVariableSignature(ConstantPool pool, InflatingFileInput in)
         throws IOException {
      this.pool = pool;
      // The read order must mirror write, and the bound list follows only when its flag is true.
      typeVarIndex = in.readInt();
      declIndex = in.readInt();
      lowerBoundIndex = in.readInt();
      index = in.readInt();
      ownerIndex = in.readInt();
      classBoundIndex = in.readInt();
      nameIndex = in.readInt();
      boundsStart = in.readInt();
      boundsEnd = in.readInt();

      resolved = in.readBoolean();
      if (in.readBoolean())
         boundList = new IntArrayList(in);
   }


   /**
    * Writes this type variable entry to file.
    */
   public void write(DeflatingDataWriter out)
         throws IOException {
      out.writeInt(typeVarIndex);
      out.writeInt(declIndex);
      out.writeInt(lowerBoundIndex);
      out.writeInt(index);
      out.writeInt(ownerIndex);
      out.writeInt(classBoundIndex);
      out.writeInt(nameIndex);
      out.writeInt(boundsStart);
      out.writeInt(boundsEnd);

      out.writeBoolean(resolved);
      out.writeBoolean(boundList != null);
      if (boundList != null)
         boundList.writeTo(out);
   }


   /**
    * Returns the type variable index, resolving the owner first.
    */
   public int getTypeVarIndex() {
      ConstantPool.resolve(pool, ownerIndex);
      return typeVarIndex;
   }

   /**
    * Returns the lower bound index, resolving the owner first.
    */
   public int getLowerBoundIndex() {
      ConstantPool.resolve(pool, ownerIndex);
      return lowerBoundIndex;
   }


   /**
    * Returns the declaring index, resolving the owner first.
    */
   public int getDeclIndex() {
      ConstantPool.resolve(pool, ownerIndex);
      return declIndex;
   }

   /**
    * Returns the index of this TypeSignature in the constant pool.
    */
   public int getIndex() {
      return index;
   }

   public int getNameIndex() {
      return nameIndex;
   }

   /**
    * Stores the indices of this type variable.
    */
   public void setIndices(int index, int declIndex, int lowerBoundIndex) {
      this.typeVarIndex = index;
      this.declIndex = declIndex;
      this.lowerBoundIndex = lowerBoundIndex;
   }


   public void setBounds(int name, int boundsStart, int boundsEnd, boolean declaresBounds) {
      this.nameIndex = name;
      this.boundsStart = boundsStart;
      this.boundsEnd = boundsEnd;
      // addBound needs this list, so only a variable set up with declaresBounds true may receive
      // bounds.
      if (declaresBounds)
         boundList = new IntArrayList();
      else
         boundList = null;
   }

   public int getBoundsStart() {
      return this.boundsStart;
   }

   public int getBoundsEnd() {
      return this.boundsEnd;
   }

   /**
    * Keeps a non-null list (emptied), so addBound still works. The next bound query resolves the
    * owner again.
    */
   public void reset() {
      if (boundList != null)
         boundList.clear();
      resolved = false;
   }

   /**
    * Returns the index of the owner of this type variable.
    */
   public int getOwnerIndex() {
      return ownerIndex;
   }


   /**
    * Returns the class bound index of this type variable.
    */
   public int getClassBoundIndex() {
      return classBoundIndex;
   }

   /**
    * Adds a signature index to the list of all bounds of this type variable.
    */
   public void addBound(int index) {
      boundList.add(index);
      // Marking resolved means a later bound query does not resolve the owner again.
      resolved = true;
   }

   /**
    * Returns the number of bounds of this type variable, at least one.
    */
   public int getBoundCount() {
      resolveBounds();
      // Having no listed bounds still counts as one, the default that getBound returns. An empty
      // list gives 1, and getBound(0) gives defaultBoundIndex.
      if (boundList == null || boundList.size() == 0)
         return 1;
      return boundList.size();
   }

   /**
    * Resolves all bounds corresponding to this type variable, if they have
    * not been resolved already.
    */
   private void resolveBounds() {
      if (!resolved) {
         resolved = true;
         ConstantPool.resolveSignature(pool, ownerIndex);
      }
   }

   /**
    * Returns the index of the requested bound for this type variable, or
    * the pool's default bound when no bounds are listed.
    */
   public int getBound(int i)
         throws LoadException {
      resolveBounds();
      // With no listed bounds the index i is ignored.
      if (boundList == null || boundList.size() <= 0)
         return pool.getObjectType();
      else
         return boundList.get(i);
   }

   /**
    * Returns the first bound of this type variable, or the pool's default
    * bound when no bounds are listed.
    */
   public int getFirstBound()
         throws LoadException {
      resolveBounds();
      if (boundList == null || boundList.size() <= 0)
         return pool.getObjectType();
      else
         return boundList.get(0);
   }


   public String getSimpleName() {
      return ConstantPool.names(pool).getString(nameIndex);
   }

   public int writeSignature(char[] sig, int len) {
      // Writes 'T', the name, then ';'. Name E from len 0 gives "TE;" and returns 3, or -1 if the
      // buffer ends first.
      if (len >= sig.length)
         return -1;
      sig[len++] = 'T';
      len = ConstantPool.names(pool).copyString(nameIndex, sig, len);
      if (len == -1)
         return -1;
      if (len >= sig.length)
         return -1;
      sig[len++] = ';';
      return len;
   }

   public int writeSignature(char[] sig, int len, boolean skip)
         throws LoadException {
      // Writes the first bound in place of the variable, or the default bound when none are
      // listed.
      return pool.writeSignature(getFirstBound(), sig, len, skip);
   }

   public String describe() {
      return ConstantPool.names(pool).getString(nameIndex);
   }


   /**
    * The constant pool this type variable signature belongs to.
    */
   private ConstantPool pool;
   private int index;
   /**
    * The index of the owner that declares this type variable.
    */
   private int ownerIndex;
   private int classBoundIndex;
   /**
    * The unqualified name of the type variable.
    */
   private int nameIndex;
   private int typeVarIndex;
   private int declIndex;
   private int lowerBoundIndex;
   private int boundsStart;
   private int boundsEnd;

   /**
    * Whether the bounds of this type variable have been resolved.
    */
   private boolean resolved;

   /**
    * The signature indices of the bounds of this type variable.
    */
   private IntArrayList boundList;
}
