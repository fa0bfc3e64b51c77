import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The settings store: typed values by key. The defaults come from the resource configuration.xml;
 * a user's own file, read over them, holds all values. Each value is written as text by the converter
 * its type names ("Boolean", "KeyStroke", "Color[]", ...). The TODO expressions, code templates, JDKs,
 * favourite libraries, editor modes and the user's data of each project are kept in sections of their
 * own in the same file.
 */
public class Configuration {
    private static final VcsHandler[] CONVERTERS = {
        BooleanConverter.INSTANCE, ColorConverter.INSTANCE, FontStyleConverter.INSTANCE, IntegerType.INSTANCE,
        KeyStrokeConverter.INSTANCE, RectangleConverter.INSTANCE, StringType.INSTANCE
    };

    /** The format of the saved editor modes: the newest that SyntaxStyleSet.loadWithVersion knows. */
    private static final int MODES_VERSION = 6;

    private final HashMap values = new HashMap();
    private final HashMap types = new HashMap();
    private EditorModeSettings editorModes;
    private TodoSettings todoExpressions = new TodoSettings();
    private TemplateList codeTemplates = new TemplateList();
    private JdkList jdks = new JdkList();
    private LibraryList favoriteLibraries = new LibraryList();
    private ProjectList projectInfos = new ProjectList();

    /**
     * Reads the default settings, and the default code templates from codetemplates.xml.
     */
    public Configuration() {
        InputStream in = Configuration.class.getResourceAsStream("/configuration.xml");
        try {
            load(in);
            in.close();
            codeTemplates.load(resource("/codetemplates.xml"));
        } catch (Exception e) {
            throw new IllegalStateException("The default settings cannot be read: " + e);
        }
    }

    /**
     * Returns the value stored under key, or null for a key that has none.
     */
    public Object getValue(String key) {
        return values.get(key);
    }

    /**
     * A key without a default takes the type of the first value it is given.
     */
    public void setValue(String key, Object value) {
        if (!types.containsKey(key)) {
            types.put(key, converterFor(value));
        }
        values.put(key, value);
    }

    private static VcsHandler converterFor(Object value) {
        if (value instanceof Object[]) {
            Object[] array = (Object[]) value;
            return new ArrayConverter(array.length == 0 ? StringType.INSTANCE : converterFor(array[0]));
        }
        for (int i = 0; i < CONVERTERS.length; i++) {
            if (CONVERTERS[i].accepts(value)) {
                return CONVERTERS[i];
            }
        }
        throw new IllegalArgumentException("No converter for " + value);
    }

    private static VcsHandler converterNamed(String name) throws ParseException {
        if (name.endsWith("[]")) {
            return new ArrayConverter(converterNamed(name.substring(0, name.length() - 2)));
        }
        for (int i = 0; i < CONVERTERS.length; i++) {
            if (CONVERTERS[i].getName().equals(name)) {
                return CONVERTERS[i];
            }
        }
        throw new ParseException("Unknown type " + name);
    }

