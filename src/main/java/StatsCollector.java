/*
 * Walks files and directories and reports per-file, per-directory and total counts of source nodes
 * to abstract callbacks. collectStats resolves each root path, computeStats recurses through
 * directories (subdirectories first, then files) and parses each Java or JSP file into one reused
 * navigator, and countNode tallies node kinds into a Stats record. Records are summed upward, and
 * a null record from cancellation or a non-source file adds nothing. The navigator and touchedIds
 * hold one file's state at a time, so calls on one collector must not overlap.
 */
import java.io.IOException;
import java.util.List;

/** Collects statistics on files and directories. */
public abstract class StatsCollector {
    private final GraphClosure closure;
    private final BuildTask buildTask;
    private final StringTable stringTable;
    private BytecodeNavigator tree;
    /**
     * Distinct string references seen in the current file; cleared before each file and added to
     * actions as a count.
     */
    private IntHashSet touchedIds;

    /**
     * Polled before each child of a directory; true makes computeStats return null from that
     * level.
     */
    public abstract boolean isCancelled();

    public abstract void finish();

    public abstract void reportFileStats(
            String path,
            long size,
            int lines,
            int maxLineNo,
            int actions,
            int others,
            int calls,
            int assignments,
            int terminatedCalls,
            int terminatedAssignments);
    
    public abstract void reportFileFlaggedStats(
            String path,
            boolean flagged,
            long size,
            int lines,
            int maxLineNo,
            int actions,
            int others,
            int calls,
            int assignments,
            int terminatedCalls,
            int terminatedAssignments);
    
    public abstract void reportCounts(
            long size,
            int lines,
            int maxLineNo,
            int actions,
            int others,
            int calls,
            int assignments,
            int terminatedCalls,
            int terminatedAssignments);
    
    public StatsCollector(
            StringTable stringTable,
            BuildTask buildTask,
            GraphClosure closure) {
        this.closure = closure;
        this.buildTask = buildTask;
        this.stringTable = stringTable;
        this.tree = new BytecodeNavigator(this.stringTable);
        this.touchedIds = new IntHashSet();
    }

    /** Runs the report on the specified files or directories. */
    public void collectStats(List paths) {
        // A path that fails to resolve aborts the whole run: stats from earlier roots are dropped,
        // and neither reportCounts nor finish is called.
        try {
            // iterate over roots
            Stats stats = new Stats();
            for (int i = 0; i < paths.size(); i++) {
                // Totals are still reported after a cancellation; a canceled root returns null and
                // adds nothing.
                stats.add(this.computeStats(
                        this.buildTask.resolvePath((String) paths.get(i))));
            }

            // show total
            this.reportStats(stats);
            this.finish();
        } catch (IOException x) {
            // thrown in getFileId()
        }
    }

    /**
     * <p>Computes statistics for the file with the specified ID or of the
     * files in the directory with the specified ID. Returns null immediately
     * when canceled.</p>
     * 
     * @param fileId the root ID
     */
    private Stats computeStats(int fileId) {
        // An id for which exists is true is treated as a directory; otherwise it counts only if
        // the build task marks it as a JSP or Java node.
        if (this.buildTask.exists(fileId)) {
            // directory - visit subdirectories, then files
            int childCount = this.buildTask.getChildCount(fileId);
            Stats stats = new Stats();
            
            // The first pass visits only children that test as directories, so subdirectories are
            // reported before this directory's files.
            for (int i = 0; i < childCount; i++) {
                // abort when user pressed cancel
                if (this.isCancelled()) {
                    // Returning here discards this directory's partly filled stats, and no report
                    // is made for it.
                    return null;
                }
        
                // compute statistics for directories
                int id = this.buildTask.getChild(fileId, i);
                if (this.closure.isSkipped(id)) {
                    // ignore
                } else if (this.buildTask.exists(id)) {
                    stats.add(this.computeStats(id));
                }
            }
            // The second pass handles the remaining non-skipped children; those that are neither
            // Java nor JSP return null and add nothing.
            for (int i = 0; i < childCount; i++) {
                // abort when user pressed cancel
                if (this.isCancelled()) {
                    return null;
                }
        
                // compute statistics for files
                int id = this.buildTask.getChild(fileId, i);
                if (this.closure.isSkipped(id)) {
                    // ignore
                } else if (this.buildTask.exists(id)) {
                    // ignore - already visited
                } else {
                    stats.add(this.computeStats(id));
                }
            }
            
            // report statistics
            this.reportFile(this.buildTask.getPath(fileId), stats);            
            
            return stats;
        } else if (this.buildTask.isJspNode(fileId) || this.buildTask.isJavaNode(fileId)) {
            // read file
            this.buildTask.writeFormatted(
                    this.tree,
                    fileId,
                    false,
                    true,
                    true,
                    false,
                    0,
                    0);
            // A fresh distinct-name set per file means a name used in two files counts once in
            // each and twice in the parent's total.
            this.touchedIds.clear();
            
            // count nodes recursively
            Stats stats = new Stats();
            // maxLine starts at the root's end line and is raised by countNode and by each entry's
            // end line below.
            stats.maxLine = this.tree.getEndLine(this.tree.getRoot());
            this.countNode(this.tree, this.tree.getRoot(), stats);
            // actions is the number of distinct referenced names; the switch in countNode never
            // touches it.
            stats.actions += this.touchedIds.size();
            
            // iterate over statements
            int statementCount = this.tree.getEntryCount();
            for (int i = 0; i < statementCount; i++) {
                stats.lines += this.tree.getEntryEndLine(i) - this.tree.getEntryStartLine(i) + 1;
                if (this.tree.getEntryEndLine(i) > stats.maxLine) {
                    stats.maxLine = this.tree.getEntryEndLine(i);
                }
            }
            
            // add file size
            stats.size = buildTask.getSize(fileId);

            // report file
            this.reportFileFlagged(
                    this.buildTask.getName(fileId),
                    this.buildTask.isJavaNode(fileId),
                    stats);

            return stats;
        } else {
            // not a Java or JSP file
            return null;
        }
    }
    
