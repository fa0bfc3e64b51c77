import org.w3c.dom.Element;

public class JdkEntry
{
    public String name = "";
    public String baseDir = "";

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
        return newEntry;
    }

    public Object clone()
    {
        return copy();
    }
}
