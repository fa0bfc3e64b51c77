/**
 * Walks node trees taken from a page cache and reports rewrites through the abstract callbacks.
 * Each visited node is recorded with its stamp, so it is handled once until processWorklist drops
 * it. rewriteNode scans a node's root children and descends through rewriteOperands into their
 * operand lists. Each operand's symbol is resolved through the session. The class calls
 * applyRewrite for each qualifying operand, applyRewriteFull for each visited container with its
 * count, and adjustRange once per node.
 */
public abstract class GraphRewriter
{
    private final StringTable stampSource;
    private final BuildTask stamps;
    private final ExtendedSession resolver;
    private final PageCache nodeTable;
    /**
     * Maps a node id to the stamp it had when rewriteNode visited it; presence here is what makes
     * rewriteNode skip that node.
     */
    private IntLongHashMap worklist;
    
    public abstract void applyRewrite(int id, int line, int value, int startcolumn, int startline, int start, int endline, int end);
    public abstract void applyRewriteFull(int id, int line, int value, int startcolumn, int startline, int start, int endline, int end, int operands);
    public abstract void adjustRange(int node, int operands);

    public GraphRewriter(StringTable stampSource, BuildTask stamps, ExtendedSession resolver, PageCache nodeTable)
    {
        this.stampSource = stampSource;
        this.stamps = stamps;
        this.resolver = resolver;
        this.nodeTable = nodeTable;

        worklist = new IntLongHashMap();
    }

    public void processWorklist()
    {
        IntHashSet toRewrite;

        // drop entries that are no longer tracked or whose stamp has changed
        toRewrite = new IntHashSet();
        // Ids to drop are gathered first and removed in a second loop, so the worklist is not
        // altered while its own iterator walks it.
        worklist.iterator.reset();
        while (worklist.iterator.hasNext()) {
            int id;
            long stamp;

            id = worklist.iterator.nextKey();
            stamp = worklist.iterator.nextValue();

            // stamps.remove runs for every entry, and getTimestamp is read only when remove
            // returns true; an id stays only if remove returned true and its stamp still matches
            // the recorded one.
            if (!stamps.remove(id) || stamps.getTimestamp(id) != stamp) {
                toRewrite.add(id);
            }
        }
        toRewrite.iterator.reset();
        while (toRewrite.iterator.hasNext()) {
            int id = toRewrite.iterator.next();

            worklist.remove(id);
        }
    }

    public void rewriteNode(int node)
    {
        if (!worklist.containsKey(node)) {
            BytecodeNavigator nav;
            int childCount;
            int count;

            // The node is recorded before its children are scanned, so a repeated call for it
            // during the scan returns at once.
            worklist.put(node, stamps.getTimestamp(node));
            nav = nodeTable.get(node);
            childCount = nav.getChildCount(nav.getRoot());
            count = 0;
            for (int index = 0; index < childCount; index++) {
                int child;

                child = nav.getChild(nav.getRoot(), index);

                // Only children whose getNameStartColumn differs from getNameEndColumn are rewritten;
                // count tallies them for adjustRange.
                switch (nav.getOpcode(child)) {
                    case 120:
                    case 121:
                    case 220:
                        if (nav.getNameStartColumn(child) != nav.getNameEndColumn(child)) {
                            rewriteOperands(nav, child);
                            count++;
                        }
                        break;
                }
            }
            // adjustRange receives only the number of root children passed to rewriteOperands, not
            // the rewrites counted inside them; the page is released after the scan.
            adjustRange(node, count);
            nodeTable.release(node);
        }
    }

    private void rewriteOperands(BytecodeNavigator nav, int node)
    {
        int count;
        int operands;
        int childCount;

        count = 0;
        // Child 6 holds the operand list; the loop skips its first and last children, so with five
        // children only indexes 1 to 3 are examined.
        operands = nav.getChild(node, 6);
        childCount = nav.getChildCount(operands);
        for (int index = 1; index < childCount - 1; index++) {
            int child;

            child = nav.getChild(operands, index);

            switch (nav.getOpcode(child)) {
                case 123:
                    // A LoadException here skips this operand silently and leaves count unchanged;
                    // the other cases follow the same rule.
                    try {
                        int symbol;

                        symbol = resolver.resolveSymbol(nav.getDepth(), nav.getOperand(child));
                        int oldValue = nav.getNameStartColumn(child);
                        int newValue = nav.getNameEndColumn(child);

                        if (oldValue != newValue) {
                            applyRewrite(symbol,
                                         nav.getNameStartLine(child), oldValue, newValue,
                                         nav.getEndLine(nav.previousSibling(child)), nav.getEndColumn(nav.previousSibling(child)),
                                         nav.getEndLine(child), nav.getEndColumn(child));
                            count++;
                        }
                    } catch (LoadException e) { }
                    break;

                case 124:
                    try {
                        int symbol;

                        symbol = resolver.resolveSymbol(nav.getDepth(), nav.getOperand(child));
                        // The test uses the start and end columns of the operand's child 4, while
                        // the reported values are still the operand's own name columns.
                        if (nav.getStartColumn(nav.getChild(child, 4)) != nav.getEndColumn(nav.getChild(child, 4))) {
                            applyRewrite(symbol,
                                         nav.getNameStartLine(child), nav.getNameStartColumn(child), nav.getNameEndColumn(child),
                                         nav.getEndLine(nav.previousSibling(child)), nav.getEndColumn(nav.previousSibling(child)),
                                         nav.getEndLine(child), nav.getEndColumn(child));
                            count++;
                        }
                    } catch (LoadException e) { }
                    break;

                case 126:
                    {
                        int argCount;
                        int entry;

                        argCount = nav.getChildCount(child);
                        // Entries sit at every second child from index 3; with eight children,
                        // indexes 3, 5 and 7 are visited. End positions come from the enclosing
                        // operand and its previous sibling, not from the entry.
                        for (int index2 = 3; index2 < argCount; index2 += 2) {
                            entry = nav.getChild(child, index2);
                            try {
                                if (nav.getStartColumn(nav.getChild(entry, 0)) != nav.getEndColumn(nav.getChild(entry, 0))) {
                                    applyRewrite(resolver.resolveSymbol(nav.getDepth(), nav.getOperand(entry)),
                                                 nav.getNameStartLine(entry), nav.getNameStartColumn(entry), nav.getNameEndColumn(entry),
                                                 nav.getEndLine(nav.previousSibling(child)), nav.getEndColumn(nav.previousSibling(child)),
                                                 nav.getEndLine(child), nav.getEndColumn(child));
                                    count++;
                                }
                            } catch (LoadException e) { }
                        }
                    }
                    break;

                case 221:
                case 227:
                case 228:
                    // A nested container recurses with its own local count and always adds one
                    // here, whether or not anything inside it was rewritten.
                    rewriteOperands(nav, child);
                    count++;
                    break;
            }
        }
        try {
            // The container itself is reported last, with count covering its rewritten operands
            // and nested containers; a resolution failure drops only this final report.
            applyRewriteFull(resolver.resolveSymbol(nav.getDepth(), nav.getOperand(node)),
                             nav.getNameStartLine(node), nav.getNameStartColumn(node), nav.getNameEndColumn(node),
                             nav.getEndLine(nav.previousSibling(node)), nav.getEndColumn(nav.previousSibling(node)),
                             nav.getEndLine(node), nav.getEndColumn(node),
                             count);
        } catch (LoadException e) { }
    }
}
