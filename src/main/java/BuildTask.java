/*
 * Extends DocumentizeContext with a set of entry-point file ids that the unused-code analysis
 * reads through isEntryPoint. Both constructors pass every argument to the superclass unchanged.
 * The second one also passes an InflatingFileInput and so can throw IOException. Until
 * setEntryPoints is called, the set is empty and isEntryPoint answers false for every file.
 */
import java.io.IOException;

public class BuildTask
extends DocumentizeContext
{
	public BuildTask( ScreenLog screenLog, StringTable strings, String charset, boolean legacyStyled, String tabWidth, String docsDirectory, boolean angleBracketsSwapped, boolean lineNumbers, boolean eValToLTval, boolean simpleLineSearch, String[] window, boolean[] tableOfContents )
	{
		super( screenLog, strings, charset, legacyStyled, tabWidth, docsDirectory, angleBracketsSwapped, lineNumbers, eValToLTval, simpleLineSearch, window, tableOfContents );
	}

	public BuildTask( ScreenLog screenLog, StringTable strings, String charset, boolean legacyStyled, String tabWidth, String docsDirectory, boolean angleBracketsSwapped, boolean lineNumbers, boolean eValToLTval, boolean simpleLineSearch, String[] window, boolean[] tableOfContents, InflatingFileInput input )
	throws IOException
	{
		super( screenLog, strings, charset, legacyStyled, tabWidth, docsDirectory, angleBracketsSwapped, lineNumbers, eValToLTval, simpleLineSearch, window, tableOfContents, input );
	}

	// analysis branch: the files the project starts from, whose declarations the unused code
	// analysis takes as used.
	private IntHashSet entryPoints = new IntHashSet();

	/**
	 * The caller's set is stored by reference, so later changes to it show up in isEntryPoint.
	 * Passing null makes the next isEntryPoint call throw NullPointerException.
	 */
	public void setEntryPoints( IntHashSet files )
	{
		entryPoints = files;
	}

	public boolean isEntryPoint( int file )
	{
		return entryPoints.contains( file );
	}
}
