import java.awt.Toolkit;
import java.io.File;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The places the caret jumped from and to, for the Goto menu's previous and next caret position.
 * A jump is a caret move over more than one row, or a change to another file's editor.
 */
public class CaretHistory implements CellChangeListener, ChangeListener {
    private final AppContext ctx;
    // Each place is {File, Integer row, Integer column}.
    private final Vector places = new Vector();
    private int index = -1;
    private CodeEditor shown;
    private boolean moving;

    public CaretHistory(AppContext ctx) {
        this.ctx = ctx;
        ctx.editorTabs().addChangeListener(this);
    }

    /**
     * Another tab was selected: a jump from the editor shown before.
     */
    public void stateChanged(ChangeEvent e) {
        EditorTabs tabs = ctx.editorTabs();
        CodeEditor editor = tabs.getSelectedIndex() == -1 ? null : tabs.getEditor(tabs.getSelectedIndex());
        if (editor == null || editor == shown) {
            return;
        }
        editor.addCaretListener(this);
        if (!moving) {
            if (shown != null) {
                record(shown, shown.getCaretRow(), shown.getCaretColumn());
            }
            record(editor, editor.getCaretRow(), editor.getCaretColumn());
        }
        shown = editor;
    }

    /**
     * The caret moved from the column and row given.
     */
    public void onCellChanged(CodeArea grid, int column, int row, boolean selected) {
        CodeEditor editor = (CodeEditor) grid;
        if (!moving && Math.abs(editor.getCaretRow() - row) > 1) {
            record(editor, row, column);
            record(editor, editor.getCaretRow(), editor.getCaretColumn());
        }
    }

    /**
     * Adds the place after the current one, dropping those that were ahead of it.
     */
    private void record(CodeEditor editor, int row, int column) {
        File file = null;
        for (int i = 0; i < ctx.editorTabs().getTabCount(); i++) {
            if (ctx.editorTabs().getEditor(i) == editor) {
                file = ctx.editorTabs().fileAt(i);
            }
        }
        Object[] place = {file, new Integer(row), new Integer(column)};
        if (file == null || (index != -1 && java.util.Arrays.equals(place, (Object[]) places.elementAt(index)))) {
            return;
        }
        places.setSize(index + 1);
        places.addElement(place);
        index++;
    }

    /**
     * Goes to the place delta steps back (negative) or on, opening its file again if needed.
     */
    public void go(int delta) {
        if (index + delta < 0 || index + delta >= places.size()) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        index += delta;
        Object[] place = (Object[]) places.elementAt(index);
        moving = true;
        try {
            CodeEditor editor = ctx.editorTabs().open((File) place[0]);
            LineBuffer doc = editor.getLineBuffer();
            int row = Math.min(((Integer) place[1]).intValue(), doc.getTokenCount() - 1);
            editor.setSelecting(false);
            editor.setCaretPosition(Math.min(((Integer) place[2]).intValue(), doc.getTokenStart(row)), row);
        } catch (Exception e) {
            Toolkit.getDefaultToolkit().beep();
        } finally {
            moving = false;
        }
    }
}
