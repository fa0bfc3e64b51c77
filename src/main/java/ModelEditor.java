/*
 * Runs five edits that resolve a file name to an id, look up one node in that file's paged tree
 * and, when the node qualifies, scan other trees for matching symbols to pass to removeNode. Each
 * public entry brackets its work with beginEdit and endEdit and pairs each pageTable.get with a
 * release after visiting the tree through listener. deleteBlock and mergeBlock repeat their scan
 * until a pass finds no new member, feeding each pass's finds back in as the next targets.
 * wrapBlock and replaceNodes make a single scan, and removeNodes removes schema dependents without
 * scanning. Subclasses supply cancellation, the edit bracket and the removal itself.
 */
import java.io.IOException;

public abstract class ModelEditor {
    /**
     * Gives each id's marked flag, which picks the scan mode, and fills the candidate id sets.
     */
    private final GraphClosure graph;
    private final StringTable buffer;
    private final BuildTask dictionary;
    private final ExtendedSession schema;
    private final PageCache pageTable;
    private final Listener listener;
    /**
     * Answers per-id questions about constants and used values, so an id whose tree can't match is
     * never paged in.
     */
    private final DexUsageTracker resolver;

    public ModelEditor(StringTable buffer, BuildTask dictionary, ExtendedSession schema,
            PageCache pageTable, Listener listener,
            DexUsageTracker resolver, GraphClosure graph) {
        this.graph = graph;
        this.buffer = buffer;
        this.dictionary = dictionary;
        this.schema = schema;
        this.pageTable = pageTable;
        this.listener = listener;
        this.resolver = resolver;
    }

    /**
     * Polled before each candidate id in the collect and propagate loops; true ends that loop, but
     * the caller still releases its page and calls endEdit.
     */
    public abstract boolean isCancelled();

    /**
     * Called first by every public edit entry, before the file name is resolved.
     */
    public abstract void beginEdit();

    public abstract void endEdit();

    /**
     * Nothing happens past the lookup when findNameInRange returns -1 or when the node's first
     * slot is 0. Otherwise the target from the second slot, following an alias only when schema
     * calls it valid, must be trackable and be neither the root node nor the no-element id. Its
     * members are then gathered by repeated collectNodes passes, which remove each new one.
     */
    public void deleteBlock(String fileName, int entryId, int fileId) {
        beginEdit();
        int canonicalId;
        try {
            canonicalId = dictionary.resolvePath(fileName);
        } catch (IOException e) {
            // The IOException becomes unchecked here. beginEdit has already run, so endEdit is
            // called first; no page is held yet.
            endEdit();
            throw new RuntimeException(e.toString());
        }
        // The page stays held until the release at the end, whether or not a node is found.
        BytecodeNavigator tree = pageTable.get(canonicalId);
        int nodeId = tree.findNameInRange(entryId, fileId);
        if (nodeId != -1) {
            listener.visit(tree);
            int targetId = tree.getSecondSlot(nodeId);
            if (tree.getFirstSlot(nodeId) != 0) {
                // An alias is followed only when it is both a candidate and valid; otherwise the
                // raw id is used as the target.
                if (schema.isAliasCandidate(targetId) && schema.isAliasValid(targetId)) {
                    targetId = schema.resolveAlias(targetId);
                }
                try {
                    if (schema.isTrackable(targetId) && schema.getRootNode() != targetId && schema.getNoElement() != targetId) {
                        // The mark on the target's file picks the candidates: the graph's selected
                        // ids when it is marked, all of its ids otherwise.
                        IntHashSet fileIds = this.newNodeSet(this.graph.isMarked(schema.getFileId(targetId)));
                        // seenClasses is rebuilt each pass from the current targets' resolved
                        // aliases. seenMembers grows across passes, so a member is removed and
                        // queued at most once. rangeNames holds only the ids that are new in this
                        // pass.
                        IntHashSet seenClasses = new IntHashSet();
                        IntHashSet seenMembers = new IntHashSet();
                        IntHashSet targetMembers = new IntHashSet();
                        IntHashSet rangeNames = new IntHashSet();
                        targetMembers.add(targetId);
                        // Repeat until a pass discovers no new members.
                        do {
                            // Example: target T; pass one finds M1 and M2, removes them and makes
                            // them the targets; pass two finds M1 again, skips it as seen and
                            // finds nothing new, so the loop ends.
                            rangeNames.clear();
                            seenClasses.clear();
                            targetMembers.iterator.reset();
                            while (targetMembers.iterator.hasNext()) {
                                seenClasses.add(schema.resolveAlias(targetMembers.iterator.next()));
                            }
                            this.collectNodes(tree, seenClasses, targetMembers, rangeNames, seenMembers, fileIds);
                            targetMembers.clear();
                            // Only ids first seen in this pass become the next targets, and
                            // seenMembers never shrinks, so the passes end.
                            targetMembers.addAllSet(rangeNames);
                        } while (rangeNames.size() != 0);
                    }
                } catch (LoadException ex) {}
            }
        }
        pageTable.release(canonicalId);
        endEdit();
    }

