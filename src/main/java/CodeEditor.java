/*
 * Adds editing to CodeArea: caret movement, typing, selection, clipboard, indenting, commenting
 * and line deletion, each exposed as a Swing Action under an ActionKey. Actions live in two
 * tables, and the secondary ones are switched on and off with the selection by updateActionStates,
 * which EditorStateListener calls on each entry change. Typed characters arrive through
 * processComponentKeyEvent, go into the LineBuffer, and are then passed to the Handler's
 * onCharTyped. Most actions start with setEditMode, which closes the LineBuffer's undo group
 * whenever the mode changes. Static accessors give the separate action classes reach into private
 * state, and static clipboard fields let kill-line appends continue across calls.
 */
import java.awt.Cursor;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.swing.Action;

public class CodeEditor extends CodeArea implements TextDocumentListener {
    /**
     * Looked up first by getAction. updateActionStates never touches these; among them only UNDO
     * and REDO change their enabled state, through the buffer's state listener.
     */
    private Hashtable primaryActions;
    /**
     * Each action here is enabled exactly while a selection exists, via updateActionStates. That
     * covers the selection variants of the moves, cut, copy, delete selection, format selection,
     * indent and unindent.
     */
    private Hashtable secondaryActions;
    /**
     * Starts as null, so the first setEditMode call of any mode closes an undo group.
     */
    private EditMode mode;
    /**
     * Chooses overwriteChar over insertChar for typed characters; InsertTabAction ignores it.
     */
    private boolean overwriteMode;
    /**
     * Visual column saved on the first vertical move of a run (up, down, page up, page down).
     * Later vertical moves map it back through getCharIndex, so the caret keeps its column across
     * shorter rows until some action sets another mode.
     */
    private int anchorOffset;
    /**
     * Handler used for indentation work: onCharTyped after each typed character, reindentLines
     * after insertText, plus the format, indent-line and new-line actions. It starts as an
     * IndentHandler and can be replaced through setUndoManager.
     */
    private Handler undoManager;
    /**
     * True only while EditorActionWrapper runs its delegate, so EditorAction keeps the selection
     * during a wrapped move.
     */
    private boolean editing;
    /**
     * Combined with the buffer's isModifiable in canEdit.
     */
    private boolean editable;
    /**
     * OverwriteModeListeners, held in a Vector; addOverwriteModeListener skips one already
     * present.
     */
    private Vector listeners;
    /**
     * Step for indentLines and unindentLines, 4 by default; setLineIndent splits the resulting
     * width into tabs by getTabSize instead.
     */
    private int tabWidth;
    /**
     * Kept so setMouseListening can add or remove the double- and triple-click handling.
     */
    private SelectionClickAdapter clickListener;
    /**
     * Kept so attachToDocument can detach it from the LineBuffer before the superclass reattaches.
     */
    private UndoRedoStateListener stateListener;
    /**
     * Shared by every editor: the text last put on the clipboard by setClipboardText or
     * appendToClipboard, which the next append extends.
     */
    private static String lastCopiedText = null;
    /**
     * Editor that last set the clipboard; appendToClipboard appends only when this is the same
     * editor. The weak reference does not keep a discarded editor reachable.
     */
    private static WeakReference lastCopyOwner;
    /**
     * On Windows, set by every KEY_PRESSED and cleared by any other non-typed event; a KEY_TYPED
     * is handled only while it is set, and clears it.
     */
    private boolean altPressed = false;
    /**
     * Modifiers of the last KEY_PRESSED outside Windows, so a KEY_TYPED whose press held Alt or
     * Meta is rejected even if the typed event itself lacks them.
     */
    private int lastModifiers;
    /**
     * Read once from os.name at class load; true unless the name starts with Windows.
     */
    private final static boolean notWindows = !System.getProperty("os.name").startsWith("Windows");

    /**
     * Static accessors like this one give the separate action classes access to the editor's
     * private fields and methods.
     */
    public static Handler getUndoManager(CodeEditor editor) {
        return editor.undoManager;
    }

    public static boolean isEditing(CodeEditor editor) {
        return editor.editing;
    }

    public static void setEditing(CodeEditor editor, boolean editing) {
        editor.editing = editing;
    }

    /**
     * initialize reads getLineBuffer, so it can only run after super has stored the buffer.
     */
    public CodeEditor(LineBuffer buffer) {
        super(buffer);
        initialize();
    }

    public void attachToDocument() {
        getLineBuffer().removeStateListener(stateListener);
        super.attachToDocument();
    }

