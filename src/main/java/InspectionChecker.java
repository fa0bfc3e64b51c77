import java.io.File;
import java.util.HashMap;
import java.util.Vector;

/**
 * The inspections of InspectionOptions that read one file's resolved tree: deprecated names, static
 * members through an instance, redundant and unchecked casts, fall-through in switches, unused
 * variables and parameters, values assigned and never read, exceptions declared and never thrown,
 * empty statements (a lone ';'), if/else with the same branches and unsafe upcasts of arrays
 * (String[] to Object[], whose stores the runtime checks); tokens are the kinds up to 108. The
 * findings that a @SuppressWarnings of a declaration names are left out (the javac names:
 * deprecation, static, cast, unchecked, fallthrough, unused, empty, or all), and its names that
 * leave nothing out are redundant. Each finding is a row {File, line, column, end line, end column, text}, as the inspection
 * browser shows it. The unused code switches filter UnusedCodeAnalyzer's results.
 */
public class InspectionChecker {
  private final StringTable names;
  private final ExtendedSession model;
  private final HashMap deprecated = new HashMap();
  private InspectionOptions options;
  private BytecodeNavigator tree;
  private File path;
  private Vector rows;
  private final IntHashSet read = new IntHashSet();
  private int file;
  // The @SuppressWarnings of the declarations around the node: {String[] names, boolean[] used, int[] literals}.
  private final Vector suppressions = new Vector();

  public InspectionChecker(StringTable names, ExtendedSession model) {
    this.names = names;
    this.model = model;
  }

  /** True when the switch of an UnusedCodeAnalyzer message kind (18 to 22) is on. */
  public static boolean isEnabled(InspectionOptions options, int kind) {
    switch (kind) {
      case 18: return options.unreachedClass;
      case 19: return options.unreachedCode;
      case 20: return options.canBePrivateClass;
      case 21: return options.canBePrivateCode;
      case 22: return options.unusedReturn;
    }
    return false;
  }

  /** Adds the findings of the switched-on inspections in the file's resolved tree to rows. */
  public void check(BytecodeNavigator tree, File file, InspectionOptions options, Vector rows) {
    this.tree = tree;
    this.path = file;
    this.options = options;
    this.rows = rows;
    this.file = tree.getDepth();
    read.clear();
    suppressions.clear();
    IntHashSet used = new IntHashSet();
    collectUses(tree.getRoot(), used);
    visit(tree.getRoot(), used);
  }

  /** Reports the finding unless a @SuppressWarnings around the node names the warning (null for none) or all. */
  private void report(int node, String warning, String text) {
    for (int i = suppressions.size() - 1; i >= 0; i--) {
      Object[] s = (Object[])suppressions.elementAt(i);
      String[] names = (String[])s[0];
      for (int j = 0; j < names.length; j++) {
        if (names[j].equals("all") || names[j].equals(warning)) {
          ((boolean[])s[1])[j] = true;
          return;
        }
      }
    }
    rows.addElement(new Object[] {path, new Integer(tree.getStartLine(node)), new Integer(tree.getStartColumn(node)),
        new Integer(tree.getEndLine(node)), new Integer(tree.getEndColumn(node)), "Warning: " + text});
  }

  private String name(int ident) {
    return names.getString(tree.getStringRef(ident));
  }

  /** The declarations that local variables and parameters named: the second slot of their uses. */
  private void collectUses(int node, IntHashSet used) {
    if (tree.getOpcode(node) == 1 && (tree.getFirstSlot(node) == 2 || tree.getFirstSlot(node) == 3)) {
      used.add(tree.getSecondSlot(node));
      if (!isAssigned(node)) read.add(tree.getSecondSlot(node));
    }
    for (int i = 0; i < tree.getChildCount(node); i++) collectUses(tree.getChild(node, i), used);
  }

  /** The name on the left of a plain '=': x = ... */
  private boolean isAssigned(int ident) {
    int name = tree.getNext(ident), assignment = tree.getNext(name);
    return tree.getOpcode(name) == 161 && tree.getChildCount(name) == 1 && tree.getOpcode(assignment) == 172
        && tree.getChild(assignment, 0) == name && tree.getOpcode(tree.getChild(assignment, 1)) == 17;
  }

  private boolean isChild(int parent, int index, int node) {
    return tree.getChildCount(parent) > index && tree.getChild(parent, index) == node;
  }

