/*
 * Holds the display style for one token kind (name, token value, font style, font colour and
 * optional background colour) and moves it to and from XML elements. readFrom reads the name and
 * token value, then readStyle reads the font style and the first FontColor and BackgroundColor
 * children. writeTo sets the name and font style attributes and appends both colour children,
 * writing a null background as default="true".
 */
import java.awt.Color;
import java.awt.Font;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TokenStyle {
  public String name;
  public byte tokenValue;
  public Color fontColor = Color.black;
  public int fontStyle;
  public Color backgroundColor = null;

  public void readFrom(Element e) {
    name = e.getAttribute("name");
    tokenValue = Byte.parseByte(e.getAttribute("tokenValue"));

    try {
      readStyle(e);
    } catch (PacketException x) {
      // A malformed style becomes an unchecked error, so callers of readFrom need not handle
      // PacketException.
      throw new InternalError("editor modes config");
    }
  }

  public void readStyle(Element e) throws PacketException {
    String str = e.getAttribute("fontStyle");
    // Only these four exact lower-case names are accepted; any other value fails.
    if (str.equals("plain")) fontStyle = Font.PLAIN;
    else if (str.equals("bold")) fontStyle = Font.BOLD;
    else if (str.equals("italic")) fontStyle = Font.ITALIC;
    else if (str.equals("bolditalic"))
      fontStyle = Font.BOLD | Font.ITALIC;
    else throw new PacketException();

    NodeList fontColors = XmlUtils.getChildElements(e, "FontColor");
    // Both colour children are required, and only the first of each is read.
    if (fontColors.getLength() == 0) throw new PacketException();
    fontColor = XmlUtils.readColor((Element) fontColors.item(0));

    NodeList backgroundColors = XmlUtils.getChildElements(e, "BackgroundColor");
    if (backgroundColors.getLength() == 0) throw new PacketException();
    // A default of true or on, in any letter case, means no background colour, kept as null;
    // Locale.US keeps upper-casing the same under every default locale.
    if (((Element) backgroundColors.item(0)).getAttribute("default").toUpperCase(Locale.US).equals("TRUE")
        || ((Element) backgroundColors.item(0)).getAttribute("default").toUpperCase(Locale.US).equals("ON")) {
      backgroundColor = null;
    } else {
      backgroundColor = XmlUtils.readColor((Element) backgroundColors.item(0));
    }
  }

  public Element writeTo(Element e) {
    Document doc = e.getOwnerDocument();

    String fontStyle1;
    switch (fontStyle) {
      case Font.PLAIN:
        {
          fontStyle1 = "plain";
          break;
        }
      case Font.BOLD:
        {
          fontStyle1 = "bold";
          break;
        }
      case Font.ITALIC:
        {
          fontStyle1 = "italic";
          break;
        }
      case Font.ITALIC | Font.BOLD:
        {
          fontStyle1 = "bolditalic";
          break;
        }
      // Unrecognised style values are written as plain, so readStyle can read the output back.
      default:
        {
          fontStyle1 = "plain";
          break;
        }
    }

    e.setAttribute("name", name);
    e.setAttribute("fontStyle", fontStyle1);

    Element fontColor1 = doc.createElement("FontColor");
    XmlUtils.writeColor(fontColor1, fontColor);

    Element backgroundColor1 = doc.createElement("BackgroundColor");
    if (backgroundColor == null) backgroundColor1.setAttribute("default", "true");
    else XmlUtils.writeColor(backgroundColor1, backgroundColor);

    e.appendChild(fontColor1);
    e.appendChild(backgroundColor1);
    return e;
  }

  /**
   * Color objects are shared with the copy rather than duplicated.
   */
  public Object clone() {
    TokenStyle p = new TokenStyle();
    p.name = this.name;
    p.tokenValue = this.tokenValue;
    p.fontColor = this.fontColor;
    p.fontStyle = this.fontStyle;
    p.backgroundColor = this.backgroundColor;
    return p;
  }
}
