/*
 * Turns three path-separated lists of node specifications into arrays of existing node ids in a
 * build graph, the primary, secondary and tertiary base ids, and answers queries relative to them.
 * traverseRoots marks every node reachable from the root specification into workList, and admits
 * JSP nodes only when they lie under a primary id. That set stays empty until setRootSpec or
 * refresh runs, and isMarked, collectMarked and collectSelected read it. The lookup methods follow
 * a sequence of child steps from each base id, using allIds as a stop set. pathTo builds the name
 * sequence from a node back up to the nearest base id, and collectAll walks every base's subtree
 * and emits each distinct relative path and name once.
 */
import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Represents a subset of the nodes of a build graph, built from path-separated
 * node specifications, with utility methods to query those nodes.
 */
public class GraphClosure {

    private final BuildTask graph;
    private String rootSpec;
    private String targetSpec;
    /**
     * Ids marked by the last traverseRoots run; empty until setRootSpec or refresh is called.
     */
    private IntHashSet workList;
    private int[] secondaryIds;
    private int[] tertiaryIds;
    private int[] primaryIds;
    /**
     * Tertiary, primary and secondary ids concatenated in that order; the walks below treat any id
     * in it as a stop, so a relative path never lands on another base id.
     */
    private int[] allIds;

    /**
     * Returns false for every id, so the isSkipped checks in visit, findReachable and
     * visitRecursive exclude nothing as the code stands.
     */
    public boolean isSkipped(int nodeId) {
        return false;
    }

    public GraphClosure(BuildTask graph, String rootSpec, String primaryIds, String secondaryIds, String tertiaryIds) {
        this.graph = graph;
        workList = new IntHashSet();
        this.rootSpec = rootSpec;
        
        // Each list is split on the platform path separator; a token is kept only if resolvePath
        // succeeds and the resulting id exists, so failing entries drop out without notice.
        StringTokenizer sta = new StringTokenizer(primaryIds, File.pathSeparator);
        int[] tmp = new int[sta.countTokens()];

        int ntok = 0;
        while (sta.hasMoreElements()) {
            try {
                int tok = graph.resolvePath(sta.nextToken());
                if (graph.exists(tok)) {
                    tmp[ntok++] = tok;
                }
            } catch (IOException e) {}
        }

        // tmp is sized for every token and then trimmed: for three tokens of which one fails to
        // resolve, tmp has length 3, ntok ends at 2 and primaryIds gets the first two slots.
        this.primaryIds = new int[ntok];
        System.arraycopy(tmp, 0, this.primaryIds, 0, ntok);
        
        // Same parse-and-trim as for the primary list.
        sta = new StringTokenizer(secondaryIds, File.pathSeparator);
        tmp = new int[sta.countTokens()];

        ntok = 0;
        while (sta.hasMoreElements()) {
            try {
                int tok = graph.resolvePath(sta.nextToken());
                if (graph.exists(tok)) {
                    tmp[ntok++] = tok;
                }
            } catch (IOException e) {}
        }

        this.secondaryIds = new int[ntok];
        System.arraycopy(tmp, 0, this.secondaryIds, 0, ntok);
        
        sta = new StringTokenizer(tertiaryIds, File.pathSeparator);
        tmp = new int[sta.countTokens()];

        ntok = 0;
        while (sta.hasMoreElements()) {
            try {
                int tok = graph.resolvePath(sta.nextToken());
                if (graph.exists(tok)) {
                    tmp[ntok++] = tok;
                }
            } catch (IOException e) {}
        }

        this.tertiaryIds = new int[ntok];
        System.arraycopy(tmp, 0, this.tertiaryIds, 0, ntok);

        // resolveAll returns its results in this tertiary, primary, secondary order.
        this.allIds = new int[this.primaryIds.length + this.secondaryIds.length + this.tertiaryIds.length];
        System.arraycopy(this.tertiaryIds, 0, this.allIds, 0, this.tertiaryIds.length);
        System.arraycopy(this.primaryIds, 0, this.allIds, this.tertiaryIds.length, this.primaryIds.length);
        System.arraycopy(this.secondaryIds, 0, this.allIds, this.tertiaryIds.length + this.primaryIds.length, this.secondaryIds.length);
    }

