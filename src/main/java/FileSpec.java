/*
 * Holds one file-type entry: eight string attributes plus a list of glob file patterns, read from
 * and written to a DOM element. load overwrites every field from the element's attributes and
 * FilePattern children. save writes the attributes and appends one FilePattern child per pattern,
 * leaving children already on the element in place. matchesFile tests a file name against the
 * patterns, and copy builds a new instance whose fields refer to the same values, including the
 * same patterns array.
 */
import java.util.regex.PatternSyntaxException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FileSpec {
  public FileSpec copy() {
    FileSpec copy = new FileSpec();

    copy.name = name;
    copy.executable = executable;
    copy.parameters = parameters;
    copy.workingDir = workingDir;
    copy.kind = kind;
    copy.behavior = behavior;
    // Only the array reference is copied, so writing into an element of one instance's array shows
    // in the other; load does not write into the shared array, because it assigns a new one.
    copy.filePatterns = filePatterns;
    copy.category = category;
    copy.console = console;

    return copy;
  }

  /**
   * Goes through copy rather than super.clone.
   */
  public Object clone() {
    return copy();
  }

  /**
   * Absent attributes come back from DOM getAttribute as "". Each FilePattern element's first
   * child supplies the pattern text; an element with no children gives an empty pattern.
   */
  public void load(Element element) throws PacketException {
    name = element.getAttribute("name");
    executable = element.getAttribute("executable");
    parameters = element.getAttribute("parameters");
    workingDir = element.getAttribute("workingdir");
    kind = element.getAttribute("kind");
    behavior = element.getAttribute("behavior");
    console = element.getAttribute("console");
    category = element.getAttribute("category");

    NodeList nodes = XmlUtils.getChildElements(element, "FilePattern");
    filePatterns = new String[nodes.getLength()];

    for (int i = 0; i < filePatterns.length; i++) {
      Node first = nodes.item(i).getFirstChild();
      filePatterns[i] = first == null ? "" : first.getNodeValue();
    }
  }

  public void save(Element element) {
    element.setAttribute("name", name);
    element.setAttribute("executable", executable);
    element.setAttribute("parameters", parameters);
    element.setAttribute("workingdir", workingDir);
    element.setAttribute("kind", kind);
    element.setAttribute("behavior", behavior);
    element.setAttribute("console", console);
    element.setAttribute("category", category);

    Document doc = element.getOwnerDocument();

    for (int i = 0; i < filePatterns.length; i++) {
      Element filePattern = doc.createElement("FilePattern");
      filePattern.appendChild(doc.createTextNode(filePatterns[i]));
      element.appendChild(filePattern);
    }
  }

  public boolean matchesFile(String fileName) {
    // Each glob is turned into a regex and String.matches needs the whole name to match; the first
    // hit returns true, and an empty pattern array gives false.
    for (int i = 0; i < filePatterns.length; i++) {
      try {
        if (fileName.matches(GlobPatterns.globToRegex(filePatterns[i]))) {
          return true;
        }
      } catch (PatternSyntaxException ex) { /* invalid patterns are skipped */}
    }

    return false;
  }

  public String name = "";
  public String category = "";
  public String console = "";
  public String executable = "";
  public String parameters = "";
  public String workingDir = "";

  /**
   * Defaults apply only until load, which replaces this array and every string field.
   */
  public String[] filePatterns = new String[]{"*.*"};

  public String kind = "File";
  public String behavior = "default";
}