    /**
     * Same lookup, checks and repeated passes as deleteBlock, but each pass runs collectDeletions.
     * That scan removes some matches at once and queues others for the next pass without removing
     * them.
     */
    public void mergeBlock(String fileName, int entryId, int fileId) {
        beginEdit();
        int canonicalId;
        try {
            canonicalId = dictionary.resolvePath(fileName);
        } catch (IOException e) {
            endEdit();
            throw new RuntimeException(e.toString());
        }
        BytecodeNavigator tree = pageTable.get(canonicalId);
        int nodeId = tree.findNameInRange(entryId, fileId);
        if (nodeId != -1) {
            listener.visit(tree);
            int targetId = tree.getSecondSlot(nodeId);
            if (tree.getFirstSlot(nodeId) != 0) {
                if (schema.isAliasCandidate(targetId) && schema.isAliasValid(targetId)) {
                    targetId = schema.resolveAlias(targetId);
                }
                try {
                    if (schema.isTrackable(targetId) && schema.getRootNode() != targetId && schema.getNoElement() != targetId) {
                        IntHashSet fileIds = this.newNodeSet(this.graph.isMarked(schema.getFileId(targetId)));
                        IntHashSet seenClasses = new IntHashSet();
                        IntHashSet seenMembers = new IntHashSet();
                        IntHashSet targetMembers = new IntHashSet();
                        IntHashSet rangeNames = new IntHashSet();
                        targetMembers.add(targetId);
                        // Repeat until a pass discovers no new members.
                        do {
                            rangeNames.clear();
                            seenClasses.clear();
                            targetMembers.iterator.reset();
                            while (targetMembers.iterator.hasNext()) {
                                seenClasses.add(schema.resolveAlias(targetMembers.iterator.next()));
                            }
                            this.collectDeletions(tree, seenClasses, targetMembers, rangeNames, seenMembers, fileIds);
                            targetMembers.clear();
                            targetMembers.addAllSet(rangeNames);
                        } while (rangeNames.size() != 0);
                    }
                } catch (LoadException ex) {}
            }
        }
        pageTable.release(canonicalId);
        endEdit();
    }

    /**
     * Makes one scan with no repeated passes: the matched node's string ref and its target go to
     * propagateDeletion, which removes symbols found next to exact matches.
     */
    public void wrapBlock(String fileName, int entryId, int fileId) {
        beginEdit();
        int canonicalId;
        try {
            canonicalId = dictionary.resolvePath(fileName);
        } catch (IOException e) {
            endEdit();
            throw new RuntimeException(e.toString());
        }
        BytecodeNavigator tree = pageTable.get(canonicalId);
        int nodeId = tree.findNameInRange(entryId, fileId);
        if (nodeId != -1) {
            listener.visit(tree);
            int targetId = tree.getSecondSlot(nodeId);
            int stringRef = tree.getStringRef(nodeId);
            if (tree.getFirstSlot(nodeId) != 0) {
                if (schema.isAliasCandidate(targetId) && schema.isAliasValid(targetId)) {
                    targetId = schema.resolveAlias(targetId);
                }
                try {
                    if (schema.isTrackable(targetId) && schema.getRootNode() != targetId && schema.getNoElement() != targetId) {
                        IntHashSet fileIds = this.newNodeSet(this.graph.isMarked(schema.getFileId(targetId)));
                        this.propagateDeletion(tree, stringRef, targetId, fileIds);
                    }
                } catch (LoadException ex) {}
            }
        }
        pageTable.release(canonicalId);
        endEdit();
    }

