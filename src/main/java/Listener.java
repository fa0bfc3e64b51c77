/**
 * Resolves the names of one syntax tree against the type registry, before a check, a refactoring
 * or a search reads them. Each identifier gets the kind of what it names in its first slot, the
 * declaration in its second and its type in its link slot; each expression gets its type in its
 * link slot. The kinds: 1 a local variable's declaration, 2 a local variable, 3 a parameter (their
 * second slot is the declaring name node); 4 and 5 a label's declaration and use; 6 a package;
 * 7 a type's declaration; 8 a type named after its package, 9 one of the file's own package or
 * scope, 10 an imported one, 17 a member type named after its outer type; 11 and 12 a class's type
 * variable declared and used, 13 and 14 a method's; 15 and 16 a field declared and used; 19 and 20
 * a method declared and called; 21 a constructor's declaration and 22 to 25 a constructor called
 * through a type named as in 8, 9, 10 and 17. Kind 0 is a name nothing was found for.
 * check also reports what cannot be resolved, and the types that do not fit, to the log.
 */
public class Listener {
  private final StringTable names;
  private final BuildTask files;
  private final ExtendedSession model;
  private final ScreenLog log;
  /**
   * The names are interned once so that later checks compare ids as ints: findConstructor looks up
   * constructors by initName, and fieldAccess gives arrays their length through lengthName.
   */
  private final int initName, lengthName, valueName;

  /**
   * The tree and every field below belong to a single run: run sets them, and it is synchronized,
   * so one Listener resolves one tree at a time.
   */
  private BytecodeNavigator tree;
  private int file, pkg;
  /**
   * When false, error() logs nothing and returns false, so visit only marks names.
   */
  private boolean report;
  /**
   * Counts the logged errors of the run. error() stops logging once more than 200 have been
   * counted. binary compares this count before and after visiting its operands.
   */
  private int errors;
  /**
   * returnType 9 is the void result, as the return check shows; -1 means unknown and turns that
   * check off. Scopes save these values and put them back when they end.
   */
  private int currentClass = -1, currentMethod = -1, returnType = 9;
  /**
   * Nodes whose type was only inferred approximately, from an open type or a failed load.
   * assignable checks values from them with the model's looser isAssignable.
   */
  private final IntHashSet approximate = new IntHashSet();

  // The local variables, labels and local classes in scope, innermost last.
  private int[] localName = new int[64], localNode = new int[64], localType = new int[64];
  /**
   * Parallel stack entries, all grown together by declareLocal. A scope saves locals and restores
   * it, dropping whatever it declared.
   */
  private boolean[] localParameter = new boolean[64];
  private int locals;
  /**
   * The labels of the enclosing labeled statements. Each is pushed before its statement is visited
   * and popped after.
   */
  private int[] labelName = new int[16], labelNode = new int[16];
  private int labels;
  /**
   * Named local classes in scope, searched by lookupType before the model, so they shadow other
   * types of the same name.
   */
  private int[] typeName = new int[16], typeId = new int[16];
  private int types;

  public Listener(StringTable names, BuildTask files, ExtendedSession model, ScreenLog log) {
    this.names = names;
    this.files = files;
    this.model = model;
    this.log = log;
    initName = names.intern("<init>");
    lengthName = names.intern("length");
    valueName = names.intern("value");
  }

  /** Resolves the names of the tree. */
  public void visit(BytecodeNavigator tree) {
    run(tree, false);
  }

  /** Resolves the names of the tree and reports what is wrong; returns the number of errors. */
  public int check(BytecodeNavigator tree) {
    return run(tree, log != null);
  }

  /**
   * Resets every scope stack and the approximate set so nothing carries over from the previous
   * tree. The value from getDepth serves as the file id for the log, for classAt and for the
   * package. An empty tree reports no errors.
   */
  private synchronized int run(BytecodeNavigator tree, boolean report) {
    this.tree = tree;
    this.report = report;
    errors = 0;
    file = tree.getDepth();
    locals = labels = types = 0;
    currentClass = currentMethod = -1;
    approximate.clear();
    int root = tree.getRoot();
    if (root == -1) return 0;
    pkg = model.getTypeParent(file);
    // Only the top level's children are dispatched: the package declaration goes to markPackage,
    // the four import kinds to visitImport, and type declarations to visitType. Anything else is
    // skipped.
    for (int i = 0; i < tree.getChildCount(root); i++) {
      int node = tree.getChild(root, i);
      int kind = tree.getOpcode(node);
      // The end passed here excludes the declaration's last child.
      if (kind == 224) markPackage(node, tree.getChildCount(node) - 1);
      else if (kind == 225 || kind == 226 || kind == 213 || kind == 214) visitImport(node);
      else if (ConstantPool.isTypeDeclaration(kind)) visitType(node);
    }
    this.tree = null;
    return errors;
  }

  // -------------------------------------------------------------------------------------------
  // Marks and errors

  private int op(int node) {
    return tree.getOpcode(node);
  }

  private int child(int node, int i) {
    return tree.getChild(node, i);
  }

  private int count(int node) {
    return tree.getChildCount(node);
  }

  private void mark(int ident, int kind, int symbol, int type) {
    // Only identifier nodes (opcode 1) carry the kind, declaration and type, so marking anything
    // else does nothing.
    if (op(ident) != 1) return;
    tree.setPair(ident, kind, symbol);
    tree.setLinkSlot(ident, type);
  }

  private int link(int node, int type) {
    // Only opcodes with a link slot store the type. The type is returned either way, so callers
    // can write return link(...).
    if (AccessFlags.hasLink(op(node))) tree.setLinkSlot(node, type);
    return type;
  }

  private boolean error(int node, String message) {
    // The result tells whether an entry was logged; resolveType offers imports only when it was. A
    // span that ends before it starts, or where it starts, is widened to one column: a node at
    // 5,10 to 5,10 is logged as 5,10 to 5,11.
    if (!report || errors > 200) return false;
    int line = tree.getStartLine(node), column = tree.getStartColumn(node);
    int endLine = tree.getEndLine(node), endColumn = tree.getEndColumn(node);
    if (endLine < line || endLine == line && endColumn <= column) {
      endLine = line;
      endColumn = column + 1;
    }
    log.addEntry(file, line, column, endLine, endColumn, message, 4);
    errors++;
    return true;
  }

  /** The quick fixes of an unknown name given a value of the type: a local variable before the statement and a field. */
  private void offerDeclarations(int assignment, int name, int type) {
    // Both offers need the statement that follows the assignment in the getNext chain to be an
    // expression statement, and a node of opcode 122 further along that chain; otherwise nothing
    // is offered. The variable goes at the statement's start, and the field after the end of that
    // node's first child.
    int ident = child(name, 0), statement = tree.getNext(assignment), body = statement;
    while (body > 0 && op(body) != 122) body = tree.getNext(body);
    if (op(statement) != 146 || body <= 0) return;
    log.addShape(file, tree.getStartLine(statement), tree.getStartColumn(statement), tree.getStringRef(ident), type, "Declare variable " + name(ident));
    log.addRect(file, tree.getEndLine(child(body, 0)), tree.getEndColumn(child(body, 0)), 0x2, tree.getStringRef(ident), type, "Declare field " + name(ident));
  }

  /** The quick fixes of an unknown type name: an import of each public class of that name. */
  private void offerImports(int ident) {
    // One offer for each class that has this simple name, is top-level and is not hidden.
    IntCursor found = model.findSymbols(tree.getStringRef(ident)).iterator();
    for (found.reset(); found.hasNext();) {
      int c = found.next();
      if (model.isTopLevel(c) && !model.isHidden(c)) log.addSymbol(file, c, "Import " + model.getQualifiedName(c));
    }
  }

  private String name(int ident) {
    return names.getString(tree.getStringRef(ident));
  }

  private String typeText(int type) {
    // 10 is the null type. Unknown (non-positive) types print as "?".
    if (type == 10) return "null";
    return type <= 0 ? "?" : model.getDisplayName(type);
  }

  private int object() {
    try {
      return model.getObjectType();
    } catch (LoadException e) {
      // Callers treat -1 as an unknown type, which suppresses their checks.
      return -1;
    }
  }

  private int classNamed(String name) {
    return model.findClass(name);
  }

  // -------------------------------------------------------------------------------------------
  // Packages, imports and types

  /** Marks the names of a package declaration or import prefix, children 1 to end (excluded). */
  private int markPackage(int node, int end) {
    // Each name is marked with the package of the whole prefix so far. In a.b.c, a gets the
    // package a, b gets a.b and c gets a.b.c. The last package found is returned, or -1 when no
    // identifier lies in the range.
    IntArrayList path = new IntArrayList();
    int found = -1;
    for (int i = 1; i < end; i++) {
      int ident = child(node, i);
      if (op(ident) != 1) continue;
      path.add(tree.getStringRef(ident));
      int[] p = new int[path.size()];
      for (int j = 0; j < p.length; j++) p[j] = path.get(j);
      found = model.getPackage(p);
      mark(ident, 6, found, -1);
    }
    return found;
  }

