/*
 * Walks a file tree depth first and reports each entry through three empty hook methods that a
 * subclass can override. For each path, walk calls visitFile or visitDirectory, then walks every
 * listed child, then calls visitDirectoryEnd. As a result, the start and end calls for a directory
 * enclose all the calls for its contents. The set of canonical paths currently being walked is
 * shared across the recursion, so a link back to an ancestor cannot loop forever.
 */
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Walks a directory tree visiting each file and directory it finds.
 *
 */
public class FileTreeWalker
{
    // canonical paths of the directories currently being walked
    private final Set<String> activeDirs = new HashSet<String>();

    private static String canonicalPath(File f)
    {
        try
        {
            return f.getCanonicalPath();
        }
        catch (IOException e)
        {
            // If the canonical path cannot be resolved, the absolute path is used instead, so
            // cycle detection then matches only identical spellings.
            return f.getAbsolutePath();
        }
    }
    public void visitFile(String path)
    {
    }
    
    public void visitDirectory(String path)
    {
    }
    
    public void visitDirectoryEnd(String path)
    {
    }

    public void walk(String path)
    {
        String p = path.trim();
        // a bare drive letter such as "C:" gets a trailing backslash
        if (p.endsWith(":") && p.indexOf("\\") == -1)
        {
            // For example, "C:" becomes "C:\", so that File names the root of that drive.
            path = p + "\\";
        }
        
        File f = new File(path);
        if (f != null)
        {
            if (f.isDirectory())
            {
                if (path != null)
                {
                    visitDirectory(path);
                }
            }
            else if (f.isFile())
            {
                if (path != null)
                {
                    visitFile(path);
                }
            }
            String[] children = f.list();
            if (children != null)
            {
                String canon = canonicalPath(f);
                // add returns false when this directory is already on the current walk path, for
                // example when it is reached again through a link to an ancestor; its children are
                // then skipped.
                boolean entered = activeDirs.add(canon);
                try
                {
                    for (int i=0; entered && i<children.length; i++)
                    {
                        walk(path + File.separator + children[i]);
                    }
                }
                finally
                {
                    if (entered)
                    {
                        // The removal is in finally, so the path does not stay marked after the
                        // walk leaves it, even if a hook throws.
                        activeDirs.remove(canon);
                    }
                }
                // Called for every entry that lists children, including a directory that was
                // skipped as already active.
                visitDirectoryEnd(path);
            }
        }
    }
}
