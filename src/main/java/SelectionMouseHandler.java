import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

/**
 * Class comment.
 *
 * Source file name : SelectionMouseHandler.java
 *
 * Purpose of SelectionMouseHandler :
 * * Handle selection of text when the user clicks or drags on the screen.
 *
 * Role of SelectionMouseHandler :
 * * Panel-helper class which handles mouse-based selection of the text being
 *   edited by the CodeArea class.
 *
 * Classes used by SelectionMouseHandler:
 * * CodeArea :
 *   Used to map the location of the mouse to a text position and to update
 *   the selection and caret.
 *
 * @see CodeArea
 */
public class SelectionMouseHandler extends MouseAdapter implements MouseMotionListener {

    //{{{ Private members
    private CodeArea editor;
    //}}}

    //{{{ Constructor
    /**
     * Create a new SelectionMouseHandler and attach it to the specified
     * CodeArea.
     *
     * @param editor The CodeArea to attach to
     */
    public SelectionMouseHandler(CodeArea editor) {
        // Each instance registers itself for both press and drag events, so constructing a second
        // handler on the same CodeArea adds a second pair of listeners.
        this.editor = editor;
        editor.addMouseListener(this);
        editor.addMouseMotionListener(this);
    }
    //}}}

    //{{{ MouseMotionListener implementation
    /**
     * This method does nothing. The implementation of the method is required
     * by the MouseMotionListener interface.
     *
     * @param event The MouseEvent that triggered this action.
     */
    public void mouseMoved(MouseEvent event) {
    }

    /**
     * If the user is dragging the mouse on the text, then set the end of the
     * selection to the current location of the mouse.
     *
     * @param event The MouseEvent that triggered this action.
     */
    public void mouseDragged(MouseEvent event) {

        // We are handling mouse-drag events when the left mouse button is
        // pressed without any modifier keys
        if (event.getModifiers() == 0 ||
            ((event.getModifiers() & InputEvent.BUTTON1_MASK) != 0 &&
            (event.getModifiers() & (InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK
                | InputEvent.META_MASK | InputEvent.ALT_MASK)) == 0)
           ) {

            int x = event.getX(), y = event.getY();
            int column = editor.getColumnAt(x, y);
            int row = editor.getClampedRow(x, y);

            // The drag end is stored before the selecting flag is raised, so a later shift-click
            // extends from this point instead of starting a new selection from the caret.
            editor.setDragEnd(column, row);
            editor.setSelecting(true);
        }
    }
    //}}}

    //{{{ MouseListener implementation
    /**
     * If the user presses on the text, then remember that location as the
     * beginning of the selection.
     *
     * @param event The MouseEvent that triggered this action.
     */
    public void mousePressed(MouseEvent event) {

        // We are handling mouse-press events when the left mouse button is
        // pressed without any modifier keys
        if ((event.getModifiers() == 0) ||
            ((event.getModifiers() & InputEvent.BUTTON1_MASK) != 0 &&
             (event.getModifiers() & (InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK
                 | InputEvent.META_MASK | InputEvent.ALT_MASK)) == 0)
           ) {
            int x = event.getX(), y = event.getY();
            int column = editor.getColumnAt(x, y);
            int row = editor.getClampedRow(x, y);

            // Clearing the flag first means a following shift-click builds a fresh selection from
            // the caret rather than extending an old one.
            editor.setSelecting(false);
            // If we are clicking on the bottom right of the text, put the
            // cursor at the end
            if (row == -1) {
                // A row of -1 is taken as a point below the text and is mapped to the last line
                // index, e.g. row 9 for a 10-line document.
                row = editor.getDocument().getLineCount() - 1;
            }
            if (column == -1) {
                // The row must be resolved first because the line length is read for it; a column
                // of -1 becomes the line length, which places the caret after the last character.
                column = editor.getDocument().getTokenStart(row);
            }

            editor.setDragStart(column, row);
        }
        // We are handling mouse-press events when the left mouse button
        // is pressed together with the shift key only
        else if (((event.getModifiers() & InputEvent.BUTTON1_MASK) != 0) &&
                 ((event.getModifiers() & InputEvent.SHIFT_MASK) != 0) &&
                 (event.getModifiers() & (InputEvent.CTRL_MASK | InputEvent.META_MASK | InputEvent.ALT_MASK)) == 0
                ) {

            // This branch accepts only button 1 with shift; any of ctrl, meta or alt held as well
            // makes the press do nothing.
            int x = event.getX(), y = event.getY();
            int column = editor.getColumnAt(x, y);
            int row = editor.getClampedRow(x, y);
            // If we are clicking on the bottom right of the text, put the
            // cursor at the end
            if (row == -1) {
                row = editor.getDocument().getLineCount() - 1;
            }
            if (column == -1) {
                column = editor.getDocument().getTokenStart(row);
            }

            // The caret is read before anything changes, because it is the anchor of any new
            // selection.
            int prevColumn = editor.getCaretColumn();
            int prevRow = editor.getCaretRow();

            // Only handle the shift-click if it changes the selection
            if ((prevColumn != column) || (prevRow != row)) {
                // If we are already focused on a selection, then extend it
                if (editor.isSelecting()) {
                    // The drag start is left as it was, so only the far end moves.
                    editor.setDragEnd(column, row);
                    editor.setCaretPosition(column, row);
                }
                else {
                    // Create a new selection from the previous caret position to
                    // the currently clicked position
                    editor.setDragStart(prevColumn, prevRow);
                    // The order start, end, caret and then flag matches a plain press followed by
                    // a drag.
                    editor.setDragEnd(column, row);
                    editor.setCaretPosition(column, row);
                    editor.setSelecting(true);
                }
            }
        }
    }
    //}}}

}
