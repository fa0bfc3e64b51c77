/*
 * Inserts generated Javadoc comments into a source file, either for every qualifying node of the
 * file's tree or for one node found at a line and column. Each public entry point resolves the
 * file to an id with positionMapper and acquires its tree from document. It then hands nodes to
 * commentGenerator and writes the resulting text through the abstract editor callbacks, which a
 * subclass implements. Work is bracketed by beginAction and endAction, and the normal paths that
 * acquire a tree release it before endAction.
 */
import java.io.IOException;

/**
 * The logic for the <code>Documentize</code> service.
 */
public abstract class DocCommentAction
{
  /**
   * The action never edits text itself; it reports messages, edit brackets, replacements and
   * selections through these callbacks.
   */
  public abstract void showMessage(String msg);

  public abstract void endAction();

  public abstract void beginAction();

  public abstract void replaceText(String file, int ln, int col, int len, int off, String text);

  public abstract void selectRange(String file, int ln1, int ln2);

  private final PageCache document;
  private final StringTable codeStyle;
  private final BuildTask positionMapper;
  private final JavaSourceWriter commentGenerator;
  private final ExtendedSession lineFormatter;

  /**
   * Creates a new <code>DocCommentAction</code> instance.
   */
  public DocCommentAction(PageCache document, StringTable codeStyle, BuildTask positionMapper,
    JavaSourceWriter commentGenerator, ExtendedSession lineFormatter)
  {
    this.document = document;
    this.codeStyle = codeStyle;
    this.positionMapper = positionMapper;
    this.commentGenerator = commentGenerator;
    this.lineFormatter = lineFormatter;
  }

  /**
   * Executes the action.
   */
  public void documentizeFile(String file, ConnectionOptions state)
  {
    beginAction();
    int nameId;

    try {
      nameId = positionMapper.resolvePath(file);
    } catch (IOException e) {
      // endAction runs before rethrowing, so the earlier beginAction stays paired when the path
      // cannot be resolved.
      endAction();
      throw new RuntimeException(e.toString());
    }
    BytecodeNavigator tree = document.acquire(nameId, true, true);

    // process file in bottom-up order
    documentizeNested(tree, tree.getRoot(), state.secure);

    document.release(nameId);
    endAction();
  }

  /**
   * Executes the action.
   */
  public void documentizeAt(String file, int ln, int col, ConnectionOptions state)
  {
    beginAction();
    int nameId;

    try {
      nameId = positionMapper.resolvePath(file);
    } catch (IOException e) {
      endAction();
      throw new RuntimeException(e.toString());
    }
    BytecodeNavigator tree = document.acquire(nameId, true, false);
    // -1 means no node was found at the caret, so the user gets a prompt instead of an edit.
    int node = tree.findMethodCallNode(ln, col);
    if (node == -1) {
      document.release(nameId);
      endAction();
      showMessage("Select a method to documentize.");
      return;
    }

    // check node
    if (tree.getOpcode(node) == 124) {
      // Opcode 124 goes to the method Javadoc builder and 123 to the constructor builder; any
      // other node falls through to the prompt.
      generateDoc(tree, node, state.secure);
      document.release(nameId);
      endAction();
      return;
    } else if (tree.getOpcode(node) == 123) {
      generateInheritedDoc(tree, node, state.secure);
      document.release(nameId);
      endAction();
      return;
    }

    // nothing matched
    document.release(nameId);
    endAction();
    showMessage("Select a method to documentize.");
  }

  private void generateInheritedDoc(BytecodeNavigator tree, int node, boolean secure)
  {
    String stub = "";

    if (stub.length() == 0) {
      stub = commentGenerator.buildConstructorJavadoc(tree, node, secure);
    }
    insertComment(tree, node, stub);
  }

  private void generateDoc(BytecodeNavigator tree, int node, boolean secure)
  {
    String stub = "";

    if (stub.length() == 0) {
      stub = commentGenerator.buildMethodJavadoc(tree, node, secure);
    }
    insertComment(tree, node, stub);
  }

  private void insertComment(BytecodeNavigator tree, int node, String docText)
  {
    replaceText(positionMapper.getPath(tree.getDepth()), tree.getStartLine(node), 1, tree.getStartLine(node), 1, "\n");
    replaceText(positionMapper.getPath(tree.getDepth()), tree.getStartLine(node), 1, tree.getStartLine(node), 1, docText);
    selectRange(positionMapper.getPath(tree.getDepth()), tree.getStartLine(node), tree.getStartLine(node) + TextUtil.countLines(docText));
  }

  private void documentizeNested(BytecodeNavigator tree, int node, boolean secure)
  {
    // recurse in bottom-up order
    for (int i = tree.getChildCount(node) - 1; i >= 0; i--) {
      // Children are visited last to first, and each node after its children. Every insertion
      // therefore lands below the nodes still to be processed, and their recorded start lines stay
      // valid.
      documentizeNested(tree, tree.getChild(node, i), secure);
    }

    // check node
    if (tree.getOpcode(node) == 124
      && tree.findMatchingInvokeChild(node) == -1) {
      // Only nodes for which findMatchingInvokeChild returns -1 get a comment.
      generateDoc(tree, node, secure);
    } else if (tree.getOpcode(node) == 123
      && tree.findMatchingInvokeChild(node) == -1) {
      generateInheritedDoc(tree, node, secure);
    }
  }
}
