import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A tree of integer node ids whose root is id 0. Directory and archive nodes have a DirNode in
 * entries; file nodes have none and take their kind only from membership in javaNodes, jspNodes,
 * classNodes or otherNodes. Ids come from nextId and are never reused.
 */
public class SourceTree {

  /** All strings in the tree are stored in the StringTable to remove
      duplication. */
  private StringTable    strings;

  private String         encoding;
  private boolean        verbose;
  private Hashtable      openArchives;

  private IntMap         nameIds;
  private IntMap         parents;
  private IntLongHashMap timestamps;
  private IntHashSet     present;

  private IntHashSet     otherNodes;
  private IntHashSet     jspNodes;
  private IntHashSet     javaNodes;
  private IntHashSet     classNodes;
  private IntObjectMap   entries;

  private IntMap         archiveOf;
  private IntObjectMap   entryNames;
  private int            nextId;

  public static StringTable getRoot(SourceTree instance) {
    return instance.strings;
  }

  public static boolean isVerbose(SourceTree instance) {
    return instance.verbose;
  }

  public static IntHashSet getPresent(SourceTree instance) {
    return instance.present;
  }

  public static IntMap getArchiveOf(SourceTree instance) {
    return instance.archiveOf;
  }

  public static IntObjectMap getEntryNames(SourceTree instance) {
    return instance.entryNames;
  }

  /** Constructor for an empty tree */
  public SourceTree(StringTable strings, String encoding, boolean verbose) {
    this.strings           = strings;
    this.encoding          = encoding;
    this.verbose           = verbose;
    this.openArchives      = new Hashtable();
    this.present           = new IntHashSet();
    this.timestamps        = new IntLongHashMap();

    this.archiveOf         = new IntMap();
    this.entryNames        = new IntObjectMap();
    this.nameIds           = new IntMap();
    this.parents           = new IntMap();

    this.javaNodes         = new IntHashSet();
    this.otherNodes        = new IntHashSet();
    this.jspNodes          = new IntHashSet();
    this.classNodes        = new IntHashSet();

    this.entries           = new IntObjectMap();
    // The root has the empty path. Starting nextId at 1 keeps id 0 for the root alone.
    this.entries.put(0, new DirNode(this, "", 0));
    this.nextId            = 1;
  }

  /** Constructor from a file; reads a tree that was built and saved to disk
      previously. */
  public SourceTree(StringTable strings,
                    String encoding,
                    boolean verbose,
                    InflatingFileInput input) throws IOException {

    this.strings        = strings;
    this.encoding       = encoding;
    this.verbose        = verbose;
    this.openArchives   = new Hashtable();
    this.present        = new IntHashSet();
    this.timestamps     = new IntLongHashMap();

    // Fields must be read in exactly the order write() emits them. present and timestamps are not
    // stored, so every node reads as absent until its parent is scanned again.
    this.nextId         = input.readInt();
    this.archiveOf      = new IntMap(input);
    this.nameIds        = new IntMap(input);
    this.parents        = new IntMap(input);

    this.javaNodes      = new IntHashSet(input);
    this.otherNodes     = new IntHashSet(input);
    this.jspNodes       = new IntHashSet(input);
    this.classNodes     = new IntHashSet(input);

    int size            = input.readInt();
    this.entryNames     = new IntObjectMap(size);

    for (int i = 0; i < size; i++) {
      int    nameId = input.readInt();
      String name  = input.readUTF();

      this.entryNames.insert(nameId, name);
    }

    size          = input.readInt();
    this.entries  = new IntObjectMap(size);

    for (int i = 0; i < size; i++) {
      int nodeId = input.readInt();

      this.entries.insert(nodeId, new DirNode(this, input));
    }
  }

  /** Method that writes the entire tree and all of its properties (e.g., names
      of files, stored timestamps, etc.) to the given output. */
  public void write(DeflatingDataWriter output) throws IOException {

    // This order must stay in step with the reading constructor. A change on one side makes older
    // saved trees unreadable.
    output.writeInt(nextId);
    archiveOf.writeTo(output);
    nameIds.writeTo(output);
    parents.writeTo(output);

    javaNodes.writeTo(output);
    otherNodes.writeTo(output);
    jspNodes.writeTo(output);
    classNodes.writeTo(output);
    output.writeInt(entryNames.size());
    entryNames.iterator.reset();

    while (entryNames.iterator.hasNext()) {
      output.writeInt(entryNames.iterator.key());
      output.writeUTF((String)entryNames.iterator.value());
    }

    output.writeInt(entries.size());
    entries.iterator.reset();

    while (entries.iterator.hasNext()) {
      output.writeInt(entries.iterator.key());
      ((DirNode)entries.iterator.value()).write(output);
    }
  }

