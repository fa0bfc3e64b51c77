import java.io.IOException;
import java.util.HashMap;

/**
 * The type registry of the Java model: one id space for packages, classes, fields, methods, type
 * variables, parameterized and array types. Ids 1 to 9 are the primitive types (1 int, 2 byte,
 * 3 float, 4 short, 5 double, 6 long, 7 boolean, 8 char, 9 void) and 10 the null type. Packages,
 * fields, methods and type variables are the TypeSignature records that register here; classes
 * are read from the syntax trees of their files (source files and class-file stubs alike) when
 * first named: their members on first use, the types of their declarations one step later.
 * Array types carry a kind: 5 is the Java array, 0, 2 and 4 the exact, covariant and
 * contravariant forms that inference builds. Type arguments carry flags: 0 exact, 2 "? extends",
 * 3 "?", 4 "? super".
 */
public abstract class ConstantPool {
  static final int PACKAGE = 1, CLASS = 2, FIELD = 3, METHOD = 4, CLASS_VAR = 5, METHOD_VAR = 6,
      PARAMETERIZED = 7, ARRAY = 8;
  private static final int[] NONE = new int[0];
  private static final String[] PRIMITIVES = {"", "int", "byte", "float", "short", "double", "long",
    "boolean", "char", "void", "null"};
  private static final String SIGNATURE_LETTERS = " IBFSDJZCV";

  /** A class, interface, enum or annotation type declared in a file. */
  static class ClassEntry {
    String binaryName;
    int file = -1, index, nameId = -1, outer = -1, method = -1, pkg, flags;
    boolean local, gone;
    int state;
    int[] typeParams = NONE, supers;
    IntIntMultiMap fields, methods, nested;
    IntHashSet methodSet, allSupers, supertypeSet;
  }

  /** A type with arguments: its class (possibly itself parameterized as an outer), args and flags. */
  static class ParameterizedEntry {
    int raw;
    int[] args, flags;
  }

  static class ArrayEntry {
    int component, kind;
  }

  private final boolean strict, permissive;
  private final PageCache trees;
  private final StringTable strings;
  private final BuildTask files;
  private final GraphClosure roots;
  private final IntLongHashMap dependencies = new IntLongHashMap();

  private int[] kinds = new int[4096];
  private Object[] entries = new Object[4096];
  private int count = 11;
  private final HashMap classesByName = new HashMap();
  private final HashMap packagesByPath = new HashMap();
  private final HashMap derived = new HashMap();
  private final IntObjectMap classesOfFile = new IntObjectMap();
  private final IntObjectMap overridden = new IntObjectMap();
  private int rootPackage;
  private int objectType = -1, stringType = -1;
  private final int initName;

  public ConstantPool(boolean strict, boolean permissive, PageCache trees, StringTable strings,
                      BuildTask files, GraphClosure roots) {
    this.strict = strict;
    this.permissive = permissive;
    this.trees = trees;
    this.strings = strings;
    this.files = files;
    this.roots = roots;
    initName = strings.intern("<init>");
    rootPackage = new ClassTypeSignature(this, NONE, -1).getIndex();
    packagesByPath.put("", Integer.valueOf(rootPackage));
  }

  /**
   * Reads a registry that write saved: its class names and packages. Members and types are read
   * again from the files when first asked for.
   */
  public ConstantPool(boolean strict, boolean permissive, PageCache trees, StringTable strings,
                      BuildTask files, GraphClosure roots, InflatingFileInput in) throws IOException {
    this(strict, permissive, trees, strings, files, roots);
    for (int n = in.readInt(); n > 0; n--) {
      int[] path = new int[in.readInt()];
      for (int i = 0; i < path.length; i++) path[i] = strings.intern(in.readUTF());
      getPackage(path);
    }
    for (int n = in.readInt(); n > 0; n--) classId(in.readUTF());
  }

  /** Saves the names of the known packages and classes, in id order. */
  public void write(DeflatingDataWriter out) throws IOException {
    int packages = 0, classes = 0;
    for (int id = 11; id < count; id++) {
      if (kinds[id] == PACKAGE && id != rootPackage) packages++;
      if (kinds[id] == CLASS && !((ClassEntry)entries[id]).local) classes++;
    }
    out.writeInt(packages);
    for (int id = 11; id < count; id++) {
      if (kinds[id] != PACKAGE || id == rootPackage) continue;
      int[] path = ((ClassTypeSignature)entries[id]).getNameIndices();
      out.writeInt(path.length);
      for (int i = 0; i < path.length; i++) out.writeUTF(strings.getString(path[i]));
    }
    out.writeInt(classes);
    for (int id = 11; id < count; id++)
      if (kinds[id] == CLASS && !((ClassEntry)entries[id]).local) out.writeUTF(((ClassEntry)entries[id]).binaryName);
  }

  /** Forgets the derived answers: supertype sets and overriding; the declarations stay. */
  public void reset() {
    overridden.clear();
    for (int id = 11; id < count; id++) {
      if (kinds[id] == CLASS) {
        ((ClassEntry)entries[id]).allSupers = null;
        ((ClassEntry)entries[id]).supertypeSet = null;
      }
    }
  }

  /**
   * The file changed: its classes are read again when next asked for, and their old members are
   * no longer valid.
   */
  public void invalidate(int file) {
    int[] classes = (int[])classesOfFile.get(file);
    classesOfFile.remove(file);
    if (classes != null)
      for (int i = 0; i < classes.length; i++) ((ClassEntry)entries[classes[i]]).gone = true;
    for (int id = 11; id < count; id++)
      if (kinds[id] == PACKAGE) ((ClassTypeSignature)entries[id]).reset();
    reset();
  }

  // -------------------------------------------------------------------------------------------
  // The records' access to the registry

  public static StringTable names(ConstantPool pool) {
    return pool.strings;
  }

  public static BuildTask tree(ConstantPool pool) {
    return pool.files;
  }

  public static GraphClosure indexLists(ConstantPool pool) {
    return pool.roots;
  }

  /** The files and folders whose content the registry read, with their content hash. */
  public static IntLongHashMap hashMap(ConstantPool pool) {
    return pool.dependencies;
  }

  /** Reads the members of a class. */
  public static void resolve(ConstantPool pool, int id) {
    if (pool.isClass(id)) pool.loadMembers(id);
    else if (pool.isMethod(id)) resolve(pool, pool.getMethodOwner(id));
  }

  /** Reads the types of a class's declarations, or of a method's. */
  public static void resolveSignature(ConstantPool pool, int id) {
    if (pool.isClass(id)) pool.loadSignature(id);
    else if (pool.isMethod(id)) pool.loadSignature(pool.getMethodOwner(id));
  }

  public static int register(ConstantPool pool, TypeSignature entry) {
    int kind = entry instanceof ClassTypeSignature ? PACKAGE : entry instanceof FieldEntry ? FIELD
        : entry instanceof MethodSignature ? METHOD : CLASS_VAR;
    return pool.add(kind, entry);
  }

  private int add(int kind, Object entry) {
    if (count == kinds.length) {
      int[] k = new int[count * 2];
      System.arraycopy(kinds, 0, k, 0, count);
      kinds = k;
      Object[] e = new Object[count * 2];
      System.arraycopy(entries, 0, e, 0, count);
      entries = e;
    }
    kinds[count] = kind;
    entries[count] = entry;
    return count++;
  }

  private int kind(int id) {
    return id > 10 && id < count ? kinds[id] : 0;
  }

  // -------------------------------------------------------------------------------------------
  // Kinds of ids

  public boolean isClass(int id) {
    return kind(id) == CLASS;
  }

  public boolean isField(int id) {
    return kind(id) == FIELD;
  }

  public boolean isMethod(int id) {
    return kind(id) == METHOD;
  }

  public boolean isPackage(int id) {
    return kind(id) == PACKAGE;
  }

  public boolean isParameterized(int id) {
    return kind(id) == PARAMETERIZED;
  }

  public boolean isArray(int id) {
    return kind(id) == ARRAY;
  }

  /** A type variable of a class. */
  public boolean isIntersection(int id) {
    return kind(id) == CLASS_VAR;
  }

  /** A type variable of a method. */
  public boolean isLocalType(int id) {
    return kind(id) == METHOD_VAR;
  }

  public boolean isTypeVariable(int id) {
    return kind(id) == CLASS_VAR || kind(id) == METHOD_VAR;
  }

  /** The primitive types and void. */
  public boolean isPrimitive(int id) {
    return id >= 1 && id <= 9;
  }

  /** Types whose values are references: classes, arrays, parameterized types, type variables. */
  public boolean isReference(int id) {
    int k = kind(id);
    return k == CLASS || k == PARAMETERIZED || k == ARRAY || k == CLASS_VAR || k == METHOD_VAR;
  }

  /** A type a value can have: a primitive other than void, the null type or a reference type. */
  public boolean isValid(int id) {
    return id >= 1 && id <= 8 || id == 10 || isReference(id);
  }

  /** A type that still holds type variables. */
  public boolean isOpen(int id) {
    if (isTypeVariable(id)) return true;
    if (isArray(id)) return isOpen(getComponentType(id));
    if (isParameterized(id)) {
      int[] args = getTypeArguments(id);
      for (int i = 0; i < args.length; i++) if (isOpen(args[i])) return true;
    }
    return false;
  }

  /** A generic class named without arguments. */
  public boolean isRaw(int id) {
    return isClass(id) && getTypeParameterCount(id) > 0;
  }

  /** A type without arguments or variables anywhere in it. */
  public boolean isPlainType(int id) {
    if (isArray(id)) return isPlainType(getComponentType(id));
    return !isParameterized(id) && !isTypeVariable(id);
  }

  public boolean isConstructor(int id) {
    return isMethod(id) && method(id).isConstructor();
  }

  // -------------------------------------------------------------------------------------------
  // Well-known types

  /** A class by its binary name, such as java.util.Map$Entry; -1 when no root holds it. */
  public int findClass(String binaryName) {
    Integer id = (Integer)classesByName.get(binaryName);
    if (id != null && !entry(id.intValue()).gone && entry(id.intValue()).file != -1) return id.intValue();
    int dot = binaryName.lastIndexOf('.');
    String pkg = dot == -1 ? "" : binaryName.substring(0, dot);
    String name = binaryName.substring(dot + 1);
    int dollar = name.indexOf('$');
    int top = findInPackage(getPackage(pkg), strings.intern(dollar == -1 ? name : name.substring(0, dollar)));
    while (top != -1 && dollar != -1) {
      int next = name.indexOf('$', dollar + 1);
      top = findMemberType(top, strings.intern(next == -1 ? name.substring(dollar + 1) : name.substring(dollar + 1, next)));
      dollar = next;
    }
    return top;
  }

  private int wellKnown(String name) throws LoadException {
    int id = findClass(name);
    if (id == -1) throw new LoadException();
    return id;
  }

  /** java.lang.Object, also the bound of a type variable declared without one. */
  public int getObjectType() throws LoadException {
    if (object() == -1) throw new LoadException();
    return objectType;
  }

  /** java.lang.Object, or -1 when no root holds it. */
  int object() {
    if (objectType == -1 || entry(objectType).gone) objectType = findClass("java.lang.Object");
    return objectType;
  }

  public int getStringType() throws LoadException {
    if (stringType == -1 || entry(stringType).gone) stringType = findClass("java.lang.String");
    if (stringType == -1) throw new LoadException();
    return stringType;
  }

  public int getCloneableType() throws LoadException {
    return wellKnown("java.lang.Cloneable");
  }

  public int getSerializableType() throws LoadException {
    return wellKnown("java.io.Serializable");
  }

  public int getRuntimeExceptionType() throws LoadException {
    return wellKnown("java.lang.RuntimeException");
  }

  /** java.lang.Error. */
  public int getErrorType() throws LoadException {
    return wellKnown("java.lang.Error");
  }

  public int getBoxedIntType() throws LoadException {
    return wellKnown("java.lang.Integer");
  }

  public int getBoxedByteType() throws LoadException {
    return wellKnown("java.lang.Byte");
  }

  public int getBoxedFloatType() throws LoadException {
    return wellKnown("java.lang.Float");
  }

  public int getBoxedShortType() throws LoadException {
    return wellKnown("java.lang.Short");
  }

  public int getBoxedDoubleType() throws LoadException {
    return wellKnown("java.lang.Double");
  }

  public int getBoxedLongType() throws LoadException {
    return wellKnown("java.lang.Long");
  }

