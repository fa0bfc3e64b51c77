/*
 * Starts one copy of the program with user.home pointed at a temporary folder, then drives its
 * editor through Swing's event thread. Each test writes a file into that folder and opens it in
 * the main window. The test then reads back the document rows, the colours of cells or the pixels
 * of painted components, and compares them with values from the program's configuration. All tests
 * share the one program built in start, so its window, configuration and breakpoint list carry
 * over from test to test, including settings a test changes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The language side of the editor in the running program: colours by file type, bracket matching,
 * gutters and stripes, indenting, code templates, bookmarks and printing.
 */
public class EditorLanguageTest {
    /**
     * Assigned once in start and used by every test and helper afterwards.
     */
    private static BuildConfig app;
    /**
     * Temporary folder that becomes user.home and also holds each file the tests open.
     */
    private static File dir;

    @BeforeClass
    public static void start() throws Exception {
        // user.home is set before the program is constructed, so anything the constructor resolves
        // from it already sees the temporary folder.
        dir = Files.createTempDirectory("ide").toFile();
        System.setProperty("user.home", dir.getPath());
        OptionSet options = new OptionSet();
        options.items = new Vector();
        StartDialogs.acceptAtStart();
        app = new BuildConfig(options);
    }

    /** Writes the file, opens it in the window and returns its editor, on the event thread. */
    private static CodeEditor open(String name, String text) throws Exception {
        // The writer is closed before the window opens the file, so the full text is on disk when
        // it is read.
        final File f = new File(dir, name);
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        // One-element array lets the anonymous Runnable hand the editor back, because a local
        // captured by it must be final.
        final CodeEditor[] editor = new CodeEditor[1];
        // invokeAndWait returns only after run has finished, so editor[0] is set by the time it is
        // returned.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                app.openFile(f.getPath());
                EditorTabs tabs = app.getWindow().editorTabs();
                // The newly opened file is expected to be the selected tab, so its editor is taken
                // from the selected index.
                editor[0] = tabs.getEditor(tabs.getSelectedIndex());
            }
        });
        return editor[0];
    }

    /**
     * Runs r on the event thread and waits, then queues an empty task and waits again. Anything r
     * posted with invokeLater sits ahead of that empty task, so it has been handled before the
     * caller goes on.
     */
    private static void onEventThread(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
    }

    /**
     * Joins the rows with a newline between them and none after the last. A document ending in a
     * newline has an empty last row, so "a\n" reads back as rows "a" and "" and joins to "a\n"
     * again.
     */
    private static String text(LineBuffer doc) {
        StringBuffer s = new StringBuffer();
        for (int row = 0; row < doc.getTokenCount(); row++) {
            s.append(doc.getChars(0, row, doc.getTokenStart(row))).append(row < doc.getTokenCount() - 1 ? "\n" : "");
        }
        return s.toString();
    }

    /**
     * Runs the window action of that name directly, with no event, instead of through its menu or
     * key.
     */
    private static void job(String action) {
        AppContext.getActionManager(app.getWindow()).getAction(action).actionPerformed(null);
    }

    /**
     * The inner loop's condition skips every mode whose name differs, so only styles of the named
     * mode are compared. Returns null when no mode or style matches, which the callers'
     * assertEquals then reports against a real colour.
     */
    private static Color styleColour(String mode, String style) {
        SyntaxStyleSet[] modes = app.getConfiguration().getEditorModes().modes;
        for (int i = 0; i < modes.length; i++) {
            for (int j = 0; modes[i].name.equals(mode) && j < modes[i].highlightingStyles.length; j++) {
                if (modes[i].highlightingStyles[j].name.equals(style)) {
                    return modes[i].highlightingStyles[j].fontColor;
                }
            }
        }
        return null;
    }

    /**
     * Turns the column and row into an index into the editor's per-cell styles and returns that
     * cell's foreground.
     */
    private static Color colourAt(CodeEditor editor, int column, int row) {
        return CodeArea.getCellStyles(editor)[editor.getLineBuffer().findIndex(column, row)].getForeground();
    }

    /**
     * Both sides are masked with 0xffffff, so only red, green and blue are compared and any alpha
     * byte is ignored.
     */
    private static int count(BufferedImage image, Color colour) {
        int n = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                n += (image.getRGB(x, y) & 0xffffff) == (colour.getRGB() & 0xffffff) ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * Paints c at its present size, so c must already be laid out. A zero width or height makes
     * the BufferedImage constructor throw.
     */
    private static BufferedImage paint(JComponent c) {
        BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        c.paint(g);
        g.dispose();
        return image;
    }

    @Test
    public void filesAreColouredByTheirTypeWithThePreferencesColours() throws Exception {
        final CodeEditor java = open("Colours.java", "class A { String s = \"x\"; }\n");
        final CodeEditor xml = open("colours.xml", "<a href=\"x\"/>\n");
        onEventThread(new Runnable() {
            public void run() {
                // Column 0 is the start of "class", a Java keyword.
                assertEquals(styleColour("Java", "Keyword"), colourAt(java, 0, 0));
                // Counting from 0, the opening quote is at column 21, so column 22 is the x inside
                // the string literal.
                assertEquals(styleColour("Java", "String"), colourAt(java, 22, 0));
                // In `<a href="x"/>` the quote is at column 8, so column 9 is the x of the
                // attribute value.
                assertEquals(styleColour("XML", "Attribute value"), colourAt(xml, 9, 0));
                // modes[0] with style 2 is used as Java's keyword style; the magenta check below
                // reads the keyword at column 0 of the Java file.
                TokenStyle keyword = app.getConfiguration().getEditorModes().modes[0].highlightingStyles[2];
                Color old = keyword.fontColor;
                keyword.fontColor = Color.magenta;
                // The field is put back right after applying, and the assertion then still sees
                // magenta. So the editor keeps the colour it got when the configuration was
                // applied, not a live link to the style.
                app.getWindow().editorTabs().applyConfiguration(app.getConfiguration());
                keyword.fontColor = old;
                assertEquals(Color.magenta, colourAt(java, 0, 0));
            }
        });
    }

    @Test
    public void theMatchingBracketIsHighlightedAndTheGotoMenuMovesThere() throws Exception {
        final CodeEditor editor = open("Parens.java", "class P {\n  void m(int a) { f(\"(\"); }\n}\n");
        onEventThread(new Runnable() {
            public void run() {
                // "class P {" is nine characters, so column 9 puts the caret just after its '{'.
                editor.setCaretPosition(9, 0);
            }
        });
        // A separate pass, so work queued by the caret move has run before the match is read.
        onEventThread(new Runnable() {
            public void run() {
                TextSelection match = CodeEditor.getMatchRange(editor);
                assertTrue(match.dirty);
                // The partner of that '{' is the '}' at column 0 of row 2.
                assertEquals(2, match.startLine);
                assertEquals(0, match.startColumn);
                job("move_to_matching_paren");
                // The caret lands just after the partner, at column 1 of row 2.
                assertEquals(2, editor.getCaretRow());
                assertEquals(1, editor.getCaretColumn());
                // Backwards from the ')' of f(...): the "(" in the string is skipped.
                editor.setCaretPosition(24, 1);
            }
        });
        onEventThread(new Runnable() {
            public void run() {
                // Row 1 has '(' at 19, a quoted '(' at 21 and ')' at 23. The move lands at 20,
                // just after the real partner.
                job("move_to_matching_paren");
                assertEquals(1, editor.getCaretRow());
                assertEquals(20, editor.getCaretColumn());
            }
        });
    }

    @Test
    public void anOpenBracketWithoutPartnerOnTheLastLineFindsNoMatch() throws Exception {
        final CodeEditor editor = open("Open.java", "class O {}\n  f(");
        onEventThread(new Runnable() {
            public void run() {
                // "class O {}" is ten characters, so column 10 is just after its '}', whose
                // partner is on the same row 0.
                editor.setCaretPosition(10, 0);
            }
        });
        onEventThread(new Runnable() {
            public void run() {
                assertEquals(0, CodeEditor.getMatchRange(editor).startLine);
                // Column 4 is after the '(' of "  f(", the last row, which has no closing partner
                // and no newline after it.
                editor.setCaretPosition(4, 1);
            }
        });
        onEventThread(new Runnable() {
            public void run() {
                assertEquals(-1, CodeEditor.getMatchRange(editor).startLine);
                job("move_to_matching_paren");
                // With no match the caret stays at column 4.
                assertEquals(4, editor.getCaretColumn());
            }
        });
    }

    @Test
    public void lineNumbersMarginCaretLineAndErrorStripesArePainted() throws Exception {
        StringBuffer text = new StringBuffer();
        // Two hundred rows, so row 100, where the error mark goes, lies inside the file.
        for (int i = 0; i < 200; i++) {
            text.append("int x").append(i).append(";\n");
        }
        final CodeEditor editor = open("Long.java", text.toString());
        onEventThread(new Runnable() {
            public void run() {
                EditorTabs tabs = app.getWindow().editorTabs();
                // The selected tab's component is the editor with its gutters on the left.
                EditorWithLineNumbers view = (EditorWithLineNumbers) tabs.getComponentAt(tabs.getSelectedIndex());
                JComponent gutters = view.getLeftComponent();
                // The painted gutters must contain at least one pixel in the configured
                // line-number colour.
                assertTrue(count(paint(gutters), (Color) app.getConfiguration().getValue("EDITOR_LINE_NUMBER_COLOR")) > 0);
                editor.setCaretBlinking(true);
                BufferedImage text = paint(editor);
                // The painted text must show both the caret-line colour and the colour of the soft
                // maximum width line.
                assertTrue(count(text, (Color) app.getConfiguration().getValue("EDITOR_CARETLINE_COLOR")) > 0);
                assertTrue(count(text, (Color) app.getConfiguration().getValue("EDITOR_SOFT_MAX_WIDTH_LINE_COLOR")) > 0);
                // An error mark on row 100 of this file must appear in the vertical scroll bar in
                // the editor's error colour.
                app.getWindow().breakpoints().add(tabs.fileAt(tabs.getSelectedIndex()), LineMarks.ERROR, 100, -1, -1);
                assertTrue(count(paint(view.getVerticalScrollBar()), editor.getErrorColor()) > 0);
                // Line numbers are off only for the one apply and set back on without applying
                // again. The single gutter child left afterwards shows the state of the apply that
                // hid them.
                app.getConfiguration().setValue("EDITOR_DISPLAY_LINE_NUMBERS", Boolean.FALSE);
                tabs.applyConfiguration(app.getConfiguration());
                app.getConfiguration().setValue("EDITOR_DISPLAY_LINE_NUMBERS", Boolean.TRUE);
                assertEquals(1, gutters.getComponentCount());
            }
        });
    }

    @Test
    public void formatDocumentAndTypedBracesIndentJava() throws Exception {
        final CodeEditor editor = open("Format.java", "class F {\nvoid m() {\nint a;\n      }\n}\n");
        onEventThread(new Runnable() {
            public void run() {
                editor.getAction(ActionKey.FORMAT_DOCUMENT).actionPerformed(null);
                // Formatting gives one tab per enclosing brace, and the closing brace that had six
                // spaces is pulled to one tab.
                assertEquals("class F {\n\tvoid m() {\n\t\tint a;\n\t}\n}\n", text(editor.getLineBuffer()));
                // After formatting, row 2 is "\t\tint a;", eight characters, so column 8 is its
                // end.
                editor.setCaretPosition(8, 2);
                editor.getAction(ActionKey.NEW_LINE).actionPerformed(null);
                // The '}' is sent as a KEY_TYPED event with VK_UNDEFINED, as for typed characters,
                // so it goes through the editor's typing path.
                editor.processComponentKeyEvent(new KeyEvent(editor, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '}'));
                // The new row 3 ends up as "\t}", one level less than the body above it.
                assertEquals("\t}", new String(editor.getLineBuffer().getChars(0, 3, editor.getLineBuffer().getTokenStart(3))));
            }
        });
    }

    @Test
    public void aTypeThatBeginsLikeAKeywordOpensNoBody() throws Exception {
        final CodeEditor editor = open("Double.java", "class D {\ndouble m() {\nreturn 1;\n}\n}\n");
        onEventThread(new Runnable() {
            public void run() {
                editor.getAction(ActionKey.FORMAT_DOCUMENT).actionPerformed(null);
                // "double" begins with the keyword "do", yet its method is indented like any other
                // member, with its body one level deeper.
                assertEquals("class D {\n\tdouble m() {\n\t\treturn 1;\n\t}\n}\n", text(editor.getLineBuffer()));
            }
        });
    }

    @Test
    public void anAbbreviationBecomesItsTemplateOnTheTemplateKey() throws Exception {
        final CodeEditor editor = open("Template.java", "class T {\n\tvoid m() {\n\t\tsout\n\t}\n}\n");
        onEventThread(new Runnable() {
            public void run() {
                // Row 2 is "\t\tsout", six characters, so column 6 is just after the abbreviation.
                editor.setCaretPosition(6, 2);
                KeyChordManager.getInstance().processKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_J, InputEvent.CTRL_MASK));
                LineBuffer doc = editor.getLineBuffer();
                assertEquals("\t\tSystem.out.println();", new String(doc.getChars(0, 2, doc.getTokenStart(2))));
                // Two tabs plus "System.out.println(" make 21 characters, so the caret sits
                // between the parentheses.
                assertEquals(21, editor.getCaretColumn());
            }
        });
    }

    @Test
    public void bookmarksToggleCycleFollowTheirLinesAndAreRemoved() throws Exception {
        final CodeEditor editor = open("Marks.txt", "a\nb\nc\nd\ne\nf\ng\nh\ni\nj\n");
        onEventThread(new Runnable() {
            public void run() {
                SyntaxTokenizer doc = (SyntaxTokenizer) editor.getLineBuffer();
                // Marks go on rows 2 and 7.
                editor.setCaretPosition(0, 2);
                job("toggleBookmark");
                editor.setCaretPosition(0, 7);
                job("toggleBookmark");
                assertNotNull(doc.getFrame(2));
                // From row 7 the next mark wraps round to row 2, and from row 2 the previous mark
                // wraps round to row 7.
                job("gotoNextBookmark");
                assertEquals(2, editor.getCaretRow());
                job("gotoPreviousBookmark");
                assertEquals(7, editor.getCaretRow());
                // Two rows inserted at the top move the marks from rows 2 and 7 to rows 4 and 9.
                doc.insertText(0, 0, "x\ny\n".toCharArray(), editor);
                assertNull(doc.getFrame(2));
                assertNotNull(doc.getFrame(4));
                // After the insert, row 5 holds "d". Four characters from its start are "d\ne\n",
                // two whole rows, so the mark at 9 moves up to 7 and the one at 4, above the cut,
                // stays.
                doc.removeText(0, 5, 4, editor);
                assertNull(doc.getFrame(9));
                assertNotNull(doc.getFrame(7));
                assertNotNull(doc.getFrame(4));
                job("removeAllBookmarks");
                // Going to the next mark with none left must still run, and both rows stay
                // unmarked.
                job("gotoNextBookmark");
                assertNull(doc.getFrame(4));
                assertNull(doc.getFrame(7));
            }
        });
    }

    @Test
    public void gutterClicksCycleMarkerBreakpointAndNothing() throws Exception {
        final CodeEditor editor = open("Clicked.java", "package p;\nclass Clicked {\n}\n");
        onEventThread(new Runnable() {
            public void run() {
                EditorTabs tabs = app.getWindow().editorTabs();
                File file = tabs.fileAt(tabs.getSelectedIndex());
                JComponent gutters = ((EditorWithLineNumbers) tabs.getComponentAt(tabs.getSelectedIndex())).getLeftComponent();
                // Component 1 of the gutter panel is the one whose clicks are counted here.
                JComponent gutter = (JComponent) gutters.getComponent(1);
                LineMarks marks = app.getWindow().breakpoints();
                // One line height plus two pixels is inside row 1, the "class Clicked {" row.
                int y = editor.getLineHeight() + 2;
                // Three presses on the same row go marker, then breakpoint, then nothing.
                for (int i = 0; i < 3; i++) {
                    gutter.dispatchEvent(new MouseEvent(gutter, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_MASK, 2, y, 1, false));
                    assertEquals(i == 0, marks.hasMarker(file, 1));
                    assertEquals(i == 1, marks.hasBreakpoint(file, 1));
                }
                // The class index joins "package p;" and "class Clicked" into the qualified name.
                assertEquals("p.Clicked", app.classIndex().classFor(file));
            }
        });
    }

    @Test
    public void theGuttersStayBesideTheRowsWhenTheOutputWindowShrinksTheEditor() throws Exception {
        final CodeEditor editor = open("Short.java", "class Short {\n}\n");
        onEventThread(new Runnable() {
            public void run() {
                app.getWindow().showOutputWindow();
            }
        });
        // More empty round trips, so layout and resizing queued by showing the output window have
        // run before positions are read.
        for (int i = 0; i < 5; i++) {
            onEventThread(new Runnable() {
                public void run() {
                }
            });
        }
        onEventThread(new Runnable() {
            public void run() {
                EditorTabs tabs = app.getWindow().editorTabs();
                JComponent gutters = ((EditorWithLineNumbers) tabs.getComponentAt(tabs.getSelectedIndex())).getLeftComponent();
                // The first gutter's top-left corner, converted into the editor's coordinates,
                // must still be at y 0, level with the first row.
                assertEquals(0, SwingUtilities.convertPoint(gutters.getComponent(0), 0, 0, editor).y);
            }
        });
    }

    @Test
    public void theFilePrintsInPagesWithItsColours() throws Exception {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 100; i++) {
            text.append("class C").append(i).append(" {}\n");
        }
        open("Print.java", text.toString());
        // Page results are carried out of the Runnable and checked back on the test thread.
        final int[] result = new int[3];
        onEventThread(new Runnable() {
            public void run() {
                EditorTabs tabs = app.getWindow().editorTabs();
                Printable printable = tabs.printable(tabs.getSelectedIndex());
                PageFormat page = new PageFormat();
                BufferedImage image = new BufferedImage((int) page.getWidth(), (int) page.getHeight(), BufferedImage.TYPE_INT_RGB);
                Graphics g = image.getGraphics();
                // A white fill, so pixels in the keyword colour come only from what page 0 prints.
                g.setColor(Color.white);
                g.fillRect(0, 0, image.getWidth(), image.getHeight());
                try {
                    result[0] = printable.print(g, page, 0);
                    // Pages 1 and 5 are drawn over the same image. A hundred rows need more than
                    // one page, while page 5 is past the end.
                    result[1] = printable.print(image.getGraphics(), page, 1);
                    result[2] = printable.print(image.getGraphics(), page, 5);
                } catch (Exception e) {
                    // run cannot throw the checked PrinterException, so it is wrapped.
                    throw new RuntimeException(e);
                }
                assertTrue(count(image, styleColour("Java", "Keyword")) > 0);
            }
        });
        assertEquals(Printable.PAGE_EXISTS, result[0]);
        assertEquals(Printable.PAGE_EXISTS, result[1]);
        assertEquals(Printable.NO_SUCH_PAGE, result[2]);
    }
}
