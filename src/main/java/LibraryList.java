/*
 * Keeps an ordered list of ModuleConfig entries and moves it to and from XML, one "Library" child
 * element per entry. load replaces the contents, save appends to the given element, and copy, also
 * used by clone, copies each entry through ModuleConfig.copy.
 */
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LibraryList
implements Cloneable
{
    private Vector items;

    public LibraryList()
    {
        items = new Vector();
    }

    public ModuleConfig get(int which)
    {
        return (ModuleConfig)items.elementAt(which);
    }

    public void remove(int which)
    {
        items.removeElementAt(which);
    }

    public void add(ModuleConfig config)
    {
        items.addElement(config);
    }

    public int size()
    {
        return items.size();
    }

    public void load(Element element)
        throws PacketException
    {
        // Clears first; if readXml throws, the entries read before the failure stay in the list.
        items.setSize(0);
        NodeList list = XmlUtils.getChildElements(element, "Library");
        for(int i = 0; i < list.getLength(); i++)
        {
            Element child = (Element)list.item(i);
            ModuleConfig archive = new ModuleConfig();
            archive.readXml(child);
            items.addElement(archive);
        }
    }

    public void save(Element element)
    {
        // Existing children of element are kept; the new ones follow them in list order.
        for(int i = 0; i < size(); i++)
        {
            Document document = element.getOwnerDocument();
            Element child = document.createElement("Library");
            ModuleConfig library = get(i);
            library.writeXml(child);
            element.appendChild(child);
        }
    }

    public LibraryList copy()
    {
        LibraryList result = new LibraryList();
        for(int i = 0; i < size(); i++)
            result.items.addElement(get(i).copy());
        return result;
    }

    public Object clone()
    {
        return copy();
    }
}
