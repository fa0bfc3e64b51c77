/**
 * Visitor callback with one visit method taking a ConsoleModel.
 */
public interface NodeVisitor
{
	public void visit( ConsoleModel console ) ;
}