  public int getBoxedBooleanType() throws LoadException {
    return wellKnown("java.lang.Boolean");
  }

  public int getBoxedCharType() throws LoadException {
    return wellKnown("java.lang.Character");
  }

  /** The primitive type of a boxed type, or 0. */
  public int unboxedType(int type) {
    String name = isClass(type) ? entry(type).binaryName : "";
    for (int p = 1; p <= 8; p++)
      if (name.equals(BOXES[p])) return p;
    return 0;
  }

  private static final String[] BOXES = {"", "java.lang.Integer", "java.lang.Byte", "java.lang.Float",
    "java.lang.Short", "java.lang.Double", "java.lang.Long", "java.lang.Boolean", "java.lang.Character"};

  /** The "no element" answer of the parent and package queries. */
  public int getNoElement() {
    return -1;
  }

  /** The unnamed package, root of the package tree. */
  public int getRootNode() {
    return rootPackage;
  }

  // -------------------------------------------------------------------------------------------
  // Packages and the classes of files

  /** A class's entry; one whose file changed is read again first. */
  private ClassEntry entry(int id) {
    ClassEntry e = (ClassEntry)entries[id];
    if (e.gone && e.file != -1 && !classesOfFile.containsKey(e.file)) {
      loadFile(e.file);
      e = (ClassEntry)entries[id];
    }
    return e;
  }

  private MethodSignature method(int id) {
    return (MethodSignature)entries[id];
  }

  private FieldEntry field(int id) {
    return (FieldEntry)entries[id];
  }

  private TypeVariableSignature variable(int id) {
    return (TypeVariableSignature)entries[id];
  }

  /** The package of a dotted name, "" being the unnamed one. */
  public int getPackage(String dotted) {
    if (dotted.length() == 0) return rootPackage;
    java.util.StringTokenizer parts = new java.util.StringTokenizer(dotted, ".");
    int[] path = new int[parts.countTokens()];
    for (int i = 0; i < path.length; i++) path[i] = strings.intern(parts.nextToken());
    return getPackage(path);
  }

  /** The package of a path of name ids, made when first named. */
  public int getPackage(int[] path) {
    StringBuffer key = new StringBuffer();
    for (int i = 0; i < path.length; i++) key.append(i > 0 ? "." : "").append(strings.getString(path[i]));
    Integer id = (Integer)packagesByPath.get(key.toString());
    if (id != null) return id.intValue();
    int parent = path.length == 1 ? rootPackage : getPackage(subPath(path, path.length - 1));
    int pkg = new ClassTypeSignature(this, path, parent).getIndex();
    packagesByPath.put(key.toString(), Integer.valueOf(pkg));
    return pkg;
  }

  private static int[] subPath(int[] path, int length) {
    int[] sub = new int[length];
    System.arraycopy(path, 0, sub, 0, length);
    return sub;
  }

  /** The package of a class, or the parent of a package; -1 for other ids. */
  public int getPackage(int id) {
    if (isClass(id)) return entry(id).pkg;
    if (isPackage(id)) return ((ClassTypeSignature)entries[id]).getFlags();
    return -1;
  }

  /** The class named nameId in the package, reading its file; -1 when there is none. */
  public int findInPackage(int pkg, int nameId) {
    ClassTypeSignature sig = (ClassTypeSignature)entries[pkg];
    try {
      int found = sig.getThrown(nameId);
      if (found != -1) return found;
    } catch (LoadException e) {
    }
    // A source file may declare more top-level classes, named otherwise than the file.
    IntIntMap byName = sig.getThrowsTypes();
    IntArrayList sources = new IntArrayList();
    byName.iterator.reset();
    while (byName.iterator.hasNext()) if (files.isJavaNode(byName.iterator.value())) sources.add(byName.iterator.value());
    for (int i = 0; i < sources.size(); i++) {
      int[] classes = loadFile(sources.get(i));
      for (int j = 0; j < classes.length; j++)
        if (entry(classes[j]).outer == -1 && entry(classes[j]).nameId == nameId) return classes[j];
    }
    return -1;
  }

  /** The subpackage named nameId that has a folder in some root, or -1. */
  public int findSubpackage(int pkg, int nameId) {
    try {
      return ((ClassTypeSignature)entries[pkg]).getTypeArg(nameId);
    } catch (LoadException e) {
      return -1;
    }
  }

  /** The subpackages present in the roots, by name. */
  public IntMap getChildNodes(int pkg) {
    return ((ClassTypeSignature)entries[pkg]).getTypeArgs();
  }

  /** The files of a package in the roots, by name. */
  public IntIntMap getPackageFiles(int pkg) {
    return ((ClassTypeSignature)entries[pkg]).getThrowsTypes();
  }

  /** True when some root has a folder or a file for the package. */
  public boolean packageExists(int pkg) {
    IntIntMap classes = getPackageFiles(pkg);
    classes.iterator.reset();
    IntMap packages = getChildNodes(pkg);
    packages.iterator.reset();
    return pkg == rootPackage || classes.iterator.hasNext() || packages.iterator.hasNext();
  }

  /** For getDescendants: the loaded classes of a package keyed by each of their direct supertypes. */
  public IntIntMap getNodeEntries(int pkg) {
    IntIntMap map = new IntIntMap();
    for (int id = 11; id < count; id++) {
      if (kinds[id] != CLASS || entry(id).gone || entry(id).file == -1 || entry(id).pkg != pkg) continue;
      try {
        for (int i = 0; i < getDeclaredSupertypeCount(id); i++) map.add(getErasure(getDeclaredSupertype(id, i)), id);
      } catch (LoadException e) {
      }
    }
    return map;
  }

  public int getEntryType(int entry) {
    return entry;
  }

  /** The main class of a file: the top-level type named like the file; -1 when it has none. */
  public int getElementOfType(int file) {
    int[] classes = loadFile(file);
    for (int i = 0; i < classes.length; i++)
      if (entry(classes[i]).outer == -1 && entry(classes[i]).nameId == files.getNameId(file)) return classes[i];
    return -1;
  }

  /** The package of a file: its folder's path below its root. */
  public int getTypeParent(int file) {
    int[] path = roots.pathTo(files.getParent(file));
    return path.length == 0 ? rootPackage : getPackage(path);
  }

  /** The files of a package's folders in every root, each with its name. */
  public IntIntMap getCollidedFiles(int pkg) {
    IntIntMap byName = getPackageFiles(pkg), files = new IntIntMap();
    byName.iterator.reset();
    while (byName.iterator.hasNext()) files.add(byName.iterator.value(), byName.iterator.key());
    return files;
  }

  /** The subpackages of a package that have folders, each with its name. */
  public IntMap getSubdirectories(int pkg) {
    IntMap byName = getChildNodes(pkg), packages = new IntMap();
    byName.iterator.reset();
    while (byName.iterator.hasNext()) packages.put(byName.iterator.value(), byName.iterator.key());
    return packages;
  }

  /** The classes a file declares and their fields and methods. */
  public IntHashSet getEdges(int file) {
    IntHashSet ids = new IntHashSet();
    int[] classes = loadFile(file);
    for (int i = 0; i < classes.length; i++) {
      ids.add(classes[i]);
      ids.addAllSet(getMethods(classes[i]));
      int[] fields = valuesOf(getFieldsByName(classes[i]), 0, true);
      for (int j = 0; j < fields.length; j++) ids.add(fields[j]);
    }
    return ids;
  }

  /** Every class a file declares, nested, local and anonymous ones included. */
  public int[] getClassesOfFile(int file) {
    return loadFile(file);
  }

  private int[] loadFile(int file) {
    int[] known = (int[])classesOfFile.get(file);
    if (known != null) return known;
    IntArrayList ids = new IntArrayList();
    BytecodeNavigator tree = trees.get(file);
    try {
      if (tree.getRoot() != -1) declareTypes(tree, tree.getRoot(), file, packageOf(tree), -1, -1, ids);
    } finally {
      trees.release(file);
    }
    known = new int[ids.size()];
    for (int i = 0; i < known.length; i++) known[i] = ids.get(i);
    classesOfFile.put(file, known);
    dependencies.put(file, files.getContentHash(file));
    return known;
  }

  private int packageOf(BytecodeNavigator tree) {
    int decl = tree.getChildCount(tree.getRoot()) > 0 ? tree.getChild(tree.getRoot(), 0) : -1;
    if (decl == -1 || tree.getOpcode(decl) != 224 || tree.getChildCount(decl) < 2) return rootPackage;
    IntArrayList path = new IntArrayList();
    for (int i = 1; i < tree.getChildCount(decl); i++)
      if (tree.getOpcode(tree.getChild(decl, i)) == 1) path.add(tree.getStringRef(tree.getChild(decl, i)));
    int[] ids = new int[path.size()];
    for (int i = 0; i < ids.length; i++) ids[i] = path.get(i);
    return ids.length == 0 ? rootPackage : getPackage(ids);
  }

  static boolean isTypeDeclaration(int kind) {
    switch (kind) {
      case 120: case 121: case 220: case 221: case 227: case 228: case 128: case 129: case 222: case 177:
        return true;
    }
    return false;
  }

  private void declareTypes(BytecodeNavigator tree, int node, int file, int pkg, int outer, int method,
                            IntArrayList ids) {
    int kind = tree.getOpcode(node);
    if (isTypeDeclaration(kind)) {
      boolean local = kind == 128 || kind == 129 || kind == 222 || kind == 177;
      int nameId = kind == 177 ? -1 : tree.getStringRef(tree.getChild(node, 2));
      String name;
      if (outer == -1) {
        String pkgName = getQualifiedName(pkg);
        name = (pkgName.length() > 0 ? pkgName + "." : "") + strings.getString(nameId);
      } else {
        name = entry(outer).binaryName + "$" + (local ? String.valueOf(tree.getOperand(node)) : "")
            + (nameId == -1 ? "" : strings.getString(nameId));
      }
      Integer known = (Integer)classesByName.get(name);
      int id;
      ClassEntry previous = known == null ? null : (ClassEntry)entries[known.intValue()];
      if (previous != null && (previous.gone || previous.file == -1 || previous.file == file)) {
        id = known.intValue();
      } else {
        id = add(CLASS, new ClassEntry());
        if (known == null) classesByName.put(name, Integer.valueOf(id));
      }
      ClassEntry e = new ClassEntry();
      entries[id] = e;
      e.binaryName = name;
      e.file = file;
      e.index = tree.getOperand(node);
      e.nameId = nameId;
      e.outer = outer;
      e.method = method;
      e.pkg = pkg;
      e.local = local;
      e.flags = kind == 177 ? 0 : tree.getAccessFlags(node);
      if (kind == 177 && tree.getOpcode(tree.getNext(node)) == 178) e.flags = 0;
      if (outer != -1 && !local && ((e.flags & 0x4200) != 0 || (entry(outer).flags & 0x200) != 0)) e.flags |= 8;
      ids.add(id);
      outer = id;
      method = -1;
    } else if (kind == 123 || kind == 124 || kind == 127 || kind == 194 && outer != -1) {
      method = tree.getOperand(node);
    }
    for (int i = 0; i < tree.getChildCount(node); i++) declareTypes(tree, tree.getChild(node, i), file, pkg, outer, method, ids);
  }

  /** The class declared at the declaration index of a file, or -1. */
  public int classAt(int file, int index) {
    int[] classes = loadFile(file);
    for (int i = 0; i < classes.length; i++)
      if (entry(classes[i]).index == index) return classes[i];
    return -1;
  }

  /** The id of a class named in a saved registry; its file is found when it is first named. */
  private int classId(String binaryName) {
    Integer known = (Integer)classesByName.get(binaryName);
    if (known != null) return known.intValue();
    ClassEntry e = new ClassEntry();
    e.binaryName = binaryName;
    int id = add(CLASS, e);
    classesByName.put(binaryName, Integer.valueOf(id));
    return id;
  }

  /** True while the class is declared in a file as the registry last read it. */
  public boolean isLoaded(int c) {
    return isClass(c) && !entry(c).gone && entry(c).file != -1;
  }

  // -------------------------------------------------------------------------------------------
  // Members