    /**
     * Setting the roots re-marks at once, unlike setTargetSpec, which only stores the string for
     * parseTargets.
     */
    public void setRootSpec(String root) {
        rootSpec = root;
        traverseRoots();
    }
    
    public void setTargetSpec(String target) {
        targetSpec = target;
    }

    public void refresh() {
        traverseRoots();
    }

    /**
     * Rebuilds workList from scratch: each root token that resolves is visited, tokens that throw
     * IOException are skipped, and the root itself gets no exists check.
     */
    private void traverseRoots() {
        workList.clear();

        StringTokenizer sta = new StringTokenizer(rootSpec, File.pathSeparator);

        while (sta.hasMoreElements()) {
            try {
                int tok = graph.resolvePath(sta.nextToken());
                visit(tok, workList);
            } catch (IOException e) {}
        }
    }

    /**
     * Depth-first marking of id and all its descendants. A JSP node is kept only if
     * isDescendant(p, id) holds for some primary id p; otherwise the node and its whole subtree
     * stay unmarked. Ids are added without first checking whether got already holds them.
     */
    private void visit(int id, IntHashSet got) {
        if (isSkipped(id)) {
            return;
        }
        
        if (graph.isJspNode(id)) {
            boolean root = false;
            for (int i=0; i < primaryIds.length; ++i) {
                if (graph.isDescendant(primaryIds[i], id)) {
                    root = true;
                    break;
                }
            }

            if (!root) {
                return;
            }
        }
        
        got.add(id);

        int count = graph.getChildCount(id);

        for (int i=0; i < count; ++i) {
            visit(graph.getChild(id, i), got);
        }
    }

    /**
     * For each base id, tertiary then primary then secondary, follows the steps in base one child
     * at a time through getChildId. A base is abandoned, through an IOException caught at the end
     * of its loop, when a step reaches a node that does not exist or any id in allIds. Children of
     * the node reached are collected: class nodes under tertiary and secondary bases. With an
     * empty base, the children of the base ids themselves are scanned.
     */
    public IntArrayList findNeighbors(int[] base) {
        IntArrayList neighbors = new IntArrayList();

        for (int i=0; i < tertiaryIds.length; ++i) {
            try {
                int base1 = tertiaryIds[i];

                for (int h=0; h < base.length; ++h) {
                    base1 = graph.getChildId(base1, base[h]);

                    if (!graph.exists(base1)) {
                        throw new IOException();
                    }

                    for (int m=0; m < allIds.length; m++) {
                        if (allIds[m] == base1) {
                            throw new IOException();
                        }
                    }
                }

                int count = graph.getChildCount(base1);

                for (int j=0; j < count; ++j) {
                    int tok = graph.getChild(base1, j);
                    if (graph.isClassNode(tok)) {
                        if (neighbors == null) {
                            neighbors = new IntArrayList();
                        }
                        neighbors.add(tok);
                    }
                }
            } catch (IOException e) {}
        }

        // Primary bases contribute JSP and Java children instead of class children.
        for (int i=0; i < primaryIds.length; ++i) {
            try {
                int base1 = primaryIds[i];

                for (int h=0; h < base.length; ++h) {
                    base1 = graph.getChildId(base1, base[h]);

                    if (!graph.exists(base1)) {
                        throw new IOException();
                    }

                    for (int m=0; m < allIds.length; m++) {
                        if (allIds[m] == base1) {
                            throw new IOException();
                        }
                    }
                }

                int count = graph.getChildCount(base1);

                for (int j=0; j < count; ++j) {
                    int tok = graph.getChild(base1, j);
                    if (graph.isJspNode(tok) || graph.isJavaNode(tok)) {
                        if (neighbors == null) {
                            neighbors = new IntArrayList();
                        }
                        neighbors.add(tok);
                    }
                }
            } catch (IOException e) {}
        }

        for (int i=0; i < secondaryIds.length; ++i) {
            try {
                int base1 = secondaryIds[i];

                for (int h=0; h < base.length; ++h) {
                    base1 = graph.getChildId(base1, base[h]);

                    if (!graph.exists(base1)) {
                        throw new IOException();
                    }

                    for (int m=0; m < allIds.length; m++) {
                        if (allIds[m] == base1) {
                            throw new IOException();
                        }
                    }
                }

                int count = graph.getChildCount(base1);

                for (int j=0; j < count; ++j) {
                    int tok = graph.getChild(base1, j);
                    if (graph.isClassNode(tok)) {
                        if (neighbors == null) {
                            neighbors = new IntArrayList();
                        }
                        neighbors.add(tok);
                    }
                }
            } catch (IOException e) {}
        }
        
        return neighbors;
    }

