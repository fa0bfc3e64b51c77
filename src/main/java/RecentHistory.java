/*
 * Keeps five bounded recent lists (projects, project paths, source paths, library class paths and
 * opened files), each an ObjectRingBuffer sized by historySize, and saves and restores them as
 * child elements of one XML element. The add methods pass a value to the buffer's toggle, and the
 * array getters copy the buffer's entries out in index order, casting each to String. The three
 * path getters hand out the live buffers themselves, so callers change the same state that
 * writeXml later saves. readXml rebuilds every buffer before reading, so an element missing from
 * the XML leaves that list empty.
 */
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RecentHistory
{
    private ObjectRingBuffer recentProjects;
    private ObjectRingBuffer recentProjectPaths, recentSourcePaths,
	recentLibraryClassPaths;
    private ObjectRingBuffer recentlyOpenedFiles;
    /**
     * Static, so every instance shares it; it sets the capacity both in the constructor and in
     * each buffer that readXml rebuilds.
     */
    private static int historySize = 10;

    public RecentHistory()
    {
	recentProjects = new ObjectRingBuffer(historySize, 0);
	recentProjectPaths = new ObjectRingBuffer(historySize, 0);
	recentSourcePaths = new ObjectRingBuffer(historySize, 0);
	recentLibraryClassPaths = new ObjectRingBuffer(historySize, 0);
	recentlyOpenedFiles = new ObjectRingBuffer(historySize, 0);
    }

    public String[] getRecentlyOpenedFiles()
    {
	// Each entry must be a String, or the cast below throws ClassCastException.
	String[] f = new String[recentlyOpenedFiles.size()];
	for (int i = 0; i < f.length; i++)
	    f[i] = (String)recentlyOpenedFiles.get(i);
	return f;
    }

    public void addRecentlyOpenedFile(String file)
    {
	recentlyOpenedFiles.toggle(file);
    }

    public String[] getRecentProjects()
    {
	String[] p = new String[recentProjects.size()];
	for (int i = 0; i < p.length; i++)
	    p[i] = (String)recentProjects.get(i);
	return p;
    }

    public void addRecentProject(String path)
    {
	recentProjects.toggle(path);
    }

    /**
     * Takes the entry at index 0 of the projects buffer, and returns null rather than reading an
     * empty buffer.
     */
    public String getLastProject()
    {
	if (recentProjects.size() == 0)
	    return null;
	return (String)recentProjects.get(0);
    }

    public ObjectRingBuffer getRecentLibraryClassPaths()
    {
	return recentLibraryClassPaths;
    }

    public ObjectRingBuffer getRecentSourcePaths()
    {
	return recentSourcePaths;
    }

    public ObjectRingBuffer getRecentProjectPaths()
    {
	return recentProjectPaths;
    }

    public void readXml(Element startElement) throws PacketException
    {
	// A fresh buffer replaces the old one before reading, so entries held before the call do not
	// survive a load.
	recentProjects = new ObjectRingBuffer(historySize, 0);
	NodeList nodes = XmlUtils.getChildElements(startElement,
	    "RecentProjects");
	if (nodes.getLength() != 0)
	    XmlUtils.readPaths(recentProjects,
		(Element)nodes.item(0));

	recentLibraryClassPaths = new ObjectRingBuffer(historySize, 0);
	nodes = XmlUtils.getChildElements(startElement,
	    "RecentLibraryClassPaths");
	if (nodes.getLength() != 0)
	    XmlUtils.readPaths(recentLibraryClassPaths,
		(Element)nodes.item(0));

	recentSourcePaths = new ObjectRingBuffer(historySize, 0);
	nodes = XmlUtils.getChildElements(startElement,
	    "RecentSourcePaths");
	if (nodes.getLength() != 0)
	    XmlUtils.readPaths(recentSourcePaths,
		(Element)nodes.item(0));
        
        // When no RecentProjectPaths element exists, this list is filled from the source paths, so
        // the source paths must be read first; moving this block above them would copy an empty
        // buffer.
        recentProjectPaths = new ObjectRingBuffer(historySize, 0);
	nodes = XmlUtils.getChildElements(startElement,
	    "RecentProjectPaths");
	if (nodes.getLength() != 0)
	    XmlUtils.readPaths(recentProjectPaths,
		(Element)nodes.item(0));
	else
	    recentProjectPaths = recentSourcePaths.copy();
        
        recentlyOpenedFiles = new ObjectRingBuffer(historySize, 0);
	nodes = XmlUtils.getChildElements(startElement,
	    "RecentlyOpenedFiles");
	if (nodes.getLength() != 0)
	    XmlUtils.readPaths(recentlyOpenedFiles,
		(Element)nodes.item(0));
    }

    public void writeXml(Element startElement)
    {
	// Elements must be created by the owning document before they can be appended under
	// startElement.
	Document doc = startElement.getOwnerDocument();

	// The local names shadow the fields, which is why the buffers are reached through this.
	Element recentProjects = doc.createElement("RecentProjects");
	XmlUtils.writePaths(recentProjects,this.recentProjects);
	startElement.appendChild(recentProjects);

	Element recentLibraryClassPaths = doc.createElement(
	    "RecentLibraryClassPaths");
	XmlUtils.writePaths(recentLibraryClassPaths,
	    this.recentLibraryClassPaths);
	startElement.appendChild(recentLibraryClassPaths);

	Element recentSourcePaths = doc.createElement(
	    "RecentSourcePaths");
	XmlUtils.writePaths(recentSourcePaths,
	    this.recentSourcePaths);
	startElement.appendChild(recentSourcePaths);
        
        Element recentProjectPaths = doc.createElement(
	    "RecentProjectPaths");
	XmlUtils.writePaths(recentProjectPaths,
	    this.recentProjectPaths);
	startElement.appendChild(recentProjectPaths);
        
        // All five elements are appended on every call, even when a buffer is empty, so the same
        // names are present when readXml runs.
        Element recentlyOpenedFiles = doc.createElement(
	    "RecentlyOpenedFiles");
	XmlUtils.writePaths(recentlyOpenedFiles,
	    this.recentlyOpenedFiles);
	startElement.appendChild(recentlyOpenedFiles);
    }
}