  private void loadMembers(int c) {
    ClassEntry e = entry(c);
    if (e.state >= 1 || e.file == -1 || e.gone) return;
    e.state = 1;
    e.fields = new IntIntMultiMap();
    e.methods = new IntIntMultiMap();
    e.nested = new IntIntMultiMap();
    e.methodSet = new IntHashSet();
    int[] classes = loadFile(e.file);
    for (int i = 0; i < classes.length; i++) {
      ClassEntry n = entry(classes[i]);
      if (n.outer == c && !n.local) e.nested.putUnique(n.nameId, classes[i]);
    }
    BytecodeNavigator tree = trees.get(e.file);
    try {
      int decl = tree.findOperand(e.index);
      boolean anonymous = tree.getOpcode(decl) == 177;
      boolean isInterface = (e.flags & 0x200) != 0;
      if (!anonymous) e.typeParams = declareVariables(tree, tree.getChild(decl, 3), c, CLASS_VAR);
      int body = tree.getChild(decl, anonymous ? 4 : 6);
      boolean hasConstructor = false;
      for (int i = 0; i < tree.getChildCount(body); i++) {
        int member = tree.getChild(body, i);
        switch (tree.getOpcode(member)) {
          case 126: {
            int flags = tree.getAccessFlags(member) | (isInterface ? 0x19 : 0);
            for (int j = 3; j < tree.getChildCount(member); j++) {
              int declarator = tree.getChild(member, j);
              if (tree.getOpcode(declarator) != 194) continue;
              declareField(c, flags, tree.getStringRef(tree.getChild(declarator, 0)), tree.getOperand(declarator),
                  tree.getChildCount(declarator) > 2);
            }
            break;
          }
          case 208:
            declareField(c, 0x4019, tree.getStringRef(tree.getChild(member, 0)), tree.getOperand(member), true);
            break;
          case 123:
            hasConstructor = true;
            declareMethod(tree, member, c, tree.getAccessFlags(member), true);
            break;
          case 124: {
            int flags = tree.getAccessFlags(member);
            if (isInterface && (flags & 8) == 0) flags |= 0x401;
            declareMethod(tree, member, c, flags, false);
            break;
          }
        }
      }
      if (!hasConstructor && !isInterface) {
        MethodSignature ctor = new MethodSignature(this, c, anonymous ? 0 : e.flags & 7);
        ctor.setSignatureInfo(c, anonymous ? 0 : e.flags & 7, 0, 0, true, 0, initName, true);
        ctor.setOffsets(-1, -1, -1, -1, -1, -1, -1);
        addMethod(e, ctor.getIndex(), initName);
      }
      if ((e.flags & 0x4000) != 0) {
        MethodSignature values = new MethodSignature(this, c, 9);
        values.setSignatureInfo(c, 9, 0, 0, true, 0, strings.intern("values"), false);
        values.setOffsets(-1, -1, -1, -1, -1, -1, -1);
        addMethod(e, values.getIndex(), strings.intern("values"));
        MethodSignature valueOf = new MethodSignature(this, c, 9);
        valueOf.setSignatureInfo(c, 9, 0, 1, true, 0, strings.intern("valueOf"), false);
        valueOf.setOffsets(-2, -1, -1, -2, -1, -1, -1);
        addMethod(e, valueOf.getIndex(), strings.intern("valueOf"));
      }
    } finally {
      trees.release(e.file);
    }
  }

  private void declareField(int c, int flags, int nameId, int index, boolean initialized) {
    FieldEntry f = new FieldEntry(this, c, flags);
    f.setAttributes(c, flags, nameId, initialized);
    f.setOffsets(index, -1, -1, -1, -1, -1, -1);
    entry(c).fields.putUnique(nameId, f.getIndex());
  }

  private void addMethod(ClassEntry e, int m, int nameId) {
    e.methods.putUnique(nameId, m);
    e.methodSet.add(m);
  }

  /** Registers the type variables of a TypeParameters node; their bounds come with the signature. */
  private int[] declareVariables(BytecodeNavigator tree, int parameters, int owner, int kind) {
    IntArrayList ids = new IntArrayList();
    for (int i = 0; i < tree.getChildCount(parameters); i++) {
      int p = tree.getChild(parameters, i);
      if (tree.getOpcode(p) != 209) continue;
      TypeVariableSignature v = new TypeVariableSignature(this, owner, -1);
      kinds[v.getIndex()] = kind;
      v.setIndices(ids.size(), -1, -1);
      v.setBounds(tree.getStringRef(tree.getChild(p, 0)), ids.size(), ids.size(), true);
      ids.add(v.getIndex());
    }
    int[] result = new int[ids.size()];
    for (int i = 0; i < result.length; i++) result[i] = ids.get(i);
    return result;
  }

  private static int countKind(BytecodeNavigator tree, int node, int kind) {
    int n = 0;
    for (int i = 0; i < tree.getChildCount(node); i++)
      if (tree.getOpcode(tree.getChild(node, i)) == kind) n++;
    return n;
  }

  private void declareMethod(BytecodeNavigator tree, int node, int c, int flags, boolean constructor) {
    int parameters = tree.getChild(node, constructor ? 3 : 5);
    int params = countKind(tree, parameters, 191);
    if (params > 0) {
      int last = tree.getChild(parameters, tree.getChildCount(parameters) - 2);
      if (countKind(tree, tree.getChild(last, 2), 108) > 0) flags |= 0x80;
    }
    int nameId = constructor ? initName : tree.getStringRef(tree.getChild(node, 4));
    MethodSignature m = new MethodSignature(this, c, flags);
    int[] variables = declareVariables(tree, tree.getChild(node, 1), m.getIndex(), METHOD_VAR);
    m.setSignatureInfo(c, flags, variables.length, params, false,
        countKind(tree, tree.getChild(node, constructor ? 4 : 7), 180), nameId, constructor);
    m.setOffsets(-1, -1, -1, tree.getOperand(node), -1, -1, -1);
    for (int i = 0; i < variables.length; i++) m.addTypeVar(i, variables[i]);
    addMethod(entry(c), m.getIndex(), nameId);
  }

  // -------------------------------------------------------------------------------------------
  // The types of declarations

  private void loadSignature(int c) {
    loadMembers(c);
    ClassEntry e = entry(c);
    if (e.state != 1) return;
    e.state = 2;
    BytecodeNavigator tree = trees.get(e.file);
    try {
      int decl = tree.findOperand(e.index);
      int kind = tree.getOpcode(decl);
      IntArrayList supers = new IntArrayList();
      if (kind == 177) {
        int scope = enclosingMethod(c);
        int type = typeOf(tree, tree.getChild(decl, 2), e.outer, scope);
        if (type != -1 && isInterface(type)) supers.add(object());
        if (type != -1) supers.add(type);
      } else {
        boundVariables(tree, tree.getChild(decl, 3), e.typeParams, c, -1);
        int extended = tree.getChild(decl, 4), implemented = tree.getChild(decl, 5);
        boolean isInterface = (e.flags & 0x200) != 0;
        if ((e.flags & 0x4000) != 0) {
          int base = findClass("java.lang.Enum");
          if (base != -1) supers.add(createParameterized(base, new int[] {c}, new int[] {0}));
        } else if (!isInterface && countKind(tree, extended, 180) == 0 && !e.binaryName.equals("java.lang.Object")) {
          supers.add(object());
        }
        addTypes(tree, extended, c, -1, supers);
        addTypes(tree, implemented, c, -1, supers);
      }
      e.supers = new int[supers.size()];
      for (int i = 0; i < e.supers.length; i++) e.supers[i] = supers.get(i);
      int[] declared = valuesOf(e.fields, 0, true);
      for (int i = 0; i < declared.length; i++) {
        FieldEntry f = field(declared[i]);
        int node = tree.findOperand(f.getSignatureRef());
        if (tree.getOpcode(node) == 208) {
          f.setConstantIndex(c);
        } else {
          int declaration = tree.getNext(node);
          int type = withDims(tree, typeOf(tree, tree.getChild(declaration, 1), c, -1), tree.getChild(declaration, 2));
          f.setConstantIndex(withDims(tree, type, tree.getChild(node, 1)));
        }
      }
      IntCursor methods = e.methodSet.iterator();
      methods.reset();
      while (methods.hasNext()) loadMethodSignature(tree, c, methods.next());
    } finally {
      trees.release(e.file);
    }
  }

  private void loadMethodSignature(BytecodeNavigator tree, int c, int id) {
    MethodSignature m = method(id);
    int index = m.getStartOffset();
    if (index < 0) {
      if (m.isConstructor()) m.setReturnIndex(9);
      else if (index == -1) m.setReturnIndex(createArray(c, 5));
      else {
        m.setParamType(findClass("java.lang.String"), 0);
        m.setReturnIndex(c);
      }
      return;
    }
    int node = tree.findOperand(index);
    boolean constructor = m.isConstructor();
    int[] variables = new int[m.getTypeVarCount()];
    for (int i = 0; i < variables.length; i++) variables[i] = m.getTypeVarBound(i);
    boundVariables(tree, tree.getChild(node, 1), variables, c, id);
    int parameters = tree.getChild(node, constructor ? 3 : 5);
    int p = 0;
    for (int i = 0; i < tree.getChildCount(parameters); i++) {
      int parameter = tree.getChild(parameters, i);
      if (tree.getOpcode(parameter) != 191) continue;
      int type = withDims(tree, typeOf(tree, tree.getChild(parameter, 1), c, id), tree.getChild(parameter, 2));
      m.setParamType(withDims(tree, type, tree.getChild(parameter, 4)), p++);
    }
    if (constructor) m.setReturnIndex(9);
    else {
      int type = withDims(tree, typeOf(tree, tree.getChild(node, 2), c, id), tree.getChild(node, 3));
      m.setReturnIndex(withDims(tree, type, tree.getChild(node, 6)));
    }
    int clause = tree.getChild(node, constructor ? 4 : 7), t = 0;
    for (int i = 0; i < tree.getChildCount(clause) && t < m.getThrowsCount(); i++)
      if (tree.getOpcode(tree.getChild(clause, i)) == 180) m.setThrowsType(typeOf(tree, tree.getChild(clause, i), c, id), t++);
  }

  private void boundVariables(BytecodeNavigator tree, int parameters, int[] variables, int c, int m) {
    int v = 0;
    for (int i = 0; i < tree.getChildCount(parameters) && v < variables.length; i++) {
      int p = tree.getChild(parameters, i);
      if (tree.getOpcode(p) != 209) continue;
      IntArrayList bounds = new IntArrayList();
      addTypes(tree, tree.getChild(p, 1), c, m, bounds);
      TypeVariableSignature variable = variable(variables[v++]);
      variable.reset();
      for (int b = 0; b < bounds.size(); b++) variable.addBound(bounds.get(b));
      if (bounds.size() == 0) variable.addBound(object());
    }
  }

  /** Adds the types among the children of a node, such as the names of an extends clause. */
  private void addTypes(BytecodeNavigator tree, int node, int c, int m, IntArrayList out) {
    for (int i = 0; i < tree.getChildCount(node); i++) {
      int t = tree.getChild(node, i);
      if (tree.getOpcode(t) != 180) continue;
      int type = typeOf(tree, t, c, m);
      if (type != -1) out.add(type);
    }
  }

  /** The method of a local or anonymous class's enclosing declaration, or -1. */
  public int enclosingMethod(int c) {
    ClassEntry e = entry(c);
    if (e.method == -1 || e.outer == -1) return -1;
    loadMembers(e.outer);
    IntHashSet methods = entry(e.outer).methodSet;
    if (methods == null) return -1;
    IntCursor cursor = methods.iterator();
    cursor.reset();
    while (cursor.hasNext()) {
      int m = cursor.next();
      if (method(m).getStartOffset() == e.method) return m;
    }
    return -1;
  }

  /** The type with one array level for each '[' or '...' among the dimension node's children. */
  public int withDims(BytecodeNavigator tree, int type, int dims) {
    if (type == -1) return -1;
    for (int i = 0; i < tree.getChildCount(dims); i++) {
      int k = tree.getOpcode(tree.getChild(dims, i));
      if (k == 10 || k == 108) type = createArray(type, 5);
    }
    return type;
  }

  /** The type id of a primitive keyword kind, or 0. */
  public static int primitiveOf(int keyword) {
    switch (keyword) {
      case 57: return 1;
      case 60: return 2;
      case 76: return 3;
      case 77: return 4;
      case 81: return 5;
      case 65: return 6;
      case 89: return 7;
      case 62: return 8;
      case 69: return 9;
    }
    return 0;
  }

