/*
 * Maps a source position in a named method to related records by walking that method's expression
 * tree. rewriteLine resolves the name to an id, borrows a BytecodeNavigator from the page cache
 * and finds the node at the position. It then dispatches on the opcode of the following node,
 * emitting matches through the abstract emitRecord. On normal completion it reports the matched
 * node's child positions through emitBlock, or calls emitAt when nothing matches. propagateValue,
 * processStore and findInvoke read values, members and enclosing scopes from the shared session
 * graph.
 */
import java.io.IOException;

public abstract class PatternRewriter
{
    private final StringTable stringTable;
    private final BuildTask nameTable;
    private final ExtendedSession graph;
    /**
     * Navigators are borrowed per method id; in rewriteLine each get is paired with a release on
     * both normal exits.
     */
    private final PageCache methodTable;
    private final Listener observer;

    /**
     * Called once per match found by rewriteLine and its helpers, so one rewriteLine call may
     * produce any number of records.
     */
    public abstract void emitRecord(int methodId, int callSiteId);

    /**
     * Receives parallel arrays holding the start line and start column of the matched node's
     * selected children.
     */
    public abstract void emitBlock(int rootMethodId, int line, int column, int[] methodIds, int[] flags);

    /**
     * Called instead of emitBlock when no assignment target exists at the position.
     */
    public abstract void emitAt(int rootMethodId, int line, int column);

    public PatternRewriter(StringTable stringTable, BuildTask nameTable, ExtendedSession graph, PageCache methodTable, Listener observer)
    {
        this.stringTable = stringTable;
        this.nameTable = nameTable;
        this.graph = graph;
        this.methodTable = methodTable;
        this.observer = observer;
    }

    public void rewriteLine(String methodName, int line, int column)
    {
        int methodNameId;
        try
        {
            // An IOException while resolving the name is rethrown unchecked carrying only its
            // text.
            methodNameId = nameTable.resolvePath(methodName);
        }
        catch (java.io.IOException e)
        {
            throw new RuntimeException(e.toString());
        }

        BytecodeNavigator navigator = methodTable.get(methodNameId);
        int assignNode = navigator.findAssignmentTarget(line, column);
        // No matching node: report the bare position and release the navigator before the early
        // return.
        if (assignNode == -1)
        {
            emitAt(methodNameId, line, column);
            methodTable.release(methodNameId);
            return;
        }
        int exprNode = navigator.getNext(assignNode);
        observer.visit(navigator);
        // Each case only emits records; opcodes not listed emit nothing here and still reach the
        // child-position report below.
        switch (navigator.getOpcode(exprNode))
        {
            case 155:
                {
                    // Child 0 is the target and child 3 the member name; a target without any
                    // value emits nothing.
                    int assignTarget = navigator.getChild(exprNode, 0);
                    if (!navigator.hasAnyValue(assignTarget))
                        break;
                    int callSiteId = navigator.getLinkSlot(assignTarget);
                    int invokeNode = findInvoke(navigator, assignTarget);
                    processStore(navigator, callSiteId, navigator.getStringRef(navigator.getChild(exprNode, 3)), invokeNode);
                    break;
                }
            case 156:
                if (navigator.getChildCount(exprNode) == 2)
                {
                    // Starts from the statement at the exact position and treats the single name
                    // in child 0 as a member to look up in each scope.
                    int blockNode = navigator.findStatementAt(line, column, line, column);
                    int propNameId = navigator.getStringRef(navigator.getChild(exprNode, 0));
                    // Walk outward through the enclosing scopes until one of them has members with the name
                    while (blockNode != -1)
                    {
                        try
                        {
                            int n = graph.resolveSymbol(navigator.getDepth(), navigator.getOperand(navigator.getNext(blockNode)));

                            IntIntMultiMap allNames = graph.getFieldsByName(n);
                            boolean find = false;
                            for (allNames.iterator.startAt(propNameId); allNames.iterator.hasNext(); )
                            {
                                int callSiteId = allNames.iterator.next();
                                emitRecord(callSiteId, graph.getOwner(n));
                                find = true;
                            }
                            // Stops at the first scope yielding at least one match; a
                            // LoadException skips that scope and the search moves outward.
                            if (find)
                                break;
                        }
                        catch (LoadException e)
                        {
                        }
                        // Moves at least one step, skipping nodes until one with opcode 122;
                        // reaching the root ends the search with -1.
                        do
                        {
                            blockNode = navigator.getNext(blockNode);
                            if (blockNode == navigator.getRoot())
                                blockNode = -1;
                        }
                        while (blockNode != -1 && navigator.getOpcode(blockNode) != 122);
                    }
                    break;
                }
                else
                {
                    // With other child counts the target is the fifth child from the end and the
                    // name the second from the end; 7 children give children 2 and 5.
                    int count = navigator.getChildCount(exprNode);
                    int assignTarget = navigator.getChild(exprNode, count - 5);
                    int methodNameInvokedOn = navigator.getStringRef(navigator.getChild(exprNode, count - 2));
                    int invokeNode;
                    // The target's first slot selects the id: for 2, 3 and 16 the link slot, only
                    // when the target has a value; for 8, 9, 10 and 17 the second slot, without
                    // that check; any other slot emits nothing.
                    switch (navigator.getFirstSlot(assignTarget))
                    {
                        case 2:
                        case 3:
                        case 16:
                            if (!navigator.hasAnyValue(assignTarget))
                                break;
                            invokeNode = findInvoke(navigator, assignTarget);
                            processStore(navigator, navigator.getLinkSlot(assignTarget), methodNameInvokedOn, invokeNode);
                            break;

                        case 8:
                        case 9:
                        case 10:
                        case 17:
                            {
                                invokeNode = findInvoke(navigator, assignTarget);
                                processStore(navigator, navigator.getSecondSlot(assignTarget), methodNameInvokedOn, invokeNode);
                                break;
                            }
                    }
                    break;
                }

            case 163:
                {
                    int invokeNode = findInvoke(navigator, exprNode);
                    // The invoke node found here is both the value source and the reachability
                    // context, with its owner as the call-site id.
                    propagateValue(invokeNode, graph.getOwner(invokeNode), invokeNode);
                    break;
                }

            case 164:
                try
                {
                    int invokeNode = findInvoke(navigator, exprNode);
                    // Values come from the receiver instead; a LoadException here drops the case
                    // without emitting.
                    propagateValue(graph.getReceiver(invokeNode), graph.getReceiverCallSite(invokeNode), invokeNode);
                }
                catch (LoadException e)
                {
                }
                break;

            case 176:
            case 177:
                {
                    // The target is the second-to-last child of the list in child 2, and nothing
                    // is emitted unless the list has a value.
                    int list = navigator.getChild(exprNode, 2);
                    int count2 = navigator.getChildCount(list);
                    int assignTarget = navigator.getChild(list, count2 - 2);
                    switch (navigator.getFirstSlot(assignTarget))
                    {
                        case 8:
                        case 9:
                        case 10:
                        case 17:
                            {
                                int invokeNode = findInvoke(navigator, assignTarget);
                                int callSiteId = navigator.getSecondSlot(assignTarget);
                                if (navigator.hasAnyValue(list))
                                {
                                    propagateValue(callSiteId, navigator.getLinkSlot(list), invokeNode);
                                }
                                break;
                            }

                        case 22:
                        case 23:
                        case 24:
                        case 25:
                            {
                                int invokeNode = findInvoke(navigator, assignTarget);
                                // For slots 22 to 25 the owner of the second slot is used rather
                                // than the slot itself.
                                int callSiteId = graph.getOwner(navigator.getSecondSlot(assignTarget));
                                if (navigator.hasAnyValue(list))
                                {
                                    propagateValue(callSiteId, navigator.getLinkSlot(list), invokeNode);
                                }
                                break;
                            }
                    }
                    break;
                }
        }
        // Collect the method id and flags of every second child of the matched node, plus its last child
        int statementCount = navigator.getChildCount(assignNode) / 2;
        if (statementCount == 0)
            statementCount = 2;
        else
            ++statementCount;
        int[] methodIds = new int[statementCount];
        int[] flags = new int[statementCount];
        int index = 0;
        for (int i = 0; i < navigator.getChildCount(assignNode) - 1; i += 2)
        {
            int assignTarget = navigator.getChild(assignNode, i);
            methodIds[index] = navigator.getStartLine(assignTarget);
            flags[index] = navigator.getStartColumn(assignTarget);
            ++index;
        }
        methodIds[index] = navigator.getStartLine(navigator.getChild(assignNode, navigator.getChildCount(assignNode) - 1));
        flags[index] = navigator.getStartColumn(navigator.getChild(assignNode, navigator.getChildCount(assignNode) - 1));
        emitBlock(methodNameId, line, column, methodIds, flags);

        // Pairs with the get at the top of the method on the normal path.
        methodTable.release(methodNameId);
    }

