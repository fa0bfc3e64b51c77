/**
 * Handler for a kind of version control settings.
 */
public interface VcsHandler
{
	/**
	 * The handler is to interpret the string as an object of type of this VcsHandler.
	 * 
	 * An exception is thrown to signal that the string is not interpretable as an object of type defined.
	 */
	public Object load(String str) throws ParseException;
	
	/**
	 * Returns whether the object is of the type handled by this handler.
	 */
	public boolean accepts(Object obj);
	
	/**
	 * Converts a constructed object of this handler to a line of text.
	 */
	public String describe(Object obj);
	
	/**
	 * Creates a default instance.
	 */
	public Object createDefault();
	
	/**
	 * The name of the vcs.
	 */
	public String getName();
	

	
}
