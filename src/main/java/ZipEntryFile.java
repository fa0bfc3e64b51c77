/*
 * A read-only file entry that reads its data by entry name through the nearest ResourceOpener up
 * its container chain. Writing, renaming and deleting all throw. Existence and readability follow
 * the inherited active flag, and the modification time comes from that container.
 */
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

public class ZipEntryFile extends AbstractFileEntry
{
    private String entryName;

    public ZipEntryFile(FileSystem tree, FileContainer container, String name, String entryName)
    {
	super(tree, container, name);
	this.entryName = entryName;
    }

    private ResourceOpener findContainer() {
        FileContainer cont;

        cont = parent;
        // Climbs parent links until a ResourceOpener is found or the chain ends; reaching null
        // throws InternalError. The walk repeats on every open and lastModified call.
        while (!(cont instanceof ResourceOpener) && cont != null) {
            cont = cont.getParent();
        }
        if (cont == null) {
            throw new InternalError("ZipContainer: null container");
        }
        return (ResourceOpener)cont;
    }

    public InputStream openRawInputStream() throws IOException
    {
	return new BufferedInputStream(findContainer().open(entryName));
    }

    public Reader openRawReader(String enc) throws IOException
    {
	// A null or empty encoding falls back to the platform default charset through
	// InputStreamReader.
	if (enc == null || enc.equals("")) {
	    return new BufferedReader(new InputStreamReader(openRawInputStream()));
	} else {
	    return new BufferedReader(StreamUtil.reader(openRawInputStream(), enc));
	}
    }

    /**
     * exists and canRead both report the inherited active flag.
     */
    public synchronized boolean exists()
    {
	return active;
    }

    public synchronized boolean canRead()
    {
	return active;
    }

    public boolean canWrite()
    {
	return false;
    }

    public OutputStream openOutputStream() throws IOException
    {
	// Writing is refused by throwing ToolPanel, consistent with canWrite returning false;
	// openWriter does the same.
	throw new ToolPanel();
    }

    public Writer openWriter(String enc) throws IOException
    {
	throw new ToolPanel();
    }

    public boolean checkModified()
    {
	return false;
    }

    public long lastModified()
    {
	// Inactive entries report 0.
	if (!exists()) {
	    return 0;
	}
        // The enclosing archive's time stands for the entry's.
        return findContainer().lastModified();
    }

    /**
     * renameTo and delete always throw, carrying the container.
     */
    public void renameTo(String newName) throws ReportException
    {
	throw new ReportException(parent);
    }

    public void delete() throws ReportException
    {
	throw new ReportException(parent);
    }
    
    /**
     * Intentionally does nothing; there is no cached state to clear.
     */
    public void reset()
    {
    }
}
