import java.util.Vector;

/**
 * The undo stack of a LineBuffer. Edits are recorded as TextOps and gathered in groups; a group
 * stays open until closeGroup, so a run of typing undoes as one step.
 */
public class EditHistory {
    private final LineBuffer buffer;
    private final Vector undoStack = new Vector();
    private final Vector redoStack = new Vector();
    private CompositeOp group;

    public EditHistory(LineBuffer buffer) {
        this.buffer = buffer;
    }

    /**
     * Records one edit: count characters removed at column, row (before), then after inserted
     * there. Any redo is dropped.
     */
    public void record(int column, int row, char[] before, char[] after) {
        TextOp op = new TextOp(this, new TextPosition(row, column), row, column, before, after);
        if (group == null) {
            group = new CompositeOp(this, op.getRegion());
            undoStack.addElement(group);
        }
        group.merge(op);
        redoStack.removeAllElements();
    }

    public void closeGroup() {
        group = null;
    }

    public boolean canUndo() {
        return !undoStack.isEmpty();
    }

    public boolean canRedo() {
        return !redoStack.isEmpty();
    }

    /**
     * Reverts the last group and returns where it began, or null when there is none.
     */
    public TextPosition undo() {
        closeGroup();
        if (undoStack.isEmpty()) {
            return null;
        }
        CompositeOp last = (CompositeOp) undoStack.remove(undoStack.size() - 1);
        last.copy().apply(buffer);
        redoStack.addElement(last);
        return last.getRegion();
    }

    /**
     * Applies the last undone group again and returns where it began, or null when there is none.
     */
    public TextPosition redo() {
        closeGroup();
        if (redoStack.isEmpty()) {
            return null;
        }
        CompositeOp next = (CompositeOp) redoStack.remove(redoStack.size() - 1);
        next.apply(buffer);
        undoStack.addElement(next);
        return next.getRegion();
    }
}