    private void propagateValue(int source, int callSiteId, int context)
    {
        // The iterator belongs to the set, so it is reset before each walk; a value is emitted
        // only if the graph reports it reachable with the context as both endpoints.
        IntHashSet values = graph.getValues(source);
        values.iterator.reset();
        while (values.iterator.hasNext())
        {
            int value = values.iterator.nextValue();
            if (graph.isReachable(context, value, context))
                emitRecord(value, callSiteId);
        }
    }

    private void processStore(BytecodeNavigator navigator, int callSiteId, int name, int invokeNode)
    {
        try
        {
            // Non-class types give no members and arrays are looked up as the object type; the
            // iterator is positioned at the name so only members under that name are visited.
            int target = graph.getTypeOf(callSiteId);
            if (!graph.isClass(target))
                return;
            if (graph.isArray(target))
                target = graph.getObjectType();
            IntIntMultiMap members = graph.getFieldsByName(target);
            for (members.iterator.startAt(name); members.iterator.hasNext(); )
            {
                int value = members.iterator.next();
                if (graph.isReachable(invokeNode, value, invokeNode))
                {
                    emitRecord(value, callSiteId);
                }
            }
        }
        catch (LoadException e)
        {
        }
    }

    private int findInvoke(BytecodeNavigator navigator, int node)
    {
        // Returns -1 when no node with opcode 122 resolves before the root; the start node itself
        // is checked first, and a start node equal to the root returns -1 at once.
        int callSiteId = -1;
        for (int child = node; child != navigator.getRoot(); child = navigator.getNext(child))
        {
            if (navigator.getOpcode(child) == 122)
            {
                try
                {
                    int ret = graph.resolveSymbol(navigator.getDepth(), navigator.getOperand(navigator.getNext(child)));
                    return ret;
                }
                catch (LoadException e)
                {
                }
            }
        }
        return callSiteId;
    }
}
