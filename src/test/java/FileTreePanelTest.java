/*
 * Checks the structure panel against a hand-built element tree: class A with field z, hidden field
 * _h, and type Inner holding y. They are shown over an editor whose text has them on matching
 * lines. Each ProgramElement is a dynamic proxy that answers from fixed values, so no parsing
 * takes part. All checks run in one event-thread job, and its assertion failures are unwrapped
 * from InvocationTargetException and rethrown as themselves.
 */
import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The structure view over the elements of a small class open in an editor. */
public class FileTreePanelTest {

    /** An element: a type when it has children, hidden when its name starts with '_'. */
    private static ProgramElement element(final String name, final int start, final int end, final ProgramElement... children) {
        // Every method not handled below returns the name, so getName and toString both give it.
        // hashCode and equals use identity, so each element is a distinct key even when two share
        // a name. getColumn gives 2 for every element.
        return (ProgramElement) Proxy.newProxyInstance(ProgramElement.class.getClassLoader(), new Class[] { ProgramElement.class },
            new InvocationHandler() {
                public Object invoke(Object proxy, Method m, Object[] args) {
                    String n = m.getName();
                    if (n.equals("getChildren"))
                        return Arrays.asList(children);
                    if (n.equals("isTransient"))
                        return children.length > 0;
                    if (n.equals("isVolatile"))
                        return name.startsWith("_");
                    if (n.equals("getStartLine") || n.equals("getEndLine"))
                        return n.equals("getStartLine") ? start : end;
                    if (n.equals("getColumn"))
                        return 2;
                    return n.equals("hashCode") ? System.identityHashCode(proxy) : n.equals("equals") ? proxy == args[0] : name;
                }
            });
    }

    private static String rows(JTree tree) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < tree.getRowCount(); i++)
            out.append(tree.convertValueToText(tree.getPathForRow(i).getLastPathComponent(), false, false, false, i, false)).append(' ');
        return out.toString().trim();
    }

    @Test
    public void sortShowAllSelectToJumpAndMoveLines() throws Throwable {
        final ProgramElement z = element("z", 2, 2);
        ProgramElement hidden = element("_h", 3, 3);
        final ProgramElement inner = element("Inner", 4, 4, element("y", 4, 4));
        ProgramElement a = element("A", 0, 5, z, hidden, inner);
        // The text puts z on row 2, _h on row 3, and Inner with y on row 4, matching the start
        // lines given above.
        final CodeEditor editor = new CodeEditor(new LineBuffer(new StringReader("class A {\n\n  int z;\n  int _h;\n  class Inner { int y; }\n}\n"), true, 8192));
        final FileTreePanel panel = new FileTreePanel();
        panel.show(a, editor);
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    JTree tree = FileTreePanel.getTree(panel);
                    // In source order, with _h hidden until Show all is set.
                    assertEquals("A z Inner y", rows(tree));
                    FileTreePanel.getShowAllBox(panel).setSelected(true);
                    FileTreePanel.getSortBox(panel).setSelected(true);
                    // Sorted, the rows run Inner, _h, z, which fits plain character order of the
                    // names.
                    assertEquals("A Inner y _h z", rows(tree));
                    // Row 4 is z now. Selecting it moves the caret to z's start line, 2, and to
                    // column 2, the column every element reports.
                    tree.setSelectionRow(4);
                    assertEquals(2, editor.getCaretRow());
                    assertEquals(2, editor.getCaretColumn());
                    // Moving Inner before z swaps their lines, so Inner's line goes to row 2 and
                    // z's to row 3.
                    FileTreePanel.moveNode(panel, inner, z);
                    assertEquals("  class Inner { int y; }", line(editor, 2));
                    assertEquals("  int z;", line(editor, 3));
                }
            });
        } catch (InvocationTargetException e) {
            // Rethrows the assertion error itself, so JUnit reports it rather than the wrapper.
            throw e.getCause();
        }
    }

    /**
     * Builds a row's text char by char from column 0 up to getTokenStart(row).
     */
    private static String line(CodeEditor editor, int row) {
        StringBuffer s = new StringBuffer();
        for (int c = 0; c < editor.getLineBuffer().getTokenStart(row); c++)
            s.append(editor.getLineBuffer().charAt(c, row));
        return s.toString();
    }
}
