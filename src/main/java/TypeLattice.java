/*
 * Answers type-relationship questions about the integer type and member ids that ConstantPool
 * manages. It covers subtyping, assignability, common supertypes, primitive promotion, operator
 * result types, override checks on modifiers, return types and thrown exceptions, and names and
 * flags read from bytecode tables. Subtype answers are memoized in two pair sets, and reset clears
 * them. The type-variable binding map is shared by isSubtypeViaSupers and unifyInto, and the
 * pending set by computeMinimalSet and collectRecursive. Table lookups acquire a BytecodeNavigator
 * for a file id from the PageCache and release the same id before returning.
 */
import java.io.IOException;

public abstract class TypeLattice extends ConstantPool {

	private BuildTask context;
	private StringTable stringPool;
	/**
	 * Source of per-file BytecodeNavigator tables; every acquire in this class is paired with a
	 * release of the same file id on each return path.
	 */
	private PageCache tableProvider;
	/**
	 * strict turns on the extra isCompatibleUnder checks in isCoveredBy and sameTypeAt; permissive
	 * lets isAssignable, combineOp and isSameOrCompatible also accept a primitive paired with its
	 * boxed type or Object.
	 */
	private final boolean strict, permissive;
	/**
	 * When set, leastUpperBound replaces a generic class result with its default parameterization
	 * if both inputs were parameterized.
	 */
	private final boolean collapseUnions;
	/**
	 * Type-variable bindings built by unifyInto; isSubtypeViaSupers clears it before each
	 * candidate so bindings from a failed attempt do not carry over.
	 */
	private IntMap assumptions;
	/**
	 * Pairs (start, end) that computeSubtype proved true; read only for pairs already present in
	 * checkedPairs.
	 */
	private IntPairSet resultCache;
	/**
	 * Every pair isSubtype has computed, so a pair in this set but not in resultCache is a cached
	 * false answer.
	 */
	private IntPairSet checkedPairs;
	/**
	 * Result set of computeMinimalSet, reused and cleared on each call, so a set returned earlier
	 * is overwritten by the next call.
	 */
	private IntHashSet pending;

	/**
	 * Builds the lattice with fresh, empty caches and hands the shared options and the input to
	 * the ConstantPool constructor.
	 */
	public TypeLattice(boolean strict, boolean permissive, boolean collapseUnions, PageCache tableProvider,
					StringTable stringPool, BuildTask context, GraphClosure closure, InflatingFileInput input)
					throws IOException {
		super(strict, permissive, tableProvider, stringPool, context, closure, input);
		this.assumptions = new IntMap();
		this.resultCache = new IntPairSet();
		this.checkedPairs = new IntPairSet();
		this.pending = new IntHashSet();
		this.strict = strict;
		this.permissive = permissive;
		this.collapseUnions = collapseUnions;
		this.context = context;
		this.stringPool = stringPool;
		this.tableProvider = tableProvider;
	}

	/**
	 * Same as the other constructor except that no InflatingFileInput is passed to the superclass.
	 */
	public TypeLattice(boolean strict, boolean permissive, boolean collapseUnions, PageCache tableProvider,
					StringTable stringPool, BuildTask context, GraphClosure closure) {
		super(strict, permissive, tableProvider, stringPool, context, closure);
		this.assumptions = new IntMap();
		this.resultCache = new IntPairSet();
		this.checkedPairs = new IntPairSet();
		this.pending = new IntHashSet();
		this.strict = strict;
		this.permissive = permissive;
		this.collapseUnions = collapseUnions;
		this.context = context;
		this.stringPool = stringPool;
		this.tableProvider = tableProvider;
	}

	/**
	 * Drops all memoized subtype answers before the superclass resets, so later isSubtype calls
	 * recompute against the new state; assumptions and pending are not touched here.
	 */
	public void reset() {
		resultCache.clear();
		checkedPairs.clear();
		super.reset();
	}

	/**
	 * Collects, from every node of the tree below the root, the entry types stored under the given
	 * type key; duplicates collapse because the output is a set.
	 */
	public IntHashSet getDescendants(int type) {
		IntHashSet output = new IntHashSet();
		collectDescendants(type, getRootNode(), output);
		return output;
	}

	private void collectDescendants(int type, int parent, IntHashSet output) {
		IntIntMap implParams = getNodeEntries(parent);
		// The entry iterator is started at the type key, so only entries reached from that key are
		// read in this node.
		implParams.iterator.start(type);
		while (implParams.iterator.hasNext()) {
			output.add(getEntryType(implParams.iterator.nextValue()));
		}
		// Recurses depth first into every child node, adding to the same output set.
		IntMap child = getChildNodes(parent);
		child.iterator.reset();
		while (child.iterator.hasNext()) {
			collectDescendants(type, child.iterator.nextValue(), output);
		}
	}

	/**
	 * Replaces each type variable with the erasure of its bound, rebuilding arrays and
	 * parameterized types from the inside out. For example, a parameterized type whose only
	 * argument is a variable T with bound B becomes the same raw type with the argument erasure(B)
	 * and the original argument flags. The containsVariable check first returns ids without
	 * variables unchanged, so no new type is created for them.
	 */
	public int resolveType(int id) throws LoadException {
		if (!containsVariable(id))
			return id;
		if (isTypeVariable(id))
			return getErasure(getBound(id));
		if (isArray(id))
			return createArray(resolveType(getComponentType(id)), getArrayKind(id));
		if (isParameterized(id)) {
			int types[] = getTypeArguments(id);
			int bounds[] = getArgumentFlags(id);
			int result[] = new int[types.length];
			for (int a = 0; a < types.length; a++) {
				result[a] = resolveType(types[a]);
			}
			return createParameterized(getRawType(id), result, bounds);
		}
		return id;
	}

