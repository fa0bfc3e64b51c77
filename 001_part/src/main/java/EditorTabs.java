import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Vector;

import javax.swing.JTabbedPane;

/**
 * The editors of the main window, one tab per open file. A file's language is the first editor
 * mode whose file patterns match its name; its indenter follows the language.
 */
public class EditorTabs extends JTabbedPane {
    private final AppContext context;
    private final Vector files = new Vector();
    private final Vector modified = new Vector();

    public EditorTabs(AppContext context) {
        this.context = context;
    }

    /**
     * Shows the file's editor, opening the file first when it is not open.
     */
    public CodeEditor open(File file) throws IOException {
        int index = files.indexOf(file);
        if (index == -1) {
            Reader in = new InputStreamReader(new FileInputStream(file));
            SyntaxStyleSet mode = modeFor(file.getName());
            ModelBinding document;
            try {
                document = new ModelBinding(in, mode == null ? null : new Line(mode.getLexer()), file.canWrite(), 8192);
            } finally {
                in.close();
            }
            final CodeEditor editor = new CodeEditor(document);
            if (mode != null) {
                for (int i = 0; i < mode.highlightingStyles.length; i++) {
                    TokenStyle style = mode.highlightingStyles[i];
                    editor.setCellStyle(style.tokenValue, new ColorStyle(style.fontColor, style.backgroundColor, style.fontStyle));
                }
                if (mode.name.equals("Java")) {
                    editor.setUndoManager(new JavaIndenter());
                } else if (mode.name.equals("JSP")) {
                    editor.setUndoManager(new CodeIndenter());
                }
            }
            files.addElement(file);
            modified.addElement(Boolean.FALSE);
            addTab(file.getName(), new DefaultSessionWindow(editor));
            index = files.size() - 1;
            setToolTipTextAt(index, file.getPath());
            document.addListener(new TextDocumentListener() {
                public void onRegionChanged(SourceScanner s, int c, int r, int ec, int er) {
                    setModified(editor, true);
                }

                public void onRegionAdded(SourceScanner s, int c, int r, int ec, int er) {
                    setModified(editor, true);
                }

                public void onTextInserted(SourceScanner s, int c, int r, int ec, char[] chars) {
                    setModified(editor, true);
                }

                public void onRegionRemoved(SourceScanner s, int c, int r, int ec, int er) {
                }

                public void onInserted(SourceScanner s, int r, int er) {
                }

                public void onReset(SourceScanner s) {
                }

                public void onClosed(SourceScanner s) {
                }

                public void onUpdated(SourceScanner s, int r, int er) {
                }
            });
        }
        setSelectedIndex(index);
        getEditor(index).requestFocusInWindow();
        return getEditor(index);
    }

    private SyntaxStyleSet modeFor(String name) {
        SyntaxStyleSet[] modes = context.getApplication().getConfiguration().getEditorModes().modes;
        for (int i = 0; i < modes.length; i++) {
            for (int j = 0; modes[i].filePatterns != null && j < modes[i].filePatterns.length; j++) {
                if (name.toLowerCase().matches(GlobPatterns.globToRegex(modes[i].filePatterns[j].toLowerCase()))) {
                    return modes[i];
                }
            }
        }
        return null;
    }

    public CodeEditor getEditor(int index) {
        return ((DefaultSessionWindow) getComponentAt(index)).getRightComponent();
    }

    public File fileAt(int index) {
        return (File) files.elementAt(index);
    }

    public boolean isModified(int index) {
        return ((Boolean) modified.elementAt(index)).booleanValue();
    }

    private void setModified(CodeEditor editor, boolean state) {
        for (int i = 0; i < getTabCount(); i++) {
            if (getEditor(i) == editor && isModified(i) != state) {
                modified.setElementAt(Boolean.valueOf(state), i);
                setTitleAt(i, (state ? "*" : "") + fileAt(i).getName());
            }
        }
    }

    /**
     * Writes the editor's text to its file, with the line separator and the clean-ups that the
     * settings ask for.
     */
    public void save(int index) throws IOException, SaveFailedException, SaveAbortedException {
        final LineBuffer document = getEditor(index).getDocument2();
        final Configuration conf = context.getApplication().getConfiguration();
        final String separator = ((Integer) conf.getValue("EDITOR_LINE_SEPARATOR_STYLE")).intValue() == 1 ? "\n" : "\r\n";
        final boolean trim = ((Boolean) conf.getValue("REMOVE_TRAILING_WHITESPACES_ON_SAVE")).booleanValue();
        final boolean trimAll = ((Boolean) conf.getValue("REMOVE_TRAILING_WHITESPACES_IN_ALL_LINES")).booleanValue();
        final boolean untab = ((Boolean) conf.getValue("CONVERT_TABS_TO_SPACES_ON_SAVE")).booleanValue();
        final int tabWidth = getEditor(index).getTabWidth();
        FileSaver.getInstance().save(fileAt(index).getPath(), new StreamWriter() {
            public void writeTo(OutputStream out) throws IOException {
                Writer w = new OutputStreamWriter(out);
                for (int row = 0; row < document.getTokenCount(); row++) {
                    StringBuffer line = new StringBuffer();
                    for (int col = 0; col < document.getTokenStart(row); col++) {
                        char c = document.charAt(col, row);
                        if (c == '\t' && untab) {
                            do {
                                line.append(' ');
                            } while (line.length() % tabWidth != 0);
                        } else {
                            line.append(c);
                        }
                    }
                    int end = line.length();
                    while (end > 0 && Character.isWhitespace(line.charAt(end - 1))) {
                        end--;
                    }
                    // Without "all lines", a line of blanks keeps them.
                    if (trim && (trimAll || end > 0)) {
                        line.setLength(end);
                    }
                    w.write(line.toString());
                    if (row < document.getTokenCount() - 1) {
                        w.write(separator);
                    }
                }
                w.flush();
            }
        });
        setModified(getEditor(index), false);
    }

    public void close(int index) {
        files.removeElementAt(index);
        modified.removeElementAt(index);
        removeTabAt(index);
    }
}