  /**
   * The type a Type node names, seen from class c (and method m for its type variables); -1 when
   * a part cannot be found. Dimensions are not part of the node.
   */
  public int typeOf(BytecodeNavigator tree, int node, int c, int m) {
    int n = tree.getChildCount(node);
    if (n == 0) return object();
    int first = tree.getChild(node, 0);
    if (tree.getOpcode(first) != 1) return primitiveOf(tree.getOpcode(first));
    int type = -1, pkg = -1;
    for (int i = 0; i < n; i += 3) {
      int nameId = tree.getStringRef(tree.getChild(node, i));
      if (i == 0) {
        type = lookupType(tree, nameId, c, m);
        if (type == -1) pkg = findSubpackage(rootPackage, nameId);
      } else if (type != -1) {
        type = findMemberType(getErasure(type), nameId);
        if (type == -1) return -1;
      } else if (pkg != -1) {
        type = findInPackage(pkg, nameId);
        if (type == -1) pkg = findSubpackage(pkg, nameId);
      }
      if (type == -1 && pkg == -1) return -1;
      if (type != -1 && i + 1 < n && tree.getChildCount(tree.getChild(node, i + 1)) > 2)
        type = parameterize(tree, tree.getChild(node, i + 1), type, c, m);
    }
    return type;
  }

  /** The class with the arguments of a TypeArguments node; the class itself when they do not fit. */
  private int parameterize(BytecodeNavigator tree, int arguments, int raw, int c, int m) {
    IntArrayList args = new IntArrayList(), flags = new IntArrayList();
    for (int j = 1; j + 2 < tree.getChildCount(arguments); j += 4) {
      int wildcard = tree.getChild(arguments, j);
      int flag = 0;
      if (tree.getChildCount(wildcard) == 1) flag = 3;
      else if (tree.getChildCount(wildcard) == 2) flag = tree.getOpcode(tree.getChild(wildcard, 1)) == 78 ? 4 : 2;
      int arg = flag == 3 ? object()
          : withDims(tree, typeOf(tree, tree.getChild(arguments, j + 1), c, m), tree.getChild(arguments, j + 2));
      if (arg == -1) return raw;
      args.add(arg);
      flags.add(flag);
    }
    int base = getErasure(raw);
    if (args.size() != getTypeParameterCount(base)) return base;
    int[] a = new int[args.size()], f = new int[args.size()];
    for (int i = 0; i < a.length; i++) {
      a[i] = args.get(i);
      f[i] = flags.get(i);
    }
    return createParameterized(base, a, f);
  }

  /**
   * The type a simple name stands for where class c (and method m) can see it: their type
   * variables, member types of c and its enclosing classes, then the file's types, its single
   * imports, its package, its imports on demand and java.lang. -1 when none.
   */
  public int lookupType(BytecodeNavigator tree, int nameId, int c, int m) {
    int v = methodVariable(m, nameId);
    if (v != -1) return v;
    for (int o = c; o != -1 && isClass(o); o = entry(o).outer) {
      loadMembers(o);
      int[] vars = entry(o).typeParams;
      for (int i = 0; i < vars.length; i++)
        if (variable(vars[i]).getNameIndex() == nameId) return vars[i];
      int t = findMemberType(o, nameId);
      if (t != -1) return t;
      if (entry(o).nameId == nameId) return o;
      if (entry(o).local) {
        v = methodVariable(enclosingMethod(o), nameId);
        if (v != -1) return v;
      }
    }
    return lookupTopLevel(tree, nameId);
  }

  private int methodVariable(int m, int nameId) {
    if (!isMethod(m)) return -1;
    for (int i = 0; i < method(m).getTypeVarCount(); i++)
      if (variable(method(m).getTypeVarBound(i)).getNameIndex() == nameId) return method(m).getTypeVarBound(i);
    return -1;
  }

  private int lookupTopLevel(BytecodeNavigator tree, int nameId) {
    int file = tree.getDepth();
    int[] classes = loadFile(file);
    for (int i = 0; i < classes.length; i++)
      if (entry(classes[i]).outer == -1 && entry(classes[i]).nameId == nameId) return classes[i];
    int root = tree.getRoot();
    for (int i = 0; i < tree.getChildCount(root); i++) {
      int node = tree.getChild(root, i);
      if (tree.getOpcode(node) != 225) continue;
      int[] path = importPath(tree, node);
      if (path.length > 0 && path[path.length - 1] == nameId) {
        int t = qualifiedType(path, path.length);
        if (t != -1) return t;
      }
    }
    int t = findInPackage(packageOf(tree), nameId);
    if (t != -1) return t;
    for (int i = 0; i < tree.getChildCount(root); i++) {
      int node = tree.getChild(root, i);
      if (tree.getOpcode(node) != 226) continue;
      int[] path = importPath(tree, node);
      int outer = qualifiedType(path, path.length);
      t = outer != -1 ? findMemberType(outer, nameId) : findInPackage(getPackage(path), nameId);
      if (t != -1) return t;
    }
    return findInPackage(getPackage("java.lang"), nameId);
  }

  /** The names of an import, without the '*' of one on demand. */
  public static int[] importPath(BytecodeNavigator tree, int node) {
    IntArrayList path = new IntArrayList();
    for (int i = 1; i < tree.getChildCount(node); i++)
      if (tree.getOpcode(tree.getChild(node, i)) == 1) path.add(tree.getStringRef(tree.getChild(node, i)));
    int[] ids = new int[path.size()];
    for (int i = 0; i < ids.length; i++) ids[i] = path.get(i);
    return ids;
  }

  /** The class a fully qualified name of length names gives, member types included; or -1. */
  public int qualifiedType(int[] path, int length) {
    int type = -1;
    for (int i = 0; i < length; i++) {
      if (type != -1) type = findMemberType(type, path[i]);
      else type = findInPackage(i == 0 ? rootPackage : getPackage(subPath(path, i)), path[i]);
      if (type == -1 && i == length - 1) return -1;
    }
    return type;
  }

  /** A member type of the class or of one of its supertypes, or -1. */
  public int findMemberType(int c, int nameId) {
    return findMemberType(c, nameId, 0);
  }

  private int findMemberType(int c, int nameId, int depth) {
    if (!isClass(c) || depth > 40) return -1;
    loadMembers(c);
    ClassEntry e = entry(c);
    if (e.nested != null && e.nested.containsKey(nameId)) return e.nested.get(nameId);
    if (e.state == 1 && e.file != -1) loadSignature(c);
    int[] supers = e.supers;
    for (int i = 0; supers != null && i < supers.length; i++) {
      int t = findMemberType(getErasure(supers[i]), nameId, depth + 1);
      if (t != -1) return t;
    }
    return -1;
  }

  // -------------------------------------------------------------------------------------------
  // Type construction and structure

  /** The array of the component type with the kind; the same id for the same pair. */
  public int createArray(int component, int kind) {
    String key = "A" + component + ":" + kind;
    Integer known = (Integer)derived.get(key);
    if (known != null) return known.intValue();
    ArrayEntry a = new ArrayEntry();
    a.component = component;
    a.kind = kind;
    int id = add(ARRAY, a);
    derived.put(key, Integer.valueOf(id));
    return id;
  }

  /** The class with the type arguments and their flags; the same id for the same arguments. */
  public int createParameterized(int raw, int[] args, int[] flags) {
    StringBuffer key = new StringBuffer("P").append(raw);
    for (int i = 0; i < args.length; i++) key.append(i == 0 ? ":" : ",").append(args[i]).append('/').append(flags[i]);
    Integer known = (Integer)derived.get(key.toString());
    if (known != null) return known.intValue();
    ParameterizedEntry p = new ParameterizedEntry();
    p.raw = getErasure(raw);
    p.args = (int[])args.clone();
    p.flags = (int[])flags.clone();
    int id = add(PARAMETERIZED, p);
    derived.put(key.toString(), Integer.valueOf(id));
    return id;
  }

  public int getRawType(int type) {
    return isParameterized(type) ? ((ParameterizedEntry)entries[type]).raw : type;
  }

  public int[] getTypeArguments(int type) {
    return isParameterized(type) ? ((ParameterizedEntry)entries[type]).args : NONE;
  }

  public int[] getArgumentFlags(int type) {
    return isParameterized(type) ? ((ParameterizedEntry)entries[type]).flags : NONE;
  }

  public int getComponentType(int type) {
    return isArray(type) ? ((ArrayEntry)entries[type]).component : -1;
  }

  public int getArrayKind(int type) {
    return isArray(type) ? ((ArrayEntry)entries[type]).kind : -1;
  }

  /** The number of array levels. */
  public int getArrayDepth(int type) {
    int depth = 0;
    for (; isArray(type); type = getComponentType(type)) depth++;
    return depth;
  }

  /** The type under all array levels. */
  public int getElementType(int type) {
    while (isArray(type)) type = getComponentType(type);
    return type;
  }

  /** Classes erase to themselves, parameterized types to their class, variables to their bound's. */
  public int getErasure(int type) {
    switch (kind(type)) {
      case PARAMETERIZED:
        return getRawType(type);
      case ARRAY:
        return createArray(getErasure(getComponentType(type)), 5);
      case CLASS_VAR:
      case METHOD_VAR:
        return getErasure(getBound(type));
    }
    return type;
  }

  /**
   * One step of the erasure, as the completion's names climb it: a parameterized type's class, a
   * type variable's bound (Object for none); other types are their own. A bound that names no
   * class, with no Object either, throws.
   */
  public int getOuterId(int type) throws LoadException {
    switch (kind(type)) {
      case PARAMETERIZED:
        return getRawType(type);
      case CLASS_VAR:
      case METHOD_VAR:
        if (getBound(type) == -1) throw new LoadException();
        return getBound(type);
    }
    return type;
  }

  /** The class with unbounded wildcards for all its type parameters, C<?, ?>. */
  public int getDefaultParameterization(int c) {
    int n = getTypeParameterCount(c);
    if (n == 0) return c;
    int[] args = new int[n], flags = new int[n];
    for (int i = 0; i < n; i++) {
      args[i] = object();
      flags[i] = 3;
    }
    return createParameterized(c, args, flags);
  }

  /** The type of this inside the class: the class with its own type variables as arguments. */
  public int getTypeContext(int c) {
    if (!isClass(c) || getTypeParameterCount(c) == 0) return c;
    int[] args = (int[])entry(c).typeParams.clone();
    return createParameterized(c, args, new int[args.length]);
  }

  public int getTypeParameterCount(int c) {
    if (!isClass(c)) return 0;
    loadMembers(c);
    return entry(c).typeParams.length;
  }

  public int getTypeParameter(int c, int i) throws LoadException {
    if (getTypeParameterCount(c) <= i) throw new LoadException();
    return entry(c).typeParams[i];
  }

  // -------------------------------------------------------------------------------------------
  // Type variables

  /** The number of bounds of a type variable, at least one. */
  public int boundCount(int v) {
    return isTypeVariable(v) ? variable(v).getBoundCount() : 0;
  }

  public int boundAt(int v, int i) throws LoadException {
    if (!isTypeVariable(v)) throw new LoadException();
    int bound = variable(v).getBound(i);
    if (bound == -1) throw new LoadException();
    return bound;
  }

  /** The first bound of a type variable; Object when it cannot be read. */
  public int getBound(int v) {
    try {
      return boundAt(v, 0);
    } catch (LoadException e) {
      return object();
    }
  }

  /** Bound i of a type variable with the arguments of the context type put in. */
  public int getBound(int v, int context, int i) throws LoadException {
    return memberType(boundAt(v, i), variableClass(v), context, false);
  }

  /** A variable's bound, an array's component; other types are their own bound. */
  public int getUpperBound(int type) throws LoadException {
    if (isTypeVariable(type)) return boundAt(type, 0);
    return type;
  }

  /** The class or method that declares a type variable. */
  public int getTypeVariableOwner(int v) {
    return variable(v).getOwnerIndex();
  }

  private int variableClass(int v) {
    int owner = getTypeVariableOwner(v);
    return isMethod(owner) ? getMethodOwner(owner) : owner;
  }

  public int getIntersectionOwner(int v) {
    return getTypeVariableOwner(v);
  }

  public int getLocalTypeMethod(int v) {
    return getTypeVariableOwner(v);
  }

  public int getIntersectionSize(int v) {
    return boundCount(v);
  }

  public int getIntersectionBound(int v, int i) throws LoadException {
    return boundAt(v, i);
  }