  private void visitImport(int node) {
    int[] path = ConstantPool.importPath(tree, node);
    // Going by these flags, kinds 226 and 214 are on-demand imports and 213 and 214 are static
    // ones.
    boolean onDemand = op(node) == 226 || op(node) == 214;
    boolean isStatic = op(node) == 213 || op(node) == 214;
    // In a single static import the last name is a member, not a type. For import static
    // java.lang.Math.max the path has 4 names, 3 name the type, and max is checked by
    // hasStaticMember.
    int typeLength = onDemand || !isStatic ? path.length : path.length - 1;
    // A non-static on-demand import whose whole path is not a type imports a package. It is marked
    // as one, and an error is logged only when that package does not exist.
    if (onDemand && !isStatic && model.qualifiedType(path, path.length) == -1) {
      markPackage(node, count(node));
      if (!model.packageExists(model.getPackage(path)))
        error(node, "Cannot resolve package " + model.getQualifiedName(model.getPackage(path)));
      return;
    }
    // seen counts the identifiers walked and p is the package of the prefix so far. Until a type
    // is found, a prefix counts as a type (kind 8) only if it is the first name, or if it is found
    // in p by its last name. Otherwise it is marked as a package. Once a type is found, each later
    // name is a member type (kind 17).
    int type = -1, seen = 0, p = 0;
    for (int i = 1; i < count(node); i++) {
      int ident = child(node, i);
      if (op(ident) != 1) continue;
      // The name after the type part is the static member. It is checked only when the type
      // resolved.
      if (seen >= typeLength) {
        if (type != -1 && !hasStaticMember(type, path[seen])) error(ident, "Cannot resolve symbol " + name(ident));
        break;
      }
      seen++;
      if (type != -1) {
        type = model.findMemberType(type, tree.getStringRef(ident));
        mark(ident, 17, type, type);
      } else {
        int t = model.qualifiedType(path, seen);
        if (t != -1 && seen == 1 || t != -1 && model.findInPackage(p, tree.getStringRef(ident)) == t) {
          type = t;
          mark(ident, 8, type, type);
        } else {
          int[] prefix = new int[seen];
          System.arraycopy(path, 0, prefix, 0, seen);
          p = model.getPackage(prefix);
          mark(ident, 6, p, -1);
        }
      }
      // The type part is used up without naming a type. The error is logged on the whole import
      // and its remaining names stay unmarked.
      if (seen == typeLength && type == -1) {
        error(node, "Cannot resolve symbol " + name(ident));
        return;
      }
    }
  }

  private boolean hasStaticMember(int type, int nameId) {
    // A static import may name a field, a method or a member type, so any of the three counts.
    return model.findField(type, nameId) != -1 || model.findMethods(type, nameId).size() > 0
        || model.findMemberType(type, nameId) != -1;
  }

  /** A type's simple name, looked up where the current class and method see it. */
  private int lookupType(int nameId) {
    // Scans from the top of the stack, so the innermost local class with the name wins.
    for (int i = types - 1; i >= 0; i--)
      if (typeName[i] == nameId) return typeId[i];
    return model.lookupType(tree, nameId, currentClass, currentMethod);
  }

  private int kindOfSimpleType(int type) {
    // Picks the mark kind for a simple type name: 12 for intersection types and 14 for local
    // types. A top-level type from another file and another package gets 10, the imported kind;
    // any other type gets 9.
    if (model.isIntersection(type)) return 12;
    if (model.isLocalType(type)) return 14;
    if (model.isTopLevel(type) && model.getClassFileId(type) != file && model.getPackage(type) != pkg) return 10;
    return 9;
  }

  /**
   * The type of a Type node and its dimensions (dims may be -1), marking its names; -1 after
   * an error is reported. A constructor's class name is marked with its constructor kind later.
   */
  private int resolveType(int node, int dims) {
    // A Type node holds a name every third child, with that segment's TypeArguments node right
    // after it. No children means Object, and a first child that is not an identifier is a
    // primitive. For java.util.List: java is not a type, so it is a package; util is its
    // subpackage; and List is found in util, so it is marked with kind 8.
    int n = count(node);
    int type;
    if (n == 0) type = object();
    else if (op(child(node, 0)) != 1) type = ConstantPool.primitiveOf(op(child(node, 0)));
    else {
      type = -1;
      int pack = -1;
      for (int i = 0; i < n; i += 3) {
        int ident = child(node, i);
        int nameId = tree.getStringRef(ident);
        if (i == 0) {
          type = lookupType(nameId);
          if (type != -1) mark(ident, kindOfSimpleType(type), type, type);
          else {
            pack = model.findSubpackage(model.getRootNode(), nameId);
            // A package name is marked only when more names follow, because a last name that
            // resolves to no type is an error.
            if (pack != -1 && i + 3 < n) mark(ident, 6, pack, -1);
          }
        } else if (type != -1) {
          type = model.findMemberType(model.getErasure(type), nameId);
          if (type != -1) mark(ident, 17, type, type);
        } else if (pack != -1) {
          type = model.findInPackage(pack, nameId);
          if (type != -1) mark(ident, 8, type, type);
          else {
            pack = model.findSubpackage(pack, nameId);
            if (pack != -1 && i + 3 < n) mark(ident, 6, pack, -1);
          }
        }
        if (type == -1 && (pack == -1 || i + 3 >= n)) {
          // Imports are offered only for the first name, and only when the error was actually
          // logged.
          if (error(ident, "Cannot resolve symbol " + name(ident)) && i == 0) offerImports(ident);
          return -1;
        }
        // Type arguments apply to the segment they follow, so in Outer<A>.Inner<B> each segment
        // gets its own. A failure there makes the whole type unknown.
        if (type != -1 && i + 1 < n && count(child(node, i + 1)) > 0) {
          type = arguments(child(node, i + 1), type);
          if (type == -1) return -1;
        }
      }
    }
    link(node, type);
    // The link slot gets the type before its dimensions. A dims of -1 means that no dimensions are
    // added.
    return dims == -1 || type == -1 ? type : model.withDims(tree, type, dims);
  }

  /** The class with the type arguments of a TypeArguments node, resolving them. */
  private int arguments(int args, int raw) {
    IntArrayList types = new IntArrayList(), flags = new IntArrayList();
    // Arguments come in groups of four children from child 1: a wildcard node, the type, and its
    // dimensions. A wildcard with one child gets flag 3 and stands for Object. One with two
    // children gets flag 4 when its second child has opcode 78, and 2 otherwise. All other
    // arguments get flag 0.
    for (int j = 1; j + 2 < count(args); j += 4) {
      int wildcard = child(args, j);
      int flag = count(wildcard) == 1 ? 3 : count(wildcard) == 2 ? (op(child(wildcard, 1)) == 78 ? 4 : 2) : 0;
      int type = flag == 3 ? object() : resolveType(child(args, j + 1), child(args, j + 2));
      if (type == -1) return -1;
      types.add(type);
      flags.add(flag);
    }
    int base = model.getErasure(raw);
    if (types.size() == 0) return base;
    // On a wrong count the raw erasure is returned, not -1, so the caller goes on with a raw type
    // and no second error.
    if (types.size() != model.getTypeParameterCount(base)) {
      error(args, "Wrong number of type arguments for " + typeText(base));
      return base;
    }
    int[] a = new int[types.size()], f = new int[types.size()];
    for (int i = 0; i < a.length; i++) {
      a[i] = types.get(i);
      f[i] = flags.get(i);
    }
    return model.createParameterized(base, a, f);
  }

  private void resolveTypes(int node) {
    // Only the children of opcode 180 are resolved, each without dimensions.
    for (int i = 0; i < count(node); i++)
      if (op(child(node, i)) == 180) resolveType(child(node, i), -1);
  }

  // -------------------------------------------------------------------------------------------
  // Declarations

  private void visitType(int node) {
    int c = model.classAt(file, tree.getOperand(node));
    if (c == -1) return;
    // The enclosing class, method, return type and local count are saved here and restored at the
    // end, so the body's scope does not leak out. typeName is left alone because the enclosing
    // block restores it.
    int outerClass = currentClass, outerMethod = currentMethod, outerReturn = returnType;
    int mark = locals;
    boolean anonymous = op(node) == 177;
    // A named local class is registered before its body is visited, so the body and the rest of
    // the block can name it.
    if (!anonymous && model.isLocalClass(c)) addType(tree.getStringRef(child(node, 2)), c);
    currentClass = c;
    currentMethod = -1;
    // An anonymous class (177) has no name, type parameters or supertype children, and its body is
    // child 4 instead of child 6.
    if (!anonymous) {
      mark(child(node, 2), 7, c, c);
      visitTypeParameters(child(node, 3), c, 11);
      resolveTypes(child(node, 4));
      resolveTypes(child(node, 5));
    }
    visitBody(child(node, anonymous ? 4 : 6), c);
    currentClass = outerClass;
    currentMethod = outerMethod;
    returnType = outerReturn;
    locals = mark;
  }

