/*
 * Presents a zip archive as a folder tree, reached through the nearest ancestor that can open
 * resources. The tree is built by scanning the archive's entries during construction. Entry paths
 * become directory nodes and file leaves, and nested .jar or .zip entries become containers of
 * their own that read through this one. Opening an entry rereads the archive up to that entry and
 * returns a stream bounded by its size. Writing, renaming and deleting are refused, and existence,
 * readability, modification time and reload come from the enclosing opener.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipContainer extends AbstractFolder implements ResourceOpener {
  public String path;

  public ZipContainer(FileSystem owner, FileContainer parent, String name, String path) {
    super(owner, parent, name);
    this.path = path;
    scan();
  }

  private ResourceOpener findContainer() {
    FileContainer node;
    // Walks up from the parent to the nearest ancestor that can open resources. Reaching the root
    // without finding one raises InternalError.
    for(node = parent; !(node instanceof ResourceOpener); node = node.getParent()) {
      if(node == null) break;
    }
    if(node == null) throw new InternalError("ZipContainer: null container");
    return (ResourceOpener) node;
  }

  public void scan() {
    ZipInputStream input = null;
    try {
      // A failure partway through ends the scan quietly and keeps the entries read so far. The
      // finally block closes the stream either way.
      input = new ZipInputStream(findContainer().open(path));
      ZipEntry entry;
      while((entry = input.getNextEntry()) != null) {
        // Names are split on both slash kinds. A name made only of separators yields no elements
        // and is skipped.
        StringTokenizer tok = new StringTokenizer(entry.getName(), "/\\");
        String[] elements = new String[tok.countTokens()];
        for(int i = 0; i < elements.length; i++) elements[i] = tok.nextToken();
        if(elements.length == 0) continue;
        if(entry.isDirectory()) addDirEntry(elements, 0, entry.getName());
        else addFileEntry(elements, 0, entry.getName());
      }
    } catch(Exception e) {
    } finally {
      if(input != null) try { input.close(); } catch(IOException e) {}
    }
  }

  public void addFileEntry(String[] elements, int index, String label) {
    // At the last element the leaf is added here. Otherwise the first directory is created
    // unlabelled if it is missing and handles the rest; lib/x/A.class makes lib here and passes
    // x/A.class to it.
    if(index == elements.length - 1) {
      if(elements[index].endsWith(".jar") || elements[index].endsWith(".zip")) addZipFile(elements[index], label);
      else addFile(elements[index], label);
    } else {
      if(!folders.containsKey(elements[index])) addZipDir(elements[index], null);
      ((ZipDirectory) folders.get(elements[index])).addFilePath(elements, index + 1, label);
    }
  }

  public void addDirEntry(String[] elements, int index, String label) {
    if(index == elements.length - 1) {
      if(!folders.containsKey(elements[index])) addZipDir(elements[index], label);
      else ((ZipDirectory) folders.get(elements[index])).setLabel(label);
    } else {
      if(!folders.containsKey(elements[index])) addZipDir(elements[index], null);
      ((ZipDirectory) folders.get(elements[index])).addDirectoryPath(elements, index + 1, label);
    }
  }

  public void addZipDir(String name, String label) {
    folders.put(name, new ZipDirectory(owner, this, name, label));
  }

  public void addFile(String name, String label) {
    files.put(name, new ZipEntryFile(owner, this, name, label));
  }

  public void addZipFile(String name, String label) {
    try {
      // The nested container's path is the full entry name, so its findContainer reaches this
      // container and reads through open. If construction throws, the entry is kept as a plain
      // file.
      folders.put(name, new ZipContainer(owner, this, name, label));
    } catch(Exception e) {
      addFile(name, label);
    }
  }

  private ZipEntry skipToEntry(ZipInputStream input, String name) throws IOException {
    ZipEntry entry;
    while((entry = input.getNextEntry()) != null) {
      if(entry.getName().equals(name)) return entry;
    }
    input.close();
    throw new IOException("entry not found");
  }

  public InputStream open(String name) throws IOException {
    ZipInputStream input = new ZipInputStream(findContainer().open(path));
    ZipEntry entry = skipToEntry(input, name);
    // Each call reopens the archive and reads past all earlier entries. An entry whose size
    // getSize reports as -1 cannot be bounded and is refused.
    if(entry.getSize() < 0) {
      input.close();
      throw new IOException();
    }
    return new LimitedInputStream(input, entry.getSize());
  }

  public synchronized void ensureLoaded() {
    // files being null means children are not yet built. Only readable containers are rescanned.
    if(files == null) {
      initChildren();
      if(canRead()) {
        scan();
      }
    }
  }

  public void reload(boolean recursive) {
    findContainer().reload(recursive);
  }

  public long lastModified() {
    if(!exists()) return 0L;
    return findContainer().lastModified();
  }

  public boolean exists() {
    return findContainer().exists();
  }

  public boolean canRead() {
    return findContainer().canRead();
  }

  public boolean canWrite() {
    return false;
  }

  public void renameTo(String newName) throws ReportException {
    // renameTo and delete always throw, pointing at the parent.
    throw new ReportException(parent);
  }

  public void delete() throws ReportException {
    throw new ReportException(parent);
  }

  public void reset() {
    /* no-op */
  }
}
