/*
 * Keeps per-user project data in a table keyed by project file name, and moves it to and from XML.
 * Reading creates one ProjectInfo per UserSpecificProjectData element, either strictly or
 * leniently. Writing emits one such element per table entry, with the key stored in the
 * projectFile attribute.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
*  Holds user specific data of projects, keyed by project file.
*/
public class ProjectList {

/**
 * Returns the data stored for the given project file, or null.
 */
    public ProjectInfo getProjectData( String projectFile) {
        return (ProjectInfo)projectDataByFile.get(projectFile);
    }

    public void readProjectData( Element t) throws PacketException{
        readProjectDataEntries( t, true);
    }

    public void readProjectDataLenient( Element t) throws PacketException{
        readProjectDataEntries( t, false);
    }

    private void readProjectDataEntries( Element t, boolean strict) throws PacketException{
        Element e;
        ProjectInfo u;
        String name;

        // getElementsByTagName matches descendants at any depth, not only direct children. Entries
        // are added to the table without clearing it, and a repeated projectFile replaces the
        // earlier data.
        NodeList nl = t.getElementsByTagName("UserSpecificProjectData");
        for (int i = 0; i < nl.getLength(); i++) {
            e = (Element)nl.item(i);
            name = e.getAttribute("projectFile");
            u = new ProjectInfo();
            if( strict)
                u.read( e);
            else
                u.readLenient( e);
            projectDataByFile.put( name, u);
        }
    }

    public void writeProjectData( Element t) {
        Element e;
        ProjectInfo u;
        String name;

        Document d = t.getOwnerDocument();
        // Hashtable enumeration order is not defined, so the order of the written elements can
        // differ between runs.
        for(Enumeration projectDataKeys=projectDataByFile.keys(); projectDataKeys.hasMoreElements();){
            name = (String)projectDataKeys.nextElement();
            e = d.createElement("UserSpecificProjectData");
            u = (ProjectInfo)projectDataByFile.get( name);
            u.write( e);
            e.setAttribute("projectFile", name);
            t.appendChild(e);
        }
    }

    public void putProjectData(String name, ProjectInfo info){
        projectDataByFile.put(name,info);
    }

    private Hashtable projectDataByFile = new Hashtable();
}
