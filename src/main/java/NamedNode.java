/*
 * Base for nodes of a name tree owned by a FileSystem: each node keeps its name and parent
 * container. Path, depth and qualified name are computed by walking the parent links up to the
 * root, which has no parent.
 */
import java.io.IOException;

public abstract class NamedNode
{
    public FileSystem owner;
    public String name;
    public FileContainer parent;

    public NamedNode(FileSystem owner, FileContainer parent, String name)
    {
        this.owner = owner;
        this.parent = parent;
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public String[] getPath()
    {
        // Depth counts the ancestors, so the root gets an empty path and is itself left out: for
        // root/A/B, B has depth 2 and path {A, B}.
        int depth = getDepth();
        String path[] = new String[depth];
        if(depth != 0)
            fillPath(path, depth);
        return path;
    }

    public String getQualifiedName()
    {
        return owner.join(getPath());
    }

    public int getDepth()
    {
        return parent == null ? 0 : parent.getDepth() + 1;
    }

    public FileContainer getParent()
    {
        return parent;
    }

    public boolean isRoot()
    {
        return parent == null;
    }

    public abstract void renameTo(String newName)
        throws ReportException, AnalysisException, IOException;

    public abstract boolean isFolder();

    public abstract boolean isFile();

    public abstract boolean exists();

    public abstract boolean canRead();

    public abstract boolean canWrite();

    public abstract long lastModified();

    public void fillPath(String path[], int depth)
    {
        path[depth - 1] = name;
        if(depth != 1)
            parent.fillPath(path, depth - 1);
    }

    public FileSystem getOwner()
    {
        return owner;
    }

    public abstract void unload();

    public abstract void reset();
}
