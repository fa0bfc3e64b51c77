/*
 * Generates method declarations into a source file through editor hooks that the subclass
 * supplies. Both public operations follow one sequence: open an edit, resolve the path to a file
 * id, acquire its parsed page, find the enclosing class and an insertion point, resolve the class
 * type, then build, insert and select the text, add any needed imports, release the page and end
 * the edit. Each early return or rethrow releases the page if it was acquired and calls endEdit
 * first, and any new exit path must keep that pairing.
 */
import java.io.IOException;

/** Inserts method implementations into a class. */
public abstract class MethodDocGenerator {
    private final StringTable stringTable;
    /**
     * Pages fetched from here, by acquire or get, are paired with a release on the same file id in
     * every shown path.
     */
    private final PageCache pageCache;
    private final Listener listener;
    private final BuildTask buildTask;
    private final ExtendedSession session;
    private final JavaSourceWriter sourceWriter;

    /**
     * Hooks supplied by the subclass: beginEdit and endEdit bracket every public operation, and
     * showError reports a user-facing failure that ends the operation without an exception.
     */
    public abstract void showError(String message);

    public abstract void endEdit();

    public abstract void beginEdit();

    public abstract void replaceText(String filePath, int startLine, int startColumn,
            int endLine, int endColumn, String text);

    public abstract void setSelection(String filePath, int startLine, int endLine);

    public MethodDocGenerator(StringTable stringTable, PageCache pageCache,
            Listener listener, BuildTask buildTask,
            ExtendedSession session, JavaSourceWriter sourceWriter) {
        this.stringTable = stringTable;
        this.pageCache = pageCache;
        this.listener = listener;
        this.buildTask = buildTask;
        this.session = session;
        this.sourceWriter = sourceWriter;
    }

