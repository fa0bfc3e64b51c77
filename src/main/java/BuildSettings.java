/*
 * Holds the build options for one configuration and moves them to and from a DOM element. Scalar
 * options are stored as attributes. The classpath directories, build file and working directory
 * are child elements whose contents ResourcePath reads and writes. writeTo emits every part, so
 * its output carries all the children that readFrom looks for.
 */
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Build settings, read from and written to XML.
 *
 */
public class BuildSettings {
    public boolean useAnt = false;
    public String additionalVmArguments = "";
    public ResourcePath[] additionalClasspaths = new ResourcePath[0];
    public ResourcePath workingDirectory = new ResourcePath();
    public String buildTargets = "";
    public String rebuildTargets = "";
    public String additionalArguments = "";
    public ResourcePath buildFile = new ResourcePath();

    /**
     * Copies field by field. The classpath array and both ResourcePath objects are shared with the
     * copy, not duplicated, while the strings and the flag are plain values.
     */
    public Object clone() {
        BuildSettings cloned = new BuildSettings();
        cloned.useAnt = this.useAnt;
        cloned.additionalClasspaths = additionalClasspaths;
        cloned.additionalVmArguments = additionalVmArguments;
        cloned.buildTargets = buildTargets;
        cloned.rebuildTargets = rebuildTargets;
        cloned.buildFile = buildFile;
        cloned.additionalArguments = additionalArguments;
        cloned.workingDirectory = workingDirectory;
        return cloned;
    }

    /**
     * Builds one ResourcePath per Directory child, in document order; a parent with no Directory
     * children yields an empty array.
     */
    private ResourcePath[] parseDirectories(Element parent) throws PacketException {
        NodeList dirs = XmlUtils.getChildElements(parent, "Directory");
        ResourcePath[] ret = new ResourcePath[dirs.getLength()];
        for (int i = 0; i < ret.length; ++i) {
            ret[i] = new ResourcePath();
            ret[i].readXml((Element) dirs.item(i));
        }
        return ret;
    }

    /**
     * Writes one Directory element per entry, in array order, which is the order parseDirectories
     * reads back.
     */
    private void writeDirectories(Element parent, ResourcePath[] dirs) {
        Document doc = parent.getOwnerDocument();
        for (int i = 0; i < dirs.length; ++i) {
            Element elem = doc.createElement("Directory");
            dirs[i].writeXml(elem);
            parent.appendChild(elem);
        }
    }

    /**
     * Missing attributes read as empty strings under DOM getAttribute, and only the first matching
     * child is used for each element. The attribute fields are already replaced when a missing
     * BuildFile or WorkingDirectory raises PacketException, so a failed read can leave a mix of
     * old and new values.
     */
    public void readFrom(Element elem) throws PacketException {
        useAnt = XmlUtils.parseBooleanAttr(elem.getAttribute("useAnt"));
        additionalVmArguments = elem.getAttribute("additionalVmArguments");
        buildTargets = elem.getAttribute("buildTargets");
        rebuildTargets = elem.getAttribute("rebuildTargets");
        additionalArguments = elem.getAttribute("additionalArguments");

        NodeList classpaths = XmlUtils.getChildElements(elem, "AdditionalClasspaths");
        // AdditionalClasspaths is optional: without it the current array is kept rather than
        // cleared.
        if (classpaths.getLength() != 0) {
            additionalClasspaths = parseDirectories((Element) classpaths.item(0));
        }

        NodeList nl = XmlUtils.getChildElements(elem, "BuildFile");
        if (nl.getLength() == 0) {
            throw new PacketException();
        }
        Element buildFileElem = (Element) nl.item(0);
        buildFile.readXml(buildFileElem);

        nl = XmlUtils.getChildElements(elem, "WorkingDirectory");
        if (nl.getLength() == 0) {
            throw new PacketException();
        }
        Element curDirElem = (Element) nl.item(0);
        workingDirectory.readXml(curDirElem);
    }

    public void writeTo(Element elem) {
        Document doc = elem.getOwnerDocument();

        elem.setAttribute("useAnt", String.valueOf(useAnt));
        elem.setAttribute("additionalVmArguments", additionalVmArguments);
        elem.setAttribute("buildTargets", buildTargets);
        elem.setAttribute("rebuildTargets", rebuildTargets);
        elem.setAttribute("additionalArguments", additionalArguments);

        Element classpath = doc.createElement("AdditionalClasspaths");
        writeDirectories(classpath, additionalClasspaths);
        elem.appendChild(classpath);

        Element buildFileElem = doc.createElement("BuildFile");
        buildFile.writeXml(buildFileElem);
        elem.appendChild(buildFileElem);

        Element curDirElem = doc.createElement("WorkingDirectory");
        workingDirectory.writeXml(curDirElem);
        elem.appendChild(curDirElem);
    }
}
