/*
 * Extracts a selected expression into a new local variable, with subclasses supplying the edit,
 * cursor and message hooks. checkAndPrompt validates the selection and proposes a name through
 * declareVariable, and performExtraction rewrites the text. Both methods resolve the file to an
 * id, borrow its navigator from sourceCache, locate the leaf and enclosing nodes for the selected
 * range, and release the navigator again, all between startEdit and finishEdit.
 */
import java.io.IOException;

public abstract class AbstractExtractVariable {
	private final StringTable names;
	private final PageCache sourceCache;
	private final Listener analyzer;
	private final BuildTask fileIds;
	private final ExtendedSession typeChecker;
	private final JavaSourceWriter codeGenerator;

	public AbstractExtractVariable(StringTable names, PageCache sourceCache,
			Listener analyzer, BuildTask fileIds,
			ExtendedSession typeChecker,
			JavaSourceWriter codeGenerator) {

		this.names = names;
		this.sourceCache = sourceCache;
		this.analyzer = analyzer;
		this.fileIds = fileIds;
		this.typeChecker = typeChecker;
		this.codeGenerator = codeGenerator;
	}

	public abstract void showError(String message);
	public abstract void declareVariable(String varName);

	public abstract void finishEdit();
	public abstract void startEdit();
	public abstract void insertText(String file, int startLine, int startColumn, int endLine, int endColumn, String replacement);
	public abstract void replaceText(String file, int startLine, int startColumn, int endLine, int endColumn, int methodStartLine, int methodStartColumn);
	public abstract void moveCursor(String file, int line, int column);

	/**
	 * Makes no -1 checks on the leaf or enclosing node; those checks are made in checkAndPrompt.
	 */
	public void performExtraction(String fileName, int startLine, int startColumn, int endLine, int endColumn, String variableName, ConnectionOptions options) {
		startEdit();

		int fileId;
		try {
			fileId = fileIds.resolvePath(fileName);
		} catch(IOException e) {
			throw new RuntimeException(e.toString());
		}

		BytecodeNavigator bcn = sourceCache.get(fileId);
		int leafNode = bcn.findLeafAt(startLine, startColumn, endLine, endColumn);
		int targetMethod = bcn.findEnclosingNode(startLine, startColumn, endLine, endColumn);

		// The analyzer visits the navigator before per-node results such as the link slot are
		// read.
		analyzer.visit(bcn);
		int targetLink = bcn.getLinkSlot(leafNode);
		// A nonzero unboxedType result swaps in the unboxed link. On LoadException the boxed link
		// stays, and that is also the link later passed to buildImports.
		if (typeChecker.unboxedType(targetLink) != 0) {
			try {
				targetLink = typeChecker.unbox(targetLink);
			} catch(LoadException e) {
				/* Ignore: keep the boxed type. */
			}
		}
		String targetTypeName = codeGenerator.typeName(bcn, bcn.getStartLine(targetMethod), bcn.getStartColumn(targetMethod), targetLink);

		/* Add the declaration */
		insertText(fileName, bcn.getEndLine(leafNode), bcn.getEndColumn(leafNode), bcn.getEndLine(leafNode), bcn.getEndColumn(leafNode), variableName);
		insertText(fileName, bcn.getEndLine(leafNode), bcn.getEndColumn(leafNode), bcn.getEndLine(leafNode), bcn.getEndColumn(leafNode), ";\n");
		/* Replace the expression with the new variable name */
		replaceText(fileName, bcn.getStartLine(leafNode), bcn.getStartColumn(leafNode), bcn.getEndLine(leafNode) + 1 /* Compensate for the newly added line */, 1, bcn.getStartLine(targetMethod), bcn.getStartColumn(targetMethod));
		/* Add the variable assignment. */
		insertText(fileName, bcn.getStartLine(targetMethod), bcn.getStartColumn(targetMethod), bcn.getStartLine(targetMethod), bcn.getStartColumn(targetMethod), targetTypeName + " " + variableName + " = ");

		// The cursor lands at the enclosing node's start, where the typed declaration was just
		// inserted.
		moveCursor(fileName, bcn.getStartLine(targetMethod), bcn.getStartColumn(targetMethod));

		IntHashSet types = new IntHashSet();
		types.add(targetLink);
		String imports = codeGenerator.buildImports(bcn, types, options);
		// Imports are inserted only when buildImports returns non-empty text.
		if (imports.length() > 0) {
			int firstLine = codeGenerator.getFirstLineNumber(bcn);
			int lastLine = codeGenerator.getLastLineNumber(bcn);
			insertText(fileName, firstLine, lastLine, firstLine, lastLine, imports);
		}
		sourceCache.release(fileId);
		finishEdit();
	}

	public void checkAndPrompt(String fileName, int startLine, int startColumn, int endLine, int endColumn) {
		startEdit();

		int fileId;
		try {
			fileId = fileIds.resolvePath(fileName);
		} catch(IOException e) {
			throw new RuntimeException(e.toString());
		}

		BytecodeNavigator bcn = sourceCache.get(fileId);
		int leafNode = bcn.findLeafAt(startLine, startColumn, endLine, endColumn);
		int targetMethod = bcn.findEnclosingNode(startLine, startColumn, endLine, endColumn);
		// Every rejection releases the navigator and calls finishEdit before showError, so the get
		// and the startEdit stay paired on each exit path.
		if (leafNode == -1) {
			sourceCache.release(fileId);
			finishEdit();
			showError("Select an expression to be extracted.");
			return;
		}
		if (targetMethod == -1) {
			sourceCache.release(fileId);
			finishEdit();
			showError("Select an expression inside a block to be extracted.");
			return;
		}
		// A leaf whose next node has opcode 146 is refused with the same message as an empty
		// selection.
		if (bcn.getOpcode(bcn.getNext(leafNode)) == 146) {
			sourceCache.release(fileId);
			finishEdit();
			showError("Select an expression to be extracted.");
			return;
		}
		analyzer.visit(bcn);
		if (!bcn.hasAnyValue(leafNode)) {
			sourceCache.release(fileId);
			finishEdit();
			showError("The type of this expression is unknown.");
			return;
		}

		String proposedVarName = "";
		int propertyName = bcn.getPropertyName(leafNode);
		if (propertyName != -1) {
			proposedVarName = names.getString(propertyName);
		}
		sourceCache.release(fileId);
		finishEdit();
		declareVariable(proposedVarName);
	}

}
