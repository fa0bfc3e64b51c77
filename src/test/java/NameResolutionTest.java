/*
 * Builds a ProjectModel over a temporary src folder and the first class-path jar of the running
 * JDK, runs the Listener over one file, and checks the problems it records and the links it leaves
 * in the parsed tree. Each test writes its sources before calling open, because the model is built
 * from what the folder holds at that moment. check resolves the file's id, writes its parsed form
 * into a new tree entry, runs the Listener on it, and collects each problem as getLeftAt:
 * getTextAt; the expected strings show getLeftAt as source line numbers. ident finds an identifier
 * node by line and name, so a test can read the slots the Listener filled and compare them through
 * the session's lookups.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The type registry and the Listener over a small project and the JDK's classes: names link to
 * their declarations, expressions get their types, and what does not fit is reported.
 */
public class NameResolutionTest {
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  private static String jdk;
  private ProjectModel model;
  private ExtendedSession session;
  private Listener listener;

  @BeforeClass
  public static void exportJdk() throws Exception {
    // user.home is pointed at a fresh temporary folder once for the class, before JavaLocator
    // runs.
    System.setProperty("user.home", java.nio.file.Files.createTempDirectory("home").toString());
    // Only the first jar JavaLocator lists for the running JDK is used.
    jdk = JavaLocator.listClassPathJars(System.getProperty("java.home"))[0];
  }

  private File write(String name, String text) throws Exception {
    // Sources go under src/ in folders named after their packages, such as src/p/Shape.java.
    File file = new File(dir.getRoot(), "src/" + name);
    file.getParentFile().mkdirs();
    FileWriter out = new FileWriter(file);
    out.write(text);
    out.close();
    return file;
  }

  private void open() {
    String src = new File(dir.getRoot(), "src").getPath();
    // The same src folder is passed in both places, and no extra libraries are given.
    model = new ProjectModel(null, "UTF-8", src, src, "", jdk, new String[0], new boolean[0]);
    // The session is built on the model's trees, names, files and closure, so ids found in a tree
    // can be looked up through the session.
    session = new ExtendedSession(true, true, true, model.trees, model.names, model.files, model.closure);
    // The Listener writes its reports into model.problems, which check reads back per file id.
    listener = new Listener(model.names, model.files, session, model.problems);
  }

  private BytecodeNavigator check(File file, StringBuffer errors) throws Exception {
    int id = model.files.resolvePath(file.getPath());
    BytecodeNavigator tree = model.trees.newEntry();
    // A fresh tree entry is used per check, so nodes from an earlier check do not mix with this
    // one.
    model.files.writeFormatted(tree, id, true, true, false, false, 0, 0);
    listener.check(tree);
    for (int j = 0; j < model.problems.countAll(id); j++)
      errors.append(model.problems.getLeftAt(id, j)).append(": ").append(model.problems.getTextAt(id, j)).append('\n');
    return tree;
  }

  /** The identifier named name on the line. */
  private static int ident(BytecodeNavigator tree, int node, int line, String name) {
    // The search is depth-first and returns the first match in child order; the same name on the
    // same line yields its leftmost node. It returns -1 when nothing matches.
    if (tree.getOpcode(node) == 1 && tree.getStartLine(node) == line && tree.getStringConstant(node).equals(name)) return node;
    for (int i = 0; i < tree.getChildCount(node); i++) {
      int found = ident(tree, tree.getChild(node, i), line, name);
      if (found != -1) return found;
    }
    return -1;
  }

  @Test
  public void wrongNamesAndTypesAreReportedAndRightOnesAreNot() throws Exception {
    write("p/Shape.java", "package p;\npublic abstract class Shape<T extends Number> {\n"
        + "  protected T size;\n  public abstract double area();\n  public T getSize() { return size; }\n}\n");
    File file = write("q/Use.java", "package q;\n"
        + "import java.util.*;\n"
        + "import p.Shape;\n"
        + "class Use extends Shape<Integer> {\n"
        + "  public double area() { return size * 2.0; }\n"
        + "  void run(List<String> names) {\n"
        + "    int n = getSize() + names.get(0).length();\n"
        + "    List<Integer> all = Arrays.asList(1, 2, n);\n"
        + "    String max = Collections.max(names);\n"
        + "    Vector v = new Vector();\n"
        + "    Object o = v.remove(v.size() - 1);\n"
        + "    byte b = n > 0 ? (byte) 1 : -1;\n"
        + "    for (String s : names) n += s.length();\n"
        + "    String bad = all.get(0);\n"
        + "    names.add(3);\n"
        + "    undefined(n);\n"
        + "    Strng s2 = null;\n"
        + "    boolean f = 2;\n"
        + "    new Shape<Integer>();\n"
        + "  }\n"
        + "  int count() { return; }\n"
        + "}\n");
    open();
    StringBuffer errors = new StringBuffer();
    check(file, errors);
    assertEquals("14: Incompatible types: found Integer, required String\n"
        + "15: Cannot apply add to (int)\n"
        + "16: Cannot resolve method undefined(int)\n"
        + "17: Cannot resolve symbol Strng\n"
        + "18: Incompatible types: found int, required boolean\n"
        + "19: Shape is abstract; cannot be instantiated\n"
        + "21: Missing return value\n", errors.toString());
  }

