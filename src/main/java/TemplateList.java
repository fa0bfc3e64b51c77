/*
 * Keeps Abbreviation templates ordered by collation of their abbreviation field, and loads and
 * saves them as "Template" child elements of an XML element. Integer indices are sorted positions,
 * so they shift after any add, remove or reinsert.
 */
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/* 
<p>
  Keeps a sorted list of named templates.
</p>

<p>
  Has support for load from/save to XML.
</p>
 */
public class TemplateList implements Cloneable {
  private SortedVector elements;

  public TemplateList() {
    // The key function maps each element to its abbreviation string; find(s) at
    // getTemplate(String) searches by that key.
    elements = new SortedVector(CollationComparator.getInstance(), new KeyFunction() {
      public String keyOf(Abbreviation a) { return a.abbreviation; }
      public Object apply(Object a) { return keyOf((Abbreviation) a); }
    });
  }

  public Abbreviation getTemplate(int n) {
    return (Abbreviation) elements.elementAt(n);
  }

  public Abbreviation getTemplate(String s) {
    return (Abbreviation) elements.find(s);
  }

  public void removeTemplate(int n) {
    elements.removeAt(n);
  }
  
  public int addTemplate(Abbreviation a) {
    return elements.insertSorted(a);
  }

  public int size() {
    return elements.size();
  }

  /**
   * Used after the template at n has been edited, so it moves to its new sorted position; returns
   * that new index.
   */
  public int reinsertTemplate(int n) {
    Abbreviation a = (Abbreviation) elements.elementAt(n);
    elements.removeAt(n);
    return elements.insertSorted(a);
  }

  public void load(Element topNode) throws PacketException {
    // The list is emptied first, so load replaces the contents rather than merging.
    elements.setSize(0);

    NodeList l = XmlUtils.getChildElements(topNode, "Template");
    for (int i = 0; i < l.getLength(); i++) {
      Element n = (Element) l.item(i);
      Abbreviation a = new Abbreviation();
      a.readXml(n);
      elements.insertSorted(a);
    }
  }

  public void save(Element topNode) {
    for (int i = 0; i < size(); i++) {
      Element m = topNode.getOwnerDocument().createElement("Template");
      Abbreviation a = getTemplate(i);
      a.writeXml(m);
      topNode.appendChild(m);
    }
  }

  /**
   * The new list holds each template's copy() result rather than the same objects.
   */
  public Object clone() {
    TemplateList l = new TemplateList();
    for (int i = 0; i < size(); i++)
      l.elements.insertSorted(getTemplate(i).copy());
    return l;
  }
}
