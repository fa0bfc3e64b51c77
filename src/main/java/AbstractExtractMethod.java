/*
 * Extracts statements through two calls that each look up the range again. checkAndPrompt fetches
 * the file's tree from sourceCache by file id, finds the statements and their enclosing
 * declaration, and runs the analyzer. It rejects the range when statementsIn or findEnclosingAt
 * fails, or when more than one local from the statements is read later. Only then does it call
 * declareMethod. performExtraction does the same lookups and analysis, builds the header, call and
 * imports as strings, and sends every change through the abstract editor callbacks. Both calls
 * release the cached tree on every path that returns normally.
 */
import java.io.IOException;

/**
 * checkAndPrompt validates a selection of whole statements and proposes a name. performExtraction
 * then moves the statements into a new method after the enclosing one and calls it in their place,
 * through the abstract editor callbacks. The locals that the statements read from outside become
 * parameters; one local they declare and that is used after them becomes the result.
 */
public abstract class AbstractExtractMethod {
	/**
	 * Turns the string ref of an identifier node into its text; name() is its only reader.
	 */
	private final StringTable names;
	private final PageCache sourceCache;
	private final Listener analyzer;
	/**
	 * Maps a file path to the id that keys sourceCache.
	 */
	private final BuildTask fileIds;
	private final ExtendedSession typeChecker;
	private final JavaSourceWriter codeGenerator;