  /** A for-each over an expression of unknown type reports that expression alone. */
  @Test
  public void aForEachOverAnUnknownNameReportsOnlyTheName() throws Exception {
    File file = write("p/Loop.java", "package p;\nclass Loop {\n  void run() {\n"
        + "    for (String s : missing) s.length();\n  }\n}\n");
    open();
    StringBuffer errors = new StringBuffer();
    check(file, errors);
    // The unresolved expression is reported once; neither the loop variable's type nor s.length()
    // adds a report.
    assertEquals("4: Cannot resolve symbol missing\n", errors.toString());
  }

  @Test
  public void namesLinkToTheirDeclarationsAndExpressionsGetTheirTypes() throws Exception {
    write("p/Box.java", "package p;\npublic class Box<T> {\n  private T item;\n"
        + "  public T get() { return item; }\n  public static <S> Box<S> of(S s) { return null; }\n}\n");
    File file = write("p/Main.java", "package p;\nclass Main {\n  void run() {\n"
        + "    String text = \"x\";\n"
        + "    int n = Box.of(text).get().length();\n"
        + "    java.util.List<String> list = null;\n"
        + "  }\n}\n");
    open();
    StringBuffer errors = new StringBuffer();
    BytecodeNavigator tree = check(file, errors);
    assertEquals("", errors.toString());
    int use = ident(tree, tree.getRoot(), 5, "text");
    assertEquals(2, tree.getFirstSlot(use));
    assertEquals(ident(tree, tree.getRoot(), 4, "text"), tree.getSecondSlot(use));
    int of = ident(tree, tree.getRoot(), 5, "of");
    assertEquals(20, tree.getFirstSlot(of));
    assertEquals(5, session.getStartLine(tree.getSecondSlot(of)));
    assertEquals("Box<String>", session.getDisplayName(tree.getLinkSlot(of)));
    int get = ident(tree, tree.getRoot(), 5, "get");
    // get's type is T of Box<String>, so the link shows String.
    assertEquals("String", session.getDisplayName(tree.getLinkSlot(get)));
    int box = ident(tree, tree.getRoot(), 5, "Box");
    assertEquals(9, tree.getFirstSlot(box));
    assertTrue(session.isClass(tree.getSecondSlot(box)));
    assertEquals("List<String>", session.getDisplayName(tree.getLinkSlot(ident(tree, tree.getRoot(), 6, "list"))));
  }
  @Test
  public void aSecondTopLevelClassOfAFileIsFoundFromItsPackage() throws Exception {
    // Box is a second top-level class in Casts.java, and no Box.java exists, so Box can only be
    // found through package p.
    write("p/Casts.java", "package p;\nclass Casts {\n}\nclass Box {\n  int size;\n}\n");
    File file = write("p/Main.java", "package p;\nclass Main {\n  int run(Box b) { return b.size; }\n}\n");
    open();
    StringBuffer errors = new StringBuffer();
    BytecodeNavigator tree = check(file, errors);
    assertEquals("", errors.toString());
    assertEquals("p.Box", session.getQualifiedName(tree.getSecondSlot(ident(tree, tree.getRoot(), 3, "Box"))));
  }

  @Test
  public void anUnresolvedExceptionTypeKeepsTheOthersInTheirPlaces() throws Exception {
    File file = write("p/Main.java", "package p;\nclass Main {\n"
        + "  void save() throws Missing, java.io.IOException {}\n  void run() throws Exception { save(); }\n}\n");
    open();
    StringBuffer errors = new StringBuffer();
    BytecodeNavigator tree = check(file, errors);
    assertEquals("3: Cannot resolve symbol Missing\n", errors.toString());
    int save = tree.getSecondSlot(ident(tree, tree.getRoot(), 4, "save"));
    // Missing fails at index 0 of the throws list, yet IOException must still sit at index 1.
    assertEquals("java.io.IOException", session.getQualifiedName(session.getExceptionType(save, 1)));
  }

  @Test
  public void aPackageHasOneIdInImportsAndInBodies() throws Exception {
    File file = write("p/Main.java", "package p;\nimport java.util.List;\nclass Main {\n  java.util.Vector v;\n}\n");
    open();
    StringBuffer errors = new StringBuffer();
    BytecodeNavigator tree = check(file, errors);
    assertEquals("", errors.toString());
    assertEquals(tree.getSecondSlot(ident(tree, tree.getRoot(), 2, "util")), tree.getSecondSlot(ident(tree, tree.getRoot(), 4, "util")));
  }
}