  private void visit(int node, IntHashSet used) {
    int parent = tree.getNext(node);
    int suppressed = suppressions.size();
    for (int i = 0; i < tree.getChildCount(node); i++)
      if (tree.getOpcode(tree.getChild(node, i)) == 199) suppress(tree.getChild(node, i));
    switch (tree.getOpcode(node)) {
      case 1:
        int kind = tree.getFirstSlot(node);
        if (kind == 1 && !used.contains(node)) unusedLocal(node, parent);
        else if (kind == 1 && !read.contains(node)) unreadLocal(node, parent);
        else if (options.staticAccess && (kind == 16 || kind == 20) && throughInstance(node, parent))
          report(node, "static", "Static member <C>" + name(node) + "</C> accessed through an instance");
        else if (options.deprecated && (kind >= 8 && kind <= 10 || kind == 16 || kind == 17 || kind == 20 || kind >= 22 && kind <= 25)
            && isDeprecated(tree.getSecondSlot(node))) report(node, "deprecation", "<C>" + name(node) + "</C> is deprecated");
        break;
      case 123:
      case 124:
        if (options.redundantThrows) throwsClause(node);
        break;
      case 169:
        cast(node);
        upcast(tree.getChild(node, tree.getChildCount(node) - 1), tree.getLinkSlot(node));
        break;
      case 172:
        if (tree.getOpcode(tree.getChild(node, 1)) == 17) upcast(tree.getChild(node, 2), tree.getLinkSlot(tree.getChild(node, 0)));
        break;
      case 194:
      case 200:
        if (tree.getChildCount(node) > 3) upcast(tree.getChild(node, 3), tree.getLinkSlot(tree.getChild(node, 0)));
        break;
      case 14:
        int p = tree.getOpcode(parent);
        if (options.emptyStatement && (p == 133 || p == 136 && (isChild(parent, 4, node) || isChild(parent, 6, node))
            || p == 137 && isChild(parent, 4, node) || (p == 149 || p == 211) && isChild(parent, 8, node)))
          report(node, "empty", "Empty statement");
        break;
      case 136:
        if (options.identicalIfElse && tree.getChildCount(node) > 6 && same(tree.getChild(node, 4), tree.getChild(node, 6)))
          report(tree.getChild(node, 0), null, "The if and else branches are the same");
        break;
      case 147:
        if (options.fallthrough) fallthrough(tree.getChild(node, 4));
        break;
    }
    for (int i = 0; i < tree.getChildCount(node); i++) visit(tree.getChild(node, i), used);
    while (suppressions.size() > suppressed) redundant((Object[])suppressions.remove(suppressions.size() - 1));
  }

  /** Takes the names of the modifiers' @SuppressWarnings, if any. */
  private void suppress(int modifiers) {
    for (int i = 0; i < tree.getChildCount(modifiers); i++) {
      int a = tree.getChild(modifiers, i);
      if (tree.getOpcode(a) != 181 || tree.getChildCount(a) < 3 || !"SuppressWarnings".equals(lastName(tree.getChild(a, 1)))) continue;
      IntArrayList literals = new IntArrayList();
      collectStrings(tree.getChild(a, 2), literals);
      String[] names = new String[literals.size()];
      int[] nodes = new int[literals.size()];
      for (int j = 0; j < names.length; j++) {
        nodes[j] = literals.get(j);
        names[j] = tree.getStringValue(nodes[j]).replaceAll("^\"|\"$", "");
      }
      suppressions.addElement(new Object[] {names, new boolean[names.length], nodes});
    }
  }

  /** The last identifier of a type or a name. */
  private String lastName(int node) {
    if (tree.getOpcode(node) == 1) return name(node);
    for (int i = tree.getChildCount(node) - 1; i >= 0; i--) {
      String n = lastName(tree.getChild(node, i));
      if (n != null) return n;
    }
    return null;
  }

  private void collectStrings(int node, IntArrayList literals) {
    if (tree.getOpcode(node) == 7) literals.add(node);
    for (int i = 0; i < tree.getChildCount(node); i++) collectStrings(tree.getChild(node, i), literals);
  }

