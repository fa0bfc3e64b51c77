/*
 * Infers type arguments for declarations, creations, parameters, fields and method returns whose
 * type is a generic class that isRedundantLoad accepts, and turns the result into source edits:
 * inserted "<...>" argument lists, inserted casts on arguments typed as Object, removed opcode 169
 * wrappers with their enclosing opcode 168 nodes, and per-file import text from the writer.
 * runAnalysis drives four steps over one set of shared tables: scanBranch registers a slot for
 * each such element plus one index slot per type parameter, linkInstruction records copies,
 * aliases and type links between index slots, propagateAll groups and solves them into
 * resolvedTypes, and visitInstruction reads that result and emits edits. Scanning must cover every
 * file before linking starts, because every later lookup passes create as false and gets -1 for an
 * element that was not registered. Subclasses supply edit output, progress polling and the reset
 * and finish hooks around a run.
 */
import java.io.IOException;

public abstract class TypeFlowAnalyzer {

    // Slot kinds used as the first key of the slot table
    private static final int CTL_FIELD = 0;
    private static final int CTL_TYPE = 1;
    private static final int CTL_VALUE = 2;
    private static final int CTL_PAIR = 3;
    /**
     * Index slots, keyed by a parent slot and a type parameter position, are the only slots that
     * propagateAll puts into groups and solves.
     */
    private static final int CTL_INDEX = 4;
    private static final int CTL_OFFSET = 5;

    /**
     * Collaborators are fixed at construction, while the tables below are rebuilt by every
     * runAnalysis call and set to null when a run reaches its end.
     */
    private final StringTable       stringTable;
    private final BuildTask         buildTask;
    private final PageCache         pageCache;
    private final ExtendedSession   session;
    private final Listener context;
    private final JavaSourceWriter  writer;
    private final GraphClosure closure;
    /**
     * Maps (kind, 0, key, key) to a slot number; a new slot gets the table size before insertion,
     * so slots are numbered 0, 1, 2 in creation order and -1 never names one.
     */
    private IntArrayHashMap         slots;
    /**
     * Pairs of an index slot and an argument type from linkArguments; each type becomes a
     * candidate for the slot's group.
     */
    private IntPairSet              assignLinks;
    /**
     * Pairs of an index slot and a type argument from linkValue and linkReturn; all entries for
     * one group must name the same type, or the group ends with no type.
     */
    private IntPairSet              fieldLinks;
    /**
     * Pairs of an index slot and the type at an opcode 169 node around a call; non-final types
     * become candidates, final ones only fill slots left unresolved at the end.
     */
    private IntPairSet              returnLinks;
    /**
     * Pairs of index slots that propagateAll puts into one group, regardless of their order.
     */
    private IntPairSet              copies;
    /**
     * Directed pairs of index slots: candidate types of the first slot's group flow into the
     * second slot's group, never back.
     */
    private IntPairSet              aliases;
    /**
     * Index slot to the type chosen for it; filled only by propagateAll and read by
     * visitInstruction and recordTypeArgs.
     */
    private IntMap                  resolvedTypes;
    /**
     * Index slot to the file whose scan registered it; its key set is exactly the set of slots
     * that propagateAll groups.
     */
    private IntMap                  slotFiles;
    /**
     * Registered slot to the type context of its generic class; a slot missing here counts as
     * unregistered and every link and edit step skips it.
     */
    private IntMap                  slotClasses;
    /**
     * Argument nodes typed as Object, keyed by the file id shifted left 31 bits or-ed with the
     * node, mapped to the index slot whose resolved type becomes the inserted cast.
     */
    private LongIntHashMap          pendingCasts;

    /**
     * Called once a run has gone through all three passes, with true from analyzeAll and false
     * from analyzeMethod; it is not called when isDone stops a run early.
     */
    public abstract void finish(boolean full);
    /**
     * Called first in every run, before any table is rebuilt.
     */
    public abstract void reset();
    /**
     * Receives each change as the range from start to end replaced by code; the callers here pass
     * empty code to delete a range and equal start and end to insert.
     */
    public abstract void emitEdit(
            final String path,
            final int startLine,
            final int startColumn,
            final int endLine,
            final int endColumn,
            final String code);
    /**
     * Polled after each file of each pass and once after propagation; true abandons the run at
     * once, leaving the tables as they are and skipping finish.
     */
    public abstract boolean isDone();

    public TypeFlowAnalyzer(
            final StringTable stringTable,
            final BuildTask buildTask,
            final PageCache pageCache,
            final ExtendedSession session,
            final Listener context,
            final JavaSourceWriter writer,
            final GraphClosure closure) {
        this.stringTable = stringTable;
        this.buildTask = buildTask;
        this.pageCache = pageCache;
        this.session = session;
        this.context = context;
        this.writer = writer;
        this.closure = closure;
    }

    /**
     * Runs a restricted analysis on one file: return slots and slots keyed by method and argument
     * position are not registered, and fields count only when private. An IOException from
     * resolving the path ends the call with no analysis, no edits and no finish.
     */
    public void analyzeMethod(final String path, final ConnectionOptions options) {
        try {
            final IntHashSet files = new IntHashSet();
            files.add(buildTask.resolvePath(path));

            runAnalysis(false, files, options);
        } catch (final IOException ex) {
        }
    }

    /**
     * Runs the full analysis over the files the closure selects, so return slots, slots keyed by
     * method and argument position, and non-private fields are registered as well.
     */
    public void analyzeAll(final ConnectionOptions options) {
        final IntHashSet files = new IntHashSet();

        closure.collectSelected(files);

        runAnalysis(true, files, options);
    }

    private void runAnalysis(final boolean all, final IntHashSet files, final ConnectionOptions options) {
        reset();

        // Every table is replaced, so nothing from an earlier or abandoned run survives into this
        // one.
        slots = new IntArrayHashMap();
        slotClasses = new IntMap();
        assignLinks = new IntPairSet();
        returnLinks = new IntPairSet();
        fieldLinks = new IntPairSet();
        copies = new IntPairSet();
        aliases = new IntPairSet();
        resolvedTypes = new IntMap();
        slotFiles = new IntMap();
        pendingCasts = new LongIntHashMap();

        // The set's iterator is a shared field, so it is reset before each pass. This first pass
        // registers slots and has to finish for every file before linking, because links made in
        // one file look up slots created while scanning another.
        files.iterator.reset();
        while (files.iterator.hasNext()) {
            final int fileId = files.iterator.next();
            final BytecodeNavigator tree = pageCache.get(fileId);

            context.visit(tree);
            scanBranch(tree, tree.getRoot(), all);
            pageCache.release(fileId);

            if (isDone()) {
                return;
            }
        }

        // Second pass: records copies, aliases and type links; every intern call it makes passes
        // false, so it adds no slots.
        files.iterator.reset();
        while (files.iterator.hasNext()) {
            final int fileId = files.iterator.next();
            final BytecodeNavigator tree = pageCache.get(fileId);

            context.visit(tree);
            linkInstruction(tree, tree.getRoot());
            pageCache.release(fileId);

            if (isDone()) {
                return;
            }
        }

        // Solving needs the links from every file, so it runs once, between the link pass and the
        // edit pass.
        propagateAll();

        if (isDone()) {
            return;
        }

        // Third pass: emits edits from resolvedTypes and gathers, for each file, the types whose
        // names those edits write.
        files.iterator.reset();
        while (files.iterator.hasNext()) {
            final int fileId = files.iterator.next();
            final BytecodeNavigator tree = pageCache.get(fileId);

            context.visit(tree);

            // A fresh set per file, so buildImports sees only the types added by this file's
            // edits.
            final IntHashSet usedTypes = new IntHashSet();

            visitInstruction(tree, tree.getRoot(), usedTypes);

            // Built after visitInstruction, since that walk is what fills usedTypes.
            final String code = writer.buildImports(tree, usedTypes, options);
            final int first = writer.getFirstLineNumber(tree);
            final int last = writer.getLastLineNumber(tree);

            // An empty result means no import change, and then no edit is sent.
            if (code.length() > 0) {
                emitEdit(buildTask.getPath(fileId), first, last, first, last, code);
            }

            pageCache.release(fileId);

            if (isDone()) {
                return;
            }
        }

        // Released only after a run that reached this point; the early returns above keep the
        // tables.
        slots = null;
        slotClasses = null;
        assignLinks = null;
        returnLinks = null;
        fieldLinks = null;
        copies = null;
        aliases = null;
        resolvedTypes = null;
        slotFiles = null;
        pendingCasts = null;

        finish(all);
    }