  private void visitTypeParameters(int parameters, int owner, int kind) {
    // n counts only the parameter nodes (209), so it indexes the owner's type parameters. When the
    // model cannot load one, its name is left unmarked but its bounds are still resolved.
    for (int i = 0, n = 0; i < count(parameters); i++) {
      int p = child(parameters, i);
      if (op(p) != 209) continue;
      try {
        int v = model.isClass(owner) ? model.getTypeParameter(owner, n) : model.getMethodTypeParameter(owner, n);
        mark(child(p, 0), kind, v, v);
      } catch (LoadException e) {
      }
      n++;
      resolveTypes(child(p, 1));
    }
  }

  private void visitBody(int body, int c) {
    for (int i = 0; i < count(body); i++) {
      int member = child(body, i);
      switch (op(member)) {
        case 126: {
          // The declared type is resolved once. Each declarator adds its own dimensions, so in int
          // a, b[] a is int and b is int[].
          int type = resolveType(child(member, 1), child(member, 2));
          for (int j = 3; j < count(member); j++) {
            int declarator = child(member, j);
            if (op(declarator) != 194) continue;
            int f = model.getFieldsByName(c).get(tree.getStringRef(child(declarator, 0)));
            int t = type == -1 ? -1 : model.withDims(tree, type, child(declarator, 1));
            mark(child(declarator, 0), 15, f, t);
            if (count(declarator) > 3) {
              // Initializers run outside any method, with a void return type, as in the case for
              // opcode 127.
              currentMethod = -1;
              returnType = 9;
              initializer(child(declarator, 3), t);
            }
          }
          break;
        }
        case 208: {
          int ident = child(member, 0);
          // This member kind has a name, arguments and an optional body. The name is marked as c's
          // field with c as its type, the arguments pick one of c's constructors, and a non-empty
          // body is visited as part of c's body.
          mark(ident, 15, model.getFieldsByName(c).get(tree.getStringRef(ident)), c);
          int[] args = argumentTypes(child(member, 1));
          if (args != null) findConstructor(c, args, child(member, 1), -1);
          if (count(child(member, 2)) > 0) visitBody(child(member, 2), c);
          break;
        }
        case 123:
        case 124:
          visitMethod(member, c);
          break;
        case 127:
          currentMethod = -1;
          returnType = 9;
          visitStatement(child(member, 1));
          break;
        default:
          if (ConstantPool.isTypeDeclaration(op(member))) visitType(member);
      }
    }
  }

  private int methodAt(int c, int index) {
    // A linear search for the method whose index equals the node's operand. A method the model
    // lacks gets -1, and visitMethod then skips it.
    IntCursor cursor = model.getMethods(c).iterator();
    cursor.reset();
    while (cursor.hasNext()) {
      int m = cursor.next();
      if (model.getMethodIndex(m) == index) return m;
    }
    return -1;
  }

  private void visitMethod(int node, int c) {
    // A constructor (123) keeps its name at child 2, its parameters at 3, its listed types at 4
    // and its body at 5. A method keeps its type parameters at 1, its result type at 2 and 3, its
    // name at 4, its parameters at 5, extra dimensions at 6, its listed types at 7 and its body at
    // 8.
    boolean constructor = op(node) == 123;
    int m = methodAt(c, tree.getOperand(node));
    if (m == -1) return;
    int mark = locals;
    currentMethod = m;
    visitTypeParameters(child(node, 1), m, 13);
    mark(child(node, constructor ? 2 : 4), constructor ? 21 : 19, m, -1);
    returnType = 9;
    if (!constructor) {
      returnType = resolveType(child(node, 2), child(node, 3));
      // Dimensions written after the parameter list are added on top of those of the result type.
      if (returnType != -1) returnType = model.withDims(tree, returnType, child(node, 6));
    }
    int parameters = child(node, constructor ? 3 : 5);
    for (int i = 0; i < count(parameters); i++) {
      int p = child(parameters, i);
      if (op(p) != 191) continue;
      int type = resolveType(child(p, 1), child(p, 2));
      if (type != -1) type = model.withDims(tree, type, child(p, 4));
      // Parameters are pushed as locals with the parameter flag, so their uses are later marked
      // with kind 3 instead of 2.
      declareLocal(child(p, 3), type, true);
    }
    resolveTypes(child(node, constructor ? 4 : 7));
    int body = child(node, constructor ? 5 : 8);
    // A body of opcode 202 holds an expression at child 1 instead of a statement.
    if (op(body) == 133) visitStatement(body);
    else if (op(body) == 202) visitExpression(child(body, 1));
    locals = mark;
    currentMethod = -1;
  }

  private void declareLocal(int ident, int type, boolean parameter) {
    int nameId = tree.getStringRef(ident);
    // The duplicate check runs only when reporting. It looks at the innermost earlier local of the
    // same name that has a real start line, and reports it only if that declaration lies in the
    // same method or initializer. A local class may therefore reuse the name of a variable of the
    // enclosing method.
    if (report && currentMethod != -1 || report && locals > 0) {
      for (int i = locals - 1; i >= 0; i--) {
        if (localName[i] == nameId && tree.getStartLine(localNode[i]) > 0) {
          if (isInCurrentMethod(localNode[i])) error(ident, "Variable " + name(ident) + " is already defined");
          break;
        }
      }
    }
    // All four arrays double together once full, so their indexes stay aligned.
    if (locals == localName.length) {
      localName = grow(localName);
      localNode = grow(localNode);
      localType = grow(localType);
      boolean[] p = new boolean[locals * 2];
      System.arraycopy(localParameter, 0, p, 0, locals);
      localParameter = p;
    }
    localName[locals] = nameId;
    localNode[locals] = ident;
    localType[locals] = type;
    localParameter[locals++] = parameter;
    // A declaration is marked with itself as its declaring node.
    mark(ident, 1, ident, type);
  }

  /** True when the declaring name belongs to the method or initializer being visited. */
  private boolean isInCurrentMethod(int ident) {
    // Follows the getNext chain from the declaring name: a method, constructor, initializer or
    // field node comes first when the name is in the current member, and a type declaration comes
    // first when it is not.
    for (int n = tree.getNext(ident); n != -1; n = tree.getNext(n)) {
      int k = op(n);
      if (k == 123 || k == 124 || k == 127 || k == 126) return true;
      if (ConstantPool.isTypeDeclaration(k)) return false;
    }
    return false;
  }

  private static int[] grow(int[] a) {
    int[] b = new int[a.length * 2];
    System.arraycopy(a, 0, b, 0, a.length);
    return b;
  }

  private void addType(int nameId, int c) {
    if (types == typeName.length) {
      typeName = grow(typeName);
      typeId = grow(typeId);
    }
    typeName[types] = nameId;
    typeId[types++] = c;
  }

  // -------------------------------------------------------------------------------------------
  // Statements