  /**
   * Closes every cached ZipFile and empties the cache, so the next openZip opens the file again.
   */
  public void closeArchives() {

    try {
      Enumeration elements = this.openArchives.elements();
      while (elements.hasMoreElements())
        ((ZipFile)elements.nextElement()).close();
      this.openArchives.clear();
    } catch (IOException ex) {
    }
  }

  /** No node is hidden. */
  public boolean isHidden (int node) {
    return false;
  }

  /** Returns false if the node's directory has changed since it was
      scanned. */
  public boolean isUpToDate (int node) {
    // Only nodes that have a DirNode (the root, directories, archives) are looked up here.
    return this.getEntry(node).isUpToDate();
  }

  public IntObjectMap getChildren () {
    return this.entries;
  }

  /** Resets this entire tree: closes the open archives and resets the
      DirNodes that make up this tree so that they are rescanned later. */
  public void reset() {

    // DirNodes keep their name-to-id maps, so names seen again after a rescan get their old ids
    // back. Clearing present makes every node absent until its parent rescans.
    this.closeArchives();
    entries.iterator.reset();

    while (entries.iterator.hasNext())
      ((DirNode)entries.iterator.value()).reset();
    timestamps.clear();
    present.clear();
  }

  public long getTimestamp (int node) {
    if (this.texts.containsKey(node))
      return -this.textStamps.get(node);
    return this.getLastModified(node);
  }

  /** Tree is up to date if and only if all its children nodes are up to date. */
  public boolean allUpToDate() {
    IntObjectMap children = this.getChildren();

    children.iterator.reset();
    while (children.iterator.hasNext())
      if (!this.isUpToDate(children.iterator.key()))
        return false;
    return true;
  }

  /** Checks whether node has changed; returns false if node has changed. */
  public boolean isSynchronized (int node) {

    // An archive member has no timestamp of its own and follows its archive file. The first check
    // of a node records its stamp and always reports true.
    if (this.isInArchive(node))
      return this.isSynchronized(this.archiveOf.get(node));
    else if (this.timestamps.containsKey(node))
      return this.timestamps.get(node) == this.readLastModified(node);
    else {
      long stamp = this.readLastModified(node);

      this.timestamps.put(node, stamp);
      return true;
    }
  }

  /** Scans the parent of the node and returns whether the node is present
      in the tree. */
  public boolean remove(int node) {

    // The root has no parent to scan and counts as present. Any other node is present only if its
    // parent's scan registered it.
    if (node == this.getRootId())
      // Root must always be true
      return true;
    else {
      DirNode  entry  = this.getEntry(this.getParent(node));

      if (entry != null)
        entry.scan();
      return this.present.contains(node);
    }
  }

  public boolean isClassNode(int node) {
    return this.classNodes.contains(node);
  }

  public boolean isJavaNode(int node) {
    return this.javaNodes.contains(node);
  }

  public boolean isJspNode(int node) {
    return this.jspNodes.contains(node);
  }

  public boolean isOtherNode(int node) {
    return this.otherNodes.contains(node);
  }

  public boolean exists(int node) {
    return this.entries.containsKey(node);
  }

  /** Checks whether the node in question is an archive file or lies inside
      one. */
  public boolean isArchive(int node) {

    // Members of an archive count as archives. Nodes without a DirNode are never archives,
    // whatever their name.
    if (this.isInArchive(node))
      return true;
    else if (!this.exists(node))
      return false;
    else {
      String  name = this.getName(node);

      return  name.endsWith(".zip")
        ||  name.endsWith(".jar")
        ||  name.endsWith(".ear")
        ||  name.endsWith(".war");
    }
  }

  public boolean isInArchive(int node) {
    return this.archiveOf.containsKey(node);
  }

  /** True for files that cannot be edited: archive members, class files and read-only files. */
  public boolean isReadOnly(int node) {
    return this.isInArchive(node) || this.isClassNode(node) || !new File(this.getPath(node)).canWrite();
  }

  /** Retrieves the id of the entry by its name, as stored in strings. */
  public int getNameId(int node) {
    return this.nameIds.get(node);
  }

