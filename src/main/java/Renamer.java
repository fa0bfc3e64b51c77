import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The Renamer class carries out renaming refactorings.
 */
public abstract class Renamer
{
    /**
     * Collects the IDs of the classes that belong to the project.
     */
    private final GraphClosure index;

    /**
     * The string pool mapping names to string IDs.
     */
    private final StringTable stringPool;

    /**
     * A BuildTask holding information about all compilation units.
     */
    private final BuildTask sourceFiles;

    /**
     * The symbol table used to resolve declarations.
     */
    private final ExtendedSession symbolTable;

    /**
     * A PageCache holding all ASTs used by the Renamer.
     */
    private final PageCache treeCache;
    
    /**
     * The Listener used by the Renamer to prepare nodes before handling.
     */
    private final Listener treeMutator;

    /**
     * The scope walker used by the Renamer to find the compilation units to visit.
     */
    private final DexUsageTracker scopeWalker;

    /**
     * A Hashtable holding all warnings that are encountered.
     */
    private Hashtable messages;

    /**
     * Offers running a rename operation.
     * @param type - the type of name which is showed in the operation.
     * @param name - the identifier representing the name.
     */
    public abstract void offerRename(String type, String name);

    /**
     * Shows an error dialog.
     * @param message - the message to show.
     */
    public abstract void showError(String message);

    /**
     * Shows a rename in a specific location.
     * @param path - the path of the file to rename.
     * @param startLine - the line on which the name to rename starts.
     * @param startColumn - the column on which the name to rename starts.
     * @param endLine - the line on which the name to rename ends.
     * @param endColumn - the column on which the name to rename ends.
     * @param newName - the new name.
     */
    public abstract void showLocation(String path, int startLine, int startColumn, int endLine, int endColumn, String newName);

    /**
     * Moves a file, changing its name during the move.
     * @param path - the path of the file to move.
     * @param newName - the new name to set.
     */
    public abstract void moveFile(String path, String newName);

    /**
     * Finishes a refactoring action.
     */
    public abstract void finish();

    /**
     * Prepares for renaming.
     */
    public abstract void prepare();

    /**
     * Returns whether the rename is cancelled by the user.
     * @return true if the user cancelled the operation; otherwise false.
     */
    public abstract boolean isCancelled();

    /**
     * Sole Renamer constructor.
     * @param stringPool - the string pool mapping names to string IDs.
     * @param sourceFiles - a BuildTask holding the information about all compilation units.
     * @param symbolTbl - the symbol table.
     * @param treeCache - a PageCache instance used by the Renamer.
     * @param treeMutator - a Listener used by the Renamer to prepare nodes before handling.
     * @param scopeWalker - a DexUsageTracker used by the Renamer to find the compilation
     *                      units to visit.
     * @param graph - a GraphClosure collecting the IDs of the project's classes.
     */
    public Renamer(StringTable stringPool, BuildTask sourceFiles, ExtendedSession symbolTbl,
            PageCache treeCache, Listener treeMutator, DexUsageTracker scopeWalker,
            GraphClosure graph)
    {
        this.index = graph;
        this.stringPool = stringPool;
        this.sourceFiles = sourceFiles;
        this.symbolTable = symbolTbl;
        this.treeCache = treeCache;
        this.treeMutator = treeMutator;
        this.scopeWalker = scopeWalker;
    }

