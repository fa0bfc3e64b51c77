/*
 * Keeps a source tree's per-file timestamps and dependency lists, and runs its files through
 * parsing and comment scanning. Java, JSP and class files each take their own reader path into the
 * JavaParser built at construction, and JSP text first passes through an optional wrapping
 * ReaderFactory. While getContentHash wraps a JSP file, it sets currentOffset so that the
 * factory's createReader records each file opened as a dependency; the JSP's hash is then built
 * from those files' timestamps. syncTrackedMethods drops records whose timestamps changed so they
 * are rebuilt on the next hash request. write and the stream constructor persist both maps in the
 * same order.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

/**
 * A source tree that tracks content hashes and parses its files.
 *
 */
public class DocumentizeContext extends SourceTree
{
  /**
   * Passes characters through from source while tracking a 1-based line and column, and injects
   * the two characters "i;" once, just before the character at markLine and markColumn. For
   * example, with mark 2,3 and input "ab\ncde", the output is "ab\ncdi;e". A carriage return
   * advances neither counter, and every other non-newline character advances the column by one.
   */
  private static class MarkerInsertingReader extends Reader
  {
    public void init(Reader source, int ln, int col)
    {
      // Resetting pos and count discards any leftover buffer, so one instance can be reused for
      // another file.
      this.markLine = ln;
      this.markColumn = col;
      this.source = source;
      this.curColumn = 1;
      this.curLine = 1;
      this.pos = 0;
      this.count = 0;
    }

    public int read(char[] cs, int off, int len) throws IOException
    {
      // The buffer is refilled only once it is drained, and -1 from source ends the stream.
      if (pos >= count) {
        // read more
        count = source.read(buffer);
        if (count == -1) return -1;
        pos = 0;
      }

      int cnt = 0;

      while (pos < count && cnt < len) {
        if (curLine == markLine && curColumn == markColumn) {
          // The marker is written only when at least three slots remain, which leaves room for one
          // source character as well. Otherwise the call returns early and the marker goes out on
          // a later call.
          if (cnt + 2 >= len) return cnt;
          cs[off++] = 'i';
          cs[off++] = ';';
          cnt += 2;
          // Setting markLine to -1 stops the insertion from happening again.
          markLine = -1;
        }
        char c = buffer[pos++];
        switch (c) {
          case '\r':
            break;

          case '\n':
            curLine++;
            curColumn = 1;
            break;

          default:
            curColumn++;
            break;
        }
        cs[off++] = c;
        cnt++;
      }

      return cnt;
    }

    public void close() throws IOException
    {
      source.close();
    }

    private Reader source;
    private char[] buffer = new char[10000];
    private int markLine, markColumn;
    private int curLine, curColumn;
    private int pos;
    private int count;
  }

  // ----------------------------------------------------------------------------------------------

  public static IntLongHashMap getDocHashes(DocumentizeContext server)
  {
    // These static accessors let the anonymous ReaderFactory in createFormatter reach this
    // context's fields through DocumentizeContext.this.
    return server.docHashes;
  }

  public static IntIntMap getSourceHashes(DocumentizeContext server)
  {
    return server.sourceHashes;
  }

  public static int getCurrentOffset(DocumentizeContext server)
  {
    return server.currentOffset;
  }

  /**
   * Creates an empty <code>DocumentizeContext</code>.
   */
  public DocumentizeContext(ScreenLog console, StringTable stringPool, String storeName,
                            boolean abort, String formatClass, String formatSetting, boolean stripDocs,
                            boolean writeDocs, boolean putCaret, boolean keepBreaks, String[] scanFile,
                            boolean[] foundRef)
  {
    super(stringPool, storeName, abort);

    this.console = console;
    this.stringPool = stringPool;
    this.scanFile = scanFile;
    this.foundRef = foundRef;
    this.docHashes = new IntLongHashMap();
    this.sourceHashes = new IntIntMap();
    // initialize runs last because createWriter and createCommentFilter read console, stringPool,
    // scanFile and foundRef, which must already be set.
    initialize(stripDocs, writeDocs, putCaret, keepBreaks, formatClass, formatSetting);
  }

  /**
   * Creates a <code>DocumentizeContext</code> from an <code>InflatingFileInput</code>.
   */
  public DocumentizeContext(ScreenLog console, StringTable stringPool, String storeName,
                            boolean abort, String formatClass, String formatSetting, boolean stripDocs,
                            boolean writeDocs, boolean putCaret, boolean keepBreaks, String[] scanFile,
                            boolean[] foundRef, InflatingFileInput in) throws IOException
  {
    super(stringPool, storeName, abort, in);

    this.console = console;
    this.stringPool = stringPool;
    this.scanFile = scanFile;
    this.foundRef = foundRef;
    // The read order must match write: superclass state first, then docHashes, then sourceHashes.
    this.docHashes = new IntLongHashMap(in);
    this.sourceHashes = new IntIntMap(in);
    initialize(stripDocs, writeDocs, putCaret, keepBreaks, formatClass, formatSetting);
  }

