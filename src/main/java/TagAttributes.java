/*
 * JSP tag data that hands its superclass an empty table and keeps the attributes in its own table,
 * which every accessor here reads and writes.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.jsp.tagext.TagData;

public class TagAttributes extends TagData
{
    private Hashtable attributes = new Hashtable();

    public TagAttributes()
    {
        super(new Hashtable());
    }

    /**
     * Returns the "id" attribute cast to String, or null when it is unset.
     */
    public String getId() 
    {
        return (getAttributeString ("id"));
    }

    public Object getAttribute (String name)
    {
        return (attributes.get (name));
    }

    public void setAttribute (String name, Object value)
    {
        attributes.put (name, value);
    }

    public String getAttributeString (String name)
    {
        return ((String)getAttribute (name));
    }

    public Enumeration getAttributes()
    {
        return (attributes.keys());
    }

    public void clearAttributes()
    {
        attributes.clear();
    }
}