  private void visitStatement(int node) {
    switch (op(node)) {
      case 133: {
        // Restoring both counts at the end drops the locals and local classes that the block
        // declared.
        int mark = locals, typeMark = types;
        for (int i = 0; i < count(node); i++) {
          int s = child(node, i);
          if (op(s) == 143) {
            caseLabel(s, node);
          } else if (op(s) != 144) {
            visitStatement(s);
          }
        }
        locals = mark;
        types = typeMark;
        break;
      }
      case 151:
        // A local declaration's declarators start at child 3.
        localVariables(node, 3);
        break;
      case 146:
        visitExpression(child(node, 0));
        break;
      case 136:
        // For opcode 136, the condition is child 2, the first statement child 4, and an optional
        // second statement child 6. Opcode 137 has no second statement, and 145 visits its
        // statement before its condition at child 4.
        condition(child(node, 2));
        visitStatement(child(node, 4));
        if (count(node) > 6) visitStatement(child(node, 6));
        break;
      case 137:
        condition(child(node, 2));
        visitStatement(child(node, 4));
        break;
      case 145:
        visitStatement(child(node, 1));
        condition(child(node, 4));
        break;
      case 149: {
        // Variables declared in the init list go out of scope when the loop ends. Separators (15)
        // are skipped, and an empty condition (212) is not checked.
        int mark = locals;
        int init = child(node, 2);
        for (int i = 0; i < count(init); i++) {
          int s = child(init, i);
          if (op(s) == 151) localVariables(s, 3);
          else if (op(s) != 15) visitExpression(s);
        }
        if (op(child(node, 4)) != 212) condition(child(node, 4));
        int update = child(node, 6);
        for (int i = 0; i < count(update); i++)
          if (op(child(update, i)) != 15) visitExpression(child(update, i));
        visitStatement(child(node, 8));
        locals = mark;
        break;
      }
      case 211: {
        // elementType returns -1 for a source that cannot be iterated, which is reported, and -2
        // for one not known, which skips the check. The loop variable is declared after the source
        // is visited, so the source cannot see it.
        int mark = locals;
        int type = resolveType(child(node, 3), -1);
        int source = visitExpression(child(node, 6));
        int element = elementType(source);
        if (source != -1 && element == -1) error(child(node, 6), "Foreach not applicable to expression type " + typeText(source));
        else if (type != -1 && element >= 0) assign(child(node, 6), element, type, false);
        declareLocal(child(node, 4), type, false);
        visitStatement(child(node, 8));
        locals = mark;
        break;
      }
      case 150:
        // Children of opcode 133 are blocks. Each 204 part declares its parameter only for its own
        // block, and a 217 part visits its child 1.
        for (int i = 1; i < count(node); i++) {
          int part = child(node, i);
          if (op(part) == 133) visitStatement(part);
          else if (op(part) == 204) {
            int mark = locals;
            int type = resolveType(child(part, 3), -1);
            declareLocal(child(part, 4), type, false);
            visitStatement(child(part, 6));
            locals = mark;
          } else if (op(part) == 217) {
            visitStatement(child(part, 1));
          }
        }
        break;
      case 147: {
        // The selector's type is stored on the statement. Locals declared under one case label
        // stay visible until the whole body ends.
        int type = visitExpression(child(node, 2));
        int body = child(node, 4);
        tree.setLinkByKind(node, type);
        int mark = locals;
        for (int i = 0; i < count(body); i++) {
          int s = child(body, i);
          if (op(s) == 143) {
            int label = child(s, 1);
            // For an enum selector, a label made of one simple name is looked up as a constant
            // field of that enum, so constants are written unqualified. Other labels must fit the
            // unboxed selector type, so an Integer selector takes int labels.
            if (type != -1 && model.isEnum(model.getErasure(type)) && op(label) == 161 && count(label) == 1) {
              int f = model.findField(model.getErasure(type), tree.getStringRef(child(label, 0)));
              if (f == -1) error(label, "Cannot resolve symbol " + name(child(label, 0)));
              mark(child(label, 0), 16, f, type);
              link(label, type);
            } else {
              int t = visitExpression(label);
              if (type != -1) assign(label, t, unboxed(type), true);
            }
          } else if (op(s) != 144) {
            visitStatement(s);
          }
        }
        locals = mark;
        break;
      }
      case 141:
        // More than two children means a value is returned. A void method gets an error for a
        // value, and an unknown return type skips the check. A bare return is an error only inside
        // a method with a known non-void type.
        if (count(node) > 2) {
          int type = visitExpression(child(node, 1));
          if (returnType == 9 && type != -1) error(child(node, 1), "Cannot return a value from a method with void result type");
          else if (returnType != -1) assign(child(node, 1), type, returnType, true);
        } else if (returnType != 9 && returnType != -1 && currentMethod != -1) {
          error(node, "Missing return value");
        }
        break;
      case 138:
      case 139:
        // The label is searched innermost first and marked with kind 5, pointing at its declaring
        // name. An undefined label is an error.
        if (count(node) > 2 && op(child(node, 1)) == 1) {
          int ident = child(node, 1);
          int found = -1;
          for (int i = labels - 1; i >= 0 && found == -1; i--)
            if (labelName[i] == tree.getStringRef(ident)) found = labelNode[i];
          if (found == -1) error(ident, "Undefined label: " + name(ident));
          else mark(ident, 5, found, -1);
        }
        break;
      case 140:
        visitExpression(child(node, 1));
        // The expression's type is copied to the statement.
        tree.setLinkByKind(node, tree.getLinkSlot(child(node, 1)));
        break;
      case 142:
        // The condition is child 1. When the node has more than four children, child 3 is another
        // expression that gets visited.
        condition(child(node, 1));
        if (count(node) > 4) visitExpression(child(node, 3));
        break;
      case 205:
        // Stores the type of child 2 on the statement, then visits the statement at child 4.
        tree.setLinkByKind(node, visitExpression(child(node, 2)));
        visitStatement(child(node, 4));
        break;
      case 148: {
        int ident = child(node, 0);
        if (labels == labelName.length) {
          labelName = grow(labelName);
          labelNode = grow(labelNode);
        }
        // The label is in scope only while its own statement is visited.
        labelName[labels] = tree.getStringRef(ident);
        labelNode[labels++] = ident;
        mark(ident, 4, ident, -1);
        visitStatement(child(node, 2));
        labels--;
        break;
      }
      default:
        if (ConstantPool.isTypeDeclaration(op(node))) visitType(node);
        else if (op(node) == 199) {
          // The modifiers of a local class declaration the parser could not finish.
        }
    }
  }

  private void caseLabel(int label, int block) {
    // Only a label with more than two children holds an expression. The enclosing switch checks
    // its type.
    if (count(label) > 2) visitExpression(child(label, 1));
  }

  /** Declarations of a LocalVariableDeclaration, whose declarators start at child first. */
  private void localVariables(int node, int first) {
    // Each initializer is visited before its name is declared, so inside it the name still
    // resolves to an outer variable or field.
    int type = resolveType(child(node, 1), child(node, 2));
    for (int j = first; j < count(node); j++) {
      int declarator = child(node, j);
      if (op(declarator) != 200) continue;
      int t = type == -1 ? -1 : model.withDims(tree, type, child(declarator, 1));
      if (count(declarator) > 3) initializer(child(declarator, 3), t);
      declareLocal(child(declarator, 0), t, false);
    }
  }

  private void initializer(int value, int type) {
    // An array initializer (195) is checked element by element against the component type; any
    // other value is checked as an assignment.
    if (op(value) == 195) arrayInitializer(value, type);
    else assign(value, visitExpression(value), type, true);
  }

  private void arrayInitializer(int node, int type) {
    // When the target is not an array, the component stays -1, so the elements are visited without
    // being checked.
    if (type != -1 && !model.isArray(type)) error(node, "Illegal initializer for " + typeText(type));
    int component = model.isArray(type) ? model.getComponentType(type) : -1;
    for (int i = 1; i < count(node); i++) {
      int e = child(node, i);
      if (op(e) == 15 || op(e) == 9) continue;
      initializer(e, component);
    }
    link(node, type);
  }

  private void condition(int node) {
    int type = visitExpression(node);
    // Unboxed, the type must be 7, the boolean type, so Boolean passes as well.
    if (type != -1 && unboxed(type) != 7) error(node, "Incompatible types: found " + typeText(type) + ", required boolean");
  }

  /** The element type of a for-each loop over the type: an array's component or an Iterable's argument. */
  private int elementType(int type) {
    // Returns -2 when the source is unknown or Iterable cannot be found, and the caller then
    // reports nothing. A raw Iterable yields Object. A parameterized one yields its first argument
    // for flags 0 and 2, and Object otherwise, so List<String> gives String.
    if (type == -1) return -2;
    if (model.isArray(type)) return model.getComponentType(type);
    int iterable = classNamed("java.lang.Iterable");
    if (iterable == -1) return -2;
    int instance = model.instanceOf(type, iterable);
    if (instance == -1) return -1;
    if (!model.isParameterized(instance)) return object();
    int flag = model.getArgumentFlags(instance)[0];
    return flag == 0 || flag == 2 ? model.getTypeArguments(instance)[0] : object();
  }

  // -------------------------------------------------------------------------------------------
  // Conversions

  /** The primitive type of a boxed type; other types stay. */
  private int unboxed(int type) {
    int p = model.unboxedType(type);
    // A result of 0 from unboxedType means that the type is not a boxed one.
    return p == 0 ? type : p;
  }

  private boolean isNumeric(int type) {
    // Codes 1 to 8 are the primitives, and 7, the boolean type, is not numeric.
    return type >= 1 && type <= 8 && type != 7;
  }

  /** True when a value of type src may be assigned to a variable of type dst. */
  private boolean assignable(int value, int src, int dst) {
    // Unknown types always pass so that one error does not cascade, and 9, the void type, never
    // fits. A primitive target takes an unboxed value, a widening, or a constant that fits. For
    // byte b = 10 the literal is int, and constantFits checks 10 against byte.
    if (src == -1 || dst == -1 || src == dst) return true;
    if (src == 9) return false;
    if (model.isPrimitive(dst)) {
      int s = model.isPrimitive(src) ? src : model.unboxedType(src);
      if (s == 0) return false;
      if (s == dst || model.isSubtype(s, dst)) return true;
      return model.isPrimitive(src) && constantFits(value, src, dst);
    }
    // 10, the null type, fits every reference target. A primitive value fits a reference when its
    // boxed type is a subtype.
    if (src == 10) return true;
    if (model.isPrimitive(src)) {
      int boxed = model.resolvePrimitive(src);
      if (model.isSubtype(boxed, dst) || model.isPrimitiveSubtype(src, dst)) return true;
      return constantFits(value, src, dst);
    }
    if (model.isSubtype(src, dst)) return true;
    // Between reference types the type arguments are compared only for open types and approximate
    // nodes. Otherwise the erasures decide, so a raw List fits a List<String>.
    if (model.isOpen(src) || model.isOpen(dst) || approximate.contains(strip(value))) return model.isAssignable(src, dst);
    return model.isSubtype(model.getErasure(src), model.getErasure(dst));
  }

