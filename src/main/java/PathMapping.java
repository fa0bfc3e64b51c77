/*
 * Holds one mapping of a typed source path through a filter to a destination path, and reads or
 * writes it as attributes and child elements of a DOM element. loadFromXml takes the type and
 * filter from attributes and each path from the first SourcePath or DestinationPath child, and
 * saveToXml writes the same shape back. A null path means that path is absent, and it is then not
 * written.
 */
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PathMapping {
	/**
	 * Defaults used by the no-argument constructor: COMPILATION type and no source or destination
	 * path.
	 */
	private MappingType type = MappingType.COMPILATION;
	private ResourcePath source = null;
	private String filter = "";
	private ResourcePath destination = null;

	public PathMapping() {
	}

	public PathMapping(MappingType type, ResourcePath source, String filter,
					   ResourcePath destination) {
		this.type = type;
		this.source = source;
		this.filter = filter;
		this.destination = destination;
	}

	/**
	 * A type name matching no MappingType is rethrown as PacketException without the original
	 * exception attached. A path is overwritten only when its child element is present, so
	 * reloading into a used instance keeps earlier paths. Children beyond the first of each name
	 * are ignored.
	 */
	public void loadFromXml(Element element) throws PacketException {
		try {
			type = MappingType.fromName(element.getAttribute("type"));
		} catch(IllegalArgumentException ex) {
			throw new PacketException();
		}
		filter = element.getAttribute("filter");
		NodeList sourceList = XmlUtils.getChildElements(element, "SourcePath");
		if (sourceList.getLength() != 0) {
			source = new ResourcePath();
			source.readXml((Element)sourceList.item(0));
		}
		NodeList destinationList = XmlUtils.getChildElements(element, "DestinationPath");
		if (destinationList.getLength() != 0) {
			destination = new ResourcePath();
			destination.readXml((Element)destinationList.item(0));
		}
	}

	/**
	 * Appends child elements without removing existing ones, so call it on a fresh element.
	 * Reading the result back with loadFromXml requires type.toString() to yield a name that
	 * fromName accepts.
	 */
	public void saveToXml(Element element) {
		Document doc = element.getOwnerDocument();

		if (source != null) {
			Element sourceElem = doc.createElement("SourcePath");
			source.writeXml(sourceElem);
			element.appendChild(sourceElem);
		}

		if (destination != null) {
			Element destinationElem = doc.createElement("DestinationPath");
			destination.writeXml(destinationElem);
			element.appendChild(destinationElem);
		}

		element.setAttribute("type", type.toString());
		element.setAttribute("filter", filter);
	}

	public MappingType getType() {
		return type;
	}

	public ResourcePath getSource() {
		return source;
	}

	public String getFilter() {
		return filter;
	}

	public ResourcePath getDestination() {
		return destination;
	}
}