  public int getLocalTypeBoundCount(int v) {
    return boundCount(v);
  }

  public int getLocalTypeBound(int v, int i) throws LoadException {
    return boundAt(v, i);
  }

  /** The type variables of a method, as a set. */
  public IntHashSet getTypeVariableSet(int m) {
    IntHashSet set = new IntHashSet();
    for (int i = 0; isMethod(m) && i < method(m).getTypeVarCount(); i++) set.add(method(m).getTypeVarBound(i));
    return set;
  }

  /**
   * True when t1 and t2 are the type variables at the same place of two generic methods, so the
   * one method's type stands for the other's.
   */
  public boolean isCompatibleUnder(int m1, int m2, int t1, int t2) {
    if (!isLocalType(t1) || !isLocalType(t2)) return false;
    if (getTypeVariableOwner(t1) != m1 || getTypeVariableOwner(t2) != m2) return false;
    return variable(t1).getTypeVarIndex() == variable(t2).getTypeVarIndex();
  }

  // -------------------------------------------------------------------------------------------
  // Supertypes

  public int getDeclaredSupertypeCount(int c) {
    if (!isClass(c)) return 0;
    loadSignature(c);
    int[] supers = entry(c).supers;
    return supers == null ? 0 : supers.length;
  }

  public int getDeclaredSupertype(int c, int i) throws LoadException {
    if (getDeclaredSupertypeCount(c) <= i) throw new LoadException();
    return entry(c).supers[i];
  }

  /** The direct supertypes of a type, with its arguments put in. */
  private int[] directSupertypes(int type) {
    if (isClass(type)) {
      loadSignature(type);
      int[] supers = entry(type).supers;
      if (supers == null) return NONE;
      if (supers.length == 0 && isInterface(type) && object() != -1) return new int[] {object()};
      return supers;
    }
    if (isParameterized(type)) {
      int[] supers = directSupertypes(getRawType(type));
      int[] result = new int[supers.length];
      for (int i = 0; i < supers.length; i++) result[i] = substituteIn(supers[i], type, false);
      return result;
    }
    if (isTypeVariable(type)) {
      int[] bounds = new int[boundCount(type)];
      for (int i = 0; i < bounds.length; i++) bounds[i] = getBound(type);
      for (int i = 0; i < bounds.length; i++) {
        try {
          bounds[i] = boundAt(type, i);
        } catch (LoadException e) {
        }
      }
      return bounds;
    }
    if (isArray(type)) {
      IntArrayList list = new IntArrayList();
      list.add(object());
      try {
        list.add(getCloneableType());
        list.add(getSerializableType());
      } catch (LoadException e) {
      }
      int[] result = new int[list.size()];
      for (int i = 0; i < result.length; i++) result[i] = list.get(i);
      return result;
    }
    return NONE;
  }

  /**
   * Every supertype of a class, as its declarations give it: the type variables of the class stay
   * in them. The class itself is not in the set.
   */
  public IntHashSet getClassSupertypes(int type) {
    if (isParameterized(type)) return getParameterizedSupertypes(type);
    if (!isClass(type)) return collectSupertypes(type);
    ClassEntry e = entry(type);
    if (e.supertypeSet == null) e.supertypeSet = collectSupertypes(type);
    return e.supertypeSet;
  }

  /** Every supertype of a parameterized type, with its arguments put in; itself not included. */
  public IntHashSet getParameterizedSupertypes(int type) {
    return collectSupertypes(type);
  }

  private IntHashSet collectSupertypes(int type) {
    IntHashSet result = new IntHashSet();
    IntArrayList work = new IntArrayList();
    work.add(type);
    for (int i = 0; i < work.size() && i < 500; i++) {
      int[] supers = directSupertypes(work.get(i));
      for (int j = 0; j < supers.length; j++) {
        if (supers[j] != -1 && !result.contains(supers[j]) && supers[j] != type) {
          result.add(supers[j]);
          work.add(supers[j]);
        }
      }
    }
    return result;
  }

  /** The type itself and all its supertypes, with arguments. */
  public IntHashSet getSupertypeInstances(int type) {
    IntHashSet result = new IntHashSet();
    result.add(type);
    result.addAllSet(getClassSupertypes(type));
    return result;
  }

  /** The erased supertypes of a type, the type's own erasure included. */
  public IntHashSet getAllSupertypes(int type) {
    int erased = getErasure(type);
    if (isClass(erased) && entry(erased).allSupers != null) return entry(erased).allSupers;
    IntHashSet result = new IntHashSet();
    result.add(erased);
    IntHashSet supers = getClassSupertypes(isTypeVariable(type) ? type : erased);
    IntCursor cursor = supers.iterator();
    cursor.reset();
    while (cursor.hasNext()) result.add(getErasure(cursor.next()));
    if (isClass(erased)) entry(erased).allSupers = result;
    return result;
  }

  /** True when sub is super or a subtype of it, comparing erasures. */
  public boolean extendsType(int sub, int supertype) {
    return getAllSupertypes(sub).contains(getErasure(supertype));
  }

  // -------------------------------------------------------------------------------------------
  // Substitution

  /**
   * Puts the arguments of the parameterized context in place of its class's type variables in
   * type. A raw context erases the type; a plain one leaves it. With result set, a "? super"
   * argument reads as Object.
   */
  public int substitute(int type, int context, boolean result) throws LoadException {
    return substituteIn(type, context, result);
  }

  private int substituteIn(int type, int context, boolean result) {
    if (isParameterized(context)) {
      ParameterizedEntry p = (ParameterizedEntry)entries[context];
      loadMembers(p.raw);
      return substituteWith(type, entry(p.raw).typeParams, p.args, p.flags, result, 0);
    }
    if (isRaw(context) && isOpen(type)) return getErasure(type);
    return type;
  }

  private int substituteWith(int type, int[] vars, int[] args, int[] flags, boolean result, int depth) {
    if (depth > 20) return type;
    if (isTypeVariable(type)) {
      for (int i = 0; i < vars.length && i < args.length; i++) {
        if (vars[i] != type) continue;
        if (flags[i] == 3 || flags[i] == 4 && result) return getErasure(getBound(type));
        return args[i];
      }
      return type;
    }
    if (isArray(type)) return createArray(substituteWith(getComponentType(type), vars, args, flags, result, depth + 1), getArrayKind(type));
    if (isParameterized(type)) {
      int[] a = (int[])getTypeArguments(type).clone(), f = (int[])getArgumentFlags(type).clone();
      boolean changed = false;
      for (int j = 0; j < a.length; j++) {
        int k = -1;
        for (int i = 0; i < vars.length && i < args.length; i++) if (vars[i] == a[j]) k = i;
        int n;
        if (k != -1 && f[j] == 0) {
          n = args[k];
          f[j] = flags[k];
        } else {
          n = substituteWith(a[j], vars, args, flags, result, depth + 1);
        }
        changed |= n != a[j];
        a[j] = n;
      }
      return changed ? createParameterized(getRawType(type), a, f) : type;
    }
    return type;
  }

  /** The supertype of context (context included) whose class is owner, or -1. */
  public int instanceOf(int context, int owner) {
    if (getErasure(context) == owner) return context;
    if (isArray(context) || isPrimitive(context)) return -1;
    IntHashSet supers = getClassSupertypes(context);
    IntCursor cursor = supers.iterator();
    cursor.reset();
    while (cursor.hasNext()) {
      int s = cursor.next();
      if (getErasure(s) == owner) return s;
    }
    return -1;
  }

  /** A member's declared type seen through a receiver of type context. */
  private int memberType(int type, int owner, int context, boolean result) {
    return memberType(type, owner, context, result, false);
  }

  /** A static member keeps its generic type when read through a raw type. */
  private int memberType(int type, int owner, int context, boolean result, boolean isStatic) {
    if (context == -1 || type == -1) return type;
    int instance = instanceOf(context, owner);
    if (instance == -1) return type;
    if (isRaw(instance)) return isOpen(type) && !isStatic ? getErasure(type) : type;
    return substituteIn(type, instance, result);
  }

  // -------------------------------------------------------------------------------------------
  // Methods and fields

  public int getMethodOwner(int m) {
    return isMethod(m) ? method(m).getDeclaringClass() : -1;
  }

  public int getFieldOwner(int f) {
    return isField(f) ? field(f).getDeclaringClass() : -1;
  }

  public int getMethodFlags(int m) {
    return isMethod(m) ? method(m).getAccessFlags() : 0;
  }

  public int getFieldFlags(int f) {
    return isField(f) ? field(f).getAccessFlags() : 0;
  }

  public boolean isStaticMethod(int m) {
    return AccessFlags.isStatic(getMethodFlags(m));
  }

  public boolean isVarargs(int m) {
    return AccessFlags.isVarargs(getMethodFlags(m));
  }

  public int getParameterCount(int m) {
    return isMethod(m) ? method(m).getParamCount() : 0;
  }

  public int getParameterType(int m, int i) throws LoadException {
    if (getParameterCount(m) <= i) throw new LoadException();
    return method(m).getParamType(i);
  }

  public int getReturnType(int m) throws LoadException {
    if (!isMethod(m)) throw new LoadException();
    return method(m).getReturnIndex();
  }

  public int getExceptionCount(int m) {
    return isMethod(m) ? method(m).getThrowsCount() : 0;
  }

  public int getExceptionType(int m, int i) throws LoadException {
    if (getExceptionCount(m) <= i) throw new LoadException();
    return method(m).getThrowsType(i);
  }

  public int getMethodTypeParameterCount(int m) {
    return isMethod(m) ? method(m).getTypeVarCount() : 0;
  }

  public int getMethodTypeParameter(int m, int i) throws LoadException {
    if (getMethodTypeParameterCount(m) <= i) throw new LoadException();
    return method(m).getTypeVarBound(i);
  }

  public int getFieldType(int f) throws LoadException {
    if (!isField(f)) throw new LoadException();
    return field(f).getConstantIndex();
  }

  /** The type of a field read through a receiver of type context. */
  public int getFieldTypeIn(int f, int context) throws LoadException {
    return memberType(getFieldType(f), getFieldOwner(f), context, true, AccessFlags.isStatic(getFieldFlags(f)));
  }

  public int getParameterTypeIn(int m, int context, int i) throws LoadException {
    return memberType(getParameterType(m, i), getMethodOwner(m), context, false, isStaticMethod(m));
  }

  public int getReturnTypeIn(int m, int context) throws LoadException {
    return memberType(getReturnType(m), getMethodOwner(m), context, true, isStaticMethod(m));
  }

  public int getExceptionTypeIn(int m, int i, int context) throws LoadException {
    return memberType(getExceptionType(m, i), getMethodOwner(m), context, true);
  }

  public abstract long parseIntLiteral(String text) throws LoadException;

  public abstract long parseCharLiteral(String text);

  /**
   * The value of a final field that an int or char literal initializes, negated or in parentheses
   * perhaps, as ConstantEvaluator carries values; null for other fields.
   */
  public long[] getFieldConstant(int f) {
    if (!isField(f) || !field(f).isActive()) return null;
    int file = getFieldFileId(f);
    BytecodeNavigator tree = trees.get(file);
    try {
      int node = tree.findOperand(getFieldIndex(f));
      if (node == -1 || tree.getOpcode(node) != 194 || tree.getChildCount(node) < 4) return null;
      int value = tree.getChild(node, 3);
      boolean negative = false;
      while (tree.getOpcode(value) == 168 || tree.getOpcode(value) == 170 && tree.getOpcode(tree.getChild(value, 0)) == 27) {
        if (tree.getOpcode(value) == 170) negative = !negative;
        value = tree.getChild(value, 1);
      }
      long v;
      if (tree.getOpcode(value) == 2) v = parseIntLiteral(tree.getStringValue(value));
      else if (tree.getOpcode(value) == 6) v = parseCharLiteral("'" + tree.getStringValue(value));
      else return null;
      return new long[] {negative ? (int)-v : v};
    } catch (LoadException e) {
      return null;
    } finally {
      trees.release(file);
    }
  }

