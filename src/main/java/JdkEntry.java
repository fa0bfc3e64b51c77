import org.w3c.dom.Element;

public class JdkEntry
{
    public String name = "";
    public String baseDir = "";
    /** The Java version of the home, from its release file; not stored with the entry. */
    public String version = "";

    /**
     * The entry of a Java home, named as JavaLocator shows it.
     */
    public static JdkEntry forHome(String home)
    {
        JdkEntry entry = new JdkEntry();
        entry.name = JavaLocator.getJdkDisplayName(home);
        entry.baseDir = home;
        entry.version = JavaLocator.findVersion(home);
        return entry;
    }

    public void load(Element elem)
        throws PacketException
    {
        this.name = elem.getAttribute("name");
        this.baseDir = elem.getAttribute("basedir");

        // Both attributes are required. DOM getAttribute returns an empty string for a missing
        // attribute, so absent and empty fail alike.
        if ("".equals(this.name))
            throw new PacketException();
        if ("".equals(this.baseDir))
            throw new PacketException();
        this.version = JavaLocator.findVersion(this.baseDir);
    }

    public void save(Element elem)
    {
        elem.setAttribute("name", this.name);
        elem.setAttribute("basedir", this.baseDir);
    }

    public JdkEntry copy()
    {
        JdkEntry newEntry = new JdkEntry();
        newEntry.name = this.name;
        newEntry.baseDir = this.baseDir;
        newEntry.version = this.version;
        return newEntry;
    }

    public Object clone()
    {
        return copy();
    }
}
