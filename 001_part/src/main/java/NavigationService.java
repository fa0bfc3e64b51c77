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
   * libraries and its JDK classes. The model is built again from them.
   */
  public void setPaths(final String source, final String libraries, final String boot) {
    post(new Runnable() {
      public void run() {
        projectPaths = true;
        sourcePath = source;
        classPath = libraries;
        bootPath = boot;
        model = null;
      }
    });
    changed();
  }

  /** Checks the file again whenever its editor's text changes. */
  public void watch(File file, AbstractTextModel document) {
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

      public void onRegionChanged(SourceScanner s, int a, int b, int c, int d) {
        changed();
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
    EditorTabs tabs = app.getWindow().editorTabs();
    final HashMap open = new HashMap();
    for (int i = 0; i < tabs.getTabCount(); i++) {
      File file = tabs.fileAt(i);
      if (file.getName().endsWith(".java")) open.put(file, textOf(tabs.getEditor(i).getDocument2()));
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
      model = new ProjectModel(null, null, sourcePath, sourcePath, classPath, bootPath, new String[0], new boolean[0]);
      session = new ExtendedSession(true, true, true, model.trees, model.names, model.files, model.closure);
      listener = new Listener(model.names, model.files, session, model.problems);
      texts.clear();
    }
    return model != null;
  }

  /** The file's id in the model, or -1. On the model thread. */
  public int fileId(File file) {
    try {
      return model.files.resolvePath(file.getAbsolutePath());
    } catch (IOException e) {
      return -1;
    }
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

  /** A fresh tree of the file, parsed with its syntax errors reported; its names resolved. */
  private BytecodeNavigator resolved(int id, boolean report) {
    BytecodeNavigator tree = model.trees.newEntry();
    model.files.writeFormatted(tree, id, report, true, false, false, 0, 0);
    if (report) listener.check(tree);
    else listener.visit(tree);
    return tree;
  }

  private void check(HashMap open, long version) {
    if (version <= checked) return;
    checked = version;
    update(open);
    final CheckingState state = app.getWindow().getCheckingState();
    final Vector results = new Vector();
    int errorCount = 0, fileCount = 0, done = 0;
    state.setChecking(true, 0, open.size());
    refreshStatus();
    for (java.util.Iterator it = open.keySet().iterator(); it.hasNext();) {
      File file = (File)it.next();
      int id = fileId(file);
      Vector errors = new Vector();
      if (id != -1) {
        resolved(id, true);
        for (int j = 0; j < model.problems.countAll(id); j++) {
          if (model.problems.getDelayAt(id, j) != 4) continue;
          errors.addElement(new int[] {model.problems.getLeftAt(id, j), model.problems.getTopAt(id, j),
              model.problems.getRightAt(id, j), model.problems.getBottomAt(id, j)});
        }
      }
      errorCount += errors.size();
      fileCount += errors.size() > 0 ? 1 : 0;
      results.addElement(new Object[] {file, errors});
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
}
