/*
 * Drives the running program from the test thread: each test writes a Java file under the user's
 * home, opens it in an editor tab, then acts through named actions, key events or buffer calls and
 * polls the window until the checker, the caret, a popup or a panel shows the expected result.
 * Edits, caret moves and actions go through TestApp.onEventThread, while the waiting loops sleep
 * on the test thread in 100 ms steps. The fields window, editor and file are shared by the helpers
 * and rebound by each call of open, so a test that opens two files keeps the first in a local.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

/**
 * The Java model's jobs in the running program: the open Java files are checked as they change,
 * with their errors marked and counted; the Goto menu goes to declarations; a '.' typed opens the
 * completion of the names that fit; the context help shows a declaration, whose uses are found.
 */
public class JavaJobsTest {
    /**
     * window, editor and file describe the file last opened by open; the helpers below read them.
     */
    private AppContext window;
    private CodeEditor editor;
    private File file;

    /**
     * Writes the text to src/name under user.home, creating its folders, then opens the file on
     * the event thread; the editor is found by the tab index of the file, and focus is given to it
     * last.
     */
    private void open(String name, String text, final boolean alone) throws Exception {
        window = TestApp.get().getWindow();
        file = new File(System.getProperty("user.home"), "src/" + name);
        file.getParentFile().mkdirs();
        FileWriter out = new FileWriter(file);
        out.write(text);
        out.close();
        TestApp.onEventThread(new Runnable() {
            public void run() {
                // With alone set, tab 0 is closed until none are left, since each close shifts the
                // remaining tabs down, so the new editor is the only one.
                if (alone) {
                    while (window.editorTabs().getTabCount() > 0) {
                        window.editorTabs().close(0);
                    }
                }
                window.openFile(file);
                editor = window.editorTabs().getEditor(MainWindowTest.indexOf(window.editorTabs(), file));
            }
        });
        TestApp.focus(window, editor);
    }

    /** Waits until the checker has marked the file's errors on so many rows, or a minute has passed. */
    private void awaitErrors(int count) throws Exception {
        // 600 tries of 100 ms make the minute; on timeout the method returns without failing,
        // leaving the caller's assertions to report it.
        for (int i = 0; i < 600; i++) {
            CheckingState state = window.getCheckingState();
            // getTotalCount above zero keeps a state that has counted nothing yet from passing,
            // which matters most for the wait on zero errors.
            if (!state.isChecking() && window.breakpoints().rows(file, LineMarks.ERROR).length == count && state.getTotalCount() > 0) {
                // After the match, a further pause and an empty task on the event thread let work
                // queued there before it run first, so the assertions see settled marks.
                Thread.sleep(100);
                TestApp.onEventThread(new Runnable() {
                    public void run() {
                    }
                });
                return;
            }
            Thread.sleep(100);
        }
    }

    @Test
    public void errorsAreMarkedAndCountedAsTheTextChanges() throws Exception {
        // Row 4, counting from 0, holds String s = n;, an int assigned to a String, so one error
        // row is expected.
        open("p/Calc.java", "package p;\n\nclass Calc {\n  int twice(int n) {\n    String s = n;\n    return n * 2;\n  }\n}\n", true);
        awaitErrors(1);
        assertEquals(1, window.getCheckingState().getFileCount());
        int[] rows = window.breakpoints().rows(file, LineMarks.ERROR);
        assertEquals(1, rows.length);
        assertEquals(4, rows[0]);
        // Column 15 of row 4 is the n after the four-space indent and String s = , so the error
        // style lies on that token.
        assertTrue(window.breakpoints().hasStyleIn(file, 15, 4));
        TestApp.onEventThread(new Runnable() {
            public void run() {
                // Replaces the six letters of String at column 4 of row 4 with int, which makes
                // the line compile, so the wait below is for the mark to go.
                editor.getLineBuffer().removeText(4, 4, 6, null);
                editor.getLineBuffer().insertText(4, 4, "int".toCharArray(), null);
            }
        });
        awaitErrors(0);
        assertEquals(0, window.breakpoints().rows(file, LineMarks.ERROR).length);
    }

