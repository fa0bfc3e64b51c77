import java.io.File;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * The Java model of an open project: the names, the problems and TODO entries, the file tree
 * with its parser, the cache of syntax trees, the roots with the selected files, and the index of
 * the names each file declares and uses. The names, problems, file tree and index are saved to
 * one compressed file and read back from it when the project opens again, so unchanged files
 * are not parsed twice. Paths are lists split on File.pathSeparator.
 */
public class ProjectModel {
  public final StringTable names;
  public final ScreenLog problems;
  public final BuildTask files;
  public final PageCache trees;
  public final GraphClosure closure;
  public final DexUsageTracker index;
  private final String cacheFile;

  /**
   * Opens the model saved in cacheFile, or a new one when there is none or it cannot be read.
   * selected lists the project's files and folders, sourcePath its source roots, classPath its
   * libraries and bootClassPath the JDK classes. todoPatterns are the regular expressions that
   * mark TODO comments.
   */
  public ProjectModel(String cacheFile, String encoding, String selected, String sourcePath,
                      String classPath, String bootClassPath, String[] todoPatterns,
                      boolean[] todoCaseSensitive) {
    this.cacheFile = cacheFile;
    StringTable names = null;
    ScreenLog problems = null;
    BuildTask files = null;
    InflatingFileInput in = null;
    Inflater inflater = new Inflater();
    try {
      if (cacheFile != null && new File(cacheFile).isFile()) {
        in = new InflatingFileInput(cacheFile, inflater);
        names = new StringTable(in);
        problems = new ScreenLog(in);
        files = new BuildTask(problems, names, encoding, false, "", "", true, true, true, true,
            todoPatterns, todoCaseSensitive, in);
      }
    } catch (IOException e) {
      try {
        if (in != null) in.close();
      } catch (IOException e2) {
      }
      in = null;
    }
    if (files == null) {
      names = new StringTable();
      problems = new ScreenLog();
      files = new BuildTask(problems, names, encoding, false, "", "", true, true, true, true,
          todoPatterns, todoCaseSensitive);
    }
    this.names = names;
    this.problems = problems;
    this.files = files;
    this.trees = new PageCache(names, files);
    this.closure = new GraphClosure(files, selected, sourcePath, classPath, bootClassPath);
    closure.setRootSpec(selected);
    DexUsageTracker index = null;
    if (in != null) {
      try {
        index = new DexUsageTracker(trees, files, closure, in);
      } catch (IOException e) {
        // The index is rebuilt from the files.
      }
    }
    this.index = index != null ? index : new DexUsageTracker(trees, files, closure);
    try {
      if (in != null) in.close();
    } catch (IOException e) {
    }
    inflater.end();
  }

  /**
   * Parses and indexes every file of the roots that changed since it was last indexed, and scans
   * the project's sources for TODO comments.
   */
  public void parseAll() {
    files.syncTrackedMethods();
    index.processChanges();
    IntHashSet all = new IntHashSet();
    closure.collectAll(all);
    IntHashSet sources = new IntHashSet();
    closure.collectSelected(sources);
    all.iterator.reset();
    while (all.iterator.hasNext()) {
      int file = all.iterator.next();
      index.propagateValues(file);
      if (sources.contains(file)) {
        BytecodeNavigator tree = trees.get(file);
        files.processSource(tree);
        trees.release(file);
      }
    }
    files.closeArchives();
  }

  /** Writes the names, problems, file tree and index to the cache file. */
  public void save() throws IOException {
    Deflater deflater = new Deflater();
    DeflatingDataWriter out = new DeflatingDataWriter(cacheFile, deflater);
    try {
      names.writeTo(out);
      problems.save(out);
      files.write(out);
      index.update(out);
    } finally {
      out.close();
      deflater.end();
    }
  }
}
