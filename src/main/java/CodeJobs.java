import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The Refactor menu's code generation jobs on the shown Java file: introduce variable, extract
 * method, surround with try/catch, setters and getters, constructor, implement and override
 * methods, method documentation of one method or of the file, and generify of the file or of the
 * project. The generators run on the Java model's thread and hand their edits here in order, each
 * at its place in the text that the edits before it left. The files are then written as one change
 * of the global history (type 3), which "Undo last refactoring" takes back, and their editors read
 * them again.
 */
public class CodeJobs {
  private final AppContext window;
  private final NavigationService nav;

  /** The shown file, the selection or the caret (lines and columns from 1, the end column not included) and the file's text. */
  private static class Place {
    String path, text;
    int line, column, endLine, endColumn;
  }

  /** A job's edits: {path, int[] {line, column, endLine, endColumn}, text}; a move has {.., toLine, toColumn} and no text. */
  private static class Change {
    final String label;
    final Vector edits = new Vector();
    String error, selected;
    int[] selection;
    // The generated lines are indented by their braces after the edits.
    boolean format;

    Change(String label) {
      this.label = label;
    }

    void replace(String path, int line, int column, int endLine, int endColumn, String text) {
      edits.addElement(new Object[] {path, new int[] {line, column, endLine, endColumn}, text});
    }

    void move(String path, int line, int column, int endLine, int endColumn, int toLine, int toColumn) {
      edits.addElement(new Object[] {path, new int[] {line, column, endLine, endColumn, toLine, toColumn}, null});
    }

    void select(String path, int line, int column, int endLine, int endColumn) {
      selected = path;
      selection = new int[] {line, column, endLine, endColumn};
    }
  }

  /** A job that needs the name or the choice the user gives. */
  private abstract static class Answered {
    abstract void run(Object answer);
  }

