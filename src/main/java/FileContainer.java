/*
 * Abstract base for a NamedNode that holds child entries in a FileSystem tree. Subclasses supply
 * the listing of files and folders, as Enumerations or arrays, and lookup by name or by path. They
 * also supply reload, a membership test, deletion, and the creation of files, directories and
 * archives. The constructor only hands tree, parent and name to NamedNode.
 */
import java.io.IOException;
import java.util.Enumeration;

public abstract class FileContainer
extends NamedNode
{
	public FileContainer( FileSystem tree, FileContainer parent, String name )
	{
		super( tree, parent, name );
	}

	/**
	 * Callers must handle all three failure types. A delete can fail on configuration, reporting
	 * or I/O.
	 */
	public abstract void delete()
	throws ConfigurationException, ReportException, IOException;

	public abstract Enumeration enumerateFiles();
	public abstract Enumeration enumerateFolders();

	public abstract AbstractFileEntry[] getEntryArray();
	public abstract FileContainer[] getFolders();

	public abstract NamedNode getEntry( String name );
	public abstract NamedNode findEntry( String[] path );

	public abstract NamedNode findEntry( String path );
	public abstract NamedNode findEntry( String[] path, int from );

	public abstract void reload( boolean recursive );
	public abstract boolean contains( NamedNode node );
	/**
	 * The three create methods declare the same checked exceptions, so a caller of any of them
	 * must handle report, analysis and I/O failures.
	 */
	public abstract void createFile( String fileName )
	throws ReportException, AnalysisException, IOException;
	public abstract void createDirectory( String directoryName )
	throws ReportException, AnalysisException, IOException;
	public abstract void createArchive( String archiveName )
	throws ReportException, AnalysisException, IOException;
}