  private int strip(int node) {
    while (op(node) == 168) node = child(node, 1);
    return node;
  }

  private void assign(int value, int src, int dst, boolean checked) {
    if (!assignable(value, src, dst))
      error(value, "Incompatible types: found " + typeText(src) + ", required " + typeText(dst));
  }

  /** The value of a constant expression of literals, as ConstantEvaluator carries it, or null. */
  /** Whether the constant value of the node, of type src, fits into dst. */
  private boolean constantFits(int value, int src, int dst) {
    long[] constant = constantValue(value);
    // Only a known constant can narrow; checkConstantFits throws when the value is out of the
    // target's range.
    if (constant == null) return false;
    try {
      model.checkConstantFits(17, dst, src, constant[0]);
      return true;
    } catch (LoadException e) {
      return false;
    }
  }

  private long[] constantValue(int node) {
    try {
      switch (op(node)) {
        // Int literals drop a trailing L before parsing. Char literals get a leading quote added.
        case 2: return new long[] {model.parseIntLiteral(literal(node))};
        case 6: return new long[] {model.parseCharLiteral(tree.getStringValue(node).length() > 0 ? "'" + tree.getStringValue(node) : "''")};
        case 168: return constantValue(child(node, 1));
        case 1:
        case 161:
        case 159: {
          int ident = op(node) == 1 ? node : child(node, count(node) - 1);
          // A name is a constant only when it is already marked as a field (16), so it has to be
          // visited before this runs.
          return op(ident) == 1 && tree.getFirstSlot(ident) == 16 ? model.getFieldConstant(tree.getSecondSlot(ident)) : null;
        }
        case 170: {
          long[] v = constantValue(child(node, 1));
          // The operand types come from link slots filled by the earlier visit. A missing type
          // gives no constant.
          int t = tree.getLinkSlot(child(node, 1));
          return v == null || t <= 0 ? null : new long[] {model.applyUnary(op(child(node, 0)), v[0], t)};
        }
        case 172: {
          long[] a = constantValue(child(node, 0)), b = constantValue(child(node, 2));
          int ta = tree.getLinkSlot(child(node, 0)), tb = tree.getLinkSlot(child(node, 2));
          // Kind 17, the assignment as binary treats it, never yields a constant.
          if (a == null || b == null || ta <= 0 || tb <= 0 || op(child(node, 1)) == 17) return null;
          return new long[] {model.applyBinary(op(child(node, 1)), a[0], b[0], ta, tb)};
        }
      }
    } catch (LoadException e) {
    }
    return null;
  }

  private String literal(int node) {
    String text = tree.getStringValue(node);
    if (text.endsWith("l") || text.endsWith("L")) text = text.substring(0, text.length() - 1);
    return text;
  }

  // -------------------------------------------------------------------------------------------
  // Expressions

  /** The type of an expression, also kept in its link slot; -1 when it cannot be known. */
  private int visitExpression(int node) {
    // Every expression's type passes through link, so visited nodes keep their type in the link
    // slot.
    return link(node, expressionType(node));
  }

  private int thisType(int c) {
    return c == -1 ? -1 : model.getTypeContext(c);
  }

  private int expressionType(int node) {
    switch (op(node)) {
      // Each literal opcode maps to a fixed type code, 7 for the two boolean literals and 10 for
      // null. Opcode 67 gives the type of this in the current class.
      case 2: return 1;
      case 3: return 6;
      case 4: return 3;
      case 5: return 5;
      case 6: return 8;
      case 7: return classNamed("java.lang.String");
      case 66: return 10;
      case 68: case 74: return 7;
      case 67: return thisType(currentClass);
      case 1:
      case 161: {
        int[] idents = identsOf(node, 0, count(node), 2);
        int type = ambiguousName(idents, idents.length);
        // A name that resolves to a type or a package cannot stand as a value.
        if (nameKind == TYPE || nameKind == PACKAGE) {
          error(node, "Cannot resolve symbol " + name(idents[idents.length - 1]));
          return -1;
        }
        return type;
      }
      case 159: {
        int receiver = visitExpression(child(node, 0));
        // An unknown receiver gives an unknown field without a second error. A field read through
        // opcode 162 is looked up in the superclass.
        return receiver == -1 ? -1 : fieldAccess(child(node, 2), receiver);
      }
      case 162:
        return fieldAccess(child(node, 2), superclass());
      case 155: {
        int receiver = visitExpression(child(node, 0));
        return call(node, child(node, 3), receiver, child(node, 4), child(node, 2));
      }
      case 156: {
        int n = count(node);
        // Opcode 156 holds a dotted prefix before its last two children, the method name and the
        // arguments. With no prefix, -2 makes call search the enclosing classes and static
        // imports.
        int[] idents = identsOf(node, 0, n - 2, 3);
        int receiver = -2;
        if (idents.length > 0) {
          receiver = ambiguousName(idents, idents.length);
          if (nameKind == PACKAGE) {
            error(idents[idents.length - 1], "Cannot resolve symbol " + name(idents[idents.length - 1]));
            return -1;
          }
          if (receiver == -1) {
            // The arguments are still visited, so their names are marked even when the receiver is
            // unknown.
            argumentTypes(child(node, n - 1));
            return -1;
          }
        }
        return call(node, child(node, n - 2), receiver, child(node, n - 1), -1);
      }
      case 157:
        return call(node, child(node, 3), superclass(), child(node, 4), child(node, 2));
      case 163: {
        int[] args = argumentTypes(child(node, 1));
        // Calls of another constructor of this class (163) or of the superclass (164) pick a
        // constructor from the argument types and have the void type 9. Opcode 164 may have a
        // qualifying expression at child 0.
        if (args != null && currentClass != -1) findConstructor(thisType(currentClass), args, child(node, 1), -1);
        return 9;
      }
      case 164: {
        if (count(node) > 2) visitExpression(child(node, 0));
        int argsNode = child(node, count(node) - 1);
        int[] args = argumentTypes(argsNode);
        int s = superclass();
        if (args != null && s != -1) findConstructor(s, args, argsNode, -1);
        return 9;
      }
      case 176:
      case 177:
        return creation(node, -1);
      case 178: {
        int outer = visitExpression(child(node, 0));
        // An unknown outer instance passes -2, so creation neither resolves the type nor reports
        // it.
        return creation(child(node, 2), outer == -1 ? -2 : outer);
      }
      case 175:
        return arrayCreation(node);
      case 195:
        arrayInitializer(node, -1);
        return -1;
      case 165: {
        int array = visitExpression(child(node, 0));
        int index = visitExpression(child(node, 2));
        // The index must be integral after unboxing, and the result is the array's component type.
        if (index != -1 && !isIntegral(unboxed(index)))
          error(child(node, 2), "Incompatible types: found " + typeText(index) + ", required int");
        if (array == -1) return -1;
        if (!model.isArray(array)) {
          error(child(node, 0), "Array type expected; found " + typeText(array));
          return -1;
        }
        return model.getComponentType(array);
      }
      case 166: {
        int[] idents = identsOf(node, 0, count(node) - 2, 2);
        int type = ambiguousName(idents, idents.length);
        if (type == -1) return -1;
        if (nameKind != TYPE) {
          error(node, "Cannot resolve symbol " + name(idents[idents.length - 1]));
          return -1;
        }
        int c = model.getErasure(type);
        // When the last child has opcode 78, the result is the named class's first declared
        // supertype; otherwise it is the type of this in that class.
        if (op(child(node, count(node) - 1)) == 78) {
          try {
            return model.getDeclaredSupertype(c, 0);
          } catch (LoadException e) {
            return -1;
          }
        }
        return thisType(c);
      }
      case 167: {
        visitExpression(child(node, 0));
        // The type at children 2 and 3 is stored on the node, and the expression's result is
        // boolean.
        tree.setLinkByKind(node, resolveType(child(node, 2), child(node, 3)));
        return 7;
      }
      case 168:
        return visitExpression(child(node, 1));
      case 169:
        return cast(node);
      case 170:
        return prefix(node);
      case 171: {
        int type = visitExpression(child(node, 0));
        // Requires a numeric type after unboxing and keeps the operand's own type, so Integer
        // stays Integer.
        if (type != -1 && !isNumeric(unboxed(type))) operatorError(child(node, 1), type, -1);
        return type;
      }
      case 172:
        return binary(node);
      case 173:
        return conditional(node);
      case 174: {
        int type = resolveType(child(node, 0), child(node, 1));
        int c = classNamed("java.lang.Class");
        if (type == -1 || c == -1) return c;
        // Yields Class of the boxed type, and Class<Void> for the void type 9. For int it is
        // Class<Integer>.
        int arg = type == 9 ? classNamed("java.lang.Void") : model.resolvePrimitive(type);
        return arg == -1 ? c : model.createParameterized(c, new int[] {arg}, new int[] {0});
      }
    }
    return -1;
  }

