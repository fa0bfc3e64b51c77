import java.io.IOException;

/**
 * A class type named by a path of name IDs. Its type arguments and throws entries are resolved on
 * first use and cached until reset.
 */
public final class ClassTypeSignature extends TypeSignature {

   /**
    * Constructs a new ClassTypeSignature.
    */
   public ClassTypeSignature(ConstantPool pool, int[] nameIds, int ref) {
      this.pool = pool;
      index = ConstantPool.register(pool, this);
      argsResolved = false;
      membersResolved = false;
      nameIndices = nameIds;
      flags = ref;
   }


   /**
    * Reads a existing ClassTypeSignature from a file.
    */
   public ClassTypeSignature(ConstantPool pool, InflatingFileInput in)
         throws IOException {
      this.pool = pool;
      // Takes the stored index rather than registering with the pool again. The read order here
      // must match write exactly, and each optional table follows its own presence flag.
      index = in.readInt();
      nameIndices = new int[in.readInt()];
      for (int n = 0; n < nameIndices.length; ++n)
         nameIndices[n] = in.readInt();
      flags = in.readInt();
      argsResolved = in.readBoolean();
      membersResolved = in.readBoolean();

      if (in.readBoolean())
         argSet = new IntHashSet(in);

      if (in.readBoolean())
         argMap = new IntMap(in);

      if (in.readBoolean())
         boundSet = new IntHashSet(in);

      if (in.readBoolean())
         throwsTypes = new IntIntMap(in);

   }

   /**
    * Serializes this ClassTypeSignature.
    */
   public void write(DeflatingDataWriter out)
         throws IOException {
      out.writeInt(index);
      out.writeInt(nameIndices.length);
      for (int n = 0; n < nameIndices.length; ++n)
         out.writeInt(nameIndices[n]);
      out.writeInt(flags);
      out.writeBoolean(argsResolved);
      out.writeBoolean(membersResolved);

      // A false flag is followed by nothing, so a null table reads back as null.
      out.writeBoolean(argSet != null);
      if (argSet != null)
         argSet.writeTo(out);

      out.writeBoolean(argMap != null);
      if (argMap != null)
         argMap.writeTo(out);

      out.writeBoolean(boundSet != null);
      if (boundSet != null)
         boundSet.writeTo(out);

      out.writeBoolean(throwsTypes != null);
      if (throwsTypes != null)
         throwsTypes.writeTo(out);

   }


   /**
    * Clears the cached results so both resolve passes run again. argMap is kept, so a re-resolved
    * argument reuses the child signature made for it earlier instead of registering a new one.
    */
   public void reset() {
      membersResolved = false;
      if (boundSet != null)
         boundSet.clear();
      if (throwsTypes != null)
         throwsTypes.clear();
      argsResolved = false;
      if (argSet != null)
         argSet.clear();
   }


   /**
    * Returns an array of the name indices of this ClassTypeSignature.
    */
   public int[] getNameIndices() {
      return nameIndices;
   }

   /**
    * Returns the flags for this ClassTypeSignature.
    */
   public int getFlags() {
      return flags;
   }


   /**
    * Returns an IntIntMap from the name ID of every thrown type to its index.
    */
   public IntIntMap getThrowsTypes() {
      resolveThrows();
      // The empty map returned here is a fresh object, so changes made to it are not kept.
      if (throwsTypes == null)
         return new IntIntMap();
      return throwsTypes;
   }

   /**
    * Finds the matching type for the given name ID in the list of thrown types.
    * Falls back to the type arguments when no thrown type matches.
    * @exception LoadException if there is no matching type for the name ID.
    */
   public int findThrown(int typeId)
         throws LoadException {
      resolveThrows();
      // With no throws entries, or none found by the seek, the type-argument lookup decides, and
      // that lookup throws LoadException if it fails too.
      if (throwsTypes == null)
         return getTypeArg(typeId);
      throwsTypes.iterator.seek(typeId);
      if (!throwsTypes.iterator.hasNext())
         return getTypeArg(typeId);
      int index = throwsTypes.iterator.next();
      return pool.getElementOfType(index);
   }

   /**
    * Finds the matching type for the given name ID in the list of thrown types.
    * @exception LoadException if there is no matching type.
    */
   public int getThrown(int typeId)
         throws LoadException {
      resolveThrows();
      if (throwsTypes == null)
         throw new LoadException();
      throwsTypes.iterator.seek(typeId);
      if (!throwsTypes.iterator.hasNext())
         throw new LoadException();
      int index = throwsTypes.iterator.next();
      return pool.getElementOfType(index);
   }

   /**
    * Returns whether this type throws the type with the given name ID.
    */
   public boolean hasThrown(int typeId) {
      resolveThrows();
      if (throwsTypes == null)
         return false;
      return throwsTypes.containsKey(typeId);
   }

   /**
    * Returns the map from the name ID of each type argument to the index
    * of its ClassTypeSignature.
    */
   public IntMap getTypeArgs() {
      resolveTypeArgs();
      if (argMap == null)
         return new IntMap();
      return argMap;
   }

   /**
    * Finds the index of the ClassTypeSignature for the given name ID among
    * the type arguments of this ClassTypeSignature.
    * @exception LoadException if there is no such type argument
    */
   public int getTypeArg(int typeId)
         throws LoadException {
      resolveTypeArgs();
      if (argMap == null)
         throw new LoadException();
      if (!argMap.containsKey(typeId))
         throw new LoadException();
      // An argMap entry survives reset, but only the argSet filled by the latest resolve pass
      // marks it as current.
      if (argSet.contains(typeId))
         return argMap.get(typeId);
      throw new LoadException();
   }