    /**
     * Needs no trackability check and no graph scan. When the raw target, which is not resolved
     * through its alias, is an alias candidate, each dependent schema lists for it is removed.
     */
    public void removeNodes(String fileName, int entryId, int fileId) {
        beginEdit();
        int canonicalId;
        try {
            canonicalId = dictionary.resolvePath(fileName);
        } catch (IOException e) {
            endEdit();
            throw new RuntimeException(e.toString());
        }
        BytecodeNavigator tree = pageTable.get(canonicalId);
        int nodeId = tree.findNameInRange(entryId, fileId);
        if (nodeId != -1) {
            listener.visit(tree);
            int targetId = tree.getSecondSlot(nodeId);
            tree.getStringRef(nodeId);
            if (tree.getFirstSlot(nodeId) != 0) {
                if (schema.isAliasCandidate(targetId)) {
                    IntHashSet dependents = schema.getDependents(targetId);
                    dependents.iterator.reset();
                    while (dependents.iterator.hasNext()) {
                        int nodeId1 = dependents.iterator.next();
                        // The target is skipped, so only its dependents are removed.
                        if (nodeId1 != targetId) {
                            this.removeNode(nodeId1);
                        }
                    }
                }
            }
        }
        pageTable.release(canonicalId);
        endEdit();
    }

    /**
     * Makes one scan, run only when the raw target is an alias candidate; neither trackability nor
     * an alias resolution is checked before propagateRemoval.
     */
    public void replaceNodes(String fileName, int entryId, int fileId) {
        beginEdit();
        int canonicalId;
        try {
            canonicalId = dictionary.resolvePath(fileName);
        } catch (IOException e) {
            endEdit();
            throw new RuntimeException(e.toString());
        }
        BytecodeNavigator tree = pageTable.get(canonicalId);
        int nodeId = tree.findNameInRange(entryId, fileId);
        if (nodeId != -1) {
            listener.visit(tree);
            int targetId = tree.getSecondSlot(nodeId);
            int stringRef = tree.getStringRef(nodeId);
            if (tree.getFirstSlot(nodeId) != 0) {
                if (schema.isAliasCandidate(targetId)) {
                    IntHashSet fileIds = this.newNodeSet(this.graph.isMarked(schema.getFileId(targetId)));
                    this.propagateRemoval(tree, stringRef, targetId, fileIds);
                }
            }
        }
        pageTable.release(canonicalId);
        endEdit();
    }

    /**
     * Receives each id chosen for removal. scanNode checks seenMembers before calling it, but
     * scanDelete, scanDeleteAt and scanRemoveAt don't.
     */
    public abstract void removeNode(int nodeId);

    /**
     * Returns a new set on each call, filled from the graph: the selected ids when the flag is
     * true, all ids otherwise.
     */
    private IntHashSet newNodeSet(boolean ignoreReachableBodies) {
        if (ignoreReachableBodies) {
            IntHashSet set = new IntHashSet();
            this.graph.collectSelected(set);
            return set;
        } else {
            IntHashSet set = new IntHashSet();
            this.graph.collectAll(set);
            return set;
        }
    }

