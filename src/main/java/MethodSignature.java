import java.io.IOException;

/**
 * A method entry. Offsets are read after resolving the declaring class. Parameter, thrown and
 * return type indices are filled in by signature resolution, and -1 marks one that is not set yet.
 */
public final class MethodSignature extends TypeSignature {

   public MethodSignature(ConstantPool pool, int type, int flags) {
      this.pool = pool;
      index = ConstantPool.register(pool, this);
      declaringClass = type;
      accessFlags = flags;
      // -1 means there is no return type index yet, so getReturnIndex throws until one is set.
      returnIndex = -1;
      loaded = false;
   }

   public MethodSignature(ConstantPool pool, InflatingFileInput in)
         throws IOException {
      this.pool = pool;
      // The read order must mirror write field for field, and each optional list follows its
      // presence flag.
      startOffset = in.readInt();
      endOffset = in.readInt();
      lineOffset = in.readInt();
      maxOffset = in.readInt();
      returnTypeRef = in.readInt();
      paramTypeRef = in.readInt();
      throwsRef = in.readInt();
      index = in.readInt();
      declaringClass = in.readInt();
      accessFlags = in.readInt();
      returnIndex = in.readInt();
      kindFlags = in.readInt();
      loaded = in.readBoolean();
      receiverType = in.readInt();
      nameIndex = in.readInt();
      constructorFlag = in.readBoolean();
      synthetic = in.readBoolean();
      if (in.readBoolean())
         paramTypes = new IntArrayList(in);
      if (in.readBoolean())
         exceptionTypes = new IntArrayList(in);
      if (in.readBoolean())
         returnTypes = new IntHashSet(in);
      if (in.readBoolean())
         superClosure = new IntHashSet(in);
      if (in.readBoolean())
         typeVarSet = new IntHashSet(in);
      if (in.readBoolean())
         typeVarBounds = new IntArrayList(in);
   }

   public void write(DeflatingDataWriter out)
         throws IOException {
      out.writeInt(startOffset);
      out.writeInt(endOffset);
      out.writeInt(lineOffset);
      out.writeInt(maxOffset);
      out.writeInt(returnTypeRef);
      out.writeInt(paramTypeRef);
      out.writeInt(throwsRef);
      out.writeInt(index);
      out.writeInt(declaringClass);
      out.writeInt(accessFlags);
      out.writeInt(returnIndex);
      out.writeInt(kindFlags);
      out.writeBoolean(loaded);
      out.writeInt(receiverType);
      out.writeInt(nameIndex);
      out.writeBoolean(constructorFlag);
      out.writeBoolean(synthetic);
      out.writeBoolean(paramTypes != null);
      if (paramTypes != null)
         paramTypes.writeTo(out);
      out.writeBoolean(exceptionTypes != null);
      if (exceptionTypes != null)
         exceptionTypes.writeTo(out);
      out.writeBoolean(returnTypes != null);
      if (returnTypes != null)
         returnTypes.writeTo(out);
      out.writeBoolean(superClosure != null);
      if (superClosure != null)
         superClosure.writeTo(out);
      out.writeBoolean(typeVarSet != null);
      if (typeVarSet != null)
         typeVarSet.writeTo(out);
      out.writeBoolean(typeVarBounds != null);
      if (typeVarBounds != null)
         typeVarBounds.writeTo(out);
   }

   /**
    * Unset entries go back to -1 but list sizes stay, so the counts are kept and the next type
    * getter resolves again. superClosure is dropped so it can be rebuilt.
    */
   public void reset() {
      loaded = false;
      if (returnTypes != null)
         returnTypes.clear();
      superClosure = null;
      returnIndex = -1;
      if (paramTypes != null)
         for (int i = 0; i < paramTypes.size(); ++i)
            paramTypes.set(i, -1);
      if (exceptionTypes != null)
         for (int i = 0; i < exceptionTypes.size(); ++i)
            exceptionTypes.set(i, -1);
   }

   public boolean isSynthetic() {
      return synthetic;
   }

   public int getReturnTypeRef() {
      // Offsets are filled when the declaring class resolves, so each offset getter resolves it
      // first.
      ConstantPool.resolve(pool, declaringClass);
      return returnTypeRef;
   }


