/**
 * Interface for a callback that is passed each visited object.
 */
public interface ObjectVisitor
{
	/**
	 * Called once for each visited object
	 * @param reader Reader for the visited object
	 */
	void visit(ClassFileReader reader);
}
