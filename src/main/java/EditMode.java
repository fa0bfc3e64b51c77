/**
 * Fixed set of editing modes, each built from a name and an ordinal handed to TypesafeEnum.
 * CodeEditor.setEditMode closes the undo group whenever the mode changes, and vertical moves and
 * the kill-line action read the current mode to continue a run.
 */
public class EditMode extends TypesafeEnum {
    public static final EditMode NONE = new EditMode("NONE", 0);
    public static final EditMode INSERTING = new EditMode("INSERTING", 1);
    public static final EditMode OVERWRITING = new EditMode("OVERWRITING", 2);
    public static final EditMode DELETING = new EditMode("DELETING", 3);
    public static final EditMode BACKSPACING = new EditMode("BACKSPACING", 4);
    public static final EditMode MOVING_VERTICALLY = new EditMode("MOVING_VERTICALLY", 5);
    public static final EditMode EMACS_KILLING_LINES = new EditMode("EMACS_KILLING_LINES", 6);
    private static EditMode MODES[] = {
            NONE, INSERTING, OVERWRITING, DELETING, BACKSPACING, MOVING_VERTICALLY, EMACS_KILLING_LINES
    };

    public EditMode(String name, int ordinal) {
        super(name, ordinal);
    }
}