   public int getParamTypeRef() {
      ConstantPool.resolve(pool, declaringClass);
      return paramTypeRef;
   }

   public int getDeclaringClass() {
      return declaringClass;
   }

   public int getLineOffset() {
      ConstantPool.resolve(pool, declaringClass);
      return lineOffset;
   }

   /**
    * Returns the signature index of the return type, resolving the
    * signature of the declaring class once.
    * @exception LoadException if no return type index is set.
    */
   public int getReturnIndex()
         throws LoadException {
      if (!loaded) {
         // Marked before resolving, so the declaring class's signature is resolved at most once
         // until reset. A setter that marks loaded also prevents it.
         loaded = true;
         ConstantPool.resolveSignature(pool, declaringClass);
      }
      if (returnIndex == -1)
         throw new LoadException();
      return returnIndex;
   }

   public int getThrowsRef() {
      ConstantPool.resolve(pool, declaringClass);
      return throwsRef;
   }

   public int getMaxOffset() {
      ConstantPool.resolve(pool, declaringClass);
      return maxOffset;
   }

   public int getNameIndex() {
      return nameIndex;
   }

   public int getAccessFlags() {
      return accessFlags;
   }

   public int getEndOffset() {
      ConstantPool.resolve(pool, declaringClass);
      return endOffset;
   }

   /**
    * Returns the number of parameters of this method.
    */
   public int getParamCount() {
      if (paramTypes == null)
         return 0;
      return paramTypes.size();
   }

   /**
    * Returns the number of declared exception types of this method.
    */
   public int getThrowsCount() {
      if (exceptionTypes == null)
         return 0;
      return exceptionTypes.size();
   }

   public int getKindFlags() {
      return kindFlags;
   }


