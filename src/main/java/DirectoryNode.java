/*
 * Mirrors one disk directory as a tree node and fills in its children only when first asked. Each
 * listed name becomes a directory child, an archive child (when the owner's settings match the
 * name) or a plain file child. A load state guarded by this object's monitor lets concurrent
 * ensureLoaded and reload calls wait for each other. Rename, delete and create work on the disk
 * first, then update the parent's or this node's child maps, and then fire the owner's events. The
 * create methods call ensureLoaded before addChild.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public class DirectoryNode
extends AbstractFolder {
    /**
     * Built from the qualified name, which ends with a separator. reset() rebuilds it after a
     * rename.
     */
    public File directory = new File(getQualifiedName());
    // 0: not loaded, 1: loading, 2: reloading, 3: loaded
    public int loadState;
    /**
     * Cleared only by unload(). Once it is false, exists() returns false without touching the
     * disk, and reload skips listing.
     */
    public boolean active = true;

    /**
     * A new node starts in state 0, so nothing is listed until ensureLoaded runs.
     */
    public DirectoryNode(FileSystem fileTree, FileContainer parent, String name) {
        super(fileTree, parent, name);
        this.loadState = 0;
    }

    public void addDirectoryChild(String name) {
        this.folders.put(name, new DirectoryNode(this.owner, this, name));
    }

    public void addFileChild(String name) {
        super.files.put(name, new FileResource(this.owner, this, name));
    }

    /**
     * Archives go into the folders map, so they are browsed like directories rather than stored as
     * files.
     */
    public void addArchiveChild(String name) {
        this.folders.put(name, new ZipFileNode(this.owner, this, name));
    }

    /**
     * The added separator lets callers append a child name directly.
     */
    public String getQualifiedName() {
        return super.getQualifiedName() + File.separator;
    }

    /**
     * With a backslash separator the root is a drive-list node. Otherwise it is a directory node
     * with an empty name and no parent.
     */
    public static FileContainer createRoot(FileSystem owner) {
        if (File.separatorChar == '\\') {
            return new DiskDrivesRoot(owner);
        }
        return new DirectoryNode(owner, null, "");
    }

    /**
     * A name that is no longer on disk is ignored. The directory test comes before the archive
     * test, so a directory whose name matches the archive rule still becomes a directory child.
     */
    public void addChild(String name) {
        File file = new File(this.directory.getPath() + File.separator + name);
        if (file.exists()) {
            if (file.isDirectory()) {
                this.addDirectoryChild(name);
            } else if (this.owner.getSettings().isArchive(name)) {
                this.addArchiveChild(name);
            } else {
                this.addFileChild(name);
            }
        }
    }

    /**
     * Folders are checked before files. Whichever entry is found is removed and unloaded, and an
     * unknown name does nothing.
     */
    public void removeEntry(String name) {
        NamedNode entry = (FileContainer)this.folders.get(name);
        if (this.folders.containsKey(name)) {
            this.folders.remove(name);
        } else if ((entry = (AbstractFileEntry)super.files.get(name)) != null) {
            super.files.remove(name);
        }
        if (entry != null) {
            entry.unload();
        }
    }

    /**
     * The first call that finds the directory gone unloads this node. Later calls then return
     * false from the active flag alone.
     */
    public synchronized boolean exists() {
        if (this.active) {
            if (this.directory.exists()) {
                return true;
            }
            this.unload();
        }
        return false;
    }

    public boolean canRead() {
        return this.exists() && this.directory.canRead();
    }

    public boolean canWrite() {
        return this.exists() && this.directory.canWrite();
    }

    /**
     * A missing directory reports 0 instead of a disk timestamp.
     */
    public long lastModified() {
        if (!this.exists()) {
            return 0L;
        }
        return this.directory.lastModified();
    }

    public void reload(boolean recursive) {
        boolean load = false;
        synchronized (this) {
            switch (this.loadState) {
                // A node that was never loaded has nothing to refresh. Its first listing will come
                // from ensureLoaded.
                case 0: {
                    return;
                }
                // Waits once for a load or reload in progress. The notifyAll at its end wakes this
                // thread, and an interrupt also lets it go on.
                case 1: 
                case 2: {
                    try {
                        this.wait();
                    }
                    catch (InterruptedException interruptedException) {
                        // go on when interrupted
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            this.loadState = 2;
            load = true;
        }
        // An unloaded node still moves to state 3 and notifies, so no waiter is left blocked.
        if (!this.active) {
            synchronized (this) {
                this.loadState = 3;
                this.notifyAll();
            }
            return;
        }
        if (load) {
            HashSet<String> names = new HashSet<String>();
            // An unreadable directory that still exists passes an empty name set to syncChildren.
            if (this.canRead()) {
                String[] lst = this.directory.list();
                if (lst != null) {
                    for (int i = 0; i < lst.length; ++i) {
                        names.add(lst[i]);
                    }
                }
            } else if (!this.exists()) {
                // The directory is gone, so the parent is reloaded, which no longer lists this
                // name. The method returns without recursing or unwatching.
                this.getParent().reload(false);
                synchronized (this) {
                    this.loadState = 3;
                    this.notifyAll();
                }
                return;
            }
            // Children are synced outside the lock. Threads calling ensureLoaded during this time
            // see state 2 and return at once with the old children.
            this.syncChildren(names);
            synchronized (this) {
                this.loadState = 3;
                this.notifyAll();
            }
        }
        if (recursive) {
            this.reloadFolders();
        }
        // Reached only after a listing was synced, not on the early returns above.
        this.owner.unwatch(this);
    }

    public void ensureLoaded() {
        boolean load = false;
        synchronized (this) {
            // Only the caller that finds state 0 performs the load. Callers in state 1 wait, and
            // callers in state 2 or 3 return without waiting.
            switch (this.loadState) {
                case 0: {
                    this.loadState = 1;
                    load = true;
                    break;
                }
                case 1: {
                    try {
                        this.wait();
                    }
                    catch (InterruptedException interruptedException) {
                        // go on when interrupted
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // The listing runs outside the lock. An unreadable directory ends in state 3 with no
        // children.
        if (load) {
            this.initChildren();
            if (this.canRead()) {
                String[] lst = this.directory.list();
                if (lst != null) {
                    for (int i = 0; i < lst.length; ++i) {
                        this.addChild(lst[i]);
                    }
                }
            }
            synchronized (this) {
                this.loadState = 3;
                this.notifyAll();
            }
        }
    }

    /**
     * The active flag makes this run only once, even when exists() triggers it again.
     */
    public synchronized void unload() {
        if (this.active) {
            this.active = false;
            super.unload();
        }
    }

    /**
     * Every descendant's File is rebuilt, so after a rename the whole subtree points at the new
     * path.
     */
    public synchronized void reset() {
        this.directory = new File(this.getQualifiedName());
        Enumeration en = this.enumerateFolders();
        while (en.hasMoreElements()) {
            FileContainer fileNode = (FileContainer)en.nextElement();
            fileNode.reset();
        }
        Enumeration fileEntries = this.enumerateFiles();
        while (fileEntries.hasMoreElements()) {
            AbstractFileEntry currentEntry = (AbstractFileEntry)fileEntries.nextElement();
            currentEntry.reset();
        }
    }

    /**
     * Checks run in this order: same name does nothing, missing directory gives IOException, no
     * parent or unwritable parent gives ReportException, taken name gives AnalysisException.
     */
    public void renameTo(String newName) throws ReportException, AnalysisException, IOException {
        if (newName.equals(this.name)) {
            return;
        }
        if (!this.exists()) {
            throw new IOException();
        }
        if (this.parent == null || !this.parent.canWrite()) {
            throw new ReportException(this.parent);
        }
        if (this.parent.getEntry(newName) != null) {
            throw new AnalysisException();
        }
        // When the parent sits directly under the drives root, no separator is inserted before the
        // new name.
        File target = this.parent.getParent() != null && this.parent.getParent() instanceof DiskDrivesRoot ? new File(this.parent.getQualifiedName() + newName) : new File(this.parent.getQualifiedName() + File.separator + newName);
        if (!this.directory.renameTo(target)) {
            throw new IOException();
        }
        ((DirectoryNode)this.parent).renameDirEntry(this.getName(), newName);
        // The parent's map is rekeyed first. Then the name changes, so reset() builds paths from
        // the new name, and the event carries the old name.
        String oldName = this.name;
        this.name = newName;
        this.reset();
        this.owner.fireRenamed(this, oldName);
    }

    /**
     * Only an empty directory can be deleted. A non-empty one gives ConfigurationException before
     * the disk is touched.
     */
    public synchronized void delete() throws ReportException, ConfigurationException, IOException {
        if (!this.exists()) {
            throw new IOException();
        }
        if (this.parent == null || !this.parent.canWrite()) {
            throw new ReportException(this.parent);
        }
        if (!this.isEmpty()) {
            throw new ConfigurationException();
        }
        if (!this.directory.delete()) {
            throw new IOException();
        }
        ((DirectoryNode)this.parent).removeEntry(this.name);
        this.owner.fireDeleted(this, true);
    }

    /**
     * The new file is empty: the stream is opened and closed at once.
     */
    public synchronized void createFile(String name) throws ReportException, AnalysisException, IOException {
        if (!this.exists()) {
            throw new IOException();
        }
        if (!this.canWrite()) {
            throw new ReportException(this);
        }
        File target = new File(this.getQualifiedName() + File.separator + name);
        if (target.exists()) {
            throw new AnalysisException();
        }
        FileOutputStream stream = new FileOutputStream(target);
        stream.close();
        // Loading first makes the new child join a full listing. If that load already lists the
        // new file, addChild adds it again under the same name.
        this.ensureLoaded();
        this.addChild(name);
        // The event fires only if addChild found the file and registered it.
        NamedNode node = this.getEntry(name);
        if (node != null) {
            this.owner.fireCreated(node, true);
        }
    }

    /**
     * The archive holds only an empty manifest. It is registered as an archive child only if the
     * settings match its name; otherwise it becomes a plain file child.
     */
    public synchronized void createArchive(String name) throws ReportException, AnalysisException, IOException {
        if (!this.exists()) {
            throw new IOException();
        }
        if (!this.canWrite()) {
            throw new ReportException(this);
        }
        File target = new File(this.getQualifiedName() + File.separator + name);
        if (target.exists()) {
            throw new AnalysisException();
        }
        JarOutputStream stream = new JarOutputStream(new FileOutputStream(target), new Manifest());
        stream.close();
        target = new File(this.getQualifiedName() + File.separator + name);
        // The fresh archive's modification time is set to 0 before the node is added.
        target.setLastModified(0L);
        this.ensureLoaded();
        this.addChild(name);
        NamedNode node = this.getEntry(name);
        if (node != null) {
            this.owner.fireCreated(node, true);
        }
    }

    public synchronized void createDirectory(String name) throws ReportException, AnalysisException, IOException {
        if (!this.exists()) {
            throw new IOException();
        }
        if (!this.canWrite()) {
            throw new ReportException(this);
        }
        File target = new File(this.getQualifiedName() + File.separator + name);
        if (target.exists()) {
            throw new AnalysisException();
        }
        // mkdir creates only the last path element, which suffices here because this directory
        // exists.
        if (!target.mkdir()) {
            throw new IOException();
        }
        this.ensureLoaded();
        this.addChild(name);
        NamedNode node = this.getEntry(name);
        if (node != null) {
            this.owner.fireCreated(node, true);
        }
    }

    /**
     * A name that is not in the files map leaves the map unchanged.
     */
    public void renameFileEntry(String originalName, String newName) {
        AbstractFileEntry entry = (AbstractFileEntry)super.files.get(originalName);
        if (entry != null) {
            super.files.remove(originalName);
            super.files.put(newName, entry);
        }
    }

    public void renameDirEntry(String originalName, String newName) {
        FileContainer node = (FileContainer)this.folders.get(originalName);
        if (node != null) {
            this.folders.remove(originalName);
            this.folders.put(newName, node);
        }
    }
}