    /**
     * Visits the candidate ids until they run out or the edit is cancelled. A marked id is paged
     * in only if resolver.matchesAnyConstant finds a seen class, and is scanned in marked mode. An
     * unmarked id needs resolver.containsAnyValue to pass and is scanned in restricted mode.
     */
    private void collectNodes(BytecodeNavigator tree, IntHashSet seenClasses, IntHashSet targetMembers,
            IntHashSet rangeNames, IntHashSet seenMembers, IntHashSet fileIds) {
        // fileIds is reused on every pass of the caller's loop, and its iterator belongs to the
        // set, so without this reset later passes would visit no ids.
        fileIds.iterator.reset();
        while (fileIds.iterator.hasNext() && !isCancelled()) {
            int classId = fileIds.iterator.next();
            if (this.graph.isMarked(classId)) {
                if (this.resolver.matchesAnyConstant(classId, seenClasses)) {
                    BytecodeNavigator classTree = pageTable.get(classId);
                    listener.visit(classTree);
                    this.scanNode(classTree, classTree.getRoot(), seenClasses, targetMembers, rangeNames, seenMembers, true);
                    pageTable.release(classId);
                }
            } else if (this.resolver.containsAnyValue(classId, seenClasses)) {
                BytecodeNavigator classTree = pageTable.get(classId);
                listener.visit(classTree);
                this.scanNode(classTree, classTree.getRoot(), seenClasses, targetMembers, rangeNames, seenMembers, false);
                pageTable.release(classId);
            }
        }
    }

    /**
     * Filters candidates exactly as collectNodes does, but passes the matching trees to
     * scanDelete.
     */
    private void collectDeletions(BytecodeNavigator tree, IntHashSet seenClasses, IntHashSet targetMembers,
            IntHashSet rangeNames, IntHashSet seenMembers, IntHashSet fileIds) {
        fileIds.iterator.reset();
        while (fileIds.iterator.hasNext() && !isCancelled()) {
            int classId = fileIds.iterator.next();
            if (this.graph.isMarked(classId)) {
                if (this.resolver.matchesAnyConstant(classId, seenClasses)) {
                    BytecodeNavigator classTree = pageTable.get(classId);
                    listener.visit(classTree);
                    this.scanDelete(classTree, classTree.getRoot(), seenClasses, targetMembers, rangeNames, seenMembers, true);
                    pageTable.release(classId);
                }
            } else if (this.resolver.containsAnyValue(classId, seenClasses)) {
                BytecodeNavigator classTree = pageTable.get(classId);
                listener.visit(classTree);
                this.scanDelete(classTree, classTree.getRoot(), seenClasses, targetMembers, rangeNames, seenMembers, false);
                pageTable.release(classId);
            }
        }
    }

    /**
     * Like collectNodes, but keyed on a single string ref. Marked ids must pass
     * resolver.isConstantValue and unmarked ids resolver.usedValueMatches; matching trees go to
     * scanDeleteAt together with targetId.
     */
    private void propagateDeletion(BytecodeNavigator tree, int stringRef, int targetId, IntHashSet fileIds) {
        fileIds.iterator.reset();
        while (fileIds.iterator.hasNext() && !isCancelled()) {
            int nodeId = fileIds.iterator.next();
            if (this.graph.isMarked(nodeId)) {
                if (this.resolver.isConstantValue(nodeId, stringRef)) {
                    BytecodeNavigator nodeTree = pageTable.get(nodeId);
                    listener.visit(nodeTree);
                    this.scanDeleteAt(nodeTree, nodeTree.getRoot(), stringRef, targetId, true);
                    pageTable.release(nodeId);
                }
            } else if (this.resolver.usedValueMatches(nodeId, stringRef)) {
                BytecodeNavigator nodeTree = pageTable.get(nodeId);
                listener.visit(nodeTree);
                this.scanDeleteAt(nodeTree, nodeTree.getRoot(), stringRef, targetId, false);
                pageTable.release(nodeId);
            }
        }
    }