  /** Returns the size of the file to be read; 0 is returned for a node
      inside an archive. */
  public long getSize(int node) {

    if (this.isInArchive(node))
      return 0;
    else
      return new File(this.getPath(node)).length();
  }

  public String getName(int node) {

    // Directory nodes keep their full name in the string table. File nodes keep only the stem, and
    // the extension is added back from the node's kind: "Foo.java" is stored as "Foo" in
    // javaNodes.
    if (this.exists(node))
      return this.strings.getString(this.nameIds.get(node));
    else if (this.isJspNode(node))
      return this.strings.getString(this.nameIds.get(node)) + ".jsp";
    else if (this.isJavaNode(node))
      return this.strings.getString(this.nameIds.get(node)) + ".java";
    else if (this.isClassNode(node))
      return this.strings.getString(this.nameIds.get(node)) + ".class";
    else
      return this.strings.getString(this.nameIds.get(node));
  }

  public String getPath(int node) {

    // A directory path always ends with a separator, so a file path is just parent path plus name.
    // A parent at "/src" gives "/src/", and child "Foo" in javaNodes gives "/src/Foo.java".
    if (this.exists(node))
      return this.getEntry(node).getDirPath();
    else if (this.isJavaNode(node))
      return this.getPath(this.parents.get(node))
        + this.strings.getString(this.nameIds.get(node))
        + ".java";
    else if (this.isJspNode(node))
      return this.getPath(this.parents.get(node))
        + this.strings.getString(this.nameIds.get(node))
        + ".jsp";
    else if (this.isClassNode(node))
      return this.getPath(this.parents.get(node))
        + this.strings.getString(this.nameIds.get(node))
        + ".class";
    else
      return this.getPath(this.parents.get(node))
        + this.strings.getString(this.nameIds.get(node));
  }

  public String getRelativePath(int root, int node) {

    String  path = this.getPath(node);

    // node must lie under root, because the root's path is cut off as a prefix. With root "/src/"
    // and node "/src/a/Foo.java" the result is "a/Foo.java".
    return path.substring(this.getPath(root).length(), path.length());
  }

  public int getChildCount(int node) {
    // remove() comes first so that the parent scan has run. File nodes have no DirNode and report
    // 0.
    if (!this.remove(node))
      return 0;
    else if (!this.exists(node))
      return 0;
    else
      return this.getEntry(node).childCount();
  }

  public int getChild(int parent, int index) {
    return this.getEntry(parent).childAt(index);
  }

  public int getRootId() {
    return 0;
  }

  /** Returns true if ancestor is an ancestor of node.  Note that this method
      also returns true if ancestor == node. */
  public boolean isDescendant(int ancestor, int node) {

    // The walk stops at the root, so an ancestor that is not on the chain gives false rather than
    // looping.
    if (node == ancestor)
      return true;
    else
      do {
        if (node == this.getRootId())
          return false;
        node = this.getParent(node);
      } while (node != ancestor);
    return true;
  }

  /** Returns the parent of a node. */
  public int getParent(int node) {
    return this.parents.get(node);
  }

  /** Returns the id of the present child of parent that has the given name
      id. */
  public int getChildId(int parent, int index) throws IOException {
    return this.getEntry(parent).resolveId(index);
  }

  /** Checks whether parent has a present child with the given name id. */
  public boolean hasChild(int parent, int child) {
    return this.getEntry(parent).hasId(child);
  }

  /** Resolves a path, relative to the root, to the id of its node. */
  public int resolvePath(String path) throws IOException {

    try {
      // Leading and trailing separators are dropped, so absolute and relative forms resolve alike
      // from the root. On Windows the root's children are drive names such as "C:".
      while (path.endsWith(File.separator))
        path  = path.substring(0, path.length() - 1);

      while (path.startsWith(File.separator))
        path  = path.substring(1, path.length());

      int     node  = this.getRootId();
      int     start = 0;
      int     index = path.indexOf(File.separatorChar, start);

      while (index != -1) {
        String name = path.substring(start, index);

        if (name.equals(".")) {
          // do nothing; stay at same node
        } else if (name.equals("..") && (this.getRootId() != node))
          // go up to the parent of the node
          node  = this.getParent(node);
        else
          // any other name, including ".." at the root, is looked up
          // as a child of the node
          node  = this.getEntry(node).lookupId(name);
        // Every component before the last must be a node with a DirNode. A file name in the middle
        // of the path fails here.
        if (!this.exists(node))
          throw new IOException();
        else {
          // skip over repeated separators
          start = index + 1;

          // Trailing separators were stripped, so a run of separators is always followed by a name
          // and start stays inside the string.
          while (path.charAt(start) == File.separatorChar)
            start++;

          index = path.indexOf(File.separatorChar, start);
        }
      }
      // The last component may name a file or a directory. lookupId throws for an unknown or
      // absent name, and that is reported with the stripped path.
      return this.getEntry(node).lookupId(path.substring(start, path.length()));
    } catch (IOException ex) {
      throw new IOException("No such file or directory \"" +
                            path +"\"");
    }
  }