    /**
     * <p>Inserts a declaration for the specified method into the class at the
     * given position, together with the imports it needs.</p>
     */
    public void insertJavadoc(String filePath, int line, int column, int selectedId,
            ConnectionOptions options) {
        this.beginEdit();
        
        // parse file
        int fileId;
        try {
            // A path that cannot be resolved ends the edit and is rethrown unchecked with only the
            // IOException's text; no page is held yet, so nothing is released.
            fileId = this.buildTask.resolvePath(filePath);
        } catch (IOException x) {
            this.endEdit();
            throw new RuntimeException(x.toString());
        }
        // This page is handed back by a pageCache.release call before the method exits.
        BytecodeNavigator tree = this.pageCache.acquire(fileId, true, true);

        // find the class at the given position
        int node = tree.findStatementAt(line, column, line, column);
        if (node == -1) {
            this.showError("Select a place inside a class.");
            this.pageCache.release(fileId);
            this.endEdit();
            return;
        }

        // insert after the first child of the class, or after the member of
        // the class at the given position
        int startLine = tree.getEndLine(tree.getChild(node, 0));
        int startColumn = tree.getEndColumn(tree.getChild(node, 0));
        // The default insertion point is the end of the class node's first child. The node under
        // the caret, or its previous sibling when it is a first child, replaces it only if its
        // getNext link is the class node and its opcode is 123, 124 or 126.
        int expr = tree.findMethodCallNode(line, column);
        if (expr != -1 && tree.isFirstChild(expr)) {
            expr = tree.previousSibling(expr);
        }
        if (expr != -1 && tree.getNext(expr) == node
                && (tree.getOpcode(expr) == 124
                || tree.getOpcode(expr) == 126
                || tree.getOpcode(expr) == 123)) {
            startLine = tree.getEndLine(expr);
            startColumn = tree.getEndColumn(expr);
        }
            
        // determine the type of the class
        int ownerType;
        try {
            // The class type is resolved from the operand of the node that follows the class node;
            // a LoadException releases the page and ends the edit before being rethrown unchecked.
            ownerType = this.session.resolveSymbol(fileId,
                    tree.getOperand(tree.getNext(node)));
        } catch (LoadException x) {
            this.pageCache.release(fileId);
            this.endEdit();
            throw new RuntimeException(x.toString());
        }
        this.listener.visit(tree);
        
        // generate Javadoc and method body
        IntHashSet types = new IntHashSet();
        
        // Two newlines leave a blank line between the preceding code and the new declaration; the
        // comment text, if any, gets its own line before it.
        String replacement = "\n\n";
        String tagName = "";
        // The session's name is tried first when enabled; only if that yields nothing and verbose
        // is set is the method's source Javadoc fetched, with secure passed as its disableTags
        // flag.
        if (options.enabled) {
            tagName = this.session.getName(selectedId);
        }
        if (options.verbose && tagName.length() == 0) {
            tagName = this.getJavadocText(selectedId, options.secure);
        }
        if (tagName.length() > 0) {
            replacement += tagName + "\n";
        }
        int padding = this.session.getTypeContext(ownerType);
        replacement += this.sourceWriter.buildMethodDeclaration(tree,
                startLine, startColumn, padding, selectedId, ownerType,
                options.readOnly);
        // Return, parameter and exception types go into a set, so each is handed to buildImports
        // once; a LoadException stops the collection silently and keeps the types already added.
        try {
            if (this.session.hasReturnType(selectedId)) {
                types.add(this.session.getReturnType(selectedId));
            }
            int count = this.session.getParameterCount(selectedId);
            for (int i = 0; i < count; i++) {
                types.add(this.session.getParameterType(selectedId, i));
            }
            count = this.session.getExceptionCount(selectedId);
            for (int i = 0; i < count; i++) {
                types.add(this.session.getExceptionType(selectedId, i));
            }
        } catch (LoadException x) {
            // ignore
        }

        // insert text
        this.replaceText(filePath, startLine, startColumn, startLine, startColumn,
                replacement);
        // The selection runs from the insertion line down by TextUtil.countLines of the inserted
        // text.
        this.setSelection(filePath, startLine, startLine + TextUtil.countLines(replacement));

        // add import statements
        String imports = this.sourceWriter.buildImports(tree, types, options);
        // The imports are inserted after the method text, at a position the writer reads from the
        // same unedited tree; an empty string skips this second edit.
        if (imports.length() > 0) {
            startLine = this.sourceWriter.getFirstLineNumber(tree);
            startColumn = this.sourceWriter.getLastLineNumber(tree);
            this.replaceText(filePath, startLine, startColumn, startLine, startColumn,
                    imports);
        }
        
        this.pageCache.release(fileId);
        this.endEdit();
    }

