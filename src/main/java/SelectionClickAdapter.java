/*
 * A double left click selects the identifier at the caret and a triple left click selects the
 * whole row, using the caret that the press already placed; other counts do nothing.
 */
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class SelectionClickAdapter extends MouseAdapter {
    private final CodeEditor editor;

    public void mouseClicked(MouseEvent evt) {
        boolean leftPress = (evt.getModifiers() & InputEvent.BUTTON1_MASK) != 0;
        if (leftPress)
            if (evt.getClickCount() == 2)
                CodeEditor.selectWord(editor);
            else if (evt.getClickCount() == 3)
                CodeEditor.selectLine(editor);
    }

    public SelectionClickAdapter(CodeEditor editor) {
        this.editor = editor;
    }
}