  /** Returns a reader for a node; if the node is inside an archive, the
      entry is read from the archive, otherwise the file at the absolute path
      of this node is read.  If the node is not a java, OTHER, or jsp file,
      then an empty CharArrayReader is instead returned. */
  public Reader openReader(int node) {

    if (this.texts.containsKey(node))
      return new java.io.StringReader((String)this.texts.get(node));

    // An absent node yields an empty reader. A changed timestamp is only reported and the file is
    // still read. Class nodes, and any IOException, also yield an empty reader.
    if (!this.remove(node))
      return new CharArrayReader(new char[] {});
    else if (!this.isSynchronized(node))
      System.out.println("File not synchronized " + this.getPath(node));
    try {
      if (this.isJavaNode(node) || this.isJspNode(node) || this.isOtherNode(node))
        if (this.isInArchive(node)) {
          // The ZipFile comes from the shared cache and stays open after the reader is closed,
          // until closeArchives().
          ZipFile       zip    = this.openZip(this.getPath(this.archiveOf.get(node)));
          String        name   = (String)this.entryNames.get(node);
          ZipEntry      entry  = zip.getEntry(name);

          if (this.verbose)
            System.out.println("Reading " + this.getPath(this.archiveOf.get(node)) + name);
          // A null or empty encoding falls back to the platform default charset.
          return this.makeReader(new EntryStream(this, zip.getInputStream(entry), entry.getSize()));
        } else {
          if (this.verbose)
            System.out.println("Reading " + this.getPath(node));
          return this.makeReader(new FileInputStream(this.getPath(node)));
        }
    } catch (IOException ex) {
    }
    return new CharArrayReader(new char[] {});
  }

 /**
   * Returns a InputStream for a node; if the node is associated with an
   * archive a special stream (ArchiveStream) is returned, otherwise a
   * FileSequenceStream is used using the path of the parent of this node.
   * If the node is not a class file, then an empty InputStream is instead
   * returned.
   */
  public InputStream openStream(int node) {
    if (!this.remove(node)) {
      return new ByteArrayInputStream(new byte[] {});
    } else if (!this.isSynchronized(node)) {
      System.out.println("File not synchronized " + this.getPath(node));
    }

    try {
      // A class node is read together with its nested-class files, which follow it in sorted
      // order. Archive members are named by full entry path; plain files are named by file name
      // and joined to the parent directory's path.
      if (this.isClassNode(node)) {
        if (this.isInArchive(node)) {
          String[] classNames = getEntry(parents.get(node)).getChildNames(node);
          return new ArchiveStream(this, getPath(archiveOf.get(node)),
                                   classNames, 0, classNames.length);
        } else {
            String[] classNames = getEntry(parents.get(node)).getChildNames(node);
            return new FileSequenceStream(this, getPath(parents.get(node)),
                                          classNames, 0, classNames.length);
        }
      }
    } catch (IOException e) {
    }

    return new ByteArrayInputStream(new byte[] {});
  }

  /** Returns the cached timestamp of a node; the timestamp is read and
      cached the first time it is asked for. */
  public long getLastModified(int node) {

    // Absent nodes report 0. Archive members report their archive's stamp. After the first read,
    // the cached value is returned until invalidateTimestamp() or reset().
    if (!this.remove(node))
      return 0;
    else if (this.isInArchive(node))
      return this.getLastModified(this.archiveOf.get(node));
    else if (this.timestamps.containsKey(node))
      return this.timestamps.get(node);
    else {
      long  stamp = this.readLastModified(node);

      this.timestamps.put(node, stamp);
      return stamp;
    }
  }

