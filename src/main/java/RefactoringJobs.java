import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The Refactor menu's rename, move and organize imports jobs. Renamer, MoveRefactoring and
 * ImportOrganizer run on the Java model's thread and hand their edits and moves here; the files
 * they change are shown in a RefactoringPreviewPanel, and the changes are written as one change
 * of the global history (type 3), which "Undo last refactoring" takes back.
 */
public class RefactoringJobs {
  private final AppContext window;
  private final NavigationService nav;

  // The edits of the running refactoring, path to Vector of Edit, and its moves {old, new path}.
  private final Hashtable edits = new Hashtable();
  private final Vector moves = new Vector();

  private static class Edit {
    int line, column, endLine, endColumn;
    String text;
  }

  public RefactoringJobs(AppContext window) {
    this.window = window;
    this.nav = window.getApplication().getNavigationService();
    ActionRegistry actions = AppContext.getActionManager(window);
    actions.setJob("renameIdentifier", new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        rename();
      }
    });
    actions.setJob("moveClasses", new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        move();
      }
    });
    actions.setJob("organizeImports", new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        organizeImports(new Hashtable());
      }
    });
  }

  /** The settings of the code style page that the refactorings read. */
  private ConnectionOptions options() {
    Configuration config = window.getApplication().getConfiguration();
    ConnectionOptions o = new ConnectionOptions();
    String prefix = (String)config.getValue("REFACTORING_FIELD_PREFIX");
    o.name = prefix == null || prefix.length() == 0 ? null : prefix;
    o.timeout = ((Integer)config.getValue("REFACTORING_SINGLE_TYPE_IMPORTS")).intValue();
    return o;
  }

  /** The shown Java file after its editors are saved, or null. */
  private File shownJavaFile() {
    EditorTabs tabs = window.editorTabs();
    if (tabs.getSelectedIndex() == -1 || !tabs.fileAt(tabs.getSelectedIndex()).getName().endsWith(".java")) return null;
    tabs.flush(true);
    return tabs.fileAt(tabs.getSelectedIndex()).getAbsoluteFile();
  }

  private void clear() {
    edits.clear();
    moves.removeAllElements();
  }

  private void addEdit(String path, int line, int column, int endLine, int endColumn, String text) {
    Edit e = new Edit();
    e.line = line;
    e.column = column;
    e.endLine = endLine;
    e.endColumn = endColumn;
    e.text = text;
    Vector v = (Vector)edits.get(path);
    if (v == null) edits.put(path, v = new Vector());
    // An edit at a place already edited (a name that two walks report) is made once.
    for (int i = 0; i < v.size(); i++) {
      Edit o = (Edit)v.elementAt(i);
      if (o.line == line && o.column == column) return;
    }
    v.addElement(e);
  }

  /** Asks, on the event thread, for the new name, then renames the identifier at the caret. */
  public void rename() {
    final File file = shownJavaFile();
    if (file == null) return;
    CodeEditor editor = window.editorTabs().getEditor(window.editorTabs().getSelectedIndex());
    final int line = editor.getCaretRow() + 1, column = editor.getCaretColumn() + 1;
    final ConnectionOptions options = options();
    final String[] offer = new String[3];
    nav.postRefactoring(new Runnable() {
      public void run() {
        renamer(offer).validateRename(file.getPath(), line, column, options);
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            if (offer[2] != null) {
              window.getMessages().showCannotRenameError(offer[2]);
              return;
            }
            if (offer[0] == null) return;
            final String name = (String)JOptionPane.showInputDialog(window, "New name of " + offer[0] + ":", "Rename",
                JOptionPane.QUESTION_MESSAGE, null, null, offer[1]);
            if (name == null || name.equals(offer[1])) return;
            nav.postRefactoring(new Runnable() {
              public void run() {
                renamer(null).renameAt(file.getPath(), line, column, name, options);
              }
            });
          }
        });
      }
    });
  }

  /**
   * Renames a Java file's class, or a folder's package, everywhere, as the file tree asks when one
   * is renamed there; the file or folder moves with it.
   */
  public void rename(NamedNode item, String newName) {
    window.editorTabs().flush(true);
    final String path = item.getQualifiedName();
    final String name = item.isFile() ? newName.substring(0, newName.length() - 5) : newName;
    nav.postRefactoring(new Runnable() {
      public void run() {
        // A file or folder just made joins the file tree.
        nav.fileId(new File(path));
        renamer(null).renameFile(path, name);
      }
    });
  }

  /**
   * A Renamer that puts what it offers or refuses in offer {type, name, error}; without offer, it
   * renames, with its changes kept here and its refusal shown.
   */
  private Renamer renamer(final String[] offer) {
    ProjectModel m = nav.getModel();
    return new Renamer(m.names, m.files, nav.getRegistry(), m.trees, nav.getResolver(), m.index, m.closure) {
      public void offerRename(String type, String name) {
        if (offer == null) return;
        offer[0] = type;
        offer[1] = name;
      }

      public void showError(String message) {
        if (offer == null) failed(message);
        else offer[2] = message;
      }

      public void showLocation(String path, int startLine, int startColumn, int endLine, int endColumn, String newName) {
        addEdit(path, startLine, startColumn, endLine, endColumn, newName);
      }

      public void moveFile(String path, String newName) {
        File from = new File(path);
        moves.addElement(new String[] {from.getPath(), new File(from.getParentFile(), newName).getPath()});
      }

      public void finish() {
        preview("Rename");
      }

      public void prepare() {
        clear();
      }

      public boolean isCancelled() {
        return false;
      }
    };
  }

  private void failed(final String message) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        window.getMessages().showRefactoringError(message);
      }
    });
  }

  /**
   * Moves the shown file to the package that the user names, a folder of the same source root,
   * made when it is not there.
   */
  public void move() {
    final File file = shownJavaFile();
    if (file == null) return;
    String pkg = (String)JOptionPane.showInputDialog(window, "Move " + file.getName() + " to the package:",
        "Move classes/packages", JOptionPane.QUESTION_MESSAGE, null, null, "");
    if (pkg == null) return;
    File root = file.getParentFile();
    String source;
    try {
      source = readText(file);
    } catch (IOException e) {
      window.getMessages().showRefactoringError("Cannot read " + file.getPath());
      return;
    }
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?m)^\\s*package\\s+([\\w.]+)\\s*;").matcher(source);
    if (m.find()) {
      for (int i = m.group(1).split("\\.").length; i > 0 && root != null; i--) root = root.getParentFile();
    }
    final File target = pkg.trim().length() == 0 ? root : new File(root, pkg.trim().replace('.', File.separatorChar));
    target.mkdirs();
    nav.postRefactoring(new Runnable() {
      public void run() {
        // A folder just made joins the file tree.
        nav.fileId(target);
        ProjectModel model = nav.getModel();
        new MoveRefactoring(model.names, model.files, nav.getRegistry(), model.trees, nav.getResolver(), model.index, model.closure) {
          public void reportError(String message) {
            failed(message);
          }

          public void finish() {
            preview("Move classes/packages");
          }

          public void begin() {
            clear();
          }

          public boolean isCancelled() {
            return false;
          }

          public void addEdit(String file, int l1, int c1, int l2, int c2, String text) {
            RefactoringJobs.this.addEdit(file, l1, c1, l2, c2, text);
          }

          public void addMove(String oldPath, String newPath) {
            moves.addElement(new String[] {new File(oldPath).getPath(), new File(newPath, new File(oldPath).getName()).getPath()});
          }
        }.moveFiles(new String[] {file.getPath()}, target.getPath());
      }
    });
  }

  /**
   * Writes the shown file's imports again; where a simple name is found in several packages, the
   * user chooses, and the choices go into the next run.
   */
  public void organizeImports(final Hashtable choices) {
    final File file = shownJavaFile();
    if (file == null) return;
    final ConnectionOptions options = options();
    nav.postRefactoring(new Runnable() {
      public void run() {
        ProjectModel m = nav.getModel();
        new ImportOrganizer(m.names, m.files, nav.getRegistry(), m.trees, nav.getResolver(),
            new JavaSourceWriter(m.names, nav.getResolver(), m.files, nav.getRegistry())) {
          public void applyEdits(final Hashtable table) {
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                for (Enumeration names = table.keys(); names.hasMoreElements();) {
                  String name = (String)names.nextElement();
                  String[] packages = (String[])table.get(name);
                  Object chosen = JOptionPane.showInputDialog(window, "Import " + name + " from:", "Organize imports",
                      JOptionPane.QUESTION_MESSAGE, null, packages, packages[0]);
                  if (chosen == null) return;
                  choices.put(name, chosen);
                }
                RefactoringJobs.this.organizeImports(choices);
              }
            });
          }

          public void endBatch() {
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                apply("Organize imports");
              }
            });
          }

          public void beginBatch() {
            clear();
          }

          public void replaceRange(String path, int l1, int c1, int l2, int c2, String text) {
            addEdit(path, l1, c1, l2, c2, text);
          }
        }.organizeImports(file.getPath(), options, choices);
      }
    });
  }

  /** Shows the files that the refactoring changes, on the event thread, and changes them when the user agrees. */
  private void preview(final String label) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        Vector paths = new Vector(edits.keySet());
        for (int i = 0; i < moves.size(); i++) {
          String from = ((String[])moves.elementAt(i))[0];
          if (!paths.contains(from)) paths.addElement(from);
        }
        if (paths.isEmpty()) return;
        final boolean[] agreed = new boolean[1];
        WizardDialog dialog = new WizardDialog(window, label) {
          public void onFinish() {
            agreed[0] = true;
            setVisible(false);
          }

          public void onCancel() {
            setVisible(false);
          }
        };
        RefactoringPreviewPanel panel = new RefactoringPreviewPanel(window);
        panel.showFiles((String[])paths.toArray(new String[paths.size()]));
        dialog.setPage(panel);
        dialog.updateButtons(false, false, true, true);
        dialog.showCentered(window);
        dialog.dispose();
        if (agreed[0]) apply(label);
      }
    });
  }

  /**
   * Makes the edits, from the last in each file back, then the moves, and records the files in the
   * history before and after, so that the change can be undone as one.
   */
  private void apply(String label) {
    ChangeHistory history = window.getApplication().getHistory();
    Vector changed = new Vector();
    String current = null;
    try {
      history.beginUpdate();
      try {
        // The files as they are before the change are recorded first, the new places of moved
        // files as empty, so that undoing the change puts back every file as it was.
        Vector from = new Vector(), to = new Vector();
        for (int i = 0; i < moves.size(); i++) {
          String[] move = (String[])moves.elementAt(i);
          filesUnder(new File(move[0]), new File(move[1]), from, to);
        }
        for (Enumeration e = edits.keys(); e.hasMoreElements();) history.checkFile((String)e.nextElement());
        for (int j = 0; j < from.size(); j++) {
          history.checkFile((String)from.elementAt(j));
          if (!new File((String)to.elementAt(j)).exists()) history.record(0, null, new String[] {(String)to.elementAt(j)});
        }
        for (Enumeration e = edits.keys(); e.hasMoreElements();) {
          current = (String)e.nextElement();
          write(new File(current), edited(readText(new File(current)), (Vector)edits.get(current)));
          if (!from.contains(current)) changed.addElement(current);
        }
        for (int i = 0; i < moves.size(); i++) {
          String[] move = (String[])moves.elementAt(i);
          current = move[0];
          new File(move[1]).getParentFile().mkdirs();
          if (!move(new File(move[0]), new File(move[1]))) {
            window.getMessages().showMoveError(move[0], move[1]);
            break;
          }
        }
        changed.addAll(from);
        changed.addAll(to);
        EditorTabs tabs = window.editorTabs();
        for (int t = 0; t < tabs.getTabCount(); t++) {
          int k = from.indexOf(tabs.fileAt(t).getAbsolutePath());
          if (k != -1) tabs.rename(t, new File((String)to.elementAt(k)));
        }
        if (!changed.isEmpty()) history.record(3, label, (String[])changed.toArray(new String[changed.size()]));
      } finally {
        history.endUpdate();
      }
    } catch (IOException e) {
      window.getMessages().showRefactoringSaveError(current);
    }
    clear();
    window.editorTabs().reload((String[])changed.toArray(new String[changed.size()]));
    AppContext.getActionManager(window).getAction("updateFilesystem").actionPerformed(null);
    nav.filesChanged();
  }

  /** Moves or renames the file or folder, through the version control client when one is set up for it. */
  private boolean move(File from, File to) throws IOException {
    RepositoryFileOps vcs = new RepositoryFileOps(window);
    boolean rename = from.getParentFile().equals(to.getParentFile());
    if (rename ? !vcs.canRename() : !vcs.canMove()) return from.renameTo(to);
    FileSystem files = window.getApplication().getFileTree();
    try {
      if (rename) vcs.renameResource(files.find(from.getPath()), to.getName());
      else vcs.moveResource(files.find(from.getPath()), (FileContainer)files.find(to.getParentFile().getPath()));
    } catch (VcsCommandException e) {
      return false;
    }
    return to.exists();
  }

  /** The files under a file or folder, with the paths they get under the other. */
  private static void filesUnder(File from, File to, Vector fromPaths, Vector toPaths) {
    File[] children = from.listFiles();
    if (children == null) {
      fromPaths.addElement(from.getPath());
      toPaths.addElement(to.getPath());
      return;
    }
    for (int i = 0; i < children.length; i++) filesUnder(children[i], new File(to, children[i].getName()), fromPaths, toPaths);
  }

  /** The text with the edits made; lines and columns count from 1, the end column is not replaced. */
  static String edited(String text, Vector edits) {
    IntArrayList starts = new IntArrayList();
    starts.add(0);
    for (int i = 0; i < text.length(); i++) if (text.charAt(i) == '\n') starts.add(i + 1);
    int[][] ranges = new int[edits.size()][];
    for (int i = 0; i < edits.size(); i++) {
      Edit e = (Edit)edits.elementAt(i);
      ranges[i] = new int[] {starts.get(e.line - 1) + e.column - 1, starts.get(e.endLine - 1) + e.endColumn - 1, i};
    }
    java.util.Arrays.sort(ranges, new java.util.Comparator() {
      public int compare(Object a, Object b) {
        return ((int[])b)[0] - ((int[])a)[0];
      }
    });
    StringBuffer out = new StringBuffer(text);
    for (int i = 0; i < ranges.length; i++) out.replace(ranges[i][0], ranges[i][1], ((Edit)edits.elementAt(ranges[i][2])).text);
    return out.toString();
  }

  static String textOf(File file) {
    try {
      return readText(file);
    } catch (IOException e) {
      return "";
    }
  }

  static String readText(File file) throws IOException {
    InputStream in = new FileInputStream(file);
    try {
      byte[] data = new byte[(int)file.length()];
      for (int n = 0; n < data.length;) n += in.read(data, n, data.length - n);
      return new String(data);
    } finally {
      in.close();
    }
  }

  private static void write(File file, String text) throws IOException {
    OutputStream out = new FileOutputStream(file);
    try {
      out.write(text.getBytes());
    } finally {
      out.close();
    }
  }
}
