import java.io.IOException;

/**
 * Hands every setting to DocumentizeContext unchanged and adds no behaviour of its own.
 */
public class BuildTask
extends DocumentizeContext
{
	public BuildTask( ScreenLog screenLog, StringTable strings, String charset, boolean legacyStyled, String tabWidth, String docsDirectory, boolean angleBracketsSwapped, boolean lineNumbers, boolean eValToLTval, boolean simpleLineSearch, String[] window, boolean[] tableOfContents )
	{
		super( screenLog, strings, charset, legacyStyled, tabWidth, docsDirectory, angleBracketsSwapped, lineNumbers, eValToLTval, simpleLineSearch, window, tableOfContents );
	}

	/**
	 * Also takes an InflatingFileInput. The IOException comes from the superclass constructor.
	 */
	public BuildTask( ScreenLog screenLog, StringTable strings, String charset, boolean legacyStyled, String tabWidth, String docsDirectory, boolean angleBracketsSwapped, boolean lineNumbers, boolean eValToLTval, boolean simpleLineSearch, String[] window, boolean[] tableOfContents, InflatingFileInput input )
	throws IOException
	{
		super( screenLog, strings, charset, legacyStyled, tabWidth, docsDirectory, angleBracketsSwapped, lineNumbers, eValToLTval, simpleLineSearch, window, tableOfContents, input );
	}
}
