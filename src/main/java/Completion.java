import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Timer;

/**
 * Code completion in the shown Java editor. Its keys, or a '.' typed and left for the configured
 * delay, open a CompletionPopup; the Java model lists the names that fit where the name being
 * typed stands, and the one chosen (or the only one) replaces what is typed of it. The five kinds
 * of request list everything that fits, the types, the fields and methods, the variables, or the
 * methods. A '(' left for its delay shows the parameters of the method being called in the hint
 * bar, until a ')' is typed.
 */
public class Completion {
    static final int ALL = 0, TYPES = 1, MEMBERS = 2, VARIABLES = 3, METHODS = 4;

    private final AppContext window;
    private CompletionPopup popup;
    private CodeEditor editor;
    private int row, start;
    private final Timer dotTimer, argumentTimer;

    public Completion(AppContext window) {
        this.window = window;
        bind(ShortcutKey.COMPLETE_MEMBER_ACCESS_KEY, ALL);
        bind(ShortcutKey.COMPLETE_TYPE_KEY, TYPES);
        dotTimer = new Timer(500, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                EditorTabs tabs = Completion.this.window.editorTabs();
                if (tabs.getSelectedIndex() != -1 && tabs.getEditor(tabs.getSelectedIndex()).getCaretColumn() > 0) {
                    CodeEditor shown = tabs.getEditor(tabs.getSelectedIndex());
                    if (shown.getLineBuffer().charAt(shown.getCaretColumn() - 1, shown.getCaretRow()) == '.') {
                        open(ALL);
                    }
                }
            }
        });
        dotTimer.setRepeats(false);
        argumentTimer = new Timer(500, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showParameters();
            }
        });
        argumentTimer.setRepeats(false);
    }

    private void bind(ShortcutKey key, final int kind) {
        KeyChordManager.getInstance().bindAction(window.getApplication().getKeymap().getBindings(key), new ChordAction() {
            public void execute(Component dispatcher) {
                open(kind);
            }

            public boolean isApplicableTo(Component dispatcher) {
                return dispatcher instanceof CodeEditor;
            }

            public int getPriority() {
                return 1;
            }
        });
    }

    /** Text was typed into an editor: a '.' opens the completion after the configured delay. */
    public void typed(char[] chars) {
        int delay = ((Integer) window.getApplication().getConfiguration().getValue("EDITOR_DISPLAY_DOT_COMPLETION_LIST_DELAY")).intValue();
        if (chars.length == 1 && chars[0] == '.' && delay >= 0) {
            dotTimer.setInitialDelay(delay);
            dotTimer.restart();
        }
        delay = ((Integer) window.getApplication().getConfiguration().getValue("EDITOR_DISPLAY_METHOD_ARGUMENTS_INFO_DELAY")).intValue();
        if (chars.length == 1 && chars[0] == '(' && delay >= 0) {
            argumentTimer.setInitialDelay(delay);
            argumentTimer.restart();
        } else if (chars.length == 1 && chars[0] == ')') {
            window.getHintBar().clear();
        }
    }

    /** Shows the parameters of the method whose '(' is just before the caret, above the caret. */
    private void showParameters() {
        EditorTabs tabs = window.editorTabs();
        if (tabs.getSelectedIndex() == -1 || !tabs.fileAt(tabs.getSelectedIndex()).getName().endsWith(".java")) {
            return;
        }
        final CodeEditor shown = tabs.getEditor(tabs.getSelectedIndex());
        final int row = shown.getCaretRow(), column = shown.getCaretColumn() - 1;
        if (column < 0 || shown.getLineBuffer().charAt(column, row) != '(') {
            return;
        }
        window.getApplication().getNavigationService().parameters(tabs.fileAt(tabs.getSelectedIndex()), row, column, new ParseCallback() {
            public void receiveText(String text) {
                if (text.length() > 0 && shown.isShowing()) {
                    java.awt.Point at = javax.swing.SwingUtilities.convertPoint(shown, shown.getPixelX(column, row),
                        shown.getRowY(row), window.getLayeredPane());
                    window.getHintBar().show(text, at.x, Math.max(0, at.y - shown.getLineHeight() - 4));
                }
            }

            public void receiveList(java.util.List list) {
            }
        });
    }

    /** Opens the popup on the shown Java editor's caret, asking for the kind of names. */
    private void open(int kind) {
        EditorTabs tabs = window.editorTabs();
        if (tabs.getSelectedIndex() == -1 || !tabs.fileAt(tabs.getSelectedIndex()).getName().endsWith(".java")) {
            return;
        }
        CodeEditor shown = tabs.getEditor(tabs.getSelectedIndex());
        String path = tabs.fileAt(tabs.getSelectedIndex()).getPath();
        popup = new CompletionPopup(window);
        int line = shown.getCaretRow(), column = shown.getCaretColumn();
        switch (kind) {
            case ALL:
                popup.insertText(path, line, column);
                break;
            case TYPES:
                popup.removeText(path, line, column);
                break;
            case MEMBERS:
                popup.replaceText(path, line, column);
                break;
            case VARIABLES:
                popup.applyEdit(path, line, column);
                break;
            default:
                popup.deleteText(path, line, column);
        }
    }

    /** Everything that fits at the row and column of the file. */
    public void insert(String path, int line, int column) {
        request(path, line, column, ALL);
    }

    /** The types. */
    public void remove(String path, int line, int column) {
        request(path, line, column, TYPES);
    }

    /** The fields and methods. */
    public void replace(String path, int line, int column) {
        request(path, line, column, MEMBERS);
    }

    /** The variables and fields. */
    public void apply(String path, int line, int column) {
        request(path, line, column, VARIABLES);
    }

    /** The methods. */
    public void delete(String path, int line, int column) {
        request(path, line, column, METHODS);
    }

    /** Asks the Java model; the name being typed starts where the identifier before the caret starts. */
    private void request(String path, int line, int column, int kind) {
        EditorTabs tabs = window.editorTabs();
        editor = tabs.getEditor(tabs.getSelectedIndex());
        row = line;
        start = column;
        LineBuffer document = editor.getLineBuffer();
        while (start > 0 && Character.isJavaIdentifierPart(document.charAt(start - 1, row))) {
            start--;
        }
        String prefix = new String(document.getChars(start, row, column - start));
        window.getApplication().getNavigationService().complete(new File(path), row, start, prefix, kind, popup);
    }

    /** Puts the chosen name in place of what is typed of it; a method gets its parentheses. */
    public void navigateTo(ProgramElement element) {
        if (editor == null || element == null) {
            return;
        }
        String name = element.getSignature();
        if (element.isInterface()) {
            name = name.substring(name.lastIndexOf('.') + 1);
        }
        boolean method = element.isNative();
        int caret = editor.getCaretColumn();
        if (caret >= start && editor.getCaretRow() == row && CodeEditor.isWritable(editor)) {
            editor.getLineBuffer().removeText(start, row, caret - start, editor);
            editor.insertText(start, row, method ? name + "()" : name);
            int end = start + name.length() + (method ? 1 : 0);
            if (method && (element.getParameters() == null || element.getParameters().isEmpty())) {
                end++;
            }
            editor.setCaretPosition(end, row);
        }
    }

    /** The completion is over. */
    public void close() {
        editor = null;
    }
}
