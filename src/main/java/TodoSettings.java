import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TodoSettings {
  public String[] expressions = new String[] {
    "\\bTODO\\b.*",
    "\\bFIXME\\b.*"
  };
  public boolean[] caseSensitive = new boolean[] {
    false, false
  };
  public boolean[] enabled = new boolean[] {
    true, true
  };
  
  public Object clone() {
    TodoSettings s = new TodoSettings();
    s.expressions = (String[])expressions.clone();
    s.caseSensitive = (boolean[])caseSensitive.clone();
    s.enabled = (boolean[])enabled.clone();
    return s;
  }
  
  public void readXml(Element root) throws PacketException {
    NodeList children = XmlUtils.getChildElements(root, "TodoExpression");
    
    // Any earlier patterns, defaults included, are dropped; no children leaves all three arrays
    // empty.
    expressions = new String[children.getLength()];
    caseSensitive = new boolean[children.getLength()];
    enabled = new boolean[children.getLength()];
    
    for (int i = 0; i < children.getLength(); i++) {
      Element e = (Element)children.item(i);
      String expression = e.getAttribute("expression");
      if (expression == null)
        throw new PacketException();
      
      // Unlike enabled, caseSensitive is parsed even when the attribute is absent.
      boolean caseSensitive = XmlUtils.parseBooleanAttr(e.getAttribute("caseSensitive"));
      boolean enabled = true;
      if(e.hasAttribute("enabled")) 
        enabled = XmlUtils.parseBooleanAttr(e.getAttribute("enabled"));
      expressions[i] = expression;
      // this. is required because the locals shadow the fields.
      this.enabled[i] = enabled;
      this.caseSensitive[i] = caseSensitive;
    }
  }
  
  public void writeXml(Element root) {
    // Assumes all three arrays share one length, as readXml and the defaults keep them.
    for (int i = 0; i < expressions.length; i++) {
      Element expElement = root.getOwnerDocument().createElement("TodoExpression");
      expElement.setAttribute("expression", expressions[i]);
      expElement.setAttribute("caseSensitive", Boolean.toString(caseSensitive[i]));
      expElement.setAttribute("enabled", Boolean.toString(enabled[i]));
      root.appendChild(expElement);
    }
  }
}