    /**
     * Differs from propagateDeletion only in using resolver.isReachableValue for marked ids and
     * scanRemoveAt for the walk.
     */
    private void propagateRemoval(BytecodeNavigator tree, int stringRef, int targetId, IntHashSet fileIds) {
        fileIds.iterator.reset();
        while (fileIds.iterator.hasNext() && !isCancelled()) {
            int nodeId = fileIds.iterator.next();
            if (this.graph.isMarked(nodeId)) {
                if (this.resolver.isReachableValue(nodeId, stringRef)) {
                    BytecodeNavigator nodeTree = pageTable.get(nodeId);
                    listener.visit(nodeTree);
                    this.scanRemoveAt(nodeTree, nodeTree.getRoot(), stringRef, targetId, true);
                    pageTable.release(nodeId);
                }
            } else if (this.resolver.usedValueMatches(nodeId, stringRef)) {
                BytecodeNavigator nodeTree = pageTable.get(nodeId);
                listener.visit(nodeTree);
                this.scanRemoveAt(nodeTree, nodeTree.getRoot(), stringRef, targetId, false);
                pageTable.release(nodeId);
            }
        }
    }

    /**
     * Post-order walk: children are scanned before the node is tested, so matches deep in the tree
     * are handled before those of their ancestors. In marked mode every node is descended. In
     * restricted mode the first opcode group is descended only when its first child is empty, and
     * the second group is not descended at all.
     */
    private void scanNode(BytecodeNavigator tree, int nodeId, IntHashSet seenClasses, IntHashSet targetMembers,
            IntHashSet rangeNames, IntHashSet seenMembers, boolean ignoreReachableBodies) {
        // Some subtrees are only scanned in the marked mode.
        switch (tree.getOpcode(nodeId)) {
            case 0x78:
            case 0x79:
            case 0xdc:
            case 0xdd:
            case 0xe3:
            case 0xe4:
                if (ignoreReachableBodies) {
                    break;
                }
                if (tree.isEmptyNode(tree.getChild(nodeId, 0))) {
                    break;
                }
                return;
            case 0x7b:
            case 0x7c:
            case 0x7e:
            case 0x85:
            case 0xc3:
                if (ignoreReachableBodies) {
                    break;
                } else {
                    return;
                }
        }

        int childCount = tree.getChildCount(nodeId);
        for (int i = 0; i < childCount; i++) {
            this.scanNode(tree, tree.getChild(nodeId, i), seenClasses, targetMembers, rangeNames, seenMembers, ignoreReachableBodies);
        }

        int opcode = tree.getOpcode(nodeId);
		// A match needs opcode 1 and a string ref that is one of the seen classes.
		if (opcode == 1
				&& seenClasses.contains(tree.getStringRef(nodeId))) {
			int targetId = -1;
			// Only the listed first-slot kinds give a target: the first group uses the second slot
			// as it is, the second resolves it through schema.resolveAlias, and any other kind
			// leaves -1.
			switch (tree.getFirstSlot(nodeId)) {
				case 0x7:
				case 0x8:
				case 0x9:
				case 0xa:
				case 0x11:
					targetId = tree.getSecondSlot(nodeId);
					break;
				case 0x15:
				case 0x16:
				case 0x17:
				case 0x18:
				case 0x19:
					targetId = schema.resolveAlias(tree.getSecondSlot(nodeId));
					break;
			}

			if (targetMembers.contains(targetId)) {
				// pos1 is two nodes after the match, and its opcode decides where the symbol
				// operand is found.
				int pos1 = tree.getNext(tree.getNext(nodeId)), pos2;
				switch (tree.getOpcode(pos1)) {
					case 0xb1:
						// The match must be the second-to-last child of the node after it; for
						// example, with 4 children that is index 4-1-1 = 2.
						if (tree.getChild(
								tree.getNext(nodeId),
								(tree.getChildCount(tree.getNext(nodeId)) - 1) - 1) == nodeId) {
							try {
								// The operand is resolved at the tree's depth. A new member is
								// removed, queued as a next target and marked seen, so repeats are
								// skipped.
								targetId = schema.resolveSymbol(tree.getDepth(), tree.getOperand(pos1));
								if (!seenMembers.contains(targetId)) {
									this.removeNode(targetId);
									rangeNames.add(targetId);
									seenMembers.add(targetId);
								}
							} catch (LoadException ex) {
							}
						}
						break;
					case 0xc0:
					case 0xc1:
						if (tree.getChild(
								tree.getNext(nodeId),
								(tree.getChildCount(tree.getNext(nodeId)) - 1) - 1) == nodeId) {
							// For these opcodes the operand is on the node after pos1, three nodes
							// after the match.
							pos2 = tree.getNext(pos1);
							try {
								targetId = schema.resolveSymbol(tree.getDepth(), tree.getOperand(pos2));
								if (!seenMembers.contains(targetId)) {
									this.removeNode(targetId);
									rangeNames.add(targetId);
									seenMembers.add(targetId);
								}
							} catch (LoadException ex1) {
							}
						}
						break;
				}
			}
		}
	}