    /**
     * Resolves base under every base id, then gathers the direct children of each resolved node.
     * Children that are base ids, do not exist or are skipped are dropped; the IOException only
     * skips one child.
     */
    public IntArrayList findReachable(int[] base) {
        IntArrayList reachable = new IntArrayList();
        IntArrayList resolved = resolveAll(base);

        for (int i=0; i < resolved.size(); ++i) {
            int i1 = resolved.get(i);
            int count = graph.getChildCount(i1);
            for (int j=0; j < count; ++j) {
                try {
                    int tok = graph.getChild(i1, j);

                    for (int m=0; m < allIds.length; m++) {
                        if (allIds[m] == tok) {
                            throw new IOException();
                        }
                    }

                    if (graph.exists(tok) && !isSkipped(tok)) {
                        reachable.add(tok);
                    }
                } catch (IOException e) {}
            }
        }
        
        return reachable;
    }

    /**
     * Returns, in allIds order, the node each base id reaches by following base; a base id drops
     * out when a step fails or hits another base id. For an empty base the inner loop never runs,
     * so each existing base id is returned as itself.
     */
    public IntArrayList resolveAll(int[] base) {
        IntArrayList resolved = new IntArrayList();

        for (int i=0; i < allIds.length; ++i) {
            try {
                int val = allIds[i];

                for (int j=0; j < base.length; ++j) {
                    val = graph.getChildId(val, base[j]);

                    if (!graph.exists(val)) {
                        throw new IOException();
                    }

                    for (int h=0; h < allIds.length; h++) {
                        if (allIds[h] == val) {
                            throw new IOException();
                        }
                    }
                }

                if (graph.exists(val)) {
                    resolved.add(val);
                }
            } catch (IOException e) {}
        }

        return resolved;
    }

    /**
     * Climbs parent links from id, recording each name id, until it reaches the graph root or any
     * base id; the stopping node is not included, and a base id itself yields an empty array. The
     * list is reversed so the result runs top-down. Example: C with parent B whose parent A is in
     * allIds gives tmp [name(C), name(B)], and the loop with i=1 then i=0 fills ret as [name(B),
     * name(C)].
     */
    public int[] pathTo(int id) {
        IntArrayList tmp = new IntArrayList();

        while (id != graph.getRootId()) {
            boolean skip = false;
            for (int i=0; i < allIds.length; ++i) {
                if (allIds[i] == id) {
                    skip = true;
                    break;
                }
            }

            if (skip) {
                break;
            }

            tmp.add(graph.getNameId(id));

            id = graph.getParent(id);
        }

        int[] ret = new int[tmp.size()];
        for (int i=ret.length - 1; i >= 0; --i) {
            ret[ret.length - i - 1] = tmp.get(i);
        }
        return ret;
    }

