/*
 * Models one directory, archive file or directory inside an archive as a SourceTree node. scan
 * runs once per reset: it scans the parent first, then lists drive letters for the Windows root,
 * archive entries, or directory files. addEntry interns each child's base name, reuses any id held
 * in the per-kind maps or asks the tree for a new one, and marks it present. Those maps survive
 * reset and are saved by write, so a rescan keeps ids; the child and class-name lists are rebuilt,
 * and getChildNames groups a class with its nested class files.
 */
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.ZipEntry;

/** A directory or archive node of a SourceTree; it interns the names of its
    children and assigns ids to them as long as the names are the same. */
public class DirNode {

  /**
   * -1 until a scan records computeStamp; reset returns it to -1.
   */
  private long                 lastModified;
  private String               path;
  private int                  nodeId;
  /**
   * Set before any recursion, so parent scans and nested addEntry calls never rescan this node;
   * subdirectories made from archive paths get it too, so they are never listed from disk.
   */
  private boolean              initialized;
  private boolean              sorted;

  /**
   * Each map goes from an interned base name id (extension removed for java, jsp and class files)
   * to a node id; separate maps give A.java and A.class distinct nodes.
   */
  private IntMap               directoryIds;
  private IntMap               resourceIds;
  private IntMap               javaIds;
  private IntMap               jspIds;
  private IntMap               classIds;
  private IntArrayList         children;
  /**
   * Parallel to names, one element per class file: the class node id, or 0 for a nested class file
   * that continues the class sorted before it.
   */
  private IntArrayList         sortIndex;
  private Vector               names;
  private final SourceTree     owner;

  public DirNode(SourceTree owner, String path, int nodeId) {
    super();
    this.owner       = owner;
    this.path        = path;
    this.nodeId      = nodeId;
    this.lastModified= -1;
    this.directoryIds= new IntMap();
    this.resourceIds = new IntMap();
    this.javaIds     = new IntMap();
    this.jspIds      = new IntMap();
    this.classIds    = new IntMap();
    this.children    = new IntArrayList();
    this.sortIndex   = new IntArrayList();
    this.names       = new Vector();
  }

  /**
   * Reads the fields in the order write produces them; scan state starts empty, so the node
   * rescans on first use.
   */
  public DirNode(SourceTree owner, InflatingFileInput input) throws IOException {

    this.owner        = owner;
    this.children     = new IntArrayList();
    this.sortIndex    = new IntArrayList();
    this.names        = new Vector();
    this.lastModified = -1;
    this.initialized  = false;
    this.sorted       = false;
    this.path         = input.readUTF();
    this.nodeId       = input.readInt();
    this.directoryIds = new IntMap(input);
    this.resourceIds  = new IntMap(input);
    this.javaIds      = new IntMap(input);
    this.jspIds       = new IntMap(input);
    this.classIds     = new IntMap(input);
  }

  public void write(DeflatingDataWriter output) throws IOException {
    output.writeUTF(this.path);
    output.writeInt(this.nodeId);
    this.directoryIds.writeTo(output);
    this.resourceIds.writeTo(output);
    this.javaIds.writeTo(output);
    this.jspIds.writeTo(output);
    this.classIds.writeTo(output);
  }

  /**
   * An unscanned node counts as up to date; otherwise any file added, removed or touched in the
   * directory changes the recomputed stamp.
   */
  public synchronized boolean isUpToDate () {
    return (this.lastModified == -1) ||
      (this.lastModified == this.computeStamp());
  }

  /** Called if the files in this directory are likely to have changed. */
  public void reset() {
    // The name-id maps are kept, so the next scan gives returning files their old ids.
    this.lastModified  = -1;
    this.initialized   = false;
    this.sorted        = false;
    this.children.clear();
    this.sortIndex.clear();
    this.names.setSize(0);
  }

  /**
   * Finds nodeId in the sorted sortIndex and takes it with the 0 entries that follow. Example:
   * sorted A.class, A$B.class, B.class with ids 5, 0, 7 gives {"A.class", "A$B.class"} for 5.
   */
  public String[] getChildNames(int nodeId) {
    int      start;
    int      end;
    String[] result;

    this.scan();
    this.sort();
    start  = 0;
    while (this.sortIndex.get(start) != nodeId)
      start++;
    end  = start + 1;
    while ((end < this.sortIndex.size()) && (this.sortIndex.get(end) == 0))
      end++;
    result  = new String[end - start];

    for (int i = start; i < end; i++)
      result[i - start] = (String)this.names.elementAt(i);
    return result;
  }