  /** The names of a @SuppressWarnings that left nothing out, of the inspections that are switched on. */
  private void redundant(Object[] suppression) {
    String[] names = (String[])suppression[0];
    for (int j = 0; options.redundantSuppression && j < names.length; j++) {
      String n = names[j];
      boolean on = n.equals("deprecation") ? options.deprecated : n.equals("static") ? options.staticAccess
          : n.equals("cast") ? options.redundantCast : n.equals("unchecked") ? options.uncheckedCast
          : n.equals("fallthrough") ? options.fallthrough : n.equals("empty") ? options.emptyStatement
          : n.equals("unused") && (options.unusedVariable || options.unusedParameter || options.redundantAssignment || options.redundantThrows);
      if (on && !((boolean[])suppression[1])[j])
        report(((int[])suppression[2])[j], null, "Redundant suppression of <C>" + n + "</C>");
    }
  }

  /** A variable or a parameter of a method with a body that nothing reads or writes. */
  private void unusedLocal(int ident, int declaration) {
    int kind = tree.getOpcode(declaration);
    if (kind == 191) {
      int method = tree.getNext(tree.getNext(declaration));
      int body = tree.getChild(method, tree.getChildCount(method) - 1);
      if (options.unusedParameter && tree.getOpcode(body) == 133 && !isMain(method))
        report(ident, "unused", "Parameter <C>" + name(ident) + "</C> is never used");
    } else if (kind != 204 && options.unusedVariable) {
      report(ident, "unused", "Variable <C>" + name(ident) + "</C> is never used");
    }
  }

  /** A static main with one parameter, an entry point (NavigationService.analyze): the runtime passes its argument. */
  private boolean isMain(int method) {
    return tree.getOpcode(method) == 124 && (tree.getAccessFlags(method) & 8) != 0
        && "main".equals(name(tree.getChild(method, 4))) && tree.getChildCount(tree.getChild(method, 5)) == 3;
  }

  /** A variable that is assigned but never read. */
  private void unreadLocal(int ident, int declaration) {
    if (tree.getOpcode(declaration) != 191 && tree.getOpcode(declaration) != 204 && options.redundantAssignment)
      report(ident, "unused", "The value assigned to <C>" + name(ident) + "</C> is never read");
  }

  /** Checked exceptions that a method with a body declares and nothing in the body throws. */
  private void throwsClause(int method) {
    int clause = tree.getChild(method, tree.getOpcode(method) == 123 ? 4 : 7);
    int body = tree.getChild(method, tree.getChildCount(method) - 1);
    if (tree.getOpcode(body) != 133 || tree.getChildCount(clause) == 0) return;
    IntArrayList thrown = new IntArrayList();
    collectThrown(body, thrown);
    int m;
    try {
      m = model.resolveSymbol(file, tree.getOperand(method));
    } catch (LoadException e) {
      return;
    }
    for (int i = 0, k = 0; i < tree.getChildCount(clause); i++) {
      int type = tree.getChild(clause, i);
      if (tree.getOpcode(type) != 180) continue;
      try {
        int x = model.getErasure(model.getExceptionType(m, k++));
        if (model.extendsType(x, model.getRuntimeExceptionType()) || model.extendsType(x, model.getErrorType())) continue;
        boolean used = false;
        for (int j = 0; j < thrown.size() && !used; j++)
          used = model.extendsType(thrown.get(j), x) || model.extendsType(x, thrown.get(j));
        if (!used) report(type, "unused", "<C>" + model.getDisplayName(x) + "</C> is never thrown in the method");
      } catch (LoadException e) {
        // A type the registry cannot read is left alone.
      }
    }
  }

  /** The exceptions that the calls and throw statements of a body may throw. */
  private void collectThrown(int node, IntArrayList thrown) {
    int kind = tree.getOpcode(node);
    if (kind == 1 && (tree.getFirstSlot(node) == 20 || tree.getFirstSlot(node) >= 22 && tree.getFirstSlot(node) <= 25)) {
      int m = tree.getSecondSlot(node);
      for (int i = 0; model.isMethod(m) && i < model.getExceptionCount(m); i++) {
        try {
          thrown.add(model.getErasure(model.getExceptionType(m, i)));
        } catch (LoadException e) {
          // An exception type the registry cannot read may be any: nothing is reported then.
          thrown.add(model.object());
        }
      }
    } else if (kind == 140) {
      int type = tree.getLinkSlot(tree.getChild(node, 1));
      thrown.add(type > 0 ? model.getErasure(type) : model.object());
    }
    for (int i = 0; i < tree.getChildCount(node); i++) collectThrown(tree.getChild(node, i), thrown);
  }