    /**
     * Same post-order walk as scanNode, but opcodes 0x7b, 0x7c and 0x7e fall in the first group,
     * so in restricted mode they are descended when their first child is empty. Only direct
     * first-slot kinds are matched, and the second slot is checked against the targets without
     * alias resolution.
     */
    private void scanDelete(BytecodeNavigator tree, int nodeId, IntHashSet seenClasses, IntHashSet targetMembers,
            IntHashSet rangeNames, IntHashSet seenMembers, boolean ignoreReachableBodies) {

        // Some subtrees are only scanned in the marked mode.
        switch (tree.getOpcode(nodeId)) {
            case 0x78:
            case 0x79:
            case 0x7b:
            case 0x7c:
            case 0x7e:
            case 0xdc:
            case 0xdd:
            case 0xe3:
            case 0xe4:
                if (ignoreReachableBodies) {
                    break;
                }
                if (tree.isEmptyNode(tree.getChild(nodeId, 0))) {
                    break;
                }
                return;
            case 0x85:
            case 0xc3:
                if (ignoreReachableBodies) {
                    break;
                } else {
                    return;
                }
        }
        int childCount = tree.getChildCount(nodeId);
        for (int i = 0; i < childCount; i++) {
            this.scanDelete(tree, tree.getChild(nodeId, i), seenClasses, targetMembers, rangeNames, seenMembers, ignoreReachableBodies);
        }
		int opcode = tree.getOpcode(nodeId);

		if (opcode == 1
				&& seenClasses.contains(tree.getStringRef(nodeId))) {

			switch (tree.getFirstSlot(nodeId)) {
				case 0x07:
				case 0x08:
				case 0x09:
				case 0x0a:
				case 0x11:
					if (targetMembers.contains(tree.getSecondSlot(nodeId))) {
						int pos1 = tree.getNext(tree.getNext(nodeId)), pos2;
						switch (tree.getOpcode(pos1)) {
							// Removes the resolved symbol at once, without queuing it or checking
							// seenMembers. Besides the second-to-last-child test, the node after
							// the match must be child 2 of the node after that.
							case 0x7c:
								if (tree.getChild(
										tree.getNext(nodeId),
										(tree.getChildCount(tree.getNext(nodeId)) - 1) - 1) == nodeId) {
									if (tree.getChild(tree.getNext(tree.getNext(nodeId)), 2) == tree.getNext(nodeId)) {
										try {
											this.removeNode(schema.resolveSymbol(tree.getDepth(), tree.getOperand(pos1)));
										} catch (LoadException ex) {
										}
									}
								}
								break;
							// These opcodes queue the resolved id for the next pass without
							// removing it; seenMembers keeps it from being queued twice.
							case 0xc0:
							case 0xc1:
								if (tree.getChild(
										tree.getNext(nodeId),
										(tree.getChildCount(tree.getNext(nodeId)) - 1) - 1) == nodeId) {
									pos2 = tree.getNext(pos1);
									try {
										int id = schema.resolveSymbol(tree.getDepth(), tree.getOperand(pos2));
										if (!seenMembers.contains(id)) {
											rangeNames.add(id);
											seenMembers.add(id);
										}
									} catch (LoadException ex1) {
									}
								}
								break;
						}

					}
					break;

			}
		}
	}

