/**
 * Contract for emitters that edit source files picked by integer indices at line and column
 * positions: inserting or clearing text, generating declarations and docs, replacing imports, and
 * removing references reachable from a class. Formatting choices arrive per call in
 * ConnectionOptions, and AbstractCodeEmitter implements every method declared here.
 */
public interface CodeEmitter {
	public void flush ();
	public void emitWrapped (int nameIndex, int beginLine, int beginColumn, ConnectionOptions options);
	public void emitCommented (int nameIndex, int beginLine, int beginColumn, ConnectionOptions options);
	public void emitTextAt (int nameIndex, int beginLine, int beginColumn, int endLine, int endColumn, String text);
	public void emitPairedLines (int nameIndex, int beginLine1, int beginColumn1, int endLine1, int endColumn1, int beginLine2, int beginColumn2, int endLine2, int endColumn2);
	public void emitVariables (int nameIndex);
	public void emitStatement (int nameIndex, int beginLine, int beginColumn, int variableIndex, int typeIndex, ConnectionOptions options);
	public void emitFieldDecl (int nameIndex, int beginLine, int beginColumn, int modifiers, int nameIndex2, int typeIndex, ConnectionOptions options);
	public void emitMethodDecl (int nameIndex, int beginLine, int beginColumn, int modifiers, int nameIndex2, int returnTypeIndex, int[] paramTypeIndices, int[] paramNameIndices, ConnectionOptions options);
	public void emitClassDoc (int nameIndex, int beginLine, int beginColumn, ConnectionOptions options);
	public void emitImport (int nameIndex, int packageIndex, ConnectionOptions options);
}