  /** The name of a method's parameter as its declaration writes it. */
  public String getParameterName(int m, int i) {
    int index = isMethod(m) ? method(m).getStartOffset() : -1;
    if (index < 0) return "p" + i;
    int file = getClassFileId(getMethodOwner(m));
    BytecodeNavigator tree = trees.get(file);
    try {
      int node = tree.findOperand(index);
      int parameters = tree.getChild(node, isConstructor(m) ? 3 : 5);
      for (int j = 0, p = 0; j < tree.getChildCount(parameters); j++) {
        int parameter = tree.getChild(parameters, j);
        if (tree.getOpcode(parameter) == 191 && p++ == i) return tree.getStringConstant(tree.getChild(parameter, 3));
      }
      return "p" + i;
    } finally {
      trees.release(file);
    }
  }

  /** The member types of a class by name; empty for other ids. */
  public IntIntMultiMap getNestedTypes(int c) {
    if (!isClass(c)) return new IntIntMultiMap();
    loadMembers(c);
    return entry(c).nested != null ? entry(c).nested : new IntIntMultiMap();
  }

  public IntIntMultiMap getFieldsByName(int c) {
    if (!isClass(c)) return new IntIntMultiMap();
    loadMembers(c);
    return entry(c).fields != null ? entry(c).fields : new IntIntMultiMap();
  }

  public IntIntMultiMap getMethodsByName(int c) {
    if (!isClass(c)) return new IntIntMultiMap();
    loadMembers(c);
    return entry(c).methods != null ? entry(c).methods : new IntIntMultiMap();
  }

  public IntHashSet getMethods(int c) {
    if (!isClass(c)) return new IntHashSet();
    loadMembers(c);
    return entry(c).methodSet != null ? entry(c).methodSet : new IntHashSet();
  }

  /** The methods of the class and of all its supertypes, by name. */
  public IntIntMultiMap getInheritedMethodsByName(int c) {
    IntIntMultiMap all = new IntIntMultiMap();
    IntHashSet supers = getAllSupertypes(c);
    IntCursor cursor = supers.iterator();
    cursor.reset();
    while (cursor.hasNext()) all.putAll(getMethodsByName(cursor.next()));
    return all;
  }

  /** The field named nameId of the class, inherited ones included, nearest first; -1 if none. */
  public int findField(int c, int nameId) {
    return findField(c, nameId, 0);
  }

  private int findField(int c, int nameId, int depth) {
    if (!isClass(c) || depth > 40) return -1;
    IntIntMultiMap fields = getFieldsByName(c);
    if (fields.containsKey(nameId)) return fields.get(nameId);
    int[] supers = directSupertypes(c);
    for (int i = 0; i < supers.length; i++) {
      int f = findField(getErasure(supers[i]), nameId, depth + 1);
      if (f != -1) return f;
    }
    return -1;
  }

  /**
   * The methods named nameId that a value of the type has: its class's and the inherited ones that
   * they do not override. Constructors are found by the name of the class's constructors.
   */
  public IntArrayList findMethods(int type, int nameId) {
    IntArrayList found = new IntArrayList();
    int c = getErasure(type);
    if (isArray(c) || isTypeVariable(type)) c = isTypeVariable(type) ? getErasure(getBound(type)) : object();
    IntArrayList order = new IntArrayList();
    IntHashSet seen = new IntHashSet();
    order.add(c);
    seen.add(c);
    for (int i = 0; i < order.size() && i < 500; i++) {
      int[] supers = directSupertypes(order.get(i));
      for (int j = 0; j < supers.length; j++) {
        int s = getErasure(supers[j]);
        if (s != -1 && !seen.contains(s)) {
          seen.add(s);
          order.add(s);
        }
      }
    }
    for (int i = 0; i < order.size(); i++) {
      int[] methods = valuesOf(getMethodsByName(order.get(i)), nameId, false);
      for (int k = 0; k < methods.length; k++) {
        int m = methods[k];
        if (i > 0 && isConstructor(m)) continue;
        boolean hidden = false;
        for (int j = 0; j < found.size() && !hidden; j++) hidden = sameParameters(found.get(j), m);
        if (!hidden) found.add(m);
      }
    }
    return found;
  }

  /** True when both methods take the same erased parameter types. */
  public boolean sameParameters(int a, int b) {
    if (getParameterCount(a) != getParameterCount(b)) return false;
    try {
      for (int i = 0; i < getParameterCount(a); i++)
        if (getErasure(getParameterType(a, i)) != getErasure(getParameterType(b, i))) return false;
    } catch (LoadException e) {
      return false;
    }
    return true;
  }

  /** The methods of supertypes that the method overrides. */
  public IntHashSet getOverriddenMethods(int m) {
    IntHashSet known = (IntHashSet)overridden.get(m);
    if (known != null) return known;
    IntHashSet result = new IntHashSet();
    overridden.put(m, result);
    if (!isMethod(m) || isConstructor(m) || isStaticMethod(m) || AccessFlags.isPrivate(getMethodFlags(m))) return result;
    int owner = getMethodOwner(m);
    int context = getTypeContext(owner);
    IntHashSet supers = getAllSupertypes(owner);
    IntCursor cursor = supers.iterator();
    cursor.reset();
    while (cursor.hasNext()) {
      int s = cursor.next();
      if (s == owner) continue;
      int[] methods = valuesOf(getMethodsByName(s), method(m).getNameIndex(), false);
      for (int k = 0; k < methods.length; k++) {
        int o = methods[k];
        if (isStaticMethod(o) || AccessFlags.isPrivate(getMethodFlags(o)) || isConstructor(o)) continue;
        if (getParameterCount(o) != getParameterCount(m)) continue;
        boolean same = true;
        try {
          for (int i = 0; i < getParameterCount(m) && same; i++)
            same = getErasure(getParameterTypeIn(o, context, i)) == getErasure(getParameterType(m, i));
        } catch (LoadException e) {
          same = false;
        }
        if (same) {
          result.add(o);
          method(o).addReturnType(m);
        }
      }
    }
    return result;
  }

  public boolean hasSuperMethod(int m) {
    return getOverriddenMethods(m).size() > 0;
  }

  /** The overridden method of the nearest superclass, else of an interface. */
  public int getSuperMethod(int m) throws LoadException {
    IntHashSet supers = getOverriddenMethods(m);
    if (supers.size() == 0) throw new LoadException();
    int found = -1;
    IntCursor cursor = supers.iterator();
    cursor.reset();
    while (cursor.hasNext()) {
      int o = cursor.next();
      if (found == -1 || isInterface(getMethodOwner(found)) && !isInterface(getMethodOwner(o))
          || extendsType(getMethodOwner(o), getMethodOwner(found))) found = o;
    }
    return found;
  }

  /** Finds, for the methods overridden by the class's subclasses that are read, their overriders. */
  public void ensureLoaded(int c) {
    for (int id = 11; id < count; id++) {
      if (kinds[id] != CLASS || !isLoaded(id) || entry(id).state < 1 || !extendsType(id, c)) continue;
      IntCursor cursor = getMethods(id).iterator();
      cursor.reset();
      while (cursor.hasNext()) getOverriddenMethods(cursor.next());
    }
  }

  /** The id itself while its class is still the one read from its file; -1 after a change. */
  public int resolvedRef(int id) {
    int owner = isMethod(id) ? getMethodOwner(id) : isField(id) ? getFieldOwner(id) : id;
    if (!isClass(owner) || !isLoaded(owner)) return -1;
    if (id == owner) return id;
    return (isMethod(id) ? getMethods(owner).contains(id) : getFieldsByName(owner).containsEntry(field(id).getNameIndex(), id)) ? id : -1;
  }

  /** True for what is not declared in a source file of the project. */
  public boolean isSkipped(int id) {
    if (id == -1) return true;
    int owner = isMethod(id) ? getMethodOwner(id) : isField(id) ? getFieldOwner(id) : id;
    return !isLoaded(owner) || !files.isJavaNode(entry(owner).file);
  }

  /** An argument list that no method can take: one holding void or an unknown type. */
  public boolean hasConflict(int m, int context, int[] args, int offset, int count) {
    for (int i = 0; i < count; i++)
      if (args[offset + i] == 9 || args[offset + i] <= 0) return true;
    return false;
  }

  /** The values of one key of a multimap, or all values; read without its shared cursor. */
  static int[] valuesOf(IntIntMultiMap map, int key, boolean all) {
    int[] keys = IntIntMultiMap.getKeys(map), values = IntIntMultiMap.getValues(map);
    int stored = key == 0 ? Integer.MAX_VALUE : key;
    IntArrayList out = new IntArrayList();
    for (int i = 0; i < keys.length; i++)
      if (keys[i] != 0 && keys[i] != Integer.MIN_VALUE && (all || keys[i] == stored)) out.add(values[i]);
    int[] result = new int[out.size()];
    for (int i = 0; i < result.length; i++) result[i] = out.get(i);
    return result;
  }

  // -------------------------------------------------------------------------------------------
  // Classes

  public int getClassFlags(int c) {
    return isClass(c) ? entry(c).flags : 0;
  }

  public boolean isInterface(int c) {
    return (getClassFlags(c) & 0x200) != 0;
  }

  public boolean isEnum(int c) {
    return (getClassFlags(c) & 0x4000) != 0;
  }

  public boolean isFinal(int c) {
    return isClass(c) && AccessFlags.isFinal(entry(c).flags);
  }

  public boolean isAbstract(int c) {
    return isClass(c) && AccessFlags.isAbstract(entry(c).flags);
  }

  /** A local or anonymous class. */
  public boolean isLocalClass(int c) {
    return isClass(c) && entry(c).local;
  }

  /** The class that encloses a nested, local or anonymous class; -1 for a top-level one. */
  public int getOuterType(int c) {
    return isClass(c) ? entry(c).outer : -1;
  }

  public boolean hasOuterType(int c) {
    return getOuterType(c) != -1;
  }

  public boolean isTopLevel(int c) {
    return isClass(c) && entry(c).outer == -1;
  }

  /** The outermost class around a class, a member or a type variable. */
  public int getGroupId(int id) {
    if (isMethod(id)) id = getMethodOwner(id);
    else if (isField(id)) id = getFieldOwner(id);
    else if (isTypeVariable(id)) id = variableClass(id);
    while (hasOuterType(id)) id = getOuterType(id);
    return id;
  }

  /** The name id of a class, member, type variable or package. */
  public int getNameIndex(int id) {
    switch (kind(id)) {
      case CLASS: return entry(id).nameId;
      case FIELD: return field(id).getNameIndex();
      case METHOD: return isConstructor(id) ? entry(getMethodOwner(id)).nameId : method(id).getNameIndex();
      case CLASS_VAR:
      case METHOD_VAR: return variable(id).getNameIndex();
      case PACKAGE: {
        int[] path = ((ClassTypeSignature)entries[id]).getNameIndices();
        return path.length == 0 ? -1 : path[path.length - 1];
      }
      case PARAMETERIZED: return getNameIndex(getRawType(id));
    }
    return -1;
  }

  /** The name by itself: the class, member, variable or last package name; "int" for int. */
  public String getSimpleName(int id) {
    if (id >= 1 && id <= 10) return PRIMITIVES[id];
    if (isArray(id)) return getSimpleName(getComponentType(id)) + "[]";
    int name = getNameIndex(id);
    return name == -1 ? "" : strings.getString(name);
  }

  /** The full name: packages and enclosing classes before classes, arguments after them. */
  public String getQualifiedName(int id) {
    return typeName(id, true);
  }

  /** The name as code writes it where the classes are imported: Map.Entry<String, T>, int[]. */
  public String getDisplayName(int id) {
    return typeName(id, false);
  }

  private String typeName(int id, boolean qualified) {
    switch (kind(id)) {
      case PACKAGE: {
        int[] path = ((ClassTypeSignature)entries[id]).getNameIndices();
        StringBuffer name = new StringBuffer();
        for (int i = 0; i < path.length; i++) name.append(i > 0 ? "." : "").append(strings.getString(path[i]));
        return name.toString();
      }
      case CLASS: {
        ClassEntry e = entry(id);
        if (e.local) return e.nameId == -1 ? "<anonymous>" : strings.getString(e.nameId);
        String outer = e.outer != -1 ? typeName(e.outer, qualified) + "." : "";
        if (e.outer == -1 && qualified) {
          String pkg = getQualifiedName(e.pkg);
          outer = pkg.length() > 0 ? pkg + "." : "";
        }
        return outer + strings.getString(e.nameId);
      }
      case PARAMETERIZED: {
        StringBuffer name = new StringBuffer(typeName(getRawType(id), qualified)).append('<');
        int[] args = getTypeArguments(id), flags = getArgumentFlags(id);
        for (int i = 0; i < args.length; i++) {
          name.append(i > 0 ? ", " : "");
          if (flags[i] == 3) name.append('?');
          else name.append(flags[i] == 2 ? "? extends " : flags[i] == 4 ? "? super " : "").append(typeName(args[i], qualified));
        }
        return name.append('>').toString();
      }
      case ARRAY:
        return typeName(getComponentType(id), qualified) + "[]";
      case FIELD:
        return qualified ? typeName(getFieldOwner(id), true) + "." + getSimpleName(id) : getSimpleName(id);
      case METHOD:
        return qualified ? typeName(getMethodOwner(id), true) + "." + getSimpleName(id) : getSimpleName(id);
    }
    return getSimpleName(id);
  }