    /**
     * Registration order matters: the selection wrappers fetch their moves through getAction,
     * which throws IllegalArgumentException for a key not yet stored, so every move is registered
     * before its wrapper.
     */
    private void initialize() {
        tabWidth = 4;
        editable = true;
        undoManager = new IndentHandler();
        primaryActions = new Hashtable();
        secondaryActions = new Hashtable();
        listeners = new Vector();
        getLineBuffer().addStateListener(stateListener = new UndoRedoStateListener(this));
        addSelectionListener(new EditorStateListener(this));
        // Lets Tab and Shift-Tab reach this component's key handling instead of moving focus.
        setFocusTraversalKeysEnabled(false);
        putPrimaryAction(ActionKey.GO_TO_MATCH, new EditorAction(this) {
            public void perform(ActionEvent e) {
                // Does nothing unless the TextSelection from getMatchRange is dirty; the
                // caret then lands one column after its startColumn.
                CodeEditor.setEditMode(CodeEditor.this, EditMode.NONE);
                if (!(CodeEditor.getMatchRange(CodeEditor.this).dirty))
                    return;
                setCaretPosition(getMatchRange(CodeEditor.this).startColumn + 1, getMatchRange(CodeEditor.this).startLine);
            }
        });
        // At column 0 the caret wraps to the end of the previous row; at (0,0) it stays.
        putPrimaryAction(ActionKey.MOVE_LEFT, new EditorAction(this) {
            public void perform(ActionEvent e) {
                CodeEditor.setEditMode(CodeEditor.this, EditMode.NONE);
                int column = getCaretColumn();
                int row = getCaretRow();
                if (column != 0) {
                    setCaretPosition(column - 1, row);
                } else if (row != 0) {
                    // Throughout this class, getTokenStart of a row serves as that row's length,
                    // the column just after its last character.
                    int colmun = getDocument().getTokenStart(row - 1);
                    setCaretPosition(colmun, row - 1);
                }
            }
        });
        // At the end of a row the caret wraps to column 0 of the next row; at the end of the last
        // row it stays.
        putPrimaryAction(ActionKey.MOVE_RIGHT, new EditorAction(this) {
            public void perform(ActionEvent e) {
                CodeEditor.setEditMode(CodeEditor.this, EditMode.NONE);
                int column = getCaretColumn();
                int row = getCaretRow();
                if (column != getDocument().getTokenStart(row)) {
                    setCaretPosition(column + 1, row);
                } else if (row != getDocument().getTokenCount() - 1) {
                    int i = 0;
                    setCaretPosition(i, row + 1);
                }
            }
        });
        // The first vertical move of a run saves the caret's visual column, and later ones reuse
        // it through getCharIndex, so crossing a short row does not lose the column.
        putPrimaryAction(ActionKey.MOVE_UP, new EditorAction(this) {
            public void perform(ActionEvent e) {
                int row = getCaretRow();
                int column = getCaretColumn();
                if (CodeEditor.getEditMode(CodeEditor.this) != EditMode.MOVING_VERTICALLY) {
                    CodeEditor.setEditMode(CodeEditor.this, EditMode.MOVING_VERTICALLY);
                    CodeEditor.setAnchorOffset(CodeEditor.this, getVisualColumn(column, row));
                }
                // On row 0 only the saved anchor is updated; the caret stays.
                if (row > 0) {
                    column = getCharIndex(CodeEditor.getAnchorOffset(CodeEditor.this), row - 1);
                    setCaretPosition(column, row - 1);
                }
            }
        });
        // Mirrors MOVE_UP; on the last row nothing moves.
        putPrimaryAction(ActionKey.MOVE_DOWN, new EditorAction(this) {
            public void perform(ActionEvent e) {
                int row = getCaretRow();
                int column = getCaretColumn();
                if (CodeEditor.getEditMode(CodeEditor.this) != EditMode.MOVING_VERTICALLY) {
                    CodeEditor.setEditMode(CodeEditor.this, EditMode.MOVING_VERTICALLY);
                    CodeEditor.setAnchorOffset(CodeEditor.this, getVisualColumn(column, row));
                }
                if (row < getDocument().getTokenCount() - 1) {
                    column = getCharIndex(CodeEditor.getAnchorOffset(CodeEditor.this), row + 1);
                    setCaretPosition(column, row + 1);
                }
            }
        });
        putPrimaryAction(ActionKey.PAGE_UP, new EditorAction(this) {
            public void perform(ActionEvent e) {
                int row = getCaretRow();
                int column = getCaretColumn();
                if (CodeEditor.getEditMode(CodeEditor.this) != EditMode.MOVING_VERTICALLY) {
                    CodeEditor.setEditMode(CodeEditor.this, EditMode.MOVING_VERTICALLY);
                    CodeEditor.setAnchorOffset(CodeEditor.this, getVisualColumn(column, row));
                }
                // Inside a ScrollableGridView the target row is whatever scrollPageBackward returns;
                // otherwise the caret moves 10 rows up, clamped at 0, so row 7 goes to row 0.
                int newRow;
                if (getParent() instanceof ScrollableGridView)
                    newRow = ((ScrollableGridView) getParent()).scrollPageBackward();
                else {
                    newRow = row - 10;
                    if (newRow < 0)
                        newRow = 0;
                }
                column = getCharIndex(CodeEditor.getAnchorOffset(CodeEditor.this), newRow);
                setCaretPosition(column, newRow);
            }
        });
        putPrimaryAction(ActionKey.PAGE_DOWN, new EditorAction(this) {
            public void perform(ActionEvent e) {
                // Does nothing unless the grandparent is a BarScrollPane; past that check it
                // mirrors PAGE_UP.
                if (!(getParent().getParent() instanceof BarScrollPane))
                    return;
                int row = getCaretRow();
                int column = getCaretColumn();
                if (CodeEditor.getEditMode(CodeEditor.this) != EditMode.MOVING_VERTICALLY) {
                    CodeEditor.setEditMode(CodeEditor.this, EditMode.MOVING_VERTICALLY);
                    CodeEditor.setAnchorOffset(CodeEditor.this, getVisualColumn(column, row));
                }
                int newRow;
                if (getParent() instanceof ScrollableGridView)
                    newRow = ((ScrollableGridView) getParent()).scrollPageForward();
                else {
                    // Without a ScrollableGridView parent the caret moves 10 rows down, clamped to
                    // the last row: in a 100-row document, row 95 goes to row 99.
                    newRow = row + 10;
                    if (newRow > getDocument().getTokenCount() - 1)
                        newRow = getDocument().getTokenCount() - 1;
                }
                column = getCharIndex(CodeEditor.getAnchorOffset(CodeEditor.this), newRow);
                setCaretPosition(column, newRow);
            }
        });
        putPrimaryAction(ActionKey.LINE_START, new EditorAction(this) {
            public void perform(ActionEvent e) {
                CodeEditor.setEditMode(CodeEditor.this, EditMode.NONE);
                // Always column 0, whatever the indent; SMART_HOME is the indent-aware variant.
                int column = 0;
                setCaretPosition(column, getCaretRow());
            }
        });
        // Toggles between the row's first non-blank column and column 0.
        putPrimaryAction(ActionKey.SMART_HOME, new EditorAction(this) {
            public void perform(ActionEvent e) {
                CodeEditor.setEditMode(CodeEditor.this, EditMode.NONE);
                LineBuffer document = getLineBuffer();
                int oldCaretColumn = getCaretColumn();
                int row = getCaretRow();
                int indentColumn = 0;
                // Counts leading spaces and tabs, stopping at the first other character or at the
                // row's end.
                for (; indentColumn < document.getTokenStart(row); indentColumn++) {
                    boolean found = false;
                    switch (document.charAt(indentColumn, row)) {
                        case ' ':
                        case '\t':
                            found = true;
                            break;

                    }
                    if (!found)
                        break;
                }
                int column;
                // Example with row '    foo': a caret at 7 gives indentColumn 4, so the caret goes
                // to 4; pressing again with the caret at 4 sends it to 0. A row of only blanks
                // always goes to 0.
                if (indentColumn == oldCaretColumn || indentColumn == document.getTokenStart(row))
                    column = 0;
                else
                    column = indentColumn;
                setCaretPosition(column, row);
            }
        });
        putPrimaryAction(ActionKey.LINE_END, new EditorAction(this) {
            public void perform(ActionEvent e) {
                CodeEditor.setEditMode(CodeEditor.this, EditMode.NONE);
                int row = getCaretRow();
                int column = getDocument().getTokenStart(row);
                setCaretPosition(column, getCaretRow());
            }
        });
        putPrimaryAction(ActionKey.DOCUMENT_START, new EditorAction(this) {
            public void perform(ActionEvent e) {
                CodeEditor.setEditMode(CodeEditor.this, EditMode.NONE);
                int row = 0;
                int column = 0;
                setCaretPosition(column, row);
            }
        });
        putPrimaryAction(ActionKey.DOCUMENT_END, new EditorAction(this) {
            public void perform(ActionEvent e) {
                CodeEditor.setEditMode(CodeEditor.this, EditMode.NONE);
                // The last row, at its end.
                int row = getDocument().getTokenCount() - 1;
                int column = getDocument().getTokenStart(row);
                setCaretPosition(column, row);
            }
        });
        // Moves left to the start of the previous word: whitespace before the caret is skipped,
        // then either a run of identifier characters or a run of other symbols. At column 0 it
        // continues from the end of the previous row.
        putPrimaryAction(ActionKey.WORD_LEFT, new EditorAction(this) {
            public void perform(ActionEvent e) {
                CodeEditor.setEditMode(CodeEditor.this, EditMode.NONE);
                int column = getCaretColumn();
                int row = getCaretRow();
                if (column == 0) {
                    if (row == 0)
                        return;
                    row--;
                    column = getDocument().getTokenStart(row);
                }
                // Short-circuiting means the column is decremented only when it is not 0; reaching
                // 0 ends the move at the row start.
                if (column == 0 || --column == 0) {
                    setCaretPosition(column, row);
                    return;
                }
                while (column > 0 && Character.isWhitespace(getDocument().charAt(column, row)))
                    column--;
                if (column == 0) {
                    setCaretPosition(column, row);
                    return;
                }
                // After the whitespace skip, the character at the column decides which kind of run
                // to walk over.
                boolean identifier = Character.isJavaIdentifierPart(getDocument().charAt(column, row));
                while (column > 0) {
                    char toMatch = getDocument().charAt(column - 1, row);
                    // Example: in 'foo  bar' with the caret at 8 the scan stops at 5, before
                    // 'bar'; from 5 it skips the spaces to 2 and walks to 0. In 'a+=b' with the
                    // caret at 3 it stops at 1, before '+='.
                    if (identifier ? !Character.isJavaIdentifierPart(toMatch) :
                            Character.isJavaIdentifierPart(toMatch) ||
                                    Character.isWhitespace(toMatch))
                        break;
                    column--;
                }
                setCaretPosition(column, row);
            }
        });
        // Moves right past a run of identifier characters or of other symbols, then past any
        // following whitespace. At a row end it jumps to the first non-blank of the next row, or
        // that row's end if it is all blank; the last row's end is a dead stop.
        putPrimaryAction(ActionKey.WORD_RIGHT, new EditorAction(this) {
            public void perform(ActionEvent e) {
                CodeEditor.setEditMode(CodeEditor.this, EditMode.NONE);
                int column = getCaretColumn();
                int row = getCaretRow();
                if (column == getDocument().getTokenStart(row)) {
                    int pos = 0;
                    if (row == getDocument().getTokenCount() - 1)
                        return;
                    row++;
                    while (pos < getDocument().getTokenStart(row) && Character.isWhitespace(getDocument().charAt(pos, row)))
                        pos++;
                    setCaretPosition(pos, row);
                    return;
                }
                if (column == getDocument().getTokenStart(row)) {
                    setCaretPosition(column, row);
                    return;
                }
                // Example: in 'foo  bar' with the caret at 0, the identifier run ends at 3 and the
                // whitespace skip at 5, the start of 'bar'.
                boolean identifier = Character.isJavaIdentifierPart(getDocument().charAt(column, row));
                while (column < getDocument().getTokenStart(row)) {
                    char toMatch = getDocument().charAt(column, row);
                    if (identifier ? !Character.isJavaIdentifierPart(toMatch) :
                            Character.isJavaIdentifierPart(toMatch) ||
                                    Character.isWhitespace(toMatch))
                        break;
                    column++;
                }
                while (column < getDocument().getTokenStart(row) && Character.isWhitespace(getDocument().charAt(column, row)))
                    column++;
                setCaretPosition(column, row);
            }
        });
        // Each selection action wraps the matching move: EditorActionWrapper anchors the selection
        // at the caret when none exists, runs the move, and extends the selection to where the
        // caret lands.
        putSecondaryAction(ActionKey.SELECT_TO_MATCH, new EditorActionWrapper(this, (EditorAction) getAction(ActionKey.GO_TO_MATCH)));
        putSecondaryAction(ActionKey.SELECT_LEFT, new EditorActionWrapper(this, (EditorAction) getAction(ActionKey.MOVE_LEFT)));
        putSecondaryAction(ActionKey.SELECT_RIGHT, new EditorActionWrapper(this, (EditorAction) getAction(ActionKey.MOVE_RIGHT)));
        putSecondaryAction(ActionKey.SELECT_UP, new EditorActionWrapper(this, (EditorAction) getAction(ActionKey.MOVE_UP)));
        putSecondaryAction(ActionKey.SELECT_DOWN, new EditorActionWrapper(this, (EditorAction) getAction(ActionKey.MOVE_DOWN)));
        putSecondaryAction(ActionKey.SELECT_PAGE_UP, new EditorActionWrapper(this, (EditorAction) getAction(ActionKey.PAGE_UP)));
        putSecondaryAction(ActionKey.SELECT_PAGE_DOWN, new EditorActionWrapper(this, (EditorAction) getAction(ActionKey.PAGE_DOWN)));
        putSecondaryAction(ActionKey.SELECT_LINE_START, new EditorActionWrapper(this, (EditorAction) getAction(ActionKey.LINE_START)));
        putSecondaryAction(ActionKey.SELECT_SMART_HOME, new EditorActionWrapper(this, (EditorAction) getAction(ActionKey.SMART_HOME)));
        putSecondaryAction(ActionKey.SELECT_LINE_END, new EditorActionWrapper(this, (EditorAction) getAction(ActionKey.LINE_END)));
        putSecondaryAction(ActionKey.SELECT_DOCUMENT_START, new EditorActionWrapper(this, (EditorAction) getAction(ActionKey.DOCUMENT_START)));
        putSecondaryAction(ActionKey.SELECT_DOCUMENT_END, new EditorActionWrapper(this, (EditorAction) getAction(ActionKey.DOCUMENT_END)));
        putSecondaryAction(ActionKey.SELECT_WORD_LEFT, new EditorActionWrapper(this, (EditorAction) getAction(ActionKey.WORD_LEFT)));
        putSecondaryAction(ActionKey.SELECT_WORD_RIGHT, new EditorActionWrapper(this, (EditorAction) getAction(ActionKey.WORD_RIGHT)));
        putPrimaryAction(ActionKey.DELETE_WORD_BACKWARD, new DeleteWordBackwardAction(this));
        putPrimaryAction(ActionKey.DELETE_WORD_FORWARD, new DeleteWordForwardAction(this));
        putPrimaryAction(ActionKey.SELECT_ALL, new SelectAllAction(this));
        putPrimaryAction(ActionKey.PASTE, new PasteAction(this));
        // Runs only with a selection, as EditableAction requires, and only on a writable editor.
        // The undo group is closed on both sides of the cut.
        putSecondaryAction(ActionKey.CUT, new EditableAction(this) {
            public void perform(ActionEvent e) {
                if (!(CodeEditor.isWritable(CodeEditor.this)))
                    return;
                CodeEditor.setEditMode(CodeEditor.this, EditMode.NONE);
                getLineBuffer().closeUndoGroup();
                CodeEditor.cutSelection(CodeEditor.this);
                getLineBuffer().closeUndoGroup();
            }
        });
        // Bound to CutAction, whose code copies the selection and deletes nothing.
        putSecondaryAction(ActionKey.COPY, new CutAction(this));
        putSecondaryAction(ActionKey.DELETE_SELECTION, new DeleteSelectionAction(this));
        // Bound to GoToLineStartAction, whose code reindents the caret row through the Handler.
        putPrimaryAction(ActionKey.INDENT_LINE, new GoToLineStartAction(this));
        putPrimaryAction(ActionKey.FORMAT_DOCUMENT, new FormatDocumentAction(this));
        putSecondaryAction(ActionKey.FORMAT_SELECTION, new FormatSelectionAction(this));
        putPrimaryAction(ActionKey.COMMENT, new CommentAction(this));
        putPrimaryAction(ActionKey.UNCOMMENT, new UncommentAction(this));
        putSecondaryAction(ActionKey.INDENT, new IndentAction(this));
        putSecondaryAction(ActionKey.UNINDENT, new UnindentAction(this));
        // Runs after the last secondary action is registered, so each one starts enabled or
        // disabled to match the current selection.
        updateActionStates();
        putPrimaryAction(ActionKey.NEW_LINE, new InsertNewLineAction(this));
        putPrimaryAction(ActionKey.INSERT_TAB, new InsertTabAction(this));
        putPrimaryAction(ActionKey.BACKSPACE, new DeleteBackwardAction(this));
        putPrimaryAction(ActionKey.DELETE, new DeleteNextCharAction(this));
        putPrimaryAction(ActionKey.DELETE_LINES, new RemoveLinesAction(this));
        putPrimaryAction(ActionKey.TOGGLE_OVERWRITE, new ToggleOverwriteAction(this));
        putPrimaryAction(ActionKey.UNDO, new UndoAction(this));
        putPrimaryAction(ActionKey.REDO, new RedoAction(this));
        // Undo and redo start out matching what the buffer can do now; UndoRedoStateListener
        // updates them afterwards.
        getAction(ActionKey.UNDO).setEnabled(getLineBuffer().canUndo());
        getAction(ActionKey.REDO).setEnabled(getLineBuffer().canRedo());
        putPrimaryAction(ActionKey.KILL_LINE, new EmacsKillLineAction(this));
        setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
        // One handler serves both press and drag, so dragging keeps moving the caret to the
        // pointer.
        MouseHandler mouseHandler = new MouseHandler();
        addMouseListener(mouseHandler);
        addMouseMotionListener(mouseHandler);
        // Double- and triple-click selection sits in its own listener so setMouseListening can
        // switch it off without losing caret placement.
        clickListener = new SelectionClickAdapter(this);
        setMouseListening(true);
        addFocusListener(new FocusHandler(this));
        enableEvents(8L);
    }

