import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Opening a project parses its files into the tree cache and the name index, which are saved. */
public class JavaModelTest {
  /**
   * A fresh folder for each test holds src, lib and model.cache, so no cached state crosses tests.
   */
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  private File src, lib;

  /**
   * Writes the text as UTF-8, the encoding the model is opened with, creating missing parent
   * folders.
   */
  private File write(File folder, String name, String text) throws Exception {
    File file = new File(folder, name);
    file.getParentFile().mkdirs();
    Writer out = new java.io.OutputStreamWriter(new FileOutputStream(file), "UTF-8");
    out.write(text);
    out.close();
    return file;
  }

  /**
   * Runs before each test, once the rule has created the folder.
   */
  @org.junit.Before
  public void folders() {
    src = new File(dir.getRoot(), "src");
    lib = new File(dir.getRoot(), "lib");
    src.mkdirs();
    lib.mkdirs();
  }

  /** The files are written first: a folder is scanned once when the model opens. */
  private ProjectModel open() throws Exception {
    return new ProjectModel(new File(dir.getRoot(), "model.cache").getPath(), "UTF-8", src.getPath(),
        src.getPath(), lib.getPath(), "", new String[] {"\\bTODO\\b.*"}, new boolean[] {true});
  }

  private static String name(BytecodeNavigator tree, int node) {
    return tree.getStringConstant(node);
  }

  /**
   * Formats a node's span as startLine:startColumn-endLine:endColumn; in the assertions below
   * lines and columns count from 1 and the end column is one past the last character.
   */
  private static String position(BytecodeNavigator tree, int node) {
    return tree.getStartLine(node) + ":" + tree.getStartColumn(node) + "-" + tree.getEndLine(node) + ":"
        + tree.getEndColumn(node);
  }

  @Test
  public void sourceParsesIntoKindsAndPositions() throws Exception {
    File file = write(src, "p/Sample.java", "package p;\n"
        + "import java.util.List;\n"
        + "/** A sample. */\n"
        + "public class Sample extends Base {\n"
        + "  private int x, y[];\n"
        + "  List<String> names(int n) { return (List<String>) find(n + 1); }\n"
        + "}\n");
    ProjectModel model = open();
    model.parseAll();
    int id = model.files.resolvePath(file.getPath());
    BytecodeNavigator tree = model.trees.get(id);
    int unit = tree.getRoot();
    // Node kinds are checked as raw opcode numbers; the root's three children hold the package
    // name p, the import and the class Sample, in source order.
    assertEquals(223, tree.getOpcode(unit));
    assertEquals(3, tree.getChildCount(unit));
    int pack = tree.getChild(unit, 0);
    assertEquals(224, tree.getOpcode(pack));
    assertEquals("p", name(tree, tree.getChild(pack, 1)));
    assertEquals(225, tree.getOpcode(tree.getChild(unit, 1)));
    int type = tree.getChild(unit, 2);
    assertEquals(120, tree.getOpcode(type));
    assertEquals("Sample", name(tree, tree.getChild(type, 2)));
    assertEquals("4:1-7:2", position(tree, type));
    assertEquals(0, tree.getOperand(type));
    // The extends clause is reached as child 4 of the class, its child 1 and then child 0, which
    // names Base.
    assertEquals("Base", name(tree, tree.getChild(tree.getChild(tree.getChild(type, 4), 1), 0)));
    assertEquals(0, tree.findMatchingInvokeChild(type));
    int body = tree.getChild(type, 6);
    assertEquals(4, tree.getChildCount(body));
    int field = tree.getChild(body, 1);
    assertEquals(126, tree.getOpcode(field));
    assertTrue(tree.containsTerminator(tree.getChild(field, 0)));
    int second = tree.getChild(field, 5);
    assertEquals(194, tree.getOpcode(second));
    assertEquals("y", name(tree, tree.getChild(second, 0)));
    assertEquals(3, tree.getChildCount(tree.getChild(second, 1)));
    int method = tree.getChild(body, 2);
    assertEquals(124, tree.getOpcode(method));
    assertEquals("names", name(tree, tree.getChild(method, 4)));
    assertEquals("6:3-6:67", position(tree, method));
    int parameter = tree.getChild(tree.getChild(method, 5), 1);
    assertEquals(191, tree.getOpcode(parameter));
    assertEquals("n", name(tree, tree.getChild(parameter, 3)));
    int ret = tree.getChild(tree.getChild(method, 8), 1);
    assertEquals(141, tree.getOpcode(ret));
    int cast = tree.getChild(ret, 1);
    assertEquals(169, tree.getOpcode(cast));
    // The cast starts at the ( before List<String> in column 38 and ends one past the ) that
    // closes find(n + 1).
    assertEquals("6:38-6:64", position(tree, cast));
    int call = tree.getChild(cast, 4);
    assertEquals(156, tree.getOpcode(call));
    int sum = tree.getChild(tree.getChild(call, 1), 1);
    assertEquals(172, tree.getOpcode(sum));
    assertEquals(21, tree.getOpcode(tree.getChild(sum, 1)));
    // Child 1 of the sum covers column 60, the + between n and 1.
    assertEquals("6:60-6:61", position(tree, tree.getChild(sum, 1)));
    // The tree is given back after its last read; the index queries below do not use it.
    model.trees.release(id);
    // The index knows the names the file declares and uses.
    assertTrue(model.index.isReachableValue(id, model.names.intern("names")));
    assertTrue(model.index.usedValueMatches(id, model.names.intern("Base")));
  }

