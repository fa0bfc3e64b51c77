import java.awt.Color;
import java.awt.print.Printable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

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
     * Shows the file's editor, opening the file first when it is not open; an entry of a zip or
     * jar archive is read from the archive.
     */
    public CodeEditor open(File file) throws IOException {
        int index = files.indexOf(file);
        if (index == -1) {
            Reader in = read(file);
            SyntaxStyleSet[] modes = context.getApplication().getConfiguration().getEditorModes().modes;
            int modeIndex = modeFor(file.getName());
            SyntaxTokenizer document;
            try {
                document = new SyntaxTokenizer(context, in, file.canWrite(), 8192);
            } finally {
                in.close();
            }
            document.setCurrentLine(modeIndex);
            final CodeEditor editor = new CodeEditor(document);
            if (modeIndex < modes.length) {
                if (modes[modeIndex].name.equals("Java")) {
                    editor.setUndoManager(new JavaIndenter());
                } else if (modes[modeIndex].name.equals("JSP")) {
                    editor.setUndoManager(new CodeIndenter());
                }
            }
            files.addElement(file);
            modified.addElement(Boolean.FALSE);
            watch(file);
            addTab(file.getName(), new EditorWithLineNumbers(editor, context, true));
            index = files.size() - 1;
            configure(index, context.getApplication().getConfiguration());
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
            context.getApplication().getNavigationService().watch(file, document);
        }
        setSelectedIndex(index);
        getEditor(index).requestFocusInWindow();
        return getEditor(index);
    }

    /**
     * Reads the file in the project's encoding; an entry of a zip or jar archive is read from the
     * archive.
     */
    private Reader read(File file) throws IOException {
        NamedNode entry = context.getApplication().getFileTree().findNode(file.getPath());
        if (entry instanceof ZipEntryFile) return ((ZipEntryFile) entry).openRawReader(encoding());
        return StreamUtil.reader(new FileInputStream(file), encoding());
    }

    /**
     * The open project's file encoding; the platform's when no project is open.
     */
    String encoding() {
        AntTaskEntry project = context.getApplication().getClasspathManager().getConfig();
        return project == null ? AntTaskEntry.defaultEncoding() : project.fileEncoding;
    }

    /**
     * Has the file tree tell when the open file changes on disk; the editor then reads it again.
     */
    private void watch(final File file) {
        FileSystem tree = context.getApplication().getFileTree();
        NamedNode node = tree.findNode(file.getPath());
        NamedNode folder = node == null ? tree.findNode(file.getParent()) : null;
        if (folder instanceof FileContainer) {
            // A file made since the folder was read: the folder is read again first.
            ((FileContainer) folder).reload(false);
            node = tree.findNode(file.getPath());
        }
        if (node instanceof AbstractFileEntry) {
            tree.addWatcher((AbstractFileEntry) node, new Observer() {
                public void removeItem(AbstractFileEntry item) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            int index = files.indexOf(file);
                            if (index != -1) {
                                reload(index);
                            }
                        }
                    });
                }

                public void addItem(AbstractFileEntry item) {
                }
            });
        }
    }

    /**
     * Reads the file again into its editor, as one edit that can be undone. An editor with unsaved
     * changes keeps them.
     */
    public void reload(int index) {
        if (isModified(index)) {
            return;
        }
        CodeEditor editor = getEditor(index);
        LineBuffer document = editor.getLineBuffer();
        try {
            Reader in = read(fileAt(index));
            try {
                int last = document.getTokenCount() - 1;
                document.closeUndoGroup();
                document.deleteRange(new TextRange(0, 0, last, document.getTokenStart(last) - 1), editor);
                document.insert(0, 0, in, editor);
                document.closeUndoGroup();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            context.getMessages().showRawErrorMessage("The file " + fileAt(index) + " cannot be read: " + e.getMessage());
            return;
        }
        editor.setCaretPosition(0, Math.min(editor.getCaretRow(), document.getTokenCount() - 1));
        setModified(editor, false);
    }

    /**
     * The index of the file's editor mode; the number of modes when none matches.
     */
    private int modeFor(String name) {
        SyntaxStyleSet[] modes = context.getApplication().getConfiguration().getEditorModes().modes;
        for (int i = 0; i < modes.length; i++) {
            for (int j = 0; modes[i].filePatterns != null && j < modes[i].filePatterns.length; j++) {
                if (name.toLowerCase().matches(GlobPatterns.globToRegex(modes[i].filePatterns[j].toLowerCase()))) {
                    return i;
                }
            }
        }
        return modes.length;
    }

    /**
     * Gives every editor the colours, font, tabs, margin and line numbers of the settings.
     */
    public void applyConfiguration(Configuration conf) {
        for (int i = 0; i < getTabCount(); i++) {
            configure(i, conf);
        }
    }

    private void configure(int index, Configuration conf) {
        CodeEditor editor = getEditor(index);
        SyntaxStyleSet[] modes = conf.getEditorModes().modes;
        int modeIndex = ((SyntaxTokenizer) editor.getLineBuffer()).getCurrentLine();
        Color background = (Color) conf.getValue("EDITOR_BACKGROUND_COLOR");
        editor.setBackground(background);
        editor.setCellStyle(0, new ColorStyle((Color) conf.getValue("EDITOR_PLAIN_STYLE_COLOR"), null, 0));
        if (modeIndex < modes.length) {
            SyntaxStyleSet mode = modes[modeIndex];
            for (int i = 0; i < mode.highlightingStyles.length; i++) {
                TokenStyle style = mode.highlightingStyles[i];
                editor.setCellStyle(style.tokenValue, new ColorStyle(style.fontColor, style.backgroundColor, style.fontStyle));
            }
            if (mode.parenthesisMatching != null) {
                ParenthesisMatching parens = mode.parenthesisMatching;
                editor.setHighlighter(new DelimiterMatcher(parens.openingParens, parens.closingParens, parens.commentHighlightingStyles));
            }
        }
        String font = (String) conf.getValue("EDITOR_FONT_FAMILY");
        editor.setFontName(font.equals("Default") ? "Monospaced" : font);
        editor.setFontSize(((Integer) conf.getValue("EDITOR_FONT_SIZE")).intValue());
        editor.setTabSize(((Integer) conf.getValue("EDITOR_TAB_SIZE")).intValue());
        editor.setTabWidth(((Integer) conf.getValue("EDITOR_INDENTATION_SIZE")).intValue());
        editor.setSelectionColor((Color) conf.getValue("EDITOR_SELECTION_COLOR"));
        editor.setCaretColor((Color) conf.getValue("EDITOR_CARET_COLOR"));
        boolean caretLine = ((Boolean) conf.getValue("EDITOR_HIGHLIGHT_CARETLINE")).booleanValue();
        editor.setCurrentRowColor(caretLine ? (Color) conf.getValue("EDITOR_CARETLINE_COLOR") : background);
        editor.setErrorLineColor((Color) conf.getValue("EDITOR_STEPBAR_COLOR"));
        editor.setLineHighlightColor((Color) conf.getValue("EDITOR_SEPARATOR_COLOR"));
        editor.setHighlightMode(((Integer) conf.getValue("EDITOR_PARENTHESIS_MATCH_MODE")).intValue());
        editor.setHighlightColor((Color) conf.getValue("EDITOR_PARENTHESIS_MATCH_COLOR"));
        editor.setSecondaryHighlightColor((Color) conf.getValue("EDITOR_PARENTHESIS_NO_MATCH_COLOR"));
        editor.setRulerColumn(((Integer) conf.getValue("EDITOR_SOFT_MAX_WIDTH_LINE_COLUMN")).intValue());
        editor.setRulerColor((Color) conf.getValue("EDITOR_SOFT_MAX_WIDTH_LINE_COLOR"));
        editor.setErrorColor((Color) conf.getValue("EDITOR_ERROR_COLOR"));
        editor.setWarningColor((Color) conf.getValue("EDITOR_WARNING_COLOR"));
        ((EditorWithLineNumbers) getComponentAt(index)).getHeaderModel();
    }

    public CodeEditor getEditor(int index) {
        return ((DefaultSessionWindow) getComponentAt(index)).getRightComponent();
    }

    /**
     * The index of the document's editor, or -1.
     */
    public int indexOf(LineBuffer document) {
        for (int i = 0; i < getTabCount(); i++) {
            if (getEditor(i).getLineBuffer() == document) {
                return i;
            }
        }
        return -1;
    }

    public File fileAt(int index) {
        return (File) files.elementAt(index);
    }

    public boolean isModified(int index) {
        return ((Boolean) modified.elementAt(index)).booleanValue();
    }

    /**
     * The editor's text belongs to another file from now on, as after "Save as".
     */
    public void rename(int index, File file) {
        files.setElementAt(file, index);
        setTitleAt(index, (isModified(index) ? "*" : "") + file.getName());
        setToolTipTextAt(index, file.getPath());
        getEditor(index).getLineBuffer().setModifiable(!file.exists() || file.canWrite());
        watch(file);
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
        final LineBuffer document = getEditor(index).getLineBuffer();
        final Configuration conf = context.getApplication().getConfiguration();
        final String separator = ((Integer) conf.getValue("EDITOR_LINE_SEPARATOR_STYLE")).intValue() == 1 ? "\n" : "\r\n";
        final boolean trim = ((Boolean) conf.getValue("REMOVE_TRAILING_WHITESPACES_ON_SAVE")).booleanValue();
        final boolean trimAll = ((Boolean) conf.getValue("REMOVE_TRAILING_WHITESPACES_IN_ALL_LINES")).booleanValue();
        final boolean untab = ((Boolean) conf.getValue("CONVERT_TABS_TO_SPACES_ON_SAVE")).booleanValue();
        final int tabWidth = ((Integer) conf.getValue("EDITOR_TAB_SIZE")).intValue();
        // The text before the save is kept too, when the history has no version of it yet.
        context.getApplication().getHistory().checkFile(fileAt(index).getPath());
        FileSaver.getInstance().save(fileAt(index).getPath(), new StreamWriter() {
            public void writeTo(OutputStream out) throws IOException {
                Writer w = new OutputStreamWriter(out, encoding());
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
        context.getApplication().getHistory().record(2, null, new String[] {fileAt(index).getPath()});
    }

    public void close(int index) {
        // Lets go of the marks' and gutters' listeners.
        getEditor(index).getLineBuffer().removeAllListeners();
        context.getApplication().getNavigationService().changed();
        files.removeElementAt(index);
        modified.removeElementAt(index);
        removeTabAt(index);
    }

    /**
     * Sets or clears the bookmark on the caret's row of the shown editor.
     */
    public void toggleBookmark() {
        if (getSelectedIndex() != -1) {
            File file = fileAt(getSelectedIndex());
            int row = getEditor(getSelectedIndex()).getCaretRow();
            if (context.breakpoints().hasMarker(file, row)) {
                context.breakpoints().removeMarker(file, row);
            } else {
                context.breakpoints().addMarker(file, row);
            }
        }
    }

    /**
     * Moves the caret to the next bookmark below the caret's row, or the previous one above it,
     * going round the end of the text.
     */
    public void gotoBookmark(boolean forward) {
        if (getSelectedIndex() == -1) {
            return;
        }
        CodeEditor editor = getEditor(getSelectedIndex());
        int[] rows = context.breakpoints().rows(fileAt(getSelectedIndex()), LineMarks.MARKER);
        if (rows.length == 0) {
            return;
        }
        int target = forward ? rows[0] : rows[rows.length - 1];
        for (int i = 0; i < rows.length; i++) {
            int row = forward ? rows[i] : rows[rows.length - 1 - i];
            if (forward ? row > editor.getCaretRow() : row < editor.getCaretRow()) {
                target = row;
                break;
            }
        }
        editor.setCaretPosition(0, target);
    }

    /**
     * Replaces the abbreviation left of the caret by its code template; a '|' in the template
     * marks where the caret goes.
     */
    public void insertTemplate() {
        if (getSelectedIndex() == -1) {
            return;
        }
        CodeEditor editor = getEditor(getSelectedIndex());
        LineBuffer document = editor.getLineBuffer();
        int row = editor.getCaretRow();
        int end = editor.getCaretColumn();
        int start = end;
        while (start > 0 && Character.isJavaIdentifierPart(document.charAt(start - 1, row))) {
            start--;
        }
        Abbreviation template = start == end ? null
            : context.getApplication().getConfiguration().getCodeTemplates().getTemplate(new String(document.getChars(start, row, end - start)));
        if (template != null && CodeEditor.isWritable(editor)) {
            document.deleteChars(start, row, end - start, editor);
            editor.insertText(start, row, template.description);
        }
    }

    /**
     * The editor's text as pages, with the printing settings.
     */
    public Printable printable(int index) {
        return new EditorPrinter(getEditor(index), fileAt(index).getName(), context.getApplication().getConfiguration());
    }

    // The change history's dialogs: they save the editors before they restore or undo changes,
    // and read the files they wrote again.

    /** Saves the modified editors: all of them, or only the current one. */
    public void flush(boolean all) {
        for (int i = 0; i < getTabCount(); i++) {
            if (isModified(i) && (all || i == getSelectedIndex())) {
                context.saveEditor(i);
            }
        }
    }

    /** Reads the files of the paths again into their editors. */
    public void reload(String[] paths) {
        for (int i = 0; i < getTabCount(); i++) {
            if (Arrays.asList(paths).contains(fileAt(i).getPath())) {
                reload(i);
            }
        }
    }

    public void reloadAll() {
        for (int i = 0; i < getTabCount(); i++) {
            reload(i);
        }
    }

    /** Repaints the editors and has the views of the current editor read it again. */
    public void refreshViews() {
        for (int i = 0; i < getTabCount(); i++) {
            getEditor(i).repaint();
        }
        fireStateChanged();
    }

    // The editors hold nothing back while files are written: each reload is done at once.
    public void beginUpdate() {
    }

    public void endUpdate() {
    }

    /** The shown editor, or null. */
    public java.awt.Component getFocusOwner() {
        return getSelectedIndex() == -1 ? null : getEditor(getSelectedIndex());
    }

    // The document manager of the projects (ProjectManager): each project keeps the editors open
    // in it, which open again with it.

    /** Keeps the open editors' files and the shown one with the project. */
    public void saveState() {
        String[] paths = new String[getTabCount()];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = fileAt(i).getPath();
        }
        ProjectInfo.keepState(context, "editors", paths);
        ProjectInfo.keepState(context, "shownEditor", getSelectedIndex() == -1 ? new String[0] : new String[] {paths[getSelectedIndex()]});
    }

    /** Opens the editors kept with the project, as saveState left them; files since gone stay closed. */
    public void applySettings() {
        String[] paths = ProjectInfo.stateOf(context, "editors");
        for (int i = 0; i < paths.length; i++) {
            if (new File(paths[i]).isFile()) {
                context.openFile(new File(paths[i]));
            }
        }
        String[] shown = ProjectInfo.stateOf(context, "shownEditor");
        if (shown.length == 1 && files.contains(new File(shown[0]))) {
            setSelectedIndex(files.indexOf(new File(shown[0])));
        }
    }

    /** Closes every editor without asking: the project's close asked about their changes. */
    public void closeAll() {
        while (getTabCount() > 0) {
            close(getTabCount() - 1);
        }
    }

    /**
     * The editors show no more warnings of the project before: the analysis of the project as it
     * is now marks its own.
     */
    public void reset() {
        for (int i = 0; i < getTabCount(); i++) {
            Vector marks = context.breakpoints().marksOf(fileAt(i));
            for (int j = marks.size() - 1; j >= 0; j--) {
                if (((int[]) marks.elementAt(j))[0] == LineMarks.WARNING) {
                    context.breakpoints().removeStyleAt(fileAt(i), ((int[]) marks.elementAt(j))[1], j);
                }
            }
        }
    }

    /** The unsaved project that follows a closed one starts without editors: those it kept are dropped. */
    public void resetLayout() {
        ProjectInfo.keepState(context, "editors", new String[0]);
    }
}