    /**
     * Directory totals go to reportFileStats with the full path, while files go to
     * reportFileFlaggedStats with just the name and a flag that is true for Java nodes.
     */
    private void reportFile(String path, Stats stats) {
        this.reportFileStats(
                path,
                stats.size,
                stats.lines,
                stats.maxLine,
                stats.actions,
                stats.others,
                stats.calls,
                stats.assignments,
                stats.terminatedCalls,
                stats.terminatedAssignments);
    }
    
    private void reportFileFlagged(String path, boolean isJavaFile, Stats stats) {
        this.reportFileFlaggedStats(
                path,
                isJavaFile,
                stats.size,
                stats.lines,
                stats.maxLine,
                stats.actions,
                stats.others,
                stats.calls,
                stats.assignments,
                stats.terminatedCalls,
                stats.terminatedAssignments);
    }
    
    private void reportStats(Stats stats) {
        this.reportCounts(
                stats.size,
                stats.lines,
                stats.maxLine,
                stats.actions,
                stats.others,
                stats.calls,
                stats.assignments,
                stats.terminatedCalls,
                stats.terminatedAssignments);
    }
    
    /**
     * <p>Counts the nodes below the specified node by kind.</p>
     * 
     * @param node the node to start at
     * @param stats the statistics
     */
    private void countNode(BytecodeNavigator tree, int node, Stats stats) {
        // Only the node's own opcode picks the counter; the children are visited afterwards
        // whichever case matched, including the uncounted ones.
        switch (tree.getOpcode(node)) {
            case 8:
            case 9:
            case 12:
            case 13:
            case 14:
                // not counted
                break;
            case 107:
            case 120:
            case 121:
            case 128:
            case 129:
            case 177:
            case 221:
            case 222:
            case 227:
            case 228:
                stats.others++;
                break;
            // For opcode 124 the call counts as terminated when its first child contains a
            // terminator.
            case 124:
                stats.calls++;
                if (tree.containsTerminator(tree.getChild(node, 0))) {
                    stats.terminatedCalls++;
                }
                break;
            // For opcode 194 the check looks one link further, at the first child of the node's
            // getNext.
            case 194:
                stats.assignments++;
                if (tree.containsTerminator(tree.getChild(
                        tree.getNext(node), 0))) {
                    stats.terminatedAssignments++;
                }
                break;
            // Other opcodes count only through touchedIds: a reference adds its string id, and
            // repeats of the same id in one file are counted once.
            default:
                // collect the distinct referenced names
                if (AccessFlags.isReference(tree.getOpcode(node))) {
                    this.touchedIds.add(tree.getStringRef(node));
                }
                break;
        }
        
        // record max line number
        if (tree.getEndLine(node) > stats.maxLine) {
            // Every visited node can raise maxLine, so it ends as the largest end line in the
            // tree.
            stats.maxLine = tree.getEndLine(node);
        }
        
        int childCount = tree.getChildCount(node);
        for (int i = 0; i < childCount; i++) {
            this.countNode(tree, tree.getChild(node, i), stats);
        }
    }
        
    /**
     * Mutable counters for one file, one directory or the whole run; fields default to zero.
     */
    private static class Stats {
        public int lines;
        public long size;
        public int others;
        public int calls;
        public int actions;
        public int maxLine;
        public int assignments;
        public int terminatedCalls;
        public int terminatedAssignments;
        
        /**
         * Adds every counter of the argument into this one, maxLine included; a null argument,
         * from cancellation or a non-source file, changes nothing.
         */
        public void add(Stats stats) {
            if (stats != null) {
                this.lines += stats.lines;
                this.size += stats.size;
                this.others += stats.others;
                this.calls += stats.calls;
                this.actions += stats.actions;
                this.maxLine = this.maxLine + stats.maxLine;
                this.assignments += stats.assignments;
                this.terminatedCalls += stats.terminatedCalls;
                this.terminatedAssignments += stats.terminatedAssignments;
            }
        }
    }
}
