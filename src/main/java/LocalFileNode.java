/**
 * A directory node that cannot be renamed. When its directory is missing, exists() unloads the
 * node and marks it active before returning.
 */
public class LocalFileNode extends DirectoryNode
{
	public LocalFileNode( FileSystem fileTree, FileContainer parent, String name )
	{
		super( fileTree, parent, name );
	}

	public synchronized boolean exists()
	{
		if( this.directory.exists() )
		{
			return true;
		}
		else
		{
			unload();
			this.active = true;
			return true;
		}
	}

	public void renameTo( String newName )
	throws ReportException
	{
		// Always throws, for any name.
		throw new ReportException( this );
	}
}