    /**
     * <p>Inserts declarations for all inherited abstract methods that the
     * class at the given position does not implement, together with the
     * imports they need.</p>
     */
    public void implementMissingMethods(String filePath, int line, int column,
            ConnectionOptions options) {
        this.beginEdit();
        
        // parse file
        int fileId;
        try {
            fileId = this.buildTask.resolvePath(filePath);
        } catch (IOException x) {
            this.endEdit();
            throw new RuntimeException(x.toString());
        }
        BytecodeNavigator tree = this.pageCache.acquire(fileId, true, true);

        // find the class at the given position
        int node = tree.findStatementAt(line, column, line, column);
        if (node == -1) {
            this.showError("Select a place inside a class.");
            this.pageCache.release(fileId);
            this.endEdit();
            return;
        }

        // insert after the first child of the class, or after the member of
        // the class at the given position
        int startLine = tree.getEndLine(tree.getChild(node, 0));
        int startColumn = tree.getEndColumn(tree.getChild(node, 0));
        int expr = tree.findMethodCallNode(line, column);
        if (expr != -1 && tree.isFirstChild(expr)) {
            expr = tree.previousSibling(expr);
        }
        if (expr != -1 && tree.getNext(expr) == node
                && (tree.getOpcode(expr) == 124
                || tree.getOpcode(expr) == 126
                || tree.getOpcode(expr) == 123)) {
            startLine = tree.getEndLine(expr);
            startColumn = tree.getEndColumn(expr);
        }
            
        // determine the type of the class
        int ownerType;
        try {
            ownerType = this.session.resolveSymbol(fileId,
                    tree.getOperand(tree.getNext(node)));
        } catch (LoadException x) {
            this.pageCache.release(fileId);
            this.endEdit();
            throw new RuntimeException(x.toString());
        }
        this.listener.visit(tree);
        
        // generate Javadoc and method bodies for inherited abstract methods
        IntHashSet types = new IntHashSet();
        
        String replacement = "";
        // Candidates are the type's member methods that are abstract and whose owner is some other
        // type, so abstract methods that the class itself declares are skipped.
        IntHashSet methods = this.session.getMemberMethods(ownerType);
        // The set exposes one shared iterator, so it is reset before the walk.
        methods.iterator.reset();
        while (methods.iterator.hasNext()) {
            int methodId = methods.iterator.next();
            if (AccessFlags.isAbstract(this.session.getMethodFlags(methodId))
                    && this.session.getMethodOwner(methodId) != ownerType) {
                // For two matches the text becomes newline, newline, first declaration, newline,
                // second declaration, with each optional comment line placed just before its
                // declaration.
                if (replacement.length() == 0) {
                    replacement = "\n";
                }
                String declaration = replacement + "\n";
                String tagName = "";
                if (options.enabled) {
                    tagName = this.session.getName(methodId);
                }
                if (options.verbose && tagName.length() == 0) {
                    tagName = this.getJavadocText(methodId, options.secure);
                }
                if (tagName.length() > 0) {
                    declaration += tagName + "\n";
                }
                int padding = this.session.getTypeContext(ownerType);
                // Every declaration is built for the same start position; text already gathered in
                // this batch is not taken into account.
                replacement = declaration + this.sourceWriter.buildMethodDeclaration(tree,
                        startLine, startColumn, padding, methodId, ownerType,
                        options.readOnly);
                try {
                    // Unlike insertJavadoc, the return type is added without a hasReturnType
                    // check.
                    types.add(this.session.getReturnType(methodId));
                    int count = this.session.getParameterCount(methodId);
                    for (int i = 0; i < count; i++) {
                        types.add(this.session.getParameterType(methodId, i));
                    }
                    count = this.session.getExceptionCount(methodId);
                    for (int i = 0; i < count; i++) {
                        types.add(this.session.getExceptionType(methodId, i));
                    }
                } catch (LoadException x) {
                    // ignore
                }
            }
        }
        // An empty string means no candidate matched, and this is reported instead of inserting
        // anything.
        if (replacement.length() == 0) {
            this.showError("This class has no unimplemented methods.");
            this.pageCache.release(fileId);
            this.endEdit();
            return;
        }

        // insert text
        this.replaceText(filePath, startLine, startColumn, startLine, startColumn,
                replacement);
        this.setSelection(filePath, startLine, startLine
                + TextUtil.countLines(replacement));

        // add import statements
        String imports = this.sourceWriter.buildImports(tree, types, options);
        if (imports.length() > 0) {
            startLine = this.sourceWriter.getFirstLineNumber(tree);
            startColumn = this.sourceWriter.getLastLineNumber(tree);
            this.replaceText(filePath, startLine, startColumn, startLine, startColumn,
                    imports);
        }

        this.pageCache.release(fileId);
        this.endEdit();
    }

    /**
     * <p>Returns the Javadoc comment string for the specified method, or an
     * empty string if there is none.</p>
     * 
     * @param methodId the method key
     */
    private String getJavadocText(int methodId, boolean disableTags) {
        // Reads the method's own source file, which can differ from the file being edited, and
        // finds the comment through the method's local index.
        int fileId = this.session.getFileId(methodId);
        // Uses get rather than acquire, but still releases the page on both return paths.
        BytecodeNavigator tree = this.pageCache.get(fileId);
        int comment = tree.findOperand(this.session.getLocalIndex(methodId));
        if (comment == -1) {
            this.pageCache.release(fileId);
            return "";
        }
        // Opcode 123 selects the constructor form of the Javadoc builder; any other comment node
        // gets the method form.
        String result = tree.getOpcode(comment) == 123 ? this.sourceWriter.buildConstructorJavadoc(tree, comment, disableTags)
                : this.sourceWriter.buildMethodJavadoc(tree, comment, disableTags);
        this.pageCache.release(fileId);
        return result;
    }
}