    /**
     * Reads Value elements over the values held now. A value that does not parse is skipped and
     * keeps what it had.
     */
    public void load(InputStream in) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        NodeList nl = XmlUtils.getChildElements(doc.getDocumentElement(), "Value");
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            try {
                VcsHandler converter = converterNamed(e.getAttribute("type"));
                values.put(e.getAttribute("name"), converter.load(e.getTextContent()));
                types.put(e.getAttribute("name"), converter);
            } catch (ParseException ex) {
            }
        }
        Element root = doc.getDocumentElement();
        for (int s = 0; s < 7; s++) {
            try {
                if (s == 0 && section(root, "TodoExpressions") != null) {
                    todoExpressions.readXml(section(root, "TodoExpressions"));
                }
                if (s == 1 && section(root, "Inspections") != null) {
                    inspections.load(section(root, "Inspections"));
                }
                if (s == 2 && section(root, "Templates") != null) {
                    codeTemplates = new TemplateList();
                    codeTemplates.load(section(root, "Templates"));
                }
                if (s == 3 && section(root, "JDKs") != null) {
                    jdks.loadFromXml(section(root, "JDKs"));
                }
                if (s == 4 && section(root, "FavoriteLibraries") != null) {
                    favoriteLibraries.load(section(root, "FavoriteLibraries"));
                }
                if (s == 5 && section(root, "Projects") != null) {
                    projectInfos.readProjectDataLenient(section(root, "Projects"));
                }
                if (s == 6 && section(root, "EditorModes") != null) {
                    // The styles and file types the user set, over those of editormodes.xml.
                    getEditorModes().applySettings(section(root, "EditorModes"), MODES_VERSION);
                }
            } catch (PacketException ex) {
                System.err.println("A settings section cannot be read: " + ex);
            }
        }
    }

    private static Element section(Element root, String name) {
        NodeList nl = XmlUtils.getChildElements(root, name);
        return nl.getLength() == 0 ? null : (Element) nl.item(0);
    }

    public void load(File file) throws Exception {
        InputStream in = new FileInputStream(file);
        try {
            load(in);
        } finally {
            in.close();
        }
    }

    /**
     * Writes every value, sorted by key.
     */
    public void save(File file) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("Configuration");
        doc.appendChild(root);
        for (Iterator it = new TreeMap(values).keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();
            VcsHandler converter = (VcsHandler) types.get(key);
            Element e = doc.createElement("Value");
            e.setAttribute("name", key);
            e.setAttribute("type", converter.getName());
            e.setTextContent(converter.describe(values.get(key)));
            root.appendChild(e);
        }
        Element e = doc.createElement("TodoExpressions");
        todoExpressions.writeXml(e);
        root.appendChild(e);
        e = doc.createElement("Inspections");
        inspections.save(e);
        root.appendChild(e);
        e = doc.createElement("Templates");
        codeTemplates.save(e);
        root.appendChild(e);
        e = doc.createElement("JDKs");
        jdks.saveToXml(e);
        root.appendChild(e);
        e = doc.createElement("FavoriteLibraries");
        favoriteLibraries.save(e);
        root.appendChild(e);
        e = doc.createElement("Projects");
        projectInfos.writeProjectData(e);
        root.appendChild(e);
        e = doc.createElement("EditorModes");
        getEditorModes().saveModes(e);
        root.appendChild(e);
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.transform(new DOMSource(doc), new StreamResult(out));
        } finally {
            out.close();
        }
    }

    /**
     * The editor modes (languages and their styles), read from the resource editormodes.xml.
     */
    public synchronized EditorModeSettings getEditorModes() {
        if (editorModes == null) {
            editorModes = new EditorModeSettings();
            try {
                editorModes.loadModes(resource("/editormodes.xml"));
            } catch (Exception e) {
                throw new IllegalStateException("The editor modes cannot be read: " + e);
            }
        }
        return editorModes;
    }

    public TodoSettings getTodoExpressions() {
        return todoExpressions;
    }

    public TemplateList getCodeTemplates() {
        return codeTemplates;
    }

    public void setCodeTemplates(TemplateList codeTemplates) {
        this.codeTemplates = codeTemplates;
    }

    public JdkList getJdks() {
        return jdks;
    }

    public void setJdks(JdkList jdks) {
        this.jdks = jdks;
    }

    /** The user's own data of each project, by project file. */
    public ProjectList getProjectInfos() {
        return projectInfos;
    }

    public LibraryList getFavoriteLibraries() {
        return favoriteLibraries;
    }

    public void setFavoriteLibraries(LibraryList favoriteLibraries) {
        this.favoriteLibraries = favoriteLibraries;
    }

    private static Element resource(String name) throws Exception {
        InputStream in = Configuration.class.getResourceAsStream(name);
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } finally {
            in.close();
        }
    }

    // analysis branch: the switches of the inspections.
    private final InspectionOptions inspections = new InspectionOptions();

    public InspectionOptions getInspectionOptions() {
        return inspections;
    }
}
