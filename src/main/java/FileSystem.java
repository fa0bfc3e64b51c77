/*
 * Resolves path strings to nodes of a file tree whose root comes from DirectoryNode.createRoot,
 * and keeps two caches: token arrays to nodes and nodes to qualified names. The instance listens
 * to its own created, deleted and renamed events, so each such event clears both caches before
 * other listeners hear of it. Observers are kept per file entry; notifyChangedWatched tells them
 * of entries whose checkModified reports a change, and a suspended flag lets one refresh request
 * be skipped. ensureExists and createFile build missing folders and a file along a path, and
 * getRootOf climbs from a Java source to the folder its package starts in.
 */
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileSystem implements FileSystemListener
{

    /**
     * Set only in the constructor; setRoot and setRootAndNotify pass a new root to the notifier
     * instead of assigning this field.
     */
    private FileContainer root;

    /**
     * Keys are StringArrayKey wrappers of path tokens, values the resolved NamedNode; only
     * successful lookups are stored.
     */
    private Hashtable pathCache;
    private Hashtable nameCache;
    /**
     * True only when the root built by the constructor is a DiskDrivesRoot; join reads it to
     * decide whether to put a leading separator.
     */
    private boolean isWindows;
    private ArchiveFilter settings;

    /**
     * listeners get created, deleted and renamed events; watchers maps each AbstractFileEntry to a
     * Vector of its Observers and is locked whenever observers are added or removed.
     */
    private Vector listeners;
    private Hashtable watchers;
    private FileWatcher notifier;
    private Vector refreshListeners;



    public FileSystem()
    {
        this.pathCache = new Hashtable();
        this.nameCache = new Hashtable();

        this.listeners = new Vector();
        this.watchers = new Hashtable();
        this.notifier = new FileWatcher(this);


        this.root = DirectoryNode.createRoot(this);
        if (this.root instanceof DiskDrivesRoot)
            this.isWindows = true;

        this.settings = new ArchiveFilter();

        // The listener list is empty at this point, so this instance is its first entry and clears
        // the caches before any other listener runs.
        this.addListener(this);
        this.refreshListeners = new Vector();
    }

    /**
     * Joins with the platform separator and adds a leading one only when the platform is not
     * Windows; for example {"home","a"} becomes "/home/a" with "/", and {"C:","x"} becomes "C:\x"
     * on Windows; no items give "".
     */
    public String join(String[] items) {
        String symbol = File.separator;
        if (items.length == 0)
            return "";

        String result = isWindowsPlatform() ? items[0] : (symbol + items[0]);
        for (int i = 1; i < items.length; i ++)
            result = result + symbol + items[i];

        return result;
    }

    public void setSettings(ArchiveFilter settings)
    {
        this.settings = settings;
    }

    public ArchiveFilter getSettings()
    {
        return this.settings;
    }


    public FileContainer getRoot()
    {
        return this.root;
    }

    public void setRootAndNotify(FileContainer root, boolean notify)
    {
        notifier.queueChange(root, notify);
    }


    /**
     * Each node's qualified name is computed once and reused until an event clears the cache.
     */
    public String nameOf(NamedNode node)
    {
        String value = (String)this.nameCache.get(node);
        if (value != null)
            return value;

        value = node.getQualifiedName();
        this.nameCache.put(node, value);
        return value;
    }


    /**
     * A cache miss falls through to the root's own lookup; a null result is not cached, so a path
     * that appears later is found on the next call.
     */
    public NamedNode findEntry(String[] tokens)
    {
        StringArrayKey key = new StringArrayKey(tokens);
        NamedNode result = (NamedNode)this.pathCache.get(key);
        if (result == null)
        {
            result = this.resolveEntry(tokens);
        }
        if (result != null)
            this.pathCache.put(key, result);

        return result;
    }

    /**
     * The raw tokens are tried first; only on a miss is the path made canonical, which resolves
     * "." and ".." segments, for example "/a/b/../c" then becomes "/a/c". An IOException from
     * canonicalization gives null.
     */
    public NamedNode find(String path)
    {
        if (path.equals(""))
            return null;

        NamedNode result = findByTokens(path);
        if (result != null)
            return result;

        File file = new File(path);
        try
        {
            String newPath = file.getCanonicalPath();
            if (newPath != null)
                return findByTokens(newPath);
            return null;
        }
        catch (IOException ioe)
        {
            return null;
        }
    }

    public NamedNode findNode(String path)
    {
        return find(path);
    }

    /**
     * Splits on both '/' and '\', and StringTokenizer drops empty tokens, so "/a//b" and "a\b"
     * both give {"a","b"}.
     */
    private NamedNode findByTokens(String path)
    {
        StringTokenizer tokens = new StringTokenizer(path, "/\\");
        String[] names = new String[tokens.countTokens()];

        int i = 0;
        while (tokens.hasMoreTokens())
        {
            names[i++] = tokens.nextToken();
        }

        return this.findEntry(names);
    }

    /**
     * Creates each missing component under the parent. A ParseFailure is thrown for any file
     * node on the way, and a ReportException when a missing component's parent is not writable.
     */
    public void ensureExists(String path)
        throws ParseFailure, ReportException, IOException
    {
        // An existing folder needs nothing more; an existing file in its place is an error.
        NamedNode entry = find(path);

        if (entry != null)
        {
            if (entry.isFile())
                throw new ParseFailure((AbstractFileEntry)entry);
           return;
        }

        // The walk starts at the root and descends one component at a time, creating each missing
        // folder.
        FileContainer parent = getRoot();

        StringTokenizer tokens = new StringTokenizer(path, "/\\");

        while (tokens.hasMoreTokens())
        {
            String pathName = tokens.nextToken();

            if (!pathName.equals(""))
            {
                NamedNode node = parent.getEntry(pathName);
                if (node == null)
                {
                    if (parent.canWrite())
                    {
                        try
                        {
                            parent.createDirectory(pathName);
                            node = parent.getEntry(pathName);
                        }
                        catch(AnalysisException ex)
                        {
                            // When createDirectory fails, the component is looked up again by the
                            // last segment of its canonical path, which can differ from pathName
                            // because canonicalization may rewrite the name.
                            try
                            {
                                File file = new File(parent.getQualifiedName() + File.separator + pathName);
                                String newPath = file.getCanonicalPath();
                                int i = newPath.lastIndexOf(File.separatorChar);
                                newPath = newPath.substring(i + 1, newPath.length());
                                node = parent.getEntry(newPath);
                                if (node == null)
                                {
                                    // A folder made on disk since the parent was read: read it again.
                                    parent.reload(false);
                                    node = parent.getEntry(newPath);
                                }
                                if (node == null)
                                    throw new InternalError("null entry - " + parent.getQualifiedName() + " : " + newPath + "!");
                                if (node.isFile())
                                    throw new ParseFailure((AbstractFileEntry)node);
                            }
                            catch(IOException ioexception)
                            {
                                throw new InternalError("getCanonicalPath!");
                            }
                        }
                    }
                    else
                    {
                        // The path stops at the first missing component whose parent refuses
                        // writes.
                        throw new ReportException(parent);
                    }
                }
                else
                if (node.isFile())
                    throw new ParseFailure((AbstractFileEntry)node);

                // Any node that is not a file is treated as a FileContainer for the next step.
                parent = (FileContainer)node;
            }
        }

    }

    public AbstractFileEntry createFile(String path)
        throws ParseFailure, ReportException, IOException, AnalysisException
    {
        // The split is at the last '/' or '\'; for "/tmp/a/b.txt" the parent is "/tmp/a" and the
        // new name "b.txt". A path with neither separator gives null.
        int index = Math.max(path.lastIndexOf('\\'), path.lastIndexOf('/'));
        if (index < 0)
            return null;

        String parentDir = path.substring(0, index);
        // Missing folders are made first so that the parent can be found and asked to create the
        // file.
        ensureExists(parentDir);
        String newPath = path.substring(index + 1, path.length());
        FileContainer dir = (FileContainer)find(parentDir);
        dir.createFile(newPath);
        return (AbstractFileEntry)find(path);
    }


    public void addRefreshListener(FileTreeRefreshListener newVal)
    {
        refreshListeners.addElement(newVal);
    }

    public void addListener(FileSystemListener newVal)
    {
        listeners.addElement(newVal);
    }

    public void removeListener(FileSystemListener newVal)
    {
        listeners.removeElement(newVal);
    }


    /**
     * A node already in the table returns at once without changing its observer list.
     */
    public void addWatcher(AbstractFileEntry node, Observer observer)
    {
        synchronized(watchers)
        {
            if (watchers.containsKey(node))
                return;

            // the result is not used here
            node.checkModified();
            // checkModified is called before the node is entered so that, as markChanged's comment
            // puts it, the file as it is on disk now counts as seen.
            if (!watchers.containsKey(node))
                watchers.put(node, new Vector());

            Vector temp = (Vector)watchers.get(node);

            if (!temp.contains(observer))
                temp.addElement(observer);
        }
    }
    public void removeWatcher(AbstractFileEntry node, Observer o)
    {
        synchronized(watchers)
        {
            if (watchers.containsKey(node))
            {
                Vector temp = (Vector)watchers.get(node);
                if (temp.contains(o))
                    temp.removeElement(o);
                // The node's list goes when its last observer leaves, so notifyChangedWatched
                // stops checking it.
                if (temp.isEmpty())
                {
                    watchers.remove(node);
                }
            }
        }
    }




    /**
     * A set suspended flag swallows exactly one refresh request and then clears itself: after
     * setSuspended(true), the first call does nothing and the second calls requestRefresh.
     */
    public void flushPending()
    {
        if (suspended)
            suspended = false;
        else
            notifier.requestRefresh();
    }

    public void notifyChangedWatched()
    {

        Enumeration watchedElements;
        synchronized(watchers)
        {
            // The keys come from a clone taken under the lock, so the loop runs without holding it
            // and is not disturbed by watchers added or removed meanwhile.
            Hashtable temp = (Hashtable)watchers.clone();
            watchedElements = temp.keys();
        }
        AbstractFileEntry node;
        while (watchedElements.hasMoreElements())
        {
            node = (AbstractFileEntry)watchedElements.nextElement();
            // A node for which checkModified reports true is passed to each of its observers'
            // removeItem.
            if (node.checkModified())
                fireRemoved(node);
        }

    }

    /**
     * Walks the live vector in registration order, without a copy.
     */
    public void fireRefresh()
    {
        for(int i = 0; i < refreshListeners.size(); i++)
            ((FileTreeRefreshListener)refreshListeners.elementAt(i)).onRefresh();

    }

    /**
     * Called only by unwatch after it checked the node is in the table, so the list exists.
     */
    private void fireAdded(AbstractFileEntry node)
    {
        Vector temp = (Vector)((Vector)watchers.get(node)).clone();
        for(int i = 0; i < temp.size(); i++)
            ((Observer)temp.elementAt(i)).addItem(node);

    }

    private void fireRemoved(AbstractFileEntry node)
    {
        Vector observers = (Vector)watchers.get(node);
        if (observers == null)
            return;
        Vector temp = (Vector)observers.clone();
        for(int i = 0; i < temp.size(); i++)
            ((Observer)temp.elementAt(i)).removeItem(node);

    }

    public void fireCreated(NamedNode node, boolean isRefresh)
    {
        // Listeners are called on a copy, so one may add or remove listeners during dispatch.
        // Created events go to onItemEnabled.
        Vector temp = (Vector)listeners.clone();
        for(int i = 0; i < temp.size(); i++)
            ((FileSystemListener)temp.elementAt(i)).onItemEnabled(node, isRefresh);

    }

    public void fireDeleted(NamedNode node, boolean isRefresh)
    {
        // Deleted events go to onItemVisible, again on a copy of the list.
        Vector temp = (Vector)listeners.clone();
        for(int i = 0; i < temp.size(); i++)
            ((FileSystemListener)temp.elementAt(i)).onItemVisible(node, isRefresh);

    }

    public void fireRenamed(NamedNode node, String oldQualifiedName)
    {
        Vector temp = (Vector)listeners.clone();
        for(int i = 0; i < temp.size(); i++)
            ((FileSystemListener)temp.elementAt(i)).onItemRenamed(node, oldQualifiedName);

    }
    public synchronized void setRoot(FileContainer newRoot)
    {
        notifier.queueNode(newRoot);
    }



    public void notifyWatched(AbstractFileEntry node)
    {
        notifier.addTask(node);
    }


    public void unwatch(NamedNode node )
    {
        // Observers are told through addItem before the node leaves the table.
        if (watchers.containsKey(node))
        {
            fireAdded((AbstractFileEntry) node);
            watchers.remove(node);
        }
    }

    public boolean isWindowsPlatform()
    {
        return this.isWindows;
    }

    private NamedNode resolveEntry(String[] tokens)
    {
        return this.root.findEntry(tokens);
    }

    private void clearCaches()
    {
        this.pathCache.clear();
        this.nameCache.clear();
    }


    public void onItemEnabled(NamedNode node, boolean isRefresh)
    {
        this.clearCaches();
    }

    public void onItemVisible(NamedNode node, boolean isRefresh)
    {
        this.clearCaches();
    }

    public void onItemRenamed(NamedNode node, String oldName)
    {
        this.clearCaches();
    }

    /**
     * MULTILINE lets '^' match at any line start, so the first "package a.b;" line is found
     * wherever it sits; group 1 is the dotted name.
     */
    private static final Pattern PACKAGE = Pattern.compile("^\\s*package\\s+([\\w.]+)\\s*;", Pattern.MULTILINE);

    /**
     * The folder a file's classes start in: its own folder, less one level for each part of the
     * package its source declares.
     */
    public FileContainer getRootOf(NamedNode file)
    {
        // Starts from the file's folder; an enclosing ZipFileNode, if any, wins outright.
        FileContainer root = file.getParent();
        // A class in an archive has the archive as its root.
        for (FileContainer c = root; c != null; c = c.getParent())
            if (c instanceof ZipFileNode)
                return c;
        try
        {
            // Only ".java" files are read, in the platform's default charset; for others the
            // matcher runs on "" and finds no package, leaving the file's own folder as the root.
            Matcher m = PACKAGE.matcher(file.getName().endsWith(".java") ? new String(Files.readAllBytes(new File(file.getQualifiedName()).toPath())) : "");
            // Climbs one folder per package part and stops early at a folder whose parent is null;
            // for /src/com/x/A.java declaring "package com.x;" two parts take /src/com/x up to
            // /src.
            for (StringTokenizer parts = new StringTokenizer(m.find() ? m.group(1) : "", "."); parts.hasMoreTokens() && root.getParent() != null; parts.nextToken())
                root = root.getParent();
        }
        catch (IOException e)
        {
        }
        return root;
    }

    // The change history writes files and reads them again into their editors itself.
    private boolean suspended;

    /** While suspended, the next check of the watched files is skipped. */
    public void setSuspended(boolean suspended)
    {
        this.suspended = suspended;
    }

    /** The files as they are on disk now count as seen: their watchers do not hear of them. */
    public void markChanged(String[] paths)
    {
        // Paths that are not found, or that name a folder, are skipped.
        for (int i = 0; i < paths.length; i++)
        {
            NamedNode node = find(paths[i]);
            if (node instanceof AbstractFileEntry)
                ((AbstractFileEntry) node).checkModified();
        }
    }
}