    /**
     * Performs file rename operations.
     * @param path - the path of the file to rename.
     * @param newName - the new name to set.
     */
    public void renameFile(String path, String newName)
    {
        // prepare and a fresh message table come before any work. This lets addMessage, called
        // from the checks below, rely on messages being set for this operation.
        prepare();
        messages = new Hashtable();
        int fileID;
        int nameID;
        int fieldID;
        try
        {
            fileID = sourceFiles.resolvePath(path);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e.toString());
        }
        if (sourceFiles.exists(fileID))
        {
            try
            {
                // A LoadException from the lookup is added as a message. Nothing is renamed, and
                // the error is shown instead of calling finish.
                nameID = this.symbolTable.getPackageOf(this.index.pathTo(fileID));
                renamePackage(this.sourceFiles.getNameId(fileID), nameID, this.stringPool.intern(newName));
            }
            catch (LoadException ex)
            {
                addMessage(ex.toString(), null, 0, 0);
            }
        }
        else if (sourceFiles.isJavaNode(fileID))
        {
            nameID = this.sourceFiles.getNameId(fileID);
            fieldID = -1;
            BytecodeNavigator tree = this.treeCache.get(fileID);
            int declarationId = tree.getRoot();
            int childCount = tree.getChildCount(declarationId);
            // The search stops at the first child with one of these opcodes whose child 2 carries
            // the file's name and whose field node resolves. If none is found, the file is only
            // moved, with ".java" appended to the new name.
            for (int index = 0; index < childCount; ++index)
            {
                int childId = tree.getChild(declarationId, index);
                if ((tree.getOpcode(childId) == 120 || tree.getOpcode(childId) == 220 || tree.getOpcode(childId) == 121)
                        && tree.getStringRef(tree.getChild(childId, 2)) == nameID)
                {
                    try
                    {
                        fieldID = this.symbolTable.resolveSymbol(fileID, tree.getOperand(childId));
                        break;
                    }
                    catch (LoadException ex) {}
                }
            }
            if (fieldID != -1)
                checkMoveTarget(nameID, fieldID, this.stringPool.intern(newName), false);
            else
                moveFile(path, new StringBuffer().append(newName).append(".java").toString());
            this.treeCache.release(fileID);
        }
        // finish runs only when no check added a message. Otherwise all messages are joined, one
        // per line, into a single error.
        if (this.messages.size() > 0)
        {
            String message = "";
            Enumeration enu = this.messages.elements();
            while (enu.hasMoreElements())
                message += new StringBuffer().append((String)enu.nextElement()).append("\n").toString();
            showError(message);
        }
        else
            finish();
    }

    /**
     * Provides rename labels for all eligible renaming options available on the given location.
     * @param path - the path of the file to rename.
     * @param line - the line of the location.
     * @param column - the column of the location.
     * @param options - options for the refactoring.
     */
    public void validateRename(String path, int line, int column, ConnectionOptions options)
    {
        // Most checks use the selected classes, while the package check uses the marked ones. The
        // current file always counts as part of the project even when it is not selected.
        IntHashSet selectedClasses = new IntHashSet();
        this.index.collectSelected(selectedClasses);
        IntHashSet allClasses = new IntHashSet();
        this.index.collectMarked(allClasses);
        int typeId;
        try
        {
            typeId = this.sourceFiles.resolvePath(path);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e.toString());
        }
        BytecodeNavigator tree = this.treeCache.get(typeId);
        int selectedId = tree.findNameInRange(line, column);
        if (selectedId != -1)
        {
            int nameId = tree.getStringRef(selectedId);
            // Names whose getNext node has opcode 191 (name at child 3) or 200 (name at child 0)
            // are offered as they stand, without calling onSelect or looking at their kind.
            if (tree.getOpcode(tree.getNext(selectedId)) == 191 && tree.getChild(tree.getNext(selectedId), 3) == selectedId)
                offerRename(new StringBuffer().append("parameter ").append(this.stringPool.getString(nameId)).toString(), this.stringPool.getString(nameId));
            else if (tree.getOpcode(tree.getNext(selectedId)) == 200 && tree.getChild(tree.getNext(selectedId), 0) == selectedId)
                offerRename(new StringBuffer().append("local variabe ").append(this.stringPool.getString(nameId)).toString(), this.stringPool.getString(nameId));
            else
            {
                this.treeMutator.visit(tree);
                int kind = tree.getFirstSlot(selectedId);
                int rangeId = tree.getSecondSlot(selectedId);
                boolean allFound;
                switch (kind)
                {
                    case 1:
                    case 2:
                    case 3:
                        offerRename(new StringBuffer().append("variable ").append(this.stringPool.getString(nameId)).toString(), this.stringPool.getString(nameId));
                        break;
                    case 4:
                    case 5:
                        offerRename(new StringBuffer().append("label ").append(this.stringPool.getString(nameId)).toString(), this.stringPool.getString(nameId));
                        break;
                    case 19:
                    case 20:
                    {
                        if (!selectedClasses.contains(this.symbolTable.getMethodFileId(rangeId))
                                && typeId != this.symbolTable.getMethodFileId(rangeId))
                        {
                            showError("This method is defined outside of the project.");
                            // This break leaves the switch, so nothing further is offered for this
                            // selection.
                            break;
                        }
                        IntHashSet overrides = this.symbolTable.getOverriddenMethods(rangeId);
                        allFound = true;
                        overrides.iterator.reset();
                        while (overrides.iterator.hasNext())
                        {
                            int overrideId = overrides.iterator.next();
                            if (!selectedClasses.contains(this.symbolTable.getMethodFileId(overrideId)) &&
                                    typeId != this.symbolTable.getMethodFileId(overrideId))
                            {
                                allFound = false;
                                break;
                            }
                        }
                        // An accessor backed by a field is offered as a field rename. This takes
                        // precedence over the override check, so the overridden-method error
                        // appears only for plain methods.
                        int fldId = findFieldForAccessor(rangeId, options);
                        if (fldId != -1)
                            offerRename(new StringBuffer().append("field ").append(this.symbolTable.getDisplayName(fldId)).toString(), this.stringPool.getString(this.symbolTable.getNameIndex(fldId)));
                        else
                        {
                            if (allFound)
                                offerRename(new StringBuffer().append("method ").append(this.symbolTable.getDisplayName(rangeId)).toString(), this.stringPool.getString(nameId));
                            else
                                showError("There is an overridden method, which is defined outside of the project.");
                        }
                        break;
                    }
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                        offerRename(new StringBuffer().append("parametertype ").append(this.symbolTable.getDisplayName(rangeId)).toString(), this.stringPool.getString(nameId));
                        break;
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 17:
                        if (!selectedClasses.contains(this.symbolTable.getClassFileId(rangeId))
                                && this.symbolTable.getClassFileId(rangeId) != typeId)
                            showError("This class is defined outside of the project.");
                        else
                            offerRename(new StringBuffer().append("class ").append(this.symbolTable.getDisplayName(rangeId)).toString(), this.stringPool.getString(nameId));
                        break;
                    case 6:
                    {
                        allFound = true;
                        // A package is offered only if every resolved member class is marked; one
                        // unmarked member is enough to refuse.
                        IntArrayList children = this.index.resolveAll(this.symbolTable.getPackageMembers(rangeId));
                        for (int index = 0; index < children.size(); ++index)
                        {
                            if (!allClasses.contains(children.get(index)))
                            {
                                allFound = false;
                                break;
                            }
                        }
                        if (allFound)
                            offerRename(new StringBuffer().append("package ").append(this.symbolTable.getDisplayName(rangeId)).toString(), this.stringPool.getString(nameId));
                        else
                            showError("This package is defined outside of the project.");
                        break;
                    }
                    case 15:
                    case 16:
                        if (!selectedClasses.contains(this.symbolTable.getFieldFileId(rangeId))
                                && this.symbolTable.getFieldFileId(rangeId) != typeId)
                            showError("This field is defined outside of the project.");
                        else
                            offerRename(new StringBuffer().append("field ").append(this.symbolTable.getDisplayName(rangeId)).toString(), this.stringPool.getString(nameId));
                        break;
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                        if (!selectedClasses.contains(this.symbolTable.getMethodFileId(rangeId))
                                && this.symbolTable.getMethodFileId(rangeId) != typeId)
                            showError("This class is defined outside of the project.");
                        else
                            offerRename(new StringBuffer().append("class ").append(this.symbolTable.getDisplayName(this.symbolTable.getMethodOwner(rangeId))).toString(), this.stringPool.getString(nameId));
                        break;
                    default:
                        showError("Select an identifier to be renamed.");
                }
            }
        }
        else
            showError("Select an identifier to be renamed.");
        // Every path releases the tree fetched above, matching the single get at the top.
        this.treeCache.release(typeId);
    }

    /**
     * Starts renaming the identifier under the given location.
     * @param path - the path of the file to rename.
     * @param line - the line of the location.
     * @param column - the column of the location.
     * @param newName - the new name of the identifier.
     * @param options - options for the refactoring.
     */
    public void renameAt(String path, int line, int column, String newName, ConnectionOptions options)
    {
        IntHashSet allClasses = new IntHashSet();
        this.index.collectMarked(allClasses);
        int fieldID;
        int typeID;
        try
        {
            fieldID = this.sourceFiles.resolvePath(path);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e.toString());
        }
        BytecodeNavigator tree = this.treeCache.get(fieldID);
        int selectedId = tree.findNameInRange(line, column);
        // prepare, onSelect and the message table are used only when a name lies at the location.
        // Otherwise neither showError nor finish is called.
        if (selectedId != -1)
        {
            prepare();
            this.messages = new Hashtable();
            int nameId = tree.getStringRef(selectedId);
            this.treeMutator.visit(tree);
            int kind = tree.getFirstSlot(selectedId);
            int rangeId = tree.getSecondSlot(selectedId);
            int referenceId;
            switch (kind)
            {
                case 4:
                case 5:
                    // This second get is paired with its own release below. The outer release at
                    // the end still matches the first get.
                    tree = this.treeCache.get(fieldID);
                    this.treeMutator.visit(tree);
                    renameLabelReferences(tree, tree.getRoot(), path, nameId, rangeId, newName);
                    this.treeCache.release(fieldID);
                    break;
                case 19:
                case 20:
                    referenceId = findFieldForAccessor(rangeId, options);
                    // Accessors backed by a field are renamed through the field, which also
                    // renames the matching getter and setter.
                    if (referenceId == -1)
                        renameMethod(nameId, rangeId, this.stringPool.intern(newName));
                    else
                        renameGetterSetterField(this.symbolTable.getNameIndex(referenceId), referenceId, this.stringPool.intern(newName), options);
                    break;
                case 11:
                case 12:
                case 13:
                case 14:
                    tree = this.treeCache.get(fieldID);
                    this.treeMutator.visit(tree);
                    renameParameterTypeReferences(tree, tree.getRoot(), path, nameId, rangeId, newName);
                    this.treeCache.release(fieldID);
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                case 17:
                    checkMoveTarget(nameId, rangeId, this.stringPool.intern(newName), true);
                    break;
                case 6:
                    renamePackage(nameId, rangeId, this.stringPool.intern(newName));
                    break;
                case 15:
                case 16:
                    renameGetterSetterField(nameId, rangeId, this.stringPool.intern(newName), options);
                    break;
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                    typeID = this.symbolTable.getMethodOwner(rangeId);
                    checkMoveTarget(nameId, typeID, this.stringPool.intern(newName), true);
                    break;
                case 1:
                case 2:
                case 3:
                    // Kinds 1 to 3 are renamed only within this file.
                    renameClass(fieldID, nameId, rangeId, this.stringPool.intern(newName));
            }
            if (this.messages.size() > 0)
            {
                String message = "";
                Enumeration enu = this.messages.elements();
                while (enu.hasMoreElements())
                    message += new StringBuffer().append((String)enu.nextElement()).append("\n").toString();
                showError(message);
            }
            else
                finish();
        }
        this.treeCache.release(fieldID);
    }

    /**
     * Returns the declaration ID of the field related to the accessor with the given ID.
     * @param methodID - the declaration ID of the accessor.
     * @param options - options for the refactoring.
     * @return the ID of the field if such exists; otherwise -1.
     */
    private int findFieldForAccessor(int methodID, ConnectionOptions options)
    {
        String methodName = this.stringPool.getString(this.symbolTable.getNameIndex(methodID));
        // Only two shapes count as accessors: a name starting with "get" that takes 0 parameters,
        // or a name starting with "set" that takes 1 parameter and has an empty getParams set.
        // Anything else returns -1 at once.
        if ((!methodName.startsWith("get") || this.symbolTable.getParameterCount(methodID) != 0)
                && (!methodName.startsWith("set") || this.symbolTable.getParameterCount(methodID) != 1
                || this.symbolTable.getOverriddenMethods(methodID).size() != 0))
            return -1;
        String word = methodName.substring(3, methodName.length());
        // an accessor named just "get" or "set" has no field name to match
        if (word.length() == 0)
            return -1;
        // Both sides are compared with their first letter upper-cased. For example, "getFooBar"
        // gives "FooBar". A field "_fooBar" with no prefix option, or "mFooBar" with options.name
        // "m", also gives "FooBar", so they match.
        word = new StringBuffer().append(word.substring(0, 1).toUpperCase()).append(word.substring(1, word.length())).toString();
        IntIntMultiMap fields = this.symbolTable.getFieldsByName(this.symbolTable.getMethodOwner(methodID));
        fields.iterator.reset();
        int fld;
        String fieldName;
        // The first field whose normalised name matches is returned, in iterator order. Running
        // out of entries means no field backs this accessor.
        do
        {
            if (!fields.iterator.hasNext())
                return -1;
            fld = fields.iterator.next();
            fieldName = this.stringPool.getString(this.symbolTable.getNameIndex(fld));
            // The prefix rule must stay the same as in renameGetterSetterField. With no prefix
            // option, every leading underscore is removed; otherwise only one leading copy of
            // options.name is removed.
            if (options.name == null)
            {
                while (fieldName.startsWith("_"))
                    fieldName = fieldName.substring(1, fieldName.length());
            }
            else if (fieldName.startsWith(options.name))
                fieldName = fieldName.substring(options.name.length(), fieldName.length());
        }
        while (!word.equals(new StringBuffer().append(fieldName.substring(0, 1).toUpperCase()).append(fieldName.substring(1, fieldName.length())).toString()));
        return fld;
    }

    /**
     * Renames all references to a package or class across the given AST.
     * @param tree - a BytecodeNavigator instance.
     * @param nodeId - the node to visit.
     * @param path - the path of the current compilation unit.
     * @param nameId - the string ID of the name to rename.
     * @param rangeId - the range ID of the name to rename.
     * @param newNameID - the string ID of the new name.
     */
    private void renameReferences(BytecodeNavigator tree, int nodeId, String path, int nameId, int rangeId, int newNameID)
    {
        int childCount = tree.getChildCount(nodeId);
        // Children are visited from last to first, and each node is handled after its children.
        // Within one tree, locations are therefore reported in reverse child order. All the rename
        // walks below use this order.
        for (int childIndex = childCount - 1; childIndex >= 0; --childIndex)
            renameReferences(tree, tree.getChild(nodeId, childIndex), path, nameId, rangeId, newNameID);
        if (tree.getOpcode(nodeId) == 1 && tree.getStringRef(nodeId) == nameId)
        {
            int kind = tree.getFirstSlot(nodeId);
            switch (kind)
            {
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 17:
                    // Both the string ID and the declaration slot must match, so a different
                    // declaration with the same name is not renamed.
                    if (rangeId == tree.getSecondSlot(nodeId))
                        showLocation(path, tree.getStartLine(nodeId), tree.getStartColumn(nodeId), tree.getEndLine(nodeId), tree.getEndColumn(nodeId), this.stringPool.getString(newNameID));
                    break;
            }
        }
    }

    /**
     * Renames label references across the given AST.
     * @param tree - a BytecodeNavigator instance.
     * @param nodeId - the node to visit.
     * @param path - the path of the current compilation unit.
     * @param nameId - the string ID of the name to rename.
     * @param rangeId - the range ID of the name to rename.
     * @param newName - the new name.
     */
    private void renameLabelReferences(BytecodeNavigator tree, int nodeId, String path, int nameId, int rangeId, String newName)
    {
        int childCount = tree.getChildCount(nodeId);
        for (int childIndex = childCount - 1; childIndex >= 0; --childIndex)
            renameLabelReferences(tree, tree.getChild(nodeId, childIndex), path, nameId, rangeId, newName);
        if (tree.getOpcode(nodeId) == 1 && tree.getStringRef(nodeId) == nameId)
        {
            int kind = tree.getFirstSlot(nodeId);
            switch (kind)
            {
                case 4:
                case 5:
                    if (rangeId == tree.getSecondSlot(nodeId))
                        showLocation(path, tree.getStartLine(nodeId), tree.getStartColumn(nodeId), tree.getEndLine(nodeId), tree.getEndColumn(nodeId), newName);
                    break;
            }
        }
    }

    /**
     * Renames all references to a parameter type across the given AST.
     * @param tree - a BytecodeNavigator instance.
     * @param nodeId - the node to visit.
     * @param path - the path of the current compilation unit.
     * @param nameId - the string ID of the name to rename.
     * @param rangeId - the range ID of the name to rename.
     * @param newName - the new name.
     */
    private void renameParameterTypeReferences(BytecodeNavigator tree, int nodeId, String path, int nameId, int rangeId, String newName)
    {
        int childCount = tree.getChildCount(nodeId);
        for (int childIndex = childCount - 1; childIndex >= 0; --childIndex)
            renameParameterTypeReferences(tree, tree.getChild(nodeId, childIndex), path, nameId, rangeId, newName);
        if (tree.getOpcode(nodeId) == 1 && tree.getStringRef(nodeId) == nameId)
        {
            int kind = tree.getFirstSlot(nodeId);
            switch (kind)
            {
                case 11:
                case 12:
                case 13:
                case 14:
                    if (rangeId == tree.getSecondSlot(nodeId))
                        showLocation(path, tree.getStartLine(nodeId), tree.getStartColumn(nodeId), tree.getEndLine(nodeId), tree.getEndColumn(nodeId), newName);
                    break;
            }
        }
    }

    /**
     * Renames a class and checks whether its new name is available.
     * @param nameId - the string ID of the class name.
     * @param rangeId - the declaration ID of the class.
     * @param newNameId - the string ID of the new name.
     * @param message - true if a message is to be shown when a source file with the new
     *                  name already exists; otherwise false.
     */
    private void checkMoveTarget(int nameId, int rangeId, int newNameId, boolean message)
    {
        // The class's own tree is handled first, then other trees unless the scope is global.
        BytecodeNavigator tree = this.treeCache.get(this.symbolTable.getClassFileId(rangeId));
        this.treeMutator.visit(tree);
        renameClassReferences(tree, tree.getRoot(), this.sourceFiles.getPath(this.symbolTable.getClassFileId(rangeId)), nameId, rangeId, newNameId);
        this.treeCache.release(this.symbolTable.getClassFileId(rangeId));
        if (!this.symbolTable.isGlobalScope(rangeId))
        {
            this.scopeWalker.resetTargetValue(nameId);
            int typeId;
            while ((typeId = this.scopeWalker.nextConstantMatch()) != -1)
            {
                // The declaring tree was handled above, so it is skipped here to avoid reporting
                // its locations twice. Cancellation is checked only for these further trees.
                if (typeId != this.symbolTable.getClassFileId(rangeId))
                {
                    if (isCancelled())
                        break;
                    tree = this.treeCache.get(typeId);
                    this.treeMutator.visit(tree);
                    renameClassReferences(tree, tree.getRoot(), this.sourceFiles.getPath(typeId), nameId, rangeId, newNameId);
                    this.treeCache.release(typeId);
                }
            }
        }
        // A file move is tied to the class name only when the name equals the file's own name. A
        // sibling with the new name blocks the move only when it is not a directory. The inner
        // class check below is skipped on this path.
        if (this.symbolTable.isTopLevel(rangeId))
        {
            if (nameId == this.sourceFiles.getNameId(this.symbolTable.getClassFileId(rangeId)))
                try
                {
                    if (!this.sourceFiles.hasChild(this.sourceFiles.getParent(this.symbolTable.getClassFileId(rangeId)), newNameId)
                            || this.sourceFiles.exists(this.sourceFiles.getChildId(this.sourceFiles.getParent(this.symbolTable.getClassFileId(rangeId)), newNameId)))
                        moveFile(this.sourceFiles.getPath(this.symbolTable.getClassFileId(rangeId)), new StringBuffer().append(this.stringPool.getString(newNameId)).append(".java").toString());
                    else if (message)
                        addMessage("There already is a source file with that name.", null, 0, 0);
                }
                catch (IOException e)
                {
                    addMessage(e.toString(), null, 0, 0);
                }
            return;
        }
        // A conflict is reported at the existing class's location. References have already been
        // reported through showLocation at this point.
        if (this.symbolTable.getNestedTypes(this.symbolTable.getOuterType(rangeId)).containsKey(newNameId))
        {
            int fieldId = this.symbolTable.getNestedTypes(this.symbolTable.getOuterType(rangeId)).get(newNameId);
            addMessage("There already is a class with that name.", this.sourceFiles.getPath(this.symbolTable.getClassFileId(fieldId)), this.symbolTable.getStartLine(fieldId), this.symbolTable.getStartColumn(fieldId));
        }
    }

    /**
     * Renames all references to a class or interface across the given AST.
     * @param tree - a BytecodeNavigator instance.
     * @param nodeId - the node to visit.
     * @param path - the path of the current compilation unit.
     * @param nameId - the string ID of the name to rename.
     * @param rangeId - the range ID of the name to rename.
     * @param newNameID - the string ID of the new name.
     */
    private void renameClassReferences(BytecodeNavigator tree, int nodeId, String path, int nameId, int rangeId, int newNameID)
    {
        int childCount = tree.getChildCount(nodeId);
        for (int childIndex = childCount - 1; childIndex >= 0; --childIndex)
            renameClassReferences(tree, tree.getChild(nodeId, childIndex), path, nameId, rangeId, newNameID);
        if (tree.getOpcode(nodeId) == 1 && tree.getStringRef(nodeId) == nameId)
        {
            int kind = tree.getFirstSlot(nodeId);
            switch (kind)
            {
                case 7:
                case 8:
                case 9:
                case 10:
                case 17:
                    if (rangeId == tree.getSecondSlot(nodeId))
                        showLocation(path, tree.getStartLine(nodeId), tree.getStartColumn(nodeId), tree.getEndLine(nodeId), tree.getEndColumn(nodeId), this.stringPool.getString(newNameID));
                    break;
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                    // For kinds 21 to 25 the node's slot is not the type itself. It is mapped
                    // through getDeclaringType before being compared, matching renameAt, which
                    // passes getDeclaringType(rangeId) for these kinds.
                    if (rangeId == this.symbolTable.getMethodOwner(tree.getSecondSlot(nodeId)))
                        showLocation(path, tree.getStartLine(nodeId), tree.getStartColumn(nodeId), tree.getEndLine(nodeId), tree.getEndColumn(nodeId), this.stringPool.getString(newNameID));
                    break;
            }
        }
    }

    /**
     * Renames a package.
     * @param packageName - the string ID of the name to rename.
     * @param packageId - the declaration ID of the package to rename.
     * @param newName - the string ID of the new name.
     */
    private void renamePackage(int packageName, int packageId, int newName)
    {
        int fileId;
        // The walk stops at the first cancellation check, and files not yet visited get no
        // locations.
        this.scopeWalker.resetTargetValue(packageName);
        while ((fileId = this.scopeWalker.nextConstantMatch()) != -1 && !isCancelled())
        {
            BytecodeNavigator tree = this.treeCache.get(fileId);
            this.treeMutator.visit(tree);
            renameReferences(tree, tree.getRoot(), this.sourceFiles.getPath(fileId), packageName, packageId, newName);
            this.treeCache.release(fileId);
        }
        try
        {
            // A normal return from addChildPackage is taken to mean the new name is already used,
            // and only a LoadException leads to moving the member files. The references found
            // above have already been reported through showLocation in either case.
            this.symbolTable.addChildPackage(this.symbolTable.getPackage(packageId), newName);
            addMessage("There already is a package with that name.", null, 0, 0);
        }
        catch (LoadException ex)
        {
            IntArrayList files = this.index.resolveAll(this.symbolTable.getPackageMembers(packageId));
            // Each member file is moved with the bare package name as its new name.
            for (int index = 0; index < files.size(); ++index)
                moveFile(this.sourceFiles.getPath(files.get(index)), this.stringPool.getString(newName));
        }
    }

    /**
     * Renames the reference with the given name and node ID.
     * @param fileId - the ID of the compilation unit in which the reference resides.
     * @param nameId - the string ID of the name to rename.
     * @param nodeId - the node of the reference to the name.
     * @param newNameId - the string ID of the new name.
     */
    private void renameClass(int fileId, int nameId, int nodeId, int newNameId)
    {
        BytecodeNavigator tree = this.treeCache.get(fileId);
        // The tree is prepared for both the old and the new name, so that the clash checks below
        // can see existing uses of the new name.
        IntHashSet filter = new IntHashSet();
        filter.add(nameId);
        filter.add(newNameId);
        this.treeMutator.visit(tree);
        // Enclosing scopes are checked first, with fields skipped. Then the nearest enclosing
        // scope node is searched for any name that would clash. Both checks only add messages.
        checkLocalShadowing(tree, nodeId, newNameId, true);
        findDeclarationNode(tree, nodeId, newNameId);
        renameVariableReferences(tree, tree.getRoot(), this.sourceFiles.getPath(fileId), nameId, nodeId, newNameId);
        this.treeCache.release(fileId);
    }

    /**
     * Renames all references to a variable across the given AST.
     * @param tree - a BytecodeNavigator instance.
     * @param nodeId - the node to visit.
     * @param path - the path of the current compilation unit.
     * @param nameId - the string ID of the name to rename.
     * @param rangeId - the range ID of the name to rename.
     * @param newNameId - the string ID of the new name.
     */
    private void renameVariableReferences(BytecodeNavigator tree, int nodeId, String path, int nameId, int rangeId, int newNameId)
    {
        int childCount = tree.getChildCount(nodeId);
        for (int childIndex = childCount - 1; childIndex >= 0; --childIndex)
            renameVariableReferences(tree, tree.getChild(nodeId, childIndex), path, nameId, rangeId, newNameId);
        if (tree.getOpcode(nodeId) == 1 && tree.getStringRef(nodeId) == nameId)
        {
            int kind = tree.getFirstSlot(nodeId);
            switch (kind)
            {
                case 1:
                case 2:
                case 3:
                    if (rangeId == tree.getSecondSlot(nodeId))
                        showLocation(path, tree.getStartLine(nodeId), tree.getStartColumn(nodeId), tree.getEndLine(nodeId), tree.getEndColumn(nodeId), this.stringPool.getString(newNameId));
                    break;
            }
        }
    }

    /**
     * Walks up to the nearest enclosing scope node and checks it for possible name
     * clashes.
     * @param nodeId - the ID of the node to start from.
     * @param nameId - the string ID of the new name.
     */
    private void findDeclarationNode(BytecodeNavigator tree, int nodeId, int nameId)
    {
        // Precondition: some node on the getNext chain has one of these opcodes. The loop has no
        // other exit.
        while (true)
            switch (tree.getOpcode(nodeId))
            {
                case 123:
                case 124:
                case 126:
                case 133:
                case 149:
                case 204:
                case 211:
                    checkDuplicateName(tree, nodeId, nameId);
                    return;
                default:
                    nodeId = tree.getNext(nodeId);
            }
    }

    /**
     * Checks the possible name clashes for the ID of the renamed variable.
     * @param nodeId - the ID of the node whose scope to check.
     * @param nameId - the string ID of the name.
     */
    private void checkDuplicateName(BytecodeNavigator tree, int nodeId, int nameId)
    {
        // This is a pre-order walk over the whole scope subtree, so clashes nested at any depth
        // are reported. Opcodes 191, 200 and 204 hold their name in child 3, 0 and 4.
        switch (tree.getOpcode(nodeId))
        {
            case 1:
                // Only a declared name of kind 16 is reported here as a field clash. Uses of the
                // name, and names of other kinds, pass through.
                if (tree.getStringRef(nodeId) == nameId && tree.isDeclaredName(nodeId) && tree.getFirstSlot(nodeId) == 16)
                {
                    int fieldId = tree.getSecondSlot(nodeId);
                    addMessage("There already is a field with that name.", this.sourceFiles.getPath(this.symbolTable.getFieldFileId(fieldId)), this.symbolTable.getStartLine(fieldId), this.symbolTable.getStartColumn(fieldId));
                }
                break;
            case 191:
                if (tree.getStringRef(tree.getChild(nodeId, 3)) == nameId)
                    addMessage("There already is a parameter with that name.", this.sourceFiles.getPath(tree.getDepth()), tree.getStartLine(tree.getChild(nodeId, 3)), tree.getStartColumn(tree.getChild(nodeId, 3)));
                break;
            case 200:
                if (tree.getStringRef(tree.getChild(nodeId, 0)) == nameId)
                    addMessage("There already is a variable with that name.", this.sourceFiles.getPath(tree.getDepth()), tree.getStartLine(tree.getChild(nodeId, 0)), tree.getStartColumn(tree.getChild(nodeId, 0)));
                break;
            case 204:
                if (tree.getStringRef(tree.getChild(nodeId, 4)) == nameId)
                    addMessage("There already is a variable with that name.", this.sourceFiles.getPath(tree.getDepth()), tree.getStartLine(tree.getChild(nodeId, 4)), tree.getStartColumn(tree.getChild(nodeId, 4)));
                break;
        }
        int childCount = tree.getChildCount(nodeId);
        for (int childIndex = 0; childIndex < childCount; ++childIndex)
            checkDuplicateName(tree, tree.getChild(nodeId, childIndex), nameId);
    }

    /**
     * Renames a method.
     * @param nameId - the string ID of the name to rename.
     * @param rangeId - the declaration ID of the method to rename.
     * @param newName - the string ID of the new name.
     */
    private void renameMethod(int nameId, int rangeId, int newName)
    {
        IntHashSet selected = new IntHashSet();
        this.index.collectSelected(selected);
        IntMap filter = new IntMap();
        filter.put(nameId, newName);
        IntHashSet overriders = collectOverridingMethods(rangeId);
        // Conflicts only add messages and the rename still reports every location. The caller then
        // chooses showError over finish when any message exists.
        checkOverrides(overriders, selected, newName);

        int targetId = this.symbolTable.getMethodFileId(rangeId);
        String path = this.sourceFiles.getPath(targetId);
        BytecodeNavigator tree = this.treeCache.get(targetId);
        this.treeMutator.visit(tree);
        renameFieldReferences(tree, tree.getRoot(), path, filter, overriders);
        this.treeCache.release(targetId);
        if (this.symbolTable.isGlobalScope(rangeId))
            return;
        // A global-scope method is renamed only in its owning class's tree.
        this.scopeWalker.resetTargetValue(nameId);
        while ((targetId = this.scopeWalker.nextConstantMatch()) != -1)
        {
            if (targetId == this.symbolTable.getMethodFileId(rangeId))
                continue;
            if (isCancelled())
                break;
            tree = this.treeCache.get(targetId);
            this.treeMutator.visit(tree);
            renameFieldReferences(tree, tree.getRoot(), this.sourceFiles.getPath(targetId), filter, overriders);
            this.treeCache.release(targetId);
        }
    }

    /**
     * Checks for possible name clashes in the subclasses overriding the method to be renamed.
     * @param overriders - an IntHashSet holding the method IDs of the methods to be checked.
     * @param selected - an IntHashSet holding the class IDs of the classes in the selection.
     * @param newName - the new string reference of the method.
     */
    private void checkOverrides(IntHashSet overriders, IntHashSet selected, int newName)
    {
        overriders.iterator.reset();
        while (overriders.iterator.hasNext())
        {
            int overrideId = overriders.iterator.next();
            if (!selected.contains(this.symbolTable.getMethodFileId(overrideId)))
                addMessage("There is an overridden method, which is defined outside the project.", this.sourceFiles.getPath(this.symbolTable.getMethodFileId(overrideId)), this.symbolTable.getStartLine(overrideId), this.symbolTable.getStartColumn(overrideId));
            IntIntMultiMap methodMap = this.symbolTable.getMethodsByName(this.symbolTable.getMethodOwner(overrideId));
            // This conflicts only with a method under the new name that has the same parameter
            // count; parameter types are not compared. Each overrider is also checked for lying
            // outside the selection.
            methodMap.iterator.seek(newName);
            while (methodMap.iterator.hasNext())
            {
                int methodMapId = methodMap.iterator.next();
                if (this.symbolTable.getParameterCount(methodMapId) == this.symbolTable.getParameterCount(overrideId))
                    addMessage("There already is a method with that name.", this.sourceFiles.getPath(this.symbolTable.getMethodFileId(methodMapId)), this.symbolTable.getStartLine(methodMapId), this.symbolTable.getStartColumn(methodMapId));
            }
        }
    }

    /**
     * Collects all methods related to the given method by overriding.
     * @param overrideId - the ID of the overridden method.
     * @return the IntHashSet holding the declaration IDs of the related methods.
     */
    private IntHashSet collectOverridingMethods(int overrideId)
    {
        int name = this.symbolTable.getNameIndex(overrideId);
        IntHashSet referenceIds = collectReferencingNodes(name, this.symbolTable.getParameterCount(overrideId));
        IntHashSet checked = new IntHashSet();
        checked.add(overrideId);
        IntHashSet overrides = new IntHashSet();
        // This loop runs to a fixed point. A resolved method joins the set if getOverridesOf lists
        // a member already in it, or if it shares a declaring type with such a member. The loop
        // repeats until a pass adds nothing, so chains of overrides in several classes are all
        // collected.
        while (true)
        {
            checked.iterator.reset();
            while (checked.iterator.hasNext())
            {
                int nextId = checked.iterator.next();
                overrides.add(nextId);
                overrides.addAllSet(this.symbolTable.getOverriddenMethods(nextId));
                referenceIds.iterator.reset();
                while (referenceIds.iterator.hasNext())
                {
                    int refId = referenceIds.iterator.next();
                    if (this.symbolTable.getOverriddenMethods(refId).contains(nextId))
                        overrides.add(refId);
                    if (this.symbolTable.getMethodOwner(refId) == this.symbolTable.getMethodOwner(nextId))
                        overrides.add(refId);
                }
            }
            // Every ID in checked is also added to overrides during the pass, so equal sizes mean
            // the pass found nothing new. The sets only grow, so the loop stops once no resolved
            // call or getParams entry adds another ID.
            if (checked.size() == overrides.size())
                break;
            checked.clear();
            checked.addAllSet(overrides);
        }
        return overrides;
    }

    /**
     * Collects the methods invoked under a name.
     * @param name - the string ID of the name.
     * @param paramCount - the number of arguments of the invocations.
     * @return the IntHashSet instance containing the resolved IDs of the invoked methods.
     */
    private IntHashSet collectReferencingNodes(int name, int paramCount)
    {
        IntHashSet referenceIds = new IntHashSet();
        int targetId;
        this.scopeWalker.resetWithTarget(name);
        // Cancelling stops the scan early, and the set gathered so far is returned.
        while ((targetId = this.scopeWalker.nextRangeMatch()) != -1 && !isCancelled())
        {
            BytecodeNavigator tree = this.treeCache.get(targetId);
            collectReferences(tree, tree.getRoot(), targetId, name, paramCount, referenceIds);
            this.treeCache.release(targetId);
        }
        return referenceIds;
    }

    /**
     * Collects the methods invoked under the given name in the given AST.
     * @param nodeId - the node to visit.
     * @param typeId - the ID of the compilation unit to go through.
     * @param name - the string ID of the method.
     * @param paramCount - the number of arguments of the invocations.
     * @param referenceIds - an IntHashSet instance to collect the resolved IDs of the
     *                       invoked methods.
     */
    private void collectReferences(BytecodeNavigator tree, int nodeId, int typeId, int name, int paramCount, IntHashSet referenceIds)
    {
        int childCount = tree.getChildCount(nodeId);
        for (int childIndex = 0; childIndex < childCount; ++childIndex)
            collectReferences(tree, tree.getChild(nodeId, childIndex), typeId, name, paramCount, referenceIds);
        // Child 4 holds the compared name and child 5 the argument list. Both the name and the
        // argument count must match before the call is resolved; calls that cannot be resolved are
        // skipped.
        if (tree.getOpcode(nodeId) == 124 && tree.getStringRef(tree.getChild(nodeId, 4)) == name)
        {
            int paramSlots = 0;
            int paramListId = tree.getChild(nodeId, 5);
            int params = tree.getChildCount(paramListId);
            // This turns the child count into an argument count. Two or fewer children count as
            // zero arguments; 3 children give 1, 5 give 2 and 7 give 3.
            if (params > 2)
                paramSlots = (params - 1) / 2;
            if (paramSlots == paramCount)
            {
                try
                {
                    referenceIds.add(this.symbolTable.resolveSymbol(typeId, tree.getOperand(nodeId)));
                }
                catch (LoadException ex) {}
            }
        }
    }

    /**
     * Renames a getter-setter field and the methods referring to it.
     * @param nameId - the string ID of the name to rename.
     * @param rangeId - the declaration ID of the field to rename.
     * @param newName - the string ID of the new name.
     * @param options - options for the refactoring.
     */
    private void renameGetterSetterField(int nameId, int rangeId, int newName, ConnectionOptions options)
    {
        IntMap filter = new IntMap();
        filter.put(nameId, newName);
        IntHashSet filterSet = new IntHashSet();
        filterSet.add(nameId);
        IntHashSet methods = new IntHashSet();
        methods.add(rangeId);
        String nodeName = this.stringPool.getString(nameId);
        String newNameString = this.stringPool.getString(newName);
        if (options.name == null)
        {
            while (nodeName.startsWith("_"))
                nodeName = nodeName.substring(1, nodeName.length());
        }
        else if (nodeName.startsWith(options.name))
            nodeName = nodeName.substring(options.name.length(), nodeName.length());
        if (options.name == null)
        {
            while (newNameString.startsWith("_"))
                newNameString = newNameString.substring(1, newNameString.length());
        }
        else if (newNameString.startsWith(options.name))
            newNameString = newNameString.substring(options.name.length(), newNameString.length());
        // These are the accessor names built from the stripped names. For example, "_count"
        // renamed to "_total" gives setCount to setTotal and getCount to getTotal. The stripped
        // name must not be empty, because its first character is read.
        int setName = this.stringPool.intern(new StringBuffer().append(new StringBuffer().append("set").append(nodeName.substring(0, 1).toUpperCase()).toString()).append(nodeName.substring(1, nodeName.length())).toString());
        int newSetName = this.stringPool.intern(new StringBuffer().append(new StringBuffer().append("set").append(newNameString.substring(0, 1).toUpperCase()).toString()).append(newNameString.substring(1, newNameString.length())).toString());
        int getName = this.stringPool.intern(new StringBuffer().append(new StringBuffer().append("get").append(nodeName.substring(0, 1).toUpperCase()).toString()).append(nodeName.substring(1, nodeName.length())).toString());
        int newGetName = this.stringPool.intern(new StringBuffer().append(new StringBuffer().append("get").append(newNameString.substring(0, 1).toUpperCase()).toString()).append(newNameString.substring(1, newNameString.length())).toString());
        IntIntMultiMap fields = this.symbolTable.getMethodsByName(this.symbolTable.getFieldOwner(rangeId));
        fields.iterator.reset();
        while (fields.iterator.hasNext())
        {
            int next = fields.iterator.next();
            // Only members with an empty getParams set are treated as accessors. A setter must
            // take 1 parameter and a getter 0, matching findFieldForAccessor.
            if (this.symbolTable.getOverriddenMethods(next).size() != 0)
                continue;
            if (this.symbolTable.getNameIndex(next) == setName && this.symbolTable.getParameterCount(next) == 1)
            {
                // Methods that override an accessor are added as well, so overriding getters and
                // setters in other classes are renamed with it.
                methods.addAllSet(collectOverridingMethods(next));
                filter.put(setName, newSetName);
                filterSet.add(setName);
            }
            if (this.symbolTable.getNameIndex(next) != getName || this.symbolTable.getParameterCount(next) != 0)
                continue;
            methods.addAllSet(collectOverridingMethods(next));
            filter.put(getName, newGetName);
            filterSet.add(getName);
        }

        checkFieldConflict(rangeId, newName);

        int targetId = this.symbolTable.getFieldFileId(rangeId);
        String path = this.sourceFiles.getPath(targetId);
        BytecodeNavigator tree = this.treeCache.get(targetId);
        this.treeMutator.visit(tree);
        renameFieldReferences(tree, tree.getRoot(), path, filter, methods);
        this.treeCache.release(targetId);
        // methods holds only the field when no accessor was found. In that case a global-scope
        // field needs no search in other trees; once accessors are involved, other trees are
        // always searched.
        if (this.symbolTable.isGlobalScope(rangeId) && methods.size() <= 1)
            return;
        // setFilter is used rather than a single target value, so trees mentioning any old name
        // (field, getter or setter) are visited.
        this.scopeWalker.setFilter(filterSet);
        while ((targetId = this.scopeWalker.nextConstantMatch()) != -1)
        {
            if (targetId == this.symbolTable.getFieldFileId(rangeId))
                continue;
            if (isCancelled())
                break;
            // finally keeps each get paired with a release even if the walk throws.
            try
            {
                tree = this.treeCache.get(targetId);
                this.treeMutator.visit(tree);
                renameFieldReferences(tree, tree.getRoot(), this.sourceFiles.getPath(targetId), filter, methods);
            }
            finally
            {
                this.treeCache.release(targetId);
            }
        }
    }

    /**
     * Checks for possible field name clashes with the new name.
     * @param nodeId - the ID of the field on which the rename was initiated.
     * @param newName - the new name to be checked.
     */
    private void checkFieldConflict(int nodeId, int newName)
    {
        IntIntMultiMap map = this.symbolTable.getFieldsByName(this.symbolTable.getFieldOwner(nodeId));
        if (map.containsKey(newName))
        {
            int fieldId = map.get(newName);
            addMessage("There already is a field with that name.", this.sourceFiles.getPath(this.symbolTable.getFieldFileId(fieldId)), this.symbolTable.getStartLine(fieldId), this.symbolTable.getStartColumn(fieldId));
        }
        if (this.symbolTable.isGlobalScope(nodeId))
            return;
        this.scopeWalker.resetWithTarget(newName);
        int targetId;
        // Every tree the scope walker matches for the new name is searched, and the tree is
        // released in finally even when the search throws.
        while ((targetId = this.scopeWalker.nextConstantMatch()) != -1)
            try
            {
                BytecodeNavigator tree = this.treeCache.get(targetId);
                checkFieldShadowing(tree, tree.getRoot(), newName, this.symbolTable.getFieldOwner(nodeId));
            }
            finally
            {
                this.treeCache.release(targetId);
            }
    }

    /**
     * Renames references to the renamed field and its accessors across the given AST.
     * @param tree - a BytecodeNavigator instance.
     * @param nodeId - the node to visit.
     * @param path - the path of the compilation unit.
     * @param filter - an IntMap mapping the string IDs of the old names to the string IDs
     *                 of the new names.
     * @param methods - an IntHashSet holding the declaration IDs of the renamed members.
     */
    private void renameFieldReferences(BytecodeNavigator tree, int nodeId, String path, IntMap filter, IntHashSet methods)
    {
        int childCount = tree.getChildCount(nodeId);
        for (int childIndex = childCount - 1; childIndex >= 0; --childIndex)
            renameFieldReferences(tree, tree.getChild(nodeId, childIndex), path, filter, methods);
        if (tree.getOpcode(nodeId) == 1 && filter.containsKey(tree.getStringRef(nodeId)))
            switch (tree.getFirstSlot(nodeId))
            {
                case 19:
                case 20:
                    // The string ID selects the new name, and the declaration ID must be in
                    // methods. Unrelated members that share a name are therefore left alone.
                    if (methods.contains(tree.getSecondSlot(nodeId)))
                        showLocation(path, tree.getStartLine(nodeId), tree.getStartColumn(nodeId), tree.getEndLine(nodeId), tree.getEndColumn(nodeId), this.stringPool.getString(filter.get(tree.getStringRef(nodeId))));
                    break;
                case 15:
                case 16:
                    if (methods.contains(tree.getSecondSlot(nodeId)))
                    {
                        // Only the declaring occurrence triggers the scope check, with fields
                        // included, so each declaration is checked once rather than once per use.
                        if (tree.isDeclaredName(nodeId))
                            checkLocalShadowing(tree, nodeId, filter.get(tree.getStringRef(nodeId)), false);
                        showLocation(path, tree.getStartLine(nodeId), tree.getStartColumn(nodeId), tree.getEndLine(nodeId), tree.getEndColumn(nodeId), this.stringPool.getString(filter.get(tree.getStringRef(nodeId))));
                    }
                    break;
            }
    }

    /**
     * Checks for possible field name clashes with the new name of the field.
     * @param nodeId - the node to visit.
     * @param newName - the string ID of the new name.
     * @param typeId - the ID of the class declaring the field.
     */
    private void checkFieldShadowing(BytecodeNavigator tree, int nodeId, int newName, int typeId)
    {
        // For each opcode 194 node whose child 0 carries the new name, the operand's type is
        // resolved. A message is added when that type's field name set contains typeId. Nodes that
        // cannot be resolved are skipped.
        if (tree.getOpcode(nodeId) == 194 && tree.getStringRef(tree.getChild(nodeId, 0)) == newName)
            try
            {
                int currentTypeId = this.symbolTable.resolveSymbol(tree.getDepth(), tree.getOperand(nodeId));
                if (this.symbolTable.getAllSupertypes(this.symbolTable.getFieldOwner(currentTypeId)).contains(typeId))
                    addMessage("There already is a field with that name.", this.sourceFiles.getPath(tree.getDepth()), tree.getStartLine(tree.getChild(nodeId, 0)), tree.getStartColumn(tree.getChild(nodeId, 0)));
            }
            catch (LoadException ex) {}
        int childCount = tree.getChildCount(nodeId);
        for (int childIndex = 0; childIndex < childCount; ++childIndex)
            checkFieldShadowing(tree, tree.getChild(nodeId, childIndex), newName, typeId);
    }

    /**
     * Checks for possible name clashes with the new name in the scopes enclosing a node.
     * @param nodeId - the node ID of the name to rename.
     * @param newName - the string ID of the new name.
     * @param skipFieldDeclaration - true if fields of enclosing types are not to be checked.
     */
    private void checkLocalShadowing(BytecodeNavigator tree, int nodeId, int newName, boolean skipFieldDeclaration)
    {
        int scopeId;
        int parentId;
        int childId;
        int memberId;
        int methodId;
        int childIndex;
        int childCount;
        parentId = nodeId;
        scopeId = tree.getNext(nodeId);
        // This walks the getNext chain outward from the renamed name and stops before the root.
        // parentId always holds the node the walk came up through, so each scope knows which of
        // its children leads back to the name.
        while (scopeId != tree.getRoot())
        {
            if (tree.getOpcode(scopeId) == 133)
            {
                childCount = tree.getChildCount(scopeId);
                for (childIndex = 0; childIndex < childCount; ++childIndex)
                {
                    childId = tree.getChild(scopeId, childIndex);
                    // Only children before the one on the path are checked. Declarations that come
                    // after the renamed name in this scope are not reported.
                    if (childId == parentId)
                        break;
                    if (tree.getOpcode(childId) == 151)
                    {
                        int controlCount = tree.getChildCount(childId);
                        // Names are read from child 0 of every second child, starting at index 3.
                        // For example, 8 children give indices 3, 5 and 7.
                        for (int controlIndex = 3; controlIndex < controlCount; controlIndex += 2)
                        {
                            memberId = tree.getChild(tree.getChild(childId, controlIndex), 0);
                            if (tree.getStringRef(memberId) == newName)
                                addMessage("There already is a variable with that name.", this.sourceFiles.getPath(tree.getDepth()), tree.getStartLine(memberId), tree.getStartColumn(memberId));
                        }
                    }
                }
            }
            else if (tree.getOpcode(scopeId) == 124)
            {
                memberId = tree.getChild(scopeId, 5);
                childCount = tree.getChildCount(memberId);
                if (childCount > 2)
                {
                    // Entries sit at odd indices from 1 to childCount - 2. For example, 5 children
                    // give indices 1 and 3. Children with opcode 16 are skipped, and child 3 of
                    // every other entry holds the name.
                    for (childIndex = 1; childIndex < childCount - 1; childIndex += 2)
                    {
                        childId = tree.getChild(memberId, childIndex);
                        if (tree.getOpcode(childId) != 16)
                        {
                            methodId = tree.getChild(childId, 3);
                            if (tree.getStringRef(methodId) == newName)
                                addMessage("There already is a parameter with that name.", this.sourceFiles.getPath(tree.getDepth()), tree.getStartLine(methodId), tree.getStartColumn(methodId));
                        }
                    }
                }
            }
            else if (tree.getOpcode(scopeId) == 123)
            {
                memberId = tree.getChild(scopeId, 3);
                childCount = tree.getChildCount(memberId);
                if (childCount > 2)
                {
                    for (childIndex = 1; childIndex < childCount - 1; childIndex += 2)
                    {
                        childId = tree.getChild(memberId, childIndex);
                        if (tree.getOpcode(childId) != 16)
                        {
                            methodId = tree.getChild(childId, 3);
                            if (tree.getStringRef(methodId) == newName)
                                addMessage("There already is a parameter with that name.", this.sourceFiles.getPath(tree.getDepth()), tree.getStartLine(methodId), tree.getStartColumn(methodId));
                        }
                    }
                }
            }
            else if (tree.getOpcode(scopeId) == 149)
            {
                memberId = tree.getChild(tree.getChild(scopeId, 2), 0);
                if (tree.getOpcode(memberId) == 151)
                {
                    childCount = tree.getChildCount(memberId);
                    for (childIndex = 3; childIndex < childCount; childIndex += 2)
                    {
                        childId = tree.getChild(tree.getChild(memberId, childIndex), 0);
                        if (tree.getStringRef(childId) == newName)
                            addMessage("There already is a variable with that name.", this.sourceFiles.getPath(tree.getDepth()), tree.getStartLine(childId), tree.getStartColumn(childId));
                    }
                }
            }
            else if (!skipFieldDeclaration && (tree.getOpcode(scopeId) == 227 || tree.getOpcode(scopeId) == 120 || tree.getOpcode(scopeId) == 220 || tree.getOpcode(scopeId) == 228 || tree.getOpcode(scopeId) == 221 || tree.getOpcode(scopeId) == 121 || tree.getOpcode(scopeId) == 128 || tree.getOpcode(scopeId) == 222 || tree.getOpcode(scopeId) == 129))
                try
                {
                    IntIntMultiMap fields = this.symbolTable.getFieldsByName(this.symbolTable.resolveSymbol(tree.getDepth(), tree.getOperand(scopeId)));
                    if (fields.containsKey(newName))
                    {
                        memberId = fields.get(newName);
                        addMessage("There already is a field with that name.", this.sourceFiles.getPath(this.symbolTable.getFieldFileId(memberId)), this.symbolTable.getStartLine(memberId), this.symbolTable.getStartColumn(memberId));
                    }
                }
                catch (LoadException ex) {}
            parentId = scopeId;
            scopeId = tree.getNext(scopeId);
        }
    }

    /**
     * Creates a different renaming message and adds it to the messages.
     * @param text - the text of the message.
     * @param path - the file path.
     * @param line - the line at which the warning is plotted.
     * @param column - the column at which the warning should be plotted.
     */
    private void addMessage(String text, String path, int line, int column)
    {
        String message;
        if (path == null)
            message = text;
        else
            message = new StringBuffer()
            .append(new StringBuffer()
            .append(new StringBuffer()
            .append(new StringBuffer()
            .append(new StringBuffer().append(new StringBuffer().append(path)
            .append(":").toString()).append(line)
            .toString()).append(":").toString())
            .append(column).toString()).append("\n    ").toString()).append(text)
            .toString();
        // The formatted text is both key and value, so identical warnings are kept only once. The
        // order they are shown in follows Hashtable enumeration, not insertion.
        this.messages.put(message, message);
    }
}