  /**
   * The extension picks the map, so "Foo.java" is found under the id of "Foo"; other names try
   * resources, then directories.
   */
  public int lookupId(String name) throws IOException {

    this.scan();
    if (name.endsWith(".java")) {
      int nameId  = SourceTree.getRoot(owner).intern(name.substring(0, name.length() - ".java".length()));

      if (this.javaIds.containsKey(nameId)) {
        int id       = this.javaIds.get(nameId);

        // Ids stay in the maps after a file disappears; the present set tells whether the last
        // scan saw it.
        if (!SourceTree.getPresent(owner).contains(id))
          throw new IOException();
        else
          return id;
      } else
        throw new IOException();
    } else if (name.endsWith(".jsp")) {
      int nameId  = SourceTree.getRoot(owner).intern(name.substring(0, name.length() - ".jsp".length()));

      if (this.jspIds.containsKey(nameId)) {
        int id       = this.jspIds.get(nameId);

        if (!SourceTree.getPresent(owner).contains(id))
          throw new IOException();
        else
          return id;
      } else
        throw new IOException();
    } else if (name.endsWith(".class")) {
      int nameId  = SourceTree.getRoot(owner).intern(name.substring(0, name.length() - ".class".length()));

      if (this.classIds.containsKey(nameId)) {
        int id       = this.classIds.get(nameId);

        if (!SourceTree.getPresent(owner).contains(id))
          throw new IOException();
        else
          return id;
      } else
        throw new IOException();
    } else {
      int nameId  = SourceTree.getRoot(owner).intern(name);
      int id;

      if (this.resourceIds.containsKey(nameId))
        id = this.resourceIds.get(nameId);
      else if (this.directoryIds.containsKey(nameId))
        id = this.directoryIds.get(nameId);
      else
        throw new IOException();
      if (!SourceTree.getPresent(owner).contains(id))
        throw new IOException();
      else
        return id;
    }
  }

  /** Returns the timestamp of a file, or for a directory a hash of its
      listing and of the timestamps of its files. */
  private long computeStamp() {

    // An archive file yields its own modification time. A directory yields a hash over its names
    // and its files' times, folded as code * 37 ^ value, where * binds tighter than ^.
    if ((new File(this.path)).isFile())
      return (new File(this.path)).lastModified();
    else {
      long    code  = 0;
      String[] paths = (new File(this.path)).list();

      if (paths != null) {
        // Sorting first makes the hash independent of the order File.list returns.
        this.sortNames(paths, 0, paths.length - 1);

        for (int i = 0; i < paths.length; i++)
          if (paths[i] != null) {
            code = code * 37 ^ paths[i].hashCode();

            File localFile = new File(this.path + File.separator + paths[i]);

            if (localFile.isFile())
              code = code * 37 ^ localFile.lastModified();
          }
        // File.list gives null for a missing or unreadable path, which gives stamp 0.
        return code;
      } else
        return code;
    }
  }

  /**
   * Hashes names only, so the value changes when files are added, removed or renamed but not when
   * their contents change.
   */
  public long computeDirStamp() {
    long    code   = 0;
    String[] paths  = (new File(this.path)).list();

    if (paths != null) {
      this.sortNames(paths, 0, paths.length - 1);

      for (int i = 0; i < paths.length; i++)
        if (paths[i] != null)
          code = code * 37 ^ paths[i].hashCode();
      return code;
    } else
      return code;
  }

  /**
   * In-place quicksort by String.compareTo, partitioning around the middle element.
   */
  private void sortNames(String[] values, int start, int end) {
    if (start < end) {
      int i, j;

      i        = start;
      j        = end;
      String target = values[start + (end - start) / 2];

      do {
        while (values[i].compareTo(target) < 0) i++;
        while (target.compareTo(values[j]) < 0) j--;

        if (i <= j) {
          String temp;

          temp     = values[j];
          values[j]= values[i];
          values[i]= temp;
          i++;
          j--;
        }
      } while (i <= j);
      // After partitioning, values up to j sort no later than the pivot and values from i on sort
      // no earlier.
      this.sortNames(values, start,       j);
      this.sortNames(values, i,         end);
    }
  }