  /**
   * Writes this context to a data output stream.
   */
  public void write(DeflatingDataWriter out) throws IOException
  {
    // This order is the order in which the stream constructor reads the data back.
    super.write(out);
    docHashes.writeTo(out);
    sourceHashes.writeTo(out);
  }

  /**
   * Removes entries whose content hashes have changed.
   */
  public void syncTrackedMethods()
  {
    // staleIds and updatedIds are reused scratch sets and are cleared on each call.
    staleIds.clear();
    docHashes.iterator.reset();
    while (docHashes.iterator.hasNext()) {
      int nameId = docHashes.iterator.nextKey();

      // A name id is stale when its recorded timestamp no longer equals getTimestamp. Ids are
      // collected first and removed in a second loop, so the map is not changed while its iterator
      // walks it.
      if (docHashes.iterator.currentValue() != getTimestamp(nameId)) {
        staleIds.add(nameId);
      }
    }
    staleIds.iterator.reset();
    while (staleIds.iterator.hasNext()) {
      docHashes.remove(staleIds.iterator.next());
    }

    updatedIds.clear();
    sourceHashes.iterator.reset();
    while (sourceHashes.iterator.hasNext()) {
      int offset = sourceHashes.iterator.nextKey();
      int nameId = sourceHashes.iterator.nextValue();

      // Keys that record a stale file are collected for removal in the loop below.
      if (staleIds.contains(nameId)) {
        updatedIds.add(offset);
      }
    }
    updatedIds.iterator.reset();
    while (updatedIds.iterator.hasNext()) {
      // With these keys gone, the next getContentHash for such a JSP finds no entry and records
      // its dependencies again.
      sourceHashes.remove(updatedIds.iterator.next());
    }
  }

  private void initialize(boolean stripDocs, boolean writeDocs, boolean putCaret, boolean keepBreaks,
                          String formatClass, String formatSetting)
  {
    parser = createWriter(stripDocs, writeDocs, putCaret, keepBreaks);
    streamReaderFactory = createStreamReader(writeDocs, putCaret);
    // Each JSP path below tests this formatter for null before using it.
    jspInputStream = createFormatter(formatClass, formatSetting);
    commentFilter = createCommentFilter();
  }

  /**
   * Creates a source file writer.
   */
  public JavaParser createWriter(boolean stripDocs, boolean writeDocs, boolean putCaret,
                                 boolean keepBreaks)
  {
    return new JavaParser(console, stringPool, stripDocs, writeDocs, putCaret, keepBreaks);
  }

  /**
   * Creates a comment filter.
   */
  public CommentFilter createCommentFilter()
  {
    return new CommentFilter(console, scanFile, foundRef);
  }

  /**
   * Creates the factory that turns class file streams into readers.
   */
  public StreamReaderFactory createStreamReader(boolean writeDocs, boolean putCaret)
  {
    return new StreamReaderFactory(writeDocs, putCaret);
  }

  /**
   * Creates the reader factory that preprocesses JSP files.
   */
  public ReaderFactory createFormatter(String formatClass, String formatSetting)
  {
    return new ReaderFactory(formatClass, formatSetting)
    {
      public String convertName(String name) throws IOException
      {
        // Maps a name to the path of its parent entry in the tree.
        int nameId = resolvePath(name);

        return getPath(getParent(nameId));
      }

      public Reader createReader(String name)
      {
        try {
          int nameId = resolvePath(name);

          // currentOffset is not -1 only while getContentHash is wrapping a JSP file. Each file
          // opened during that time is stored with its timestamp and listed under that JSP's id.
          if (getCurrentOffset(DocumentizeContext.this) != -1) {
            getDocHashes(DocumentizeContext.this).put(nameId, getTimestamp(nameId));
            getSourceHashes(DocumentizeContext.this).add(getCurrentOffset(DocumentizeContext.this), nameId);
          }

          return openReader(nameId);
        } catch (IOException e) {
          // A name that cannot be resolved or opened yields a null reader.
          return null;
        }
      }
    };
  }

  public long getContentHash(int nameId)
  {
    if (isJspNode(nameId)) {
      // Without a JSP formatter, the hash is the fixed value 10.
      if (jspInputStream == null) return 10;
      // On the first request for this JSP, it lists itself, then wraps its reader with
      // currentOffset set, so createReader records every other file opened during wrapping.
      // currentOffset goes back to -1 afterwards.
      if (!sourceHashes.containsKey(nameId)) {
        sourceHashes.replace(nameId, nameId);
        docHashes.put(nameId, getTimestamp(nameId));
        currentOffset = nameId;

        String name = stringPool.getString(getNameId(nameId));

        jspInputStream.wrap(openReader(nameId), name, getPath(nameId));

        currentOffset = -1;
      }

      long hash = 0;

      sourceHashes.iterator.startAt(nameId);
      while (sourceHashes.iterator.hasNext()) {
        // Each listed file's timestamp is folded in by multiply-and-xor; for timestamps t1 then
        // t2, the hash is t1*37 ^ t2.
        hash = (hash * 37) ^ getTimestamp(sourceHashes.iterator.nextValue());
      }
      return hash;
    } else {
      // Any other file hashes to its timestamp alone.
      return getTimestamp(nameId);
    }
  }

