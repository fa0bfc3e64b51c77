import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

/**
 * Searches the files under a folder and replaces in them. A file that is open is searched and
 * changed in its editor, where the change can be undone; any other file is rewritten.
 */
public class ReplaceManager {
    private static final Pattern LINE_BREAK = Pattern.compile("\r\n|\r|\n");
    private final AppContext ctx;

    public ReplaceManager(AppContext ctx) {
        this.ctx = ctx;
    }

    /**
     * The matches in the files under the folder whose names match one of the glob patterns
     * (separated by commas, semicolons or blanks), files in name order. Each match carries its
     * replacement when one is given.
     */
    public List search(File folder, String patterns, SearchQuery query, String replacement) throws IOException {
        String[] globs = patterns.trim().split("[,; ]+");
        for (int i = 0; i < globs.length; i++) {
            globs[i] = GlobPatterns.globToRegex(globs[i].toLowerCase());
        }
        List results = new Vector();
        search(folder, globs, query, replacement, results);
        return results;
    }

    private void search(File folder, String[] globs, SearchQuery query, String replacement, List results) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                // a link back to this folder or one above it is not followed
                if (!folder.getCanonicalFile().toPath().startsWith(files[i].getCanonicalFile().toPath())) {
                    search(files[i], globs, query, replacement, results);
                }
            } else if (matchesAny(files[i].getName().toLowerCase(), globs)) {
                String text = textOf(files[i]);
                Matcher breaks = LINE_BREAK.matcher(text);
                int lineStart = 0;
                for (int row = 0; ; row++) {
                    boolean more = breaks.find();
                    String line = text.substring(lineStart, more ? breaks.start() : text.length());
                    for (int[] m = query.find(line, 0); m != null; m = query.find(line, m[1])) {
                        results.add(new FileMatch(files[i], row, m[0], m[1] - m[0], lineStart + m[0], line,
                            replacement == null ? null : query.replacement(line, m, replacement)));
                    }
                    if (!more) {
                        break;
                    }
                    lineStart = breaks.end();
                }
            }
        }
    }

    private static boolean matchesAny(String name, String[] globs) {
        for (int i = 0; i < globs.length; i++) {
            if (name.matches(globs[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * The text of the file's editor, its rows joined with '\n', or else of the file.
     */
    private String textOf(File file) throws IOException {
        CodeEditor editor = editorOf(file);
        if (editor != null) {
            LineBuffer doc = editor.getLineBuffer();
            StringBuffer text = new StringBuffer();
            for (int row = 0; row < doc.getTokenCount(); row++) {
                text.append(row == 0 ? "" : "\n").append(SearchQuery.lineOf(doc, row));
            }
            return text.toString();
        }
        FileInputStream stream = new FileInputStream(file);
        try {
            Reader in = new InputStreamReader(stream, ctx.editorTabs().encoding());
            StringBuffer text = new StringBuffer();
            char[] buf = new char[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                text.append(buf, 0, n);
            }
            return text.toString();
        } finally {
            stream.close();
        }
    }

    private CodeEditor editorOf(File file) {
        EditorTabs tabs = ctx.editorTabs();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (tabs.fileAt(i).equals(file.getAbsoluteFile())) {
                return tabs.getEditor(i);
            }
        }
        return null;
    }

    /**
     * Puts each match's replacement in its place; the matches of one file come together, in the
     * order that search gives. Says which files cannot be written.
     */
    public void performReplace(List results) {
        StringBuffer failed = new StringBuffer();
        for (int first = 0, next; first < results.size(); first = next) {
            File file = ((FileMatch) results.get(first)).file;
            for (next = first + 1; next < results.size() && ((FileMatch) results.get(next)).file.equals(file); next++) {
            }
            try {
                replace(file, results.subList(first, next));
            } catch (Exception e) {
                failed.append('\n').append(file.getPath());
            }
        }
        if (failed.length() > 0) {
            JOptionPane.showMessageDialog(ctx, "These files cannot be changed:" + failed, "Replace in project", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Replaces from the last match back, so that the earlier matches keep their places.
     */
    private void replace(File file, List matches) throws Exception {
        CodeEditor editor = editorOf(file);
        if (editor != null) {
            if (!CodeEditor.isWritable(editor)) {
                throw new IOException("read-only");
            }
            LineBuffer doc = editor.getLineBuffer();
            doc.closeUndoGroup();
            for (int i = matches.size() - 1; i >= 0; i--) {
                FileMatch m = (FileMatch) matches.get(i);
                doc.removeText(m.getColumn(), m.getLineNumber() - 1, m.getLength(), editor);
                doc.insertText(m.getColumn(), m.getLineNumber() - 1, m.replacement.toCharArray(), editor);
            }
            doc.closeUndoGroup();
            EditorSearch.clampCaret(editor);
            return;
        }
        final StringBuffer text = new StringBuffer(textOf(file));
        for (int i = matches.size() - 1; i >= 0; i--) {
            FileMatch m = (FileMatch) matches.get(i);
            text.replace(m.getStartOffset(), m.getEndOffset(), m.replacement);
        }
        FileSaver.getInstance().save(file.getPath(), new StreamWriter() {
            public void writeTo(OutputStream out) throws IOException {
                Writer w = new OutputStreamWriter(out, ctx.editorTabs().encoding());
                w.write(text.toString());
                w.flush();
            }
        });
    }

    /**
     * Drops the proposed replacements that the search panel shows.
     */
    public void cancelReplace() {
        ctx.getSearchPanel().reset();
    }
}
