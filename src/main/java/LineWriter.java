import java.io.IOException;

/**
 * Writes around whole lines of a file: wraps them in a try/catch block, or comments them out.
 * A range that begins and ends at one point stands for the line of that point. Subclasses bind
 * the edits to the editor, as the other code generators do.
 */
public abstract class LineWriter {
	private final StringTable names;
	private final BuildTask files;
	private final ExtendedSession session;
	private final PageCache trees;
	private final Listener listener;
	private final JavaSourceWriter typeFormatter;

	public LineWriter(StringTable names, BuildTask files, ExtendedSession session, PageCache trees,
			Listener listener, JavaSourceWriter typeFormatter) {
		this.names = names;
		this.files = files;
		this.session = session;
		this.trees = trees;
		this.listener = listener;
		this.typeFormatter = typeFormatter;
	}

	public abstract void beginEdit();

	public abstract void endEdit();

	/** The text of the line, without its line break. */
	public abstract String lineAt(String target, int line);

	public abstract void replaceText(String target, int beginLine, int beginColumn, int endLine, int endColumn, String text);

	/**
	 * Wraps the lines in try { ... } catch blocks, one per checked exception that the methods and
	 * constructors called in them declare, or one catch of Exception when they declare none.
	 */
	public void wrapRange(String target, int beginLine, int beginColumn, int endLine, int endColumn, ConnectionOptions options) {
		int fileId;
		try {
			fileId = files.resolvePath(target);
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
		BytecodeNavigator tree = trees.get(fileId);
		listener.visit(tree);
		IntHashSet thrown = new IntHashSet();
		collectThrown(session, tree, tree.getRoot(), beginLine, endLine, thrown);
		String indent = indentOf(lineAt(target, beginLine));
		String inner = options.readOnly ? " " : "\n" + indent;
		StringBuffer catches = new StringBuffer();
		IntHashSet caught = new IntHashSet();
		IntCursor cursor = thrown.iterator();
		for (cursor.reset(); cursor.hasNext(); ) {
			int type = cursor.next();
			if (!coveredBy(type, thrown)) {
				caught.add(type);
				catches.append(catchBlock(typeFormatter.typeName(tree, beginLine, 1, type), indent, inner));
			}
		}
		String imports = typeFormatter.buildImports(tree, caught, options);
		int importLine = typeFormatter.getFirstLineNumber(tree), importColumn = typeFormatter.getLastLineNumber(tree);
		trees.release(fileId);
		if (catches.length() == 0)
			catches.append(catchBlock("Exception", indent, inner));
		beginEdit();
		String last = lineAt(target, endLine);
		replaceText(target, endLine, last.length() + 1, endLine, last.length() + 1, "\n" + indent + "}" + catches);
		for (int line = endLine; line >= beginLine; line--)
			replaceText(target, line, 1, line, 1, "    ");
		replaceText(target, beginLine, 1, beginLine, 1, indent + "try" + inner + "{\n");
		if (imports.length() > 0)
			replaceText(target, importLine, importColumn, importLine, importColumn, imports);
		endEdit();
	}

	/** Puts // before each line of the range. */
	public void commentRange(String target, int beginLine, int beginColumn, int endLine, int endColumn, ConnectionOptions options) {
		beginEdit();
		for (int line = endLine; line >= beginLine; line--) {
			String text = lineAt(target, line);
			int column = indentOf(text).length() + 1;
			replaceText(target, line, column, line, column, "//");
		}
		endEdit();
	}

	private static String catchBlock(String type, String indent, String inner) {
		return (inner.equals(" ") ? " " : "\n" + indent) + "catch (" + type + " e)" + inner + "{\n" + indent
			+ "    e.printStackTrace();\n" + indent + "}";
	}

	/** A type that another of the set is a supertype of is caught with it. */
	private boolean coveredBy(int type, IntHashSet types) {
		IntCursor cursor = types.iterator();
		for (cursor.reset(); cursor.hasNext(); ) {
			int other = cursor.next();
			if (other != type && session.extendsType(type, other))
				return true;
		}
		return false;
	}

	private static String indentOf(String line) {
		int i = 0;
		while (i < line.length() && Character.isWhitespace(line.charAt(i)))
			i++;
		return line.substring(0, i);
	}

	/** The checked exceptions of the methods and constructors that the names on the lines call. */
	static void collectThrown(ExtendedSession session, BytecodeNavigator tree, int node, int beginLine, int endLine, IntHashSet thrown) {
		if (tree.getEndLine(node) < beginLine || tree.getStartLine(node) > endLine)
			return;
		if (tree.getOpcode(node) == 1 && tree.getStartLine(node) >= beginLine) {
			int kind = tree.getFirstSlot(node);
			int method = tree.getSecondSlot(node);
			if ((kind == 20 || kind >= 22 && kind <= 25) && session.isMethod(method)) {
				for (int i = 0; i < session.getExceptionCount(method); i++) {
					try {
						int type = session.getErasure(session.getExceptionType(method, i));
						if (!session.extendsType(type, session.getRuntimeExceptionType()) && !session.extendsType(type, session.getErrorType()))
							thrown.add(type);
					} catch (LoadException e) {
					}
				}
			}
		}
		for (int i = 0; i < tree.getChildCount(node); i++)
			collectThrown(session, tree, tree.getChild(node, i), beginLine, endLine, thrown);
	}
}