  /**
   * Extracts AST info from a single file.
   *
   * @param fileStruct a <code>BytecodeNavigator</code> that supports indexed access to the file's children.
   */
  public void processSource(BytecodeNavigator fileStruct)
  {
    //
    // process java files
    //

    if (isJavaNode(fileStruct.getDepth())) {
      // Java sources are scanned directly with the JSP flag false; any Throwable is swallowed, and
      // the node simply gets no info.
      Reader source = openReader(fileStruct.getDepth());

      try {
        commentFilter.scan(source, fileStruct, false);
        source.close();
      } catch (Throwable e) {
        // don't write info for this node
        try {
          source.close();
        } catch (IOException ce) {
          // ignore
        }
      }
    }

    //
    // process jsp files
    //

    else if (isJspNode(fileStruct.getDepth()) && jspInputStream != null) {
      Reader source = openReader(fileStruct.getDepth());
      String name = stringPool.getString(getNameId(fileStruct.getDepth()));

      // JSP text is wrapped by the formatter before scanning, and it is scanned with the flag
      // true.
      source = jspInputStream.wrap(source, name, getPath(fileStruct.getDepth()));
      try {
        commentFilter.scan(source, fileStruct, true);
        source.close();
      } catch (Throwable e) {
        // don't write info for this node
      }
    }
  }

  /**
   * Formats a file.
   *
   * @param fileStruct a <code>BytecodeNavigator</code> that supports indexed access to the file's children.
   */
  public void writeFormatted(BytecodeNavigator fileStruct, int nameId, boolean keepBreaks, boolean stripDocs, boolean writeDocs, boolean putCaret, int ln, int col)
  {
    try {
      //
      // process java files
      //

      if (isJavaNode(nameId)) {
        Reader source = openReader(nameId);

        if (putCaret) {
          // The caret marker is injected into the raw file text, so ln and col refer to the file
          // before any JSP wrapping.
          markerInsertingReader.init(source, ln, col);
          source = markerInsertingReader;
        }

        try {
          parser.parse(source, nameId, getNameId(nameId), getContentHash(nameId), keepBreaks,
            fileStruct, stripDocs, writeDocs, false, false);
        } finally {
          source.close();
        }
      }

      //
      // process jsp files
      //

      else if (isJspNode(nameId)) {
        if (jspInputStream == null) {
          // With no formatter, an empty reader still drives parse, so the node gets parsed with
          // the fixed hash.
          Reader empty = new StringReader("");

          parser.parse(empty, nameId, getNameId(nameId), getContentHash(nameId), keepBreaks,
            fileStruct, stripDocs, writeDocs, true, false);
          empty.close();
        } else {
          // wrap with formatter
          Reader source = openReader(nameId);

          if (putCaret) {
            markerInsertingReader.init(source, ln, col);
            source = markerInsertingReader;
          }

          String name = stringPool.getString(getNameId(nameId));

          source = jspInputStream.wrap(source, name, getPath(nameId));
          // getContentHash is evaluated before parse starts. On its first use for a JSP, it wraps
          // the file again on its own reader to record dependencies.
          parser.parse(source, nameId, getNameId(nameId), getContentHash(nameId), keepBreaks,
            fileStruct, stripDocs, writeDocs, true, false);
          source.close();
        }
      }

      //
      // process class files
      //

      else if (isClassNode(nameId)) {
        InputStream in = openStream(nameId);
        // Class files never get the caret marker, and stripDocs is passed as false for them.
        Reader source = streamReaderFactory.create(in);

        try {
          parser.parse(source, nameId, getNameId(nameId), getContentHash(nameId), keepBreaks,
            fileStruct, false, writeDocs, false, false);
        } finally {
          source.close();
          in.close();
        }
      }
    } catch (IOException e) {
      // don't write info for this node
    }
  }

  // private members ------------------------------------------------------------------------------

  private String[] scanFile;
  private boolean[] foundRef;
  /**
   * A single reader instance is shared by every writeFormatted call and re-initialised on each
   * use.
   */
  private MarkerInsertingReader markerInsertingReader = new MarkerInsertingReader();
  private ScreenLog console;
  private StringTable stringPool;
  private JavaParser parser;
  private CommentFilter commentFilter;
  private StreamReaderFactory streamReaderFactory;
  private ReaderFactory jspInputStream;
  /**
   * Maps a name id to the timestamp seen when that id was recorded.
   */
  private IntLongHashMap docHashes;
  /**
   * Lists, under a JSP's id, the ids of the files read while that JSP was wrapped, including the
   * JSP itself.
   */
  private IntIntMap sourceHashes;
  /**
   * -1 means no JSP dependency recording is under way.
   */
  private int currentOffset = -1;
  private IntHashSet staleIds = new IntHashSet();
  private IntHashSet updatedIds = new IntHashSet();
}
