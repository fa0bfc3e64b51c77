/*
 * Orders NamedNodes for display: nodes are grouped by a rank taken from their type, then compared
 * by name within a rank through the shared CollationComparator. The direction only decides whether
 * containers or file entries come first. javaFirst gives file entries an order that puts names
 * ending in "java" after the last dot first.
 */
import java.util.Comparator;

public class NamedNodeComparator implements Comparator
{
    public static CollationComparator instance;
    private int direction;
    private boolean javaFirst;

    public NamedNodeComparator(boolean directionUp, boolean javaFirst)
    {
        direction = directionUp ? 1 : -1;
        this.javaFirst = javaFirst;
    }

    private int typeRank(NamedNode node)
    {
        // Checks run in order, so a node matching several types takes the first rank found.
        if(node instanceof DirectoryNode)
            return 0;
        if(node instanceof AbstractFileEntry)
            return 2;
        if(node instanceof ZipDirectory)
            return 0;
        if((node instanceof ZipFileNode) || (node instanceof ZipContainer))
            return 1;
        else
            throw new InternalError("UnknownType");
    }

    private String simpleName(String name)
    {
        // Text after the last dot, or empty without one; "Foo.java" gives "java", and packageOf
        // below gives "Foo".
        int dotIndex = name.lastIndexOf('.');
        if(dotIndex == -1) return "";
        else return name.substring(dotIndex + 1, name.length());
    }

    private String packageOf(String name)
    {
        int dotIndex = name.lastIndexOf('.');
        if(dotIndex == -1) return name;
        else return name.substring(0, dotIndex);
    }

    public int compareNodes(NamedNode a, NamedNode b)
    {
        int rankA = typeRank(a);
        int rankB = typeRank(b);
        if(rankA == rankB)
        {
            if(rankA == 2)
            {
                AbstractFileEntry entryA = (AbstractFileEntry)a;
                AbstractFileEntry entryB = (AbstractFileEntry)b;
                if(javaFirst)
                {
                    String nameA = entryA.getName();
                    String nameB = entryB.getName();
                    // Names ending in java come first, ordered by the part before the dot; the
                    // others are ordered by the part after the dot, then the part before it, so
                    // "b.md" precedes "a.txt".
                    if(simpleName(nameA).endsWith("java"))
                    {
                        if(simpleName(nameB).endsWith("java"))
                            return instance.compareStrings(packageOf(nameA), packageOf(nameB));
                        else
                            return -1;
                    } else
                    if(simpleName(nameB).endsWith("java"))
                        return 1;
                    int simpleRank = instance.compareStrings(simpleName(nameA), simpleName(nameB));
                    if(simpleRank != 0)
                        return simpleRank;
                    else
                        return instance.compareStrings(packageOf(nameA), packageOf(nameB));
                } else
                {
                    return instance.compareStrings(entryA.getName(), entryB.getName());
                }
            } else
            {
                // Ranks 0 and 1 are compared as FileContainer names.
                return instance.compareStrings(((FileContainer)a).getName(), ((FileContainer)b).getName());
            }
        }
        // Rank 0 always precedes rank 1 whatever the direction; a container against a file entry
        // gives -direction, and a file entry against anything falls through to direction, so with
        // directionUp containers lead.
        switch(rankA)
        {
        default:
            break;

        case 0:
            if(rankB == 1)
                return -1;
            else
                return -direction;

        case 1:
            if(rankB == 0)
                return 1;
            else
                return -direction;
        }
        return direction;
    }

    public int compare(Object a, Object b)
    {
        return compareNodes((NamedNode)a, (NamedNode)b);
    }

    static 
    {
        instance = CollationComparator.getInstance();
    }
}
