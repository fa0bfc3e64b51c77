import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

/**
 * The console's view, where the input is typed: output black, error output red, typed input
 * blue. A double click on a problem row opens its file at its line.
 */
public class ConsoleInput extends CodeEditor {
    private final AppContext context;
    private final ConsoleModel model;
    private Color inputBackground;

    public ConsoleInput(AppContext context, ConsoleModel model) {
        super(model);
        this.context = context;
        this.model = model;
        resetStyle();
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    showProblem(getRowAt(e.getX(), e.getY()));
                }
            }
        });
    }

    /**
     * Opens the file of the problem row at its line.
     */
    public void showProblem(int row) {
        Object[] problem = row < 0 || row >= model.getTokenCount() ? null : model.getProblem(row);
        if (problem != null) {
            context.openFile((File) problem[0]);
            EditorTabs tabs = context.editorTabs();
            if (tabs.getSelectedIndex() != -1 && tabs.fileAt(tabs.getSelectedIndex()).equals(problem[0])) {
                CodeEditor editor = tabs.getEditor(tabs.getSelectedIndex());
                int line = Math.min(((Integer) problem[1]).intValue() - 1, editor.getLineBuffer().getTokenCount() - 1);
                editor.setCaretPosition(0, Math.max(line, 0));
                editor.scrollRectToVisible(new Rectangle(0, editor.getRowY(Math.max(line, 0)), 1, editor.getLineHeight()));
                editor.requestFocus();
            }
        }
    }

    /**
     * Puts the caret at the column of the row being typed.
     */
    public void setCaret(int column) {
        int row = model.getTokenCount() - 1;
        setCaretPosition(Math.min(column, model.getTokenStart(row)), row);
    }

    /**
     * The background of the typed input.
     */
    public void setInputColor(Color color) {
        inputBackground = color;
        setCellStyle(2, new ColorStyle(Color.blue, inputBackground, 0));
    }

    public void resetStyle() {
        setCellStyle(0, new ColorStyle(Color.black, null, 0));
        setCellStyle(1, new ColorStyle(Color.red, null, 0));
        setCellStyle(2, new ColorStyle(Color.blue, inputBackground, 0));
    }
}
