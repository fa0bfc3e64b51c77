/**
 * Callbacks for visiting file entries and container nodes; target visits also carry two flags.
 */
public interface CodeVisitor {
	void visitTarget(AbstractFileEntry targ, boolean anno, boolean postfix);

	void visitDeclaration(AbstractFileEntry decl);

	void visitNode(FileContainer node);
}