  private static final int VALUE = 0, TYPE = 1, PACKAGE = 2;
  /** What the last ambiguousName found: a value, a type or a package. */
  private int nameKind;

  /** The identifier children of node from start to end (excluded), one every step children. */
  private int[] identsOf(int node, int start, int end, int step) {
    // A bare identifier is its own one-name path. Otherwise every identifier child in the range is
    // taken, in order.
    if (op(node) == 1) return new int[] {node};
    IntArrayList ids = new IntArrayList();
    for (int i = start; i < end; i++)
      if (op(child(node, i)) == 1) ids.add(child(node, i));
    int[] result = new int[ids.size()];
    for (int i = 0; i < result.length; i++) result[i] = ids.get(i);
    return result;
  }

  private int findLocal(int nameId) {
    // The search starts from the top, so the innermost variable shadows outer ones of the same
    // name.
    for (int i = locals - 1; i >= 0; i--)
      if (localName[i] == nameId) return i;
    return -1;
  }

  /** The context of the last field findFieldInScope found: the type of this of its class. */
  private int fieldContext;

  /**
   * The current class is searched, then its outer classes. After that come the static imports: a
   * single import whose last name matches, or an on-demand one whose whole path names the type.
   * fieldContext is set as a side result for fieldType.
   */
  private int findFieldInScope(int nameId) {
    for (int c = currentClass; c != -1; c = model.getOuterType(c)) {
      int f = model.findField(c, nameId);
      if (f != -1) {
        fieldContext = thisType(c);
        return f;
      }
    }
    int root = tree.getRoot();
    for (int i = 0; i < count(root); i++) {
      int node = child(root, i);
      if (op(node) != 213 && op(node) != 214) continue;
      int[] path = ConstantPool.importPath(tree, node);
      if (op(node) == 213 && path[path.length - 1] != nameId) continue;
      int type = model.qualifiedType(path, op(node) == 213 ? path.length - 1 : path.length);
      int f = type == -1 ? -1 : model.findField(type, nameId);
      if (f != -1) {
        fieldContext = type;
        return f;
      }
    }
    return -1;
  }

  /**
   * Resolves a dotted name: a variable, field, type or package first, then fields, member types,
   * classes and subpackages. Returns the value's type, or the type named; nameKind tells which.
   */
  private int ambiguousName(int[] idents, int n) {
    // Precedence is local variable, then field, then type, then package. A package alone cannot be
    // a value, so it needs more names after it. In a.b.C.f with no variable or type a, a and b are
    // packages, C is a type in b (kind 8), and f is its field (16); the result is f's type with
    // nameKind VALUE.
    int first = idents[0];
    int nameId = tree.getStringRef(first);
    int type = -1, pack = -1;
    nameKind = VALUE;
    int local = findLocal(nameId);
    if (local != -1) {
      mark(first, localParameter[local] ? 3 : 2, localNode[local], localType[local]);
      type = localType[local];
      if (type == -1) return -1;
    } else {
      int f = findFieldInScope(nameId);
      if (f != -1) {
        type = fieldType(f, fieldContext);
        mark(first, 16, f, type);
        if (type == -1) return -1;
      } else {
        int t = lookupType(nameId);
        if (t != -1) {
          mark(first, kindOfSimpleType(t), t, t);
          type = t;
          nameKind = TYPE;
        } else {
          pack = model.findSubpackage(model.getRootNode(), nameId);
          if (pack == -1 || n == 1) {
            error(first, "Cannot resolve symbol " + name(first));
            return -1;
          }
          mark(first, 6, pack, -1);
          nameKind = PACKAGE;
        }
      }
    }
    // After the first name, a value takes fields, a type takes a field or a member type, and a
    // package takes a type or a subpackage. A package is an error on the last name.
    for (int i = 1; i < n; i++) {
      int ident = idents[i];
      nameId = tree.getStringRef(ident);
      if (nameKind == VALUE) {
        type = fieldAccess(ident, type);
        if (type == -1) return -1;
      } else if (nameKind == TYPE) {
        int c = model.getErasure(type);
        int f = model.findField(c, nameId);
        if (f != -1) {
          type = fieldType(f, c);
          mark(ident, 16, f, type);
          nameKind = VALUE;
          if (type == -1) return -1;
        } else {
          int m = model.findMemberType(c, nameId);
          if (m == -1) {
            error(ident, "Cannot resolve symbol " + name(ident));
            return -1;
          }
          mark(ident, 17, m, m);
          type = m;
        }
      } else {
        int t = model.findInPackage(pack, nameId);
        if (t != -1) {
          mark(ident, 8, t, t);
          type = t;
          nameKind = TYPE;
        } else {
          pack = model.findSubpackage(pack, nameId);
          if (pack == -1 || i == n - 1) {
            error(ident, "Cannot resolve symbol " + name(ident));
            return -1;
          }
          mark(ident, 6, pack, -1);
        }
      }
    }
    return type;
  }

  private int fieldType(int f, int context) {
    try {
      return model.getFieldTypeIn(f, context);
    } catch (LoadException e) {
      return -1;
    }
  }

  /** A field read from a value of the type; arrays have their length. */
  private int fieldAccess(int ident, int type) {
    int nameId = tree.getStringRef(ident);
    // An array's length is marked with kind 0 and type 1, the int code, because it has no field to
    // point at.
    if (model.isArray(type) && nameId == lengthName) {
      mark(ident, 0, -1, 1);
      return 1;
    }
    int c = model.getErasure(type);
    int f = model.findField(c, nameId);
    if (f == -1) {
      if (tree.getStringRef(ident) != names.intern("")) error(ident, "Cannot resolve symbol " + name(ident));
      return -1;
    }
    // The field's type is computed in the receiver's type, so a field of type T read from a
    // Box<String> is typed String.
    int t = fieldType(f, type);
    mark(ident, 16, f, t);
    return t;
  }

  private int superclass() {
    if (currentClass == -1) return -1;
    try {
      return model.getDeclaredSupertype(currentClass, 0);
    } catch (LoadException e) {
      return -1;
    }
  }

  /** The types of the arguments of an Arguments node, which are visited; null when one is unknown. */
  private int[] argumentTypes(int args) {
    IntArrayList types = new IntArrayList();
    boolean known = true;
    // Separators (15 and 13) are skipped. Every argument is visited even after an unknown one, so
    // all their names are marked.
    for (int i = 1; i < count(args); i++) {
      int e = child(args, i);
      if (op(e) == 15 || op(e) == 13) continue;
      int t = visitExpression(e);
      known &= t != -1;
      types.add(t);
    }
    if (!known) return null;
    int[] result = new int[types.size()];
    for (int i = 0; i < result.length; i++) result[i] = types.get(i);
    return result;
  }

  private String argumentText(int[] args) {
    StringBuffer text = new StringBuffer("(");
    for (int i = 0; args != null && i < args.length; i++) text.append(i > 0 ? ", " : "").append(typeText(args[i]));
    return text.append(")").toString();
  }

  private int[] typeArguments(int node) {
    // Reads the same groups of four as arguments(), but ignores wildcards. An unresolved argument
    // stays in the result as -1.
    if (node == -1 || count(node) < 3) return new int[0];
    IntArrayList types = new IntArrayList();
    for (int j = 1; j + 2 < count(node); j += 4) types.add(resolveType(child(node, j + 1), child(node, j + 2)));
    int[] result = new int[types.size()];
    for (int i = 0; i < result.length; i++) result[i] = types.get(i);
    return result;
  }

