/*
 * Keeps a folder's child files and child folders in two name-keyed tables that a subclass fills on
 * demand through ensureLoaded and the add hooks. The sync methods reconcile those tables against a
 * fresh set of names. For each vanished name they unload the entry, drop it and fire a deleted
 * event; for each new name they call an add hook and fire a created event once the child can be
 * found. The lookup methods resolve single names or slash-separated paths, including "..", by
 * walking child containers. initChildren must create the tables before anything reads them.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

public abstract class AbstractFolder extends FileContainer
{
    /**
     * Maps a child name to its AbstractFileEntry; getEntryArray and unload cast every value to
     * that type. It stays null until initChildren runs, which unload tolerates.
     */
    public Hashtable files;
    /**
     * Maps a child name to its FileContainer. When both tables hold a name, getEntry returns the
     * folder.
     */
    public Hashtable folders;

    public AbstractFolder (FileSystem owner, FileContainer parent, String name)
    {
	super (owner, parent, name);
    }

    /**
     * Must run before the sync, enumeration and lookup methods, because they read both tables
     * without a null check. Calling it again discards any children already held.
     */
    public void initChildren()
    {
	files = new Hashtable();
	folders = new Hashtable();
    }

    /**
     * Consumes the caller's set: names that are already known are removed from it, so after the
     * two table passes it holds only new names. Example: tables {a, b} and children {b, c} delete
     * a and add c.
     */
    public void syncChildren (HashSet children)
    {
	// Handle the folders.

	for (Enumeration folderNames = folders.keys();
	    folderNames.hasMoreElements(); )
	{
	    String oldName = (String)folderNames.nextElement();

	    if (children.contains (oldName))
		children.remove (oldName);
	    else
	    {
		// The entry is looked up before it is removed, since getEntry could not find it
		// afterwards.
		NamedNode oldEntry = getEntry (oldName);
		oldEntry.unload();
		folders.remove (oldName);
		super.owner.fireDeleted (oldEntry, false);
	    }
	}

	// Handle the files.

	for (Enumeration fileNames = files.keys();
	    fileNames.hasMoreElements(); )
	{
	    String oldName = (String)fileNames.nextElement();

	    if (children.contains (oldName))
		children.remove (oldName);
	    else
	    {
		NamedNode oldEntry = getEntry (oldName);
		files.remove (oldName);
		folders.remove (oldName);
		oldEntry.unload();
		super.owner.fireDeleted (oldEntry, false);
	    }
	}

	for (Iterator i = children.iterator(); i.hasNext(); )
	{
	    String newName = (String)i.next();
	    // The add hooks do nothing by default, so getEntry may return null and then no event is
	    // fired. A directory node classifies the name as a folder, an archive or a file.
	    addChild (newName);
	    NamedNode newEntry;
	    newEntry = getEntry (newName);

	    if (newEntry != null)
		super.owner.fireCreated (newEntry, false);
	}
    }

    /**
     * Does the same reconciliation as syncChildren but with one name set per kind, so a name can
     * move between tables. A folder name missing from folderNames is deleted even if fileNames
     * lists it. Both sets are consumed.
     */
    public void syncFilesAndFolders (HashSet folderNames, HashSet fileNames)
    {
	// Handle the folders.

	for (Enumeration folderNamesE = folders.keys();
	    folderNamesE.hasMoreElements(); )
	{
	    String oldName = (String)folderNamesE.nextElement();

	    if (folderNames.contains (oldName))
		folderNames.remove (oldName);
	    else
	    {
		NamedNode oldEntry = getEntry (oldName);
		folders.remove (oldName);
		oldEntry.unload();
		super.owner.fireDeleted (oldEntry, false);
	    }
	}

	for (Iterator i = folderNames.iterator(); i.hasNext(); )
	{
	    String newName = (String)i.next();
	    addFolderChild (newName);
	    NamedNode newEntry = getEntry (newName);

	    if (newEntry != null)
		super.owner.fireCreated (newEntry, false);
	}

	// Handle the files.

	for (Enumeration fileNamesE = files.keys();
	    fileNamesE.hasMoreElements(); )
	{
	    String oldName = (String)fileNamesE.nextElement();

	    if (fileNames.contains (oldName))
		fileNames.remove (oldName);
	    else
	    {
		NamedNode oldEntry = getEntry (oldName);
		files.remove (oldName);
		oldEntry.unload();
		super.owner.fireDeleted (oldEntry, false);
	    }
	}

	for (Iterator i = fileNames.iterator(); i.hasNext(); )
	{
	    String newName = (String)i.next();

	    // An archive name first tries a directory-style child. Any exception from that falls back
	    // to a plain file child, so an unopenable archive still appears.
	    if (super.owner.getSettings().isArchive (newName))
	    {
		try { addDirectoryChild (newName); }
		catch (Exception e)
		{
		    // If we are unable to open the archive, make a plain file.

		    addFileChild (newName);
		}
	    }
	    else
		addFileChild (newName);

	    NamedNode newEntry = getEntry (newName);

	    if (newEntry != null)
		super.owner.fireCreated (newEntry, false);
	}
    }

    /**
     * Calls reload(true) on each direct child folder; file children are left as they are.
     */
    public void reloadFolders()
    {
	Enumeration children = folders.elements();

	while (children.hasMoreElements())
	    ((FileContainer)children.nextElement()).reload (true);
    }

    public Enumeration enumerateFiles() { ensureLoaded(); return (files.elements()); }
    public Enumeration enumerateFolders() { ensureLoaded(); return (folders.elements()); }

    /**
     * Returns a snapshot of the file children only. It is copied while holding this object's lock,
     * so the array size matches its contents, and later table changes do not alter it.
     */
    public AbstractFileEntry[] getEntryArray()
    {
	ensureLoaded();

	synchronized (this)
	{
	    AbstractFileEntry[] clone = new AbstractFileEntry[files.size()];
	    int i = 0;

	    for (Enumeration e = files.elements(); e.hasMoreElements(); )
		clone[i++] = (AbstractFileEntry)e.nextElement();
	    return (clone);
	}
    }

    public FileContainer[] getFolders()
    {
	ensureLoaded();

	synchronized (this)
	{
	    FileContainer[] clone = new FileContainer[folders.size()];
	    int i = 0;

	    for (Enumeration e = folders.elements(); e.hasMoreElements(); )
		clone[i++] = (FileContainer)e.nextElement();
	    return (clone);
	}
    }

    public boolean isEmpty()
    {
	ensureLoaded();
	return (files.size() == 0 && folders.size() == 0);
    }

    /**
     * Returns null when neither table has the name.
     */
    public NamedNode getEntry (String relativeName)
    {
	NamedNode concept;
	ensureLoaded();

	concept = (FileContainer)folders.get (relativeName);
	return (concept != null ?
	    concept : (AbstractFileEntry)files.get (relativeName));
    }

    public boolean isFolder() { return (true); }

    /**
     * Unloads each child but keeps both tables, so the entries stay listed.
     */
    public void unload()
    { 
	if (files != null)
	    for (Enumeration e = files.elements(); e.hasMoreElements(); )
		((AbstractFileEntry)e.nextElement()).unload();

	if (folders != null)
	    for (Enumeration e = folders.elements(); e.hasMoreElements(); )
		((FileContainer)e.nextElement()).unload();
    }

    public NamedNode findEntry (String[] relativeName)
    {
	ensureLoaded();

	if (relativeName.length == 0)
	    return (this);
	else
	    return (findEntry (relativeName, 0));
    }   

    /**
     * Splits on both / and \, so "a//b\c" becomes [a, b, c]. A string made only of separators
     * yields no tokens and resolves to this folder.
     */
    public NamedNode findEntry (String relativeName)
    {
	if (relativeName.length() == 0)
	    return (this);

        StringTokenizer t = new StringTokenizer (relativeName, "/\\");
        Vector tokens = new Vector();

        while (t.hasMoreTokens())
        {
            String token = t.nextToken();

            if (token.length() != 0)
                tokens.addElement (token);
	}

        String[] arrayTokens = new String[tokens.size()];
        tokens.copyInto (arrayTokens);

        return (findEntry (arrayTokens));
    }

    /**
     * Resolves one name per level and recurses into the child container. ".." moves to the parent,
     * or stays here at the root. Example: [src, .., lib] goes to src, comes back to this folder,
     * then returns its entry lib. A missing step, or a file in a middle position (the
     * ClassCastException), yields null.
     */
    public NamedNode findEntry (String[] relativeName, int from)
    {
	NamedNode concept;
	ensureLoaded();

	if ("..".equals (relativeName[from]))
	    concept = (isRoot() ? (NamedNode)this : (NamedNode)getParent());
	else
	    concept = (NamedNode)getEntry (relativeName[from]);

	if (from == relativeName.length - 1)
	    return (concept);
	else if (concept != null)
	    try { return (((FileContainer)concept).findEntry (relativeName, from + 1)); }
	    catch (ClassCastException e) { }

	return (null);
    }

    public boolean isFile() { return (false); }

    /**
     * Walks n's parent chain. Returns true when this folder is n itself or any ancestor of it, and
     * false when the chain ends at null.
     */
    public boolean contains (NamedNode n)
    {
	for (; n != this && n != null; n = n.getParent());

	if (n == this)
	    return (true);

	return (false);
    }   
    
    /**
     * Always throws ReportException carrying this folder. The same holds for createFile and
     * createArchive.
     */
    public void createDirectory (String name)
	throws ReportException, AnalysisException, IOException
    {
	throw new ReportException (this);
    }

    public void createFile (String name)
	throws ReportException, AnalysisException, IOException
    {
	throw new ReportException (this);
    }

    public void createArchive (String name)
	throws ReportException, AnalysisException, IOException
    {
	throw new ReportException (this);
    }

    /**
     * getEntry, isEmpty, the enumeration methods and the array snapshots call this before reading
     * the tables.
     */
    public abstract void ensureLoaded();
    /**
     * The sync methods fire a created event only when the hook has stored the new child in files
     * or folders.
     */
    public void addArchiveChild (String relativeName) { }
    public void addFolderChild (String relativeName) { }

    public void addFileChild (String relativeName) { }
    public void addDirectoryChild (String relativeName) { }
    public void addChild (String relativeName) { }
}