  // -------------------------------------------------------------------------------------------
  // Where declarations are

  public int getClassFileId(int c) {
    return isClass(c) ? entry(c).file : -1;
  }

  public int getClassIndex(int c) {
    return isClass(c) ? entry(c).index : -1;
  }

  public int getFieldFileId(int f) {
    return getClassFileId(getFieldOwner(f));
  }

  public int getFieldIndex(int f) {
    return isField(f) ? field(f).getSignatureRef() : -1;
  }

  public int getMethodFileId(int m) {
    return getClassFileId(getMethodOwner(m));
  }

  public int getMethodIndex(int m) {
    return isMethod(m) ? method(m).getStartOffset() : -1;
  }

  public int getIntersectionFileId(int v) {
    return getClassFileId(variableClass(v));
  }

  public int getIntersectionIndex(int v) {
    return getClassIndex(getTypeVariableOwner(v));
  }

  public int getLocalTypeFileId(int v) {
    return getMethodFileId(getTypeVariableOwner(v));
  }

  public int getLocalTypeIndex(int v) {
    return getMethodIndex(getTypeVariableOwner(v));
  }

  private int declarationFile(int id) {
    if (isClass(id)) return getClassFileId(id);
    if (isField(id)) return getFieldFileId(id);
    if (isMethod(id)) return getMethodFileId(id);
    if (isTypeVariable(id)) return getClassFileId(variableClass(id));
    return -1;
  }

  /** The node that names a declaration in its file's tree, or -1. */
  private int nameNode(BytecodeNavigator tree, int id) {
    if (isClass(id) || isField(id) || isMethod(id)) {
      int index = isClass(id) ? getClassIndex(id) : isField(id) ? getFieldIndex(id) : getMethodIndex(id);
      if (index < 0 && isMethod(id)) return nameNode(tree, getMethodOwner(id));
      int decl = tree.findOperand(index);
      if (decl == -1) return -1;
      if (tree.getOpcode(decl) == 177) return tree.getChild(decl, 2);
      return tree.getNameItem(decl);
    }
    if (isTypeVariable(id)) {
      int owner = getTypeVariableOwner(id);
      int decl = tree.findOperand(isClass(owner) ? getClassIndex(owner) : getMethodIndex(owner));
      if (decl == -1) return -1;
      int parameters = tree.getChild(decl, isClass(owner) ? 3 : 1);
      for (int i = 0, n = 0; i < tree.getChildCount(parameters); i++) {
        int p = tree.getChild(parameters, i);
        if (tree.getOpcode(p) == 209 && n++ == variable(id).getTypeVarIndex()) return tree.getChild(p, 0);
      }
    }
    return -1;
  }

  private static final int START_LINE = 0, START_COLUMN = 1, END_LINE = 2, END_COLUMN = 3;

  private int position(int id, int which) {
    int file = declarationFile(id);
    if (file == -1) return -1;
    BytecodeNavigator tree = trees.get(file);
    try {
      int node = nameNode(tree, id);
      if (node == -1) return -1;
      switch (which) {
        case START_LINE: return tree.getStartLine(node);
        case START_COLUMN: return tree.getStartColumn(node);
        case END_LINE: return tree.getEndLine(node);
        default: return tree.getEndColumn(node);
      }
    } finally {
      trees.release(file);
    }
  }

  /** The line of a declaration's name, lines counting from 1; -1 when it has no place. */
  public int getStartLine(int id) {
    return position(id, START_LINE);
  }

  public int getStartColumn(int id) {
    return position(id, START_COLUMN);
  }

  public int getEndLine(int id) {
    return position(id, END_LINE);
  }

  public int getEndColumn(int id) {
    return position(id, END_COLUMN);
  }

  /** The column where the declaration's name starts. */
  public int getNameOffset(int id) {
    return position(id, START_COLUMN);
  }

  /** The doc comment before a declaration, as written; empty when there is none. */
  public String getDocComment(int id) {
    int file = declarationFile(id);
    if (file == -1 || isTypeVariable(id)) return "";
    BytecodeNavigator tree = trees.get(file);
    try {
      int index = isClass(id) ? getClassIndex(id) : isField(id) ? getFieldIndex(id) : getMethodIndex(id);
      int decl = index < 0 ? -1 : tree.findOperand(index);
      if (decl == -1) return "";
      int entry = tree.findMatchingInvokeChild(decl);
      return entry == -1 ? "" : tree.getEntryName(entry);
    } finally {
      trees.release(file);
    }
  }

  // -------------------------------------------------------------------------------------------
  // Signatures as class files write them

  /**
   * Writes a type's signature from len: I for int, Ljava/lang/String; for a class, arguments in
   * angle brackets, [ before arrays, T name ; for a variable. With erased set, variables write
   * their bound and arguments are left out. Returns the end, or -1 when buf is too short.
   */
  public int writeSignature(int type, char[] buf, int len, boolean erased) throws LoadException {
    if (type >= 1 && type <= 9) {
      if (len >= buf.length) return -1;
      buf[len++] = SIGNATURE_LETTERS.charAt(type);
      return len;
    }
    switch (kind(type)) {
      case ARRAY:
        if (len >= buf.length) return -1;
        buf[len++] = '[';
        return writeSignature(getComponentType(type), buf, len, erased);
      case CLASS_VAR:
      case METHOD_VAR:
        if (erased) return writeSignature(getErasure(type), buf, len, true);
        return append(buf, len, "T" + getSimpleName(type) + ";");
      case CLASS:
        return append(buf, len, "L" + entry(type).binaryName.replace('.', '/') + ";");
      case PARAMETERIZED: {
        if (erased) return writeSignature(getRawType(type), buf, len, true);
        String raw = entry(getRawType(type)).binaryName.replace('.', '/');
        len = append(buf, len, "L" + raw + "<");
        int[] args = getTypeArguments(type), flags = getArgumentFlags(type);
        for (int i = 0; i < args.length && len != -1; i++) {
          if (flags[i] == 3) len = append(buf, len, "*");
          else {
            if (flags[i] == 2 || flags[i] == 4) len = append(buf, len, flags[i] == 2 ? "+" : "-");
            if (len != -1) len = writeSignature(args[i], buf, len, false);
          }
        }
        return len == -1 ? -1 : append(buf, len, ">;");
      }
    }
    throw new LoadException();
  }

  public int writeSignature(int type, char[] buf, int len) throws LoadException {
    return writeSignature(type, buf, len, false);
  }

  private static int append(char[] buf, int len, String text) {
    if (len == -1 || len + text.length() > buf.length) return -1;
    text.getChars(0, text.length(), buf, len);
    return len + text.length();
  }

  /** The classes whose simple name is nameId, among the files of every root. */
  public IntHashSet findSymbols(int nameId) {
    IntHashSet found = new IntHashSet();
    IntHashSet all = new IntHashSet();
    roots.collectAll(all);
    IntCursor cursor = all.iterator();
    cursor.reset();
    while (cursor.hasNext()) {
      int file = cursor.next();
      if (files.getNameId(file) != nameId) continue;
      int c = getElementOfType(file);
      if (c != -1) found.add(c);
    }
    return found;
  }

  // refactor branch: members the refactorings (Renamer, MoveRefactoring, ImportOrganizer,
  // JavaSourceWriter, IdentifierRenamer) call.

  /** The class, field or method declared at a declaration index of a file. */
  public int resolveSymbol(int file, int index) throws LoadException {
    int[] classes = loadFile(file);
    for (int i = 0; i < classes.length; i++) {
      int c = classes[i];
      if (entry(c).index == index) return c;
      int[] fields = valuesOf(getFieldsByName(c), 0, true);
      for (int j = 0; j < fields.length; j++) if (getFieldIndex(fields[j]) == index) return fields[j];
      IntCursor cursor = getMethods(c).iterator();
      cursor.reset();
      while (cursor.hasNext()) {
        int m = cursor.next();
        if (getMethodIndex(m) == index) return m;
      }
    }
    throw new LoadException();
  }

  /** The package of a folder path that some root holds. */
  public int getPackageOf(int[] path) throws LoadException {
    if (path.length > 0 && roots.resolveAll(path).size() == 0) throw new LoadException();
    return getPackage(path);
  }

  /** The name ids of a package's path, as the roots' folders name it. */
  public int[] getPackageMembers(int pkg) {
    return isPackage(pkg) ? ((ClassTypeSignature)entries[pkg]).getNameIndices() : NONE;
  }

  /** The subpackage named nameId of a package, when a root has it. */
  public int addChildPackage(int pkg, int nameId) throws LoadException {
    return ((ClassTypeSignature)entries[pkg]).getTypeArg(nameId);
  }

  /** The class named nameId in a package. */
  public int lookupName(int pkg, int nameId) throws LoadException {
    return ((ClassTypeSignature)entries[pkg]).getThrown(nameId);
  }

  /** java.lang, whose classes every file sees without an import. */
  public int getImplicitPackage() throws LoadException {
    int pkg = getPackage("java.lang");
    if (!packageExists(pkg)) throw new LoadException();
    return pkg;
  }

  /** True when a declaration is seen in its own file only: private, local, or in a local class. */
  public boolean isGlobalScope(int id) {
    int c = isMethod(id) ? getMethodOwner(id) : isField(id) ? getFieldOwner(id) : id;
    int flags = isMethod(id) ? getMethodFlags(id) : isField(id) ? getFieldFlags(id) : getClassFlags(id);
    if (AccessFlags.isPrivate(flags)) return true;
    for (; c != -1 && isClass(c); c = entry(c).outer) if (entry(c).local) return true;
    return false;
  }

  /** The class declaring a field or method; -1 for other ids. */
  public int getOwner(int id) {
    return isMethod(id) ? getMethodOwner(id) : getFieldOwner(id);
  }

  /** True for a class that other packages cannot name: not public, or inside such a class. */
  public boolean isHidden(int c) {
    for (; c != -1 && isClass(c); c = entry(c).outer)
      if (entry(c).local || !AccessFlags.isPublic(entry(c).flags)) return true;
    return false;
  }

  /** The class around a nested class, the class itself for a top-level one. */
  public int getEnclosingType(int c) {
    return hasOuterType(c) ? getOuterType(c) : c;
  }

  // emit branch: the code generators' look-ups of declarations by file and index, and the facts
  // of ids they ask for.

  /** The primitive type of a boxed type. */
  public int unbox(int type) throws LoadException {
    int p = unboxedType(type);
    if (p == 0) throw new LoadException();
    return p;
  }

  /** The type of a field, the return type of a method, a class itself. */
  public int getTypeOf(int id) throws LoadException {
    if (isField(id)) return getFieldType(id);
    if (isMethod(id)) return isConstructor(id) ? getMethodOwner(id) : getReturnType(id);
    if (isClass(id)) return id;
    throw new LoadException();
  }

  /** The class of this in a member's code. */
  public int getReceiver(int id) throws LoadException {
    int c = isClass(id) ? id : getOwner(id);
    if (!isClass(c)) throw new LoadException();
    return getTypeContext(c);
  }

  /** The class of the enclosing instance in a member's code. */
  public int getReceiverCallSite(int id) throws LoadException {
    int outer = getOuterType(getRawType(getReceiver(id)));
    if (outer == -1) throw new LoadException();
    return outer;
  }

  /** A member and the overriding members a use of it may reach. */
  public IntHashSet getValues(int id) {
    IntHashSet values = new IntHashSet();
    values.add(id);
    if (isMethod(id)) values.addAllSet(getOverriders(id));
    return values;
  }