  /**
   * A method call: the receiver's type, -2 for a call without receiver; the Arguments node and
   * the TypeArguments node (or -1). Returns the call's type.
   */
  private int call(int node, int ident, int receiver, int argsNode, int typeArgsNode) {
    int[] explicit = typeArguments(typeArgsNode);
    // The arguments are visited before the receiver is checked, so their names are marked in every
    // case.
    int[] args = argumentTypes(argsNode);
    if (receiver == -1) return -1;
    int nameId = tree.getStringRef(ident);
    IntArrayList candidates = null;
    int context = receiver;
    if (receiver == -2) {
      // The enclosing classes are searched from the innermost one, stopping at the first that has
      // methods of that name, so those hide the overloads of outer classes. The static imports are
      // searched only after that.
      for (int c = currentClass; c != -1; c = model.getOuterType(c)) {
        candidates = model.findMethods(thisType(c), nameId);
        context = thisType(c);
        if (candidates.size() > 0) break;
      }
      if (candidates == null || candidates.size() == 0) {
        int root = tree.getRoot();
        for (int i = 0; i < count(root); i++) {
          int imp = child(root, i);
          if (op(imp) != 213 && op(imp) != 214) continue;
          int[] path = ConstantPool.importPath(tree, imp);
          if (op(imp) == 213 && path[path.length - 1] != nameId) continue;
          int type = model.qualifiedType(path, op(imp) == 213 ? path.length - 1 : path.length);
          if (type == -1) continue;
          candidates = model.findMethods(type, nameId);
          context = type;
          if (candidates.size() > 0) break;
        }
      }
    } else {
      candidates = model.findMethods(receiver, nameId);
    }
    if (candidates == null || candidates.size() == 0) {
      if (nameId != names.intern("")) error(ident, "Cannot resolve method " + name(ident) + argumentText(args));
      return -1;
    }
    // With an argument type unknown, the first candidate is marked without a type and no error is
    // logged.
    if (args == null) {
      mark(ident, 20, candidates.get(0), -1);
      return -1;
    }
    int m = select(candidates, context, args, explicit);
    if (m == -1) {
      error(ident, "Cannot apply " + name(ident) + " to " + argumentText(args));
      mark(ident, 20, candidates.get(0), -1);
      return -1;
    }
    int type = returnType(node, m, context, args, explicit);
    mark(ident, 20, m, type);
    return type;
  }

  /** The most specific of the candidates that take the arguments, or -1. */
  private int select(IntArrayList candidates, int context, int[] args, int[] explicit) {
    IntArrayList applicable = new IntArrayList();
    // Three passes until one of them applies: the arguments as they are, unboxed, then boxed with
    // resolvePrimitive. Raw arguments whose erasures fit come last.
    for (int pass = 0; pass < 3 && applicable.size() == 0; pass++) {
      int[] a = args;
      if (pass > 0) {
        a = (int[])args.clone();
        for (int i = 0; i < a.length; i++) a[i] = pass == 1 ? unboxed(a[i]) : model.resolvePrimitive(a[i]);
      }
      for (int i = 0; i < candidates.size(); i++)
        if (model.matchesPrefix(candidates.get(i), context, a, 0, a.length, explicit, 0, explicit.length)
            && arraysFit(candidates.get(i), a)) applicable.add(candidates.get(i));
    }
    // Unchecked: a generic method takes raw arguments whose erasures fit.
    for (int i = 0; i < candidates.size() && applicable.size() == 0; i++)
      if (fitsErased(candidates.get(i), args)) applicable.add(candidates.get(i));
    if (applicable.size() == 0) return -1;
    // Methods that take the arguments without boxing come first, as in the first phase of javac.
    IntArrayList exact = new IntArrayList();
    for (int i = 0; i < applicable.size(); i++)
      if (!needsBoxing(applicable.get(i), args)) exact.add(applicable.get(i));
    if (exact.size() > 0) applicable = exact;
    // The scan replaces the best only with a candidate more specific than it. For f(Object) and
    // f(String) called with a String, both apply and f(String) wins.
    int best = applicable.get(0);
    for (int i = 1; i < applicable.size(); i++)
      if (moreSpecific(applicable.get(i), best, context)) best = applicable.get(i);
    return best;
  }

  /** False when an array argument cannot become its parameter's erasure, such as byte[] and T[]. */
  private boolean arraysFit(int m, int[] args) {
    try {
      // An array argument must fit the erasure of its parameter. A failed load rejects the method.
      for (int i = 0; i < args.length && i < model.getParameterCount(m); i++)
        if (model.isArray(args[i]) && !model.isAssignable(args[i], model.getErasure(model.getParameterType(m, i)))) return false;
    } catch (LoadException e) {
      return false;
    }
    return true;
  }

  private boolean fitsErased(int m, int[] args) {
    boolean raw = false;
    for (int i = 0; i < args.length; i++) raw |= model.isRaw(args[i]);
    // Used only when some argument is raw and the counts match. Each boxed argument's erasure must
    // be a subtype of the parameter's erasure, unless it is null or unboxes to a primitive
    // parameter.
    if (!raw || model.getParameterCount(m) != args.length) return false;
    try {
      for (int i = 0; i < args.length; i++) {
        int p = model.getErasure(model.getParameterType(m, i)), a = model.getErasure(model.resolvePrimitive(args[i]));
        if (a != 10 && !model.isSubtype(a, p) && !(model.isPrimitive(p) && unboxed(args[i]) == p)) return false;
      }
    } catch (LoadException e) {
      return false;
    }
    return true;
  }

  private boolean needsBoxing(int m, int[] args) {
    try {
      for (int i = 0; i < args.length && i < model.getParameterCount(m); i++) {
        int p = model.getParameterType(m, i);
        // A varargs parameter is compared through its component type unless the argument is an
        // array. Null (10) never needs boxing.
        if (model.isVarargs(m) && i == model.getParameterCount(m) - 1 && !model.isArray(args[i])) p = model.getComponentType(p);
        if (args[i] != 10 && model.isPrimitive(args[i]) != model.isPrimitive(p)) return true;
      }
    } catch (LoadException e) {
    }
    return false;
  }

  private boolean moreSpecific(int a, int b, int context) {
    // A non-varargs method beats a varargs one. Methods with different parameter counts are not
    // comparable. Otherwise each parameter erasure of a must equal, or be a subtype of, that of b.
    if (model.isVarargs(a) != model.isVarargs(b)) return !model.isVarargs(a);
    int n = model.getParameterCount(a);
    if (n != model.getParameterCount(b)) return false;
    try {
      for (int i = 0; i < n; i++) {
        int pa = model.getErasure(model.getParameterTypeIn(a, context, i));
        int pb = model.getErasure(model.getParameterTypeIn(b, context, i));
        if (pa != pb && !model.isSubtype(pa, pb)) return false;
      }
    } catch (LoadException e) {
      return false;
    }
    return true;
  }

  /** The type a call of m returns, its type variables inferred from the arguments. */
  private int returnType(int node, int m, int context, int[] args, int[] explicit) {
    if (model.isConstructor(m)) return 9;
    try {
      // A method without type parameters returns its type seen from the receiver. A generic one
      // infers its type from the packed arguments. An open result, or a failed load, marks the
      // node approximate and falls back to resolveType.
      if (model.getMethodTypeParameterCount(m) == 0) return model.getReturnTypeIn(m, context);
      int[] a = varargsPacked(m, args);
      int type = model.resolveIn(m, context, a, 0, a.length, explicit, 0, explicit.length);
      if (model.isOpen(type)) {
        approximate.add(node);
        return model.resolveType(type);
      }
      return type;
    } catch (LoadException e) {
      approximate.add(node);
      try {
        return model.resolveType(model.getReturnTypeIn(m, context));
      } catch (LoadException f) {
        return -1;
      }
    }
  }

  /** The arguments of a varargs call with the trailing ones packed into one array argument. */
  private int[] varargsPacked(int m, int[] args) throws LoadException {
    int w = model.getParameterCount(m);
    // A call that already passes an array for the varargs parameter is left as it is. A call with
    // no varargs argument uses the parameter's erasure.
    if (!model.isVarargs(m) || args.length == w && model.isArray(args[w - 1])) return args;
    int[] packed = new int[w];
    System.arraycopy(args, 0, packed, 0, w - 1);
    if (args.length < w) {
      packed[w - 1] = model.getErasure(model.getParameterType(m, w - 1));
      return packed;
    }
    // The trailing arguments are boxed and combined with leastUpperBound, skipping nulls. For
    // m(String, int...) called with (s, 1, 2) the last slot becomes an array of Integer; all nulls
    // give an array of Object.
    int element = model.resolvePrimitive(args[w - 1]);
    for (int i = w; i < args.length; i++) {
      int next = model.resolvePrimitive(args[i]);
      try {
        element = element == 10 ? next : next == 10 ? element : model.leastUpperBound(element, next);
      } catch (LoadException e) {
        element = model.getObjectType();
      }
    }
    packed[w - 1] = model.createArray(element == 10 ? model.getObjectType() : element, 5);
    return packed;
  }

  /**
   * The constructor of the type that takes the arguments; the type's name (ident, or -1) is marked
   * as the constructor's. Reports when there is none.
   */
  private int findConstructor(int type, int[] args, int argsNode, int ident) {
    int c = model.getErasure(type);
    IntArrayList candidates = model.findMethods(c, initName);
    // A type without constructors returns -1 without an error.
    if (candidates.size() == 0) return -1;
    int m = select(candidates, type, args, new int[0]);
    if (m == -1) {
      error(argsNode, "Cannot resolve constructor " + model.getSimpleName(c) + argumentText(args));
      return -1;
    }
    if (ident != -1 && op(ident) == 1) {
      int kind = tree.getFirstSlot(ident);
      // The name was marked first by resolveType; its type kind turns into the constructor kind: 8
      // gives 22, 10 gives 24, 17 gives 25, and any other kind gives 23.
      kind = kind == 8 ? 22 : kind == 10 ? 24 : kind == 17 ? 25 : 23;
      tree.setPair(ident, kind, m);
    }
    return m;
  }