    // Checks whether a generic class hands its own type parameters unchanged to all of its
    // generic supertypes.
    private boolean isRedundantLoad(final int type) {
        // Non-classes and classes without type parameters have nothing to infer.
        if (!session.isClass(type) || session.getTypeParameterCount(type) == 0) {
            return false;
        }
        // The type context must list one argument per type parameter; the loop below indexes
        // superArguments by those same positions.
        if (session.getTypeArguments(session.getTypeContext(type)).length != session.getTypeParameterCount(type)) {
            return false;
        }

        final int selfType = session.getTypeContext(type);
        final int[] ownArguments = session.getTypeArguments(selfType);

        final IntHashSet supertypes = session.getClassSupertypes(selfType);

        supertypes.iterator.reset();
        while (supertypes.iterator.hasNext()) {
            final int supertype = supertypes.iterator.next();

            // A supertype reported as a class with type parameters of its own, rather than as a
            // parameterized use, makes the answer false.
            if (session.isClass(supertype) && session.getTypeParameterCount(supertype) > 0) {
                return false;
            }

            // Supertypes that are neither such a class nor parameterized are ignored.
            if (session.isParameterized(supertype)) {
                final int genericClass = session.getRawType(supertype);

                // The supertype must supply every parameter of its raw class, and that class must
                // have as many parameters as this one, so positions match one to one.
                if (session.getTypeArguments(supertype).length != session.getTypeParameterCount(genericClass)
                        || session.getTypeParameterCount(genericClass) != session.getTypeParameterCount(type)) {
                    return false;
                }

                final int[] superArguments = session.getTypeArguments(supertype);

                // Example: a class with parameters (A, B) whose parameterized supertype has
                // arguments (A, B) passes; arguments (B, A) or (A, X) give false at the first
                // mismatch.
                for (int index = 0; index < ownArguments.length; index++) {
                    if (ownArguments[index] != superArguments[index]) {
                        return false;
                    }
                }
            }
        }
        // Also true when the class has no supertypes at all, since the loop then checks nothing.
        return true;
    }

    /**
     * Third-pass walk that emits edits for one subtree from resolvedTypes and pendingCasts, adding
     * each type it names to usedTypes. Nodes other than opcode 169 visit their children from last
     * to first before their own edits; an opcode 169 node first decides whether to remove itself
     * and then visits its children.
     */
    private void visitInstruction(final BytecodeNavigator tree, final int node, final IntHashSet usedTypes) {
        // An opcode 169 node keeps its operand at child 4; both the node and the operand need a
        // type for the removal check.
        if (tree.getOpcode(node) == 169) {
            if (tree.hasAnyValue(tree.getChild(node, 4))
                    && tree.hasAnyValue(node)) {
                // castType is the node's own type; operandType starts as the operand's type and
                // may be replaced below.
                final int castType = tree.getLinkSlot(node);
                final int operand = tree.getChild(node, 4);
                int operandType = tree.getLinkSlot(operand);

                // When the operand is an opcode 155 or 156 node whose next-to-last child has first
                // slot 20, on a registered receiver, and the method returns a type variable of the
                // receiver's class, the type inferred for that variable replaces operandType.
                switch (tree.getOpcode(operand)) {
                    case 155:
                    case 156:
                        final int callee = tree.getChild(operand, tree.getChildCount(operand) - 2);

                        if (tree.getFirstSlot(callee) == 20) {
                            try {
                                final int method = tree.getSecondSlot(callee);
                                final int receiverSlot = resolveCastSource(tree, operand);
                                final int receiverClass = resolveFieldIndex(tree, operand, receiverSlot);

                                // receiverClass is -1 when resolveFieldIndex finds no class; a
                                // LoadException from the lookups leaves operandType as it was.
                                if (slotClasses.containsKey(receiverSlot) && receiverClass != -1) {
                                    final int returnType = session.getReturnTypeIn(method, receiverClass);

                                    if (session.isTypeVariable(returnType)) {
                                        final int argumentSlot = internIndexSlot(receiverSlot, session.getTypeVariableIndex(returnType), false);

                                        if (resolvedTypes.containsKey(argumentSlot)) {
                                            operandType = resolvedTypes.get(argumentSlot);
                                        }
                                    }
                                }
                            } catch (final LoadException ex) {
                            }
                        }
                        break;
                    default:
                        break;
                }

                // Removal needs a reference castType and either equal types, or an operand subtype
                // whose enclosing node is opcode 194, opcode 200, or opcode 172 holding this node
                // at child 2 with an opcode 17 child 1. A subtype in any other position keeps the
                // node.
                if (session.isReference(castType)
                        && (operandType == castType
                        || session.isSubtypeOf(operandType, castType)
                        && (tree.getOpcode(tree.getNext(node)) == 194
                        || tree.getOpcode(tree.getNext(node)) == 200
                        || tree.getOpcode(tree.getNext(node)) == 172
                        && tree.getChild(tree.getNext(node), 2) == node
                        && tree.getOpcode(tree.getChild(tree.getNext(node), 1)) == 17))) {
                    // Outermost parenthesis around the cast
                    int headTail = node;

                    // Climbs through enclosing opcode 168 nodes so they are removed together with
                    // this node.
                    while (tree.getOpcode(tree.getNext(headTail)) == 168) {
                        headTail = tree.getNext(headTail);
                    }
                    // With a nested opcode 169 operand, the wrappers are kept by resetting
                    // headTail when the node above them is opcode 155 or 159.
                    if (tree.getOpcode(tree.getChild(node, 4)) == 169) {
                        switch (tree.getOpcode(tree.getNext(headTail))) {
                            case 155:
                            case 159:
                                headTail = node;
                                break;
                            default:
                                break;
                        }
                    }
                    // Deletes the text between the end of this node and the end of the outermost
                    // wrapper.
                    if (headTail != node) {
                        emitEdit(buildTask.getPath(tree.getDepth()),
                                tree.getEndLine(node),
                                tree.getEndColumn(node),
                                tree.getEndLine(headTail),
                                tree.getEndColumn(headTail),
                                "");
                    }

                    // Children are edited between the two deletions: the trailing deletion is sent
                    // before them and the leading one after them.
                    for (int index = tree.getChildCount(node) - 1; index >= 0; index--) {
                        visitInstruction(tree, tree.getChild(node, index), usedTypes);
                    }

                    // Deletes from the start of the outermost wrapper up to the start of the
                    // operand, so only the operand's own text remains.
                    emitEdit(buildTask.getPath(tree.getDepth()),
                            tree.getStartLine(headTail),
                            tree.getStartColumn(headTail),
                            tree.getStartLine(tree.getChild(node, 4)),
                            tree.getStartColumn(tree.getChild(node, 4)),
                            "");
                    // Returning here also skips the cast insertion and type argument steps for
                    // this node.
                    return;
                }
            }

            // A kept opcode 169 node only has its children visited.
            for (int index = tree.getChildCount(node) - 1; index >= 0; index--) {
                visitInstruction(tree, tree.getChild(node, index), usedTypes);
            }

            return;
        }

        // Children first, from last to first, so edits inside this node are sent before those at
        // its own start or end.
        for (int index = tree.getChildCount(node) - 1; index >= 0; index--) {
            visitInstruction(tree, tree.getChild(node, index), usedTypes);
        }

        // Arguments of type Object that were passed where a type variable is expected
        if (tree.getRoot() != node && tree.getOpcode(tree.getNext(node)) == 197 && pendingCasts.containsKey((long) tree.getDepth() << 31 | node)) {
            final int argumentSlot = pendingCasts.get((long) tree.getDepth() << 31 | node);

            if (resolvedTypes.containsKey(argumentSlot)) {
                final int type = resolvedTypes.get(argumentSlot);

                usedTypes.add(type);

                // Inserts "(Name) " at the node's start, with the name produced by the writer for
                // that position.
                emitEdit(
                        buildTask.getPath(tree.getDepth()),
                        tree.getStartLine(node),
                        tree.getStartColumn(node),
                        tree.getStartLine(node),
                        tree.getStartColumn(node),
                        "(" + writer.typeName(tree, tree.getStartLine(node), tree.getStartColumn(node), type) + ") ");
            }
        }

        // Opcode 176 nodes with four children own an offset slot, and their list is written after
        // child 2.
        if (tree.getOpcode(node) == 176 && tree.getChildCount(node) == 4) {
            final int slot = internOffsetSlot(tree.getDepth(), node, false);

            recordTypeArgs(tree, tree.getChild(node, 2), slot, usedTypes);
        }

        // For opcode 1 nodes the enclosing opcode chooses the slot and the place: 191 uses the
        // argument slot and the enclosing node's child 1, 194 and 200 use the field and pair slots
        // and child 1 two levels up, 124 uses the return slot and the enclosing node's child 2.
        if (tree.getOpcode(node) == 1) {
            switch (tree.getOpcode(tree.getNext(node))) {
                case 191 ->
                        recordTypeArgs(tree, tree.getChild(tree.getNext(node), 1), resolveArgSlot(tree, tree.getNext(node), false), usedTypes);
                case 194 -> {
                    // Skipped when the enclosing node's next sibling is opcode 15.
                    if (tree.getOpcode(tree.nextSibling(tree.getNext(node))) != 15) {
                        final int slot = internValueSlot(tree.getSecondSlot(node), false);

                        recordTypeArgs(tree, tree.getChild(tree.getNext(tree.getNext(node)), 1), slot, usedTypes);
                    }
                }
                case 200 -> {
                    if (tree.getOpcode(tree.nextSibling(tree.getNext(node))) != 15) {
                        final int slot = internPairSlot(tree.getDepth(), node, false);

                        recordTypeArgs(tree, tree.getChild(tree.getNext(tree.getNext(node)), 1), slot, usedTypes);
                    }
                }
                case 124 -> {
                    final int slot = internTypeSlot(tree.getSecondSlot(node), false);

                    recordTypeArgs(tree, tree.getChild(tree.getNext(node), 2), slot, usedTypes);
                }
                default -> {
                }
            }
        }
    }