  /** True when the code of from may use id: private ones in their outermost class, package ones in the package. */
  public boolean isReachable(int from, int id, int via) {
    int flags = isClass(id) ? getClassFlags(id) : isField(id) ? getFieldFlags(id) : getMethodFlags(id);
    if (AccessFlags.isPrivate(flags)) return getGroupId(from) == getGroupId(id);
    if (isPackagePrivate(id)) return getPackage(getGroupId(from)) == getPackage(getGroupId(id));
    return true;
  }

  /** The methods that override a method, or the classes that extend a class, among those read. */
  public IntHashSet getOverriders(int m) {
    if (isMethod(m)) {
      ensureLoaded(getMethodOwner(m));
      return method(m).getReturnTypes();
    }
    IntHashSet result = new IntHashSet();
    for (int c = 11; isClass(m) && c < count; c++)
      if (c != m && kinds[c] == CLASS && isLoaded(c) && extendsType(c, m)) result.add(c);
    return result;
  }

  /** A constructor stands for its class. */
  public boolean isAliasCandidate(int id) {
    return isConstructor(id);
  }

  public boolean isAliasValid(int id) {
    return resolvedRef(id) != -1;
  }

  public int resolveAlias(int id) {
    return isConstructor(id) ? getMethodOwner(id) : id;
  }

  /** A class, field or method declared in a source file of the project; one no longer declared fails. */
  public boolean isTrackable(int id) throws LoadException {
    if ((isField(id) || isMethod(id)) && resolvedRef(id) == -1) throw new LoadException();
    return (isClass(id) || isField(id) || isMethod(id)) && !isSkipped(id);
  }

  /** What goes with the id: a constructor's class's constructors, a method's overriders, else itself. */
  public IntHashSet getDependents(int id) {
    IntHashSet result = new IntHashSet();
    if (isConstructor(id)) {
      int[] constructors = valuesOf(getMethodsByName(getMethodOwner(id)), initName, false);
      for (int i = 0; i < constructors.length; i++) result.add(constructors[i]);
    } else if (isMethod(id)) {
      result.addAllSet(getOverriders(id));
    }
    result.add(id);
    return result;
  }

  public int getTypeVariableIndex(int v) {
    return isTypeVariable(v) ? variable(v).getTypeVarIndex() : -1;
  }

  /** Neither public, protected nor private. */
  public boolean isPackagePrivate(int id) {
    int flags = isClass(id) ? getClassFlags(id) : isField(id) ? getFieldFlags(id) : getMethodFlags(id);
    return (flags & 7) == 0;
  }

  public boolean isPrivate(int id) {
    int flags = isClass(id) ? getClassFlags(id) : isField(id) ? getFieldFlags(id) : getMethodFlags(id);
    return AccessFlags.isPrivate(flags);
  }

  public int getPackageOfFile(int file) {
    int[] classes = loadFile(file);
    return classes.length > 0 ? entry(classes[0]).pkg : rootPackage;
  }

  public boolean isNullType(int type) {
    return type == 10;
  }

  /** A type that could not be found. */
  public boolean isErrorType(int type) {
    return type <= 0;
  }

  public boolean isAnonymous(int c) {
    return isLocalClass(c) && entry(c).nameId == -1;
  }

  /** The class a class extends: an anonymous class's named supertype, Object for an interface. */
  public int getSuperclass(int c) throws LoadException {
    int[] supers = directSupertypes(c);
    for (int i = 0; i < supers.length; i++)
      if (!isInterface(getErasure(supers[i]))) return supers[i];
    if (isAnonymous(c) && supers.length > 0) return supers[0];
    return getObjectType();
  }

  /** A method that is no constructor: it declares a return type, void included. */
  public boolean hasReturnType(int m) {
    return isMethod(m) && !isConstructor(m);
  }

  /** The class that an import names for a type: the class under its arrays and arguments. */
  public int getImportSlot(int type) {
    return getErasure(getElementType(type));
  }

  // analysis branch: what the unused code and dependence analyses ask of the registry.

  /** The file that declares the class, field, method or type variable, or -1. */
  public int getOwnerIndex(int id) {
    return declarationFile(id);
  }

  /** The class around a class, method or field; the package of a top-level class. */
  public int getEnclosingClass(int id) {
    if (isMethod(id)) return getMethodOwner(id);
    if (isField(id)) return getFieldOwner(id);
    return hasOuterType(id) ? getOuterType(id) : getPackage(id);
  }

  /** A top-level class or sub-package of a package. */
  public int getMember(int pkg, int nameId) throws SettingsException {
    int member = findInPackage(pkg, nameId);
    if (member == -1) member = findSubpackage(pkg, nameId);
    if (member == -1) throw new SettingsException();
    return member;
  }

  /** The member type of a class. */
  public int findNested(int c, int nameId, int root) throws LoadException {
    int nested = findMemberType(c, nameId);
    if (nested == -1) throw new LoadException();
    return nested;
  }

  /** The return type of a method, which the void candidates compare with void (9). */
  public int getAccessLevel(int m) throws LoadException {
    if (!isMethod(m)) throw new LoadException();
    return getReturnType(m);
  }

  public boolean isAbstractMethod(int m) {
    return isMethod(m) && (getMethodFlags(m) & 0x400) != 0;
  }

  public boolean isNestedClass(int c) {
    return isClass(c) && hasOuterType(c);
  }

  public boolean isStaticField(int f) {
    return isField(f) && (getFieldFlags(f) & 8) != 0;
  }

  /** A class that is not public: it is closed to the other packages already. */
  public boolean isSealed(int c) {
    return isClass(c) && (getClassFlags(c) & 1) == 0;
  }

  /** A class with native methods. */
  public boolean isNativeClass(int c) {
    IntCursor cursor = getMethods(c).iterator();
    cursor.reset();
    while (cursor.hasNext())
      if ((getMethodFlags(cursor.next()) & 0x100) != 0) return true;
    return false;
  }

  /** A declaration in a file that the project starts from (BuildTask.setEntryPoints). */
  public boolean isEntryPoint(int id) {
    return files.isEntryPoint(declarationFile(id));
  }

  /** A method that overrides one outside the project's sources, which those may call. */
  public boolean isMethodExported(int m) {
    IntCursor cursor = getOverriddenMethods(m).iterator();
    cursor.reset();
    while (cursor.hasNext())
      if (isSkipped(cursor.next())) return true;
    return false;
  }

  /** A field of a class outside the project's sources. */
  public boolean isFieldExported(int f) {
    return isField(f) && isSkipped(getFieldOwner(f));
  }

  /** A class with an initializer block. */
  public boolean hasInitializer(int c) {
    if (!isLoaded(c)) return false;
    BytecodeNavigator tree = trees.get(entry(c).file);
    try {
      int decl = tree.findOperand(entry(c).index);
      int body = tree.getChild(decl, tree.getOpcode(decl) == 177 ? 4 : 6);
      return countKind(tree, body, 127) > 0;
    } finally {
      trees.release(entry(c).file);
    }
  }

  /** A field with no declaration in a source (the length of arrays, an enum's fields). */
  public boolean isSynthetic(int f) {
    return getFieldIndex(f) < 0;
  }

  /** A method with no declaration in a source: a default constructor, an enum's values. */
  public boolean isSyntheticMethodPlaceholder(int m) {
    return getMethodIndex(m) < 0;
  }

  public boolean isSyntheticCtor(int m) {
    return isConstructor(m) && isSyntheticMethodPlaceholder(m);
  }

  /** A method that overrides another, so calls through the supertype reach it. */
  public boolean isVirtual(int m) {
    return isMethod(m) && hasSuperMethod(m);
  }

  /** What holds a value: a field, or a local variable (a tree's name node, not a registry kind). */
  public boolean isVariable(int id) {
    return isField(id) || id > 10 && kind(id) == 0;
  }

  /** A definition of one variable covers the other: the same variable. */
  public boolean isCoveredBy(int id, int other) {
    return id == other;
  }

  /** The fields of a class, of a method's or field's class; none for other ids. */
  public int getFieldCount(int id) {
    return fieldsOf(id).length;
  }

  public int getField(int id, int i) throws LoadException {
    int[] fields = fieldsOf(id);
    if (i >= fields.length) throw new LoadException();
    return fields[i];
  }

  private int[] fieldsOf(int id) {
    int c = isClass(id) ? id : isMethod(id) ? getMethodOwner(id) : isField(id) ? getFieldOwner(id) : -1;
    return c == -1 ? NONE : valuesOf(getFieldsByName(c), 0, true);
  }

  /** The parameter slots of a method are counted as the method itself. */
  public int getParamOwner(int m, int i) {
    return m;
  }

  public int getParamSlot(int m, int i) {
    return m;
  }

  /** The span of a declaration's access modifier; an empty span where it has none. */
  private int accessPosition(int id, int which) {
    int file = declarationFile(id);
    int index = isClass(id) ? getClassIndex(id) : isField(id) ? getFieldIndex(id) : isMethod(id) ? getMethodIndex(id) : -1;
    if (file == -1 || index < 0) return -1;
    BytecodeNavigator tree = trees.get(file);
    try {
      int decl = tree.findOperand(index);
      if (decl == -1) return -1;
      int modifiers = tree.getOpcode(decl) == 194 ? tree.getChild(tree.getNext(decl), 0) : tree.getChild(decl, 0);
      int node = tree.getOpcode(decl) == 194 ? tree.getNext(decl) : decl;
      boolean empty = true;
      for (int i = 0; i < tree.getChildCount(modifiers); i++) {
        int k = tree.getOpcode(tree.getChild(modifiers, i));
        if (k == 84 || k == 94 || k == 100) {
          node = tree.getChild(modifiers, i);
          empty = false;
        }
      }
      switch (which) {
        case START_LINE: return tree.getStartLine(node);
        case START_COLUMN: return tree.getStartColumn(node);
        case END_LINE: return empty ? tree.getStartLine(node) : tree.getEndLine(node);
        default: return empty ? tree.getStartColumn(node) : tree.getEndColumn(node);
      }
    } finally {
      trees.release(file);
    }
  }

  public int getDeclLine(int id) {
    return accessPosition(id, START_LINE);
  }

  public int getDeclColumn(int id) {
    return accessPosition(id, START_COLUMN);
  }

  public int getDeclEndLine(int id) {
    return accessPosition(id, END_LINE);
  }

  public int getDeclEndColumn(int id) {
    return accessPosition(id, END_COLUMN);
  }

  /**
   * The methods a class has: its own, and those of its supertypes that it does not override; of
   * two inherited ones alike, the one with a body.
   */
  public IntHashSet getMemberMethods(int c) {
    IntArrayList kept = new IntArrayList();
    IntArrayList types = new IntArrayList();
    types.add(c);
    IntCursor supers = getAllSupertypes(c).iterator();
    for (supers.reset(); supers.hasNext();) {
      int t = supers.next();
      if (t != c) types.add(t);
    }
    for (int i = 0; i < types.size(); i++) {
      IntCursor methods = getMethods(types.get(i)).iterator();
      for (methods.reset(); methods.hasNext();) {
        int m = methods.next(), same = -1;
        if (i > 0 && (isConstructor(m) || AccessFlags.isPrivate(getMethodFlags(m)))) continue;
        for (int k = 0; k < kept.size() && same == -1; k++)
          if (getNameIndex(kept.get(k)) == getNameIndex(m) && sameParameters(kept.get(k), m)) same = k;
        if (same == -1) kept.add(m);
        else if (getMethodOwner(kept.get(same)) != c && AccessFlags.isAbstract(getMethodFlags(kept.get(same)))
            && !AccessFlags.isAbstract(getMethodFlags(m))) kept.set(same, m);
      }
    }
    IntHashSet result = new IntHashSet();
    for (int i = 0; i < kept.size(); i++) result.add(kept.get(i));
    return result;
  }

  // identren branch: members the completion's IdentifierRenamer calls.

  /** The fields of the class and of all its supertypes, by name. */
  public IntIntMultiMap getInheritedFieldsByName(int c) {
    IntIntMultiMap all = new IntIntMultiMap();
    IntCursor cursor = getAllSupertypes(c).iterator();
    cursor.reset();
    while (cursor.hasNext()) all.putAll(getFieldsByName(cursor.next()));
    return all;
  }

  /** A method that a subclass can override: not a constructor, not static, final or private. */
  public boolean isOverridable(int m) {
    return isMethod(m) && !isConstructor(m) && (getMethodFlags(m) & (java.lang.reflect.Modifier.STATIC | java.lang.reflect.Modifier.FINAL
        | java.lang.reflect.Modifier.PRIVATE)) == 0;
  }
}
