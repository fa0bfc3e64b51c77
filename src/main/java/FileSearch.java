/**
 * Finds graph nodes whose names match an expression and reports them through abstract callbacks
 * that a subclass implements. Both public entry points first pass the expression to onFile, turn
 * it into a set of matching name ids through nameTable, and reset the shared matchCount. search
 * walks the nodes produced by the filtered tokenizer and tests every edge target of each one.
 * scanFiles recurses from the graph root through each directory's file map and then its
 * subdirectories. Both stop once matchCount exceeds maxMatches, so up to maxMatches + 1 matches
 * are reported before the limit takes effect.
 */
public abstract class FileSearch {
  private final StringTable nameTable;
  private final BuildTask nameIds;
  private final DexUsageTracker tokenizer;
  private final ExtendedSession graph;
  /**
   * Matches reported in the current run; each entry point sets it to zero before walking, and
   * scanDirectory's recursive calls all add to the same count.
   */
  private int matchCount;

  public abstract void onProgress(int progress);

  public abstract void onFile(String fileName);

  public abstract void onBegin();

  public abstract void onFinish();

  public abstract void onNoResults();

  public abstract void onLimitReached();

  public abstract void onMatch(int nodeId);

  public FileSearch(StringTable nameTable, BuildTask nameIds, DexUsageTracker tokenizer, ExtendedSession graph) {
    this.nameTable = nameTable;
    this.nameIds = nameIds;
    this.tokenizer = tokenizer;
    this.graph = graph;
  }

  /**
   * Reports edge targets whose name id is among the ids matching expression. Local and anonymous
   * classes and constructors are excluded.
   */
  public void search(String expression, int maxMatches) {
    onFile(expression);
    // This one id set drives both the tokenizer filter and the name check applied to every
    // candidate target.
    IntHashSet patternIds = nameTable.findMatches(expression);
    matchCount = 0;

    // The filter is installed before the loop; nextRangeMatch returning -1 ends the walk.
    tokenizer.resetWithFilter(patternIds);
    int nodeId;

    while ((nodeId = tokenizer.nextRangeMatch()) != -1) {
      IntHashSet edges = graph.getEdges(nodeId);
      // The iterator is a field of the set, so it has to be rewound before each pass over the
      // edges.
      edges.iterator.reset();

      while (edges.iterator.hasNext()) {
        int targetId = edges.iterator.next();
        // A target qualifies only if it is a non-local class, a field, or a method that is not a
        // constructor, and its name index is among patternIds.
        if (
                (graph.isClass(targetId) && !graph.isLocalClass(targetId) && patternIds.contains(graph.getNameIndex(targetId))) ||
                (graph.isField(targetId) && patternIds.contains(graph.getNameIndex(targetId))) ||
                (graph.isMethod(targetId) && !graph.isConstructor(targetId) && patternIds.contains(graph.getNameIndex(targetId)))
                ) {
          onMatch(targetId);

          matchCount++;
          // With maxMatches 10, the eleventh target is still passed to onMatch, then onFinish runs
          // and the method returns without calling onBegin.
          if (matchCount > maxMatches) {
            onFinish();
            return;
          }
        }
      }
    }

    // Reached only when the walk ends without passing the limit.
    onBegin();
  }

  public void scanFiles(String expression, int maxMatches) {
    onFile(expression);
    IntHashSet patternIds = nameTable.findMatches(expression);
    matchCount = 0;

    scanDirectory(graph.getRootNode(), maxMatches, patternIds);

    // onNoResults is called whenever the limit was not passed, whether matchCount is 0 or higher.
    if (matchCount > maxMatches) {
      onLimitReached();
    } else {
      onNoResults();
    }
  }

  private void scanDirectory(int directoryId, int maxMatches, IntHashSet patternIds) {
    IntIntMap fileMap = graph.getCollidedFiles(directoryId);
    fileMap.iterator.reset();

    int lastValue = -1, nextValue;

    while (fileMap.iterator.hasNext()) {
      int fileId = fileMap.iterator.key();
      nextValue = fileMap.iterator.next();
      // entries repeating the previous value are skipped
      if (lastValue == nextValue) continue;
      lastValue = fileMap.iterator.next();

      // The name id comes from nameIds for the file key, while the text that is checked is looked
      // up from the map value.
      if (patternIds.contains(nameIds.getNameId(fileId))) {
        String text = nameTable.getString(lastValue);

        // Entries whose text is not a Java identifier are skipped and do not count toward the
        // limit.
        if (!isJavaIdentifier(text)) {
          continue;
        }

        onProgress(fileId);

        matchCount++;
        if (matchCount > maxMatches) {
          return;
        }
      }
    }

    IntMap directoryMap = graph.getSubdirectories(directoryId);
    directoryMap.iterator.reset();

    // Subdirectories are visited depth-first, after this directory's files; the check after each
    // call stops the recursion unwinding further once the limit is passed.
    while (directoryMap.iterator.hasNext()) {
      scanDirectory(directoryMap.iterator.key(), maxMatches, patternIds);
      if (matchCount > maxMatches) {
        return;
      }
    }
  }

  /**
   * Empty text is rejected; otherwise the first character must be a Java identifier start and
   * every later one an identifier part, so "a1" passes and "1a" fails.
   */
  private boolean isJavaIdentifier(String text) {
    if (text.length() == 0) {
      return false;
    }

    if (!Character.isJavaIdentifierStart(text.charAt(0))) {
      return false;
    }

    for (int i = 1; i < text.length(); i++) {
      if (!Character.isJavaIdentifierPart(text.charAt(i))) {
        return false;
      }
    }

    return true;
  }
}