  /** Returns the id of the present child registered under the given name
      id. */
  public int resolveId(int id) throws IOException {

    this.scan();
    // The first map holding the id decides; resourceIds is not consulted, so a resource name id
    // ends in IOException.
    if (this.directoryIds.containsKey(id)) {
      int temp  = this.directoryIds.get(id);

      if (!SourceTree.getPresent(owner).contains(temp))
        throw new IOException();
      else
        return temp;
    } else if (this.javaIds.containsKey(id)) {
      int temp  = this.javaIds.get(id);

      if (!SourceTree.getPresent(owner).contains(temp))
        throw new IOException();
      else
        return temp;
    } else if (this.jspIds.containsKey(id)) {
      int temp  = this.jspIds.get(id);

      if (!SourceTree.getPresent(owner).contains(temp))
        throw new IOException();
      else
        return temp;
    } else if (this.classIds.containsKey(id)) {
      int temp  = this.classIds.get(id);

      if (!SourceTree.getPresent(owner).contains(temp))
        throw new IOException();
      else
        return temp;
    } else
      throw new IOException();
  }

  /** Checks whether a present child is registered under the given name id. */
  public boolean hasId(int id) {

    int temp;

    this.scan();
    // Same map order as resolveId, but a miss or absent node gives false instead of an exception.
    if (this.directoryIds.containsKey(id))
      temp  = this.directoryIds.get(id);
    else if (this.javaIds.containsKey(id))
      temp  = this.javaIds.get(id);
    else if (this.jspIds.containsKey(id))
      temp  = this.jspIds.get(id);
    else if (this.classIds.containsKey(id))
      temp  = this.classIds.get(id);
    else
      return false;
    if (!SourceTree.getPresent(owner).contains(temp))
      return false;
    else
      return true;
  }

  public int childCount() {

    // Scanning first makes the count reflect the current listing; ids come in scan order.
    this.scan();
    return this.children.size();
  }

  public int childAt(int index) {

    this.scan();
    return this.children.get(index);
  }

  public String getDirPath() {
    // The trailing separator lets SourceTree.getPath append child names directly.
    return this.path + File.separator;
  }

  /**
   * A plain disk file: no entry path and archive -1.
   */
  private void addName(String name) {
    this.addEntry(name, null, -1);
  }