   /**
    * Returns whether the type argument is compatible with the wrapper type.
    *@param requesterCls the index of the class which wants to know the compatibility.
    */
   public boolean isCompatible(int requesterCls, int argClass) {
      // Unbounded accepts any argument. Exact needs equal erasures. Super-bound follows the rules
      // below. Any other kind needs the same raw kind.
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
         // An argument below the receiver passes only when the kind is covariant or when the
         // requester is itself below the argument.
         if (pool.extendsType(argClass, receiverType)) {
            if (AccessFlags.isCovariant(kindFlags) ||
                pool.extendsType(requesterCls, argClass))
               return true;
            return false;
         } else {
            // Otherwise this walks outward from argClass until an enclosing class lies below the
            // receiver, and fails on reaching a root. The root test comes before each step, so a
            // root argClass fails at once.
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
    * Sets the signature index of this method's return type.
    */
   public void setReturnIndex(int index) {
      returnIndex = index;
      // Marking loaded means a later getReturnIndex does not resolve the declaring class again.
      loaded = true;
   }

   /**
    * Sets the type signature index of a parameter.
    */
   public void setParamType(int sigIndex, int paramIndex) {
      // Requires paramIndex below getParamCount. With no parameters the list may be null.
      paramTypes.set(paramIndex, sigIndex);
   }

   /**
    * Sets the type signature index of a declared exception type.
    */
   public void setThrowsType(int sigIndex, int index) {
      exceptionTypes.set(index, sigIndex);
   }


   /**
    * Returns a set of indices of all types returned by this method.
    */
   public IntHashSet getReturnTypes() {
      pool.ensureLoaded(receiverType);
      if (returnTypes == null)
         return IntHashSet.EMPTY;
      return returnTypes;
   }

   /**
    * Returns the ID of the first declared return type of this method.
    * @exception LoadException if no return type index can be found.
    */
   public int firstReturnType()
         throws LoadException {
      pool.ensureLoaded(receiverType);
      // Which entry counts as first follows the set's iteration order.
      if (returnTypes == null || returnTypes.size() == 0)
         throw new LoadException();
      returnTypes.iterator.reset();
      returnTypes.iterator.hasNext();
      return returnTypes.iterator.next();
   }

   /**
    * Returns whether any return type resolves to a type that is not
    * skipped.
    */
   public boolean hasNextReturnType() {
      pool.ensureLoaded(receiverType);
      if (returnTypes == null)
         return false;
      returnTypes.iterator.reset();
      while (returnTypes.iterator.hasNext()) {
         int type = returnTypes.iterator.next();
         // Each type goes through resolvedRef before the skip test, and the first type that is not
         // skipped ends the scan.
         type = pool.resolvedRef(type);
         if (!pool.isSkipped(type))
            return true;
      }
      return false;
   }

   /**
    * Returns whether this method has at least one return type.
    */
   public boolean hasReturnTypes() {
      pool.ensureLoaded(receiverType);
      if (returnTypes == null || returnTypes.size() == 0)
         return false;
      return true;
   }

   /**
    * Adds the given index to the set of types returned by this method,
    * unless it is the index of this method itself.
    */
   public void addReturnType(int typeid) {
      // A method's own index is never listed among its return types.
      if (typeid == index)
         return;
      if (returnTypes == null)
         returnTypes = new IntHashSet();
      returnTypes.add(typeid);
   }

   /**
    * Returns, computing it once, the closure of this method's index
    * under the pool's super types.
    */
   public IntHashSet getSuperClosure() {
      // Cached until reset. Each round adds the super types of every member, until a round adds
      // nothing. E.g. index 5 with 5→{6} and 6→{7} grows {5,6}, then {5,6,7}, and stops on the
      // third round.
      if (superClosure != null)
         return superClosure;
      superClosure = new IntHashSet();
      IntHashSet interfaces = new IntHashSet();
      interfaces.add(index);
      do {
         interfaces.iterator.reset();
         while (interfaces.iterator.hasNext()) {
            int supertype = interfaces.iterator.next();
            superClosure.add(supertype);
            superClosure.addAllSet(pool.getOverriddenMethods(supertype));
         }
         // Every member of interfaces was added to superClosure, so equal sizes mean the round
         // found nothing new.
         if (interfaces.size() == superClosure.size())
            return superClosure;
         interfaces.clear();
         interfaces.addAllSet(superClosure);
      } while (true);
   }

   /**
    * Returns the start offset of this method.
    */
   public int getStartOffset() {
      ConstantPool.resolve(pool, declaringClass);
      return startOffset;
   }

   /**
    * Returns the signature index of the declared exception type at the
    * given position.
    * @exception LoadException if no signature index is set for it.
    */
   public int getThrowsType(int throwsIndex)
         throws LoadException {
      if (!loaded) {
         loaded = true;
         ConstantPool.resolveSignature(pool, declaringClass);
      }
      // Requires throwsIndex below getThrowsCount; -1 marks a type not yet set.
      if (exceptionTypes.get(throwsIndex) == -1)
         throw new LoadException();
      return exceptionTypes.get(throwsIndex);
   }

   /**
    * Returns the signature index of the parameter type at the given
    * position.
    * @exception LoadException if no signature index is set for it.
    */
   public int getParamType(int paramIndex)
         throws LoadException {
      if (!loaded) {
         loaded = true;
         ConstantPool.resolveSignature(pool, declaringClass);
      }
      if (paramTypes.get(paramIndex) == -1)
         throw new LoadException();
      return paramTypes.get(paramIndex);
   }

   public int getReceiverType() {
      return receiverType;
   }

   public int getTypeVarCount() {
      if (typeVarBounds == null)
         return 0;
      else
         return typeVarBounds.size();
   }

   public boolean isConstructor() {
      return constructorFlag;
   }

   public int getTypeVarBound(int bound) {
      return typeVarBounds.get(bound);
   }


   /**
    * Stores several attributes of this method before it is fully loaded.
    */
   public void setOffsets(int returnRef, int paramRef, int throwsRef,
                          int startOffset, int endOffset,
                          int lineOffset, int maxOffset) {
      returnTypeRef = returnRef;
      paramTypeRef = paramRef;
      this.throwsRef = throwsRef;
      this.startOffset = startOffset;
      this.endOffset = endOffset;
      this.lineOffset = lineOffset;
      this.maxOffset = maxOffset;
   }

   /**
    * Stores some attributes of this method.
    */
   public void setSignatureInfo(int cls, int kFlags, int typeVarCount, int paramCount,
                                boolean bridge, int throwsCount, int nameIndex,
                                boolean init) {
      synthetic = bridge;
      kindFlags = kFlags;
      receiverType = cls;
      this.nameIndex = nameIndex;

      constructorFlag = init;

      // The lists are resized and every slot set to -1, so each type getter throws until its
      // setter runs. A null list with a zero count stays null.
      if (paramTypes != null) {
         paramTypes.setCount(paramCount);
         for (int i = 0; i < paramCount; ++i)
            paramTypes.set(i, -1);
      } else if (paramCount > 0) {
         paramTypes = new IntArrayList(paramCount);
         for (int i = 0; i < paramCount; ++i)
            paramTypes.set(i, -1);
      }
      if (exceptionTypes != null) {
         exceptionTypes.setCount(throwsCount);
         for (int i = 0; i < throwsCount; ++i)
            exceptionTypes.set(i, -1);
      } else if (throwsCount > 0) {
         exceptionTypes = new IntArrayList(throwsCount);
         for (int i = 0; i < throwsCount; ++i)
            exceptionTypes.set(i, -1);
      }

      // With no type variables both are null, so getTypeVarCount returns 0 and addTypeVar must not
      // be called.
      if (typeVarCount == 0)
         typeVarSet = null;
      else
         typeVarSet = new IntHashSet();

      if (typeVarCount == 0)
         typeVarBounds = null;
      else
         typeVarBounds = new IntArrayList(typeVarCount);
   }

   public void addTypeVar(int bound, int typeVar) {
      // Requires an earlier setSignatureInfo with a nonzero type variable count.
      typeVarSet.add(typeVar);
      typeVarBounds.set(bound, typeVar);
   }

   public IntHashSet getTypeVarSet() {
      return typeVarSet;
   }

   public int getIndex() {
      return index;
   }

   public String getSimpleName() {
      return ConstantPool.names(pool).getString(nameIndex);
   }

   /**
    * The form is '(' , then the outer class for a constructor whose class has one, then each
    * parameter, then ')' and the return type. E.g. parameters P and Q with return R give "(PQ)R".
    */
   public int writeSignature(char[] sig, int len, boolean skipLetters)
         throws LoadException {
      // Every single-character write checks for space first, and -1 from any step stops the
      // writing.
      if (len >= sig.length)
         return -1;
      sig[len++] = '(';
      if (constructorFlag && this.pool.hasOuterType(receiverType)) {
         int outer = this.pool.getOuterType(receiverType);
         len = this.pool.writeSignature(outer, sig, len, skipLetters);
         if (len == -1)
            return -1;
      }
      for (int i = 0; i < getParamCount(); ++i) {
         len = this.pool.writeSignature(getParamType(i), sig, len, skipLetters);
         if (len == -1)
            return -1;
      }
      if (len >= sig.length)
         return -1;
      sig[len++] = ')';
      if (constructorFlag) {
         // constructors write the fixed signature index 9 as their return type
         len = pool.writeSignature(9, sig, len, skipLetters);
      } else {
         len = this.pool.writeSignature(getReturnIndex(), sig, len, skipLetters);
      }
      return len;
   }


   /**
    * Writes the signature of this method, with its type variables and
    * thrown types, to the buffer.
    */
   public int writeSignature(char[] sig, int len)
         throws LoadException {
      // Type variables come first as '<', each name with ':' before each bound, then '>'. Thrown
      // types follow the return type, each after '^'. E.g. T bounded by B, parameter P, return R
      // and throws E give "<T:B>(P)R^E".
      if (getTypeVarCount() > 0) {
         if (len >= sig.length)
            return -1;
         sig[len++] = '<';
         for (int i = 0; i < getTypeVarCount(); ++i) {
            int typeVarIndex = getTypeVarBound(i);
            int nameIndex = this.pool.getNameIndex(typeVarIndex);
            len = ConstantPool.names(this.pool).copyString(nameIndex, sig, len);
            if (len == -1)
               return -1;
            int boundCount = this.pool.boundCount(typeVarIndex);
            if (boundCount > 0)
               for (int k = 0; k < boundCount; ++k) {
                  int type = this.pool.boundAt(typeVarIndex, k);
                  if (len >= sig.length)
                     return -1;
                  sig[len++] = ':';
                  len = this.pool.writeSignature(type, sig, len);
                  if (len == -1)
                     return -1;
               }
         }
         if (len >= sig.length)
            return -1;
         sig[len++] = '>';
      }
      if (len >= sig.length)
         return -1;
      sig[len++] = '(';
      // Writes the outer class ahead of the declared parameters.
      if (constructorFlag && this.pool.hasOuterType(receiverType)) {
         int outer = this.pool.getOuterType(receiverType);
         len = this.pool.writeSignature(outer, sig, len);
         if (len == -1)
            return -1;
      }
      for (int i = 0; i < getParamCount(); ++i) {
         len = this.pool.writeSignature(getParamType(i), sig, len);
         if (len == -1)
            return -1;
      }
      if (len >= sig.length)
         return -1;
      sig[len++] = ')';
      if (constructorFlag) {
         // constructors write the fixed signature index 9 as their return type
         len = pool.writeSignature(9, sig, len);
      } else {
         len = this.pool.writeSignature(getReturnIndex(), sig, len);
      }
      if (len == -1)
         return -1;
      if (getThrowsCount() > 0) {
         for (int i = 0; i < getThrowsCount(); ++i) {
            if (len >= sig.length)
               return -1;
            sig[len++] = '^';
            // On first use this may resolve the declaring class's signature, and it throws if the
            // slot is still -1.
            int throwsType = getThrowsType(i);
            len = this.pool.writeSignature(throwsType, sig, len);
            if (len == -1)
               return -1;
         }
      }
      return len;
   }


   /**
    * Returns the name of this method and its class.
    */
   public String describe() {
      // The form is owner ".", an optional "<T extends A & B, U>", the name, and "(P1, P2)". Any
      // bound or parameter whose lookup throws LoadException shows as "?".
      String desc = pool.getQualifiedName(pool.getErasure(receiverType)) + ".";
      if (getTypeVarCount() > 0) {
         desc += "<";
         for (int i = 0; i < getTypeVarCount(); ++i) {
            int typeVarIndex = getTypeVarBound(i);
            desc += pool.getSimpleName(typeVarIndex);
            int bc = pool.boundCount(typeVarIndex);
            if (bc > 0) {
               desc += " extends ";
               for (int k = 0; k < bc; ++k) {
                  int type = 0;
                  try {
                     type = pool.boundAt(typeVarIndex, k);
                     desc += pool.getQualifiedName(type);
                  } catch (LoadException ex) {
                     desc += "?";
                  }
                  if (k < bc - 1)
                     desc += " & ";
               }
            }
            if (i < getTypeVarCount() - 1)
               desc += ", ";
         }
         desc += ">";
      }
      desc += ConstantPool.names(pool).getString(nameIndex) + "(";
      for (int i = 0; i < getParamCount(); ++i) {
         if (i > 0)
            desc += ", ";
         try {
            desc += (pool.getQualifiedName(getParamType(i)));
         } catch (LoadException ex) {
            desc += "?";
         }
      }
      desc += ")";
      return desc;
   }


   /**
    * The constant pool this method belongs to.
    */
   private ConstantPool pool;
   /**
    * The index of this method in the constant pool.
    */
   private int index;
   /**
    * The index of the class that declared this method.
    */
   private int declaringClass;
   /**
    * The access flags of this method.
    */
   private int accessFlags;
   private int startOffset;
   private int endOffset;
   private int maxOffset;
   private int lineOffset;

   private int returnTypeRef;
   private int paramTypeRef;
   private int throwsRef;

   private int nameIndex;
   /**
    * The signature index of the return type, or -1.
    */
   private int returnIndex;

   private int kindFlags;
   private int receiverType;

   /**
    * The type signatures of all parameters of this method.
    */
   private IntArrayList paramTypes;

   /**
    * The type signatures of all the declared exceptions.
    */
   private IntArrayList exceptionTypes;

   /**
    * A set of all the types returned by this method.
    */
   private IntHashSet returnTypes;

   /**
    * The closure of this method's index under the pool's super types.
    */
   private IntHashSet superClosure;

   private IntHashSet typeVarSet;

   private IntArrayList typeVarBounds;
   private boolean constructorFlag;
   private boolean synthetic;
   private boolean loaded;
}