  public CodeJobs(AppContext window) {
    this.window = window;
    this.nav = window.getApplication().getNavigationService();
    String[] jobs = {"introduceVariable", "extractMethod", "surroundWithTryCatch", "createSettersAndGetters",
      "createConstructor", "implementMethods", "overrideMethod", "documentize", "documentizeFile", "generifyFile",
      "generifyProject"};
    for (int i = 0; i < jobs.length; i++) {
      final int job = i;
      AppContext.getActionManager(window).setJob(jobs[i], new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          start(job);
        }
      });
    }
  }

  /** The settings of the code style page that the generators read. */
  private ConnectionOptions options() {
    Configuration config = window.getApplication().getConfiguration();
    ConnectionOptions o = new ConnectionOptions();
    o.verbose = ((Boolean)config.getValue("REFACTORING_INCLUDE_DOC_IN_IMPLEMENT")).booleanValue();
    o.enabled = ((Boolean)config.getValue("REFACTORING_INCLUDE_SUPER_DOC_IN_IMPLEMENT")).booleanValue();
    o.secure = ((Boolean)config.getValue("REFACTORING_INCLUDE_VERSION_IN_DOC")).booleanValue();
    o.readOnly = ((Boolean)config.getValue("REFACTORING_BRACE_IN_SAME_LINE")).booleanValue();
    o.timeout = ((Integer)config.getValue("REFACTORING_SINGLE_TYPE_IMPORTS")).intValue();
    o.name = (String)config.getValue("REFACTORING_FIELD_PREFIX");
    return o;
  }

  /** The shown Java file after the editors are saved, with its selection or caret; null without one. */
  private Place place() {
    EditorTabs tabs = window.editorTabs();
    if (tabs.getSelectedIndex() == -1 || !tabs.fileAt(tabs.getSelectedIndex()).getName().endsWith(".java")) return null;
    tabs.flush(true);
    CodeEditor editor = tabs.getEditor(tabs.getSelectedIndex());
    Place p = new Place();
    p.path = tabs.fileAt(tabs.getSelectedIndex()).getAbsolutePath();
    p.text = RefactoringJobs.textOf(new File(p.path));
    if (editor.isSelecting()) {
      // The editor's selection includes its end column.
      p.line = editor.getSelectionStartRow() + 1;
      p.column = editor.getSelectionStartColumn() + 1;
      p.endLine = editor.getSelectionEndRow() + 1;
      p.endColumn = editor.getSelectionEndColumn() + 2;
    } else {
      p.line = p.endLine = editor.getCaretRow() + 1;
      p.column = p.endColumn = editor.getCaretColumn() + 1;
    }
    return p;
  }

  private void start(final int job) {
    final Place p = place();
    if (p == null) return;
    final ConnectionOptions o = options();
    final String[] labels = {"Introduce variable", "Extract method", "Surround with try/catch", "Create setters and getters",
      "Create constructor", "Implement methods", "Override method", "Insert method documentation",
      "Insert method documentation", "Generify file", "Generify project"};
    if (job == 10 && JOptionPane.showConfirmDialog(window, "Generify all source files of the project?", labels[job],
        JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
    nav.postRefactoring(new Runnable() {
      public void run() {
        final Change c = new Change(labels[job]);
        c.format = job == 1 || job >= 4 && job <= 8;
        final Object[] offer = new Object[1];
        ProjectModel m = nav.getModel();
        switch (job) {
          case 0:
            extractVariable(c, offer).checkAndPrompt(p.path, p.line, p.column, p.endLine, p.endColumn);
            ask(c, offer, "Variable name:", new Answered() {
              void run(Object name) {
                extractVariable(c, null).performExtraction(p.path, p.line, p.column, p.endLine, p.endColumn, (String)name, o);
              }
            });
            return;
          case 1:
            extractMethod(c, offer).checkAndPrompt(p.path, p.line, p.column, p.endLine, p.endColumn);
            ask(c, offer, "Method name:", new Answered() {
              void run(Object name) {
                extractMethod(c, null).performExtraction(p.path, p.line, p.column, p.endLine, p.endColumn, (String)name, o);
              }
            });
            return;
          case 2:
            // A selection that ends at the start of a line leaves that line out.
            lineWriter(c, p).wrapRange(p.path, p.line, p.column, p.endColumn == 1 && p.endLine > p.line ? p.endLine - 1 : p.endLine, p.endColumn, o);
            break;
          case 3:
            settersAndGetters(c, p, o);
            break;
          case 4:
          case 6:
            offer[0] = job == 4 ? constructors(c, p) : overridable(c, p);
            ask(c, offer, job == 4 ? "Constructor of the superclass:" : "Method to override:", new Answered() {
              void run(Object method) {
                methodWriter(c).insertJavadoc(p.path, p.line, p.column, ((Method)method).id, o);
              }
            });
            return;
          case 5:
            methodWriter(c).implementMissingMethods(p.path, p.line, p.column, o);
            break;
          case 7:
          case 8:
            DocCommentAction doc = documentizer(c);
            if (job == 7) doc.documentizeAt(p.path, p.line, p.column, o);
            else doc.documentizeFile(p.path, o);
            break;
          default:
            TypeFlowAnalyzer generify = generifier(c);
            if (job == 9) generify.analyzeMethod(p.path, o);
            else generify.analyzeAll(o);
        }
        apply(c);
      }
    });
  }

  /**
   * Applies the quick fix k, labelled so, of the entry of the file's inspection results (ScreenLog
   * items, fromList) or of its check (ScreenLog entries) through the code emitter, as one change
   * of the history; the project is analyzed again.
   */
  public void quickFix(final int file, final boolean fromList, final int entry, final int k, final String label) {
    nav.postRefactoring(new Runnable() {
      public void run() {
        final Change c = new Change(label);
        ScreenLog log = nav.getModel().problems;
        // A parse of the file since its check (the registry reads files again) leaves out the check's problems: it is checked again.
        if (!fromList) nav.resolved(file, true);
        if (fromList ? entry >= log.countEntries(file) || k >= log.countSubItems(file, entry) || !label.equals(log.getSubItemText(file, entry, k))
            : entry >= log.countAll(file) || k >= log.countSubItemsAt(file, entry) || !label.equals(log.getSubItemTextAt(file, entry, k)))
          c.error = "The inspection results have changed; analyze the project again.";
        else log.dispatch(file, fromList, entry, k, emitter(c), options());
        // Generated lines are indented by their braces; an edit within a line is left as it is.
        for (int i = 0; i < c.edits.size(); i++) {
          String text = (String)((Object[])c.edits.elementAt(i))[2];
          c.format |= text != null && text.indexOf('\n') != -1;
        }
        apply(c);
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            nav.reanalyze();
          }
        });
      }
    });
  }

  private AbstractCodeEmitter emitter(final Change c) {
    final ProjectModel m = nav.getModel();
    ImportOrganizer imports = new ImportOrganizer(m.names, m.files, nav.getRegistry(), m.trees, nav.getResolver(), writer()) {
      public void applyEdits(Hashtable table) {
      }

      public void endBatch() {
      }

      public void beginBatch() {
      }

      public void replaceRange(String a, int s1, int e1, int s2, int e2, String s) {
        c.replace(a, s1, e1, s2, e2, s);
      }
    };
    Place p = new Place();
    p.path = "";
    return new AbstractCodeEmitter(m.names, m.files, nav.getRegistry(), m.trees, nav.getResolver(), nav.getUnusedCode(),
        writer(), methodWriter(c), imports, lineWriter(c, p), generifier(c), options()) {
      public void beginEdit() {
      }

      public void endEdit() {
      }

      public void deleteRange(String target, int beginLine, int endLine) {
      }

      public void insertTextAt(String target, int l1, int c1, int l2, int c2, String text) {
        c.replace(target, l1, c1, l2, c2, text);
      }

      public void insertText(String target) {
      }
    };
  }

  private JavaSourceWriter writer() {
    ProjectModel m = nav.getModel();
    return new JavaSourceWriter(m.names, nav.getResolver(), m.files, nav.getRegistry());
  }

  /** On the event thread: shows the refusal, or asks for the answer to the offer and runs the job with it. */
  private void ask(final Change c, final Object[] offer, final String question, final Answered job) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        if (c.error != null || offer[0] == null) {
          apply(c);
          return;
        }
        final Object answer;
        if (offer[0] instanceof Object[]) {
          Object[] choices = (Object[])offer[0];
          answer = JOptionPane.showInputDialog(window, question, c.label, JOptionPane.QUESTION_MESSAGE, null, choices, choices[0]);
        } else {
          String name = (String)JOptionPane.showInputDialog(window, question, c.label, JOptionPane.QUESTION_MESSAGE, null, null, offer[0]);
          answer = name == null || name.trim().length() == 0 ? null : name.trim();
        }
        if (answer == null) return;
        nav.postRefactoring(new Runnable() {
          public void run() {
            job.run(answer);
            apply(c);
          }
        });
      }
    });
  }

  private AbstractExtractVariable extractVariable(final Change c, final Object[] offer) {
    ProjectModel m = nav.getModel();
    return new AbstractExtractVariable(m.names, m.trees, nav.getResolver(), m.files, nav.getRegistry(), writer()) {
      public void showError(String message) {
        c.error = message;
      }

      public void declareVariable(String name) {
        offer[0] = name;
      }

      public void finishEdit() {
      }

      public void startEdit() {
      }

      public void insertText(String file, int l1, int c1, int l2, int c2, String text) {
        c.replace(file, l1, c1, l2, c2, text);
      }

      public void replaceText(String file, int l1, int c1, int l2, int c2, int toLine, int toColumn) {
        c.move(file, l1, c1, l2, c2, toLine, toColumn);
      }

      public void moveCursor(String file, int line, int column) {
        c.select(file, line, column, line, column);
      }
    };
  }

  private AbstractExtractMethod extractMethod(final Change c, final Object[] offer) {
    ProjectModel m = nav.getModel();
    return new AbstractExtractMethod(m.names, m.trees, nav.getResolver(), m.files, nav.getRegistry(), writer()) {
      public void showError(String message) {
        c.error = message;
      }

      public void declareMethod(String name) {
        offer[0] = name;
      }

      public void finishEdit() {
      }

      public void startEdit() {
      }

      public void insertText(String file, int l1, int c1, int l2, int c2, String text) {
        c.replace(file, l1, c1, l2, c2, text);
      }

      public void replaceText(String file, int l1, int c1, int l2, int c2, int toLine, int toColumn) {
        c.move(file, l1, c1, l2, c2, toLine, toColumn);
      }

      public void moveCursor(String file, int line, int column) {
        c.select(file, line, column, line, column);
      }
    };
  }

  private LineWriter lineWriter(final Change c, final Place p) {
    ProjectModel m = nav.getModel();
    return new LineWriter(m.names, m.files, nav.getRegistry(), m.trees, nav.getResolver(), writer()) {
      public void beginEdit() {
      }

      public void endEdit() {
      }

      public String lineAt(String target, int line) {
        String[] lines = (target.equals(p.path) ? p.text : RefactoringJobs.textOf(new File(target))).split("\r?\n", -1);
        return line <= lines.length ? lines[line - 1] : "";
      }

      public void replaceText(String target, int l1, int c1, int l2, int c2, String text) {
        c.replace(target, l1, c1, l2, c2, text);
      }
    };
  }

  private MethodDocGenerator methodWriter(final Change c) {
    ProjectModel m = nav.getModel();
    return new MethodDocGenerator(m.names, m.trees, nav.getResolver(), m.files, nav.getRegistry(), writer()) {
      public void showError(String message) {
        c.error = message;
      }

      public void endEdit() {
      }

      public void beginEdit() {
      }

      public void replaceText(String file, int l1, int c1, int l2, int c2, String text) {
        c.replace(file, l1, c1, l2, c2, text);
      }

      public void setSelection(String file, int line, int endLine) {
        c.select(file, line, 1, endLine, 1);
      }
    };
  }

  private DocCommentAction documentizer(final Change c) {
    ProjectModel m = nav.getModel();
    return new DocCommentAction(m.trees, m.names, m.files, writer(), nav.getRegistry()) {
      public void showMessage(String message) {
        c.error = message;
      }

      public void endAction() {
      }

      public void beginAction() {
      }

      public void replaceText(String file, int l1, int c1, int l2, int c2, String text) {
        c.replace(file, l1, c1, l2, c2, text);
      }

      public void selectRange(String file, int line, int endLine) {
        c.select(file, line, 1, endLine, 1);
      }
    };
  }

  private TypeFlowAnalyzer generifier(final Change c) {
    ProjectModel m = nav.getModel();
    return new TypeFlowAnalyzer(m.names, m.files, m.trees, nav.getRegistry(), nav.getResolver(), writer(), m.closure) {
      public void finish(boolean full) {
      }

      public void reset() {
        c.edits.removeAllElements();
      }

      public void emitEdit(String path, int l1, int c1, int l2, int c2, String code) {
        c.replace(path, l1, c1, l2, c2, code);
      }

      public boolean isDone() {
        return false;
      }
    };
  }

  /** A method offered for choice, shown as its name and parameter types. */
  private static class Method {
    final int id;
    final String text;

    Method(ExtendedSession s, int id) {
      this.id = id;
      StringBuffer t = new StringBuffer(s.getSimpleName(s.isConstructor(id) ? s.getMethodOwner(id) : id)).append('(');
      for (int i = 0; i < s.getParameterCount(id); i++) {
        try {
          t.append(i > 0 ? ", " : "").append(s.getDisplayName(s.getParameterType(id, i)));
        } catch (LoadException e) {
        }
      }
      this.text = t.append(") in ").append(s.getQualifiedName(s.getMethodOwner(id))).toString();
    }

    public String toString() {
      return text;
    }
  }

  /** The class whose body holds the place; -1 with the change's error set when none does. */
  private int classAt(Change c, Place p) {
    ProjectModel m = nav.getModel();
    try {
      int fileId = m.files.resolvePath(p.path);
      BytecodeNavigator tree = m.trees.get(fileId);
      try {
        int body = tree.findStatementAt(p.line, p.column, p.line, p.column);
        if (body != -1) return nav.getRegistry().resolveSymbol(fileId, tree.getOperand(tree.getNext(body)));
      } finally {
        m.trees.release(fileId);
      }
    } catch (IOException e) {
    } catch (LoadException e) {
    }
    c.error = "Select a place inside a class.";
    return -1;
  }

  /** The constructors of the superclass that the class can call, or null. */
  private Object[] constructors(Change c, Place p) {
    ExtendedSession s = nav.getRegistry();
    int type = classAt(c, p);
    if (type == -1) return null;
    Vector found = new Vector();
    try {
      int superclass = s.getErasure(s.getSuperclass(type));
      int[] all = ConstantPool.valuesOf(s.getMethodsByName(superclass), nav.getModel().names.intern("<init>"), false);
      // The one with the fewest parameters comes first.
      for (int n = 0; n < 256 && found.size() < all.length; n++)
        for (int i = 0; i < all.length; i++)
          if (s.getParameterCount(all[i]) == n && !AccessFlags.isPrivate(s.getMethodFlags(all[i]))) found.addElement(new Method(s, all[i]));
    } catch (LoadException e) {
    }
    if (found.isEmpty()) c.error = "The superclass has no constructor to call.";
    return found.isEmpty() ? null : found.toArray();
  }

  /** The inherited methods that the class can override and does not, or null. */
  private Object[] overridable(Change c, Place p) {
    ExtendedSession s = nav.getRegistry();
    int type = classAt(c, p);
    if (type == -1) return null;
    Vector found = new Vector();
    IntCursor cursor = s.getMemberMethods(type).iterator();
    for (cursor.reset(); cursor.hasNext();) {
      int method = cursor.next(), flags = s.getMethodFlags(method);
      if (s.getMethodOwner(method) == type || s.isConstructor(method) || AccessFlags.isStatic(flags)
          || AccessFlags.isPrivate(flags) || AccessFlags.isFinal(flags)) continue;
      found.addElement(new Method(s, method));
    }
    if (found.isEmpty()) c.error = "This class has no method to override.";
    return found.isEmpty() ? null : found.toArray();
  }

  /**
   * A getter and a setter for each field of the class at the place that has none, before the
   * class's closing brace; the field prefix of the code style is left out of their names. Final
   * fields get no setter.
   */
  private void settersAndGetters(Change c, Place p, ConnectionOptions o) {
    int type = classAt(c, p);
    if (type == -1) return;
    ExtendedSession s = nav.getRegistry();
    ProjectModel m = nav.getModel();
    int fileId = s.getFileId(type);
    BytecodeNavigator tree = m.trees.get(fileId);
    int declaration = tree.findOperand(s.getLocalIndex(type));
    int line = tree.getEndLine(declaration), column = tree.getEndColumn(declaration) - 1;
    String[] lines = p.text.split("\r?\n", -1);
    String indent = line <= lines.length ? lines[line - 1].substring(0, lines[line - 1].length() - lines[line - 1].trim().length()) : "";
    String open = o.readOnly ? " {\n" : "\n" + indent + "    {\n";
    int[] fields = ConstantPool.valuesOf(s.getFieldsByName(type), 0, true);
    java.util.Arrays.sort(fields);
    StringBuffer code = new StringBuffer();
    JavaSourceWriter writer = writer();
    for (int i = 0; i < fields.length; i++) {
      int f = fields[i], flags = s.getFieldFlags(f);
      if (s.getFieldOwner(f) != type) continue;
      String name = s.getSimpleName(f), property = name;
      if (o.name != null && o.name.length() > 0 && property.startsWith(o.name) && property.length() > o.name.length())
        property = property.substring(o.name.length());
      property = Character.toUpperCase(property.charAt(0)) + property.substring(1);
      String modifiers = "public " + (AccessFlags.isStatic(flags) ? "static " : "");
      String target = AccessFlags.isStatic(flags) ? s.getSimpleName(type) : "this";
      try {
        int fieldType = s.getFieldType(f);
        String typeName = writer.typeName(tree, line, column, fieldType);
        String getter = (fieldType == 7 ? "is" : "get") + property;
        if (!declares(s, m, type, getter, 0))
          code.append("\n").append(indent).append("    ").append(modifiers).append(typeName).append(" ").append(getter).append("()")
              .append(open).append(indent).append("        return ").append(name).append(";\n").append(indent).append("    }\n");
        if (!AccessFlags.isFinal(flags) && !declares(s, m, type, "set" + property, 1))
          code.append("\n").append(indent).append("    ").append(modifiers).append("void set").append(property).append("(")
              .append(typeName).append(" ").append(name).append(")").append(open).append(indent).append("        ")
              .append(target).append(".").append(name).append(" = ").append(name).append(";\n").append(indent).append("    }\n");
      } catch (LoadException e) {
      }
    }
    m.trees.release(fileId);
    if (code.length() == 0) {
      c.error = "Every field of this class has its setter and getter.";
      return;
    }
    c.replace(p.path, line, column, line, column, code.toString() + indent);
    c.select(p.path, line + 1, 1, line + 1 + TextUtil.countLines(code.toString()), 1);
  }

  private static boolean declares(ExtendedSession s, ProjectModel m, int type, String name, int parameters) {
    int[] methods = ConstantPool.valuesOf(s.getMethodsByName(type), m.names.intern(name), false);
    for (int i = 0; i < methods.length; i++)
      if (s.getMethodOwner(methods[i]) == type && s.getParameterCount(methods[i]) == parameters) return true;
    return false;
  }

  /**
   * On the event thread: shows the refusal, or makes the edits in the files, in order, as one
   * change of the history, and has the editors read them again.
   */
  private void apply(final Change c) {
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          apply(c);
        }
      });
      return;
    }
    if (c.error != null) {
      window.getMessages().showRefactoringError(c.error);
      return;
    }
    Vector paths = new Vector();
    for (int i = 0; i < c.edits.size(); i++) {
      String path = (String)((Object[])c.edits.elementAt(i))[0];
      if (!paths.contains(path)) paths.addElement(path);
    }
    if (paths.isEmpty()) return;
    ChangeHistory history = window.getApplication().getHistory();
    Hashtable texts = new Hashtable();
    String current = null;
    try {
      history.beginUpdate();
      try {
        for (int i = 0; i < paths.size(); i++) {
          current = (String)paths.elementAt(i);
          history.checkFile(current);
          texts.put(current, new StringBuffer(RefactoringJobs.readText(new File(current))));
        }
        for (int i = 0; i < c.edits.size(); i++) {
          Object[] edit = (Object[])c.edits.elementAt(i);
          edit((StringBuffer)texts.get(edit[0]), (int[])edit[1], (String)edit[2]);
        }
        for (int i = 0; i < paths.size(); i++) {
          current = (String)paths.elementAt(i);
          if (c.format) indent(RefactoringJobs.textOf(new File(current)), (StringBuffer)texts.get(current));
          OutputStream out = new FileOutputStream(current);
          try {
            out.write(texts.get(current).toString().getBytes());
          } finally {
            out.close();
          }
        }
        history.record(3, c.label, (String[])paths.toArray(new String[paths.size()]));
      } finally {
        history.endUpdate();
      }
    } catch (IOException e) {
      window.getMessages().showRefactoringSaveError(current);
    }
    EditorTabs tabs = window.editorTabs();
    for (int i = 0; i < tabs.getTabCount(); i++)
      if (paths.contains(tabs.fileAt(i).getAbsolutePath())) tabs.getEditor(i).setSelecting(false);
    tabs.reload((String[])paths.toArray(new String[paths.size()]));
    nav.changed();
    if (c.selected != null) {
      window.openFile(new File(c.selected));
      CodeEditor editor = tabs.getEditor(tabs.getSelectedIndex());
      int last = editor.getLineBuffer().getTokenCount() - 1;
      int line = Math.min(c.selection[0] - 1, last), endLine = Math.min(c.selection[2] - 1, last);
      editor.setCaretPosition(Math.min(c.selection[1] - 1, editor.getLineBuffer().getTokenStart(line)), line);
      if (endLine > line) CodeEditor.selectRange(editor, 0, line, 0, endLine);
    }
  }

  /** The place of a line and column, from 1, in the text; the end of the line for a column past it. */
  private static int offset(StringBuffer text, int line, int column) {
    int start = 0;
    for (int l = 1; l < line; l++) {
      int next = text.indexOf("\n", start);
      if (next == -1) return text.length();
      start = next + 1;
    }
    int end = text.indexOf("\n", start);
    return Math.min(start + Math.max(column - 1, 0), end == -1 ? text.length() : end);
  }

  /**
   * Replaces the range with the text; a move puts the range's text at the target place instead,
   * and when it takes whole lines, the target line's indentation follows it.
   */
  static void edit(StringBuffer text, int[] range, String replacement) {
    int from = offset(text, range[0], range[1]), to = Math.max(from, offset(text, range[2], range[3]));
    if (range.length == 4) {
      text.replace(from, to, replacement);
      return;
    }
    int target = offset(text, range[4], range[5]);
    String moved = text.substring(from, to);
    text.delete(from, to);
    if (target >= to) target -= to - from;
    else if (target > from) target = from;
    int lineStart = text.lastIndexOf("\n", target - 1) + 1;
    String indent = text.substring(lineStart, target);
    text.insert(target, moved.endsWith("\n") && indent.trim().length() == 0 ? moved + indent : moved);
  }

  /**
   * Indents the lines that differ from the old text, from the first to the last, by their braces:
   * four spaces a level below the nearest line before them that is not blank, one more for a
   * comment's star. The old text's lines among them stay as they are.
   */
  static void indent(String old, StringBuffer text) {
    String[] before = old.split("\n", -1), after = text.toString().split("\n", -1);
    int first = 0, last = 0;
    while (first < before.length && first < after.length && before[first].equals(after[first])) first++;
    while (last < before.length - first && last < after.length - first
        && before[before.length - 1 - last].equals(after[after.length - 1 - last])) last++;
    if (first == 0 || first >= after.length - last) return;
    int nonBlank = first - 1, kept = first;
    while (nonBlank > 0 && after[nonBlank].trim().length() == 0) nonBlank--;
    String above = after[nonBlank];
    int base = above.length() - above.replaceAll("^\\s+", "").length() + (above.trim().endsWith("{") ? 4 : 0), depth = 0;
    for (int i = first; i < after.length - last; i++) {
      String line = after[i].trim();
      int level = Math.max(0, base + 4 * (depth - (line.startsWith("}") ? 1 : 0))), j = kept;
      // A line of the old text, met in its order, stays as it is.
      while (line.length() > 0 && j < before.length - last && !before[j].equals(after[i])) j++;
      if (line.length() > 0 && j < before.length - last) kept = j + 1;
      else after[i] = line.length() == 0 ? "" : spaces(level + (line.startsWith("*") ? 1 : 0)) + line;
      depth += count(line, '{') - count(line, '}');
    }
    text.setLength(0);
    for (int i = 0; i < after.length; i++) text.append(i > 0 ? "\n" : "").append(after[i]);
  }

  private static int count(String line, char c) {
    int n = 0;
    for (int i = 0; i < line.length(); i++) if (line.charAt(i) == c) n++;
    return n;
  }

  private static String spaces(int n) {
    StringBuffer b = new StringBuffer();
    while (b.length() < n) b.append(' ');
    return b.toString();
  }
}
