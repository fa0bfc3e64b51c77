/*
 * Rebuilds the import declarations of a Java source file from the symbols its syntax tree
 * references, leaving the actual text edits to subclasses. Each public operation resolves the file
 * path to an id, brackets its work with beginBatch and endBatch, borrows the tree from treeCache
 * and returns it with release. organizeImports collects qualified references and unresolved simple
 * names, and resolves those names through the existing imports and then the symbol table. If any
 * name stays ambiguous it stops and passes the candidates to applyEdits; otherwise it decides per
 * package between a wildcard and single imports, emits sorted import text and calls replaceRange.
 * replaceImports instead lets resolver build imports for one symbol.
 */
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public abstract class ImportOrganizer {

  // Fields

  private final JavaSourceWriter resolver;
  private final StringTable nameFormatter;
  private final BuildTask sourceIndex;
  private final ExtendedSession symbolTable;
  /**
   * Trees obtained with get(file) are handed back with release(file) on every normal return path.
   */
  private final PageCache treeCache;
  private final Listener treeEditor;


  // Abstract methods

  public abstract void applyEdits(Hashtable table);

  /**
   * endBatch closes the batch that beginBatch opened; both public operations call beginBatch only
   * after the path has resolved.
   */
  public abstract void endBatch();

  public abstract void beginBatch();

  /**
   * organizeImports passes (start line, start column, end line, end column); replaceImports passes
   * (start line, end line, start line, end line) taken from resolver.
   */
  public abstract void replaceRange(String a, int s1, int e1, int s2, int e2,
                                    String s);


  // Methods

  public ImportOrganizer(StringTable nameFormatter, BuildTask sourceIndex,
                         ExtendedSession symbolTable, PageCache treeCache,
                         Listener treeEditor, JavaSourceWriter resolver) {
    this.resolver = resolver;
    this.nameFormatter = nameFormatter;
    this.sourceIndex = sourceIndex;
    this.symbolTable = symbolTable;
    this.treeCache = treeCache;
    this.treeEditor = treeEditor;
  }

  // Inserts the imports needed by the given symbol

  public void replaceImports(String a, ConnectionOptions o, int m) {
    int file;
    try {
      // An IOException is rethrown as a RuntimeException that carries only its message, before any
      // batch has been opened.
      file = sourceIndex.resolvePath(a);
    } catch (IOException e) {
      throw new RuntimeException(e.toString());
    }
    beginBatch();

    final BytecodeNavigator tree = treeCache.get(file);

    treeEditor.visit(tree);

    IntHashSet intHashSet = new IntHashSet();
    // The single symbol m is wrapped in a set because buildImports takes a set.
    intHashSet.add(m);

    String it = resolver.buildImports(tree, intHashSet, o);
    // Empty output means no edit, but the batch is still closed and the tree released.
    if (it.length() > 0) {
      int start = resolver.getFirstLineNumber(tree);
      int end = resolver.getLastLineNumber(tree);
      replaceRange(a, start, end, start, end, it);
    }

    treeCache.release(file);

    endBatch();
  }

  public void organizeImports(String a,        // Filename
                              ConnectionOptions o, Hashtable q) {


    IntArrayList itemRefs;    // Static single-name imports
    IntArrayList packageRefs; // Static on-demand imports

    // Get file tree
    int file;
    try {
      file = sourceIndex.resolvePath(a);
    } catch (IOException e) {
      throw new RuntimeException(e.toString());
    }
    beginBatch();
    BytecodeNavigator tree = treeCache.get(file);
    // See if the imports need organizing
    int children = tree.getChildCount(tree.getRoot());
    // A root with exactly two children leaves the file untouched.
    if (children == 2) {
      treeCache.release(file);
      endBatch();
      return;
    }
    treeEditor.visit(tree);
    // The range starts at root child 1. end and ec default to that start, so if no later child is
    // an import the range is empty and the text is inserted there.
    int start = tree.getStartLine(tree.getChild(tree.getRoot(), 1));
    int sc = tree.getStartColumn(tree.getChild(tree.getRoot(), 1));
    int end = start, ec = sc;
    // Find the end of the last import declaration
    for (int r = 2; r < children; r++) {
      switch (tree.getOpcode(tree.getChild(tree.getRoot(), r))) {
      case 213:
      case 214:
      case 225:
      case 226:
        end = tree.getEndLine(tree.getChild(tree.getRoot(), r));
        ec = tree.getEndColumn(tree.getChild(tree.getRoot(), r));
        break;
      default:
      }
    }

    // Compute packages required for all import items

    IntMap refs = new IntMap();
    // refs maps a simple-name index to its symbol; names holds simple names not yet bound to a
    // symbol.
    IntHashSet names = new IntHashSet();
    collectReferences(tree, tree.getRoot(), refs, names);

    // Resolve the remaining simple names; ambiguous ones use the
    // choice given in q

    Hashtable table = new Hashtable();
    // Removes from names those bound by the file's existing single-type or wildcard imports and
    // adds their symbols to refs.
    collectNames(tree, names, refs);
    names.iterator.reset();
    while (names.iterator.hasNext()) {
      int name = names.iterator.next();
      // Returns -1 and adds an entry to table when the name is ambiguous and q holds no choice for
      // it.
      int ref = resolveAmbiguous(name, q, table);
      try {
        // Symbols of the implicit package need no import; a LoadException drops the name.
        if (ref != -1 && symbolTable.getPackage(ref) != symbolTable.getImplicitPackage()) {
          refs.put(name, ref);
        }
      } catch (LoadException e) {
      }
    }
    // If there are ambiguities then return
    if ( ! table.isEmpty()) {
      treeCache.release(file);
      endBatch();
      applyEdits(table);
      return;
    }
    // Count package occurrencies
    // If the number of packages is greater than the treshold then
    // create a wildcard java.xxx.* import

    IntMap counter = new IntMap();
    refs.iterator.reset();
    while (refs.iterator.hasNext()) {
      int ref = refs.iterator.nextValue();
      int package_;
      if (symbolTable.isTopLevel(ref)) {
        package_ = symbolTable.getPackage(ref);
      } else {
        package_ = symbolTable.getEnclosingType(ref);
      }
      if ( ! counter.containsKey(package_)) {
        counter.put(package_, 1);
      } else {
        counter.put(package_, counter.get(package_) + 1);
      }
    }

    // Collect packages with wildcard imports
    // Collect class imports

    IntHashSet classSet = new IntHashSet();

    IntHashSet wildcardPackages = new IntHashSet();

    refs.iterator.reset();
    while (refs.iterator.hasNext()) {
      int ref = refs.iterator.nextValue();
      int refPackage;
      if (symbolTable.isTopLevel(ref)) {
        refPackage = symbolTable.getPackage(ref);
      } else {
        refPackage = symbolTable.getEnclosingType(ref);
      }
      if (counter.get(refPackage) <= o.timeout) {
        classSet.add(ref);
      } else {
        wildcardPackages.add(refPackage);
      }
    }

    // Mark ambiguous class references to wildcard packages

    IntHashSet ambiguouslySet = new IntHashSet();
    refs.iterator.reset();
    while (refs.iterator.hasNext()) {
      int ref = refs.iterator.nextValue();
      if ( ! classSet.contains(ref)) {
        int refClass = symbolTable.getNameIndex(ref);
        boolean hasPackage = false;
        wildcardPackages.iterator.reset();
        while (wildcardPackages.iterator.hasNext()) {
          int scanPackage = wildcardPackages.iterator.next();
          if (symbolTable.isPackage(scanPackage) &&
              symbolTable.findInPackage(scanPackage, refClass) != -1) {
            if (hasPackage) {
              ambiguouslySet.add(ref);
            }
            hasPackage = true;
          } else if (symbolTable.isClass(scanPackage) &&
                     symbolTable.getNestedTypes(scanPackage).containsKey(refClass)) {
            if (hasPackage) {
              ambiguouslySet.add(ref);
            }
            hasPackage = true;
          }
        }
        // A LoadException leaves the reference unmarked.
        try {
          if (( ! symbolTable.isTopLevel(ref) ||
                symbolTable.getPackage(ref) != symbolTable.getImplicitPackage()) &&
              symbolTable.findInPackage(symbolTable.getImplicitPackage(), refClass) != -1 &&
              hasPackage) {
            ambiguouslySet.add(ref);
          }
        } catch (LoadException e) {
        }
      }
    }

    // Import ambiguous class references explicitly

    classSet.addAllSet(ambiguouslySet);

    // Collect static imports

    itemRefs = new IntArrayList();
    packageRefs = new IntArrayList();
    for (int r = 1; r < children; r++) {
      int item = tree.getChild(tree.getRoot(), r);
      switch (tree.getOpcode(item)) {
      case 213: // static single-name import
        {
          int name = tree.getChild(item, tree.getChildCount(item) - 2);
          if (tree.getFirstSlot(name) != 0) {
            itemRefs.add(tree.getSecondSlot(name));
          }
        }
        break;
      case 214: // static on-demand import
        {
          int name = tree.getChild(item, tree.getChildCount(item) - 4);
          if (tree.getFirstSlot(name) != 0) {
            packageRefs.add(tree.getSecondSlot(name));
          }
        }
        break;
      default:
      }
    }
    // The tree is not used after this point; the text below is built from symbolTable alone.
    treeCache.release(file);

    // Generate source code for imports

    String source = "";

    // Wildcard package imports and class imports
    {
      String[] wcIdentifiers = new String[classSet.size()];
      int i = 0;
      classSet.iterator.reset();
      while (classSet.iterator.hasNext()) {
        int ref = classSet.iterator.next();
        String refIdent = symbolTable.getQualifiedName(ref);
        wcIdentifiers[i++] = refIdent;
      }
      // Both arrays are sorted by String.compareTo; an empty array is passed as range 0..-1 and
      // left as is.
      quickSort(wcIdentifiers, 0, wcIdentifiers.length - 1);

      String[] imIdentifiers = new String[wildcardPackages.size()];
      i = 0;
      wildcardPackages.iterator.reset();
      while (wildcardPackages.iterator.hasNext()) {
        int ref = wildcardPackages.iterator.next();
        String refIdent = symbolTable.getQualifiedName(ref);
        imIdentifiers[i++] = refIdent;
      }
      quickSort(imIdentifiers, 0, imIdentifiers.length - 1);

      // Groups are emitted in the order wildcard, single-class, static on-demand, static
      // single-name; the extra "\n" before each later group leaves a blank line, for example
      // "import java.util.*;\n\nimport java.io.File;".
      for (int l = 0; l < imIdentifiers.length; l++) {
        if (source.length() > 0) {
          source += "\n";
        }
        source += "import " + imIdentifiers[l] + ".*;";
      }

      if (wcIdentifiers.length > 0) {
        if (source.length() > 0) {
          source += "\n";
        }
        for (int l = 0; l < wcIdentifiers.length; l++) {
          if (source.length() > 0) {
            source += "\n";
          }
          source += "import " + wcIdentifiers[l] + ";";
        }
      }
    }

    // Static wildcard package imports
    if (packageRefs.size() > 0) {
      if (source.length() > 0) {
        source += "\n";
      }
      for (int l = 0; l < packageRefs.size(); l++) {
        if (source.length() > 0) {
          source += "\n";
        }
        source += "import " + "static " +
                      symbolTable.getQualifiedName(packageRefs.get(l)) + ".*;";
      }
    }

    // Static class and member imports
    if (itemRefs.size() > 0) {
      if (source.length() > 0) {
        source += "\n";
      }
      for (int l = 0; l < itemRefs.size(); l++) {
        if (source.length() > 0) {
          source += "\n";
        }
        String identifier;
        int ref = itemRefs.get(l);
        // Static fields and methods are written as the owner's qualified name, a dot and the
        // member's simple name.
        if (symbolTable.isField(ref) || symbolTable.isMethod(ref)) {
          identifier =
            symbolTable.getQualifiedName(symbolTable.getOwner(ref)) + "." +
                   nameFormatter.getString(symbolTable.getNameIndex(ref));
        } else {
          identifier = symbolTable.getQualifiedName(ref);
        }
        source += "import " + "static " + identifier + ";";
      }
    }

    // If there is no imports to replace then add an empty line after
    if (source.length() > 0 &&
        start == end &&
           sc == ec) {
      // When the range is an empty insertion point, two newlines separate the new imports from the
      // code that follows.
      source += "\n\n";
    }
    replaceRange(a, start, sc, end, ec, source);
    endBatch();
  }

  /**
   * Visits every node depth-first. Nodes with opcode 1 are classified by their first slot: slot 0
   * adds a simple name longer than one character that is the first child of a 180, 161 or 156
   * node; slots 10 and 17 record the symbol itself; slots 24 and 25 record the symbol's owner.
   */
  private void collectReferences(BytecodeNavigator tree, int node,
                                 IntMap refs, IntHashSet names) {
    if (tree.getOpcode(node) == 1) {

      switch (tree.getFirstSlot(node)) {
      case 0:
        // Simple name that heads its parent expression
        if ((tree.getOpcode(tree.getNext(node)) == 180 ||
             tree.getOpcode(tree.getNext(node)) == 161 ||
             tree.getOpcode(tree.getNext(node)) == 156) &&
            tree.getChild(tree.getNext(node), 0) == node &&
            nameFormatter.getLength(tree.getStringRef(node)) > 1) {
          names.add(tree.getStringRef(node));
        }
        break;

      case 10:
      case 17:
        {
          int ref = tree.getSecondSlot(node);
          try {
            if (symbolTable.getPackage(ref) != symbolTable.getImplicitPackage()) {
              // refs is keyed by simple-name index, so a later symbol with the same simple name
              // replaces an earlier one.
              refs.put(symbolTable.getNameIndex(ref), ref);
            }
          } catch (LoadException e) {
          }
        }
        break;

      case 24:
      case 25:
        {
          int ref = symbolTable.getOwner(tree.getSecondSlot(node));
          try {
            if (symbolTable.getPackage(ref) != symbolTable.getImplicitPackage()) {
              refs.put(symbolTable.getNameIndex(ref), ref);
            }
          } catch (LoadException e) {
          }
        }
        break;

      }
    }
    int children = tree.getChildCount(node);
    for (int r = 0; r < children; r++) {
      collectReferences(tree, tree.getChild(node, r), refs, names);
    }
  }

  /**
   * The name is ambiguous when its visible candidates span two or more packages other than the
   * implicit one. Without a choice in table2 it stores their qualified package names in table
   * under the simple name and returns -1. With a choice it returns the first visible candidate in
   * the chosen package, otherwise the first visible candidate, or -1 if there is none.
   */
  private int resolveAmbiguous(final int name, Hashtable table2,
                               Hashtable table) {
    String ambiguousName = null;

    IntHashSet intHashSet = symbolTable.findSymbols(name);
    if (intHashSet.size() > 1) {
      IntHashSet set = new IntHashSet();
      intHashSet.iterator.reset();
      while (intHashSet.iterator.hasNext()) {
        int ref = intHashSet.iterator.next();
        if ( ! symbolTable.isHidden(ref)) {
          int refClass = symbolTable.getPackage(ref);
          try {
            if (symbolTable.getImplicitPackage() != refClass) {
              set.add(refClass);
            }
          } catch (LoadException e) {
          }
        }
      }

      if (set.size() > 1) {
        String a = nameFormatter.getString(name);
        if ( ! table2.containsKey(a)) {
          Vector v = new Vector();
          set.iterator.reset();
          while (set.iterator.hasNext()) {
            int n = set.iterator.next();
            v.addElement(symbolTable.getQualifiedName(n));
          }
          String[] s = new String[v.size()];
          v.copyInto(s);
          table.put(a, s);
          return -1;
        } else {
          // The value stored in table2 must be a String naming the chosen package.
          ambiguousName = (String) table2.get(a);
        }
      }
    }

    if (intHashSet.size() > 0) {
      intHashSet.iterator.reset();
      while (intHashSet.iterator.hasNext()) {
        int ref = intHashSet.iterator.next();
        if ( ! symbolTable.isHidden(ref)) {
          if (ambiguousName == null ||
              symbolTable.getQualifiedName(symbolTable.getPackage(ref)).equals(ambiguousName)) {
            return ref;
          }
        }
      }
    }

    return -1;
  }

  /**
   * Single-type imports (225) bind a name directly. For wildcard imports (226) a name binds only
   * when every non-hidden match among the imported packages is the same symbol; a visible match
   * replaces a hidden one.
   */
  private void collectNames(BytecodeNavigator tree, IntHashSet names,
                            IntMap refs) {
    int fileType = tree.getRoot();
    int children = tree.getChildCount(fileType);
    // Collect single-type imports
    for (int r = 0; r < children; r++) {
      int node = tree.getChild(fileType, r);
      if (tree.getOpcode(node) == 225) {
        int nameNode = tree.getChild(node, tree.getChildCount(node) - 2);
        if (tree.getFirstSlot(nameNode) == 8 ||
            tree.getFirstSlot(nameNode) == 17) {
          int ref = tree.getStringRef(nameNode);
          if (names.contains(ref)) {
            refs.put(ref, tree.getSecondSlot(nameNode));
            names.remove(ref);
          }
        }
      }
    }
    // Collect import wildcards
    IntHashSet packages = new IntHashSet();
    IntHashSet wcPackages = new IntHashSet();
    for (int r = 0; r < children; r++) {
      int node = tree.getChild(fileType, r);
      if (tree.getOpcode(node) == 226) {
        int packageNode = tree.getChild(node, tree.getChildCount(node) - 4);
        if (tree.getFirstSlot(packageNode) == 6) {
          int packageSymbol = tree.getSecondSlot(packageNode);
          try {
            if (packageSymbol != symbolTable.getImplicitPackage()) {
              packages.add(packageSymbol);
            }
          } catch (LoadException e) {
          }
        }
      }
    }
    names.iterator.reset();
    while (names.iterator.hasNext()) {
      int ref = names.iterator.next();
      int uniquePackage = -1;
      boolean isUnique = true;
      packages.iterator.reset();
      while (packages.iterator.hasNext()) {
        int pref = packages.iterator.next();
        if (symbolTable.findInPackage(pref, ref) != -1) {
          try {
            int refPackage = symbolTable.lookupName(pref, ref);
            if (uniquePackage == -1 ||
                uniquePackage == refPackage) {
              uniquePackage = refPackage;
            } else {
              if ( ! symbolTable.isHidden(refPackage) &&
                  symbolTable.isHidden(uniquePackage)) {
                uniquePackage = refPackage;
              }
              if ( ! symbolTable.isHidden(refPackage) &&
                  ! symbolTable.isHidden(uniquePackage)) {
                // Two different visible matches make the name ambiguous under the wildcards, so it
                // stays in names.
                isUnique = false;
              }
            }
          } catch (LoadException e) {
          }
        }
      }
      if (isUnique && uniquePackage != -1) {
        refs.put(ref, uniquePackage);
        // Despite its name, wcPackages collects the bound simple names; they are removed from
        // names only after the iteration over names has finished.
        wcPackages.add(ref);
      }
    }
    wcPackages.iterator.reset();
    while (wcPackages.iterator.hasNext()) {
      names.remove(wcPackages.iterator.next());
    }
  }

  /**
   * In-place quicksort of s[p..r] inclusive, using the middle element as pivot and lexicographic
   * order; ranges of length 0 or 1 return at once.
   */
  private void quickSort(String[] s, int p, int r) {
    if (p < r) {
      int p_ = p, r_ = r;
      String x = s[p + (r - p) / 2];
      while (p <= r) {
        while (s[p].compareTo(x) < 0) {
          p++;
        }
        while (x.compareTo(s[r]) < 0) {
          r--;
        }
        if (p <= r) {
          String tmp = s[r];
          s[r] = s[p];
          s[p] = tmp;
          p++; r--;
        }
      }
      quickSort(s, p_, r);
      quickSort(s, p, r_);
    }
  }
}