  /** Reads the current timestamp of the node from the file system. */
  public long readLastModified(int node) {

    // The Windows root is a list of drives, not a directory, so it has stamp 0. A directory's
    // stamp is a hash of its sorted listing, not a time.
    if (this.isInArchive(node))
      return this.readLastModified(this.archiveOf.get(node));
    else if ((node == this.getRootId()) &&
             (System.getProperty("os.name").toUpperCase(Locale.US).indexOf("WINDOWS") != -1))
      return 0;
    else {
      File   abstractFile = new File(this.getPath(node));

      // A file removed from the disk has no DirNode either; its stamp is 0.
      if (abstractFile.isFile() || this.getEntry(node) == null)
        return abstractFile.lastModified();
      else
        return this.getEntry(node).computeDirStamp();
    }
  }

  public void invalidateTimestamp(int node) {
    this.timestamps.remove(node);
  }

  private ZipFile openZip(String path) throws IOException {

    // Archive paths from getPath() end with a separator. Stripping it keeps one cache key, and one
    // ZipFile, per archive.
    if (path.endsWith(File.separator))
      path = path.substring(0, path.length() - 1);
    if (this.openArchives.containsKey(path))
      return (ZipFile)this.openArchives.get(path);
    else {
      ZipFile zipFile = new ZipFile(path);

      this.openArchives.put(path, zipFile);
      return zipFile;
    }
  }

  public static ZipFile openArchive(SourceTree instance, String path)
   throws IOException {
   return instance.openZip(path);
  }

  private Reader makeReader(InputStream in) throws IOException {
    if ((this.encoding != null) && !this.encoding.equals(""))
      return StreamUtil.reader(in, this.encoding);
    else
      return new InputStreamReader(in);
  }

  private DirNode getEntry(int node) {
    return (DirNode)this.entries.get(node);
  }

  public static DirNode getEntry(SourceTree instance, int node) {
    return instance.getEntry(node);
  }

  private int addNode(int nodeId, String path, int nameId) {
    // Only directory and archive nodes get a DirNode. The post-increment returns the id just
    // assigned.
    this.entries.put(this.nextId, new DirNode(this, path, this.nextId));
    this.nameIds.put(this.nextId, nameId);
    this.parents.put(this.nextId, nodeId);
    return this.nextId++;
  }

  public static int addNode(SourceTree instance, int nodeId, String path,
                            int nameId) {
    return instance.addNode(nodeId, path, nameId);
  }

  private int addJavaNode(int nodeId, int nameId) {
    // File nodes get no DirNode, so exists() is false for them and getName/getPath derive their
    // extension from this set.
    this.javaNodes.add(this.nextId);
    this.nameIds.put(this.nextId, nameId);
    this.parents.put(this.nextId, nodeId);
    return this.nextId++;
  }

  public static int addJavaNode(SourceTree instance, int nodeId, int nameId) {
    return instance.addJavaNode(nodeId, nameId);
  }

  private int addJspNode(int nodeId, int nameId) {
    this.jspNodes.add(this.nextId);
    this.nameIds.put(this.nextId, nameId);
    this.parents.put(this.nextId, nodeId);
    return this.nextId++;
  }

  public static int addJspNode(SourceTree instance, int nodeId, int nameId) {
    return instance.addJspNode(nodeId, nameId);
  }

  private int addOtherNode(int nodeId, int nameId) {
    this.otherNodes.add(this.nextId);
    this.nameIds.put(this.nextId, nameId);
    this.parents.put(this.nextId, nodeId);
    return this.nextId++;
  }

  public static int addOtherNode(SourceTree instance, int nodeId, int nameId) {
    return instance.addOtherNode(nodeId, nameId);
  }

  private int addClassNode(int nodeId, int nameId) {
    this.classNodes.add(this.nextId);
    this.nameIds.put(this.nextId, nameId);
    this.parents.put(this.nextId, nodeId);
    return this.nextId++;
  }

  public static int addClassNode(SourceTree instance, int nodeId, int nameId) {
    return instance.addClassNode(nodeId, nameId);
  }

  private final IntObjectMap texts = new IntObjectMap();
  private final IntLongHashMap textStamps = new IntLongHashMap();
  private long textCount;

  /**
   * Reads the file from text instead of its disk content while an editor holds it changed; null
   * goes back to the disk. Each new text gets a new timestamp, so the trees of the file are read
   * again.
   */
  public synchronized void setText(int node, String text) {
    if (text == null) {
      this.texts.remove(node);
      this.textStamps.remove(node);
    } else if (!text.equals(this.texts.get(node))) {
      this.texts.put(node, text);
      this.textStamps.put(node, ++this.textCount);
    }
  }
}