    /**
     * Writes "<...>" after node for a registered slot, with one entry per type parameter of its
     * generic class in order: the writer's name for the resolved type, or Object when none was
     * found. Example: two parameters with only the first resolved give "<Name, Object>"; with none
     * resolved nothing is written.
     */
    private void recordTypeArgs(final BytecodeNavigator tree, final int node, final int slot, final IntHashSet usedTypes) {
        if (slotClasses.containsKey(slot)) {
            final int selfType = slotClasses.get(slot);
            final int genericClass = session.getRawType(selfType);
            final int ttypeCount = session.getTypeParameterCount(genericClass);
            final StringBuilder sb = new StringBuilder();
            boolean createNeeded = false;

            for (int index = 0; index < ttypeCount; index++) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                final int argumentSlot = internIndexSlot(slot, index, false);

                if (resolvedTypes.containsKey(argumentSlot)) {
                    final int type = resolvedTypes.get(argumentSlot);

                    // A local class from another file or a package-private class from another
                    // package cancels the whole list, since Java does not let this file name
                    // either.
                    if (session.isClass(type) && session.isLocalClass(type) && session.getFileId(type) != tree.getDepth()) {
                        return;
                    }

                    if (session.isClass(type) && session.isPackagePrivate(type) && session.getPackage(type) != session.getPackageOfFile(tree.getDepth())) {
                        return;
                    }

                    usedTypes.add(type);

                    sb.append(writer.typeName(tree, tree.getEndLine(node), tree.getEndColumn(node), type));
                    createNeeded = true;
                } else {
                    sb.append("Object");
                }
            }
            // Inserted only when at least one entry is a resolved type.
            if (createNeeded) {
                emitEdit(
                        buildTask.getPath(tree.getDepth()),
                        tree.getEndLine(node),
                        tree.getEndColumn(node),
                        tree.getEndLine(node),
                        tree.getEndColumn(node),
                        "<" + sb.toString() + ">");
            }
        }
    }

    /**
     * First-pass walk, children from last to first before the node, that registers a slot, its
     * class and its index slots for each element whose type passes isRedundantLoad; only this walk
     * creates slots. all widens which elements qualify.
     */
    private void scanBranch(final BytecodeNavigator tree, final int node, final boolean all) {
        for (int index = tree.getChildCount(node) - 1; index >= 0; index--) {
            scanBranch(tree, tree.getChild(node, index), all);
        }

        // Keyed by file and node, the same key that linkInstruction, resolveSource and
        // visitInstruction look up for opcode 176 nodes.
        if (tree.getOpcode(node) == 176 && tree.getChildCount(node) == 4) {
            if (tree.hasAnyValue(node)) {
                final int type = tree.getLinkSlot(node);

                if (isRedundantLoad(type)) {
                    final int slot = internOffsetSlot(tree.getDepth(), node, true);

                    registerSlots(tree.getDepth(), slot, type);
                }
            }
        }

        // For opcode 1 nodes the first slot picks the kind: 1 for pair or argument-position slots,
        // 19 for return slots, 15 for field slots.
        if (tree.getOpcode(node) == 1) {
            switch (tree.getFirstSlot(node)) {
                case 1:
                    if (tree.hasAnyValue(node)) {
                        final int type = tree.getLinkSlot(node);

                        if (isRedundantLoad(type)) {
                            // An enclosing opcode 200 gives a pair slot keyed by this node; an
                            // enclosing opcode 191 gives a slot keyed by method and argument
                            // position, in a full analysis only.
                            if (tree.getOpcode(tree.getNext(node)) == 200) {
                                final int slot = internPairSlot(tree.getDepth(), node, true);

                                registerSlots(tree.getDepth(), slot, type);
                            } else if (tree.getOpcode(tree.getNext(node)) == 191 && all) {
                                final int slot = resolveArgSlot(tree, tree.getNext(node), true);

                                registerSlots(tree.getDepth(), slot, type);
                            }
                        }
                    }
                    break;
                case 19:
                    // A LoadException leaves the method or field unregistered, so the later passes
                    // treat it as unknown.
                    try {
                        final int method = tree.getSecondSlot(node);

                        // Return slots are registered only in a full analysis.
                        if (all) {
                            final int returnType = session.getReturnType(method);

                            if (isRedundantLoad(returnType)) {
                                final int slot = internTypeSlot(method, true);

                                registerSlots(tree.getDepth(), slot, returnType);
                            }
                        }
                    } catch (final LoadException ex) {
                    }
                    break;
                case 15:
                    try {
                        final int field = tree.getSecondSlot(node);

                        // Outside a full analysis only private fields are safe to change
                        if (all || session.isPrivate(field)) {
                            final int fieldType = session.getFieldType(field);

                            if (isRedundantLoad(fieldType)) {
                                final int slot = internValueSlot(field, true);

                                registerSlots(tree.getDepth(), slot, fieldType);
                            }
                        }
                    } catch (final LoadException ex) {
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Maps an argument node to the slot keyed by its method and position. The method comes from
     * the second slot of child 4 of the call's enclosing node when that is opcode 124, otherwise
     * of its child 2. Arguments sit at odd child positions, so an argument at child 5 gets index
     * 2.
     */
    private int resolveArgSlot(final BytecodeNavigator tree, final int argument, final boolean create) {
        final int call = tree.getNext(argument);
        final int callParent = tree.getNext(call);
        int method;

        if (tree.getOpcode(callParent) == 124) {
            method = tree.getSecondSlot(tree.getChild(callParent, 4));
        } else {
            method = tree.getSecondSlot(tree.getChild(callParent, 2));
        }

        final int argCount = tree.getChildCount(call);
        int child = 1;
        int index = 0;

        while (child < argCount && tree.getChild(call, child) != argument) {
            child += 2;
            index++;
        }

        return internFieldSlot(method, index, create);
    }

    // Finds the slot of the value an expression yields, looking through parentheses and casts.
    private int resolveSource(final BytecodeNavigator tree, int node) {
        // Opcode 168 keeps its inner value at child 1 and opcode 169 at child 4; both are stepped
        // through until neither applies.
        while (true) {
            if (tree.getOpcode(node) == 168) {
                node = tree.getChild(node, 1);
                continue;
            }
            if (tree.getOpcode(node) != 169) {
                break;
            }
            node = tree.getChild(node, 4);
        }

        int slot = -1;

        // A single child with first slot 2 or 3 names a declaration node through its second slot;
        // that node's enclosing opcode decides the key, 200 for a pair slot and 191 for an
        // argument-position slot.
        if (tree.getOpcode(node) == 161 && tree.getChildCount(node) == 1 && (tree.getFirstSlot(tree.getChild(node, 0)) == 2 || tree.getFirstSlot(tree.getChild(node, 0)) == 3)) {
            final int variable = tree.getSecondSlot(tree.getChild(node, 0));
            if (tree.getOpcode(tree.getNext(variable)) == 200) {
                slot = internPairSlot(tree.getDepth(), variable, false);

                if (slotClasses.containsKey(slot)) {
                    return slot;
                }
            } else if (tree.getOpcode(tree.getNext(variable)) == 191) {
                slot = resolveArgSlot(tree, tree.getNext(variable), false);

                if (slotClasses.containsKey(slot)) {
                    return slot;
                }
            }
        } else if ((tree.getOpcode(node) == 161 || tree.getOpcode(node) == 159 || tree.getOpcode(node) == 162) && tree.getFirstSlot(tree.getChild(node, tree.getChildCount(node) - 1)) == 16) {
            slot = internValueSlot(tree.getSecondSlot(tree.getChild(node, tree.getChildCount(node) - 1)), false);

            if (slotClasses.containsKey(slot)) {
                return slot;
            }
        } else if ((tree.getOpcode(node) == 156 || tree.getOpcode(node) == 155 || tree.getOpcode(node) == 157) && tree.getFirstSlot(tree.getChild(node, tree.getChildCount(node) - 2)) == 20) {
            slot = internTypeSlot(tree.getSecondSlot(tree.getChild(node, tree.getChildCount(node) - 2)), false);

            if (slotClasses.containsKey(slot)) {
                return slot;
            }
        } else if (tree.getOpcode(node) == 176 && tree.getChildCount(node) == 4) {
            slot = internOffsetSlot(tree.getDepth(), node, false);

            if (slotClasses.containsKey(slot)) {
                return slot;
            }
        }

        return -1;
    }

    /**
     * Finds the registered slot that callers use as a call's receiver, or -1. For opcode 155 it
     * tries child 0 as a value and otherwise descends into child 0 as another call, so a chain
     * ends at its first registered link. For opcode 156 it reads the child five from the end,
     * accepting a declaration via first slot 2 or a field via first slot 16.
     */
    private int resolveCastSource(final BytecodeNavigator tree, int node) {
        while (tree.getOpcode(node) == 168) {
            node = tree.getChild(node, 1);
        }

        switch (tree.getOpcode(node)) {
            case 155:
                final int castSrc1 = resolveSource(tree, tree.getChild(node, 0));

                if (slotClasses.containsKey(castSrc1)) {
                    return castSrc1;
                }

                return resolveCastSource(tree, tree.getChild(node, 0));
            case 156:
                // Nodes with two or fewer children have no such child and give -1.
                if (tree.getChildCount(node) > 2) {
                    final int receiver = tree.getChild(node, tree.getChildCount(node) - 5);
                    final int castSrc2;

                    if (tree.getFirstSlot(receiver) == 2) {
                        final int variable = tree.getSecondSlot(receiver);

                        if (tree.getOpcode(tree.getNext(variable)) == 200) {
                            castSrc2 = internPairSlot(tree.getDepth(), variable, false);

                            if (slotClasses.containsKey(castSrc2)) {
                                return castSrc2;
                            }
                        } else if (tree.getOpcode(tree.getNext(variable)) == 191) {
                            castSrc2 = resolveArgSlot(tree, tree.getNext(variable), false);
                            if (slotClasses.containsKey(castSrc2)) {
                                return castSrc2;
                            }
                        }
                    } else if (tree.getFirstSlot(receiver) == 16) {
                        castSrc2 = internValueSlot(tree.getSecondSlot(receiver), false);

                        if (slotClasses.containsKey(castSrc2)) {
                            return castSrc2;
                        }
                    }
                }
                break;
            default:
                break;
        }

        return -1;
    }

    /**
     * Returns a type, not a slot: the return type of the call's method as seen from a receiver
     * class, or -1. For opcode 156 or 157 that class is the one registered for receiverSlot; for
     * opcode 155 with an unregistered child 0, the inner call's return type is found recursively
     * and used when it is a class or a parameterized type.
     */
    private int resolveFieldSource(final BytecodeNavigator tree, int node, final int receiverSlot) {
        if (slotClasses.containsKey(receiverSlot)) {
            while (tree.getOpcode(node) == 168) {
                node = tree.getChild(node, 1);
            }

            try {
                final int castSrc1;

                if (tree.getOpcode(node) == 156 || tree.getOpcode(node) == 157) {
                    if (tree.getFirstSlot(tree.getChild(node, tree.getChildCount(node) - 2)) == 20) {
                        final int method = tree.getSecondSlot(tree.getChild(node, tree.getChildCount(node) - 2));

                        return session.getReturnTypeIn(method, slotClasses.get(receiverSlot));
                    }
                } else if (tree.getOpcode(node) == 155) {
                    if (tree.getFirstSlot(tree.getChild(node, tree.getChildCount(node) - 2)) == 20) {
                        castSrc1 = resolveSource(tree, tree.getChild(node, 0));

                        if (slotClasses.containsKey(castSrc1)) {
                            final int method = tree.getSecondSlot(tree.getChild(node, tree.getChildCount(node) - 2));

                            return session.getReturnTypeIn(method, slotClasses.get(receiverSlot));
                        } else {
                            final int method = tree.getSecondSlot(tree.getChild(node, tree.getChildCount(node) - 2));
                            final int field = resolveFieldSource(tree, tree.getChild(node, 0), receiverSlot);

                            if (field != -1 && (session.isClass(field) || session.isParameterized(field))) {
                                return session.getReturnTypeIn(method, field);
                            }
                        }
                    }
                }
            } catch (final LoadException e) {
            }
        }

        // Also reached when a lookup threw LoadException.
        return -1;
    }

    /**
     * Returns the class in which a call's method is looked up: the registered receiver's class for
     * opcode 156 or 157 and for opcode 155 with a registered child 0, otherwise the inner call's
     * return type from resolveFieldSource. Callers pass it to getReturnTypeIn and linkArguments.
     */
    private int resolveFieldIndex(final BytecodeNavigator tree, int node, final int receiverSlot) {
        if (slotClasses.containsKey(receiverSlot)) {
            while (tree.getOpcode(node) == 168) {
                node = tree.getChild(node, 1);
            }

            final int castSrc1;

            if (tree.getOpcode(node) == 156 || tree.getOpcode(node) == 157) {
                if (tree.getFirstSlot(tree.getChild(node, tree.getChildCount(node) - 2)) == 20) {
                    return slotClasses.get(receiverSlot);
                }
            } else if (tree.getOpcode(node) == 155 && tree.getFirstSlot(tree.getChild(node, tree.getChildCount(node) - 2)) == 20) {
                castSrc1 = resolveSource(tree, tree.getChild(node, 0));

                if (slotClasses.containsKey(castSrc1)) {
                    return slotClasses.get(receiverSlot);
                } else {
                    return resolveFieldSource(tree, tree.getChild(node, 0), receiverSlot);
                }
            }
        }

        return -1;
    }

    /**
     * Second-pass walk, children first from first to last, that records copies, aliases and type
     * links between slots. It only looks slots up, and every helper it calls checks registration,
     * so unregistered elements add nothing.
     */
    private void linkInstruction(final BytecodeNavigator tree, final int node) {
        final int childCount = tree.getChildCount(node);

        for (int index = 0; index < childCount; index++) {
            linkInstruction(tree, tree.getChild(node, index));
        }

        // Opcode 172 with child 1 of opcode 17, 18 or 35 links both sides both ways, so whichever
        // side has a registered slot takes the other as its value.
        if (tree.getOpcode(node) == 172) {
            switch (tree.getOpcode(tree.getChild(node, 1))) {
                case 17:
                case 18:
                case 35:
                    linkValue(tree, resolveSource(tree, tree.getChild(node, 0)), tree.getChild(node, 2));
                    linkValue(tree, resolveSource(tree, tree.getChild(node, 2)), tree.getChild(node, 0));
                    break;
                default:
                    break;
            }
        } else if (tree.getOpcode(node) == 200 && tree.getChildCount(node) > 2) {
            linkValue(tree, internPairSlot(tree.getDepth(), tree.getChild(node, 0), false), tree.getChild(node, 3));

            if (tree.hasAnyValue(tree.getChild(node, 0))) {
                final int type = tree.getLinkSlot(tree.getChild(node, 0));
                final int source = resolveSource(tree, tree.getChild(node, 3));

                linkReturn(tree, type, source);
            }
        } else if (tree.getOpcode(node) == 194 && tree.getChildCount(node) > 3) {
            try {
                final int field = session.resolveSymbol(tree.getDepth(), tree.getOperand(node));

                linkValue(tree, internValueSlot(field, false), tree.getChild(node, 3));

                final int type = session.getFieldType(field);
                final int source = resolveSource(tree, tree.getChild(node, 3));

                linkReturn(tree, type, source);
            } catch (final LoadException ex) {
            }
        } else if (tree.getOpcode(node) == 141 && tree.getChildCount(node) > 2) {
            // Walk up to the enclosing method declaration
            int current = node;

            // The upward walk stops at the first opcode 123 or 127 with no link; at opcode 124 the
            // resolved method's return slot takes child 1 as its value and its return type adds
            // type links. Reaching the root links nothing.
            while (current != tree.getRoot()) {
                switch (tree.getOpcode(current)) {
                    case 123:
                    case 127:
                        break;
                    case 124:
                        try {
                            final int method = session.resolveSymbol(tree.getDepth(), tree.getOperand(current));

                            linkValue(tree, internTypeSlot(method, false), tree.getChild(node, 1));

                            final int type = session.getReturnType(method);
                            final int source = resolveSource(tree, tree.getChild(node, 1));

                            linkReturn(tree, type, source);
                        } catch (final LoadException ex) {
                        }
                        break;
                    default:
                        current = tree.getNext(current);
                        continue;
                }

                break;
            }
        }

        // Opcode 1 nodes by first slot: 1 and 15 unify sibling declarations, 20 links call
        // arguments to the method's parameter slots, 19 ties a method to its overriders, and 22 to
        // 25 link creation arguments to the constructor's parameter slots.
        if (tree.getOpcode(node) == 1) {
            switch (tree.getFirstSlot(node)) {
                case 1: {
                    if (tree.getOpcode(tree.getNext(node)) == 200) {
                        final int slot = internPairSlot(tree.getDepth(), node, false);
                        final int declaration = tree.getNext(tree.getNext(node));
                        final int declarationCount = tree.getChildCount(declaration);

                        // Siblings sit at children 3, 5 and on of the node two levels up, and each
                        // one's child 0 has a pair slot; with 6 children, children 3 and 5 are
                        // unified with this slot.
                        for (int index = 3; index < declarationCount; index += 2) {
                            final int otherSlot = internPairSlot(tree.getDepth(), tree.getChild(tree.getChild(declaration, index), 0), false);

                            unifySlots(slot, otherSlot);
                        }
                    }
                }
                break;
                case 20: {
                    final int method = tree.getSecondSlot(node);
                    final int call = tree.getNext(node);
                    // The call's last child is the argument list, with arguments at odd positions
                    // before its last child; a list of 5 children gives arguments at 1 and 3 with
                    // indices 0 and 1.
                    final int argumentList = tree.getChild(call, tree.getChildCount(call) - 1);
                    final int argumentCount = tree.getChildCount(argumentList);
                    int child = 1;
                    int index = 0;

                    while (child < argumentCount - 1) {
                        final int argument = tree.getChild(argumentList, child);
                        final int slot = internFieldSlot(method, index, false);

                        linkValue(tree, slot, argument);
                        child += 2;
                        index++;
                    }
                }
                break;
                case 19: {
                    final int method = tree.getSecondSlot(node);
                    final IntHashSet overriders = session.getOverriders(method);

                    overriders.iterator.reset();
                    while (overriders.iterator.hasNext()) {
                        final int overrider = overriders.iterator.next();

                        // Return and parameter slots are unified with each overrider's, so a type
                        // found on either side reaches both.
                        unifySlots(internTypeSlot(method, false), internTypeSlot(overrider, false));

                        final int parameterCount = session.getParameterCount(method);

                        for (int index = 0; index < parameterCount; index++) {
                            unifySlots(internFieldSlot(method, index, false), internFieldSlot(overrider, index, false));
                        }
                    }
                }
                break;
                case 15: {
                    final int slot = internValueSlot(tree.getSecondSlot(node), false);
                    final int declaration = tree.getNext(tree.getNext(node));
                    final int declarationCount = tree.getChildCount(declaration);

                    for (int index = 3; index < declarationCount; index += 2) {
                        final int otherSlot = internValueSlot(tree.getSecondSlot(tree.getChild(tree.getChild(declaration, index), 0)), false);

                        unifySlots(slot, otherSlot);
                    }
                }
                break;
                case 22:
                case 23:
                case 24:
                case 25:
                    // Only when the node two levels up is opcode 176; the constructor named by the
                    // second slot supplies the parameter slots.
                    if (tree.getOpcode(tree.getNext(tree.getNext(node))) == 176) {
                        final int constructor = tree.getSecondSlot(node);
                        final int creation = tree.getNext(tree.getNext(node));
                        final int argumentList = tree.getChild(creation, tree.getChildCount(creation) - 1);
                        final int argumentCount = tree.getChildCount(argumentList);
                        int child = 1;
                        int index = 0;

                        while (child < argumentCount - 1) {
                            final int argument = tree.getChild(argumentList, child);
                            final int slot = internFieldSlot(constructor, index, false);

                            linkValue(tree, slot, argument);
                            child += 2;
                            index++;
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        // A registered opcode 176 node links its arguments to its own class's type variables
        // through linkArguments, when the next-to-last child of child 2 has first slot 22 to 25.
        if (tree.getOpcode(node) == 176 && tree.getChildCount(node) == 4) {
            final int slot = internOffsetSlot(tree.getDepth(), node, false);

            if (slotClasses.containsKey(slot)) {
                final int argumentList = tree.getChild(node, 3);
                final int typeNode = tree.getChild(node, 2);
                final int constructorNode = tree.getChild(typeNode, tree.getChildCount(typeNode) - 2);

                switch (tree.getFirstSlot(constructorNode)) {
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                        linkArguments(tree, tree.getSecondSlot(constructorNode), argumentList, slot, slotClasses.get(slot));
                        break;
                    default:
                        break;
                }
            }
        }

        // A call on a registered receiver links its arguments to the method's parameter types in
        // the receiver class.
        if (tree.getOpcode(node) == 1 && tree.getFirstSlot(node) == 20) {
            final int call = tree.getNext(node);
            final int receiverSlot = resolveCastSource(tree, call);
            final int receiverClass = resolveFieldIndex(tree, call, receiverSlot);
            final int argumentList = tree.getChild(call, tree.getChildCount(call) - 1);
            final int method = tree.getSecondSlot(node);

            if (slotClasses.containsKey(receiverSlot) && receiverClass != -1) {
                linkArguments(tree, method, argumentList, receiverSlot, receiverClass);
            }
        }
    }

    /**
     * Connects a registered slot to a value node. When the value is a call returning a
     * parameterized type whose trailing arguments are type variables of the receiver, each index
     * slot is copied with the receiver's index slot for that variable; otherwise the value's
     * source slot is unified whole. A parameterized static type of the value also adds a type link
     * per index slot.
     */
    private void linkValue(final BytecodeNavigator tree, final int slot, final int valueNode) {
        if (slotClasses.containsKey(slot)) {
            final int castSrc1 = resolveCastSource(tree, valueNode);
            final int field = resolveFieldSource(tree, valueNode, castSrc1);

            if (slotClasses.containsKey(castSrc1) && field != -1 && session.isParameterized(field) && isRedundantLoad(session.getRawType(field))) {
                final int ttypeCount = session.getTypeParameterCount(session.getRawType(field));
                final int[] ttypes = session.getTypeArguments(field);

                // Only the last ttypeCount type arguments are read; with 3 arguments and 2
                // parameters, positions 1 and 2 serve indices 0 and 1.
                for (int index = 0, position = ttypes.length - ttypeCount; index < ttypeCount; index++, position++) {
                    final int argument = ttypes[position];

                    if (session.isTypeVariable(argument)) {
                        final int internedTypeSlot = internIndexSlot(slot, index, false);
                        final int internedFieldSlot = internIndexSlot(castSrc1, session.getTypeVariableIndex(argument), false);

                        addCopy(internedTypeSlot, internedFieldSlot);
                    }
                }
            } else {
                unifySlots(slot, resolveSource(tree, valueNode));
            }

            if (tree.hasAnyValue(valueNode)) {
                final int type = tree.getLinkSlot(valueNode);

                if (session.isParameterized(type) && isRedundantLoad(session.getRawType(type))) {
                    final int ttypeCount = session.getTypeParameterCount(session.getRawType(type));
                    final int[] ttypes = session.getTypeArguments(type);

                    for (int index = 0, position = ttypes.length - ttypeCount; index < ttypeCount; index++, position++) {
                        final int internedTypeSlot = internIndexSlot(slot, index, false);

                        addFieldLink(internedTypeSlot, ttypes[position]);
                    }
                }
            }
        }
    }

    /**
     * Adds a type link from each index slot of a registered slot to the matching trailing type
     * argument, when the type is parameterized and its raw class passes isRedundantLoad; in
     * propagateAll these links override candidate types.
     */
    private void linkReturn(final BytecodeNavigator tree, final int type, final int slot) {
        if (slotClasses.containsKey(slot) && session.isParameterized(type)) {
            if (isRedundantLoad(session.getRawType(type))) {
                final int ttypeCount = session.getTypeParameterCount(session.getRawType(type));
                final int[] ttypes = session.getTypeArguments(type);
                int index = 0;
                int position = ttypes.length - ttypeCount;

                while (index < ttypeCount) {
                    final int internedTypeSlot = internIndexSlot(slot, index, false);

                    addFieldLink(internedTypeSlot, ttypes[position]);
                    index++;
                    position++;
                }
            }
        }
    }

    /**
     * Links each argument of a call on a registered receiver to the receiver's index slots, and
     * the type at an enclosing opcode 169 node to the slot of the method's returned type variable.
     * Nothing happens unless receiverClass is a class or a parameterized type.
     */
    private void linkArguments(final BytecodeNavigator tree, final int method, final int argumentList, final int receiverSlot, final int receiverClass) {
        if (session.isParameterized(receiverClass) || session.isClass(receiverClass)) {
            final int exprListSize = tree.getChildCount(argumentList);
            int child = 1;
            int index = 0;

            while (child < exprListSize - 1) {
                final int argument = tree.getChild(argumentList, child);

                if (tree.hasAnyValue(argument)) {
                    try {
                        final int parameterType = session.getParameterTypeIn(method, receiverClass, index);

                        // A parameter typed by a type variable: an argument that is itself a call
                        // returning a variable owned by its own registered receiver's class
                        // becomes an alias, an argument typed as Object is held for a possible
                        // cast, and any other type becomes a candidate.
                        if (session.isTypeVariable(parameterType)) {
                            final int parameterSlot = internIndexSlot(receiverSlot, session.getTypeVariableIndex(parameterType), false);
                            final int castSrc1 = resolveCastSource(tree, argument);
                            final int sourceType = resolveFieldSource(tree, argument, castSrc1);

                            if (slotClasses.containsKey(castSrc1) && sourceType != -1 && session.isTypeVariable(sourceType) && session.getTypeVariableOwner(sourceType) == session.getRawType(slotClasses.get(castSrc1))) {
                                final int sourceSlot = internIndexSlot(castSrc1, session.getTypeVariableIndex(sourceType), false);

                                addAlias(parameterSlot, sourceSlot);
                            } else {
                                final int argumentType = tree.getLinkSlot(argument);

                                if (argumentType == session.getObjectType()) {
                                    // Keyed the same way as the lookup in visitInstruction, so the
                                    // cast is inserted before this argument node.
                                    pendingCasts.insert((long) tree.getDepth() << 31 | argument, parameterSlot);
                                } else {
                                    addAssignLink(parameterSlot, argumentType);
                                }
                            }
                        } else if (session.isParameterized(parameterType) && isRedundantLoad(session.getRawType(parameterType))) {
                            // A parameter of a parameterized type with an accepted raw class: the
                            // argument's registered slot and the receiver are linked for each
                            // trailing type argument that is a type variable.
                            final int argumentSlot = resolveSource(tree, argument);

                            if (slotClasses.containsKey(argumentSlot)) {
                                final int ttypeCount = session.getTypeParameterCount(session.getRawType(parameterType));
                                final int[] ttypes = session.getTypeArguments(parameterType);
                                final int[] ttypeFlags = session.getArgumentFlags(parameterType);
                                int argumentIndex = 0;
                                int position = ttypes.length - ttypeCount;

                                while (argumentIndex < ttypeCount) {
                                    final int typeArgument = ttypes[position];

                                    if (session.isTypeVariable(typeArgument)) {
                                        final int argumentTypeSlot = internIndexSlot(argumentSlot, argumentIndex, false);
                                        final int receiverTypeSlot = internIndexSlot(receiverSlot, session.getTypeVariableIndex(typeArgument), false);

                                        // Argument flag 2 makes a one-way alias from the
                                        // argument's index slot to the receiver's; any other flag
                                        // copies the two into one group.
                                        if (ttypeFlags[position] == 2) {
                                            addAlias(argumentTypeSlot, receiverTypeSlot);
                                        } else {
                                            addCopy(argumentTypeSlot, receiverTypeSlot);
                                        }
                                    }

                                    argumentIndex++;
                                    position++;
                                }
                            }
                        }
                    } catch (final LoadException ex) {
                    }
                }

                child += 2;
                index++;
            }

            // Looks two levels above the argument list, past any opcode 168 nodes, for an opcode
            // 169 node whose type becomes a return link.
            int outer = tree.getNext(tree.getNext(argumentList));

            while (tree.getOpcode(outer) == 168) {
                outer = tree.getNext(outer);
            }

            if (tree.getOpcode(outer) == 169) {
                try {
                    if (tree.hasAnyValue(outer)) {
                        final int returnType = session.getReturnTypeIn(method, receiverClass);

                        if (session.isTypeVariable(returnType)) {
                            final int returnSlot = internIndexSlot(receiverSlot, session.getTypeVariableIndex(returnType), false);

                            addReturnLink(returnSlot, tree.getLinkSlot(outer));
                        }
                    }
                } catch (final LoadException ex) {
                }
            }
        }
    }

    /**
     * Slot keyed by method and parameter position. With create false an unknown key gives -1; with
     * create true it gets the next number.
     */
    private int internFieldSlot(final int method, final int index, final boolean create) {
        if (slots.containsKey4(CTL_FIELD, 0, method, index)) {
            return slots.getKey4(CTL_FIELD, 0, method, index);
        } else if (!create) {
            return -1;
        } else {
            slots.putKey4(CTL_FIELD, 0, method, index, slots.getSize());

            return slots.getSize() - 1;
        }
    }

    /**
     * Return slot, keyed by the method with a fixed 0.
     */
    private int internTypeSlot(final int method, final boolean create) {
        if (slots.containsKey4(CTL_TYPE, 0, method, 0)) {
            return slots.getKey4(CTL_TYPE, 0, method, 0);
        } else if (!create) {
            return -1;
        } else {
            slots.putKey4(CTL_TYPE, 0, method, 0, slots.getSize());

            return slots.getSize() - 1;
        }
    }

    /**
     * Field slot, keyed by the field with a fixed 0.
     */
    private int internValueSlot(final int field, final boolean create) {
        if (slots.containsKey4(CTL_VALUE, 0, field, 0)) {
            return slots.getKey4(CTL_VALUE, 0, field, 0);
        } else if (!create) {
            return -1;
        } else {
            slots.putKey4(CTL_VALUE, 0, field, 0, slots.getSize());

            return slots.getSize() - 1;
        }
    }

    /**
     * Pair slot, keyed by file and node.
     */
    private int internPairSlot(final int fileId, final int node, final boolean create) {
        if (slots.containsKey4(CTL_PAIR, 0, fileId, node)) {
            return slots.getKey4(CTL_PAIR, 0, fileId, node);
        } else if (!create) {
            return -1;
        } else {
            slots.putKey4(CTL_PAIR, 0, fileId, node, slots.getSize());

            return slots.getSize() - 1;
        }
    }

    /**
     * Slot of an opcode 176 node, keyed by file and node.
     */
    private int internOffsetSlot(final int fileId, final int node, final boolean create) {
        if (slots.containsKey4(CTL_OFFSET, 0, fileId, node)) {
            return slots.getKey4(CTL_OFFSET, 0, fileId, node);
        } else if (!create) {
            return -1;
        } else {
            slots.putKey4(CTL_OFFSET, 0, fileId, node, slots.getSize());

            return slots.getSize() - 1;
        }
    }

    /**
     * Index slot for one type parameter position of a parent slot; a parent of -1 never has index
     * slots, because registerSlots creates them only under created slots, so the lookup gives -1.
     */
    private int internIndexSlot(final int slot, final int index, final boolean create) {
        if (slots.containsKey4(CTL_INDEX, 0, slot, index)) {
            return slots.getKey4(CTL_INDEX, 0, slot, index);
        } else if (!create) {
            return -1;
        } else {
            slots.putKey4(CTL_INDEX, 0, slot, index, slots.getSize());

            return slots.getSize() - 1;
        }
    }

    /**
     * Records the class of a slot and creates one index slot per type parameter, tagging each with
     * the file, which enrolls it in propagateAll. Registering the same slot again overwrites its
     * class and reuses its existing index slots.
     */
    private void registerSlots(final int fileId, final int slot, final int type) {
        slotClasses.put(slot, session.getTypeContext(type));

        final int ttypeCount = session.getTypeParameterCount(type);

        for (int index = 0; index < ttypeCount; index++) {
            final int internedTypeSlot = internIndexSlot(slot, index, true);

            slotFiles.put(internedTypeSlot, fileId);
        }
    }

    /**
     * Copies index slots position by position when both slots are registered and distinct, with
     * the count taken from the first slot's class; two slots of a two-parameter class add
     * (first.0, second.0) and (first.1, second.1).
     */
    private void unifySlots(final int first, final int second) {
        if (first != second && slotClasses.containsKey(first) && slotClasses.containsKey(second)) {
            final int ttypeCount = session.getTypeParameterCount(session.getRawType(slotClasses.get(first)));

            for (int index = 0; index < ttypeCount; index++) {
                final int firstSlot = internIndexSlot(first, index, false);
                final int secondSlot = internIndexSlot(second, index, false);

                addCopy(firstSlot, secondSlot);
            }
        }
    }

    private void addCopy(final int first, final int second) {
        copies.add(first, second);
    }

    /**
     * Order matters here, unlike copies: types flow only from the first slot's group to the
     * second's.
     */
    private void addAlias(final int first, final int second) {
        aliases.add(first, second);
    }

    /**
     * Keeps only reference types that are neither the null type nor an error type, replaces an
     * anonymous class by its superclass, and drops the link on a LoadException.
     */
    private void addReturnLink(final int slot, int type) {
        try {
            if (session.isReference(type) && !session.isNullType(type) && !session.isErrorType(type)) {
                if (session.isClass(type) && session.isAnonymous(type)) {
                    type = session.getSuperclass(type);
                }

                returnLinks.add(slot, type);
            }
        } catch (final LoadException ex) {
        }
    }

    /**
     * Same filtering as addReturnLink, stored as an assignment candidate.
     */
    private void addAssignLink(final int slot, int type) {
        try {
            if (session.isReference(type) && !session.isNullType(type) && !session.isErrorType(type)) {
                if (session.isClass(type) && session.isAnonymous(type)) {
                    type = session.getSuperclass(type);
                }

                assignLinks.add(slot, type);
            }
        } catch (final LoadException ex) {
        }
    }

    /**
     * Same filtering as addReturnLink, stored as a type link.
     */
    private void addFieldLink(final int slot, int type) {
        try {
            if (session.isReference(type) && !session.isNullType(type) && !session.isErrorType(type)) {
                if (session.isClass(type) && session.isAnonymous(type)) {
                    type = session.getSuperclass(type);
                }

                fieldLinks.add(slot, type);
            }
        } catch (final LoadException ex) {
        }
    }

    private void propagateAll() {
        // One counter numbers every group, so each merge below gets a number no group has used
        // yet.
        int counter = 0;
        final IntMap groups = new IntMap();

        // Every slot starts in a group of its own
        slotFiles.iterator.reset();
        while (slotFiles.iterator.hasNext()) {
            groups.put(slotFiles.iterator.next(), counter++);
        }

        // Copied slots share one group
        final IntMap mergeMap = new IntMap();

        copies.iterator.reset();
        while (copies.iterator.hasNext()) {
            final int fromSlot = copies.iterator.next();
            final int toSlot = copies.iterator.value();
            // Every slot of either group, including slots already merged into them, moves to a
            // fresh number. Example: with a, b, c in groups 0, 1, 2, copying (a, b) puts a and b
            // in 4, and then copying (b, c) puts all three in 5.
            final int fromGroup = groups.get(fromSlot);
            final int toGroup = groups.get(toSlot);

            counter++;
            mergeMap.clear();

            groups.iterator.reset();
            while (groups.iterator.hasNext()) {
                final int slot = groups.iterator.next();
                final int group = groups.iterator.value();

                if (group != fromGroup && group != toGroup) {
                    continue;
                }

                // Moves are collected first and applied after the scan, so groups is not changed
                // while it is being iterated.
                mergeMap.put(slot, counter);
            }

            mergeMap.iterator.reset();
            while (mergeMap.iterator.hasNext()) {
                groups.put(mergeMap.iterator.next(), mergeMap.iterator.value());
            }
        }

        final IntIntMultiMap candidates = new IntIntMultiMap();

        assignLinks.iterator.reset();
        while (assignLinks.iterator.hasNext()) {
            final int slot = assignLinks.iterator.next();
            final int type = assignLinks.iterator.value();

            // Every argument type becomes a candidate for its group, kept once per distinct type.
            candidates.putUnique(groups.get(slot), type);
        }

        returnLinks.iterator.reset();
        while (returnLinks.iterator.hasNext()) {
            final int slot = returnLinks.iterator.next();
            final int type = returnLinks.iterator.value();

            // Final types are held back here and only fill slots that stay unresolved at the end.
            if (!session.isFinal(type)) {
                candidates.putUnique(groups.get(slot), type);
            }
        }

        // Propagate candidate types along aliases until nothing changes
        final IntIntMultiMap added = new IntIntMultiMap();
        int size;

        // Each round copies candidates along every alias from source group to target group,
        // gathering new entries apart and adding them after the round; the loop ends on a round
        // that adds nothing, which must come since candidates only grow from a finite set of
        // types.
        do {
            added.clear();

            aliases.iterator.reset();
            while (aliases.iterator.hasNext()) {
                final int fromSlot = aliases.iterator.next();
                final int toSlot = aliases.iterator.value();
                final int fromGroup = groups.get(fromSlot);
                final int toGroup = groups.get(toSlot);

                candidates.iterator.resetTo(fromGroup);
                while (candidates.iterator.hasNext()) {
                    final int type = candidates.iterator.value();

                    if (!candidates.containsEntry(toGroup, type)) {
                        added.putUnique(toGroup, type);
                    }
                }
            }

            size = candidates.size();

            added.iterator.reset();
            while (added.iterator.hasNext()) {
                candidates.putUnique(added.iterator.nextKey(), added.iterator.value());
            }
        } while (candidates.size() != size);

        // Merge into a single candidate
        final IntMap chosen = new IntMap();

        candidates.iterator.reset();
        while (candidates.iterator.hasNext()) {
            final int group = candidates.iterator.nextKey();
            final int type = candidates.iterator.value();

            // The first candidate is taken as it is; each further one keeps whichever of the two
            // is the supertype, or their least upper bound when neither contains the other.
            // Example: candidates B and A, with B a subtype of A, choose A.
            if (!chosen.containsKey(group)) {
                chosen.put(group, type);

                continue;
            }

            final int candidate = chosen.get(group);

            // If a subtype or bound lookup throws LoadException, the group keeps its earlier
            // choice.
            try {
                if (session.isSubtypeOf(candidate, type)) {
                    chosen.put(group, type);
                    continue;
                }
                if (session.isSubtypeOf(type, candidate)) {
                    chosen.put(group, candidate);
                    continue;
                }
                chosen.put(group, session.leastUpperBound(candidate, type));
            } catch (final LoadException ex) {
            }
        }

        // Field links of a group must agree on one type
        final IntMap fieldTypes = new IntMap();

        fieldLinks.iterator.reset();
        while (fieldLinks.iterator.hasNext()) {
            final int slot = fieldLinks.iterator.next();
            final int type = fieldLinks.iterator.value();
            final int group = groups.get(slot);

            if (!fieldTypes.containsKey(group)) {
                fieldTypes.put(group, type);

                continue;
            }

            // -1 marks a group whose type links disagree.
            if (fieldTypes.get(group) != type) {
                fieldTypes.put(group, -1);
            }
        }

        fieldTypes.iterator.reset();
        while (fieldTypes.iterator.hasNext()) {
            final int type = fieldTypes.iterator.value();
            final int group = fieldTypes.iterator.next();

            // An agreed type becomes the choice when there was none or when the choice is a
            // subtype of it, and otherwise removes the choice; a disagreement also removes it.
            if (type != -1) {
                if (!chosen.containsKey(group)) {
                    chosen.put(group, type);
                    continue;
                }
                if (!session.isSubtypeOf(chosen.get(group), type)) {
                    chosen.remove(group);
                    continue;
                }
                chosen.put(group, type);
                continue;
            }

            chosen.remove(group);
        }

        // Transfer the chosen type of each group to its slots
        groups.iterator.reset();
        while (groups.iterator.hasNext()) {
            final int slot = groups.iterator.next();
            final int group = groups.iterator.value();

            // Groups without a choice leave their slots unresolved, which recordTypeArgs writes as
            // Object.
            if (chosen.containsKey(group)) {
                resolvedTypes.put(slot, chosen.get(group));
            }
        }

        returnLinks.iterator.reset();
        while (returnLinks.iterator.hasNext()) {
            final int slot = returnLinks.iterator.next();
            final int type = returnLinks.iterator.value();

            // A final type from a return link fills its own slot only when the group solution left
            // that slot empty.
            if (type != -1 && session.isFinal(type) && !resolvedTypes.containsKey(slot)) {
                resolvedTypes.put(slot, type);
            }
        }
    }
}
