import com.vallaren.nativeinterface.win32.Win32Interface;

import java.io.File;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Vector;

/**
 * Root for disk drives tree.
 */
public class DiskDrivesRoot extends AbstractFolder
{
	public DiskDrivesRoot (FileSystem owner)
	{
		// The null parent and empty name make this node the top of the drive tree.
		super (owner, null, "");
	}
	public String getName()
	{
		return "[Disk drives]";
	}
	public boolean exists()
	{
		return true;
	}
	public boolean canRead()
	{
		return true;
	}
	public long lastModified()
	{
		return 0;
	}
	public boolean canWrite()
	{
		return false;
	}

	public NamedNode getEntry (String name)
	{
		// Drive entries are stored upper-case, so "c:" finds "C:".
		return super.getEntry (name.toUpperCase());
	}

// Sync
	/**
	 * Lists all available drives of this computer.
	 */
	private String[] listDrives()
	{
		// Use system function if available (on Windows)
		Win32Interface win32 = Win32Interface.getInterface();
		if (win32 != null)
		{
			int drives = win32.getLogicalDrives();
			Vector list = new Vector();
			// Bit j of the mask stands for drive letter 'A'+j. For example, a mask of 5 (binary
			// 101) yields A: and C:.
			for (int j = 0; j<26; j++)
			{
				if ((drives&(1<<j)) != 0)
					list.addElement ((char) ('A'+j) + ":");
			}
			String[] drivez = new String[list.size()];
			list.copyInto (drivez);
			return drivez;
		}
		// Use a heuristic algorithm (unknown systems)
		Vector list = new Vector();
		// Assume A and B are available
		list.addElement ("A:");
		// A: and B: are listed without an exists() check, unlike C to Z.
		list.addElement ("B:");
		for (char ch = 'C'; ch<='Z'; ch++)
		{
			if (new File (ch + ":").exists())
				list.addElement (ch + ":");
		}
		String[] drives = new String[list.size()];
		list.copyInto (drives);
		return drives;
	}
	public void addFolderChild (String name)
	{
		// A: and B: get LocalFileNode and every other drive gets DirectoryLister. This split also
		// decides which drives the recursive reload below skips.
		if (name.equals ("A:") || name.equals ("B:"))
			folders.put (name, new LocalFileNode (owner, this, name));
		else
			folders.put (name, new DirectoryLister (owner, this, name));
	}
	public void addFileChild (String name)
	{
	}
	public synchronized void ensureLoaded()
	{
		// files is null until the first load, so the drive list is built only once here.
		if (files==null)
		{
			initChildren();
			String[] drives = listDrives();
			for (int j = 0; j<drives.length; j++)
				addFolderChild (drives[j]);
		}
	}
	public void reload (boolean recursive)
	{
		synchronized (this)
		{
			// Check if files is here
			if (files == null)
			{
				// On the first call the list is just loaded, with no sync against the system.
				ensureLoaded();
				return;
			}
			String[] names = listDrives();
			HashSet files = new HashSet();
			for (int j = 0; j<names.length; j++)
				files.add (names[j]);
			syncFilesAndFolders (files, new HashSet());
		}
		// Propagate without lock, no need to
		// Don't propagate to locale disks
		if (recursive)
		{
			// The reload is pushed down only when recursive, and never to LocalFileNode drives.
			// This runs after the lock is released.
			for (Enumeration i = folders.elements(); i.hasMoreElements();)
			{
				FileContainer current = (FileContainer) i.nextElement();
				if (!(current instanceof LocalFileNode))
					current.reload (true);
			}
		}
	}

// Methods involved in file removal.
	/**
	 * Resyncs the list of drives with the system,
	 * by removing 'drive'.
	 *
	 * @param drive Drive to remove
	 */
	public void removeDrive (DirectoryLister drive)
	{
		synchronized (this)
		{
			// Check if the node is loaded
			if (files != null)
			{
				// Do that by listing drives
				String[] drives = listDrives();
				HashSet present = new HashSet();
				for (int j = 0; j<drives.length; j++)
					present.add (drives[j]);
				// Remove current
				present.remove (drive.getName());
				syncFilesAndFolders (present, new HashSet());
				// Reload if the sync dropped the children
				if (files == null)
				{
					ensureLoaded();
				}
				else
				{
					String[] names = listDrives();
					HashSet files2 = new HashSet();
					for (int j = 0; j<names.length; j++)
						files2.add (names[j]);
					syncFilesAndFolders (files2, new HashSet());
				}
			}
			else
			{
				ensureLoaded();
			}
		}
	}

// Trash methods
	public void unload()
	{
	}
	/**
	 * The drives list cannot be deleted.
	 */
	public void delete() throws ReportException
	{
		// The drive list has no delete or renameTo, and callers always get ReportException.
		throw new ReportException (this);
	}
	public void renameTo (String newName) throws ReportException
	{
		throw new ReportException (this);
	}
	public void reset()
	{
	}
}
