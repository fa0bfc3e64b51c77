import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The Java model of the open project on a thread of its own: the files with their trees, the type
 * registry and the name resolver. It checks the open Java files as they change, marks their errors
 * in the editors and counts them in the status bar, and answers the editors' goto, completion and
 * help requests. setPaths gives it the project's roots; until a project does, the source roots are
 * the folders that hold the packages of the open files, with the classes of the running JDK.
 */
public class NavigationService implements Runnable {
  private static final Pattern PACKAGE = Pattern.compile("(?m)^\\s*package\\s+([\\w.]+)\\s*;");

  private final BuildConfig app;
  private final LinkedList tasks = new LinkedList();
  private final Timer timer;
  private final HashMap texts = new HashMap();
  private final Vector roots = new Vector();
  private String sourcePath = "", classPath = "", bootPath;
  private boolean projectPaths;
  private ProjectModel model;
  private ExtendedSession session;
  private Listener listener;
  private long changes, checked;

  public NavigationService(BuildConfig app) {
    this.app = app;
    timer = new Timer(500, new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent e) {
        checkOpenFiles();
      }
    });
    timer.setRepeats(false);
    Thread thread = new Thread(this, "Java model");
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * The project's roots, each a list split on File.pathSeparator: its source folders, its
   * libraries and its JDK classes. The model is built again from them; with no source folders,
   * from the roots of the open files.
   */
  public void setPaths(final String source, final String libraries, final String boot) {
    post(new Runnable() {
      public void run() {
        projectPaths = source.length() > 0;
        sourcePath = source;
        classPath = libraries;
        bootPath = boot;
        model = null;
      }
    });
    changed();
  }

  /** Checks the file again whenever its editor's text changes. */
  public void watch(File file, final LineBuffer document) {
    document.addListener(new TextDocumentListener() {
      public void onRegionRemoved(SourceScanner s, int a, int b, int c, int d) {
        changed();
      }

      public void onInserted(SourceScanner s, int row, int col) {
        changed();
      }

      public void onReset(SourceScanner s) {
        changed();
      }

      public void onClosed(SourceScanner s) {
        changed();
      }

      public void onUpdated(SourceScanner s, int row, int col) {
      }

      public void onRegionChanged(SourceScanner s, int column, int row, int endColumn, int endRow) {
        changed();
        // One character typed: the completion hears of it.
        if (column == endColumn && row == endRow && row < document.getTokenCount() && column < document.getTokenStart(row))
          app.getWindow().getCompletion().typed(new char[] {document.charAt(column, row)});
      }

      public void onRegionAdded(SourceScanner s, int a, int b, int c, int d) {
        changed();
      }

      public void onTextInserted(SourceScanner s, int a, int b, int c, char[] chars) {
        changed();
      }
    });
    changed();
  }

  /** Something the check reads changed: it runs when the editing pauses. */
  public void changed() {
    changes++;
    if (SwingUtilities.isEventDispatchThread() && tooltip != null && tooltip.getParent() != null) tooltip.dismiss();
    if (SwingUtilities.isEventDispatchThread()) timer.restart();
    else SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        timer.restart();
      }
    });
  }

  /** The whole text of a document, lines joined by line feeds. */
  public static String textOf(LineBuffer document) {
    StringBuffer text = new StringBuffer();
    for (int row = 0; row < document.getLineCount(); row++) {
      if (row > 0) text.append('\n');
      text.append(document.getChars(0, row, document.getTokenStart(row)));
    }
    return text.toString();
  }

  /** Takes the texts of the open Java editors and has them checked. On the event thread. */
  private void checkOpenFiles() {
    // A project opened at the start gives its paths before the window is there to show editors.
    if (app.getWindow() == null) return;
    EditorTabs tabs = app.getWindow().editorTabs();
    final HashMap open = new HashMap();
    for (int i = 0; i < tabs.getTabCount(); i++) {
      File file = tabs.fileAt(i);
      if (file.getName().endsWith(".java")) open.put(file, textOf(tabs.getEditor(i).getLineBuffer()));
    }
    final long version = changes;
    post(new Runnable() {
      public void run() {
        check(open, version);
      }
    });
  }

  // -------------------------------------------------------------------------------------------
  // The model thread

  /** Runs the task on the model's thread, after those before it. */
  public void post(Runnable task) {
    synchronized (tasks) {
      tasks.addLast(task);
      tasks.notify();
    }
  }

  public void run() {
    while (true) {
      Runnable task;
      synchronized (tasks) {
        while (tasks.isEmpty()) {
          try {
            tasks.wait();
          } catch (InterruptedException e) {
            return;
          }
        }
        task = (Runnable)tasks.removeFirst();
      }
      try {
        task.run();
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
  }

  /** The folder that holds the package of the source text in the file. */
  private static File rootOf(File file, String text) {
    File root = file.getAbsoluteFile().getParentFile();
    Matcher m = PACKAGE.matcher(text);
    if (m.find()) {
      String[] parts = m.group(1).split("\\.");
      for (int i = parts.length - 1; i >= 0 && root != null && root.getName().equals(parts[i]); i--) root = root.getParentFile();
    }
    return root;
  }

  /** The model of the roots, built again when the open files bring a new source root. */
  private boolean ensureModel(HashMap open) {
    if (!projectPaths) {
      for (java.util.Iterator it = open.keySet().iterator(); it.hasNext();) {
        File file = (File)it.next();
        File root = rootOf(file, (String)open.get(file));
        if (root != null && !roots.contains(root.getPath())) {
          roots.addElement(root.getPath());
          model = null;
        }
      }
      StringBuffer path = new StringBuffer();
      for (int i = 0; i < roots.size(); i++) path.append(i > 0 ? File.pathSeparator : "").append(roots.elementAt(i));
      sourcePath = path.toString();
    }
    if (model == null) {
      if (bootPath == null) {
        String[] jars = JavaLocator.listClassPathJars(System.getProperty("java.home"));
        StringBuffer path = new StringBuffer();
        for (int i = 0; i < jars.length; i++) path.append(i > 0 ? File.pathSeparator : "").append(jars[i]);
        bootPath = path.toString();
      }
      TodoSettings todo = app.getConfiguration().getTodoExpressions();
      model = new ProjectModel(null, null, sourcePath, sourcePath, classPath, bootPath, todo.expressions, todo.caseSensitive);
      session = new ExtendedSession(true, true, true, model.trees, model.names, model.files, model.closure);
      listener = new Listener(model.names, model.files, session, model.problems);
      texts.clear();
    }
    return model != null;
  }

  /** The file's id in the model, or -1. On the model thread. */
  public int fileId(File file) {
    for (int attempt = 0; attempt < 2; attempt++) {
      try {
        return model.files.resolvePath(file.getAbsolutePath());
      } catch (IOException e) {
        // A folder or file made since the tree was read: the folders are read again.
        if (attempt == 0) {
          model.files.reset();
          model.closure.refresh();
          session.invalidate(-1);
        }
      }
    }
    return -1;
  }

  /** Brings the model up to the open texts: changed files are read again. On the model thread. */
  private void update(HashMap open) {
    ensureModel(open);
    boolean any = false;
    for (java.util.Iterator it = open.keySet().iterator(); it.hasNext();) {
      File file = (File)it.next();
      String text = (String)open.get(file);
      if (text.equals(texts.get(file))) continue;
      int id = fileId(file);
      if (id == -1) continue;
      model.files.setText(id, text);
      session.invalidate(id);
      texts.put(file, text);
      any = true;
    }
    for (java.util.Iterator it = new Vector(texts.keySet()).iterator(); it.hasNext();) {
      File file = (File)it.next();
      if (open.containsKey(file)) continue;
      int id = fileId(file);
      if (id != -1) {
        model.files.setText(id, null);
        session.invalidate(id);
      }
      texts.remove(file);
      any = true;
    }
    if (any) {
      model.trees.releaseStale();
      session.reset();
      // The changed files are read now, before a check reports to their problem groups.
      for (java.util.Iterator it = open.keySet().iterator(); it.hasNext();) {
        int id = fileId((File)it.next());
        if (id != -1) session.getClassesOfFile(id);
      }
    }
  }

  /** A fresh tree of the file, parsed with its syntax errors reported; its names resolved. On the model thread. */
  BytecodeNavigator resolved(int id, boolean report) {
    BytecodeNavigator tree = model.trees.newEntry();
    model.files.writeFormatted(tree, id, report, true, false, false, 0, 0);
    if (report) listener.check(tree);
    else listener.visit(tree);
    // The TODO comments after the check, which begins the file's entries anew.
    if (report) model.files.processSource(tree);
    return tree;
  }

  private void check(HashMap open, long version) {
    if (version <= checked) return;
    checked = version;
    Vector files = new Vector(texts.keySet());
    update(open);
    files.removeAll(open.keySet());
    files.addAll(0, open.keySet());
    final CheckingState state = app.getWindow().getCheckingState();
    final Vector results = new Vector();
    int errorCount = 0, fileCount = 0, done = 0;
    state.setChecking(true, 0, open.size());
    refreshStatus();
    // The files closed since lose their rows and marks; a project's keep those of their saved text.
    for (int f = 0; f < files.size(); f++) {
      File file = (File)files.elementAt(f);
      int id = f < open.size() || projectPaths ? fileId(file) : -1;
      Vector errors = new Vector(), rows = new Vector();
      if (id != -1) {
        resolved(id, true);
        for (int j = 0; j < model.problems.countAll(id); j++) {
          if (model.problems.getDelayAt(id, j) != 4) continue;
          errors.addElement(new int[] {model.problems.getLeftAt(id, j), model.problems.getTopAt(id, j),
              model.problems.getRightAt(id, j), model.problems.getBottomAt(id, j)});
          rows.addElement(problemRow(file, id, j));
        }
      }
      results.addElement(new Object[] {file, errors, rows});
      if (f >= open.size()) continue;
      errorCount += errors.size();
      fileCount += errors.size() > 0 ? 1 : 0;
      state.setChecking(true, ++done, open.size());
    }
    state.setChecking(false, done, open.size());
    state.setErrors(errorCount, fileCount);
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        LineMarks marks = app.getWindow().breakpoints();
        for (int i = 0; i < results.size(); i++) {
          Object[] result = (Object[])results.elementAt(i);
          File file = (File)result[0];
          Vector errors = (Vector)result[1];
          removeMarks(marks, file);
          for (int j = 0; j < errors.size(); j++) {
            int[] e = (int[])errors.elementAt(j);
            if (marks.indexOf(file, LineMarks.ERROR, e[0] - 1) == -1) marks.add(file, LineMarks.ERROR, e[0] - 1, -1, -1);
            marks.add(file, LineMarks.ERROR, e[0] - 1, e[1] - 1, e[2] > e[0] ? Integer.MAX_VALUE : e[3] - 2);
          }
          EditorTabs tabs = app.getWindow().editorTabs();
          for (int t = 0; t < tabs.getTabCount(); t++)
            if (tabs.fileAt(t).equals(file)) tabs.getComponentAt(t).repaint();
          app.getWindow().updateProblems(file, (Vector)result[2]);
        }
        app.getWindow().getStatusPanel().refreshCheckingState();
      }
    });
  }

  /** Takes the file's error marks away, row marks and column marks alike. */
  private static void removeMarks(LineMarks marks, File file) {
    Vector all = marks.marksOf(file);
    for (int i = all.size() - 1; i >= 0; i--) {
      int[] m = (int[])all.elementAt(i);
      if (m[0] == LineMarks.ERROR) marks.removeStyleAt(file, m[1], i);
    }
  }

  private void refreshStatus() {
    app.getWindow().getStatusPanel().refreshCheckingState();
  }

  // -------------------------------------------------------------------------------------------
  // Goto

  private AutoCompletePopup classPopup, symbolPopup;

  /** Gives the Goto menu's Java jobs to the window's actions. */
  public void bindJobs(final AppContext window) {
    ActionRegistry actions = AppContext.getActionManager(window);
    actions.setJob("gotoDefinition", new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent e) {
        gotoDefinition();
      }
    });
    actions.setJob("gotoClass", new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent e) {
        classPopup = new GotoNavigator(window);
        classPopup.complete();
      }
    });
    actions.setJob("gotoSymbol", new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent e) {
        symbolPopup = new MessageCommand(window);
        symbolPopup.complete();
      }
    });
    String[] searches = {"showHelp", "searchUsages", "searchExtendedUsages", "searchSubClasses", "searchMethodsReturning",
      "searchMethodsTaking", "searchMethodsOverriding", "searchMethodsOverridden"};
    for (int i = 0; i < searches.length; i++) {
      final int job = i;
      actions.setJob(searches[i], new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          atCaret(job);
        }
      });
    }
    for (int i = 0; i < 4; i++) {
      final boolean forward = i % 2 == 0, declaration = i < 2;
      actions.setJob((forward ? "gotoNext" : "gotoPrevious") + (declaration ? "Declaration" : "Error"), new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          if (declaration) gotoDeclaration(forward);
          else gotoError(forward);
        }
      });
    }
  }

  /** The open Java texts, as checkOpenFiles takes them; on the event thread. */
  private HashMap openTexts() {
    EditorTabs tabs = app.getWindow().editorTabs();
    HashMap open = new HashMap();
    for (int i = 0; i < tabs.getTabCount(); i++) {
      File file = tabs.fileAt(i);
      if (file.getName().endsWith(".java")) open.put(file, textOf(tabs.getEditor(i).getLineBuffer()));
    }
    return open;
  }

  /** The classes whose name holds the text, for the goto class popup. */
  public void updateResults(final String filter, final int max) {
    final HashMap open = openTexts();
    final AutoCompletePopup popup = classPopup;
    post(new Runnable() {
      public void run() {
        update(open);
        final Vector items = new Vector();
        new FileSearch(model.names, model.files, model.index, session) {
          public void onProgress(int file) {
            items.addElement(new DocItem(model.files, session, model.names, file));
          }

          public void onFile(String name) {
          }

          public void onBegin() {
          }

          public void onFinish() {
          }

          public void onNoResults() {
          }

          public void onLimitReached() {
          }

          public void onMatch(int id) {
          }
        }.scanFiles(filter, max);
        sort(items, filter);
        if (popup != null) popup.showItemsFor(filter, items);
      }
    });
  }

  /** The classes, methods and fields of the project's files whose name holds the text. */
  public void applySuggestion(final String filter, final int max) {
    final HashMap open = openTexts();
    final AutoCompletePopup popup = symbolPopup;
    post(new Runnable() {
      public void run() {
        update(open);
        model.index.processChanges();
        final Vector items = new Vector();
        new FileSearch(model.names, model.files, model.index, session) {
          public void onMatch(int id) {
            DocItem item = new DocItem(model.files, session, id);
            item.resolveReturnType(model.files, session);
            items.addElement(item);
          }

          public void onProgress(int file) {
          }

          public void onFile(String name) {
          }

          public void onBegin() {
          }

          public void onFinish() {
          }

          public void onNoResults() {
          }

          public void onLimitReached() {
          }
        }.search(filter, max);
        sort(items, filter);
        if (popup != null) popup.showItemsFor(filter, items);
      }
    });
  }

  /** Orders the elements: the name itself first, then names that start with it, then the rest. */
  private static void sort(Vector items, final String filter) {
    java.util.Collections.sort(items, new java.util.Comparator() {
      public int compare(Object a, Object b) {
        String x = ((ProgramElement)a).getSignature(), y = ((ProgramElement)b).getSignature();
        int rx = rank(x, filter), ry = rank(y, filter);
        return rx != ry ? rx - ry : x.compareToIgnoreCase(y);
      }
    });
  }

  private static int rank(String name, String filter) {
    return name.equalsIgnoreCase(filter) ? 0 : name.toLowerCase().startsWith(filter.toLowerCase()) ? 1 : 2;
  }

  /** Opens the declaration of the element in its editor, selecting its name. */
  public void navigateTo(final ProgramElement element) {
    post(new Runnable() {
      public void run() {
        ((DocItem)element).refresh(model.files, session);
        show(element.getQualifiedName(), element.getStartLine(), element.getModifiers(), element.getLength());
      }
    });
  }

  /** Shows a declaration at the 1-based line and columns of the file, or says it has no source. */
  private void show(final String path, final int line, final int column, final int endColumn) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        AppContext window = app.getWindow();
        if (path == null || !path.endsWith(".java") || line < 1) {
          window.getStatusPanel().setStatus(NavigationService.this, "No source for the declaration");
          return;
        }
        window.getStatusPanel().removeStatus(NavigationService.this);
        EditorSearch.show(window, new File(path), line - 1, column - 1, endColumn - 1);
      }
    });
  }

  /** Goes to the declaration of the name at the caret of the shown editor. */
  public void gotoDefinition() {
    final EditorTabs tabs = app.getWindow().editorTabs();
    if (tabs.getSelectedIndex() == -1) return;
    final File file = tabs.fileAt(tabs.getSelectedIndex());
    final int row = tabs.getEditor(tabs.getSelectedIndex()).getCaretRow();
    final int column = tabs.getEditor(tabs.getSelectedIndex()).getCaretColumn();
    final HashMap open = openTexts();
    post(new Runnable() {
      public void run() {
        update(open);
        new AbstractEntryHandler(model.names, model.files, session, model.trees, listener) {
          public void onSimpleMatch(int file, int line, int column) {
            show(null, 0, 0, 0);
          }

          public void onRangeMatch(int file, int line, int column, int id, boolean decoded) {
            navigateTo(new DocItem(model.files, session, id));
          }

          public void onNamedMatch(int file, int line, int column, String name, int type, int line2, int start, int end,
                                   boolean decoded) {
            show(model.files.getPath(file), line2, start, end);
          }
        }.search(file.getAbsolutePath(), row + 1, column + 1);
      }
    });
  }

  /** Moves the caret to the next or previous declaration's name in the shown editor's file. */
  public void gotoDeclaration(final boolean forward) {
    final EditorTabs tabs = app.getWindow().editorTabs();
    if (tabs.getSelectedIndex() == -1) return;
    final CodeEditor editor = tabs.getEditor(tabs.getSelectedIndex());
    final File file = tabs.fileAt(tabs.getSelectedIndex());
    final int row = editor.getCaretRow() + 1, column = editor.getCaretColumn() + 1;
    final HashMap open = openTexts();
    post(new Runnable() {
      public void run() {
        update(open);
        int id = fileId(file);
        if (id == -1) return;
        IntArrayList names = new IntArrayList();
        BytecodeNavigator tree = model.trees.get(id);
        try {
          declarationNames(tree, tree.getRoot(), names);
          int target = -1;
          for (int i = 0; i < names.size(); i++) {
            int line = names.get(i) >> 12, col = names.get(i) & 0xfff;
            boolean after = line > row || line == row && col > column;
            if (forward ? after && target == -1 : !after && !(line == row && col == column)) target = names.get(i);
          }
          if (target != -1) {
            final int line = target >> 12, col = target & 0xfff;
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                editor.setCaretPosition(col - 1, line - 1);
              }
            });
          }
        } finally {
          model.trees.release(id);
        }
      }
    });
  }

  /** The positions of the declared names under the node, line << 12 | column, in text order. */
  private static void declarationNames(BytecodeNavigator tree, int node, IntArrayList out) {
    int kind = tree.getOpcode(node);
    int name = ConstantPool.isTypeDeclaration(kind) && kind != 177 || kind == 123 || kind == 124 || kind == 194 || kind == 208
        ? tree.getNameItem(node) : -1;
    if (name != -1 && tree.getStartLine(name) > 0) out.add(tree.getStartLine(name) << 12 | Math.min(tree.getStartColumn(name), 0xfff));
    for (int i = 0; i < tree.getChildCount(node); i++) declarationNames(tree, tree.getChild(node, i), out);
  }

  /** Moves the caret to the next or previous error mark of the shown editor, going round. */
  public void gotoError(boolean forward) {
    EditorTabs tabs = app.getWindow().editorTabs();
    if (tabs.getSelectedIndex() == -1) return;
    CodeEditor editor = tabs.getEditor(tabs.getSelectedIndex());
    Vector marks = app.getWindow().breakpoints().marksOf(tabs.fileAt(tabs.getSelectedIndex()));
    long caret = (long)editor.getCaretRow() << 32 | editor.getCaretColumn();
    long best = -1, first = -1;
    for (int i = 0; i < marks.size(); i++) {
      int[] m = (int[])marks.elementAt(i);
      if (m[0] != LineMarks.ERROR || m[2] < 0) continue;
      long at = (long)m[1] << 32 | m[2];
      if (first == -1 || (forward ? at < first : at > first)) first = at;
      if ((forward ? at > caret : at < caret) && (best == -1 || (forward ? at < best : at > best))) best = at;
    }
    if (best == -1) best = first;
    if (best != -1) editor.setCaretPosition((int)best, (int)(best >> 32));
  }

  // -------------------------------------------------------------------------------------------
  // Completion

  /**
   * Lists for the popup the names of the kind (a Completion kind) that fit at the row and column
   * of the file, where prefix is what is typed of the name.
   */
  public void complete(final File file, final int row, final int column, final String prefix, final int kind,
                       final CompletionPopup popup) {
    final HashMap open = openTexts();
    post(new Runnable() {
      public void run() {
        update(open);
        Vector items = new Vector();
        int id = fileId(file);
        if (id != -1) new Names(prefix.toLowerCase(), kind, items).collect(file.getAbsolutePath(), row + 1, column + 1);
        sort(items, prefix);
        popup.setCandidates(items);
      }
    });
  }

  /**
   * Sends the callback, on the event thread, the parameters of the methods that the call whose '('
   * is at the row and column of the file may call, one "name(Type name, ...)" for each.
   */
  public void parameters(final File file, final int row, final int column, final ParseCallback callback) {
    final HashMap open = openTexts();
    post(new Runnable() {
      public void run() {
        update(open);
        int id = fileId(file);
        final StringBuffer text = new StringBuffer();
        if (id != -1) {
          BytecodeNavigator tree = resolved(id, false);
          int call = callAt(tree, tree.getRoot(), row + 1, column + 1);
          int ident = -1;
          if (call != -1) {
            int k = tree.getOpcode(call);
            ident = k == 155 || k == 157 ? tree.getChild(call, 3) : k == 156 ? tree.getChild(call, tree.getChildCount(call) - 2) : -1;
            if (k == 176 || k == 177) {
              int type = tree.getChild(call, 2);
              ident = tree.getChildCount(type) > 0 ? tree.getChild(type, tree.getChildCount(type) - 2) : -1;
            }
          }
          int m = ident != -1 && tree.getOpcode(ident) == 1 ? tree.getSecondSlot(ident) : -1;
          if (session.isMethod(m)) {
            IntArrayList methods = session.findMethods(session.getMethodOwner(m), session.isConstructor(m) ? model.names.intern("<init>")
                : session.getNameIndex(m));
            for (int i = 0; i < methods.size(); i++) {
              int o = methods.get(i);
              text.append(i > 0 ? "   |   " : "").append(session.getSimpleName(o)).append('(');
              for (int p = 0; p < session.getParameterCount(o); p++) {
                String type;
                try {
                  type = session.getDisplayName(session.getParameterType(o, p));
                } catch (LoadException e) {
                  type = "?";
                }
                text.append(p > 0 ? ", " : "").append(type).append(' ').append(session.getParameterName(o, p));
              }
              text.append(')');
            }
          }
        }
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            callback.receiveText(text.toString());
          }
        });
      }
    });
  }

  /** The call whose arguments open at the line and column, or -1. */
  private static int callAt(BytecodeNavigator tree, int node, int line, int column) {
    if (tree.getOpcode(node) == 197 && tree.getChildCount(node) > 0 && tree.getStartLine(node) == line
        && tree.getStartColumn(node) == column) return tree.getNext(node);
    for (int i = 0; i < tree.getChildCount(node); i++) {
      int found = callAt(tree, tree.getChild(node, i), line, column);
      if (found != -1) return found;
    }
    return -1;
  }

  // -------------------------------------------------------------------------------------------
  // Context help and the searches of a declaration's uses

  private static final int HELP = 0, USAGES = 1, EXTENDED_USAGES = 2, SUBCLASSES = 3, RETURNING = 4, TAKING = 5,
      OVERRIDING = 6, OVERRIDDEN = 7;
  private static final String[] HEADINGS = {"", "Usages of ", "Extended usages of ", "Sub classes of ",
    "Methods returning ", "Methods taking ", "Methods overriding ", "Methods overridden by "};

  private UsageTooltip tooltip;

  public void findUsages(boolean extended) {
    atCaret(extended ? EXTENDED_USAGES : USAGES);
  }

  public void findSubclasses() {
    atCaret(SUBCLASSES);
  }

  public void findMethodsReturning() {
    atCaret(RETURNING);
  }

  public void findMethodsTaking() {
    atCaret(TAKING);
  }

  public void findOverriding() {
    atCaret(OVERRIDING);
  }

  public void findOverridden() {
    atCaret(OVERRIDDEN);
  }

  /** Runs the job on the declaration of the name at the shown editor's caret. */
  private void atCaret(final int job) {
    final AppContext window = app.getWindow();
    if (job == HELP && tooltip != null && tooltip.getParent() != null) {
      tooltip.dismiss();
      return;
    }
    final EditorTabs tabs = window.editorTabs();
    if (tabs.getSelectedIndex() == -1 || !tabs.fileAt(tabs.getSelectedIndex()).getName().endsWith(".java")) return;
    final CodeEditor editor = tabs.getEditor(tabs.getSelectedIndex());
    final File file = tabs.fileAt(tabs.getSelectedIndex());
    final int row = editor.getCaretRow(), column = editor.getCaretColumn();
    final HashMap open = openTexts();
    post(new Runnable() {
      public void run() {
        update(open);
        new AbstractEntryHandler(model.names, model.files, session, model.trees, listener) {
          public void onSimpleMatch(int file, int line, int column) {
            show(null, 0, 0, 0);
          }

          public void onRangeMatch(int file, int line, int column, int id, boolean decoded) {
            if (job == HELP) help(id, editor, row, column - 1);
            else searchUses(job, id);
          }

          public void onNamedMatch(int fileId, int line, int column, String name, int type, int line2, int start, int end,
                                   boolean decoded) {
            if (job == USAGES || job == EXTENDED_USAGES) localUsages(fileId, file, line2, start, name);
            else if (job == HELP && type > 0) help(type, editor, row, column - 1);
          }
        }.search(file.getAbsolutePath(), row + 1, column + 1);
      }
    });
  }

  /** Shows the declaration and doc comment of the id over the editor, at the caret. */
  private void help(int id, final CodeEditor editor, final int row, final int column) {
    final DocItem item = new DocItem(model.files, session, id);
    item.refresh(model.files, session);
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        AppContext window = app.getWindow();
        if (tooltip == null) {
          tooltip = new UsageTooltip(window);
          tooltip.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent e) {
              tooltip.dismiss();
            }
          });
        }
        if (tooltip.getParent() != null) tooltip.dismiss();
        tooltip.showInfo(item, item.isTransient() || item.isNative() || item.isRecord() || item.isVolatile());
        java.awt.Point at = SwingUtilities.convertPoint(editor, editor.getPixelX(editor.getCaretColumn(), row), editor.getRowY(row),
            window.getLayeredPane());
        tooltip.showAt(tooltip.computeBounds(at, editor));
        tooltip.repaint();
      }
    });
  }

  /** The uses of a local variable or parameter in its file. */
  private void localUsages(int fileId, File file, int line, int column, String name) {
    BytecodeNavigator tree = resolved(fileId, false);
    int declaration = tree.findNameInRange(line, column);
    Vector matches = new Vector();
    collectUses(tree, tree.getRoot(), declaration, -1, file, lines(fileId), matches);
    report(HEADINGS[USAGES] + name, matches);
  }

  private String[] lines(int fileId) {
    StringBuffer text = new StringBuffer();
    try {
      java.io.Reader in = model.files.openReader(fileId);
      try {
        char[] buffer = new char[8192];
        for (int n; (n = in.read(buffer)) != -1;) text.append(buffer, 0, n);
      } finally {
        in.close();
      }
    } catch (IOException e) {
    }
    return text.toString().split("\r?\n", -1);
  }

  private static FileMatch match(File file, String[] lines, BytecodeNavigator tree, int node) {
    int row = tree.getStartLine(node) - 1, column = tree.getStartColumn(node) - 1;
    return new FileMatch(file, row, column, Math.max(1, tree.getEndColumn(node) - 1 - column), 0,
        row < lines.length ? lines[row] : "", null);
  }

  /** The names under node that use the declaring name node or the id (the other is -1), declarations left out. */
  private void collectUses(BytecodeNavigator tree, int node, int declaration, int id, File file, String[] lines, Vector out) {
    if (tree.getOpcode(node) == 1) {
      int kind = tree.getFirstSlot(node), symbol = tree.getSecondSlot(node);
      boolean local = kind >= 1 && kind <= 3, declares = kind == 7 || kind == 11 || kind == 13 || kind == 15 || kind == 19 || kind == 21;
      if (local ? symbol == declaration && kind != 1
          : kind >= 6 && !declares && (symbol == id || kind >= 22 && kind <= 25 && session.getMethodOwner(symbol) == id))
        out.addElement(match(file, lines, tree, node));
    }
    for (int i = 0; i < tree.getChildCount(node); i++) collectUses(tree, tree.getChild(node, i), declaration, id, file, lines, out);
  }

  /** The project's source files. */
  private IntHashSet sources() {
    IntHashSet sources = new IntHashSet();
    model.closure.collectSelected(sources);
    return sources;
  }

  /** Lists the uses, sub classes or methods of the job for the id in the search results. */
  private void searchUses(int job, int id) {
    Vector matches = new Vector();
    IntHashSet targets = new IntHashSet();
    targets.add(id);
    if (job == EXTENDED_USAGES && session.isMethod(id)) {
      targets.addAllSet(session.getOverriddenMethods(id));
      session.ensureLoaded(session.getMethodOwner(id));
    }
    IntCursor files = sources().iterator();
    files.reset();
    while (files.hasNext()) {
      int fileId = files.next();
      File file = new File(model.files.getPath(fileId));
      String[] lines = null;
      if (job == USAGES || job == EXTENDED_USAGES) {
        BytecodeNavigator tree = resolved(fileId, false);
        IntCursor t = targets.iterator();
        t.reset();
        while (t.hasNext()) {
          int target = t.next();
          Vector found = new Vector();
          collectUses(tree, tree.getRoot(), -1, target, file, lines == null ? lines = lines(fileId) : lines, found);
          matches.addAll(found);
        }
        continue;
      }
      int[] classes = session.getClassesOfFile(fileId);
      for (int i = 0; i < classes.length; i++) {
        int c = classes[i];
        if (job == SUBCLASSES) {
          if (c != id && session.extendsType(c, id)) matches.addElement(declarationMatch(c, file));
          continue;
        }
        IntCursor methods = session.getMethods(c).iterator();
        methods.reset();
        while (methods.hasNext()) {
          int m = methods.next();
          if (job == OVERRIDING ? session.getOverriddenMethods(m).contains(id) : job == OVERRIDDEN ? session.getOverriddenMethods(id).contains(m)
              : job == RETURNING ? returns(m, id) : takes(m, id)) matches.addElement(declarationMatch(m, file));
        }
      }
    }
    report(HEADINGS[job] + session.getQualifiedName(id), matches);
  }

  private boolean returns(int m, int type) {
    try {
      return !session.isConstructor(m) && session.getErasure(session.getReturnType(m)) == session.getErasure(type);
    } catch (LoadException e) {
      return false;
    }
  }

  private boolean takes(int m, int type) {
    for (int i = 0; i < session.getParameterCount(m); i++) {
      try {
        if (session.getErasure(session.getParameterType(m, i)) == session.getErasure(type)) return true;
      } catch (LoadException e) {
      }
    }
    return false;
  }

  private FileMatch declarationMatch(int id, File file) {
    int line = session.getStartLine(id) - 1, column = session.getStartColumn(id) - 1;
    String[] lines = lines(fileId(file));
    return new FileMatch(file, line, column, Math.max(1, session.getEndColumn(id) - 1 - column), 0,
        line >= 0 && line < lines.length ? lines[line] : "", null);
  }

  private void report(final String heading, final Vector matches) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        app.getWindow().getSearchPanel().showResults(heading, matches);
      }
    });
  }

  // -------------------------------------------------------------------------------------------
  // analysis branch: the full project analysis (errors, TODO comments, unused code and members
  // that can be private or void) and the code metrics, on the model's thread.

  private UnusedCodeAnalyzer unused;
  private InspectionChecker checker;
  private ProjectModel unusedModel;

  /**
   * Analyzes every Java file of the project's source folders, less those the project's exclusion
   * patterns name; shows the progress dialog when SHOW_REANALYZE_DIALOG is set. The results go to
   * the window's inspection, TODO and problems browsers. On the event thread.
   */
  public void reanalyze() {
    if (analysisPending) return;
    analysisPending = true;
    // After the window is made and the project's settings are all given; once for several calls.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        analysisPending = false;
        if (app.getWindow() != null) {
          analyzeProject();
          return;
        }
        // A dialog of the window's start shows: once the window is there.
        Timer later = new Timer(200, new java.awt.event.ActionListener() {
          public void actionPerformed(java.awt.event.ActionEvent e) {
            reanalyze();
          }
        });
        later.setRepeats(false);
        later.start();
      }
    });
  }

  private boolean analysisPending;

  private void analyzeProject() {
    final AppContext window = app.getWindow();
    ClasspathManager project = app.getClasspathManager();
    String[] sources = sourceRoots(project.getExtraPaths());
    if (sources.length == 0) {
      // With no project the roots are again those of the open files, which the check covers.
      post(new Runnable() {
        public void run() {
          if (projectPaths) model = null;
          projectPaths = false;
        }
      });
      window.showAnalysis(new Vector(), new Vector(), new Vector());
      return;
    }
    setPaths(join(sources), join(project.getCompilePaths()), null);
    final String[] excludes = project.getConfig().buildExclusionPatterns;
    final String target = project.getConfig().target.getAbsolutePath();
    final HashMap open = openTexts();
    final AnalysisProgressDialog dialog = new AnalysisProgressDialog(window);
    final boolean showDialog = ((Boolean)app.getConfiguration().getValue("SHOW_REANALYZE_DIALOG")).booleanValue();
    final long start = System.currentTimeMillis();
    // The dialog shows once the analysis has taken a second; show returns when it is hidden.
    final Timer progress = new Timer(200, new java.awt.event.ActionListener() {
      private boolean shown;

      public void actionPerformed(java.awt.event.ActionEvent e) {
        if (!((Timer)e.getSource()).isRunning()) return;
        if (showDialog && !shown && System.currentTimeMillis() - start > 1000) {
          shown = true;
          dialog.show();
        }
        dialog.updateProgress();
      }
    });
    post(new Runnable() {
      public void run() {
        final Vector[] results = analyze(open, excludes, target);
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            progress.stop();
            dialog.setVisible(false);
            dialog.dispose();
            window.showAnalysis(results[0], results[1], results[2]);
          }
        });
      }
    });
    progress.start();
  }

  /** The source roots the build finds under the folders (FileTreeScanner); a folder with none below is one itself. */
  private static String[] sourceRoots(String[] folders) {
    CompileTask task = DebugFactory.getSession().createTask(null, null, folders);
    Vector roots = new Vector(task.sourceFileList);
    for (int i = 0; i < folders.length; i++) if (!task.sourceRootList.contains(folders[i])) roots.addElement(folders[i]);
    return (String[])roots.toArray(new String[roots.size()]);
  }

  private static String join(String[] paths) {
    StringBuffer path = new StringBuffer();
    for (int i = 0; i < paths.length; i++) path.append(i > 0 ? File.pathSeparator : "").append(paths[i]);
    return path.toString();
  }

  /** True when a glob of the patterns matches the name of the path or of one of its folders. */
  private static boolean excluded(String path, String[] excludes) {
    String[] parts = path.replace('\\', '/').split("/");
    for (int i = 0; i < excludes.length; i++) {
      Pattern pattern = Pattern.compile(GlobPatterns.globToRegex(excludes[i]));
      for (int j = 0; j < parts.length; j++)
        if (pattern.matcher(parts[j]).matches()) return true;
    }
    return false;
  }

  /** The project's Java files, less the excluded ones. On the model thread. */
  private IntArrayList projectFiles(String[] excludes) {
    IntHashSet selected = new IntHashSet();
    model.closure.collectSelected(selected);
    IntArrayList ids = new IntArrayList();
    IntCursor cursor = selected.iterator();
    cursor.reset();
    while (cursor.hasNext()) {
      int id = cursor.next();
      if (model.files.isJavaNode(id) && !excluded(model.files.getPath(id), excludes)) ids.add(id);
    }
    return ids;
  }

  /**
   * Checks the files, reads their TODO comments and runs the unused code analysis over them, the
   * files of the run target and those declaring a main method being the entry points. Returns
   * the problems, the TODO entries and the inspection results, each row {File, line, column,
   * end line, end column, text}.
   */
  private Vector[] analyze(HashMap open, String[] excludes, String target) {
    update(open);
    CheckingState state = app.getWindow().getCheckingState();
    IntArrayList ids = projectFiles(excludes);
    int mainName = model.names.intern("main");
    IntHashSet entryPoints = new IntHashSet(), all = new IntHashSet();
    for (int i = 0; i < ids.size(); i++) {
      all.add(ids.get(i));
      if (target.length() > 0 && new File(model.files.getPath(ids.get(i))).equals(new File(target))) entryPoints.add(ids.get(i));
      int[] classes = session.getClassesOfFile(ids.get(i));
      for (int c = 0; c < classes.length; c++) {
        int[] mains = ConstantPool.valuesOf(session.getMethodsByName(classes[c]), mainName, false);
        for (int m = 0; m < mains.length; m++)
          if (session.isStaticMethod(mains[m]) && session.getParameterCount(mains[m]) == 1) entryPoints.add(ids.get(i));
      }
    }
    model.files.setEntryPoints(entryPoints);
    InspectionOptions options = app.getConfiguration().getInspectionOptions();
    if (unusedModel != model) {
      unusedModel = model;
      checker = new InspectionChecker(model.names, session);
      unused = new UnusedCodeAnalyzer(model.names, model.files, model.trees, session, model.problems, model.closure) {
        public boolean isCancelled() {
          return false;
        }
      };
    }
    unused.applyChanges(all, all);
    Vector errors = new Vector(), todos = new Vector(), inspections = new Vector();
    int errorFiles = 0;
    state.setChecking(true, 0, ids.size());
    for (int i = 0; i < ids.size(); i++) {
      int id = ids.get(i);
      BytecodeNavigator tree = resolved(id, true);
      // Read at once: a file that the registry reads again is parsed without its entries.
      File file = new File(model.files.getPath(id));
      int before = errors.size();
      for (int j = 0; j < model.problems.countAll(id); j++) {
        int kind = model.problems.getDelayAt(id, j);
        Object[] row = problemRow(file, id, j);
        if (kind == 4) errors.addElement(row);
        else if (kind == 17) todos.addElement(row);
      }
      if (errors.size() > before) errorFiles++;
      model.problems.clearSevere(id);
      checker.check(tree, file, options, inspections);
      if (options.globalReachability) unused.visitTree(tree);
      state.setChecking(true, i + 1, ids.size());
    }
    if (options.globalReachability) unused.findUnused();
    for (int i = 0; options.globalReachability && i < ids.size(); i++) {
      int id = ids.get(i);
      File file = new File(model.files.getPath(id));
      String[] lines = null;
      for (int j = 0; j < model.problems.countEntries(id); j++) {
        int kind = model.problems.getDelay(id, j), line = model.problems.getLeft(id, j) - 1;
        if (!InspectionChecker.isEnabled(options, kind)) continue;
        // "Can be private" is left out for what is private already: its access span says so.
        if (kind == 20 || kind == 21) {
          if (lines == null) lines = lines(id);
          if (line >= 0 && line < lines.length && lines[line].startsWith("private", model.problems.getTop(id, j) - 1)) continue;
        }
        // A result with quick fixes also carries their labels and {file, entry} for ScreenLog.dispatch.
        String[] fixes = new String[model.problems.countSubItems(id, j)];
        for (int k = 0; k < fixes.length; k++) fixes[k] = model.problems.getSubItemText(id, j, k);
        inspections.addElement(new Object[] {file, new Integer(model.problems.getLeft(id, j)), new Integer(model.problems.getTop(id, j)),
            new Integer(model.problems.getRight(id, j)), new Integer(model.problems.getBottom(id, j)), model.problems.getText(id, j),
            fixes, new int[] {id, j, 1}});
      }
    }
    state.setChecking(false, ids.size(), ids.size());
    state.setErrors(errors.size(), errorFiles);
    return new Vector[] {errors, todos, inspections};
  }

  /** Counts the lines, statements, calls and assignments of the project's source folders. */
  public void showCodeMetrics() {
    final String[] sources = sourceRoots(app.getClasspathManager().getExtraPaths());
    if (sources.length > 0) setPaths(join(sources), join(app.getClasspathManager().getCompilePaths()), null);
    final HashMap open = openTexts();
    post(new Runnable() {
      public void run() {
        ensureModel(open);
        final Vector rows = new Vector();
        new StatsCollector(model.names, model.files, model.closure) {
          public boolean isCancelled() {
            return false;
          }

          public void finish() {
          }

          public void reportFileStats(String path, long size, int lines, int maxLineNo, int actions, int others,
                                      int calls, int assignments, int terminatedCalls, int terminatedAssignments) {
            rows.addElement(new Object[] {path, new Long(size), new Integer(maxLineNo), new Integer(lines),
                new Integer(others), new Integer(calls), new Integer(assignments), new Integer(actions)});
          }

          public void reportFileFlaggedStats(String path, boolean flagged, long size, int lines, int maxLineNo,
                                             int actions, int others, int calls, int assignments,
                                             int terminatedCalls, int terminatedAssignments) {
            reportFileStats(path, size, lines, maxLineNo, actions, others, calls, assignments, terminatedCalls,
                terminatedAssignments);
          }

          public void reportCounts(long size, int lines, int maxLineNo, int actions, int others, int calls,
                                   int assignments, int terminatedCalls, int terminatedAssignments) {
            reportFileStats("Total", size, lines, maxLineNo, actions, others, calls, assignments, terminatedCalls,
                terminatedAssignments);
          }
        }.collectStats(java.util.Arrays.asList(sources.length > 0 ? sources : sourcePath.split(File.pathSeparator)));
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            app.getWindow().showCodeMetrics(rows);
          }
        });
      }
    });
  }

  // refactor branch: the model for the Refactor menu's jobs (RefactoringJobs).

  /** Runs the task on the model thread with the model brought up to the open texts and its index to the files. */
  public void postRefactoring(final Runnable task) {
    final HashMap open = openTexts();
    post(new Runnable() {
      public void run() {
        update(open);
        // Files made or changed on disk since the model read the folders are read again.
        model.files.reset();
        model.closure.refresh();
        session.invalidate(-1);
        model.index.processChanges();
        task.run();
      }
    });
  }

  /** The model of the roots; on the model thread. */
  public ProjectModel getModel() {
    return model;
  }

  public ExtendedSession getRegistry() {
    return session;
  }

  public Listener getResolver() {
    return listener;
  }

  /** Files were changed, made or moved on disk: the model is read again from the roots. */
  public void filesChanged() {
    post(new Runnable() {
      public void run() {
        model = null;
      }
    });
    changed();
  }

  // identren branch: the completion's names, as IdentifierRenamer finds them.

  /**
   * The names of the kind (a Completion kind) that start with the prefix, for the popup: the
   * types of every root for Completion.TYPES, else what fits at the position. On the model thread.
   */
  private class Names extends IdentifierRenamer {
    private final String prefix;
    private final int kind;
    private final Vector items;
    private final java.util.HashSet seen = new java.util.HashSet();

    Names(String prefix, int kind, Vector items) {
      super(model.names, model.files, session, model.trees, listener);
      this.prefix = prefix;
      this.kind = kind;
      this.items = items;
    }

    void collect(String path, int line, int column) {
      if (kind == Completion.TYPES) processName(path);
      else processPosition(path, line, column);
    }

    private boolean wants(int what) {
      switch (kind) {
        case Completion.TYPES: return what == Completion.TYPES;
        case Completion.MEMBERS: return what == Completion.MEMBERS || what == Completion.METHODS;
        case Completion.VARIABLES: return what == Completion.VARIABLES;
        case Completion.METHODS: return what == Completion.METHODS;
      }
      return true;
    }

    private boolean fits(String name, String key) {
      return name.toLowerCase().startsWith(prefix) && seen.add(key);
    }

    /** A field or method seen from the context type; a static one when imported. */
    private void member(int id, int context, boolean imported) {
      boolean method = session.isMethod(id);
      if (method ? session.isConstructor(id) || !wants(Completion.METHODS)
          : !session.isField(id) || !wants(Completion.VARIABLES) && !wants(Completion.MEMBERS)) return;
      StringBuffer key = new StringBuffer(session.getDisplayName(id));
      for (int i = 0; method && i < session.getParameterCount(id); i++) {
        try {
          key.append(',').append(session.getErasure(session.getParameterType(id, i)));
        } catch (LoadException e) {
        }
      }
      if (!fits(session.getSimpleName(id), key.toString())) return;
      DocItem item = imported ? new DocItem(model.files, session, id, true) : new DocItem(model.files, session, id);
      if (method) item.loadSubItems(model.files, session, context);
      items.addElement(item);
    }

    public void reset() {
      items.removeAllElements();
      seen.clear();
    }

    public void addEdit(int file, int line, int column, boolean scopeOnly, boolean topLevel) {
    }

    public void skipNode(int type) {
    }

    public void addRange(int member, int context, boolean inherited) {
      member(member, context, false);
    }

    public void removeRange(int method, int context) {
      member(method, context, false);
    }

    public void markNode(int member, boolean imported) {
      member(member, session.getOwner(member), imported);
    }

    /** A type or package that can be named here. */
    public void removeReference(int id) {
      if ((session.isClass(id) || session.isPackage(id)) && wants(Completion.TYPES) && fits(session.getSimpleName(id), "#" + id))
        items.addElement(new DocItem(model.files, session, id));
    }

    /** The class of a file, not read yet. */
    public void collectNode(int file) {
      String name = model.names.getString(model.files.getNameId(file));
      if (fits(name, name)) items.addElement(new DocItem(model.files, session, model.names, file));
    }

    /** A local variable or parameter. */
    public void addOccurrence(String name, int type, int file, int line, int start, int end) {
      if (wants(Completion.VARIABLES) && fits(name, name)) items.addElement(new DocItem(model.files, session, name, type));
    }

    /** A keyword, a doc comment tag, or an array's length. */
    public void addName(String name) {
      if (kind == Completion.ALL && fits(name, name)) items.addElement(new DocItem(name));
    }

    /** A name written in the file that names nothing known. */
    public void emitName(String name) {
      if (kind == Completion.ALL && fits(name, name)) items.addElement(new DocItem(name, true));
    }
  }

  // quickfix branch: the unused code analysis whose results offer the quick fixes; on the model thread.
  public UnusedCodeAnalyzer getUnusedCode() {
    return unused;
  }

  /** The row of the file's check entry j, with the labels of its quick fixes and {file, j, 0} for ScreenLog.dispatch. */
  private Object[] problemRow(File file, int id, int j) {
    String[] fixes = new String[model.problems.countSubItemsAt(id, j)];
    for (int k = 0; k < fixes.length; k++) fixes[k] = model.problems.getSubItemTextAt(id, j, k);
    return new Object[] {file, new Integer(model.problems.getLeftAt(id, j)), new Integer(model.problems.getTopAt(id, j)),
        new Integer(model.problems.getRightAt(id, j)), new Integer(model.problems.getBottomAt(id, j)), model.problems.getTextAt(id, j),
        fixes, new int[] {id, j, 0}};
  }
}
