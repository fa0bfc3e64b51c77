import com.vallaren.nativeinterface.win32.Win32Interface;

import java.util.HashSet;

/**
 * DirectoryLister is a subclass of <code>DirectoryNode</code> which lists its directory
 * itself when the Win32 interface is available.
 */
public class DirectoryLister extends DirectoryNode
{
	/**
	 * Construct a filesystem directory node
	 * @param owner Tree owning the node
	 * @param parent Folder holding the directory
	 * @param filename Name of the directory
	 */
	public DirectoryLister(FileSystem owner, FileContainer parent, String filename)
	{
		super(owner,parent,filename);
	}

	/**
	 * Load the directory's file list and update the children.  Without the Win32
	 * interface the parent class implementation is used.
	 * @param recursive Set to true to reload the children as well
	 */
	public void reload(boolean recursive)
	{
		// Without the Win32 interface, the parent class does all the loading.
		if (Win32Interface.getInterface() == null)
		{
			super.reload(recursive);
			return;
		}

		synchronized (this)
		{
			// State 0 skips loading. States 1 and 2 wait for one notify, and even after a wakeup,
			// an interrupt or a spurious return the load runs again.
			switch (this.loadState)
			{
				case 0:

					// Nothing to load

					return;

				case 1:
				case 2:

					// Another thread is busy with the node; wait once before loading

					try
					{
						this.wait();
					}
					catch (InterruptedException eIgnore)
					{
					}
					break;

				default:
					break;
			}
			// State 2 makes other callers wait on this node until the load ends.
			this.loadState = 2;
		}

		HashSet<String> m = new HashSet<>();

		if (this.canRead())
		{
			// A null listing is treated as an empty directory.
			String[] filenames = this.directory.list();

			if (filenames != null)
				for (int i=0; i < filenames.length; i++)
				{
					m.add(filenames[i]);
				}
		}
		else if (!this.exists())
		{
			// Remove the directory from its parent

			DiskDrivesRoot owner = (DiskDrivesRoot) this.getParent();

			// The cast requires the parent to be a DiskDrivesRoot. Waiters are still released
			// below before returning.
			owner.removeDrive(this);

			synchronized (this)
			{
				this.loadState = 3;
				this.notifyAll();
			}
			return;
		}
		syncChildren(m);
		synchronized (this)
		{
			// Waiters are woken before the children are reloaded and the owner is notified, so
			// they do not wait for the recursion.
			this.loadState = 3;
			this.notifyAll();
		}
		if (recursive)
			reloadFolders();
		this.owner.unwatch(this);
	}

	/**
	 * Always fails for this node type
	 * @param newName Not used
	 * @exception ReportException Always thrown
	 */
	public void renameTo(String newName) throws ReportException
	{
		throw new ReportException(this);
	}
}