	/**
	 * True if the id is a type variable or an array or parameterized type with a variable
	 * somewhere inside; classes and all other kinds give false.
	 */
	public boolean containsVariable(int id) {
		if (isTypeVariable(id))
			return true;
		if (isArray(id))
			return containsVariable(getComponentType(id));
		if (isParameterized(id)) {
			int types[] = getTypeArguments(id);
			for (int a = 0; a < types.length; a++) {
				if (containsVariable(types[a])) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Inputs that are neither classes nor parameterized types fall back to Object.
	 */
	public int leastUpperBound(int a, int b) throws LoadException {
		if (!isClass(a) && !isParameterized(a) || !isClass(b) && !isParameterized(b))
			return getObjectType();

		// Phase one walks a's erased supertypes that b also has. A candidate replaces lub when its
		// own supertypes contain the current lub, meaning it is more derived, or when it is a
		// class and lub is an interface. With common supertypes Object, C and D extends C, lub
		// moves Object to C to D in that order. If D comes first, C cannot displace it, because
		// C's supertypes do not contain D and D is not an interface.
		int lub = getObjectType();
		IntHashSet aa = getAllSupertypes(getErasure(a));
		IntHashSet bb = getAllSupertypes(getErasure(b));
		aa.iterator.reset();
		while (aa.iterator.hasNext()) {
			int cls = aa.iterator.nextKey();
			if (bb.contains(cls)) {
				if (getAllSupertypes(cls).contains(lub)) {
					lub = cls;
				} else if (isInterface(lub) && !isInterface(cls)) {
					lub = cls;
				}
			}
		}

		// Phases two and three look among parameterized supertype instances for one whose erasure
		// is the chosen lub and which the other argument is a subtype of; a later match overwrites
		// an earlier one.
		aa = getSupertypeInstances(a);
		bb = getSupertypeInstances(b);

		aa.iterator.reset();
		while (aa.iterator.hasNext()) {
			int cls = aa.iterator.nextKey();
			if (getErasure(cls) == lub) {
				if (isSubtype(b, cls)) {
					lub = cls;
				}
			}
		}

		bb.iterator.reset();
		while (bb.iterator.hasNext()) {
			int cls = bb.iterator.nextKey();
			if (getErasure(cls) == lub) {
				if (isSubtype(a, cls)) {
					lub = cls;
				}
			}
		}

		// Only generic classes are replaced here; a lub that is already parameterized or has no
		// type parameters is kept.
		if (collapseUnions && isParameterized(a) && isParameterized(b) && isClass(lub)) {
			if (getTypeParameterCount(lub) > 0) {
				lub = getDefaultParameterization(lub);
			}
		}

		return lub;
	}

	/**
	 * Non-class inputs give Object. Otherwise it returns the most derived non-interface type
	 * present in both supertype sets, starting from Object and moving to a candidate only when the
	 * candidate's supertypes contain the current result.
	 */
	public int greatestLowerBound(int a, int b) throws LoadException {
		if (!isClass(a) || !isClass(b))
			return getObjectType();

		int glb = getObjectType();
		IntHashSet aa = getAllSupertypes(a);
		IntHashSet bb = getAllSupertypes(b);

		aa.iterator.reset();
		while (aa.iterator.hasNext()) {
			int cls = aa.iterator.nextKey();
			if (bb.contains(cls)) {
				if (getAllSupertypes(cls).contains(glb)) {
					if (!isInterface(cls)) {
						glb = cls;
					}
				}
			}
		}

		return glb;
	}

	/**
	 * True only when the field, method or class carries the private flag; any other kind of id
	 * gives false.
	 */
	public boolean isConcrete(int id) {
		if (isField(id)) {
			int kind = getFieldFlags(id);
			return AccessFlags.isPrivate(kind);
		} else if (isMethod(id)) {
			int kind = getMethodFlags(id);
			return AccessFlags.isPrivate(kind);
		} else if (isClass(id)) {
			int kind = getClassFlags(id);
			return AccessFlags.isPrivate(kind);
		}
		return false;
	}

	/**
	 * Looks up the nested types of this type's outer type under this type's name index and reports
	 * whether any entry other than the type itself shares that name.
	 */
	public boolean hasDistinctParent(int type) {
		IntIntMultiMap parents = getNestedTypes(getOuterType(type));
		parents.iterator.start(getNameIndex(type));
		while (parents.iterator.hasNext()) {
			int parent = parents.iterator.nextValue();
			if (parent != type) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same lookup pattern for fields: true if the owner's by-name table holds another field id
	 * under this field's name index.
	 */
	public boolean hasOtherOwner(int param) {
		IntIntMultiMap owners = getFieldsByName(getFieldOwner(param));
		owners.iterator.start(getNameIndex(param));
		while (owners.iterator.hasNext()) {
			int owner = owners.iterator.nextValue();
			if (owner != param) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True if the owner declares another method with the same name index and the same shape per
	 * isSameShape.
	 */
	public boolean hasEquivalentSibling(int method) {
		IntIntMultiMap other = getMethodsByName(getMethodOwner(method));
		other.iterator.start(getNameIndex(method));
		while (other.iterator.hasNext()) {
			int id = other.iterator.nextValue();
			if (id != method) {
				if (isSameShape(method, id)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Compares parameter count, method type parameter count and each parameter type id exactly. An
	 * index whose type fails to load is skipped, so that position counts as matching.
	 */
	private boolean isSameShape(int methodId, int testId) {
		if (getParameterCount(methodId) != getParameterCount(testId))
			return false;
		if (getMethodTypeParameterCount(methodId) != getMethodTypeParameterCount(testId))
			return false;
		int args = getParameterCount(methodId);
		for (int a = 0; a < args; a++) {
			try {
				if (getParameterType(methodId, a) != getParameterType(testId, a))
					return false;
			} catch (LoadException exc) {
			}
		}
		return true;
	}

	/**
	 * For each inherited method with the same name, other than this one, it checks erased
	 * parameter types directly and then along that method's super-method chain. A LoadException in
	 * the chain walk only abandons that candidate.
	 */
	public boolean hasSubtypeMatch(int methodId) {
		IntIntMultiMap other = getInheritedMethodsByName(getMethodOwner(methodId));
		other.iterator.start(getNameIndex(methodId));
		while (other.iterator.hasNext()) {
			int id = other.iterator.nextValue();
			if (id != methodId) {
				if (sameErasure(methodId, id)) {
					return true;
				}
				try {
					boolean found = false;
					while (hasSuperMethod(id)) {
						id = getSuperMethod(id);
						if (sameErasure(methodId, id)) {
							found = true;
							break;
						}
					}
					if (found) {
						return true;
					}
				} catch (LoadException exc) {
				}
			}
		}
		return false;
	}

	/**
	 * Same parameter count and pairwise identical erasures; any LoadException makes the answer
	 * false.
	 */
	private boolean sameErasure(int a, int b) {
		try {
			if (getParameterCount(a) != getParameterCount(b)) {
				return false;
			}
			int types = getParameterCount(a);
			for (int x = 0; x < types; x++) {
				if (getErasure(getParameterType(a, x)) != getErasure(getParameterType(b, x))) {
					return false;
				}
			}
			return true;
		} catch (LoadException exc) {
		}
		return false;
	}

	/**
	 * Unlike hasEquivalentSibling, scans every method of the owner regardless of name and compares
	 * shapes.
	 */
	public boolean hasDuplicate(int methodId) {
		IntHashSet methods = getMethods(getMethodOwner(methodId));
		methods.iterator.reset();
		while (methods.iterator.hasNext()) {
			int testId = methods.iterator.nextKey();
			if (testId != methodId) {
				if (isSameShape(methodId, testId)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True when the ids are equal or extendsType(supertype, subtype) holds, with supertype passed
	 * first. Otherwise it retries with the type enclosing supertype, climbing outward until a type
	 * has no outer type.
	 */
	public boolean isSubtypeOf(int subtype, int supertype) {
		if (subtype == supertype) {
			return true;
		}
		if (extendsType(supertype, subtype)) {
			return true;
		}
		if (hasOuterType(supertype)) {
			return isSubtypeOf(subtype, getOuterType(supertype));
		}
		return false;
	}

	/**
	 * Climbs the enclosing chain of supertype looking for subtype; if supertype is nested two
	 * levels inside subtype, the match is found after two climbs.
	 */
	public boolean isEnclosedBy(int subtype, int supertype) {
		if (subtype == supertype) {
			return true;
		}
		if (hasOuterType(supertype)) {
			return isEnclosedBy(subtype, getOuterType(supertype));
		}
		return false;
	}

	/**
	 * Walks the method's table entry to an array node, child 3 for constructors and child 5
	 * otherwise. Elements sit at odd positions, so index 0 reads child 1 and index 2 reads child
	 * 5. Child 3 of that element is the string constant that is returned.
	 */
	public String readString(int id, int index) {
		int fileId = getMethodFileId(id);
		BytecodeNavigator table = tableProvider.acquire(fileId, false, false);
		int classItem = table.findOperand(getMethodIndex(id));
		int arrayItem;
		if (isConstructor(id)) {
			arrayItem = table.getChild(classItem, 3);
		} else {
			arrayItem = table.getChild(classItem, 5);
		}
		int count = 1 + 2 * index;
		int offset = table.getChild(arrayItem, count);
		int sIndex = table.getChild(offset, 3);
		String out = table.getStringConstant(sIndex);
		tableProvider.release(fileId);
		return out;
	}

	/**
	 * Returns the empty string when either the operand lookup or the name item lookup yields -1;
	 * the table is released in every case.
	 */
	public String getName(int id) {
		String result = "";
		int fileId = getFileId(id);
		BytecodeNavigator table = tableProvider.acquire(fileId, true, true);
		int classList;
		if (isClass(id)) {
			classList = table.findOperand(getLocalIndex(id));
		} else {
			classList = table.findOperand(getLocalIndex(id));
		}
		if (classList != -1) {
			int stringList = table.getNameItem(classList);
			if (stringList != -1) {
				result = table.getStringConstant(stringList);
			}
		}
		tableProvider.release(fileId);
		return result;
	}

	/**
	 * Two ids are in the same slot when they come from the same file id and resolve to the same
	 * group id through arity.
	 */
	public boolean sameSlot(int a, int b) {
		if ( getFileId(a) != getFileId(b)) {
			return false;
		}
		if (arity(a) != arity(b)) {
			return false;
		}
		return true;
	}

	/**
	 * Maps each kind of id to the group id of a class: the owner for fields and methods, the
	 * owning type for intersections, and the owner of the declaring method for local types.
	 * Unknown kinds give -1, so two unknown ids compare equal in sameSlot.
	 */
	public int arity(int id) {
		if (isField(id)) {
			int slot = getFieldOwner(id);
			return getGroupId(slot);
		} else if (isMethod(id)) {
			int slot = getMethodOwner(id);
			return getGroupId(slot);
		} else if (isClass(id)) {
			return getGroupId(id);
		} else if (isIntersection(id)) {
			int typeId = getIntersectionOwner(id);
			return getGroupId(typeId);
		} else if (isLocalType(id)) {
			int index = getLocalTypeMethod(id);
			int methodId = getMethodOwner(index);
			return getGroupId(methodId);
		}
		return -1;
	}

	/**
	 * Dispatches on the id's kind to the matching file-id getter; -1 for an id of no known kind.
	 */
	public int getFileId(int id) {
		if (isField(id)) {
			return getFieldFileId(id);
		} else if (isMethod(id)) {
			return getMethodFileId(id);
		} else if (isClass(id)) {
			return getClassFileId(id);
		} else if (isIntersection(id)) {
			return getIntersectionFileId(id);
		} else if (isLocalType(id)) {
			return getLocalTypeFileId(id);
		}
		return -1;
	}

	/**
	 * Dispatches on kind to the index of the id within its file; -1 for unknown kinds, which
	 * getAccessFlags and the related readers then pass to findOperand.
	 */
	public int getLocalIndex(int id) {
		if (isField(id)) {
			return getFieldIndex(id);
		} else if (isMethod(id)) {
			return getMethodIndex(id);
		} else if (isClass(id)) {
			return getClassIndex(id);
		} else if (isIntersection(id)) {
			return getIntersectionIndex(id);
		} else if (isLocalType(id)) {
			return getLocalTypeIndex(id);
		}
		return -1;
	}

	/**
	 * Shared pattern with the three readers below: resolve the file and local index, find the
	 * definition, read one attribute and release. It returns -1 without reading when the
	 * definition is not found.
	 */
	public int getAccessFlags(int id) {
		int fileId = getFileId(id);
		int classId = getLocalIndex(id);
		BytecodeNavigator table = tableProvider.acquire(fileId, false, false);
		int classDef;
		if (isClass(id)) {
			classDef = table.findOperand(classId);
		} else {
			classDef = table.findOperand(classId);
		}
		if (classDef == -1) {
			tableProvider.release(fileId);
			return -1;
		}
		int accessFlags = table.getAccessFlags(classDef);
		tableProvider.release(fileId);
		return accessFlags;
	}

	/**
	 * Reads the type list of the id's definition, or -1 when the definition is not found.
	 */
	public int getTypeList(int id) {
		int fileId = getFileId(id);
		int classId = getLocalIndex(id);
		BytecodeNavigator table = tableProvider.acquire(fileId, false, false);
		int classDef;
		if (isClass(id)) {
			classDef = table.findOperand(classId);
		} else {
			classDef = table.findOperand(classId);
		}
		if (classDef == -1) {
			tableProvider.release(fileId);
			return -1;
		}
		int typeList = table.getTypeList(classDef);
		tableProvider.release(fileId);
		return typeList;
	}

	/**
	 * Reads the interface list of the id's definition, or -1 when it is not found.
	 */
	public int getInterfaceList(int id) {
		int fileId = getFileId(id);
		int classId = getLocalIndex(id);
		BytecodeNavigator table = tableProvider.acquire(fileId, false, false);
		int classDef;
		if (isClass(id)) {
			classDef = table.findOperand(classId);
		} else {
			classDef = table.findOperand(classId);
		}
		if (classDef == -1) {
			tableProvider.release(fileId);
			return -1;
		}
		int interfaceList = table.getInterfaceList(classDef);
		tableProvider.release(fileId);
		return interfaceList;
	}

	/**
	 * Reads the superclass entry of the id's definition, or -1 when it is not found.
	 */
	public int getSuperclassEntry(int id) {
		int fileId = getFileId(id);
		int classId = getLocalIndex(id);
		BytecodeNavigator table = tableProvider.acquire(fileId, false, false);
		int classDef;
		if (isClass(id)) {
			classDef = table.findOperand(classId);
		} else {
			classDef = table.findOperand(classId);
		}
		if (classDef == -1) {
			tableProvider.release(fileId);
			return -1;
		}
		int superclass = table.getSuperclass(classDef);
		tableProvider.release(fileId);
		return superclass;
	}

	/**
	 * Equal codes return themselves, and codes 1, 3, 5 and 6 go straight to widenPrimitive. Codes
	 * 2, 4 and 8 use a fixed table: (2,4) gives 4, (2,8) gives 2, (4,2) and (4,8) give 4, (8,2)
	 * gives 2 and (8,4) gives 4. All other pairs of these fall back to widenPrimitive.
	 */
	public int unifyPrimitive(int a, int b) throws LoadException {
		if (a == b) {
			return a;
		}
		switch (a) {
			case 1:
			case 3:
			case 5:
			case 6: {
				return widenPrimitive(a, b);
			}
			case 2: {
				switch (b) {
					case 4: {
						return 4;
					}
					case 8: {
						return 2;
					}
					default: {
						return widenPrimitive(a, b);
					}
				}
			}
			case 4: {
				switch (b) {
					case 2:
					case 8: {
						return 4;
					}
					default: {
						return widenPrimitive(a, b);
					}
				}
			}
			case 8: {
				switch (b) {
					case 2: {
						return 2;
					}
					case 4: {
						return 4;
					}
					default: {
						return widenPrimitive(a, b);
					}
				}
			}
			// Non-numeric codes: code 10 paired with a reference yields the reference; otherwise
			// whichever side is the supertype of the other is returned. Unrelated pairs throw
			// LoadException.
			default: {
				if (a == 10 && isReference(b)) {
					return b;
				}
				if (b == 10 && isReference(a)) {
					return a;
				}
				if (isSubtype(a, b)) {
					return b;
				}
				if (isSubtype(b, a)) {
					return a;
				}
				throw new LoadException();
			}
		}
	}

	/**
	 * Maps an operator code a and an operand code b to a result code, throwing LoadException for
	 * every pair not listed. Under 21 and 27, codes 1, 2, 4 and 8 all become 1. Under 22 and 28,
	 * each numeric code is returned unchanged. Under 24 the floating codes 3 and 5 are rejected.
	 * Code 34 accepts only 7.
	 */
	public int primitiveCast(int a, int b) throws LoadException {
		switch (a) {
			case 21:
			case 27: {
				switch (b) {
					case 1:
					case 2:
					case 4:
					case 8: {
						return 1;
					}
					case 3: {
						return 3;
					}
					case 5: {
						return 5;
					}
					case 6: {
						return 6;
					}
					default: {
						throw new LoadException();
					}
				}
			}
			case 22:
			case 28: {
				switch (b) {
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 8: {
						return b;
					}
					default: {
						throw new LoadException();
					}
				}
			}
			case 24: {
				switch (b) {
					case 1:
					case 2:
					case 4:
					case 8: {
						return 1;
					}
					case 6: {
						return 6;
					}
					default: {
						throw new LoadException();
					}
				}
			}
			case 34: {
				if (b != 7) {
					throw new LoadException();
				}
				return 7;
			}
		}
		throw new LoadException();
	}

	/**
	 * Computes the result type of operator op applied to a and b. Every failure, including the
	 * nested calls and any op not listed, ends as one LoadException thrown after the try.
	 */
	public int combineOp(int op, int a, int b) throws LoadException {
		try {
			switch (op) {
				// Requires b to be a subtype of a, or with permissive a primitive whose box or
				// Object is a; the result is a.
				case 17: {
					if (isSubtype(b, a)) {
						return a;
					}
					if (permissive && isPrimitiveSubtype(b, a)) {
						return a;
					}
					throw new LoadException();
				}
				// Both sides must be primitive or both not. The result is code 7, the code
				// matchesBasic pairs with the boxed boolean type, when either side is assignable
				// to the other directly or after erasure.
				case 18:
				case 35: {
					boolean isa = isPrimitive(a);
					boolean isb = isPrimitive(b);
					if (isa != isb) {
						throw new LoadException();
					}
					if (isAssignable(a, b)) {
						return 7;
					}
					if (isAssignable(b, a)) {
						return 7;
					}
					if (isAssignable(getErasure(a), getErasure(b))) {
						return 7;
					}
					if (isAssignable(getErasure(b), getErasure(a))) {
						return 7;
					}
					throw new LoadException();
				}
				case 19:
				case 27:
				case 30:
				case 32: {
					return widenPrimitive(a, b);
				}
				// Compound forms first compute the plain result with op 19, then require it to be
				// assignable back to the left operand a, which is returned; 23, 37/40/43 and
				// 47/52/53 follow the same pattern with ops 21, 41 and 46.
				case 20:
				case 29:
				case 31:
				case 33: {
					int operandType = combineOp(19, a, b);
					if (isAssignable(operandType, a)) {
						return a;
					}
					throw new LoadException();
				}
				// When one side is the string type and the other is not code 9, the string type
				// wins; otherwise the operands are promoted numerically.
				case 21: {
					if (a == getStringType() && b != 9) {
						return a;
					} else if (b == getStringType() && a != 9) {
						return b;
					}
					return widenPrimitive(a, b);
				}
				case 23: {
					int operandType = combineOp(21, a, b);
					if (isAssignable(operandType, a)) {
						return a;
					}
					throw new LoadException();
				}
				// Two 7 operands give 7, while 7 with anything else throws. Numeric operands are
				// promoted, and a promoted result of 3 or 5 is rejected, so (1,6) gives 6 but
				// (1,3) throws.
				case 36:
				case 38:
				case 41: {
					if (a == 7) {
						if (b != 7) {
							throw new LoadException();
						}
						return 7;
					} else if (b == 7) {
						if (a != 7) {
							throw new LoadException();
						}
						return 7;
					}
					int newType = widenPrimitive(a, b);
					if (newType == 3 || newType == 5)
						throw new LoadException();
					return newType;
				}
				case 37:
				case 40:
				case 43: {
					int operandType = combineOp(41, a, b);
					if (isAssignable(operandType, a)) {
						return a;
					}
					throw new LoadException();
				}
				case 39:
				case 42: {
					if (a != 7)
						throw new LoadException();
					if (b != 7)
						throw new LoadException();
					return 7;
				}
				// widenPrimitive is called only to reject non-numeric operands; the result is
				// always code 7.
				case 44:
				case 45:
				case 48:
				case 49: {
					widenPrimitive(a, b);
					return 7;
				}
				// The right operand must be one of 1, 2, 4, 6 or 8, and the result depends on the
				// left operand alone: 1, 2, 4 and 8 give 1 and 6 gives 6. For example (6,1) gives
				// 6 and (2,6) gives 1.
				case 46:
				case 50:
				case 51: {
					switch (b) {
						case 1:
						case 2:
						case 4:
						case 6:
						case 8: {
							switch (a) {
								case 1:
								case 2:
								case 4:
								case 8: {
									return 1;
								}
								case 6: {
									return 6;
								}
							}
							break;
						}
					}
					throw new LoadException();
				}
				case 47:
				case 52:
				case 53: {
					int operandType = combineOp(46, a, b);
					if (isAssignable(operandType, a)) {
						return a;
					}
					throw new LoadException();
				}
			}
		} catch (LoadException err) {
		}
		throw new LoadException();
	}

	// binary promotion of two primitive type codes
	public int widenPrimitive(int a, int b) throws LoadException {
		// Codes 1, 2, 4 and 8 promote among themselves to 1. Otherwise the wider of 1, 6, 3 and 5
		// wins in that order, so (2,6) gives 6, (6,3) gives 3 and (3,5) gives 5. Any pair
		// involving 7, 9, 10 or a reference id throws LoadException.
		switch (a) {
			case 1:
			case 2:
			case 4:
			case 8: {
				switch (b) {
					case 1:
					case 2:
					case 4:
					case 8: {
						return 1;
					}
					case 3:
					case 5:
					case 6: {
						return b;
					}
				}
				break;
			}
			case 3: {
				switch (b) {
					case 1:
					case 2:
					case 3:
					case 4:
					case 6:
					case 8: {
						return a;
					}
					case 5: {
						return b;
					}
				}
				break;
			}
			case 5: {
				switch (b) {
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 8: {
						return a;
					}
				}
				break;
			}
			case 6: {
				switch (b) {
					case 1:
					case 2:
					case 4:
					case 6:
					case 8: {
						return a;
					}
					case 3:
					case 5: {
						return b;
					}
				}
				break;
			}
		}
		throw new LoadException();
	}

	/**
	 * Returns true when the value types could be related, going through primitive codes, then
	 * references, then arrays. Any LoadException makes the answer false.
	 */
	public boolean isAssignable(int src, int dst) {
		try {
			// With permissive, a box or Object target for a primitive is accepted before any other
			// rule.
			if (permissive && matchesBasic(src, dst)) {
				return true;
			}
			if (permissive && isPrimitiveSubtype(src, dst)) {
				return true;
			}
			if (dst == src) {
				return true;
			}
			// Numeric codes accept any numeric target in either direction. Codes 7 and 9 accept
			// only themselves, which was caught by the equality test above, and 10 accepts any
			// reference.
			switch (src) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 8: {
					switch (dst) {
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
						case 8:
							return true;
						default:
							return false;
					}
				}
				case 7:
				case 9: {
					return false;
				}
				case 10: {
					return isReference(dst);
				}
			}
			// A non-reference target can no longer match, and a source containing type variables
			// is replaced by resolveType so the rest compares erased bounds.
			if (!isReference(dst)) {
				return false;
			} else if (containsVariable(src)) {
				src = resolveType(src);
			}
			if (dst == getObjectType()) {
				return true;
			}
			// An interface source matches any interface or non-final target, and an interface
			// target matches any non-final source.
			if (isInterface(src)) {
				if (isInterface(dst))
					return true;
				if (!isFinal(dst)) {
					return true;
				}
			}
			if (isInterface(dst) && !isFinal(src)) {
				return true;
			}
			// Class pairs are accepted when related by extendsType in either direction. A class
			// matches an array only as the Cloneable or Serializable type, and matches a
			// parameterized target through its erasure.
			if (isClass(src)) {
				if (src == getObjectType()) {
					return true;
				} else if (isClass(dst)) {
					return extendsType(src, dst) || extendsType(dst, src);
				} else if (isArray(dst)) {
					if (src == getCloneableType()) {
						return true;
					}
					if (src == getSerializableType()) {
						return true;
					}
					return false;
				} else if (isParameterized(dst)) {
					return isAssignable(src, getErasure(dst));
				}
				return true;
			} else if (isParameterized(src)) {
				if (isClass(dst)) {
					return isAssignable(getErasure(src), dst);
				} else if (isParameterized(dst)) {
					return isAssignable(getErasure(src), getErasure(dst));
				}
				return true;
			} else if (isArray(src)) {
				if (dst == getCloneableType()) {
					return true;
				} else if (dst == getSerializableType()) {
					return true;
				} else if (!isArray(dst)) {
					return false;
				}
				int srcComponent = getComponentType(src);
				if (!isReference(srcComponent))
					return false;
				int dstComponent = getComponentType(dst);
				if (!isReference(dstComponent))
					return false;
				return isAssignable(srcComponent, dstComponent);
			}
			return true;
		} catch (LoadException err) {
			return false;
		}
	}

	/**
	 * Static methods give false; otherwise true if any parameter type differs from its own
	 * erasure. Parameters that fail to load are skipped.
	 */
	public boolean hasSubstitution(int id) {
		if (isStaticMethod(id)) {
			return false;
		}
		int args = getParameterCount(id);
		for (int a = 0; a < args; a++) {
			try {
				int sub = getParameterType(id, a);
				if (getErasure(sub) != sub) {
					return true;
				}
			} catch (LoadException err) {
			}
		}
		return false;
	}

	/**
	 * For a parameterized upper type, a class lower type needs capture when its arguments are
	 * incompatible. A parameterized lower type needs capture when some supertype of the upper raw
	 * type, with the lower raw type as its raw type, lacks one of the upper raw type's type
	 * parameters among its arguments.
	 */
	private boolean needsCapture(int lowerId, int upperId) {
		if (isParameterized(upperId)) {
			if (isClass(lowerId)) {
				return !isCompatibleArgs(lowerId, upperId);
			} else if (isParameterized(lowerId)) {
				int lowerBase = getRawType(lowerId);
				int upperBase = getRawType(upperId);
				IntHashSet lowerAny = getClassSupertypes(upperBase);
				lowerAny.iterator.reset();
				while (lowerAny.iterator.hasNext()) {
					int id = lowerAny.iterator.nextKey();
					if (isParameterized(id)) {
						int altBase = getRawType(id);
						if (altBase == lowerBase) {
							int count = getTypeParameterCount(upperBase);
							for (int a = 0; a < count; a++) {
								try {
									int type = getTypeParameter(upperBase, a);
									if (!containsType(id, type)) {
										return true;
									}
								} catch (LoadException err) {
								}
							}
						}
					}
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Searches the holder for the exact type id, descending into array element types and
	 * recursively into every type argument.
	 */
	public boolean containsType(int holder, int type) {
		if (holder == type) {
			return true;
		} else if (isArray(holder)) {
			return containsType(getElementType(holder), type);
		} else if (isParameterized(holder)) {
			int types[] = getTypeArguments(holder);
			for (int a = 0; a < types.length; a++) {
				if (containsType(types[a], type)) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * True when any argument flag of a parameterized type is nonzero; all other ids give false.
	 */
	public boolean hasNonZeroBound(int id) {
		if (isParameterized(id)) {
			int types[] = getArgumentFlags(id);
			for (int a = 0; a < types.length; a++) {
				if (types[a] != 0) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Local types and intersections always need a substitute; other types only when needsCapture
	 * reports it.
	 */
	public boolean needsSubstitute(int mainId, int newId) {
		return isLocalType(newId) || isIntersection(newId) || needsCapture(mainId, newId);
	}

	/**
	 * Converting parameterized src to class dst is unchecked when dst is raw or its arguments are
	 * incompatible with src.
	 */
	public boolean isUncheckedConversion(int dst, int src) {
		if (isParameterized(src)) {
			if (isClass(dst)) {
				if (isRaw(dst)) {
					return true;
				} else if (!isCompatibleArgs(dst, src)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The first argument is the boxed candidate and the second the primitive code; only codes 1 to
	 * 8 can match, and a failure to load a box type gives false.
	 */
	public boolean matchesBasic(int dst, int src) {
		try {
			switch (src) {
				case 1:
					return dst == getBoxedIntType();
				case 2:
					return dst == getBoxedByteType();
				case 3:
					return dst == getBoxedFloatType();
				case 4:
					return dst == getBoxedShortType();
				case 5:
					return dst == getBoxedDoubleType();
				case 6:
					return dst == getBoxedLongType();
				case 7:
					return dst == getBoxedBooleanType();
				case 8:
					return dst == getBoxedCharType();
			}
		} catch (LoadException err) {
		}
		return false;
	}

	/**
	 * Boxes codes 1 to 8 and returns every other id unchanged; if loading the box type fails, the
	 * original code is returned.
	 */
	public int resolvePrimitive(int src) {
		try {
			switch (src) {
				case 1:
					src = getBoxedIntType();
					break;
				case 2:
					src = getBoxedByteType();
					break;
				case 3:
					src = getBoxedFloatType();
					break;
				case 4:
					src = getBoxedShortType();
					break;
				case 5:
					src = getBoxedDoubleType();
					break;
				case 6:
					src = getBoxedLongType();
					break;
				case 7:
					src = getBoxedBooleanType();
					break;
				case 8:
					src = getBoxedCharType();
					break;
			}
		} catch (LoadException err) {
		}
		return src;
	}

	/**
	 * A primitive code is a subtype of Object and of its own box only; every non-primitive gives
	 * false.
	 */
	public boolean isPrimitiveSubtype(int src, int dst) {
		if (isPrimitive(src)) {
			try {
				if (dst == getObjectType()) {
					return true;
				}
				switch (src) {
					case 1:
						return dst == getBoxedIntType();
					case 2:
						return dst == getBoxedByteType();
					case 3:
						return dst == getBoxedFloatType();
					case 4:
						return dst == getBoxedShortType();
					case 5:
						return dst == getBoxedDoubleType();
					case 6:
						return dst == getBoxedLongType();
					case 7:
						return dst == getBoxedBooleanType();
					case 8:
						return dst == getBoxedCharType();
				}
			} catch (LoadException err) {
			}
		}
		return false;
	}

	/**
	 * Plain subtyping, widened under permissive to primitive-to-box and primitive-to-Object pairs.
	 */
	public boolean isSameOrCompatible(int a, int b) {
		if (isSubtype(a, b)) {
			return true;
		} else if (permissive && isPrimitiveSubtype(a, b)) {
			return true;
		}
		return false;
	}

	/**
	 * Gathers the supertypes of superBase and first accepts direct membership of subBase.
	 * Otherwise the first parameterized supertype with the same raw type decides alone. Its
	 * arguments are compared pairwise: a 0 flag on both sides needs identical ids, flags 2 or 3
	 * compare in one subtype direction, and flag 4 in the other. An argument whose check throws is
	 * skipped.
	 */
	public boolean isCompatibleArgs(int superBase, int subBase) {
		IntHashSet parents;
		if (isClass(superBase)) {
			parents = getClassSupertypes(superBase);
		} else {
			parents = getParameterizedSupertypes(superBase);
		}

		if (parents.contains(subBase)) {
			return true;
		}

		parents.iterator.reset();
		while (parents.iterator.hasNext()) {
			int baseId = parents.iterator.nextKey();
			if (isParameterized(baseId) && isParameterized(subBase)) {
				if (getRawType(baseId) == getRawType(subBase)) {
					int baseFlags[] = getArgumentFlags(baseId);
					int flags[] = getArgumentFlags(subBase);
					int baseTypes[] = getTypeArguments(baseId);
					int types[] = getTypeArguments(subBase);
					// The loop length comes from subBase's flags, and baseFlags is indexed by the
					// same position.
					for (int a = 0; a < flags.length; a++) {
						try {
							switch (baseFlags[a]) {
								case 0: {
									switch (flags[a]) {
										case 0: {
											if (baseTypes[a] == types[a]) {
												break;
											}
											return false;
										}
										case 2:
										case 3: {
											if (isSubtype(baseTypes[a], types[a])) {
												break;
											}
											return false;
										}
										case 4: {
											if (isSubtype(types[a], baseTypes[a])) {
												break;
											}
											return false;
										}
									}
									break;
								}
								case 2:
								case 3: {
									switch (flags[a]) {
										case 0:
										case 4: {
											return false;
										}
										case 2:
										case 3: {
											if (isSubtype(baseTypes[a], types[a])) {
												break;
											}
											return false;
										}
									}
									break;
								}
								// Base flag 4 against sub flag 2 or 3 ends the whole comparison
								// right away, true only if the sub argument is Object.
								case 4: {
									switch (flags[a]) {
										case 0: {
											return false;
										}
										case 2:
										case 3: {
											return types[a] == getObjectType();
										}
										case 4: {
											if (isSubtype(types[a], baseTypes[a])) {
												break;
											}
											return false;
										}
									}
									break;
								}
							}
						} catch (LoadException err) {
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Memoized front end to computeSubtype. The pair is recorded only after the computation
	 * returns, so a recursive query for the same pair during computation is computed again rather
	 * than read from the cache. A true result also goes into resultCache.
	 */
	public boolean isSubtype(int start, int end) {
		if (end == start) {
			return true;
		} else if (checkedPairs.contains(start, end)) {
			return resultCache.contains(start, end);
		}

		boolean result = computeSubtype(start, end);
		checkedPairs.add(start, end);
		if (result) {
			resultCache.add(start, end);
		}
		return result;
	}

	private boolean computeSubtype(int start, int end) {
		try {
			if (end == start) {
				return true;
			}

			// primitive type codes and the null type
			switch (start) {
				// Widening table: 1 reaches 3, 5 and 6; 2 reaches 1, 3, 4, 5 and 6; 3 reaches 5; 4
				// and 8 reach 1, 3, 5 and 6; 6 reaches 3 and 5; and 5, 7 and 9 reach nothing else.
				// For example isSubtype(2,6) is true and isSubtype(6,1) is false.
				case 1: {
					switch (end) {
						case 3:
						case 5:
						case 6: {
							return true;
						}
						default: {
							return false;
						}
					}
				}
				case 2: {
					switch (end) {
						case 1:
						case 3:
						case 4:
						case 5:
						case 6: {
							return true;
						}
						default: {
							return false;
						}
					}
				}
				case 3: {
					return end == 5;
				}
				case 4:
				case 8: {
					switch (end) {
						case 1:
						case 3:
						case 5:
						case 6: {
							return true;
						}
						default: {
							return false;
						}
					}
				}
				case 5:
				case 7:
				case 9: {
					return false;
				}
				case 6: {
					switch (end) {
						case 3:
						case 5: {
							return true;
						}
						default: {
							return false;
						}
					}
				}
				case 10: {
					return isReference(end);
				}
			}

			// Every remaining start, including type variables, intersections and local types, is a
			// subtype of Object.
			if (end == getObjectType()) {
				return true;
			}

			// An array is a subtype of Cloneable, Serializable or another array. Both component
			// types must be references, and the two array kinds decide whether the components must
			// be equal or related in one direction. A source kind 4 matches a target kind 2 or 5
			// only when the target component is Object.
			if (isArray(start)) {
				if (end == getCloneableType()) {
					return true;
				}
				if (end == getSerializableType()) {
					return true;
				}
				if (!isArray(end))
					return false;

				int base1 = getComponentType(start);
				int base2 = getComponentType(end);
				int kind1 = getArrayKind(start);
				int kind2 = getArrayKind(end);
				if (!isReference(base1))
					return false;
				if (!isReference(base2))
					return false;

				switch (kind1) {
					case 0:
					case 5: {
						switch (kind2) {
							case 0: {
								return base1 == base2;
							}
							case 2:
							case 5: {
								return isSubtype(base1, base2);
							}
							case 4: {
								return isSubtype(base2, base1);
							}
						}
						return false;
					}
					case 2: {
						switch (kind2) {
							case 0:
							case 4:
								return false;
							case 2:
							case 5: {
								return isSubtype(base1, base2);
							}
						}
						return false;
					}
					case 4: {
						switch (kind2) {
							case 0: {
								return false;
							}
							case 2:
							case 5: {
								return base2 == getObjectType();
							}
							case 4: {
								return isSubtype(base2, base1);
							}
						}
						return false;
					}
				}

				return false;
			} else if (isClass(start)) {
				if (isClass(end)) {
					if (extendsType(start, end))
						return true;
				} else if (isParameterized(end)) {
					if (start == getRawType(end))
						return true;
					if (isCompatibleArgs(start, end))
						return true;
					if (isCompatibleArgs(start, getRawType(end)))
						return true;
					if (isRaw(start)) {
						if (extendsType(start, getRawType(end)))
							return true;
					}
				} else if (isTypeVariable(end)) {
					return true;
				}
			} else if (isParameterized(start)) {
				// A parameterized type reaches a class through its raw type's supertypes. It
				// reaches another parameterized type by argument compatibility or by variable
				// unification through its supertypes, and any type variable unconditionally.
				if (isClass(end)) {
					int base = getRawType(start);
					if (base == end)
						return true;

					IntHashSet classParents = getAllSupertypes(base);
					if (classParents.contains(end))
						return true;
				} else if (isParameterized(end)) {
					if (isCompatibleArgs(start, end))
						return true;
					else {
						boolean result = isSubtypeViaSupers(start, end);
						return result;
					}
				} else if (isTypeVariable(end)) {
					return true;
				}
			} else if (isIntersection(start)) {
				// An intersection is a subtype when any one of its bounds is; a load failure stops
				// the search with false.
				try {
					int countA = getIntersectionSize(start);
					for (int a = 0; a < countA; a++) {
						if (isSubtype(getIntersectionBound(start, a), end)) {
							return true;
						}
					}
				} catch (LoadException err) {
				}
			} else if (isLocalType(start)) {
				// A local type is a subtype when any one of its declared bounds is.
				try {
					int countN = getLocalTypeBoundCount(start);
					for (int a = 0; a < countN; a++) {
						if (isSubtype(getLocalTypeBound(start, a), end)) {
							return true;
						}
					}
				} catch (LoadException err) {
				}
			} else if (isTypeVariable(start)) {
				// A type variable start is treated as a subtype of any reference.
				return isReference(end);
			}
		} catch (LoadException err) {
		}
		return false;
	}

	/**
	 * True when every overridden method passes isMoreSpecific against this one; a method that
	 * overrides nothing is minimal.
	 */
	public boolean isMinimal(int start) {
		IntHashSet similar = getOverriddenMethods(start);
		similar.iterator.reset();
		while (similar.iterator.hasNext()) {
			int otherId = similar.iterator.nextKey();
			if (!isMoreSpecific(start, otherId)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Compares the flags of the overridden method end with those of start. A final end always
	 * fails, and so does a static mismatch. A public end needs a public start, and a private end
	 * accepts anything. A protected end needs a public or protected start. For an end with none of
	 * these flags, only a private start fails, so a protected end with a package-access start
	 * gives false.
	 */
	public boolean isMoreSpecific(int start, int end) {
		int kind1 = getMethodFlags(end);
		int kind2 = getMethodFlags(start);
		if (AccessFlags.isFinal(kind1)) {
			return false;
		} else if (AccessFlags.isStatic(kind1) != AccessFlags.isStatic(kind2)) {
			return false;
		} else if (AccessFlags.isPublic(kind1)) {
			if (AccessFlags.isPublic(kind2))
				return true;
			else
				return false;
		} else if (AccessFlags.isPrivate(kind1)) {
			return true;
		} else if (AccessFlags.isProtected(kind1)) {
			if (AccessFlags.isPublic(kind2))
				return true;
			else if (AccessFlags.isProtected(kind2))
				return true;
			return false;
		} else if (AccessFlags.isPrivate(kind2)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * True when each overridden method's throws clause covers this method's, as decided by
	 * isCoveredBy.
	 */
	public boolean isUnambiguous(int id) {
		int methodMainId = getMethodOwner(id);
		IntHashSet similar = getOverriddenMethods(id);
		similar.iterator.reset();
		while (similar.iterator.hasNext()) {
			int otherId = similar.iterator.nextKey();
			if (!isCoveredBy(methodMainId, id, otherId)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Each declared exception of methodId that isNotObject accepts must equal or be a subtype of
	 * some exception of otherId, read in the owner's type context; strict mode adds
	 * isCompatibleUnder as a last test. Exceptions under the runtime exception or error types are
	 * never checked, and a LoadException ends the check with true.
	 */
	public boolean isCoveredBy(int methodMainId, int methodId, int otherId) {
		try {
			int index = getTypeContext(methodMainId);
			int notCount = getExceptionCount(methodId);
			int countX = getExceptionCount(otherId);
			for (int a = 0; a < notCount; a++) {
				boolean isFound = false;
				int type = getExceptionType(methodId, a);
				if (isNotObject(type)) {
					for (int x = 0; x < countX; x++) {
						if (type == getExceptionTypeIn(otherId, x, index)) {
							isFound = true;
							break;
						}
					}
					if (!isFound) {
						for (int x = 0; x < countX; x++) {
							if (isSubtype(type, getExceptionTypeIn(otherId, x, index))) {
								isFound = true;
								break;
							}
						}
						if (!isFound) {
							if (strict) {
								isFound = false;
								for (int x = 0; x < countX; x++) {
									if (isCompatibleUnder(methodId, otherId, type, getExceptionTypeIn(otherId, x, index))) {
										isFound = true;
										break;
									}
								}
								if (!isFound) {
									return false;
								}
							} else {
								return false;
							}
						}
					}
				}
			}
		} catch (LoadException err) {
		}
		return true;
	}

	/**
	 * True when every overridden method has a return type acceptable per sameTypeAt.
	 */
	public boolean isSafeOverride(int methodId) {
		int otherId;
		int methodMainId = getMethodOwner(methodId);

		IntHashSet similar = getOverriddenMethods(methodId);
		similar.iterator.reset();
		while (similar.iterator.hasNext()) {
			otherId = similar.iterator.nextKey();
			if (!sameTypeAt(methodMainId, methodId, otherId)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Non-strict mode accepts only identical declared return types. Strict mode also accepts
	 * return types that, read in the owner's type context, pass isCompatibleUnder or are a
	 * reference subtype. A LoadException gives true.
	 */
	public boolean sameTypeAt(int methodMainId, int methodId, int otherId) {
		try {
			int index = getTypeContext(methodMainId);

			if (strict) {
				if (getReturnType(otherId) == getReturnType(methodId)) {
					return true;
				}
				int type1 = getReturnTypeIn(methodId, index);
				int type2 = getReturnTypeIn(otherId, index);
				if (isCompatibleUnder(methodId, otherId, type1, type2)) {
					return true;
				} else if (isReference(type1) && isSubtype(type1, type2)) {
					return true;
				}
				return false;
			} else {
				if (getReturnType(otherId) == getReturnType(methodId)) {
					return true;
				}
				return false;
			}
		} catch (LoadException err) {
		}
		return true;
	}

	/**
	 * True for generic classes or methods and for any declared supertype, return type, parameter,
	 * thrown type or field type that isPlainType rejects. Constructors skip the return type check,
	 * and load failures give false.
	 */
	public boolean hasNonTrivialBound(int id) {
		try {
			if (isClass(id)) {
				if (getTypeParameterCount(id) > 0) {
					return true;
				}
				int count = getDeclaredSupertypeCount(id);
				for (int a = 0; a < count; a++) {
					if (!isPlainType(getDeclaredSupertype(id, a))) {
						return true;
					}
				}
				return false;
			} else if (isMethod(id)) {
				if (getMethodTypeParameterCount(id) > 0) {
					return true;
				}
				if (!isConstructor(id) && !isPlainType(getReturnType(id))) {
					return true;
				}
				int args = getParameterCount(id);
				for (int a = 0; a < args; a++) {
					if (!isPlainType(getParameterType(id, a))) {
						return true;
					}
				}
				int types = getExceptionCount(id);
				for (int a = 0; a < types; a++) {
					if (!isPlainType(getExceptionType(id, a))) {
						return true;
					}
				}
				return false;
			} else if (isField(id)) {
				return !isPlainType(getFieldType(id));
			}
		} catch (LoadException err) {
		}
		return false;
	}

	/**
	 * Static methods, methods owned by interfaces and methods overriding nothing give null instead
	 * of a set.
	 */
	public IntHashSet computeMinimalSet(int id) {
		if (isStaticMethod(id)) {
			return null;
		} else if (isInterface(getMethodOwner(id))) {
			return null;
		}

		IntHashSet children = getOverriddenMethods(id);
		if (children.size() == 0) {
			return null;
		}

		// For each overridden method, it is skipped if a pending method already overrides it. If
		// it overrides a pending method, it takes that method's place and is not examined further.
		// Otherwise it is added when its return type or any parameter type writes a different
		// signature, and interface-owned methods are followed recursively.
		pending.clear();
		children.iterator.reset();
		while (children.iterator.hasNext()) {
			int subId = children.iterator.nextKey();
			if (pending.size() > 0) {
				boolean found = true;
				IntCursor iter = pending.iterator();
				iter.reset();
				while (iter.hasNext()) {
					int otherId = iter.nextKey();
					IntHashSet other = getOverriddenMethods(otherId);
					if (other.contains(subId)) {
						found = false;
						break;
					} else {
						other = getOverriddenMethods(subId);
						if (other.contains(otherId)) {
							pending.remove(otherId);
							pending.add(subId);
							found = false;
							break;
						}
					}
				}
				if (!found) {
					continue;
				}
			}
			try {
				if (!sameString(getReturnType(id), getReturnType(subId)))
					pending.add(subId);
				int args = getParameterCount(id);
				for (int a = 0; a < args; a++) {
					if (!sameString(getParameterType(id, a), getParameterType(subId, a)))
						pending.add(subId);
				}
				// Only overridden methods owned by interfaces are expanded further, and they add
				// to the same pending set.
				boolean hasKids = isInInterface(subId);
				if (hasKids) {
					collectRecursive(subId);
				}
			} catch (LoadException exc) {
			}
		}

		return pending;
	}

	/**
	 * Applies computeMinimalSet's pruning and signature test to the methods that id overrides. The
	 * parameter count comes from id, and each parameter is compared with the overriding method's.
	 */
	private void collectRecursive(int id) {
		int methodId;
		IntCursor iter;

		IntHashSet children = getOverriddenMethods(id);
		children.iterator.reset();
		while (children.iterator.hasNext()) {
			methodId = children.iterator.nextKey();

			if (pending.size() > 0) {
				boolean found = true;
				iter = pending.iterator();
				iter.reset();
				while (iter.hasNext()) {
					int otherId = iter.nextKey();
					if (getOverriddenMethods(otherId).contains(methodId)) {
						found = false;
						break;
					} else {
						IntHashSet other = getOverriddenMethods(methodId);
						if (other.contains(otherId)) {
							pending.remove(otherId);
							pending.add(methodId);
							found = false;
							break;
						}
					}
				}
				if (!found) {
					continue;
				}
			}

			try {
				if (!sameString(getReturnType(methodId), getReturnType(id)))
					pending.add(methodId);
				int args = getParameterCount(id);
				for (int a = 0; a < args; a++) {
					if (!sameString(getParameterType(id, a), getParameterType(methodId, a)))
						pending.add(methodId);
				}
				boolean hasKids = isInInterface(methodId);
				if (hasKids) {
					collectRecursive(methodId);
				}
			} catch (LoadException exc) {
			}
		}
	}

	private boolean isInInterface(int methodId) {
		return isInterface(getMethodOwner(methodId));
	}

	/**
	 * Equal ids match at once; otherwise both signatures are written into char buffers and
	 * compared by length and then character by character. A LoadException counts as a match.
	 */
	private boolean sameString(int id1, int id2) {
		if (id1 == id2) {
			return true;
		}
		int len1, len2;
		// Buffers start at 10 chars and grow as 2n+1, so 10, 21, 43 and so on, until
		// writeSignature returns a length.
		char chars1[] = new char[10];
		char chars2[] = new char[10];
		try {
			// a result of -1 means the buffer was too small
			while ((len1 = writeSignature(id1, chars1, 0, true)) == -1) {
				chars1 = new char[chars1.length * 2 + 1];
			}
			while ((len2 = writeSignature(id2, chars2, 0, true)) == -1) {
				chars2 = new char[chars2.length * 2 + 1];
			}
			if (len1 != len2) {
				return false;
			}
			for (int a = 0; a < len1; a++) {
				if (chars1[a] != chars2[a]) {
					return false;
				}
			}
			return true;
		} catch (LoadException err) {
		}
		return true;
	}

	/**
	 * True unless the type is a subtype of the runtime exception type or the error type; failing
	 * to load either of those gives false.
	 */
	public boolean isNotObject(int typeId) {
		try {
			if (isSubtype(typeId, getRuntimeExceptionType())) {
				return false;
			}
			if (isSubtype(typeId, getErrorType())) {
				return false;
			}
		} catch (LoadException err) {
			return false;
		}
		return true;
	}

	/**
	 * When parameter counts differ, the answer is true only if otherId is varargs and methodId is
	 * not. With equal counts, methodId's owner must be a subtype of otherId's owner. Each
	 * parameter pair, read in altMainId's context, must then pass isSameOrCompatible, but a
	 * primitive paired with a reference returns true at once. Load failures give false.
	 */
	public boolean matchesParams(int methodId, int otherId, int altMainId) {
		if (getParameterCount(methodId) != getParameterCount(otherId)) {
			if (isVarargs(otherId) && !isVarargs(methodId)) {
				return true;
			}
			return false;
		} else if (!isSubtype(getMethodOwner(methodId), getMethodOwner(otherId))) {
			return false;
		}

		try {
			int countA = getParameterCount(methodId);
			for (int a = 0; a < countA; a++) {
				int type1 = getParameterTypeIn(methodId, altMainId, a);
				int type2 = getParameterTypeIn(otherId, altMainId, a);

				if (isPrimitive(type1) && isReference(type2)) {
					return true;
				}
				if (!isSameOrCompatible(type1, type2)) {
					return false;
				}
			}
			return true;
		} catch (LoadException err) {
		}
		return false;
	}

	/**
	 * Tries to unify baseId with the target, then each of its parameterized supertypes in turn,
	 * each time from an empty binding map.
	 */
	private boolean isSubtypeViaSupers(int baseId, int targetId) {
		assumptions.clear();

		if (unifyInto(baseId, targetId)) {
			return true;
		} else if (isParameterized(baseId)) {
			IntHashSet infer = getParameterizedSupertypes(baseId);
			infer.iterator.reset();
			while (infer.iterator.hasNext()) {
				int id = infer.iterator.nextKey();
				assumptions.clear();
				if (unifyInto(id, targetId)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * A type variable unifies with itself. On first sight it is bound to the other side, and later
	 * occurrences must map to that same id. With both argument flags 0, a base with arguments K
	 * and K against a target with arguments A and B binds K to A, then fails on B. Arrays unify by
	 * component, and parameterized types need equal raw types and compatible arguments.
	 */
	private boolean unifyInto(int baseId, int inferId) {
		if (isTypeVariable(baseId)) {
			if (baseId == inferId) {
				return true;
			} else if (assumptions.containsKey(baseId)) {
				if (assumptions.get(baseId) == inferId) {
					return true;
				}
				return false;
			} else {
				assumptions.put(baseId, inferId);
				return true;
			}
		} else if (isArray(baseId) && isArray(inferId)) {
			return unifyInto(getComponentType(baseId), getComponentType(inferId));
		} else if (isParameterized(baseId) && isParameterized(inferId)) {
			if (getRawType(baseId) != getRawType(inferId)) {
				return false;
			}

			int baseFlags[] = getArgumentFlags(baseId);
			int flags[] = getArgumentFlags(inferId);
			int baseTypes[] = getTypeArguments(baseId);
			int types[] = getTypeArguments(inferId);
			// The flag rules mirror isCompatibleArgs, but each check unifies instead of testing
			// subtyping. The target-side flag 4 swaps the operands so the target argument's
			// variables get bound, and an argument whose check throws is skipped.
			for (int a = 0; a < flags.length; a++) {
				try {
					switch (baseFlags[a]) {
						case 0: {
							switch (flags[a]) {
								case 0: {
									if (!unifyInto(baseTypes[a], types[a])) {
										return false;
									}
									break;
								}
								case 2:
								case 3: {
									if (!unifyInto(baseTypes[a], types[a])) {
										return false;
									}
									break;
								}
								case 4: {
									if (!unifyInto(types[a], baseTypes[a])) {
										return false;
									}
									break;
								}
							}
							break;
						}
						case 2:
						case 3: {
							switch (flags[a]) {
								case 0:
								case 4:
									return false;
								case 2:
								case 3: {
									if (!unifyInto(baseTypes[a], types[a])) {
										return false;
									}
									break;
								}
							}
							break;
						}
						case 4: {
							switch (flags[a]) {
								case 0:
									return false;
								case 2:
								case 3:
									return types[a] == getObjectType();
								case 4: {
									if (!unifyInto(types[a], baseTypes[a])) {
										return false;
									}
									break;
								}
							}
							break;
						}
					}
				} catch (LoadException err) {
				}
			}

			return true;
		}
		return false;
	}
}
