/*
 * Holds one highlighting configuration: a name, token styles, file patterns and an optional
 * bracket matcher, read from and written to DOM elements. load builds all of these afresh from an
 * element. loadWithVersion only updates styles already present, matched by name, and replaces the
 * patterns, so it needs name and highlightingStyles set first. save writes the name, styles and
 * patterns but not the bracket matcher.
 */
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This is a set of styles highlighting style and file pattern.
 */
public class SyntaxStyleSet
{

  /**
   * Its create() supplies the lexer returned by getLexer.
   */
  public  LanguageFactory syntaxOwner;

   /**
   * The name of the set
   */
  public  String name;


   /**
   * Available file patterns
   */
  public  String[] filePatterns;


   /**
   * Available styles
   */
  public  TokenStyle[] highlightingStyles;


   /**
   * Parenthesis match handler
   */
  public  ParenthesisMatching parenthesisMatching;

  /**
   * Linear search by tokenValue. When ids repeat, the first style wins, and null means no match.
   */
  public TokenStyle getStyleById (int id)
  {
    for (int i = 0; i < highlightingStyles.length; i++)
      if (highlightingStyles[i].tokenValue == id)
        return highlightingStyles[i];

    return null;
  }

  public TextBuffer getLexer ()
  {
    return syntaxOwner.create ();
  }

   /**
   * Create style from xml node
   */
  public void load (Element el)
  {
    name = el.getAttribute ("name");
		NodeList nodes = XmlUtils.getChildElements (el, "HighlightingStyle");
		// One style per child element, kept in document order.
		highlightingStyles = new TokenStyle[nodes.getLength ()];
		for (int i = 0;i < highlightingStyles.length; i++)
		{
			highlightingStyles[i] = new TokenStyle();
			highlightingStyles[i].readFrom ((Element) nodes.item (i));
		}
		NodeList temp = XmlUtils.getChildElements (el, "ParenthesisMatching");
		if (temp.getLength () != 0)
		{
			// An anonymous subclass, so its load can read the enclosing set's highlightingStyles.
			// Without this element, parenthesisMatching keeps whatever value it had before.
			parenthesisMatching = new ParenthesisMatching () {
				public void load (Element parenElement)
				{
					openingParens = parenElement.getAttribute ("openingParens").toCharArray ();
					closingParens = parenElement.getAttribute ("closingParens").toCharArray ();
					NodeList temp2 = XmlUtils.getChildElements (parenElement, "CommentHighlightingStyle");
					Vector commentStyles = new Vector();
					// Every style whose name equals a listed comment style adds its tokenValue,
					// and unknown names add nothing. Example: names "comment" and "doc" with
					// styles comment=3 and doc=5 give {3, 5}.
					for (int i = 0; i < temp2.getLength (); i++)
					{
						for (int j = 0; j < highlightingStyles.length; j++)
						{
							if (((Element) temp2.item (i)).getAttribute ("name").equals (highlightingStyles[j].name))
								commentStyles.addElement (new Integer (highlightingStyles[j].tokenValue));
						}
					}
					commentHighlightingStyles = new int[commentStyles.size ()];
					for (int i = 0; i < commentHighlightingStyles.length; i++)
						commentHighlightingStyles[i] = ((Integer) commentStyles.elementAt (i)).intValue ();
				}
			};
			// Only the first ParenthesisMatching element is used. It is loaded after the styles
			// because it looks them up by name.
			parenthesisMatching.load ((Element) temp.item (0));
		}
		nodes = XmlUtils.getChildElements (el, "FilePattern");
		filePatterns = new String[nodes.getLength ()];
		for (int i = 0; i < filePatterns.length; i++)
		{
			// Each FilePattern element must contain text, since its first child node supplies the
			// pattern.
			filePatterns[i] = nodes.item (i).getFirstChild ().getNodeValue ();
		}
	}

  public void loadWithVersion (Element docEl, int version) throws PacketException
  {
    NodeList hStyles = XmlUtils.getChildElements (docEl, "HighlightingStyle");

    // Elements naming no existing style are ignored, and styles missing from the element keep
    // their current settings.
    for (int i = 0; i < hStyles.getLength (); i++)
    {
      Element node = (Element) hStyles.item (i);
      String name = node.getAttribute ("name");
      for (int j = 0; j < highlightingStyles.length; j++)
      {
        if (highlightingStyles[j].name.equals (name))
          highlightingStyles[j].readStyle (node);
      }
    }
    NodeList nodes = XmlUtils.getChildElements (docEl, "FilePattern");
		filePatterns = new String[nodes.getLength ()];
		for (int i = 0; i < filePatterns.length; i++)
		{
			filePatterns[i] = nodes.item (i).getFirstChild ().getNodeValue ();
		}
    // Older versions lack the class file pattern for Java
    if (version < 6)
    {
      // The loop's local name has gone out of scope, so this tests the set's own name field.
      if (name.equals ("Java"))
      {
        boolean hasClass = false;
        for (int i = 0; i < filePatterns.length; i++)
          if ("*.class".equals (filePatterns[i]))
          {
            hasClass = true;
            break;
          }
        if (!hasClass)
        {
          // Example: a version 5 Java set with {"*.java"} becomes {"*.java", "*.class"}. Nothing
          // is added if "*.class" is already there or the version is 6 or higher.
          String[] old = filePatterns;
          filePatterns = new String[old.length + 1];
          System.arraycopy (old, 0, filePatterns, 0, old.length);
          filePatterns[old.length] = "*.class";
        }
      }
    }
  }

   /**
   * Save style to an element
   */
  public void save (Element el)
  {
    // New children come from the element's own document and are appended after any existing ones.
    Document doc = el.getOwnerDocument ();
    el.setAttribute ("name", name);

    for (int i = 0; i < highlightingStyles.length; i++)
    {
      Element temp = doc.createElement ("HighlightingStyle");
      highlightingStyles[i].writeTo (temp);
      el.appendChild (temp);
    }

    for (int i = 0; i < filePatterns.length; i++)
    {
      Element temp = doc.createElement ("FilePattern");
      temp.appendChild (doc.createTextNode (filePatterns[i]));
      el.appendChild (temp);
    }
  }

   /**
   * Clones this set.
   * @return the clone
   */
  public  Object clone ()
  {
    SyntaxStyleSet clone = new SyntaxStyleSet ();
    clone.name = name;
    // Only the styles are cloned one by one; the pattern array, the matcher and the factory are
    // the same objects in both sets.
    clone.filePatterns = filePatterns;
    clone.parenthesisMatching = parenthesisMatching;
    clone.syntaxOwner = syntaxOwner;

    clone.highlightingStyles = new TokenStyle[highlightingStyles.length];
    for (int i = 0; i < highlightingStyles.length; i++)
      clone.highlightingStyles[i] = (TokenStyle) highlightingStyles[i].clone ();

    return clone;
  }
}
