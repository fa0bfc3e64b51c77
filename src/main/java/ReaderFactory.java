import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

/**
 * Translates a JSP page into the Java class a container would make of it, for the parser: page
 * imports, declarations as members, and scriptlets, expressions and beans in one service method.
 * Before each piece taken from the page stands a position header, '#' and eight chars holding
 * its line and column, so the tree points into the page; generated text and included files stand
 * on line 0. formatClass names the superclass of the page (HttpServlet when empty) and
 * formatSetting lists imports that every page gets, separated by commas.
 */
public abstract class ReaderFactory {
  private final String superclass;
  private final String defaultImports;

  public ReaderFactory(String formatClass, String formatSetting) {
    this.superclass = formatClass == null || formatClass.length() == 0 ? "javax.servlet.http.HttpServlet" : formatClass;
    this.defaultImports = formatSetting == null ? "" : formatSetting;
  }

  /** Directory of the named file, for the includes it makes. */
  public abstract String convertName(String name) throws IOException;

  /** Opens an included file, or gives null. */
  public abstract Reader createReader(String name);

  /** The Java form of the page read from source; name is the class name, path the page's file. */
  public Reader wrap(Reader source, String name, String path) {
    Page page = new Page();
    page.superclass = superclass;
    imports(page, defaultImports, 0, 0);
    try {
      translate(page, read(source), path, true, 0);
    } catch (IOException e) {
      // What was read so far is translated.
    }
    StringBuffer out = new StringBuffer();
    out.append(page.imports);
    header(out, 0, 0);
    out.append("public class ").append(name).append(" extends ").append(page.superclass).append(" {");
    out.append(page.members);
    header(out, 0, 0);
    out.append(" public void _jspService(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) throws java.io.IOException, javax.servlet.ServletException {");
    out.append(" javax.servlet.jsp.PageContext pageContext = null; javax.servlet.http.HttpSession session = null;");
    out.append(" javax.servlet.ServletContext application = null; javax.servlet.ServletConfig config = null;");
    out.append(" javax.servlet.jsp.JspWriter out = null; Object page = this;");
    out.append(page.body);
    header(out, 0, 0);
    out.append(" } }\n");
    return new StringReader(out.toString());
  }

  private static class Page {
    String superclass;
    StringBuffer imports = new StringBuffer();
    StringBuffer members = new StringBuffer();
    StringBuffer body = new StringBuffer();
  }

  private static String read(Reader source) throws IOException {
    StringBuffer s = new StringBuffer();
    char[] buffer = new char[4096];
    try {
      for (int n; (n = source.read(buffer)) != -1;) s.append(buffer, 0, n);
    } finally {
      source.close();
    }
    return s.toString();
  }

  /** Writes the position header: '#', then line and column as four chars each, high byte first. */
  private static void header(StringBuffer out, int line, int column) {
    out.append('#');
    for (int shift = 24; shift >= 0; shift -= 8) out.append((char)(line >> shift & 0xff));
    for (int shift = 24; shift >= 0; shift -= 8) out.append((char)(column >> shift & 0xff));
  }

  /** Appends page text from start to end, headed by its position, with '#' blanked out. */
  private static void code(StringBuffer out, String text, int start, int end, boolean positions) {
    int line = 0, column = 0;
    if (positions) {
      line = 1;
      column = 1;
      for (int i = 0; i < start; i++) {
        char c = text.charAt(i);
        if (c == '\n') {
          line++;
          column = 1;
        } else if (c != '\r') column++;
      }
    }
    header(out, line, column);
    for (int i = start; i < end; i++) {
      char c = text.charAt(i);
      out.append(c == '#' ? ' ' : c);
      // Text without positions stays on line 0.
      if (c == '\n' && !positions) header(out, 0, 0);
    }
    // A line comment at the end of the piece must not swallow what follows.
    out.append('\n');
  }

  private void translate(Page page, String text, String path, boolean positions, int depth) throws IOException {
    int i = 0;
    while (true) {
      int open = text.indexOf('<', i);
      if (open == -1) return;
      if (text.startsWith("<%--", open)) {
        int close = text.indexOf("--%>", open + 4);
        if (close == -1) return;
        i = close + 4;
      } else if (text.startsWith("<%", open)) {
        int close = text.indexOf("%>", open + 2);
        if (close == -1) close = text.length();
        char kind = open + 2 < text.length() ? text.charAt(open + 2) : ' ';
        if (kind == '!') {
          code(page.members, text, open + 3, close, positions);
        } else if (kind == '=') {
          header(page.body, 0, 0);
          page.body.append(" out.print(");
          code(page.body, text, open + 3, close, positions);
          header(page.body, 0, 0);
          page.body.append(");");
        } else if (kind == '@') {
          directive(page, text.substring(open + 3, close), path, depth);
        } else {
          code(page.body, text, open + 2, close, positions);
          header(page.body, 0, 0);
          page.body.append(' ');
        }
        i = Math.min(close + 2, text.length());
      } else if (text.startsWith("<jsp:useBean", open)) {
        int close = text.indexOf('>', open);
        if (close == -1) return;
        String tag = text.substring(open, close);
        String id = attribute(tag, "id"), type = attribute(tag, "type");
        if (type == null) type = attribute(tag, "class");
        if (id != null && type != null) {
          header(page.body, 0, 0);
          page.body.append(' ').append(type).append(' ').append(id).append(" = null;");
        }
        i = close + 1;
      } else i = open + 1;
    }
  }

  private void directive(Page page, String text, String path, int depth) throws IOException {
    String trimmed = text.trim();
    if (trimmed.startsWith("page")) {
      String imports = attribute(trimmed, "import");
      if (imports != null) imports(page, imports, 0, 0);
      String base = attribute(trimmed, "extends");
      if (base != null) page.superclass = base;
    } else if (trimmed.startsWith("include") && depth < 8) {
      String file = attribute(trimmed, "file");
      if (file == null) return;
      while (file.startsWith("/")) file = file.substring(1);
      String name = convertName(path) + file;
      Reader included = createReader(name);
      if (included != null) translate(page, read(included), name, false, depth + 1);
    }
  }

  private static void imports(Page page, String list, int line, int column) {
    java.util.StringTokenizer names = new java.util.StringTokenizer(list, ",");
    while (names.hasMoreTokens()) {
      String name = names.nextToken().trim();
      if (name.length() == 0) continue;
      header(page.imports, line, column);
      page.imports.append("import ").append(name.replace('#', ' ')).append(';');
    }
  }

  /** The value of name="value" in a tag or directive. */
  private static String attribute(String tag, String name) {
    int i = 0;
    while ((i = tag.indexOf(name, i)) != -1) {
      int j = i + name.length();
      while (j < tag.length() && Character.isWhitespace(tag.charAt(j))) j++;
      boolean word = i == 0 || !Character.isLetter(tag.charAt(i - 1));
      if (word && j < tag.length() && tag.charAt(j) == '=') {
        j++;
        while (j < tag.length() && Character.isWhitespace(tag.charAt(j))) j++;
        if (j < tag.length() && (tag.charAt(j) == '"' || tag.charAt(j) == '\'')) {
          int end = tag.indexOf(tag.charAt(j), j + 1);
          if (end != -1) return tag.substring(j + 1, end);
        }
      }
      i = j;
    }
    return null;
  }
}
