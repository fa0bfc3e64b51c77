/*
 * Holds an abbreviation with its description and moves both to and from a DOM element: the
 * abbreviation as an attribute, the description as the element's first text child.
 */
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class Abbreviation {
  public String abbreviation = "abbrev";
  public String description = "";

  public void readXml(Element el) throws PacketException {
    abbreviation = el.getAttribute("abbreviation");
    if (el.getFirstChild() != null &&
        el.getFirstChild() instanceof Text)
      description = ((Text)el.getFirstChild()).getNodeValue();
    // The check runs last, so a missing attribute, which getAttribute returns as an empty string,
    // fails only after the description is read.
    if (("").equals(abbreviation))
      throw new PacketException();
  }

  public void writeXml(Element el) {
    el.setAttribute("abbreviation", abbreviation);
    // Written as a CDATA section, which is a Text node, so readXml accepts it back.
    el.appendChild(el.getOwnerDocument().createCDATASection(description));
  }

  public Abbreviation copy() {
    Abbreviation rcAbbreviation = new Abbreviation();
    rcAbbreviation.abbreviation = this.abbreviation;
    rcAbbreviation.description = this.description;
    return rcAbbreviation;
  }

  public Object clone() {
    return copy();
  }

}