    /** The problems list's rows of the file. */
    private int problemRows(File of) {
        int n = 0;
        java.util.Vector rows = window.getProblemsBrowser().getResults();
        for (int i = 0; i < rows.size(); i++) {
            // Each result is an Object[] whose element 0 is the file, compared with the given File
            // by equals.
            n += ((Object[]) rows.elementAt(i))[0].equals(of) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void closedFilesLoseTheirProblemRowsAndMarks() throws Exception {
        open("q/One.java", "package q;\n\nclass One {\n  int n = nothing;\n}\n", true);
        // open rebinds file, so the first file is kept here.
        final File one = file;
        open("q/Two.java", "package q;\n\nclass Two {\n  int n = none;\n}\n", false);
        // Only the second file's error marks are awaited; the loop below then waits up to 30 s
        // until the problems list holds one row for each file.
        awaitErrors(1);
        for (int i = 0; i < 300 && problemRows(one) + problemRows(file) < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, problemRows(one) + problemRows(file));
        TestApp.onEventThread(new Runnable() {
            public void run() {
                // Closing every editor must remove both files' rows from the problems list and
                // their error marks, which the polls below wait for.
                window.closeAllEditors();
            }
        });
        for (int i = 0; i < 300 && problemRows(one) + problemRows(file) > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, problemRows(one) + problemRows(file));
        assertEquals(0, window.breakpoints().rows(one, LineMarks.ERROR).length + window.breakpoints().rows(file, LineMarks.ERROR).length);
    }

    /**
     * Looks the action up by name through the window's action manager and performs it on the event
     * thread with a null event; the final copy of the name is what the anonymous Runnable may
     * capture.
     */
    private void run(String action) throws Exception {
        final String name = action;
        TestApp.onEventThread(new Runnable() {
            public void run() {
                AppContext.getActionManager(window).getAction(name).actionPerformed(null);
            }
        });
    }

    /** Waits until the shown editor's caret is at the row and column of the file, or half a minute has passed. */
    private void awaitCaret(String name, int row, int column) throws Exception {
        // Starts empty so the loop runs at least once; each pass rebuilds name:row:column from the
        // selected tab's file name and its editor's caret, for up to 300 passes of 100 ms.
        String caret = "";
        for (int i = 0; i < 300 && !caret.equals(name + ":" + row + ":" + column); i++) {
            Thread.sleep(100);
            EditorTabs tabs = window.editorTabs();
            CodeEditor shown = tabs.getEditor(tabs.getSelectedIndex());
            caret = tabs.fileAt(tabs.getSelectedIndex()).getName() + ":" + shown.getCaretRow() + ":" + shown.getCaretColumn();
        }
        assertEquals(name + ":" + row + ":" + column, caret);
    }

    @Test
    public void gotoDefinitionClassDeclarationAndError() throws Exception {
        open("g/Tool.java", "package g;\n\n/** A tool. */\npublic class Tool {\n  public static int size(String s) {\n    return s.length();\n  }\n}\n", true);
        open("g/User.java", "package g;\n\nclass User {\n  int n = Tool.size(\"abc\");\n  int m = nothing;\n}\n", false);
        awaitErrors(1);
        TestApp.onEventThread(new Runnable() {
            public void run() {
                // In User.java row 3, column 16 falls inside size of Tool.size, so gotoDefinition
                // targets Tool's method.
                editor.setCaretPosition(16, 3);
            }
        });
        run("gotoDefinition");
        // Tool.java row 4 is the size declaration; column 24 is just past the name size, at the (
        // after it.
        awaitCaret("Tool.java", 4, 24);
        run("gotoClass");
        // gotoClass shows a CopyCutTextField somewhere in the layered pane; find locates it once
        // it appears.
        for (int i = 0; i < 300 && find(window.getLayeredPane(), CopyCutTextField.class) == null; i++) {
            Thread.sleep(100);
        }
        TestApp.onEventThread(new Runnable() {
            public void run() {
                CopyCutTextField field = (CopyCutTextField) find(window.getLayeredPane(), CopyCutTextField.class);
                field.setText("User");
            }
        });
        // The list box is polled until its selected element's signature is User, and only then is
        // the selection accepted.
        for (int i = 0; i < 300 && (window.getListBox().getSelectedElement() == null
            || !"User".equals(window.getListBox().getSelectedElement().getSignature())); i++) {
            Thread.sleep(100);
        }
        TestApp.onEventThread(new Runnable() {
            public void run() {
                AutoCompletePopup.acceptSelection((AutoCompletePopup) find(window.getLayeredPane(), AutoCompletePopup.class));
            }
        });
        // Row 2 of User.java is class User {, and column 10 is just past the name User.
        awaitCaret("User.java", 2, 10);
        run("gotoNextError");
        // The first error lies at row 4, column 10, where nothing starts in int m = nothing;.
        awaitCaret("User.java", 4, 10);
        run("gotoPreviousDeclaration");
        // Column 6 of the same row is where the name m starts.
        awaitCaret("User.java", 4, 6);
    }

    /**
     * Searches depth first in child order: a matching child is returned at once, a child container
     * is searched before the next sibling is looked at, and null comes back when nothing matches.
     */
    static java.awt.Component find(java.awt.Container in, Class type) {
        for (int i = 0; i < in.getComponentCount(); i++) {
            java.awt.Component c = in.getComponent(i);
            if (type.isInstance(c)) {
                return c;
            }
            if (c instanceof java.awt.Container && find((java.awt.Container) c, type) != null) {
                return find((java.awt.Container) c, type);
            }
        }
        return null;
    }

    /**
     * Builds a String from doc.getChars(0, row, getTokenStart(row)); the completion test treats it
     * as the text of the row, comparing it with the typed line and with the caret column.
     */
    private String line(int row) {
        LineBuffer doc = editor.getLineBuffer();
        return new String(doc.getChars(0, row, doc.getTokenStart(row)));
    }

    @Test
    public void aDotOpensTheCompletionOfTheMembers() throws Exception {
        // Row 4 holds only four spaces, so the caret at column 4 of row 4 sits at the end of the
        // indent inside size.
        open("c/Names.java", "package c;\n\nclass Names {\n  int size(String text) {\n    \n  }\n}\n", true);
        TestApp.onEventThread(new Runnable() {
            public void run() {
                editor.setCaretPosition(4, 4);
                String typed = "return text.";
                for (int i = 0; i < typed.length(); i++) {
                    // Each character is sent as a KEY_TYPED event straight to the editor, so the
                    // final . reaches it as typing would and can open the completion.
                    editor.processComponentKeyEvent(new java.awt.event.KeyEvent(editor, java.awt.event.KeyEvent.KEY_TYPED, 0, 0,
                        java.awt.event.KeyEvent.VK_UNDEFINED, typed.charAt(i)));
                }
            }
        });
        for (int i = 0; i < 300 && find(window.getLayeredPane(), CompletionPopup.class) == null; i++) {
            Thread.sleep(100);
        }
        // The popup may appear before its list has entries; a selected element shows that the
        // members are listed.
        for (int i = 0; i < 300 && window.getListBox().getSelectedElement() == null; i++) {
            Thread.sleep(100);
        }
        TestApp.onEventThread(new Runnable() {
            public void run() {
                // Filtering by leng narrows the list, and accepting the selection must insert
                // length() and leave the caret at the line's end, as asserted below.
                window.getListBox().setFilterText("leng");
                CompletionPopup.acceptSelected((CompletionPopup) find(window.getLayeredPane(), CompletionPopup.class));
            }
        });
        assertEquals("return text.length()", line(4).trim());
        assertEquals(line(4).length(), editor.getCaretColumn());
    }

    @Test
    public void contextHelpShowsTheDeclarationWhoseUsesAreFound() throws Exception {
        open("h/Doc.java", "package h;\n\nclass Doc {\n  /** Counts the words. */\n  int count(String text) { return 0; }\n"
            + "  int twice() { return count(\"a\") + count(\"b\"); }\n}\n", true);
        awaitErrors(0);
        TestApp.onEventThread(new Runnable() {
            public void run() {
                // Row 5 is the twice method; column 24 lies inside the first call of count, whose
                // declaration and two calls the help and the search must find.
                editor.setCaretPosition(24, 5);
            }
        });
        run("showHelp");
        String help = awaitHelp("Counts the words.");
        assertTrue(help, help.indexOf("int count(String text)") != -1 && help.indexOf("Counts the words.") != -1);
        // searchUsages fills the search panel, whose first JLabel is polled until its heading ends
        // with matches; the two calls in twice give 2.
        run("searchUsages");
        String heading = "";
        for (int i = 0; i < 300 && !heading.endsWith("matches"); i++) {
            Thread.sleep(100);
            javax.swing.JLabel title = (javax.swing.JLabel) find(window.getSearchPanel(), javax.swing.JLabel.class);
            heading = title.getText();
        }
        assertEquals("Usages of h.Doc.count: 2 matches", heading);
    }

    /** The tooltip and its text are read on the event thread until the text holds the part. */
    private String awaitHelp(String part) throws Exception {
        // A one-element array lets the anonymous Runnable hand the text back; it stays empty while
        // no UsageTooltip is shown, so the loop keeps polling.
        final String[] shown = {""};
        for (int i = 0; i < 300 && shown[0].indexOf(part) == -1; i++) {
            Thread.sleep(100);
            TestApp.onEventThread(new Runnable() {
                public void run() {
                    HtmlPopupPane pane = find(window.getLayeredPane(), UsageTooltip.class) == null ? null
                        : (HtmlPopupPane) find(window.getLayeredPane(), HtmlPopupPane.class);
                    try {
                        shown[0] = pane == null ? "" : pane.getDocument().getText(0, pane.getDocument().getLength());
                    } catch (javax.swing.text.BadLocationException e) {
                        // The checked exception is rethrown as an AssertionError so the Runnable
                        // can fail the test.
                        throw new AssertionError(e);
                    }
                }
            });
        }
        return shown[0];
    }

    @Test
    public void contextHelpOnALocalOfPrimitiveTypeShowsTheType() throws Exception {
        open("h/Sum.java", "package h;\n\nclass Sum {\n  double sum(int n) {\n    double total = 0;\n"
            + "    for (int i = 0; i < n; i++) total += i;\n    return total;\n  }\n}\n", true);
        awaitErrors(0);
        TestApp.onEventThread(new Runnable() {
            public void run() {
                // Row 6 is return total;, and column 12 lies inside total, a local declared double
                // on row 4.
                editor.setCaretPosition(12, 6);
            }
        });
        run("showHelp");
        String help = awaitHelp("double");
        assertTrue(help, help.indexOf("double") != -1);
    }
}
