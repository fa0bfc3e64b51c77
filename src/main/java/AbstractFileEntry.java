import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

public abstract class AbstractFileEntry
    extends NamedNode
{
    private TextSource textSource;

    public boolean active = true;

    public AbstractFileEntry(FileSystem owner, FileContainer parent, String name)
    {
        super(owner, parent, name);
    }

    public TextSource getTextSource()
    {
        return this.textSource;
    }

    public abstract void delete()
        throws ReportException, IOException;

    public void setTextSource(TextSource textSource)
    {
        this.textSource = textSource;
    }

    public InputStream openInputStream()
        throws IOException
    {
        // When a text source is set it replaces the raw stream. The raw methods are used only while
        // it is null.
        if (this.textSource == null)
            return openRawInputStream();
        else
            return this.textSource.openStream();
    }

    public Reader openReader(String encoding)
        throws IOException
    {
        // The encoding is used only on the raw path. The text source's reader is opened without it.
        if (this.textSource == null)
            return openRawReader(encoding);
        else
            return this.textSource.openReader();
    }

    public abstract OutputStream openOutputStream()
        throws IOException;

    public abstract Writer openWriter(String encoding)
        throws IOException;

    public abstract InputStream openRawInputStream()
        throws IOException;

    public abstract Reader openRawReader(String encoding)
        throws IOException;

    public boolean isFile()
    {
        return true;
    }

    public abstract boolean checkModified();

    public boolean isFolder()
    {
        return false;
    }

    public int getFileType()
    {
        return super.owner.getSettings().getRank(super.name);
    }

	public synchronized void unload()
	{
		// The check and clear are synchronized, so the owner is notified once, by the first
		// unload. Later calls do nothing.
		if (this.active) {
			this.active = false;

			super.owner.notifyWatched(this);
		}
	}
}