  /** A static field or method named after a variable, parameter or field: s.count, s.make(). */
  private boolean throughInstance(int ident, int parent) {
    int id = tree.getSecondSlot(ident);
    if (!(model.isStaticField(id) || model.isMethod(id) && model.isStaticMethod(id))) return false;
    if (tree.getOpcode(parent) != 161 && tree.getOpcode(parent) != 156) return false;
    int before = -1;
    for (int i = 0; i < tree.getChildCount(parent) && tree.getChild(parent, i) != ident; i++)
      if (tree.getOpcode(tree.getChild(parent, i)) == 1) before = tree.getChild(parent, i);
    int kind = before == -1 ? 0 : tree.getFirstSlot(before);
    return kind == 2 || kind == 3 || kind == 16 && !model.isStaticField(tree.getSecondSlot(before));
  }

  /**
   * A cast to the type its operand has already; a cast to a parameterized type, not as '?', from a
   * type that is not a parameterized subtype of it, which the runtime cannot check.
   */
  private void cast(int node) {
    int type = tree.getLinkSlot(node), operand = tree.getLinkSlot(tree.getChild(node, tree.getChildCount(node) - 1));
    if (type <= 0 || operand <= 0) return;
    if (options.redundantCast && type == operand) {
      report(node, "cast", "Redundant cast to <C>" + model.getDisplayName(type) + "</C>");
    } else if (options.uncheckedCast && model.isParameterized(type)
        && !(model.isParameterized(operand) && model.extendsType(model.getErasure(operand), model.getErasure(type)))) {
      int[] flags = model.getArgumentFlags(type);
      for (int i = 0; i < flags.length; i++) {
        if (flags[i] != 3) {
          report(node, "unchecked", "Unchecked cast to <C>" + model.getDisplayName(type) + "</C>");
          return;
        }
      }
    }
  }

  /** A value of an array type given to a variable or a cast of another array type that it extends. */
  private void upcast(int value, int type) {
    int from = tree.getLinkSlot(value), a = from, b = type;
    if (!options.unsafeUpcast || from <= 0 || type <= 0 || !model.isArray(from) || !model.isArray(type)) return;
    while (model.isArray(a) && model.isArray(b)) {
      a = model.getComponentType(a);
      b = model.getComponentType(b);
    }
    if (a != b && !model.isArray(a) && !model.isArray(b) && !model.isPrimitive(a) && !model.isPrimitive(b)
        && model.extendsType(model.getErasure(a), model.getErasure(b)))
      report(value, null, "Unsafe upcast from <C>" + model.getDisplayName(from) + "</C> to <C>" + model.getDisplayName(type) + "</C>");
  }

  private boolean isDeprecated(int id) {
    if (id <= 10) return false;
    Boolean known = (Boolean)deprecated.get(new Integer(id));
    if (known == null) {
      known = Boolean.valueOf(model.getDocComment(id).indexOf("@deprecated") != -1);
      deprecated.put(new Integer(id), known);
    }
    return known.booleanValue();
  }

  /** Two subtrees of the same kinds, names and values. */
  private boolean same(int a, int b) {
    if (tree.getOpcode(a) != tree.getOpcode(b) || tree.getChildCount(a) != tree.getChildCount(b)) return false;
    if (tree.getChildCount(a) == 0 && tree.getStringRef(a) != tree.getStringRef(b)) return false;
    for (int i = 0; i < tree.getChildCount(a); i++)
      if (!same(tree.getChild(a, i), tree.getChild(b, i))) return false;
    return true;
  }

  /** A case label reached from the statements of the case before it. */
  private void fallthrough(int body) {
    int last = -1;
    for (int i = 0; i < tree.getChildCount(body); i++) {
      int s = tree.getChild(body, i);
      int kind = tree.getOpcode(s);
      if (kind == 143 || kind == 144) {
        if (last != -1 && !endsAbruptly(last)) report(s, "fallthrough", "Fall-through from the case before");
        last = -1;
      } else if (kind > 108) {
        last = s;
      }
    }
  }

  private boolean endsAbruptly(int statement) {
    switch (tree.getOpcode(statement)) {
      case 138: case 139: case 140: case 141:
        return true;
      case 133:
        for (int n = tree.getChildCount(statement) - 1; n >= 0; n--)
          if (tree.getOpcode(tree.getChild(statement, n)) > 108) return endsAbruptly(tree.getChild(statement, n));
    }
    return false;
  }
}
