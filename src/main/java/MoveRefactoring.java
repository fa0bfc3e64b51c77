/*
 * Plans a move of directories, plain files and Java compilation units into a target package,
 * reporting text edits, file moves and problems through the abstract callbacks a subclass
 * supplies. moveFiles sorts the input paths into three id sets and gathers resolved types from the
 * units that move and from the units left in the old package. It then stops on a name clash in the
 * target, or else walks each unit the work queue yields, letting checkVisibility record access
 * problems and checkNodeReferences emit rewrites of names, imports and package statements. The
 * messages table is an instance field that moveFiles recreates on each call, so one instance
 * should run one move at a time.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public abstract class MoveRefactoring
{
    /**
     * Turns resource ids into the paths that packageRegistry takes, and expands a package's
     * members into resource ids.
     */
    private final GraphClosure resourceMap;
    /**
     * Turns name ids into display text, used only for the clash message.
     */
    private final StringTable formatter;
    /**
     * Resource tree: resolves input paths, answers child, parent, hidden and read-only queries,
     * and gives the path of every file that gets an edit or a move.
     */
    private final BuildTask resourceTable;
    /**
     * Symbol lookups: package of a path, qualified names, symbol resolution, owners, declaring
     * files, access flags and source positions.
     */
    private final ExtendedSession packageRegistry;
    /**
     * Hands out a navigator for a file id; each get in this class is paired with a release of the
     * same id once that unit has been processed.
     */
    private final PageCache nodeTable;
    /**
     * Visited with every unit the work queue yields, before that unit is checked.
     */
    private final Listener editCollector;
    /**
     * Given dependentIds as a filter, then drained through nextConstantMatch until it returns -1.
     */
    private final DexUsageTracker workQueue;

    /**
     * Problem texts keyed by themselves, so a problem recorded twice with the same text appears
     * once; addProblem writes it and the end of moveFiles reads it.
     */
    private Hashtable messages;

    /**
     * Stores the collaborators without checking them. messages stays null until moveFiles runs, so
     * addProblem is reachable only from within a moveFiles call.
     */
    public MoveRefactoring(StringTable formatter, BuildTask resourceTable, ExtendedSession packageRegistry, PageCache nodeTable, Listener editCollector, DexUsageTracker workQueue, GraphClosure resourceMap)
    {
        this.resourceMap = resourceMap;
        this.formatter = formatter;
        this.resourceTable = resourceTable;
        this.packageRegistry = packageRegistry;
        this.nodeTable = nodeTable;
        this.editCollector = editCollector;
        this.workQueue = workQueue;
    }

    /**
     * Called either with the clash message, right before moveFiles returns without any edit or
     * move, or at the end with every recorded problem, each followed by a newline.
     */
    public abstract void reportError(String message);

    /**
     * Called only when moveFiles ran to the end and recorded no problem; it is never called after
     * reportError in the same run.
     */
    public abstract void finish();

    /**
     * Called before any other callback in a moveFiles run.
     */
    public abstract void begin();

    /**
     * Polled once per queued unit; when it returns true the scan stops, but the moves and the
     * final report still follow.
     */
    public abstract boolean isCancelled();

    /**
     * Replaces the text from (l1, c1) to (l2, c2) in file. This class passes equal start and end
     * for pure insertions and an empty text for deletions.
     */
    public abstract void addEdit(String file, int l1, int c1, int l2, int c2, String text);

    /**
     * newPath is always the packageName string passed to moveFiles, not a resolved path.
     */
    public abstract void addMove(String oldPath, String newPath);

    /**
     * Runs a whole move: classify inputs, collect types, check for clashes, scan and edit the
     * queued units, add moves, then report. Failures of path resolution surface as
     * RuntimeException carrying only the cause's text.
     */
    public void moveFiles(String[] fileNames, String packageName)
    {
        begin();

        // A fresh table per run, so problems never carry over from an earlier call.
        messages = new Hashtable();

        // Both stay -1 unless some entry exists or is a Java node; otherwise they hold the parent
        // and its package from the last such entry, so with inputs from different parents only the
        // last parent counts as the old package.
        int fileId = -1;
        int packageId = -1;

        int targetId;
        int targetPackageId;
        // Entries that neither exist, nor are Java nodes, nor are hidden; they are only moved.
        IntHashSet fileIds = new IntHashSet();
        // Entries for which exists() is true; these clash-check, add their package to
        // dependentPackages and are moved first.
        IntHashSet packageIds = new IntHashSet();
        // Moved Java units; they get a new package statement and are checked for visibility
        // against the units that stay.
        IntHashSet javaIds = new IntHashSet();
        // The work queue filter: parent name ids, names of moved entries and the name indexes of
        // all collected types.
        IntHashSet dependentIds = new IntHashSet();
        // Packages of the existing entries, passed to checkNodeReferences as movedPackages.
        IntHashSet dependentPackages = new IntHashSet();
        // Resolved top-level types of the moved units, passed on as movedTypes.
        IntHashSet typeIds = new IntHashSet();
        // Resolved top-level types of the units that stay, passed on as remainingTypes.
        IntHashSet packageDecls = new IntHashSet();
        IntHashSet typesToImport = new IntHashSet();
        IntHashSet typesToImport_packageImportNeeded = new IntHashSet();
        // Java children of the old parent, and of the resolved members of the old package, that
        // are not being moved.
        IntHashSet importedByAll = new IntHashSet();

        try
        {
            // exists() is tested before isJavaNode(), so an entry for which both hold is treated
            // as an existing entry, not a Java unit. Hidden entries that match neither test are
            // dropped without notice.
            for (int i = 0; i < fileNames.length; i++)
            {
                int id = resourceTable.resolvePath(fileNames[i]);

                if (resourceTable.exists(id))
                {
                    fileId = resourceTable.getParent(id);
                    packageId = packageRegistry.getPackageOf(resourceMap.pathTo(fileId));

                    // The parent's name id joins the filter, and so does the entry's own name id
                    // for existing entries below.
                    dependentIds.add(resourceTable.getNameId(fileId));

                    packageIds.add(id);
                    dependentIds.add(resourceTable.getNameId(id));
                    dependentPackages.add(packageRegistry.getPackageOf(resourceMap.pathTo(id)));
                }
                else
                if (resourceTable.isJavaNode(id))
                {
                    fileId = resourceTable.getParent(id);
                    packageId = packageRegistry.getPackageOf(resourceMap.pathTo(fileId));

                    dependentIds.add(resourceTable.getNameId(fileId));

                    javaIds.add(id);
                }
                else if (!resourceTable.isHidden(id))
                {
                    fileIds.add(id);
                }
            }
        }
        catch (LoadException e)
        {
            throw new RuntimeException(e.toString());
        }
        catch (IOException e)
        {
            throw new RuntimeException(e.toString());
        }

        try
        {
            // The target is resolved once; its id is the parent used for the clash checks and its
            // package id is what every rewrite and import points at.
            targetId = resourceTable.resolvePath(packageName);

            targetPackageId = packageRegistry.getPackageOf(resourceMap.pathTo(targetId));
        }
        catch (LoadException e)
        {
            throw new RuntimeException(e.toString());
        }
        catch (IOException e)
        {
            throw new RuntimeException(e.toString());
        }

        // Type collection and the search for staying units run only when at least one Java unit
        // moves, so importedByAll, typeIds and packageDecls stay empty otherwise.
        if (!javaIds.isEmpty())
        {
            // Collect the compilation units that stay behind in the old package.
            IntHashSet oldParentIds = new IntHashSet();
            oldParentIds.add(fileId);

            // Without a known old package only the parent's own children are searched.
            if (packageId != -1)
            {
                oldParentIds.addAll(resourceMap.resolveAll(packageRegistry.getPackageMembers(packageId)));
            }

            // The iterator belongs to the set itself, so each loop must init it first and two
            // loops over one set cannot be nested.
            oldParentIds.iterator.init();

            while (oldParentIds.iterator.hasMoreElements())
            {
                int child = oldParentIds.iterator.nextKey();

                // Only direct children are searched, and a child counts as staying only if it is a
                // Java node not in javaIds.
                int count = resourceTable.getChildCount(child);
                for (int i = 0; i < count; i++)
                {
                    int childi = resourceTable.getChild(child, i);
                    if (resourceTable.isJavaNode(childi))
                    if (!javaIds.contains(childi))
                    {
                        importedByAll.add(childi);
                    }
                }
            }

            // For each moved unit, collectTypeNames puts its resolved top-level types into typeIds
            // and their name indexes into the queue filter, and the navigator is released before
            // the next unit is fetched.
            for (javaIds.iterator.init(); javaIds.iterator.hasMoreElements();)
            {
                int parent = javaIds.iterator.nextKey();

                BytecodeNavigator compilationUnit = nodeTable.get(parent);
                int cu = compilationUnit.getRoot();
                collectTypeNamesIn(compilationUnit, cu, typesToImport);
                collectTypeNames(compilationUnit, typeIds, dependentIds);
                nodeTable.release(parent);
            }

            // Same collection for the staying units, with their types going into packageDecls so
            // rewrites can tell whether a moved unit still uses them.
            for (importedByAll.iterator.init(); importedByAll.iterator.hasMoreElements();)
            {
                int parent = importedByAll.iterator.nextKey();

                BytecodeNavigator compilationUnit = nodeTable.get(parent);
                int cu = compilationUnit.getRoot();
                collectTypeNamesIn(compilationUnit, cu, typesToImport_packageImportNeeded);
                collectTypeNames(compilationUnit, packageDecls, dependentIds);
                nodeTable.release(parent);
            }

            typesToImport.addAllSet(dependentIds);
            typesToImport_packageImportNeeded.addAllSet(dependentIds);
        }

        // Before anything is edited, a visible child of the target with the same name as a moved
        // directory stops the run. An IOException from these lookups is ignored, which treats the
        // entry as not clashing.
        for (packageIds.iterator.init(); packageIds.iterator.hasMoreElements();)
        {
            int parent = packageIds.iterator.nextKey();

            try
            {
                if (resourceTable.hasChild(targetId, resourceTable.getNameId(parent)))
                {
                    if (!resourceTable.isHidden(resourceTable.getChildId(targetId, resourceTable.getNameId(parent))))
                    {
                        reportError("There already is a source file or directory called " + formatter.getString(resourceTable.getNameId(parent)));
                        return;
                    }
                }
            }
            catch (IOException exception)
            {
            }
        }

        // Same clash check for the moved Java units; fileIds entries are not checked. Since only
        // reportError is called before returning, neither finish nor any addEdit or addMove
        // happens in a stopped run.
        for (javaIds.iterator.init(); javaIds.iterator.hasMoreElements();)
        {
            int parent = javaIds.iterator.nextKey();

            try
            {
                if (resourceTable.hasChild(targetId, resourceTable.getNameId(parent)))
                {
                    if (!resourceTable.isHidden(resourceTable.getChildId(targetId, resourceTable.getNameId(parent))))
                    {
                        reportError("There already is a source file or directory called " + formatter.getString(resourceTable.getNameId(parent)));
                        return;
                    }
                }
            }
            catch (IOException exception)
            {
            }
        }

        // Only the files the work queue yields under this filter are scanned and edited. The match
        // returns -1 when there are none left.
        workQueue.setFilter(dependentIds);

        // nextConstantMatch is called before isCancelled, so on cancellation one more match is
        // taken from the queue and left unprocessed.
        while ((fileId = workQueue.nextConstantMatch()) != -1 && !isCancelled())
        {
            BytecodeNavigator compilationUnit = nodeTable.get(fileId);
            int node = compilationUnit.getRoot();
            // A staying unit is checked for access to members declared in the moved files, and a
            // moved unit for access to members declared in the staying files, since each group
            // ends up in a different package from the other.
            if (importedByAll.contains(fileId))
            {
                editCollector.visit(compilationUnit);

                checkVisibility(compilationUnit, node, javaIds);
            }
            else if (javaIds.contains(fileId))
            {
                editCollector.visit(compilationUnit);

                checkVisibility(compilationUnit, node, importedByAll);
            }
            else
            {
                editCollector.visit(compilationUnit);

            }
            // Every queued unit, whatever its group, then has its references, imports and package
            // statement rewritten against the old and new package ids.
            checkNodeReferences(compilationUnit, node, dependentPackages, typeIds, packageDecls, javaIds, importedByAll, packageId, targetPackageId);

            nodeTable.release(fileId);
        }

        // Moves are reported only after all edits: existing entries first, then Java units, then
        // plain files.
        for (packageIds.iterator.init(); packageIds.iterator.hasMoreElements();)
        {
            int parent = packageIds.iterator.nextKey();
            addMove(resourceTable.getPath(parent), packageName);
        }

        for (javaIds.iterator.init(); javaIds.iterator.hasMoreElements();)
        {
            int parent = javaIds.iterator.nextKey();
            addMove(resourceTable.getPath(parent), packageName);
        }

        for (fileIds.iterator.init(); fileIds.iterator.hasMoreElements();)
        {
            int parent = fileIds.iterator.nextKey();
            addMove(resourceTable.getPath(parent), packageName);
        }

        // Hashtable gives no defined order, so problem lines may come out in any order; two
        // problems a and b give either "a\nb\n" or "b\na\n".
        if (!messages.isEmpty())
        {
            String detail = "";

            for (Enumeration e = messages.elements(); e.hasMoreElements();)
            {
                detail += (String)e.nextElement()+"\n";
            }

            reportError(detail);
        }
        else
        {
            finish();
        }
    }

    /**
     * Recursive rewrite of one unit. Opcode 1 nodes are matched on their slots and never descended
     * into; nodes with opcodes 226 and 224 get import and package handling; every other node just
     * passes the walk to its children, last child first. getDepth() gives the id the code compares
     * with javaIds and importedByAll and uses as the file for every edit.
     */
    private void checkNodeReferences(BytecodeNavigator compilationUnit, int phrase, IntHashSet movedPackages, IntHashSet movedTypes, IntHashSet remainingTypes, IntHashSet javaIds, IntHashSet importedByAll, int oldPackageId, int newPackageId)
    {
        if (compilationUnit.getOpcode(phrase)==1)
        {
            // References to a moved package.
            if (compilationUnit.getFirstSlot(phrase)==6 && movedPackages.contains(compilationUnit.getSecondSlot(phrase)))
            {
                // The qualified name is replaced by one under the new package; see
                // reportQualifiedName for the span used.
                reportQualifiedName(compilationUnit, phrase, newPackageId);
            }
            // References to a moved type.
            else if ((compilationUnit.getFirstSlot(phrase)==8 || compilationUnit.getFirstSlot(phrase)==17) && movedTypes.contains(compilationUnit.getSecondSlot(phrase)))
            {
                reportNamedReference(compilationUnit, phrase, newPackageId);
            }
            // References to a method or constructor of a moved type.
            else if ((compilationUnit.getFirstSlot(phrase)==22 || compilationUnit.getFirstSlot(phrase)==25) && movedTypes.contains(packageRegistry.getMethodOwner(compilationUnit.getSecondSlot(phrase))))
            {
                reportNamedReference(compilationUnit, phrase, newPackageId);
            }
        }
        else if (compilationUnit.getOpcode(phrase)==226)
        {
            // The name of a node with opcode 226 is its fourth child from the end, the same
            // position hasImportOf and hasPackageImport read.
            int typeName = compilationUnit.getChild(phrase, compilationUnit.getChildCount(phrase)-4);
            // Import of the old package.
            if (compilationUnit.getFirstSlot(typeName)==6 && compilationUnit.getSecondSlot(typeName)==oldPackageId)
            {
                // A file that neither moves nor stays in the old package.
                if (!javaIds.isEmpty() && !javaIds.contains(compilationUnit.getDepth()) && !importedByAll.contains(compilationUnit.getDepth()))
                {
                    // Inserts the new import right after this node, as a zero-width edit, only
                    // when the unit does not already import or declare the new package and has a
                    // slot 10 or 24 reference into movedTypes. For a new package named "a.b" the
                    // text is a newline and "import a.b.*;".
                    if (!hasImportOf(compilationUnit, newPackageId) && extendsMovedType(compilationUnit, compilationUnit.getRoot(), movedTypes) && !resourceTable.isReadOnly(compilationUnit.getDepth()))
                    {
                        addEdit(resourceTable.getPath(compilationUnit.getDepth()), compilationUnit.getEndLine(phrase), compilationUnit.getEndColumn(phrase), compilationUnit.getEndLine(phrase), compilationUnit.getEndColumn(phrase), "\nimport "+packageRegistry.getQualifiedName(newPackageId)+".*;");
                        if (newPackageId==packageRegistry.getRootNode())
                        {
                            addProblem("Cannot import the default package.", resourceTable.getPath(compilationUnit.getDepth()), 1, 1);
                        }
                    }

                    // The old import is deleted when no unit stays behind, or when the unit has no
                    // slot 10 or 24 reference into the staying types. Example: if every unit of
                    // the old package moves, importedByAll is empty and the import goes.
                    if (importedByAll.isEmpty() || !extendsMovedType(compilationUnit, compilationUnit.getRoot(), remainingTypes))
                    {
                        if (!resourceTable.isReadOnly(compilationUnit.getDepth()))
                        addEdit(resourceTable.getPath(compilationUnit.getDepth()), compilationUnit.getStartLine(phrase), compilationUnit.getStartColumn(phrase), compilationUnit.getEndLine(phrase), compilationUnit.getEndColumn(phrase), "");
                    }
                }
            }
            // Import of the new package.
            else if (compilationUnit.getFirstSlot(typeName)==6 && compilationUnit.getSecondSlot(typeName)==newPackageId)
            {
                // A moved file no longer needs to import its own package.
                if (javaIds.contains(compilationUnit.getDepth()))
                {
                    // Deletes the whole node span by replacing it with an empty string, unless the
                    // unit is read-only.
                    if (!resourceTable.isReadOnly(compilationUnit.getDepth()))
                    addEdit(resourceTable.getPath(compilationUnit.getDepth()), compilationUnit.getStartLine(phrase), compilationUnit.getStartColumn(phrase), compilationUnit.getEndLine(phrase), compilationUnit.getEndColumn(phrase), "");
                }
            }
            else
            {
                // Any other node with opcode 226 is searched like a plain node; the two matched
                // cases above are not descended into.
                for (int i = compilationUnit.getChildCount(phrase)-1; i>=0; i--)
                {
                    checkNodeReferences(compilationUnit, compilationUnit.getChild(phrase, i), movedPackages, movedTypes, remainingTypes, javaIds, importedByAll, oldPackageId, newPackageId);
                }
            }
        }
        else if (compilationUnit.getOpcode(phrase)==224)
        {
            // A moved file gets the new package declaration.
            if (javaIds.contains(compilationUnit.getDepth()))
            {
                // A moved unit gains an import of the old package only if some unit stays there,
                // it has no such import yet and it uses a staying type through a slot 9 or 23
                // reference.
                if (!importedByAll.isEmpty())
                if (!hasPackageImport(compilationUnit, oldPackageId))
                if (usesMovedType(compilationUnit, compilationUnit.getRoot(), remainingTypes))
                if (!resourceTable.isReadOnly(compilationUnit.getDepth()))
                {
                    addEdit(resourceTable.getPath(compilationUnit.getDepth()), compilationUnit.getEndLine(phrase), compilationUnit.getEndColumn(phrase), compilationUnit.getEndLine(phrase), compilationUnit.getEndColumn(phrase), "\nimport "+packageRegistry.getQualifiedName(oldPackageId)+".*;");
                    if (oldPackageId==packageRegistry.getRootNode())
                    {
                        addProblem("Cannot import the default package.", resourceTable.getPath(compilationUnit.getDepth()), 1, 1);
                    }
                }

                // For a new package named "a.b" the replacement is "package a.b;". A node with no
                // children gets two trailing newlines, and the root package yields an empty text,
                // which deletes the node's span.
                String packageStatement = "package "+packageRegistry.getQualifiedName(newPackageId)+";";
                if (compilationUnit.getChildCount(phrase)==0)
                {
                    packageStatement += "\n\n";
                }
                if (newPackageId==packageRegistry.getRootNode())
                {
                    packageStatement = "";
                }
                if (!resourceTable.isReadOnly(compilationUnit.getDepth()))
                addEdit(resourceTable.getPath(compilationUnit.getDepth()), compilationUnit.getStartLine(phrase), compilationUnit.getStartColumn(phrase), compilationUnit.getEndLine(phrase), compilationUnit.getEndColumn(phrase), packageStatement);
            }
            // A file staying in the old package may need an import of the new one.
            else
            {
                // A unit neither moving nor staying has the children of this node searched; a
                // staying unit is not searched further here.
                if (!importedByAll.contains(compilationUnit.getDepth()))
                for (int i = compilationUnit.getChildCount(phrase)-1; i>=0; i--)
                {
                    checkNodeReferences(compilationUnit, compilationUnit.getChild(phrase, i), movedPackages, movedTypes, remainingTypes, javaIds, importedByAll, oldPackageId, newPackageId);
                }

                if (importedByAll.contains(compilationUnit.getDepth()))
                {
                    // A staying unit gets an import of the new package after this node when it
                    // uses a moved type through a slot 9 or 23 reference and has no such import
                    // yet, with the same root-package problem as above.
                    if (!hasPackageImport(compilationUnit, newPackageId) && usesMovedType(compilationUnit, compilationUnit.getRoot(), movedTypes) && !resourceTable.isReadOnly(compilationUnit.getDepth()))
                    {
                        addEdit(resourceTable.getPath(compilationUnit.getDepth()), compilationUnit.getEndLine(phrase), compilationUnit.getEndColumn(phrase), compilationUnit.getEndLine(phrase), compilationUnit.getEndColumn(phrase), "\nimport "+packageRegistry.getQualifiedName(newPackageId)+".*;");
                        if (newPackageId==packageRegistry.getRootNode())
                        {
                            addProblem("Cannot import the default package.", resourceTable.getPath(compilationUnit.getDepth()), 1, 1);
                        }
                    }
                }
            }
        }
        else
        {
            // Children are walked from last to first, so edits inside a unit are reported in
            // reverse child order.
            for (int i = compilationUnit.getChildCount(phrase)-1; i>=0; i--)
            {
                checkNodeReferences(compilationUnit, compilationUnit.getChild(phrase, i), movedPackages, movedTypes, remainingTypes, javaIds, importedByAll, oldPackageId, newPackageId);
            }
        }
    }

    /**
     * Builds the new qualified name and replaces the span from a chosen child of the node getNext
     * returns up to the end of phrase. getNext is the link isAccessibleFrom follows to reach the
     * root.
     */
    private void reportQualifiedName(BytecodeNavigator compilationUnit, int phrase, int newPackageId)
    {
        // An empty qualified name gets no dot, so "a.b" with constant "Foo" gives "a.b.Foo" but an
        // empty name gives just "Foo".
        String packageName = packageRegistry.getQualifiedName(newPackageId);

        if (packageName.length()>0)
        {
            packageName += ".";
        }

        String newTypeName = packageName+compilationUnit.getStringConstant(phrase);

        // The next node's opcode picks where the replaced span starts: child 0 for 156, 161 and
        // 180, child 2 for 213 and 214, child 1 for 224, 225 and 226. Any other opcode produces no
        // edit.
        switch (compilationUnit.getOpcode(compilationUnit.getNext(phrase)))
        {
            case 156:
            case 161:
            case 180:
                addEdit(resourceTable.getPath(compilationUnit.getDepth()),  compilationUnit.getStartLine(compilationUnit.getChild(compilationUnit.getNext(phrase), 0)), compilationUnit.getStartColumn(compilationUnit.getChild(compilationUnit.getNext(phrase), 0)), compilationUnit.getEndLine(phrase), compilationUnit.getEndColumn(phrase), newTypeName);
                break;
            case 213:
                addEdit(resourceTable.getPath(compilationUnit.getDepth()),  compilationUnit.getStartLine(compilationUnit.getChild(compilationUnit.getNext(phrase), 2)), compilationUnit.getStartColumn(compilationUnit.getChild(compilationUnit.getNext(phrase), 2)), compilationUnit.getEndLine(phrase), compilationUnit.getEndColumn(phrase), newTypeName);
                break;
            case 214:
                addEdit(resourceTable.getPath(compilationUnit.getDepth()),  compilationUnit.getStartLine(compilationUnit.getChild(compilationUnit.getNext(phrase), 2)), compilationUnit.getStartColumn(compilationUnit.getChild(compilationUnit.getNext(phrase), 2)), compilationUnit.getEndLine(phrase), compilationUnit.getEndColumn(phrase), newTypeName);
                break;
            case 224:
                addEdit(resourceTable.getPath(compilationUnit.getDepth()),  compilationUnit.getStartLine(compilationUnit.getChild(compilationUnit.getNext(phrase), 1)), compilationUnit.getStartColumn(compilationUnit.getChild(compilationUnit.getNext(phrase), 1)), compilationUnit.getEndLine(phrase), compilationUnit.getEndColumn(phrase), newTypeName);
                break;
            case 225:
                addEdit(resourceTable.getPath(compilationUnit.getDepth()),  compilationUnit.getStartLine(compilationUnit.getChild(compilationUnit.getNext(phrase), 1)), compilationUnit.getStartColumn(compilationUnit.getChild(compilationUnit.getNext(phrase), 1)), compilationUnit.getEndLine(phrase), compilationUnit.getEndColumn(phrase), newTypeName);
                break;
            case 226:
                addEdit(resourceTable.getPath(compilationUnit.getDepth()),  compilationUnit.getStartLine(compilationUnit.getChild(compilationUnit.getNext(phrase), 1)), compilationUnit.getStartColumn(compilationUnit.getChild(compilationUnit.getNext(phrase), 1)), compilationUnit.getEndLine(phrase), compilationUnit.getEndColumn(phrase), newTypeName);
                break;
        }
    }

    /**
     * Same span rules as reportQualifiedName, except that opcode 224 produces no edit here and the
     * 156, 161 and 180 case needs isLastInName to hold, so only one edit is made per name.
     */
    private void reportNamedReference(BytecodeNavigator compilationUnit, int phrase, int newPackageId)
    {
        switch (compilationUnit.getOpcode(compilationUnit.getNext(phrase)))
        {
            case 156:
            case 161:
            case 180:
                if (compilationUnit.isLastInName(phrase))
                {
                    String packageName = packageRegistry.getQualifiedName(newPackageId);

                    if (packageName.length()>0)
                    {
                        packageName += ".";
                    }

                    String newTypeName = packageName+compilationUnit.getStringConstant(phrase);

                    addEdit(resourceTable.getPath(compilationUnit.getDepth()),  compilationUnit.getStartLine(compilationUnit.getChild(compilationUnit.getNext(phrase), 0)), compilationUnit.getStartColumn(compilationUnit.getChild(compilationUnit.getNext(phrase), 0)), compilationUnit.getEndLine(phrase), compilationUnit.getEndColumn(phrase), newTypeName);
                }
                break;
            case 213:
                {
                    String packageName = packageRegistry.getQualifiedName(newPackageId);

                    if (packageName.length()>0)
                    {
                        packageName += ".";
                    }

                    String newTypeName = packageName+compilationUnit.getStringConstant(phrase);

                    addEdit(resourceTable.getPath(compilationUnit.getDepth()),  compilationUnit.getStartLine(compilationUnit.getChild(compilationUnit.getNext(phrase), 2)), compilationUnit.getStartColumn(compilationUnit.getChild(compilationUnit.getNext(phrase), 2)), compilationUnit.getEndLine(phrase), compilationUnit.getEndColumn(phrase), newTypeName);
                }
                break;
            case 214:
                {
                    String packageName = packageRegistry.getQualifiedName(newPackageId);

                    if (packageName.length()>0)
                    {
                        packageName += ".";
                    }

                    String newTypeName = packageName+compilationUnit.getStringConstant(phrase);

                    addEdit(resourceTable.getPath(compilationUnit.getDepth()),  compilationUnit.getStartLine(compilationUnit.getChild(compilationUnit.getNext(phrase), 2)), compilationUnit.getStartColumn(compilationUnit.getChild(compilationUnit.getNext(phrase), 2)), compilationUnit.getEndLine(phrase), compilationUnit.getEndColumn(phrase), newTypeName);
                }
                break;
            case 225:
                {
                    String packageName = packageRegistry.getQualifiedName(newPackageId);

                    if (packageName.length()>0)
                    {
                        packageName += ".";
                    }

                    String newTypeName = packageName+compilationUnit.getStringConstant(phrase);

                    addEdit(resourceTable.getPath(compilationUnit.getDepth()),  compilationUnit.getStartLine(compilationUnit.getChild(compilationUnit.getNext(phrase), 1)), compilationUnit.getStartColumn(compilationUnit.getChild(compilationUnit.getNext(phrase), 1)), compilationUnit.getEndLine(phrase), compilationUnit.getEndColumn(phrase), newTypeName);
                }
                break;
            case 226:
                {
                    String packageName = packageRegistry.getQualifiedName(newPackageId);

                    if (packageName.length()>0)
                    {
                        packageName += ".";
                    }

                    String newTypeName = packageName+compilationUnit.getStringConstant(phrase);

                    addEdit(resourceTable.getPath(compilationUnit.getDepth()),  compilationUnit.getStartLine(compilationUnit.getChild(compilationUnit.getNext(phrase), 1)), compilationUnit.getStartColumn(compilationUnit.getChild(compilationUnit.getNext(phrase), 1)), compilationUnit.getEndLine(phrase), compilationUnit.getEndColumn(phrase), newTypeName);
                }
                break;
        }
    }

    /**
     * Only direct children of the root with opcodes 120, 121 or 220 are resolved. Each resolved
     * type id goes into typeNames and its name index into outsiderPackages. A LoadException skips
     * that child.
     */
    private void collectTypeNames(BytecodeNavigator compilationUnit, IntHashSet typeNames, IntHashSet outsiderPackages)
    {
        int cu = compilationUnit.getRoot();

        for (int i = 0, count = compilationUnit.getChildCount(cu); i<count; i++)
        {
            int n = compilationUnit.getChild(cu, i);

            {
                if (compilationUnit.getOpcode(n)==120 || compilationUnit.getOpcode(n)==220 || compilationUnit.getOpcode(n)==121)
                {
                    try
                    {
                        int id = packageRegistry.resolveSymbol(compilationUnit.getDepth(), compilationUnit.getOperand(n));

                        typeNames.add(id);

                        outsiderPackages.add(packageRegistry.getNameIndex(id));
                    }
                    catch (LoadException exception)
                    {
                    }
                }
            }
        }
    }

    /**
     * Post-order walk that adds string refs to the set. The child holding the ref depends on the
     * opcode, and for 124, 194, 221, 227 and 228 the ref is added only if isPublicPath accepts the
     * node's first child, or for 194 the first child of the next node.
     */
    private void collectTypeNamesIn(BytecodeNavigator compilationUnit, int phrase, IntHashSet dependentIds)
    {
        int count2 = compilationUnit.getChildCount(phrase);
        for (int i = 0; i<count2; i++)
        {
            collectTypeNamesIn(compilationUnit, compilationUnit.getChild(phrase, i), dependentIds);
        }

        switch (compilationUnit.getOpcode(phrase))
        {
            case 120:
            case 121:
            case 220:
                dependentIds.add(compilationUnit.getStringRef(compilationUnit.getChild(phrase, 2)));
                break;
            case 124:
                if (isPublicPath(compilationUnit, compilationUnit.getChild(phrase, 0)))
                {
                    dependentIds.add(compilationUnit.getStringRef(compilationUnit.getChild(phrase, 4)));
                }
                break;
            case 194:
                if (isPublicPath(compilationUnit, compilationUnit.getChild(compilationUnit.getNext(phrase), 0)))
                {
                    dependentIds.add(compilationUnit.getStringRef(compilationUnit.getChild(phrase, 0)));
                }
                break;
            case 221:
            case 227:
            case 228:
                if (isPublicPath(compilationUnit, compilationUnit.getChild(phrase, 0)))
                {
                    dependentIds.add(compilationUnit.getStringRef(compilationUnit.getChild(phrase, 2)));
                }
                break;
        }
    }

    /**
     * Scans the children in order and stops at the first one with opcode 100, 84 or 94. Example:
     * children with opcodes 84 then 100 give false, because 84 is met first. A node with none of
     * them, or with no children, gives true.
     */
    private boolean isPublicPath(BytecodeNavigator compilationUnit, int phrase)
    {
        for (int i = 0, count = compilationUnit.getChildCount(phrase); i<count; i++)
        {
            if (compilationUnit.getOpcode(compilationUnit.getChild(phrase, i))==100)
            {
                return true;
            }
            else if (compilationUnit.getOpcode(compilationUnit.getChild(phrase, i))==84)
            {
                return false;
            }
            else if (compilationUnit.getOpcode(compilationUnit.getChild(phrase, i))==94)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Looks only at top-level children. Besides a matching import, a package declaration for the
     * same package counts, because a unit needs no import of its own package. A declaration node
     * with no children matches the root package.
     */
    private boolean hasImportOf(BytecodeNavigator compilationUnit, int packageId)
    {
        int node = compilationUnit.getRoot();

        for (int i = 0, count = compilationUnit.getChildCount(node); i<count; i++)
        {
            int n = compilationUnit.getChild(node, i);

            if (compilationUnit.getOpcode(n)==226)
            {
                int name = compilationUnit.getChild(n, compilationUnit.getChildCount(n)-4);

                if (compilationUnit.getFirstSlot(name)==6 && compilationUnit.getSecondSlot(name)==packageId)
                {
                    return true;
                }
            }
            else if (compilationUnit.getOpcode(n)==224)
            {
                if (compilationUnit.getChildCount(n)==0)
                {
                    // The default package.
                    if (packageId==packageRegistry.getRootNode())
                    {
                        return true;
                    }
                }
                else
                {
                    int name = compilationUnit.getChild(n, compilationUnit.getChildCount(n)-2);

                    if (compilationUnit.getFirstSlot(name)==6 && compilationUnit.getSecondSlot(name)==packageId)
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Unlike hasImportOf, only import nodes count, so a unit's own package declaration never makes
     * this true.
     */
    private boolean hasPackageImport(BytecodeNavigator compilationUnit, int packageId)
    {
        int node = compilationUnit.getRoot();

        for (int i = 0, count = compilationUnit.getChildCount(node); i<count; i++)
        {
            int n = compilationUnit.getChild(node, i);

            if (compilationUnit.getOpcode(n)==226)
            {
                int name = compilationUnit.getChild(n, compilationUnit.getChildCount(n)-4);

                if (compilationUnit.getFirstSlot(name)==6 && compilationUnit.getSecondSlot(name)==packageId)
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Depth-first search that tests children before the node itself. The set passed in holds type
     * ids (remainingTypes or movedTypes), matched directly from slot 9 or through the method owner
     * from slot 23.
     */
    private boolean usesMovedType(BytecodeNavigator compilationUnit, int node, IntHashSet javaIds)
    {
        for (int i = compilationUnit.getChildCount(node)-1; i>=0; i--)
        {
            if (usesMovedType(compilationUnit, compilationUnit.getChild(node, i), javaIds))
            {
                return true;
            }
        }

        if (compilationUnit.getOpcode(node)==1 && compilationUnit.getFirstSlot(node)==9 && javaIds.contains(compilationUnit.getSecondSlot(node)))
        {
            return true;
        }
        else if (compilationUnit.getOpcode(node)==1 && compilationUnit.getFirstSlot(node)==23 && javaIds.contains(packageRegistry.getMethodOwner(compilationUnit.getSecondSlot(node))))
        {
            return true;
        }

        return false;
    }

    /**
     * Same search as usesMovedType but on slots 10 and 24, with slot 24 matched through the method
     * owner.
     */
    private boolean extendsMovedType(BytecodeNavigator compilationUnit, int node, IntHashSet typesToImportPackageImportNeeded)
    {
        for (int i = compilationUnit.getChildCount(node)-1; i>=0; i--)
        {
            if (extendsMovedType(compilationUnit, compilationUnit.getChild(node, i), typesToImportPackageImportNeeded))
            {
                return true;
            }
        }

        if (compilationUnit.getOpcode(node)==1 && compilationUnit.getFirstSlot(node)==10 && typesToImportPackageImportNeeded.contains(compilationUnit.getSecondSlot(node)))
        {
            return true;
        }
        else if (compilationUnit.getOpcode(node)==1 && compilationUnit.getFirstSlot(node)==24 && typesToImportPackageImportNeeded.contains(packageRegistry.getMethodOwner(compilationUnit.getSecondSlot(node))))
        {
            return true;
        }

        return false;
    }

    /**
     * Pre-order walk. For opcode 1 nodes whose referenced declaration lives in a file from
     * typeNames, a package-private target always yields a problem, and a protected one yields a
     * problem unless an enclosing type extends its owner. Problems point at the declaration, not
     * the use, so repeated uses of one declaration collapse into one message.
     */
    private void checkVisibility(BytecodeNavigator compilationUnit, int node, IntHashSet typeNames)
    {
        if (compilationUnit.getOpcode(node)==1)
        {
            switch (compilationUnit.getFirstSlot(node))
            {
                case 8:
                case 17:
                    {
                        int typeId = compilationUnit.getSecondSlot(node);

                        // typeNames holds file ids here, so the test is on the file declaring the
                        // type, not on the type id.
                        if (typeNames.contains(packageRegistry.getClassFileId(typeId)))
                        {
                            int typeAccess = packageRegistry.getClassFlags(typeId);
                            // Package-private.
                            if (AccessFlags.isPackagePrivate(typeAccess))
                            {
                                addProblem("This package-private classtype will no longer be visible.", resourceTable.getPath(packageRegistry.getClassFileId(typeId)), packageRegistry.getStartLine(typeId), packageRegistry.getStartColumn(typeId));
                            }
                            // Protected.
                            else if (AccessFlags.isProtected(typeAccess))
                            {
                                // A protected top-level type is always reported; a protected
                                // nested type is reported only when no enclosing type of the
                                // reference extends its outer type.
                                if (packageRegistry.isTopLevel(typeId) || !isAccessibleFrom(compilationUnit, node, packageRegistry.getOuterType(typeId)))
                                {
                                    addProblem("This protected classtype will no longer be visible.", resourceTable.getPath(packageRegistry.getClassFileId(typeId)), packageRegistry.getStartLine(typeId), packageRegistry.getStartColumn(typeId));
                                }
                            }
                        }
                    }
                    break;
                case 16:
                    {
                        int fieldId = compilationUnit.getSecondSlot(node);

                        if (typeNames.contains(packageRegistry.getFieldFileId(fieldId)))
                        {
                            int fieldAccess = packageRegistry.getFieldFlags(fieldId);
                            // Package-private.
                            if (AccessFlags.isPackagePrivate(fieldAccess))
                            {
                                addProblem("This package-private field will no longer be visible.", resourceTable.getPath(packageRegistry.getFieldFileId(fieldId)), packageRegistry.getStartLine(fieldId), packageRegistry.getStartColumn(fieldId));
                            }
                            // Protected.
                            else if (AccessFlags.isProtected(fieldAccess))
                            {
                                if (!isAccessibleFrom(compilationUnit, node, packageRegistry.getFieldOwner(fieldId)))
                                {
                                    addProblem("This protected field will no longer be visible.", resourceTable.getPath(packageRegistry.getFieldFileId(fieldId)), packageRegistry.getStartLine(fieldId), packageRegistry.getStartColumn(fieldId));
                                }
                            }
                        }
                    }
                    break;
                // Slot 20 gets method wording, while slots 22 to 24 below use constructor wording;
                // both use the method flag and owner lookups.
                case 20:
                    {
                        int methodId = compilationUnit.getSecondSlot(node);

                        if (typeNames.contains(packageRegistry.getMethodFileId(methodId)))
                        {
                            int methodAccess = packageRegistry.getMethodFlags(methodId);
                            // Package-private.
                            if (AccessFlags.isPackagePrivate(methodAccess))
                            {
                                addProblem("This package-private method will no longer be visible.", resourceTable.getPath(packageRegistry.getMethodFileId(methodId)), packageRegistry.getStartLine(methodId), packageRegistry.getStartColumn(methodId));
                            }
                            // Protected.
                            else if (AccessFlags.isProtected(methodAccess))
                            {
                                if (!isAccessibleFrom(compilationUnit, node, packageRegistry.getMethodOwner(methodId)))
                                {
                                    addProblem("This protected method will no longer be visible.", resourceTable.getPath(packageRegistry.getMethodFileId(methodId)), packageRegistry.getStartLine(methodId), packageRegistry.getStartColumn(methodId));
                                }
                            }
                        }
                    }
                    break;
                case 22:
                case 23:
                case 24:
                    {
                        int methodId = compilationUnit.getSecondSlot(node);

                        if (typeNames.contains(packageRegistry.getMethodFileId(methodId)))
                        {
                            int methodAccess = packageRegistry.getMethodFlags(methodId);
                            // Package-private.
                            if (AccessFlags.isPackagePrivate(methodAccess))
                            {
                                addProblem("This package-private constructor will no longer be visible.", resourceTable.getPath(packageRegistry.getMethodFileId(methodId)), packageRegistry.getStartLine(methodId), packageRegistry.getStartColumn(methodId));
                            }
                            // Protected.
                            else if (AccessFlags.isProtected(methodAccess))
                            {
                                if (!isAccessibleFrom(compilationUnit, node, packageRegistry.getMethodOwner(methodId)))
                                {
                                    addProblem("This protected constructor will no longer be visible.", resourceTable.getPath(packageRegistry.getMethodFileId(methodId)), packageRegistry.getStartLine(methodId), packageRegistry.getStartColumn(methodId));
                                }
                            }
                        }
                    }
                    break;
            }
        }

        for (int i = 0, count = compilationUnit.getChildCount(node); i<count; i++)
        {
            checkVisibility(compilationUnit, compilationUnit.getChild(node, i), typeNames);
        }
    }

    /**
     * Climbs from node through getNext until it reaches the root, which is never examined itself.
     * Each type-like node on the way, identified by one of the listed opcodes, is resolved, and
     * the climb returns true at the first one that extendsType reports as extending classId.
     * Example: a reference inside a method of class B, where B extends the owner A, finds B and
     * gives true.
     */
    private boolean isAccessibleFrom(BytecodeNavigator compilationUnit, int node, int classId)
    {
        int root = compilationUnit.getRoot();
        int n = node;
        while (n!=root)
        {
            switch (compilationUnit.getOpcode(n))
            {
                case 120:
                case 121:
                case 128:
                case 129:
                case 177:
                case 220:
                case 221:
                case 222:
                case 227:
                case 228:
                    try
                    {
                        int typeId = packageRegistry.resolveSymbol(compilationUnit.getDepth(), compilationUnit.getOperand(n));
                        if (packageRegistry.extendsType(typeId, classId))
                        {
                            return true;
                        }
                    }
                    catch (LoadException exception)
                    {
                    }
                    break;
            }

            n = compilationUnit.getNext(n);
        }

        return false;
    }

    /**
     * Without a path only the detail is kept; otherwise the text is "path:line:column", a newline,
     * four spaces and the detail, for example "p/A.java:12:5" followed by the indented detail.
     */
    private void addProblem(String detail, String compilationUnit, int line, int column)
    {
        String message;
        if (compilationUnit==null)
        {
            message = detail;
        }
        else
        {
            message = compilationUnit+":"+line+":"+column+"\n    "+detail;
        }
        messages.put(message, message);
    }
}