  @Test
  public void modelSurvivesARestart() throws Exception {
    File file = write(src, "Todo.java", "class Todo {\n  // TODO finish\n  void run() {}\n}\n");
    ProjectModel model = open();
    model.parseAll();
    int id = model.files.resolvePath(file.getPath());
    assertEquals(1, model.problems.countAll(id));
    // The second ProjectModel below is built on the same cache path and is read without parseAll.
    model.save();
    assertTrue(file.delete());
    ProjectModel again = open();
    assertEquals(file.getPath(), again.files.getPath(id));
    assertEquals("finish", again.problems.getTextAt(id, 0).substring(5));
    // The index answers from the saved state: the file is gone and cannot be parsed again.
    assertTrue(again.index.isReachableValue(id, again.names.intern("run")));
    assertTrue(again.index.isReachableValue(id, again.names.intern("Todo")));
  }

  @Test
  public void todoCommentsEndAtTheBlockCommentsEndAndTheFilesEnd() throws Exception {
    File file = write(src, "Todos.java", "class Todos {\n  /* TODO close it*/\n}\n// TODO last");
    ProjectModel model = open();
    model.parseAll();
    int id = model.files.resolvePath(file.getPath());
    assertEquals(2, model.problems.countAll(id));
    assertEquals("TODO close it", model.problems.getTextAt(id, 0));
    assertEquals("TODO last", model.problems.getTextAt(id, 1));
  }

  @Test
  public void syntaxErrorIsReportedAndTheRestStillParses() throws Exception {
    File file = write(src, "Bad.java", "class Bad {\n  int f() { return 1 }\n  void g() {}\n}\n");
    ProjectModel model = open();
    model.parseAll();
    int id = model.files.resolvePath(file.getPath());
    assertEquals(1, model.problems.countAll(id));
    assertEquals(2, model.problems.getLeftAt(id, 0));
    assertEquals(22, model.problems.getTopAt(id, 0));
    assertEquals("';' expected", model.problems.getTextAt(id, 0));
    assertTrue(model.problems.isSevere(id));
    BytecodeNavigator tree = model.trees.get(id);
    // Root child 1 is the class and child 6 its body; body child 2 names g, so the method after
    // the error still parsed.
    int body = tree.getChild(tree.getChild(tree.getRoot(), 1), 6);
    assertEquals("g", name(tree, tree.getChild(tree.getChild(body, 2), 4)));
    model.trees.release(id);
  }

  @Test
  public void libraryClassReadsAsItsDeclarations() throws Exception {
    File file = new File(lib, "java/util/Map.class");
    file.getParentFile().mkdirs();
    // The class files of java.util.Map and its nested Map$Entry are copied from the running
    // platform into lib, laid out by package.
    copy(Object.class.getResourceAsStream("/java/util/Map.class"), file);
    copy(Object.class.getResourceAsStream("/java/util/Map$Entry.class"), new File(lib, "java/util/Map$Entry.class"));
    ProjectModel model = open();
    model.parseAll();
    int id = model.files.resolvePath(file.getPath());
    BytecodeNavigator tree = model.trees.get(id);
    int type = tree.getChild(tree.getRoot(), 1);
    assertEquals(121, tree.getOpcode(type));
    assertEquals("Map", name(tree, tree.getChild(type, 2)));
    assertEquals("K", name(tree, tree.getChild(tree.getChild(tree.getChild(type, 3), 1), 0)));
    int body = tree.getChild(type, 6);
    // The nested Entry type is the body's second-to-last child; K, checked above, is reached
    // through child 3 of the type.
    int nested = tree.getChild(body, tree.getChildCount(body) - 2);
    assertEquals(228, tree.getOpcode(nested));
    assertEquals("Entry", name(tree, tree.getChild(nested, 2)));
    model.trees.release(id);
    // The index records the library's declared method names, and the class file yields no
    // problems.
    assertTrue(model.index.isReachableValue(id, model.names.intern("entrySet")));
    assertEquals(0, model.problems.countAll(id));
  }

  @Test
  public void jspScriptletsKeepThePagePositions() throws Exception {
    File file = write(src, "page.jsp", "<%@ page import=\"java.util.List\" %>\n<html>\n  <% List l = null; %>\n"
        + "  <%= l.size() %>\n</html>\n");
    ProjectModel model = open();
    model.parseAll();
    int id = model.files.resolvePath(file.getPath());
    BytecodeNavigator tree = model.trees.get(id);
    // Root child 1 has the opcode the import node had in the Java source test, here from the page
    // directive's import.
    assertEquals(225, tree.getOpcode(tree.getChild(tree.getRoot(), 1)));
    int name = tree.findNameInRange(3, 11);
    assertEquals("l", name(tree, name));
    assertEquals(200, tree.getOpcode(tree.getNext(name)));
    assertEquals("size", name(tree, tree.findNameInRange(4, 9)));
    model.trees.release(id);
  }

  /**
   * Copies in 4096-byte chunks until read returns -1, then closes both streams.
   */
  private static void copy(InputStream in, File to) throws Exception {
    OutputStream out = new FileOutputStream(to);
    byte[] buffer = new byte[4096];
    for (int n; (n = in.read(buffer)) != -1;) out.write(buffer, 0, n);
    out.close();
    in.close();
  }
}
