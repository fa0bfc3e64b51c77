/*
 * Static helpers that read and write colors, key strokes, booleans and path lists as DOM
 * attributes, and collect direct child elements by tag name. Malformed input raises
 * NumberParseException or PacketException, except in readColor, which falls back to black.
 */
import java.awt.Color;
import java.util.Vector;

import javax.swing.KeyStroke;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlUtils {
	/**
	 * A missing attribute reads as "", which parseRequiredInt rejects; red="255", green="",
	 * blue="0" therefore gives Color.black.
	 */
	public static Color readColor(Element elem) {
		try {
			int red = parseRequiredInt(elem.getAttribute("red"));
			int green = parseRequiredInt(elem.getAttribute("green"));
			int blue = parseRequiredInt(elem.getAttribute("blue"));

			return new Color(red, green, blue);
		} catch (NumberParseException e) {
			return Color.black;
		}
	}

	public static void writeColor(Element elem, Color color) {
		elem.setAttribute("red", String.valueOf(color.getRed()));
		elem.setAttribute("green", String.valueOf(color.getGreen()));
		elem.setAttribute("blue", String.valueOf(color.getBlue()));
	}

	public static void writeKeyStroke(Element elem, KeyStroke key) {
		elem.setAttribute("code", String.valueOf(key.getKeyCode()));
		elem.setAttribute("modifiers", String.valueOf(key.getModifiers()));
	}

	/**
	 * Reads back the key code and modifier mask that writeKeyStroke stores; a missing or
	 * non-numeric attribute becomes PacketException.
	 */
	public static KeyStroke readKeyStroke(Element elem) throws PacketException {
		try {
			int optionIndex = Integer.parseInt(elem.getAttribute("code"));
			int optionModifiers = Integer.parseInt(elem.getAttribute("modifiers"));
			return KeyStroke.getKeyStroke(optionIndex, optionModifiers);
		} catch (NumberFormatException e) {
			throw new PacketException();
		}

	}

	public static int parseRequiredInt(String value) throws NumberParseException {
		if (value == null || "".equals(value)) {
			throw new NumberParseException();
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new NumberParseException();
		}
	}

	/**
	 * Case-insensitive: "true" or "On" give true, "false" or "OFF" give false; null, "" and
	 * anything else throw PacketException.
	 */
	public static boolean parseBooleanAttr(String value) throws PacketException {
		if (value == null || "".equals(value)) {
			throw new PacketException();
		}
		value = value.toUpperCase();
		if (value.equals("TRUE") || value.equals("ON")) {
			return true;
		}
		if (value.equals("FALSE") || value.equals("OFF")) {
			return false;
		}
		throw new PacketException();
	}

	/**
	 * Path children reach toggle from last to first, the reverse of the index order in which
	 * writePaths writes them.
	 */
	public static void readPaths(ObjectRingBuffer list,
								 Element parentElement) {
		NodeList pathList = getChildElements(parentElement, "Path");
		for (int i = pathList.getLength() - 1; i >= 0; i--) {
			String path = ((Element) pathList.item(i)).getAttribute("path");
			list.toggle(path);
		}
	}

	public static void writePaths(Element parentElement,
								  ObjectRingBuffer list) {
		Document doc = parentElement.getOwnerDocument();
		for (int i = 0; i < list.size(); i++) {
			Element pathElem = doc.createElement("Path");
			pathElem.setAttribute("path", (String) list.get(i));
			parentElement.appendChild(pathElem);
		}
	}

	/**
	 * Only direct children match, unlike getElementsByTagName. The result is a Vector snapshot
	 * that later DOM changes don't alter; a node without children gets an empty list.
	 */
	public static NodeList getChildElements(Node parentNode,
											String tagName) {
		if (parentNode.getFirstChild() == null) {
			// No children here
			return new NodeList() {
				public int getLength() {
					return 0;
				}

				public Node item(int index) {
					return null;
				}
			};
		}

		final Vector matches = new Vector();

		// Gather elements with the given tag name.
		NodeList oldList = parentNode.getChildNodes();
        for (int i = 0; i < oldList.getLength(); i++) {
            Node node = oldList.item(i);
            if (node instanceof Element) {
				Element elem = (Element) node;
				if (elem.getTagName().equals(tagName)) {
					matches.addElement(node);
				}
			}
		}

		return new NodeList() {
			private final Vector elements = matches;

			public int getLength() {
				return elements.size();
			}

			public Node item(int index) {
				return (Node) elements.elementAt(index);
			}
		};
	}
}