    /**
     * Same walk and pruning as scanDelete, but a match must have opcode 1, a string ref equal to
     * stringRef and a second slot equal to targetId; nothing is queued, so there is one pass.
     */
    private void scanDeleteAt(BytecodeNavigator tree, int nodeId, int stringRef, int targetId, boolean ignoreReachableBodies) {

        // Some subtrees are only scanned in the marked mode.
        switch (tree.getOpcode(nodeId)) {
            case 0x78:
            case 0x79:
            case 0x7b:
            case 0x7c:
            case 0x7e:
            case 0xdc:
            case 0xdd:
            case 0xe3:
            case 0xe4:
                if (ignoreReachableBodies) {
                    break;
                }
                if (tree.isEmptyNode(tree.getChild(nodeId, 0))) {
                    break;
                }
                return;
            case 0x85:
            case 0xc3:
                if (ignoreReachableBodies) {
                    break;
                } else {
                    return;
                }
        }
        int childCount = tree.getChildCount(nodeId);
        for (int i = 0; i < childCount; i++) {
            this.scanDeleteAt(tree, tree.getChild(nodeId, i), stringRef, targetId, ignoreReachableBodies);
        }
        if (tree.getOpcode(nodeId) == 1
                && stringRef == tree.getStringRef(nodeId)) {
            switch (tree.getFirstSlot(nodeId)) {
                case 0x07:
                case 0x08:
                case 0x09:
                case 0x0a:
                case 0x11:
                    if (targetId == tree.getSecondSlot(nodeId)) {
                        int pos1 = tree.getNext(tree.getNext(nodeId));
                        switch (tree.getOpcode(pos1)) {
                            case 0xbf:
								if (tree.getChild(
                                        tree.getNext(nodeId),
                                        (tree.getChildCount(tree.getNext(nodeId)) - 1) - 1) == nodeId) {
                                    try {
                                        // The operand is taken two nodes past pos1, which is four
                                        // nodes after the match, and the resolved id is removed at
                                        // once.
                                        pos1 = tree.getNext(tree.getNext(pos1));
										int id = schema.resolveSymbol(tree.getDepth(), tree.getOperand(pos1));
                                        this.removeNode(id);
                                    } catch (LoadException ex) {
                                    }
                                }
                                break;
                        }

                    }
                    break;
            }
        }
    }

    /**
     * constant1 is compared with each node's string ref and constant2 is the target id passed in
     * by propagateRemoval.
     */
    private void scanRemoveAt(BytecodeNavigator tree, int nodeId, int constant1, int constant2, boolean ignoreReachableBodies) {

        // Some subtrees are only scanned in the marked mode.
        switch (tree.getOpcode(nodeId)) {
            case 0x78:
            case 0x79:
            case 0x7b:
            case 0x7c:
            case 0x7e:
            case 0xdc:
            case 0xdd:
            case 0xe3:
            case 0xe4:
                if (ignoreReachableBodies) {
                    break;
                }
                if (tree.isEmptyNode(tree.getChild(nodeId, 0))) {
                    break;
                }
                return;
            case 0x85:
            case 0xc3:
                if (ignoreReachableBodies) {
                    break;
                } else {
                    return;
                }
        }
        int childCount = tree.getChildCount(nodeId);
        for (int i = 0; i < childCount; i++) {
            this.scanRemoveAt(tree, tree.getChild(nodeId, i), constant1, constant2, ignoreReachableBodies);
        }
        if (tree.getOpcode(nodeId) == 1
                && constant1 == tree.getStringRef(nodeId)) {
            switch (tree.getFirstSlot(nodeId)) {
                // Only first-slot kind 0x13 counts: a node whose second slot differs from the
                // target but whose dependents include the target has its second slot removed.
                case 0x13:
                    if (tree.getSecondSlot(nodeId) != constant2) {
                        if (schema.getDependents(tree.getSecondSlot(nodeId)).contains(constant2)) {
                            this.removeNode(tree.getSecondSlot(nodeId));
                        }
                    }
                    break;
            }
        }
    }
}
