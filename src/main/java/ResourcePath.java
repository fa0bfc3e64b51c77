/*
 * Holds a resource location as an optional relative path and an absolute path, stored as
 * attributes of a DOM element.
 */
import org.w3c.dom.Attr;
import org.w3c.dom.Element;

public class ResourcePath {
	private String relativePath = null;
	private String absolutePath = "";

	public ResourcePath() {
	}

	public ResourcePath(String relativePath,
						String absolutePath) {
		this.relativePath = relativePath;
		this.absolutePath = absolutePath;
	}

	public String getRelativePath() {
		return relativePath;
	}

	public String getAbsolutePath() {
		return absolutePath;
	}

	/**
	 * A null relative path omits its attribute and readXml maps an absent attribute back to null,
	 * so null and "" stay distinct; a missing absolutePath reads as "".
	 */
	public void writeXml(Element elem) {
		if (relativePath != null) {
			elem.setAttribute("relativePath", relativePath);
		}
		elem.setAttribute("absolutePath", absolutePath);
	}

	public void readXml(Element elem) throws PacketException {
		absolutePath = elem.getAttribute("absolutePath");
		Attr relAttr = elem.getAttributeNode("relativePath");
		if (relAttr == null) {
			this.relativePath = null;
		} else {
			this.relativePath = relAttr.getValue();
		}
	}

}