	public AbstractExtractMethod(StringTable names, PageCache sourceCache,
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
	public abstract void declareMethod(String methodName);

	public abstract void finishEdit();
	public abstract void startEdit();
	public abstract void insertText(String file, int startLine, int startColumn, int endLine, int endColumn, String replacement);
	public abstract void replaceText(String file, int startLine, int startColumn, int endLine, int endColumn, int targetLine, int targetColumn);
	public abstract void moveCursor(String file, int line, int column);

	public void checkAndPrompt(String fileName, int startLine, int startColumn, int endLine, int endColumn) {
		// resolve turns an IOException into an unchecked exception, so a path that cannot be
		// resolved ends the call before anything is taken from the cache.
		int fileId = resolve(fileName);
		BytecodeNavigator bcn = sourceCache.get(fileId);
		IntArrayList statements = statementsIn(bcn, startLine, startColumn, endLine, endColumn);
		// statementsIn gives null when no node is found at the range, when a statement crosses the
		// range's edge, or when no statement lies wholly inside; findEnclosingAt gives -1 when no
		// enclosing declaration is found.
		if (statements == null || bcn.findEnclosingAt(startLine, startColumn, endLine, endColumn) == -1) {
			sourceCache.release(fileId);
			showError("Select whole statements inside a method to be extracted.");
			return;
		}
		// The analyzer visits the tree before results reads identifier slots; performExtraction
		// keeps the same order.
		analyzer.visit(bcn);
		// Zero or one result is accepted: with one, performExtraction declares that local at the
		// call site from the new method's return value.
		if (results(bcn, statements).size() > 1) {
			sourceCache.release(fileId);
			showError("The statements set more than one variable that is used after them.");
			return;
		}
		sourceCache.release(fileId);
		declareMethod("");
	}

	/** Assumes the selection already passed checkAndPrompt. */
	public void performExtraction(String fileName, int startLine, int startColumn, int endLine, int endColumn, String methodName, ConnectionOptions options) {
		// Every insert, replace and cursor move below falls between startEdit and finishEdit.
		startEdit();
		int fileId = resolve(fileName);
		BytecodeNavigator bcn = sourceCache.get(fileId);
		IntArrayList statements = statementsIn(bcn, startLine, startColumn, endLine, endColumn);
		int method = bcn.findEnclosingAt(startLine, startColumn, endLine, endColumn);
		analyzer.visit(bcn);
		// first and last bound the text that moves; every type name below is resolved at the first
		// statement's start position.
		int first = statements.get(0), last = statements.get(statements.size() - 1);
		int line = bcn.getStartLine(first), column = bcn.getStartColumn(first);

		// The locals read in the statements but declared before them, each once, in order.
		IntArrayList params = new IntArrayList();
		collectParameters(bcn, statements, params);
		String paramList = "", arguments = "";
		// Collects the type of each parameter and of the result, so buildImports can add the
		// imports that the new method's header needs.
		IntHashSet types = new IntHashSet();
		for (int i = 0; i < params.size(); i++) {
			int use = params.get(i);
			types.add(bcn.getLinkSlot(use));
			// For uses of int a and then String s, paramList becomes "int a, String s" and
			// arguments "a, s"; every entry but the first is preceded by ", ".
			paramList += (i > 0 ? ", " : "") + codeGenerator.typeName(bcn, line, column, bcn.getLinkSlot(use)) + " " + name(bcn, use);
			arguments += (i > 0 ? ", " : "") + name(bcn, use);
		}
		IntArrayList result = results(bcn, statements);
		String returnType = "void", call = methodName + "(" + arguments + ");", returned = "";
		// With a result local total of type int and a method named m, call becomes "int total =
		// m(a, s);" and the body ends in "return total;".
		if (result.size() == 1) {
			int declaration = result.get(0);
			types.add(bcn.getLinkSlot(declaration));
			returnType = codeGenerator.typeName(bcn, line, column, bcn.getLinkSlot(declaration));
			call = returnType + " " + name(bcn, declaration) + " = " + call;
			returned = "return " + name(bcn, declaration) + ";\n";
		}
		IntHashSet thrown = new IntHashSet();
		for (int i = 0; i < statements.size(); i++)
			LineWriter.collectThrown(typeChecker, bcn, statements.get(i), 1, Integer.MAX_VALUE, thrown);
		String throwsList = "";
		// The first type brings " throws " and later ones ", ", giving for example " throws
		// IOException, InterruptedException".
		for (thrown.iterator.reset(); thrown.iterator.hasNext(); ) {
			int type = thrown.iterator.next();
			throwsList += (throwsList.length() == 0 ? " throws " : ", ") + codeGenerator.typeName(bcn, line, column, type);
		}
		// A static enclosing method gets a static new method, so the call also compiles there.
		boolean isStatic = AccessFlags.isStatic(bcn.getAccessFlags(method));
		String head = "\n\nprivate " + (isStatic ? "static " : "") + returnType + " " + methodName + "(" + paramList + ")" + throwsList
			+ (options.readOnly ? " {\n" : "\n{\n");
		int endLine2 = bcn.getEndLine(method), endColumn2 = bcn.getEndColumn(method);

		/* The new method after the enclosing one, with an empty line for the statements */
		insertText(fileName, endLine2, endColumn2, endLine2, endColumn2, head + "\n" + returned + "}");
		/* The statements move into it */
		replaceText(fileName, line, column, bcn.getEndLine(last), bcn.getEndColumn(last), endLine2 + TextUtil.countLines(head), 1);
		/* The call takes their place */
		insertText(fileName, line, column, line, column, call);
		moveCursor(fileName, line, column);

		String imports = codeGenerator.buildImports(bcn, types, options);
		if (imports.length() > 0) {
			int firstLine = codeGenerator.getFirstLineNumber(bcn);
			int lastLine = codeGenerator.getLastLineNumber(bcn);
			insertText(fileName, firstLine, lastLine, firstLine, lastLine, imports);
		}
		sourceCache.release(fileId);
		finishEdit();
	}

	private int resolve(String fileName) {
		try {
			return fileIds.resolvePath(fileName);
		} catch (IOException e) {
			// Only e.toString() travels in the new exception; the IOException is not attached as
			// its cause.
			throw new RuntimeException(e.toString());
		}
	}

	private String name(BytecodeNavigator bcn, int ident) {
		return names.getString(bcn.getStringRef(ident));
	}

	/** The statements of the innermost block that lie wholly in the range; null when one lies across its edge. */
	private static IntArrayList statementsIn(BytecodeNavigator bcn, int startLine, int startColumn, int endLine, int endColumn) {
		// The statements are taken from the node findNodeAt returns; -1 means no node matched.
		int block = bcn.findNodeAt(startLine, startColumn, endLine, endColumn);
		if (block == -1)
			return null;
		IntArrayList result = new IntArrayList();
		// The first and last children are skipped; only the children between them are tested as
		// statements.
		for (int i = 1; i < bcn.getChildCount(block) - 1; i++) {
			int s = bcn.getChild(block, i);
			boolean starts = !before(bcn.getStartLine(s), bcn.getStartColumn(s), startLine, startColumn);
			boolean ends = !before(endLine, endColumn, bcn.getEndLine(s), bcn.getEndColumn(s));
			// For a range from 4:1 to 9:1, a child from 3:5 to 5:2 has starts false, ends true and
			// outside false, so the whole result becomes null.
			boolean outside = !before(bcn.getStartLine(s), bcn.getStartColumn(s), endLine, endColumn)
				|| !before(startLine, startColumn, bcn.getEndLine(s), bcn.getEndColumn(s));
			if (starts && ends)
				result.add(s);
			else if (!outside)
				return null;
		}
		return result.size() == 0 ? null : result;
	}

	private static boolean before(int line1, int column1, int line2, int column2) {
		// Strictly earlier: equal positions give false, so a child that starts exactly at the
		// range start counts as starting inside.
		return line1 < line2 || line1 == line2 && column1 < column2;
	}

	private static boolean inside(BytecodeNavigator bcn, IntArrayList statements, int node) {
		int first = statements.get(0), last = statements.get(statements.size() - 1);
		// Both bounds are inclusive: a node that starts with the first statement or ends with the
		// last still counts as inside.
		return !before(bcn.getStartLine(node), bcn.getStartColumn(node), bcn.getStartLine(first), bcn.getStartColumn(first))
			&& !before(bcn.getEndLine(last), bcn.getEndColumn(last), bcn.getEndLine(node), bcn.getEndColumn(node));
	}

	/** Uses of locals and parameters (kinds 2 and 3) whose declaration lies outside the statements. */
	private void collectParameters(BytecodeNavigator bcn, IntArrayList statements, IntArrayList params) {
		IntHashSet seen = new IntHashSet();
		IntArrayList idents = new IntArrayList();
		for (int i = 0; i < statements.size(); i++)
			collectIdentifiers(bcn, statements.get(i), idents);
		for (int i = 0; i < idents.size(); i++) {
			int ident = idents.get(i), kind = bcn.getFirstSlot(ident), declaration = bcn.getSecondSlot(ident);
			// seen is keyed on the declaration, so a local read three times becomes one parameter,
			// represented by its first use; name() and getLinkSlot then read that use.
			if ((kind == 2 || kind == 3) && !inside(bcn, statements, declaration) && !seen.contains(declaration)) {
				seen.add(declaration);
				params.add(ident);
			}
		}
	}

	/** The declarations of locals (kind 1) in the statements that are used after them. */
	private IntArrayList results(BytecodeNavigator bcn, IntArrayList statements) {
		IntArrayList idents = new IntArrayList();
		// Walks the whole file, not only the enclosing method, so any use of kind 2 that starts
		// after the last statement counts.
		collectIdentifiers(bcn, bcn.getRoot(), idents);
		IntHashSet seen = new IntHashSet();
		IntArrayList result = new IntArrayList();
		int last = statements.get(statements.size() - 1);
		for (int i = 0; i < idents.size(); i++) {
			int ident = idents.get(i), declaration = bcn.getSecondSlot(ident);
			// For a local declared in the statements and read twice later, only the first read
			// adds its declaration; a read of a local declared outside is dropped by inside().
			if (bcn.getFirstSlot(ident) == 2 && before(bcn.getEndLine(last), bcn.getEndColumn(last), bcn.getStartLine(ident), bcn.getStartColumn(ident))
					&& inside(bcn, statements, declaration) && !seen.contains(declaration)) {
				seen.add(declaration);
				result.add(declaration);
			}
		}
		return result;
	}

	private static void collectIdentifiers(BytecodeNavigator bcn, int node, IntArrayList out) {
		// Nodes with opcode 1 are added in pre-order, parent before children and children from
		// left to right, which gives collectParameters its parameter order.
		if (bcn.getOpcode(node) == 1)
			out.add(node);
		for (int i = 0; i < bcn.getChildCount(node); i++)
			collectIdentifiers(bcn, bcn.getChild(node, i), out);
	}
}