    public void setMouseListening(boolean listening) {
        if (listening)
            addMouseListener(clickListener);
        else
            removeMouseListener(clickListener);
    }

    /**
     * Sets every secondary action's enabled flag to isSelecting(). EditorActionWrapper overrides
     * isEnabled to return true, so for the selection moves the flag changes but their reported
     * state does not.
     */
    private void updateActionStates() {
        Enumeration actions = secondaryActions.elements();
        Action action;
        while (actions.hasMoreElements()) {
            action = (Action) actions.nextElement();
            action.setEnabled(isSelecting());
        }
    }

    public static void updateActionStates(CodeEditor editor) {
        editor.updateActionStates();
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * Both the editor's own flag and the buffer's isModifiable must allow editing.
     */
    private boolean canEdit() {
        return editable && getLineBuffer().isModifiable();
    }

    public static boolean isWritable(CodeEditor editor) {
        return editor.canEdit();
    }

    public void processComponentKeyEvent(KeyEvent event) {
        // Recorded before the consumed check, so a press consumed elsewhere still counts for the
        // Alt/Meta test on the following KEY_TYPED.
        if (notWindows && event.getID() == KeyEvent.KEY_PRESSED)
            lastModifiers = event.getModifiers();
        if (event.isConsumed())
            return;
        if (System.getProperty("os.name").toUpperCase(Locale.US).indexOf("WINDOWS") != -1) {
            // On Windows only a KEY_TYPED that directly follows a KEY_PRESSED is handled
            if (event.getID() == KeyEvent.KEY_PRESSED) {
                altPressed = true;
                return;
            } else if (event.getID() != KeyEvent.KEY_TYPED) {
                altPressed = false;
                return;
            } else if (!altPressed)
                return;
            else
                altPressed = false;
        }
        // Only KEY_TYPED carries a character to insert; presses and releases stop here.
        if (event.getID() != KeyEvent.KEY_TYPED)
            return;
        // On Mac OS X only Meta marks a shortcut; elsewhere Alt or Meta does, on the typed event
        // or on the press before it. Ctrl marks one everywhere: a chord types nothing.
        if ((event.getModifiers() & KeyEvent.CTRL_MASK) != 0)
            return;
        if (!"Mac OS X".equals(System.getProperty("os.name"))) {
            if ((event.getModifiers() & (KeyEvent.ALT_MASK | KeyEvent.META_MASK)) != 0)
                return;
            if (notWindows && (lastModifiers & (KeyEvent.ALT_MASK | KeyEvent.META_MASK)) != 0)
                return;
        } else {
            if ((event.getModifiers() & KeyEvent.META_MASK) != 0)
                return;
        }
        char c = event.getKeyChar();
        if (event.getModifiers() == KeyEvent.CTRL_MASK && c == ' ')
            return;
        if (event.getModifiers() == (KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK) && c == ' ')
            return;
        // Undefined and ISO control characters are left to other handling, so the typed characters
        // of Backspace, Enter, Tab or Escape insert nothing here.
        if (!Character.isDefined(c) || Character.isISOControl(c))
            return;
        // Consumed before the editable check, so a printable key on a read-only editor is still
        // swallowed and does not propagate.
        event.consume();
        if (!canEdit())
            return;
        // A selection is replaced: the undo group is closed, the selected text is removed, and the
        // caret is moved to where the selection began.
        if (isSelecting()) {
            getLineBuffer().closeUndoGroup();
            deleteSelection();
            setCaretPosition(getSelectionStartColumn(), getSelectionStartRow());
            setSelecting(false);
        }
        // Each branch sets its mode first, so switching between inserting and overwriting closes
        // the undo group; the caret then steps one column past the new character.
        if (overwriteMode) {
            setEditMode(EditMode.OVERWRITING);
            int column = getCaretColumn();
            int row = getCaretRow();
            getLineBuffer().overwriteChar(column, row, c, this);
            setCaretPosition(column + 1, row);
        } else {
            setEditMode(EditMode.INSERTING);
            int column = getCaretColumn();
            int row = getCaretRow();
            getLineBuffer().insertChar(column, row, c, this);
            setCaretPosition(column + 1, row);
        }
        // The Handler gets the character and the caret after it, and returns the column the caret
        // ends on, on the same row.
        setCaretPosition(undoManager.onCharTyped(this, c, getCaretRow(), getCaretColumn()), getCaretRow());
    }

    private void putPrimaryAction(ActionKey key, Action action) {
        primaryActions.put(key, action);
    }

    private void putSecondaryAction(ActionKey key, Action action) {
        secondaryActions.put(key, action);
    }

    /**
     * The indent of the caret: its column. Indenters shift it by what they change on its row.
     */
    public int getIndent() {
        return getCaretColumn();
    }

    public int getTabWidth() {
        return tabWidth;
    }

    public void setTabWidth(int tabWidth) {
        this.tabWidth = tabWidth;
    }

    /**
     * Closes the undo group only when the mode really changes. Typing 'a' then 'b' closes it once,
     * at the first INSERTING; a following Backspace switches to BACKSPACING and closes it again.
     */
    private void setEditMode(EditMode mode) {
        if (this.mode != mode) {
            getLineBuffer().closeUndoGroup();
            this.mode = mode;
        }
    }

    public static void setEditMode(CodeEditor editor, EditMode mode) {
        editor.setEditMode(mode);
    }

    private EditMode getEditMode() {
        return mode;
    }

    public static EditMode getEditMode(CodeEditor editor) {
        return editor.getEditMode();
    }

    private void setAnchorOffset(int anchorOffset) {
        this.anchorOffset = anchorOffset;
    }

    public static void setAnchorOffset(CodeEditor editor, int anchorOffset) {
        editor.setAnchorOffset(anchorOffset);
    }

    private int getAnchorOffset() {
        return anchorOffset;
    }

    public static int getAnchorOffset(CodeEditor editor) {
        return editor.getAnchorOffset();
    }

    private void setOverwriteMode(boolean overwrite) {
        // True exactly when the requested state differs from the current one, so listeners hear
        // only of real changes.
        if (overwrite ? !overwriteMode : overwriteMode) {
            this.overwriteMode = overwrite;
            notifyOverwriteModeListeners();
        }
    }

    public static void setOverwriteMode(CodeEditor editor, boolean overwrite) {
        editor.setOverwriteMode(overwrite);
    }

    public boolean isOverwriteMode() {
        return overwriteMode;
    }

    /**
     * The cast throws ClassCastException if the document is not a LineBuffer.
     */
    public LineBuffer getLineBuffer() {
        return (LineBuffer) getDocument();
    }

    /**
     * Primary actions win over secondary ones for the same key; an unknown key throws
     * IllegalArgumentException.
     */
    public Action getAction(ActionKey key) {
        if (primaryActions.containsKey(key))
            return (Action) primaryActions.get(key);
        else if (secondaryActions.containsKey(key))
            return (Action) secondaryActions.get(key);
        else
            throw new IllegalArgumentException("Unknown editor action: " + key);
    }

    public boolean isFocusTraversable() {
        return true;
    }

    public boolean isManagingFocus() {
        return true;
    }

    /**
     * Places the caret on a left press or drag, and pastes the system selection on a plain middle
     * click. A right press outside the selection moves the caret on Windows only.
     */
    private class MouseHandler implements MouseListener, MouseMotionListener {
        private final CodeEditor editor;

        public void mouseClicked(MouseEvent evt) {
            // Clicks where hitTestIcon reports an icon are left to other handling.
            if (editor.hitTestIcon(evt.getX(), evt.getY()) != IconHit.NONE)
                return;
            // Button 2 with none of Shift, Ctrl or Meta held.
            boolean middleClick = ((evt.getModifiers() & InputEvent.BUTTON2_MASK) != 0)
                    && ((evt.getModifiers() & (InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK | InputEvent.META_MASK)) == 0);
            if (middleClick) {
                int x = evt.getX();
                int y = evt.getY();
                // The row is clamped to the document; the column comes from getColumnAt.
                int newRow = editor.getClampedRow(x, y);
                int newColumn = editor.getColumnAt(x, y);
                editor.requestFocus();
                CodeEditor.setEditMode(editor, EditMode.NONE);
                editor.getLineBuffer().closeUndoGroup();
                editor.setCaretPosition(newColumn, newRow);
                // X11 middle-click pastes selection
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemSelection();
                // getSystemSelection is null on platforms without a system selection, and then
                // nothing is pasted.
                if (clipboard != null)
                    insertClipboard(editor, clipboard);
            }
        }

        public void mouseExited(MouseEvent evt) {
        }

        public void mouseEntered(MouseEvent evt) {
        }

        public void mouseMoved(MouseEvent evt) {
        }

        public void mouseDragged(MouseEvent evt) {
            handleMousePress(evt);
        }

        public void mousePressed(MouseEvent evt) {
            handleMousePress(evt);
        }

        public void mouseReleased(MouseEvent evt) {
        }

        private void handleMousePress(MouseEvent evt) {
            if (editor.hitTestIcon(evt.getX(), evt.getY()) != IconHit.NONE)
                return;
            int x = evt.getX();
            int y = evt.getY();
            int newRow = editor.getClampedRow(x, y);
            int newColumn = editor.getColumnAt(x, y);
            // Operator precedence makes this 'no modifiers at all, or button 1 with none of Shift,
            // Ctrl, Meta and Alt'. A shift-press therefore does not move the caret here.
            boolean leftPress = evt.getModifiers() == 0
                    || (evt.getModifiers() & InputEvent.BUTTON1_MASK) != 0
                    && (evt.getModifiers() & (InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK
                            | InputEvent.META_MASK | InputEvent.ALT_MASK)) == 0;
            boolean rightPress = (evt.getModifiers() & InputEvent.BUTTON3_MASK) != 0;
            // A right press inside the current selection keeps it; only one outside it resets the
            // caret, and only on Windows.
            boolean inRightClickArea = editor.isSelecting() && editor.getSelectionRange().contains(newRow, newColumn);
            boolean windowsRightClickAnywhere = (rightPress
                    && !inRightClickArea);
            if (leftPress) {
                editor.requestFocus();
                CodeEditor.setEditMode(editor, EditMode.NONE);
                editor.getLineBuffer().closeUndoGroup();
                editor.setCaretPosition(newColumn, newRow);
            } else if (windowsRightClickAnywhere
                    && System.getProperty("os.name").toLowerCase(Locale.US).indexOf("windows") != -1) {
                editor.requestFocus();
                editor.setSelecting(false);
                CodeEditor.setEditMode(editor, EditMode.NONE);
                editor.getLineBuffer().closeUndoGroup();
                editor.setCaretPosition(newColumn, newRow);
            }
        }

        public MouseHandler() {
            editor = CodeEditor.this;
        }
    }

    /**
     * Selects the identifier under the caret; nothing happens when the caret is at the row end or
     * on a non-identifier character.
     */
    private void selectWord() {
        SourceScanner toMatch = getDocument();
        int cursorChar = getCaretColumn();
        int cursorLine = getCaretRow();
        if (cursorChar < toMatch.getTokenStart(cursorLine) &&
                Character.isJavaIdentifierPart(toMatch.charAt(cursorChar, cursorLine))) {
            int start, end;
            start = end = cursorChar;
            // start walks back to the first non-identifier before the word, hence start + 1 below;
            // end stops on the first non-identifier after it. Example: 'int count;' with the caret
            // at 6 gives start 3 and end 9, so the drag runs from 4 to 9 and the caret ends at 9.
            while (start >= 0) {
                if (!Character.isJavaIdentifierPart(toMatch.charAt(start, cursorLine)))
                    break;
                start--;
            }
            while (end < toMatch.getTokenStart(cursorLine)) {
                if (!Character.isJavaIdentifierPart(toMatch.charAt(end, cursorLine)))
                    break;
                end++;
            }
            setDragStart(start + 1, cursorLine);
            setDragEnd(end, cursorLine);
            setCaretPosition(end, cursorLine);
            setSelecting(true);
        }
    }

    public static void selectWord(CodeEditor editor) {
        editor.selectWord();
    }

    /**
     * Selects from column 0 to the row's end, leaving out the line break, with the caret at the
     * end.
     */
    private void selectLine() {
        int currentLine = getCaretRow();
        setDragStart(0, currentLine);
        setDragEnd(getDocument().getTokenStart(currentLine), currentLine);
        setCaretPosition(getDocument().getTokenStart(currentLine), currentLine);
        setSelecting(true);
    }

    public static void selectLine(CodeEditor editor) {
        editor.selectLine();
    }

    /**
     * Copies first, then moves the caret to the selection start before deleting the range; with no
     * selection it does nothing.
     */
    private void cutSelection() {
        if (isSelecting()) {
            copySelection();
            setCaretPosition(getSelectionStartColumn(), getSelectionStartRow());
            getLineBuffer().deleteRange(getSelectionRange(), this);
        }
    }

    public static void cutSelection(CodeEditor editor) {
        editor.cutSelection();
    }

    private void pasteFromClipboard() {
        insertClipboard(getClipboard());
    }

    public static void pasteFromClipboard(CodeEditor editor) {
        editor.pasteFromClipboard();
    }

    /**
     * Makes this editor the owner of the shared clipboard text, so a following appendToClipboard
     * from it extends the text rather than replacing it. The StringSelection is set with a null
     * owner.
     */
    private void setClipboardText(String text) {
        lastCopyOwner = new WeakReference(this);
        lastCopiedText = text;
        getClipboard().setContents(new StringSelection(text), null);
        ClipboardHistory.getInstance().recordCurrentClipboard();
    }

    public static void setClipboardText(CodeEditor editor, String text) {
        editor.setClipboardText(text);
    }

    /**
     * Appends only when this editor made the last copy; otherwise it replaces the text, as
     * setClipboardText does. Example: after 'foo', an append of a line break leaves 'foo' plus the
     * break on the clipboard, and 'foo' goes to ClipboardHistory.addToHistory.
     */
    private void appendToClipboard(String text) {
        if (lastCopyOwner == null || (CodeEditor) lastCopyOwner.get() != this) {
            setClipboardText(text);
        } else {
            String oldLastCopied = lastCopiedText;
            lastCopiedText = lastCopiedText + text;
            getClipboard().setContents(new StringSelection(lastCopiedText), null);
            ClipboardHistory.getInstance().addToHistory(oldLastCopied);
        }
    }

    public static void appendToClipboard(CodeEditor editor, String text) {
        editor.appendToClipboard(text);
    }

    /**
     * A null from getClipboardText (empty clipboard, no string flavour, or a read error) gives a
     * beep and inserts nothing. Otherwise the text goes into the buffer at the caret in one insert
     * call, and the caret moves to the position that insert returns.
     */
    private void insertClipboard(Clipboard clipboard) {
        String text = getClipboardText(clipboard);
        if (text == null) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        StringReader textIn = new StringReader(text);
        try {
            LineBuffer document = getLineBuffer();
            TextPosition insertedAt = document.insert(getCaretColumn(), getCaretRow(), textIn, this);
            setCaretPosition(insertedAt.getColumn(), insertedAt.getLine());
        } catch (IOException e) {
        }
    }

    public static void insertClipboard(CodeEditor editor, Clipboard clipboard) {
        editor.insertClipboard(clipboard);
    }

    /**
     * Returns null unless the contents offer a String under stringFlavor; IOException and
     * UnsupportedFlavorException also yield null.
     */
    public String getClipboardText(Clipboard clipboard) {
        String result = null;
        try {
            Transferable content = clipboard.getContents(this);
            if (content != null) {
                Object temp = content.getTransferData(DataFlavor.stringFlavor);
                if (temp != null && temp instanceof String)
                    result = (String) temp;
            }
        } catch (IOException | UnsupportedFlavorException iOE) {
        }
        return result;
    }

    public void processKeyEvent(KeyEvent evt) {
        super.processKeyEvent(evt);
    }

    /**
     * Removes the selected range only; callers move the caret and clear the selecting flag
     * themselves.
     */
    public void deleteSelection() {
        getLineBuffer().deleteRange(getSelectionRange(), this);
    }

    /**
     * Shifts the selected rows left by tabWidth between two closeUndoGroup calls, then rebuilds
     * the selection over whole rows.
     */
    private void unindentLines() {
        getLineBuffer().closeUndoGroup();
        int topLine = getSelectionStartRow();
        int bottomLine = getSelectionEndRow();
        // An end column of -1 leaves the end row out: a selection from row 3 to row 6 at -1
        // unindents rows 3 to 5.
        if (getSelectionEndColumn() == -1)
            bottomLine--;
        for (int i = topLine; i <= bottomLine; i++)
            setLineIndent(i, measureIndent(i) - getTabWidth());
        getLineBuffer().closeUndoGroup();
        restoreSelectionAfterIndent();
    }

    public static void unindentLines(CodeEditor editor) {
        editor.unindentLines();
    }

    private void indentLines() {
        getLineBuffer().closeUndoGroup();
        int topLine = getSelectionStartRow();
        int bottomLine = getSelectionEndRow();
        if (getSelectionEndColumn() == -1)
            bottomLine--;
        for (int i = topLine; i <= bottomLine; i++)
            setLineIndent(i, measureIndent(i) + getTabWidth());
        getLineBuffer().closeUndoGroup();
        restoreSelectionAfterIndent();
    }

    public static void indentLines(CodeEditor editor) {
        editor.indentLines();
    }

    /**
     * Rebuilds the selection over whole rows after their indentation changed, keeping the caret at
     * whichever end it was. With the caret on the top row, the drag end and caret go to (0, top);
     * otherwise the drag start is (0, top) and the caret goes to the bottom.
     */
    private void restoreSelectionAfterIndent() {
        SourceScanner document = getDocument();
        int topLine = getSelectionStartRow();
        int bottomLine = getSelectionEndRow();
        boolean topCursor = getCaretRow() == topLine;
        boolean multiLineSelect = getSelectionEndColumn() == -1;
        boolean lastLine = bottomLine == document.getTokenCount() - 1;
        // On the document's last row there is no next row, so the bottom edge is that row's end.
        // Elsewhere it is column 0 of the next row, unless the selection ended at column -1, in
        // which case that edge is kept as it was.
        if (topCursor) {
            if (lastLine) {
                setDragStart(document.getTokenStart(bottomLine), bottomLine);
            } else if (!multiLineSelect) {
                setDragStart(0, bottomLine + 1);
            }
            setDragEnd(0, topLine);
            setCaretPosition(0, topLine);
        } else {
            setDragStart(0, topLine);
            if (lastLine) {
                setDragEnd(document.getTokenStart(bottomLine), bottomLine);
                setCaretPosition(document.getTokenStart(bottomLine), bottomLine);
            } else if (!multiLineSelect) {
                setDragEnd(0, bottomLine + 1);
                setCaretPosition(0, bottomLine + 1);
            }
        }
        setSelecting(true);
    }

    public static void restoreSelectionAfterIndent(CodeEditor editor) {
        editor.restoreSelectionAfterIndent();
    }

    /**
     * Replaces a row's leading spaces and tabs with tabs, then spaces, for the given width. With a
     * tab size of 4, an indent of 10 becomes two tabs and two spaces; a negative indent becomes 0,
     * which strips all leading blanks.
     */
    private void setLineIndent(int line, int indent) {
        if (indent < 0)
            indent = 0;
        int column = 0;
        // continue keeps scanning past blanks; the default case's break only leaves the switch, so
        // the break after it ends the loop at the first other character.
        while (column < getDocument().getTokenStart(line)) {
            switch (getDocument().charAt(column, line)) {
                case ' ':
                case '\t':
                    column++;
                    continue;

                default:
                    break;
            }
            break;
        }
        getLineBuffer().deleteChars(0, line, column, this);
        // Uses getTabSize, not tabWidth, to split the width.
        int spaces = indent % getTabSize();
        int tabs = indent / getTabSize();
        char indentChars[] = new char[spaces + tabs];
        int i = 0;
        for (; i < tabs; i++)
            indentChars[i] = '\t';
        for (i = 0; i < spaces; i++)
            indentChars[i + tabs] = ' ';
        getLineBuffer().insertChars(0, line, indentChars, this);
    }

    /**
     * Visual width of a row's leading blanks: a space adds 1, and a tab rounds up to the next
     * multiple of the tab size. With tab size 4, '  \t x' gives 2, then (2+4)/4*4 = 4, then 5, and
     * returns 5 at 'x'. A blank-only row returns its full width; a negative row gives 0.
     */
    private int measureIndent(int line) {
        if (line < 0)
            return 0;
        int offset = 0;
        for (int column = 0; column < getDocument().getTokenStart(line); column++) {
            char chr = getDocument().charAt(column, line);
            switch (chr) {
                case ' ':
                    offset++;
                    break;

                case '\t':
                    offset = (offset + getTabSize()) / getTabSize()
                            * getTabSize();
                    break;

                default:
                    return offset;
            }
        }
        return offset;
    }

    /**
     * Puts '//' at column 0 of the caret row, or of each selected row, with an end column of -1
     * leaving the end row out. Existing indentation stays after the slashes.
     */
    private void commentLines() {
        int firstLine = getSelectionStartRow();
        int lastLine = getSelectionEndRow();
        if (!isSelecting()) {
            firstLine = lastLine = getCaretRow();
        } else if (getSelectionEndColumn() == -1)
            lastLine--;
        char commentChars[] = "//".toCharArray();
        getLineBuffer().closeUndoGroup();
        for (int i = firstLine; i <= lastLine; i++)
            getLineBuffer().insertChars(0, i, commentChars, this);
        getLineBuffer().closeUndoGroup();
    }

    public static void commentLines(CodeEditor editor) {
        editor.commentLines();
    }

    /**
     * Removes '//' only when it sits at columns 0 and 1; indented comments and rows shorter than 2
     * characters are left alone.
     */
    private void uncommentLines() {
        int firstLine = getSelectionStartRow();
        int lastLine = getSelectionEndRow();
        if (!isSelecting()) {
            firstLine = lastLine = getCaretRow();
        } else if (getSelectionEndColumn() == -1)
            lastLine--;
        getLineBuffer().closeUndoGroup();
        for (int i = firstLine; i <= lastLine; i++)
            if (getLineBuffer().getTokenStart(i) >= 2 && getDocument().charAt(0, i) == '/'
                    && getDocument().charAt(1, i) == '/')
                getLineBuffer().deleteChars(0, i, 2, this);
        // A row may have shrunk by 2, so the caret is clamped to its end: at column 10 on
        // '//abcdefgh' it ends at 8.
        if (getCaretColumn() > getDocument().getTokenStart(getCaretRow()))
            setCaretPosition(getDocument().getTokenStart(getCaretRow()), getCaretRow());
        getLineBuffer().closeUndoGroup();
    }

    public static void uncommentLines(CodeEditor editor) {
        editor.uncommentLines();
    }

    /**
     * Inserts text one character at a time. A newline splits the row and moves to column 0 of the
     * next one, '|' marks where the caret should end and is not inserted, and anything else goes
     * in at the running position. Without a '|' the caret ends after the text, and the Handler, if
     * set, then reindents from the start row to the last row touched.
     */
    public void insertText(int column, int row, String text) {
        LineBuffer document = getLineBuffer();
        int cursorChar = column;
        int cursorLine = row;
        int finalColumn = -1;
        int finalLine = -1;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '\n':
                    document.splitLine(cursorChar, cursorLine, this);
                    cursorChar = 0;
                    cursorLine++;
                    break;

                // Example: insertText(4, 2, 'if (|) {', newline, '}') inserts 'if (' on row 2,
                // marks (8, 2), adds ') {', splits at 11, and puts '}' on row 3. It then sets the
                // caret to (8, 2) and reindents rows 2 to 3.
                case '|':
                    finalColumn = cursorChar;
                    finalLine = cursorLine;
                    break;

                default:
                    document.insertChar(cursorChar, cursorLine, ch, this);
                    cursorChar++;
                    break;
            }
        }
        if (finalColumn == -1)
            setCaretPosition(cursorChar, cursorLine);
        else
            setCaretPosition(finalColumn, finalLine);
        if (undoManager != null)
            undoManager.reindentLines(this, row, cursorLine);
    }

    /**
     * Tells each listener, in registration order, the new state.
     */
    private void notifyOverwriteModeListeners() {
        for (int i = 0; i < listeners.size(); i++) {
            OverwriteModeListener onOverwriteModeChanged = (OverwriteModeListener) listeners.elementAt(i);
            onOverwriteModeChanged.onOverwriteModeChanged(overwriteMode);
        }
    }

    /**
     * Ignores a listener already present, by equals, so each one is told once per change.
     */
    public void addOverwriteModeListener(OverwriteModeListener l) {
        if (listeners.contains(l))
            return;
        listeners.addElement(l);
    }

    public void removeOverwriteModeListener(OverwriteModeListener l) {
        listeners.removeElement(l);
    }

    /**
     * May be null; insertText and InsertNewLineAction then skip the Handler.
     */
    public void setUndoManager(Handler undoManager) {
        this.undoManager = undoManager;
    }

    public Handler getUndoManager() {
        return undoManager;
    }

    /**
     * GO_TO_MATCH reads dirty, startLine and startColumn from this range.
     */
    public static TextSelection getMatchRange(CodeEditor editor) {
        return editor.matchRange;
    }

    /**
     * The delete-word actions set their range here, with an end column one less than the column
     * where deletion stops.
     */
    public static void selectRange(CodeEditor editor, int firstColumn, int firstLine, int secondColumn, int secondLine) {
        editor.setSelection(firstColumn, firstLine, secondColumn, secondLine);
    }

}