    /**
     * Among primary ids p for which isDescendant(p, id) holds, the first match is taken. A later
     * one replaces it only when isDescendant(current, p) holds, so the pick moves to a candidate
     * nested under the current one. -1 means no match yet, and LoadException is thrown if none is
     * found.
     */
    public int findContainingRoot(int id) throws LoadException {
        int ret = -1;

        for (int i=0; i < primaryIds.length; ++i) {
            if (graph.isDescendant(primaryIds[i], id)) {
                if (ret == -1 || graph.isDescendant(ret, primaryIds[i])) {
                    ret = primaryIds[i];
                }
            }
        }
        
        if (ret == -1) {
            throw new LoadException();
        }
        return ret;
    }

    public boolean isMarked(int i) {
        return workList.contains(i);
    }

    /**
     * Requires setTargetSpec to have been called; ids come back in token order with unresolvable
     * tokens dropped and, unlike the constructor, no exists check.
     */
    public IntArrayList parseTargets() {
        IntArrayList l1 = new IntArrayList();
        StringTokenizer sta = new StringTokenizer(targetSpec, File.pathSeparator);
        
        while (sta.hasMoreElements()) {
            try {
                int tok = graph.resolvePath(sta.nextToken());
                l1.add(tok);
            } catch (IOException e) {}
        }
        
        return l1;
    }

    /**
     * The iterator belongs to workList rather than to this loop, so it is reset before each pass;
     * only marked ids that still exist are copied.
     */
    public void collectMarked(final IntHashSet out) {
        workList.iterator.reset();

        while (workList.iterator.hasNext()) {
            final int k = workList.iterator.next();

            if (graph.exists(k)) {
                out.add(k);
            }
        }
    }

    /**
     * Same pass as collectMarked, but keeps only JSP and Java nodes and makes no exists check.
     */
    public void collectSelected(final IntHashSet out) {
        workList.iterator.reset();

        while (workList.iterator.hasNext()) {
            final int k = workList.iterator.next();
            
            if (graph.isJspNode(k) || graph.isJavaNode(k)) {
                out.add(k);
            }
        }
    }

    /**
     * One IntArrayHashMap is shared across all bases to record which path-and-name pairs were
     * emitted, so the earliest base in tertiary, primary, secondary order wins duplicates.
     */
    public void collectAll(final IntHashSet out) {
        final IntArrayHashMap tmp = new IntArrayHashMap();

        for (int i=0; i < tertiaryIds.length; ++i) {
            visitRecursive(tertiaryIds[i], tmp, out);
        }

        for (int i=0; i < primaryIds.length; ++i) {
            visitRecursive(primaryIds[i], tmp, out);
        }
        
        for (int i=0; i < secondaryIds.length; ++i) {
            visitRecursive(secondaryIds[i], tmp, out);
        }
    }

    /**
     * Post-order: subtrees are finished before root's own children are emitted. Each JSP, class or
     * Java child is checked and recorded with pathTo(root) and its name id. Because pathTo stops
     * at a base id, the same relative position under two bases gives the same pair. Example: a
     * root at path [n1] under base T and under base P, each with a child named n2: T's child is
     * added, P's is not.
     */
    private void visitRecursive(int root, final IntArrayHashMap tmp, final IntHashSet out) {
        if (isSkipped(root) || !graph.exists(root)) {
            return;
        }
        
        int count = graph.getChildCount(root);

        for (int i=0; i < count; ++i) {
            int id = graph.getChild(root, i);
            if (graph.exists(id)) {
                visitRecursive(id, tmp, out);
            }
        }
        
        int[] path = pathTo(root);
        
        for (int i=0; i < count; ++i) {
            int id = graph.getChild(root, i);
            if (graph.isJspNode(id) || graph.isClassNode(id) || graph.isJavaNode(id)) {
                int tname = graph.getNameId(id);
                if (!tmp.containsWithPrefix(path, tname)) {
                    out.add(id);
                    tmp.putWithPrefix(path, tname, 0);
                }
            }
        }
    }
}