  /**
   * name may be a '/'- or '\'-separated archive path; the first component becomes a subdirectory
   * node and the rest recurses into it, while path keeps the full entry name and archive the
   * archive node id, or -1 on disk.
   */
  private void addEntry(String name, String path, int archive) {

    int separator  = name.indexOf('/');

    if (separator == -1)
      separator = name.indexOf('\\');
    if (separator == -1) {
      if (name.endsWith(".java")) {
        int nameId  = SourceTree.getRoot(owner).intern(name.substring(0, name.length() - ".java".length()));
        int id;

        // A new id is requested only for an unseen base name; the child list gets an id only when
        // it is not yet present, so duplicate entries add nothing.
        if (!this.javaIds.containsKey(nameId))
          id = SourceTree.addJavaNode(owner, this.nodeId, nameId);
        else
          id = this.javaIds.get(nameId);
        this.javaIds.put(nameId, id);
        if (!SourceTree.getPresent(owner).contains(id))
          this.children.add(id);
        SourceTree.getPresent(owner).add(id);
        // Members record their archive node and full entry name, which SourceTree.openReader uses
        // to open them.
        if (archive != -1) {
          SourceTree.getArchiveOf(owner).put(id, archive);
          SourceTree.getEntryNames(owner).put(id, path);
        }
      } else if (name.endsWith(".jsp")) {
        int nameId  = SourceTree.getRoot(owner).intern(name.substring(0, name.length() - ".jsp".length()));
        int id;

        if (!this.jspIds.containsKey(nameId))
          id = SourceTree.addJspNode(owner, this.nodeId, nameId);
        else
          id = this.jspIds.get(nameId);
        this.jspIds.put(nameId, id);
        if (!SourceTree.getPresent(owner).contains(id))
          this.children.add(id);
        SourceTree.getPresent(owner).add(id);
        if (archive != -1) {
          SourceTree.getArchiveOf(owner).put(id, archive);
          SourceTree.getEntryNames(owner).put(id, path);
        }
      } else if (name.endsWith(".class")) {

        int nameId  = SourceTree.getRoot(owner).intern(name.substring(0, name.length() - ".class".length()));
        int id;

        // A '$' followed by a digit marks a class file that is skipped, such as A$1.class; a name
        // like A$B.class gets no node, only a 0 in sortIndex, so sorting places it after A.class.
        if (name.indexOf('$') != -1) {
          // Anonymous classes are skipped; other nested classes are only
          // recorded as continuations (index 0) of the preceding class
          for (int i = 0; i < name.length(); i++)
            if ((name.charAt(i) == '$') && Character.isDigit(name.charAt(i + 1)))
              return;
          // Archive names are full entry paths for zip.getEntry in ArchiveStream; disk names stay
          // bare because FileSequenceStream prepends the directory path.
          if (archive != -1) {
            this.sortIndex.add(0);
            this.names.addElement(path);
            return;
          }
          this.sortIndex.add(0);
          this.names.addElement(name);
          return;
        }

        if (!this.classIds.containsKey(nameId))
          id = SourceTree.addClassNode(owner, this.nodeId, nameId);
        else
          id = this.classIds.get(nameId);
        this.classIds.put(nameId, id);
        if (!SourceTree.getPresent(owner).contains(id))
          this.children.add(id);
        SourceTree.getPresent(owner).add(id);
        if (archive != -1) {
          SourceTree.getArchiveOf(owner).put(id, archive);
          SourceTree.getEntryNames(owner).put(id, path);
          this.sortIndex.add(id);
          this.names.addElement(path);
        } else {
          this.sortIndex.add(id);
          this.names.addElement(name);
        }
      } else {
        // Resources keep their extension in the interned name.
        int nameId  = SourceTree.getRoot(owner).intern(name);
        int id;

        if (!this.resourceIds.containsKey(nameId))
          id = SourceTree.addOtherNode(owner, this.nodeId, nameId);
        else
          id = this.resourceIds.get(nameId);
        this.resourceIds.put(nameId, id);
        if (!SourceTree.getPresent(owner).contains(id))
          this.children.add(id);
        SourceTree.getPresent(owner).add(id);
        if (archive != -1) {
          SourceTree.getArchiveOf(owner).put(id, archive);
          SourceTree.getEntryNames(owner).put(id, path);
        }
      }
    } else {
      // For "com/foo/A.class" this finds or makes the directory node "com" and passes
      // "foo/A.class" to it.
      String component  = name.substring(0, separator);
      int nameId  = SourceTree.getRoot(owner).intern(component);
      int id;

      if (!this.directoryIds.containsKey(nameId))
        id  = SourceTree.addNode(owner, this.nodeId, this.path + File.separator +
                        component, nameId);
      else
        id  = this.directoryIds.get(nameId);
      this.directoryIds.put(nameId, id);
      if (!SourceTree.getPresent(owner).contains(id))
        this.children.add(id);
      SourceTree.getPresent(owner).add(id);
      // Only the directory is tied to the archive here; its file members are recorded by the
      // recursive call.
      if (archive != -1)
        SourceTree.getArchiveOf(owner).put(id, archive);

      // Marking the child initialized keeps scan from listing the archive-internal path from disk;
      // its lastModified stays -1, so it counts as up to date.
      SourceTree.getEntry(owner, id).initialized  = true;
      (SourceTree.getEntry(owner, id)).addEntry(name.substring(separator + 1,
                                name.length()), path, archive);
    }
  }

