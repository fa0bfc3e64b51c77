import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

public class FileResource extends AbstractFileEntry {
    /**
     * Built lazily from getQualifiedName by resolveFile and cleared by reset, so it always
     * reflects the entry's current name and parent.
     */
    private File file;
    /**
     * A sentinel of -1 so that the first checkModified call reports a change.
     */
    private long lastModifiedStamp = -1;

    public FileResource(FileSystem tree, FileContainer owner, String name) {
        super(tree, owner, name);
    }

    public void resolveFile() {
        file = new File(getQualifiedName());
    }

    @Override
    public InputStream openRawInputStream() throws IOException {
        // canRead goes through exists, which resolves file, so file is not null here.
        if(canRead()) return new FileInputStream(file);
        else throw new ReadFailureException();
    }

    @Override
    public Reader openRawReader(String encoding) throws IOException {
        if(canRead()) {
            // A null or empty encoding falls back to FileReader's default charset; any other value
            // is passed as a named encoding to StreamUtil.reader.
            if(encoding == null || encoding.equals("")) return new FileReader(file.getCanonicalPath());
            else return StreamUtil.reader(new FileInputStream(file.getCanonicalPath()), encoding);
        } else throw new ReadFailureException();
    }

    @Override
    public OutputStream openOutputStream() throws IOException {
        // FileOutputStream truncates an existing file, so opening this stream discards the current
        // contents before anything is written.
        if(canWrite()) return new BufferedOutputStream(new FileOutputStream(file.getCanonicalPath()));
        else throw new HistoryException();
    }

    @Override
    public Writer openWriter(String encoding) throws IOException {
        if(canWrite()) {
            // Same encoding rule as openRawReader: null or empty means the default charset,
            // otherwise the named one.
            if(encoding == null || encoding.equals(""))
                return new BufferedWriter(new FileWriter(file.getCanonicalPath()));
            else
                return new BufferedWriter(
                        new OutputStreamWriter(new FileOutputStream(file.getCanonicalPath()), encoding));
        } else throw new HistoryException();
    }

    /**
     * Every read, write and query method comes through here, so this is also where a file deleted
     * outside the tree is noticed and removed from it.
     */
    public boolean exists() {
        if(file == null) resolveFile();
        // An inactive entry reports false without touching the disk.
        if(!active) return false;
        if(!file.exists()) {
            // the file vanished from disk: notify the owner and drop this entry
            owner.setRootAndNotify(parent, false);
            unload();
            return false;
        }
        return true;
    }

    public boolean canRead() {
        return exists() && file.canRead();
    }

    public boolean canWrite() {
        return exists() && file.canWrite();
    }

    /**
     * Example: the first call sees a stamp of 1000 against -1, stores 1000 and returns true; a
     * second call with no disk change returns false.
     */
    public synchronized boolean checkModified() {
        if(file == null) resolveFile();
        // A missing file returns false and keeps the stored stamp.
        if(exists()) {
            long newStamp = file.lastModified();
            if(newStamp != lastModifiedStamp) {
                lastModifiedStamp = newStamp;
                return true;
            }
        }
        return false;
    }

    public long lastModified() {
        // 0 for a missing file matches what File.lastModified returns in that case.
        if(!exists()) return 0;
        return file.lastModified();
    }

    public void renameTo(String newName) throws ReportException, AnalysisException, IOException {
        // Renaming to the current name does nothing, not even the existence check.
        if(newName.equals(name)) return;
        if(!exists()) throw new IOException();
        else {
            // All checks run before the disk rename, so a failed check leaves both the disk and
            // the tree unchanged.
            if(parent == null || !parent.canWrite()) throw new ReportException(parent);
            if(parent.getEntry(newName) != null) throw new AnalysisException();
            File newFile = new File(
                    parent.getQualifiedName() + File.separator + newName
            );
            if(!file.renameTo(newFile))
                throw new IOException();
            // An archive name needs a different kind of child node, so the entry is replaced, and
            // listeners get a delete and a create instead of a rename.
            if(owner.getSettings().isArchive(newName)) {
                ((DirectoryNode) parent).removeEntry(name);
                ((DirectoryNode) parent).addArchiveChild(newName);
                owner.fireDeleted(this, true);
                owner.fireCreated(
                        ((DirectoryNode) parent).getEntry(newName),
                        true
                );
            } else {
                ((DirectoryNode) parent).renameFileEntry(name, newName);
                // The old name is kept for the rename event before the field is overwritten.
                String oldName = name;
                name = newName;
                // Clearing the file makes the next exists call rebuild it from the new path,
                // since getPath now reflects the new name.
                reset();
                owner.fireRenamed(
                        this,
                        oldName
                );
            }
        }
    }

    public void delete() throws ReportException, IOException {
        if(!exists()) throw new IOException();
        else {
            if(parent == null || !parent.canWrite()) throw new ReportException(parent);
            // The tree and the listeners are updated only after the disk delete succeeds.
            if(!file.delete()) throw new IOException();
            ((DirectoryNode) parent).removeEntry(name);
            owner.fireDeleted(this, true);
        }
    }

    public synchronized void reset() {
        file = null;
    }
}
