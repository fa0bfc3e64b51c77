import java.util.Hashtable;

/**
 * Directory node inside an archive. Existence, readability and modification time come from the
 * nearest ResourceOpener ancestor, which also does the reloading.
 */
public class ZipDirectory extends AbstractFolder {
  public String label;

  public ZipDirectory(FileSystem tree, FileContainer parent, String name, String label) {
    super(tree, parent, name);

    files = new Hashtable();
    folders = new Hashtable();

    this.label = label;
  }

  // walks up the parents to the enclosing archive
  private ResourceOpener findContainer() {
    // Starts at the parent and stops at the first ResourceOpener. Reaching the top without one
    // raises InternalError.
    FileContainer container = parent;

    while (!(container instanceof ResourceOpener) && container != null) {
      container = container.getParent();
    }

    if (container == null) {
      throw new InternalError("ZipContainer: null container");
    }

    return (ResourceOpener) container;
  }

  public void addSubdirectory(String name, String label) {
    folders.put(name, new ZipDirectory(owner, this, name, label));
  }

  public void addFile(String name, String label) {
    files.put(name, new ZipEntryFile(owner, this, name, label));
  }

  public void addArchive(String name, String label) {
    folders.put(name, new ZipContainer(owner, this, name, label));
  }

  /**
   * Entries path[index..] are relative to this directory. The last one becomes an archive or a file
   * depending on the owner's settings, and put replaces any entry of the same name.
   */
  public void addFilePath(String[] path, int index, String label) {
    if (index == path.length - 1) {
      if (owner.getSettings().isArchive(path[index])) {
        addArchive(path[index], label);
      } else {
        addFile(path[index], label);
      }
    } else {
      // Missing intermediate directories are created with a null label, and the existing entry
      // under this name must be a ZipDirectory.
      if (!folders.containsKey(path[index])) {
        addSubdirectory(path[index], null);
      }

      ((ZipDirectory) folders.get(path[index])).addFilePath(path, index + 1, label);
    }
  }

  /**
   * Unlike addFilePath, the last element names a directory, which is created with the label or has its
   * label replaced.
   */
  public void addDirectoryPath(String[] path, int index, String label) {
    if (index == path.length - 1) {
      if (!folders.containsKey(path[index])) {
        addSubdirectory(path[index], label);
      } else {
        ((ZipDirectory) folders.get(path[index])).setLabel(label);
      }
    } else {
      // Missing intermediate directories are created with a null label.
      if (!folders.containsKey(path[index])) {
        addSubdirectory(path[index], null);
      }

      ((ZipDirectory) folders.get(path[index])).addDirectoryPath(path, index + 1, label);
    }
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

  public long lastModified() {
    // Entries that do not exist report 0. Otherwise the time is the enclosing archive's.
    if (!exists()) {
      return 0;
    }

    return findContainer().lastModified();
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public void reload(boolean recursive) {
    findContainer().reload(recursive);
  }

  /**
   * Nothing to load, because contents are filled through the add methods.
   */
  public void ensureLoaded() {
  }

  /**
   * Renaming and deleting are always refused, with the parent carried in the exception.
   */
  public void renameTo(String newName) throws ReportException {
    throw new ReportException(parent);
  }

  public void delete() throws ReportException {
    throw new ReportException(parent);
  }

  public void reset() {
  }
}
