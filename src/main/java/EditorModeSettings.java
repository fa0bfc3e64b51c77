/*
 * Holds the editor's syntax modes as an array of SyntaxStyleSet built from the EditorMode children
 * of an XML element. loadModes must run first: it sizes the array, attaches a language factory by
 * mode name and records where the Java and JSP modes sit. applySettings then updates existing
 * modes in place by name, and saveModes writes one EditorMode element per entry in array order.
 * clone builds a new array of each entry's clone and copies both indices.
 */
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EditorModeSettings
{
    public void applySettings(Element element, int version) throws PacketException
    {
        // Each EditorMode child is compared with every loaded mode by name. Names with no match
        // are ignored, and if two modes share a name both receive the settings, because the inner
        // loop does not stop at the first hit.
        NodeList children = XmlUtils.getChildElements(element, "EditorMode");
        for(int i=0; i<children.getLength(); i++)
        {
            Element elemMode = (Element)children.item(i);
            String modeName = elemMode.getAttribute("name");
            
            // let's find this mode!
            for (int j=0; j<this.modes.length; ++j)
            {
                if (this.modes[j].name.equals(modeName))
                    this.modes[j].loadWithVersion(elemMode, version);
            }
        }
    }
    
    public void loadModes(Element element)
    {
        NodeList children = XmlUtils.getChildElements(element, "EditorMode");
        // The array is rebuilt from scratch, so only modes listed in this element survive, and
        // their indices follow document order.
        this.modes = new SyntaxStyleSet [children.getLength()];
        for(int i=0; i<this.modes.length; i++)
        {
            SyntaxStyleSet mode = new SyntaxStyleSet();
            
            Element elemMode = (Element)children.item(i);
            mode.name = elemMode.getAttribute("name");
            
            // Only the six names below get a factory; any other name keeps whatever syntaxOwner a
            // new SyntaxStyleSet starts with. If Java or JSP appears twice, the later position
            // wins.
            if (mode.name.equals("Java"))
            {
                this.javaIndex = i;
                mode.syntaxOwner = new LanguageFactory()
                {
                    public TextBuffer create()
                    {
                        return new JavaLanguageSupport();
                    }
                };
            }
            else if (mode.name.equals("JSP"))
            {
                this.jspIndex = i;
                mode.syntaxOwner = new LanguageFactory()
                {
                    public TextBuffer create()
                    {
                        return new JspLanguageSupport();
                    }
                };
            }
            else if (mode.name.equals("XML"))
            {
                mode.syntaxOwner = new LanguageFactory()
                {
                    public TextBuffer create()
                    {
                        return new XmlLanguageSupport();
                    }
                };
            }
            else if (mode.name.equals("HTML"))
            {
                mode.syntaxOwner = new LanguageFactory()
                {
                    public TextBuffer create()
                    {
                        return new HtmlLanguageSupport();
                    }
                };
            }
            else if (mode.name.equals("C++"))
            {
                mode.syntaxOwner = new LanguageFactory()
                {
                    public TextBuffer create()
                    {
                        return new CppLanguageSupport();
                    }
                };
            }
            else if (mode.name.equals("IDL"))
            {
                mode.syntaxOwner = new LanguageFactory()
                {
                    public TextBuffer create()
                    {
                        return new IdlLanguageSupport();
                    }
                };
            }
            
            this.modes[i] = mode;
            this.modes[i].load(elemMode);
        }
    }
    
    public void saveModes(Element element)
    {
        Document doc = element.getOwnerDocument();
        for(int i=0; i<this.modes.length; i++)
        {
            // Children are appended in array order, and this method writes no attribute itself,
            // leaving all of a mode's content to save.
            Element elemMode = doc.createElement("EditorMode");
            this.modes[i].save(elemMode);
            element.appendChild(elemMode);
        }
    }
    
    public Object clone()
    {
        EditorModeSettings mode = new EditorModeSettings();
        mode.modes = new SyntaxStyleSet [this.modes.length];
        for(int i=0; i<this.modes.length; i++)
        {
            mode.modes[i] = (SyntaxStyleSet)this.modes[i].clone();
        }
        mode.javaIndex =this.javaIndex;
        mode.jspIndex =this.jspIndex;
        return mode;
    }
    
    public int getJavaIndex()
    {
        return this.javaIndex;
    }
    
    public int getJspIndex()
    {
        return this.jspIndex;
    }
    
    public SyntaxStyleSet getCurrentMode()
    {
        // This returns the Java mode. While javaIndex is still -1, either before loadModes or when
        // no mode is named Java, the array access throws.
        return modes[this.getJavaIndex()];
    }
    
    private int javaIndex = -1;
    private int jspIndex = -1;
    /*The modes!!!*/
    public SyntaxStyleSet [] modes;
}
