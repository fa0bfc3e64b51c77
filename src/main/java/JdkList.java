/*
 * Keeps an ordered list of JdkEntry objects, reads and writes them as JDK child elements of an XML
 * element, and makes deep copies in which each entry is copied one by one.
 */
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class JdkList implements Cloneable {
    private Vector entries = new Vector();
    
    public JdkEntry getEntry(int index) {
        return (JdkEntry) entries.elementAt(index);
    }
    
    public void removeEntry(int index) {
        entries.removeElementAt(index);
    }
    
    /**
     * Ignores an entry whose baseDir equals one already present; loadFromXml does not go through
     * this check.
     */
    public void addEntry(JdkEntry entry) {
        for (int i=0; i < entries.size(); ++i) {
            if (getEntry(i).baseDir.equals(entry.baseDir)) {
                return;
            }
        }

        entries.addElement(entry);
    }
    
    public int getCount() {
        return entries.size();
    }
    
    /**
     * Clears the list first, so if a load call throws, the list holds only the entries read before
     * it.
     */
    public void loadFromXml(Element e) throws PacketException {
        entries.setSize(0);

        NodeList nl = XmlUtils.getChildElements(e, "JDK");
        
        for (int i=0; i < nl.getLength(); ++i) {
            Element e1 = (Element) nl.item(i);
            JdkEntry de = new JdkEntry();
            de.load(e1);
            entries.addElement(de);
        }
    }
    
    public void saveToXml(Element e) {
        for (int i=0; i < getCount(); ++i) {
            Element e1 = e.getOwnerDocument().createElement("JDK");
            getEntry(i).save(e1);
            e.appendChild(e1);
        }
    }
    
    public JdkList copy() {
        JdkList ret = new JdkList();
        
        for (int i=0; i < getCount(); ++i) {
            ret.entries.addElement(getEntry(i).copy());
        }
        
        return ret;
    }
    
    public Object clone() {
        return copy();
    }
}
