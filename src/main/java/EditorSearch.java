import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JOptionPane;

/**
 * The find, replace and goto jobs of the main window's editors: the Search menu's Find, Find next,
 * Find previous, Replace, Search in project and Replace in project, and the Goto menu's Line and
 * caret positions. The last query and replacement are kept for the next dialog and Find next.
 */
public class EditorSearch {
    private static final String[] JOBS = {"showSearchDialog", "showReplaceDialog", "searchProject", "replaceInProject",
        "findNextMatching", "findPreviousMatching", "gotoLine", "gotoPreviousCaretPosition", "gotoNextCaretPosition"};
    private final AppContext ctx;
    private final CaretHistory history;
    private SearchQuery query;
    private String replacement = "";
    private FindReplaceDialog dialog;

    public EditorSearch(AppContext ctx) {
        this.ctx = ctx;
        history = new CaretHistory(ctx);
        for (int i = 0; i < JOBS.length; i++) {
            AppContext.getActionManager(ctx).setJob(JOBS[i], new Job(i));
        }
    }

    private class Job implements ActionListener {
        private final int job;

        Job(int job) {
            this.job = job;
        }

        public void actionPerformed(ActionEvent e) {
            run(job);
        }
    }

    /**
     * Runs the job at its index in JOBS.
     */
    private void run(int job) {
        if (job < 4) {
            showDialog(job);
        } else if (job < 6) {
            if (query == null) {
                showDialog(FindReplaceDialog.FIND);
            } else if (!find(job == 4)) {
                Toolkit.getDefaultToolkit().beep();
            }
        } else if (job == 6) {
            gotoLine();
        } else {
            history.go(job == 7 ? -1 : 1);
        }
    }

    public SearchQuery getQuery() {
        return query;
    }

    public String getReplacement() {
        return replacement;
    }

    public void setQuery(SearchQuery query, String replacement) {
        this.query = query;
        this.replacement = replacement;
    }

    private void showDialog(int mode) {
        if (mode < FindReplaceDialog.SEARCH_FILES && currentEditor() == null) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        if (dialog != null) {
            dialog.dispose();
        }
        dialog = new FindReplaceDialog(ctx, this, mode);
        dialog.setLocationRelativeTo(ctx);
        dialog.setVisible(true);
    }

    /**
     * The editor of the selected tab, or null.
     */
    public CodeEditor currentEditor() {
        int index = ctx.editorTabs().getSelectedIndex();
        return index == -1 ? null : ctx.editorTabs().getEditor(index);
    }

    /**
     * Selects the next match after the selection or caret (the previous one before them), going
     * round the end of the file; false when there is none.
     */
    public boolean find(boolean forward) {
        CodeEditor editor = currentEditor();
        if (editor == null || query == null) {
            return false;
        }
        int[] m;
        if (!editor.isSelecting()) {
            m = query.find(editor.getLineBuffer(), editor.getCaretRow(), editor.getCaretColumn(), forward);
        } else if (forward) {
            m = query.find(editor.getLineBuffer(), editor.getSelectionEndRow(), editor.getSelectionEndColumn() + 1, true);
        } else {
            m = query.find(editor.getLineBuffer(), editor.getSelectionStartRow(), editor.getSelectionStartColumn(), false);
        }
        if (m != null) {
            select(editor, m[0], m[1], m[2]);
        }
        return m != null;
    }

    private static void select(CodeEditor editor, int row, int start, int end) {
        editor.setDragStart(start, row);
        editor.setDragEnd(end, row);
        editor.setCaretPosition(end, row);
        editor.setSelecting(true);
    }

    /**
     * Opens the file and selects the columns start to end of the row.
     */
    public static void show(AppContext ctx, File file, int row, int start, int end) {
        try {
            CodeEditor editor = ctx.editorTabs().open(file);
            if (row < editor.getLineBuffer().getTokenCount() && end <= editor.getLineBuffer().getTokenStart(row)) {
                select(editor, row, start, end);
            }
        } catch (Exception e) {
            ctx.openFile(file);
        }
    }

    /**
     * Replaces the selection when it is a match, then selects the next match; false when there is
     * none.
     */
    public boolean replace() {
        CodeEditor editor = currentEditor();
        if (editor == null || query == null) {
            return false;
        }
        int row = editor.getSelectionStartRow();
        if (editor.isSelecting() && row == editor.getSelectionEndRow() && CodeEditor.isWritable(editor)) {
            LineBuffer doc = editor.getLineBuffer();
            String line = SearchQuery.lineOf(doc, row);
            int[] m = query.find(line, editor.getSelectionStartColumn());
            if (m != null && m[0] == editor.getSelectionStartColumn() && m[1] == editor.getSelectionEndColumn() + 1) {
                String with = query.replacement(line, m, replacement);
                doc.closeUndoGroup();
                doc.removeText(m[0], row, m[1] - m[0], editor);
                doc.insertText(m[0], row, with.toCharArray(), editor);
                doc.closeUndoGroup();
                editor.setSelecting(false);
                editor.setCaretPosition(m[0] + with.length(), row);
            }
        }
        return find(true);
    }

    /**
     * Replaces every match in the file as one step to undo, and returns how many there were.
     */
    public int replaceAll() {
        CodeEditor editor = currentEditor();
        if (editor == null || query == null || !CodeEditor.isWritable(editor)) {
            return 0;
        }
        LineBuffer doc = editor.getLineBuffer();
        int count = 0;
        doc.closeUndoGroup();
        for (int row = 0; row < doc.getTokenCount(); row++) {
            String line = SearchQuery.lineOf(doc, row);
            StringBuffer out = new StringBuffer();
            int last = 0;
            for (int[] m = query.find(line, 0); m != null; m = query.find(line, m[1])) {
                out.append(line.substring(last, m[0])).append(query.replacement(line, m, replacement));
                last = m[1];
                count++;
            }
            if (last > 0) {
                out.append(line.substring(last));
                doc.removeText(0, row, line.length(), editor);
                doc.insertText(0, row, out.toString().toCharArray(), editor);
            }
        }
        doc.closeUndoGroup();
        clampCaret(editor);
        return count;
    }

    /**
     * Clears the selection and keeps the caret inside the text after a change.
     */
    public static void clampCaret(CodeEditor editor) {
        LineBuffer doc = editor.getLineBuffer();
        int row = Math.min(editor.getCaretRow(), doc.getTokenCount() - 1);
        editor.setSelecting(false);
        editor.setCaretPosition(Math.min(editor.getCaretColumn(), doc.getTokenStart(row)), row);
    }

    /**
     * Asks for a line number and puts the caret at the start of that line, the first or last line
     * for a number outside the file.
     */
    private void gotoLine() {
        CodeEditor editor = currentEditor();
        if (editor == null) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        int rows = editor.getLineBuffer().getTokenCount();
        String answer = JOptionPane.showInputDialog(ctx, "Line number (1 - " + rows + "):", "Goto line", JOptionPane.QUESTION_MESSAGE);
        if (answer == null) {
            return;
        }
        try {
            int line = Math.max(1, Math.min(rows, Integer.parseInt(answer.trim())));
            editor.setSelecting(false);
            editor.setCaretPosition(0, line - 1);
            editor.requestFocusInWindow();
        } catch (NumberFormatException e) {
            Toolkit.getDefaultToolkit().beep();
        }
    }
}
