import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A user's own data of one project, kept in the settings rather than in the project file: the
 * JDK chosen for it, the Java version it was made with, the folders and files shown as the
 * project's roots and sources, and the state that the window's parts keep with the project.
 */
public class ProjectInfo {
    public String jdkName;
    public String javaVersion = "";
    public ResourcePath[] rootDirs = new ResourcePath[0];
    public ResourcePath[] sourceDirs = new ResourcePath[0];
    /** The window's parts' state (ProjectManager.saveProject): a list of strings by part. */
    public Hashtable states = new Hashtable();

    /**
     * Reads an entry written by write. A missing JDK name throws PacketException.
     */
    public void read(Element e) throws PacketException {
        if (e.getAttributeNode("jdk") == null)
            throw new PacketException();
        readLenient(e);
    }

    /**
     * As read, but an entry without a JDK name keeps none, so the project opens with the default
     * JDK.
     */
    public void readLenient(Element e) throws PacketException {
        jdkName = e.getAttributeNode("jdk") == null ? null : e.getAttribute("jdk");
        javaVersion = e.getAttribute("javaVersion");
        rootDirs = readPaths(e, "RootDirectories");
        sourceDirs = readPaths(e, "SourceDirectories");
        NodeList nl = XmlUtils.getChildElements(e, "State");
        for (int i = 0; i < nl.getLength(); i++) {
            NodeList items = XmlUtils.getChildElements(nl.item(i), "Item");
            String[] values = new String[items.getLength()];
            for (int j = 0; j < values.length; j++)
                values[j] = ((Element) items.item(j)).getAttribute("value");
            states.put(((Element) nl.item(i)).getAttribute("name"), values);
        }
    }

    public void write(Element e) {
        if (jdkName != null)
            e.setAttribute("jdk", jdkName);
        e.setAttribute("javaVersion", javaVersion);
        writePaths(e, "RootDirectories", rootDirs);
        writePaths(e, "SourceDirectories", sourceDirs);
        for (Enumeration names = states.keys(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            Element state = e.getOwnerDocument().createElement("State");
            state.setAttribute("name", name);
            String[] values = (String[]) states.get(name);
            for (int i = 0; i < values.length; i++) {
                Element item = e.getOwnerDocument().createElement("Item");
                item.setAttribute("value", values[i]);
                state.appendChild(item);
            }
            e.appendChild(state);
        }
    }

    /** What the part of the window kept with the open project; nothing kept is an empty list. */
    public static String[] stateOf(AppContext app, String part) {
        String[] values = (String[]) current(app).states.get(part);
        return values == null ? new String[0] : values;
    }

    public static void keepState(AppContext app, String part, String[] values) {
        current(app).states.put(part, values);
    }

    private static ProjectInfo current(AppContext app) {
        return app.getApplication().getConfiguration().getProjectInfos().getProjectData(
                app.getApplication().getClasspathManager().getRootPath());
    }

    private static ResourcePath[] readPaths(Element e, String name) throws PacketException {
        NodeList nl = XmlUtils.getChildElements(e, name);
        if (nl.getLength() == 0)
            return new ResourcePath[0];
        NodeList dirs = XmlUtils.getChildElements((Element) nl.item(0), "Directory");
        ResourcePath[] paths = new ResourcePath[dirs.getLength()];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = new ResourcePath();
            paths[i].readXml((Element) dirs.item(i));
        }
        return paths;
    }

    private static void writePaths(Element e, String name, ResourcePath[] paths) {
        Document d = e.getOwnerDocument();
        Element list = d.createElement(name);
        for (int i = 0; i < paths.length; i++) {
            Element dir = d.createElement("Directory");
            paths[i].writeXml(dir);
            list.appendChild(dir);
        }
        e.appendChild(list);
    }
}