  /** Scans the directory or archive once, after scanning its parent, and
      registers its children in the tree. */
  public void scan() {

    if (!this.initialized) {

      // Setting the flag before scanning the parent stops mutual recursion, because the parent's
      // scan does not rescan this node.
      this.lastModified= this.computeStamp();
      this.initialized = true;
      if (this.nodeId != this.owner.getRootId())
        (SourceTree.getEntry(owner, this.owner.getParent(this.nodeId))).scan();
      // The Windows root lists all 26 drive letters, "A:" to "Z:", whether or not those drives
      // exist.
      if ((this.path.length() == 0) &&
          (System.getProperty("os.name").toUpperCase(Locale.US).indexOf("WINDOWS") != -1)) {

        for (char i = 'A'; i <= 'Z'; i++) {
          String  name = i + ":";
          int nameId = SourceTree.getRoot(owner).intern(name);
          int id;

          if (!this.directoryIds.containsKey(nameId))
            id = SourceTree.addNode(owner, this.nodeId, name, nameId);
          else
            id = this.directoryIds.get(nameId);
          this.directoryIds.put(nameId, id);
          // Added unconditionally; the initialized guard and reset's clear keep each scan from
          // duplicating.
          this.children.add(id);
          SourceTree.getPresent(owner).add(id);
        }
        return;
      } else if (!(new File(this.path)).isDirectory() && (this.path.endsWith(".zip") ||
          this.path.endsWith(".jar") || this.path.endsWith(".ear") ||
          this.path.endsWith(".war"))) {

        try {
          // The archive stays open in the tree's cache for later entry reads.
          Enumeration entries  = (SourceTree.openArchive(owner, this.path)).entries();

          while (entries.hasMoreElements()) {
            ZipEntry entry  = (ZipEntry)entries.nextElement();

            // Directory entries are skipped; directory nodes come from the path components of file
            // entries.
            if (!entry.isDirectory())
              this.addEntry(entry.getName(), entry.getName(), this.nodeId);
          }
          return;
        } catch (IOException ex) {
        }
      } else {
        String[] paths  = (new File(this.path + File.separatorChar)).list();

        if (paths != null) {
          for(int i  = 0; i < paths.length; i++) {
            String name = this.path + File.separatorChar + paths[i];

            // Source and class files go to addEntry; archives by extension and real directories
            // become directory nodes with full paths; everything else is a resource.
            if  (name.endsWith(".java") || name.endsWith(".jsp") ||
                 name.endsWith(".class"))
              this.addName(paths[i]);
            else if (name.endsWith(".zip") || paths[i].endsWith(".jar") ||
                     paths[i].endsWith(".ear") || paths[i].endsWith(".war") ||
                     (new File(name)).isDirectory()) {
              int nameId = SourceTree.getRoot(owner).intern(paths[i]);
              int id;

              if (!this.directoryIds.containsKey(nameId))
                id = SourceTree.addNode(owner, this.nodeId, name, nameId);
              else
                id = this.directoryIds.get(nameId);
              this.directoryIds.put(nameId, id);
              this.children.add(id);
              SourceTree.getPresent(owner).add(id);
            } else
              this.addName(paths[i]);
          }
          return;
        }
      }
    }
  }

  private void  sort() {
    if (!this.sorted) {
      this.sorted  = true;
      // Sorts once per reset, moving names and sortIndex together.
      this.sortEntries(this.names, this.sortIndex, 0, this.names.size() - 1);
    }
  }

  /**
   * Same quicksort as sortNames, but ordered by compareNames and swapping sortIndex alongside, so
   * each id stays with its name.
   */
  private void  sortEntries(Vector names, IntArrayList index,
                            int start, int end) {
    if (start < end) {
      int  i = start;
      int  j = end;

      // Prefer a non-empty pivot close to the middle
      int  q = start + (end - start) / 2;
      // Starting at the middle, up to three positions are tried to find a non-empty pivot, never
      // beyond end.
      int z = Math.min(end, q + 3);

      String target;
      do {
	target  = (String)names.elementAt(q++);
      } while (target.length() == 0 && q < z);

      do {
        while (this.compareNames((String)names.elementAt(i), target) == -1) i++;
        while (this.compareNames(target, (String)names.elementAt(j)) == -1) j--;
        if (i <= j) {
          String tempName;

          tempName           = (String)names.elementAt(j);
          names.setElementAt((String)names.elementAt(i), j);
          names.setElementAt(tempName, i);
          int tempIndex      = index.get(j);
          index.set(j, index.get(i));
          index.set(i, tempIndex);
          i++;
          j--;
        }
      } while (i <= j);

      this.sortEntries(names, index, start,          j);
      this.sortEntries(names, index,     i,        end);
    }
  }

  /** Compares class file names without their extension; where the names
      differ, '$' sorts before any other character. */
  private int compareNames(String left, String right) {

    // Subtracting the ".class" length compares only base names. Example: A$B.class against
    // AB.class differs at index 1, where '$' wins, so A$B stays next to A.
    int leftLength  = left.length() - ".class".length();
    int rightLength = right.length() - ".class".length();
    int bounds      = (leftLength < rightLength ? leftLength :
                       rightLength);

    for (int i = 0; i < bounds; i++) {
      char    leftChar= left.charAt(i);
      char    rightChar=right.charAt(i);

      if ((leftChar == '$') && (leftChar != rightChar))
        return -1;
      else if ((rightChar == '$') && (leftChar != rightChar))
        return 1;
      else {
        int offset  = leftChar - rightChar;

        if (offset < 0)
          return -1;
        else if (offset > 0)
          return 1;
      }
    }
    // When one base name is a prefix of the other, the shorter sorts first, so A.class precedes
    // A$B.class.
    if (leftLength < rightLength)
      return -1;
    else if (leftLength > rightLength)
      return 1;
    else
      return 0;
  }
}