   /**
    * Resolves the throws clauses, if they have not been resolved already,
    * and puts them in a mapping from name IDs to type indices.
    */
   private void resolveThrows() {
      if (membersResolved)
         return;
      // Set before the loop, so the work runs at most once until reset, even if this is called
      // again while resolving.
      membersResolved = true;
      IntArrayList throwsList = ConstantPool.indexLists(pool).
            findNeighbors(nameIndices);
      for (int i = 0; i < throwsList.size(); ++i) {
         int index = throwsList.get(i);
         int classRef = ConstantPool.tree(pool).
               getParent(index);
         // Records the content hash of the parent entry in the pool's hash map.
         ConstantPool.hashMap(pool).
               put(classRef, ConstantPool.tree(pool).getContentHash(classRef));
         if (throwsTypes == null)
            throwsTypes = new IntIntMap();
         throwsTypes.add(ConstantPool.tree(pool).getNameId(index), index);
         if (boundSet == null)
            boundSet = new IntHashSet();
         boundSet.add(index);
      }
   }

   /**
    * Resolves all the type arguments of this class type signature, if they
    * have not been resolved already.
    */
   private void resolveTypeArgs() {
      if (!argsResolved) {
         argsResolved = true;
         BuildTask tree = ConstantPool.tree(pool);
         IntArrayList boundsList = ConstantPool.indexLists(pool).
               findReachable(nameIndices);
         for (int i = 0; i < boundsList.size(); ++i) {
            int nIndex = boundsList.get(i);
            ConstantPool.hashMap(pool).
                  put(nIndex, ConstantPool.tree(pool).getContentHash(nIndex));

            int classId = tree.getNameId(nIndex);
            if (argMap == null)
               argMap = new IntMap();
            if (argSet == null)
               argSet = new IntHashSet();
            // Each argument name gets one child signature, and later passes reuse it.
            if (!argMap.containsKey(classId)) {
               // The child's path is this path plus the argument name; e.g. [3, 7] with classId 12
               // gives [3, 7, 12]. The pool gives the one entry of that path, flags holding this index.
               int[] nArray = new int[nameIndices.length + 1];
               System.arraycopy(nameIndices, 0, nArray, 0, nameIndices.length);
               nArray[nArray.length - 1] = classId;
               argMap.put(classId, pool.getPackage(nArray));
            }
            argSet.add(classId);
         }
      }
   }


   /**
    * Returns the index of this ClassTypeSignature.
    */
   public int getIndex() {
      return index;
   }

   /**
    * Returns the simple name of this ClassTypeSignature.
    */
   public String getSimpleName() {
      // Requires at least one name index; an empty array throws ArrayIndexOutOfBoundsException.
      return ConstantPool.names(pool).getString(nameIndices[nameIndices.length - 1]);
   }

   /**
    * Returns the full name of this ClassTypeSignature.
    */
   public String describe() {
      // Names are joined by dots; e.g. IDs naming a, b and c give "a.b.c". An empty path gives an
      // empty string.
      String desc = "";
      if (nameIndices.length > 0)
         desc += (ConstantPool.names(pool).getString(nameIndices[0]));
      for (int i = 1; i < nameIndices.length; ++i) {
         desc += ("." + ConstantPool.names(pool).getString(nameIndices[i]));
      }
      return desc;
   }

   /**
    * Writes the full type signature corresponding to this ClassTypeSignature.
    */
   public int writeSignature(char[] desc, int len) {
      return writeSignature(desc, len, true);
   }

   public int writeSignature(char[] desc, int len, boolean skipLetter) {
      // The pool's object entry writes nothing and returns len unchanged.
      if (index == pool.getRootNode())
         return len;
      if (nameIndices.length > 0) {
         len = ConstantPool.names(pool).copyString(nameIndices[0], desc, len);
      }
      if (len == -1)
         return -1;
      for (int i = 1; i < nameIndices.length; ++i) {
         // Space is checked before each '/' separator. Writing a, b and c from 0 gives "a/b/c" and
         // returns 5.
         if (len >= desc.length)
            return -1;
         desc[len++] = '/';
         len = ConstantPool.names(pool).copyString(nameIndices[i], desc, len);
         if (len == -1)
            return -1;
      }
      return len;
   }


   /**
    * The constant pool that this ClassTypeSignature belongs to.
    */
   private ConstantPool pool;
   /**
    * The index of this ClassTypeSignature in the constant pool.
    */
   private int index;
   /**
    * The flags of this ClassTypeSignature.
    */
   private int flags;
   /**
    * A mapping from the name ID of each type argument to the index of
    * its signature.
    */
   private IntMap argMap;
   /**
    * The name IDs of the type arguments found while resolving.
    */
   private IntHashSet argSet;
   /**
    * Whether the type arguments have been resolved.
    */
   private boolean argsResolved;

   /**
    * The indices found while resolving the throws types.
    */
    private IntHashSet boundSet;
   /**
    * A mapping from the name of a thrown type to its index.
    */
   private IntIntMap throwsTypes;
   /**
    * Whether the throws types have been resolved.
    */
   private boolean membersResolved;

   /**
    * The name indices, formed of type simple names, representing the
    * full hierarchical name.
    */
   private int[] nameIndices;

}