  /** The last identifier of a Type node: the class name. */
  private int typeIdent(int type) {
    for (int i = count(type) - 1; i >= 0; i--)
      if (op(child(type, i)) == 1) return child(type, i);
    return -1;
  }

  /** new with a class body or without; outer is the type of the qualifying instance, or -1. */
  private int creation(int node, int outer) {
    int typeNode = child(node, 2);
    int type;
    // outer.new Inner(): the name is looked up only as a member type of the outer instance's
    // erasure, and that segment's own type arguments are applied.
    if (outer >= 0 && count(typeNode) > 0 && op(child(typeNode, 0)) == 1) {
      int ident = child(typeNode, 0);
      type = model.findMemberType(model.getErasure(outer), tree.getStringRef(ident));
      if (type == -1) error(ident, "Cannot resolve symbol " + name(ident));
      else {
        mark(ident, 17, type, type);
        if (count(child(typeNode, 1)) > 0) type = arguments(child(typeNode, 1), type);
        link(typeNode, type);
      }
    } else if (outer == -2) {
      type = -1;
    } else {
      type = resolveType(typeNode, -1);
    }
    // The arguments are visited first. With the type unknown, an anonymous body is still visited
    // so that its names are marked.
    int[] args = argumentTypes(child(node, 3));
    if (type == -1) {
      if (op(node) == 177) visitType(node);
      return -1;
    }
    if (model.isTypeVariable(type) || !model.isClass(model.getErasure(type))) {
      error(typeNode, "Cannot instantiate " + typeText(type));
      return -1;
    }
    int c = model.getErasure(type);
    if (op(node) == 176) {
      // Without a body, interfaces and abstract classes cannot be created. With a body, an
      // interface has no constructor to look up, and the anonymous class's id is returned when the
      // model knows it.
      if (model.isInterface(c) || model.isAbstract(c)) error(typeNode, typeText(c) + " is abstract; cannot be instantiated");
      else if (args != null) findConstructor(type, args, child(node, 3), typeIdent(typeNode));
      return type;
    }
    if (!model.isInterface(c) && args != null) findConstructor(type, args, child(node, 3), typeIdent(typeNode));
    visitType(node);
    int anonymous = model.classAt(file, tree.getOperand(node));
    return anonymous == -1 ? type : anonymous;
  }

  private int arrayCreation(int node) {
    int type = resolveType(child(node, 1), -1);
    int dims = child(node, 2);
    for (int i = 0; i < count(dims); i++) {
      int d = child(dims, i);
      // Each child of opcode 10 adds one dimension. 11 and 212 are skipped, and every other child
      // is a size expression that must be integral after unboxing.
      if (op(d) == 10) {
        if (type != -1) type = model.createArray(type, 5);
      } else if (op(d) != 11 && op(d) != 212) {
        int t = visitExpression(d);
        if (t != -1 && !isIntegral(unboxed(t))) error(d, "Incompatible types: found " + typeText(t) + ", required int");
      }
    }
    if (count(node) > 3) arrayInitializer(child(node, 3), type);
    return type;
  }

  private boolean isIntegral(int type) {
    // Codes 1, 2, 4 and 8 are the integral ones; the message for a wrong index asks for int.
    return type == 1 || type == 2 || type == 4 || type == 8;
  }

  private int cast(int node) {
    int type = resolveType(child(node, 1), child(node, 2));
    int source = visitExpression(child(node, 4));
    if (type == -1 || source == -1 || source == type) return type;
    boolean ok;
    // Between primitives, the boolean code 7 casts only to itself. To a primitive, the source must
    // unbox, or the boxed target must be a subtype of it, as for (int) an Object. From a
    // primitive, the boxed source must be a subtype of the target. Between references, null is
    // accepted, and otherwise isAssignable decides.
    if (model.isPrimitive(type) && model.isPrimitive(source)) ok = (type == 7) == (source == 7);
    else if (model.isPrimitive(type)) ok = model.unboxedType(source) != 0 || model.isSubtype(model.resolvePrimitive(type), source);
    else if (model.isPrimitive(source)) ok = model.isSubtype(model.resolvePrimitive(source), type);
    else ok = source == 10 || model.isAssignable(source, type);
    if (!ok) error(node, "Inconvertible types: cannot cast " + typeText(source) + " to " + typeText(type));
    return type;
  }

  private void operatorError(int operator, int a, int b) {
    error(operator, "Operator " + AccessFlags.kindName(op(operator)) + " cannot be applied to " + typeText(a)
        + (b == -1 ? "" : ", " + typeText(b)));
  }

  private int prefix(int node) {
    int operator = op(child(node, 0));
    int type = visitExpression(child(node, 1));
    if (type == -1) return -1;
    try {
      // Operators 22 and 28 need a numeric type and keep the operand's type. Any other operator
      // gets its type from primitiveCast on the unboxed operand, which throws on a bad operand.
      if (operator == 22 || operator == 28) {
        if (!isNumeric(unboxed(type))) throw new LoadException();
        return type;
      }
      return model.primitiveCast(operator, unboxed(type));
    } catch (LoadException e) {
      operatorError(child(node, 0), type, -1);
      return -1;
    }
  }

  private int binary(int node) {
    int left = child(node, 0), operator = child(node, 1), right = child(node, 2);
    int kind = op(operator);
    int before = errors;
    int a = visitExpression(left);
    int unknown = errors;
    int b = kind == 17 && op(right) == 195 ? -1 : visitExpression(right);
    // "x = value" with an unknown x, the last entry of the log: it offers to declare x.
    if (kind == 17 && a == -1 && b > 0 && before + 1 == unknown && unknown == errors && op(left) == 161 && count(left) == 1) offerDeclarations(node, left, b);
    if (kind == 17) {
      // An assignment yields the left side's type. An array initializer on the right is checked
      // against it and is not visited as an expression.
      if (op(right) == 195) arrayInitializer(right, a);
      else assign(right, b, a, true);
      return a;
    }
    if (a == -1 || b == -1) return -1;
    int string = classNamed("java.lang.String");
    // With a String on the left, kind 23 keeps the String type.
    if (kind == 23 && a == string) return a;
    try {
      if (kind == 18 || kind == 35) {
        // When one side is primitive and the other is not, both are unboxed unless either one is
        // null.
        if (model.isPrimitive(a) != model.isPrimitive(b)) {
          if (b != 10 && a != 10) {
            a = unboxed(a);
            b = unboxed(b);
          }
        }
        return model.combineOp(kind, a, b);
      }
      if (kind == 21 && (a == string || b == string)) return model.combineOp(kind, a, b);
      int result = model.combineOp(kind, unboxed(a), unboxed(b));
      // A compound assignment keeps the left side's type, so in b += 1 with a byte b the result is
      // byte.
      return isAssignment(kind) ? a : result;
    } catch (LoadException e) {
      operatorError(operator, a, b);
      return -1;
    }
  }

  private static boolean isAssignment(int kind) {
    // The kinds whose result is the type of the left operand.
    switch (kind) {
      case 20: case 23: case 29: case 31: case 33: case 37: case 40: case 43: case 47: case 52: case 53:
        return true;
    }
    return false;
  }

  private int conditional(int node) {
    condition(child(node, 0));
    int a = visitExpression(child(node, 2)), b = visitExpression(child(node, 4));
    if (a == -1 || b == -1) return -1;
    if (a == b) return a;
    try {
      int ua = unboxed(a), ub = unboxed(b);
      long[] ca = constantValue(child(node, 2)), cb = constantValue(child(node, 4));
      // An int constant on one side, with type 2, 4 or 8 on the other, goes through
      // fitConstantType with the other side's type. For flag ? someShort : 1 that type is 2.
      if (ub == 1 && cb != null && (ua == 2 || ua == 4 || ua == 8)) return model.fitConstantType(ua, 1, cb[0]);
      if (ua == 1 && ca != null && (ub == 2 || ub == 4 || ub == 8)) return model.fitConstantType(ub, 1, ca[0]);
      // Numeric sides with at least one primitive unify as primitives. A null side yields the
      // other's boxed type. Otherwise the boxed types unify, or fall back to their least upper
      // bound.
      if (isNumeric(ua) && isNumeric(ub) && (model.isPrimitive(a) || model.isPrimitive(b))) return model.unifyPrimitive(ua, ub);
      int ra = model.resolvePrimitive(a), rb = model.resolvePrimitive(b);
      if (ra == 10) return rb;
      if (rb == 10) return ra;
      try {
        return model.unifyPrimitive(ra, rb);
      } catch (LoadException e) {
        return model.leastUpperBound(ra, rb);
      }
    } catch (LoadException e) {
      // When a load fails, the result is Object and the node is marked approximate, so assignments
      // from it are checked loosely.
      approximate.add(node);
      return object();
    }
  }
}
