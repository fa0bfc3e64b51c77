/*
 * Binds a text model to an application context, tracking a one-line character selection, a marked
 * line and fold marks kept in a RangeMap. Both constructors register a listener that, on region
 * edits, shifts the tracker's spans and, for multi-line edits, the marked line, and passes the
 * edit to the context's breakpoints for this tokenizer's file. replaceTokens rebuilds the fold
 * marks on the event thread from a list of ProgramElements, and resetTokens drops them. The
 * file-based queries look up this tokenizer's index in editorTabs, take the File there and ask
 * breakpoints, so they answer false or null while it is detached.
 */
import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.swing.SwingUtilities;

public class SyntaxTokenizer extends ModelBinding implements TextSource, ImageSequence {
    /**
     * Static, so the count spans every instance; each constructor adds one and nothing in this
     * class subtracts.
     */
    private static int instanceCount;
    /**
     * -1 means no row is selected; setSelection skips notifying the old row while it is -1.
     */
    private int selectedLine = -1;
    private int selectionStart, selectionEnd;
    /**
     * Maps each IndexPairListener given to addListener to the ColumnVisitor made for it, so
     * removeListener and removeAllListeners can find the visitor to detach from breakpoints.
     */
    private Hashtable listenerMap;
    /**
     * The marked line, -1 for none; the edit handlers shift it on multi-line edits.
     */
    private int marker = -1;
    /**
     * Holds the index last passed to setCurrentLine, -1 before any call.
     */
    private int currentLine = -1;
    private AppContext document;
    /**
     * Null until replaceTokens runs on the event thread and again after resetTokens, so every use
     * checks for null first.
     */
    private RangeMap stateTracker;
    /**
     * One shared object passed as the first argument to every stateTracker.put in markFoldRegions.
     */
    private static final Object foldMarker = new Object();

    public SyntaxTokenizer(final AppContext document, final Reader content, boolean probeBounds, int bufLen) throws IOException {
        super(content, null, probeBounds, bufLen);
        this.instanceCount++;
        this.document = document;
        this.listenerMap = new Hashtable();
        // The handlers keep stateTracker and the marked line in step with line edits. The other
        // events are ignored.
        addListener(
            new TextDocumentListener() {
                public void onClosed(SourceScanner src) {
                }

                public void onUpdated(SourceScanner src, int txtStart, int txtEnd) {
                }

                public void onReset(SourceScanner src) {
                }

                public void onInserted(SourceScanner src, int startPos, int endPos) {
                }

                public void onRegionChanged(SourceScanner src, int startCol, int startLine, int endCol, int endLine) {

                    // The tracker's spans take line and column in the order (startLine, startCol,
                    // endLine, endCol), reordered from this handler's (startCol, startLine,
                    // endCol, endLine) parameters.
                    if (stateTracker != null)
                        stateTracker.insertGap(startLine, startCol, endLine, endCol);
                    // Single-line edits update only the tracker; breakpoints and the marked line
                    // change only when the edit spans lines.
                    if (startLine != endLine) {
                        // Null when this tokenizer is not in editorTabs, and then breakpoints are
                        // not told of the edit.
                        File tok = getCurrentToken();
                        if (tok != null) document.breakpoints().notifyUpdated(tok, startLine, startCol, endLine, endCol);
                        // The marked line moves down when a multi-line change starts above it.
                        // With marker 10 and lines 4 to 7, it becomes 13.
                        if (startLine < marker) {
                            marker += (endLine - startLine);
                        }
                    }
                }

                public void onRegionAdded(SourceScanner src, int startCol, int startLine, int endCol, int endLine) {
                    // Same argument reordering as the tracker call in onRegionChanged.
                    if (stateTracker != null)
                        stateTracker.deleteSpan(startLine, startCol, endLine, endCol);
                    if (startLine != endLine) {
                        File tok = getCurrentToken();
                        if (tok != null) document.breakpoints().notifyInserted(tok, startLine, startCol, endLine, endCol);
                        // The marked line moves up when a multi-line region ends above it. With
                        // marker 10 and lines 4 to 7, it becomes 7.
                        if (endLine < marker) {
                            marker -= (endLine - startLine);
                        }
                    }
                }

                public void onRegionRemoved(SourceScanner src, int txtStart, int txtEnd, int compactStart, int compactEnd) {
                }

                public void onTextInserted(SourceScanner src, int txtStart, int txtEnd, int compactEnd, char[] inserted) {
                }
            }
        );
    }

    /**
     * Passes only null to the base class; the listener below has the same body as in the other
     * constructor, so a change to the edit handling has to be made in both.
     */
    public SyntaxTokenizer(final AppContext document) {
        super(null);
        this.instanceCount++;
        this.document = document;
        this.listenerMap = new Hashtable();
        addListener(
            new TextDocumentListener() {
                public void onClosed(SourceScanner src) {
                }

                public void onUpdated(SourceScanner src, int txtStart, int txtEnd) {
                }

                public void onReset(SourceScanner src) {
                }

                public void onInserted(SourceScanner src, int startPos, int endPos) {
                }

                public void onRegionChanged(SourceScanner src, int startCol, int startLine, int endCol, int endLine) {
                    if (stateTracker != null)
                        stateTracker.insertGap(startLine, startCol, endLine, endCol);
                    if (startLine != endLine) {
                        File tok = getCurrentToken();
                        if (tok != null) document.breakpoints().notifyUpdated(tok, startLine, startCol, endLine, endCol);
                        if (startLine < marker) {
                            marker += (endLine - startLine);
                        }
                    }
                }

                public void onRegionAdded(SourceScanner src, int startCol, int startLine, int endCol, int endLine) {
                    if (stateTracker != null)
                        stateTracker.deleteSpan(startLine, startCol, endLine, endCol);
                    if (startLine != endLine) {
                        File tok = getCurrentToken();
                        if (tok != null) document.breakpoints().notifyInserted(tok, startLine, startCol, endLine, endCol);
                        if (endLine < marker) {
                            marker -= (endLine - startLine);
                        }
                    }
                }

                public void onRegionRemoved(SourceScanner src, int txtStart, int txtEnd, int compactStart, int compactEnd) {
                }

                public void onTextInserted(SourceScanner src, int txtStart, int txtEnd, int compactEnd, char[] inserted) {
                }
            }
        );
    }

    public int getCurrentLine() {
        return currentLine;
    }

    /**
     * currentLine == modes.length means no mode and clears the model. Any other value must be a
     * valid index into modes.
     */
    public void setCurrentLine(int currentLine) {
        // The field is set before the mode lookup, so an index past modes.length still changes
        // currentLine before the array access throws.
        this.currentLine = currentLine;
        EditorModeSettings editorMode = document.getApplication().getConfiguration().getEditorModes();
        Line lineModel;
        // With three modes, values 0 to 2 build a Line from that mode's lexer and 3 clears the
        // model.
        if (currentLine == editorMode.modes.length)
            lineModel = null;
        else
            lineModel = new Line(editorMode.modes[currentLine].getLexer());
        // Runs on every call, even when the index is unchanged, so the model is always rebuilt.
        setModel(lineModel);
    }

    /**
     * One extra row beyond the base count. modelIndexAt maps points inside the selection to it.
     */
    public int getRowCount() {
        // With a base count of 10 this returns 11, and modelIndexAt returns 10 for points inside
        // the selection.
        return super.getRowCount() + 1;
    }

    public int rawTokenAt(int x, int y) {
        // Like baseTokenAt, skips the selection check and always returns the base model's index.
        return super.modelIndexAt(x, y);
    }

    public int modelIndexAt(int x, int y) {
        // The selection takes precedence over the base model's index.
        if (containsRange(x, y))
            return getRowCount() - 1;
        return super.modelIndexAt(x, y);
    }

    public int baseTokenAt(int x, int y) {
        return super.modelIndexAt(x, y);
    }

    public boolean containsRange(int x, int y) {
        // Both selectionStart and selectionEnd are inclusive.
        return (y == selectedLine) && (x >= selectionStart) && (x <= selectionEnd);
    }

    /**
     * Returns false and sends nothing if the selection is unchanged. Otherwise the old row is
     * notified first, then the new one.
     */
    public boolean setSelection(int row, int startChar, int endChar) {
        // All three values are compared, so moving only the column range on the same row still
        // notifies.
        if ((row == selectedLine) && (startChar == selectionStart) && (endChar == selectionEnd))
            return false;
        int oldRow = this.selectedLine;
        int oldSelectionStart = this.selectionStart;
        int oldSelectionEnd = this.selectionEnd;

        this.selectionStart = startChar;
        this.selectionEnd = endChar;
        this.selectedLine = row;
        // Passes column, row, column, row, in the same order the edit handlers receive startCol,
        // startLine, endCol, endLine.
        if (oldRow != -1)
            notifyChanged(oldSelectionStart, oldRow, oldSelectionEnd, oldRow);
        notifyChanged(this.selectionStart, this.selectedLine, this.selectionEnd, this.selectedLine);
        return true;
    }

    public void clearSelection() {
        // selectionStart and selectionEnd are left as they were, and the old row is notified even
        // if it was already -1.
        int oldSelectionRow = this.selectedLine;
        this.selectedLine = -1;
        notifyChanged(this.selectionStart, oldSelectionRow, this.selectionEnd, oldSelectionRow);
    }

    public boolean isAttached() {
        // Attached means this tokenizer has an index in the context's editorTabs.
        return document.editorTabs().indexOf(this) != -1;
    }

    public void finalize() {
    }

    public InputStream openStream() {
        return super.getInputStream();
    }

    public Reader openReader() {
        return super.getReader();
    }

    public void notifyRemoved(int start, int end) {
        super.notifyRemoved(start, end);
    }

    public boolean isSeparator(int pos) {
        // Positions become separators only where markFoldRegions put a mark.
        if (stateTracker != null)
            return stateTracker.hasSlot(pos);
        return false;
    }

    /**
     * Only transient elements are searched, but recursion reaches every child. A non-volatile
     * child is marked unless it is the last one. A volatile child is marked only when its next
     * sibling is native or a record.
     */
    private void markFoldRegions(ProgramElement p) {
        // A non-transient element stops the recursion, so none of its descendants are visited.
        if (!p.isTransient())
            return;
        for (int i = 0; i < p.getChildren().size(); i++) {
            ProgramElement elt = (ProgramElement) p.getChildren().get(i);
            // The last child has no next sibling to look at and is never marked directly.
            if (i < p.getChildren().size() - 1) {
                // The mark uses the child's length minus 1 and column minus 2; a child with length
                // 5 at column 8 is marked at 4 and 6.
                if (!elt.isVolatile())
                    stateTracker.put(foldMarker, elt.getLength() - 1, elt.getColumn() - 2);
                else {
                    // A volatile child is marked by looking ahead at the kind of the sibling after
                    // it.
                    if (((ProgramElement) p.getChildren().get(i + 1)).isNative() || ((ProgramElement) p.getChildren().get(i + 1)).isRecord())
                        stateTracker.put(foldMarker, elt.getLength() - 1, elt.getColumn() - 2);
                }
            }
            // Every child is visited whether marked or not; its own children are searched only if
            // it is transient.
            markFoldRegions(elt);
        }
    }

    /**
     * Runs later on the event thread. An existing tracker is reset with initSlots rather than
     * replaced, and listeners hear notifyClosed after all marks are placed.
     */
    public void replaceTokens(final List tokens) {
        // The list is read only when run executes on the event thread, so changes made to it
        // before then are what gets marked.
        final SyntaxTokenizer tokenizer = this;
        SwingUtilities.invokeLater(
            new Runnable() {
                public void run() {
                    // The first run creates the tracker; later runs clear the existing one with
                    // initSlots.
                    if (tokenizer.stateTracker == null)
                        tokenizer.stateTracker = new RangeMap();
                    else
                        tokenizer.stateTracker.initSlots();
                    for (int i = 0; i < tokens.size(); i++) {
                        tokenizer.markFoldRegions((ProgramElement) tokens.get(i));
                    }
                    // Listeners are told only after every element has been walked, so they see the
                    // complete set of marks.
                    tokenizer.notifyClosed();
                }
            }
        );
    }

    /**
     * Without a tracker, isSeparator returns false and edits skip span updates.
     */
    public void resetTokens() {
        // Takes effect at once on the calling thread; a replaceTokens run still queued afterwards
        // creates a new tracker.
        stateTracker = null;
        notifyClosed();
    }

    /**
     * Does nothing when this tokenizer is not in the document's entries or no nearby style index
     * is found. The query methods below likewise return false when it is not attached.
     */
    public void adjustStyle(int style) {
        // The index in editorTabs picks the File that breakpoints keys its styles by.
        int idx = document.editorTabs().indexOf(this);
        if (idx >= 0) {
            File tok = document.editorTabs().fileAt(idx);
            if (tok != null) {
                // styleIndexNear is used here, while removeStyle looks up with styleIndexOf.
                int nearest = document.breakpoints().styleIndexNear(tok, style);
                if (nearest != -1)
                    document.breakpoints().adjustStyle(tok, style, nearest);
            }
        }
    }

    public void removeStyle(int style) {
        int idx = document.editorTabs().indexOf(this);
        if (idx >= 0) {
            File tok = document.editorTabs().fileAt(idx);
            if (tok != null) {
                int nearest = document.breakpoints().styleIndexOf(tok, style);
                if (nearest != -1)
                    document.breakpoints().removeStyleAt(tok, style, nearest);
            }
        }
    }

    /**
     * This and the checks below share one pattern: find this tokenizer in editorTabs, take its
     * File, and forward to one breakpoints method, returning false when detached or when no file
     * is at that index.
     */
    public boolean isKeyword(int i) {
        int idx = document.editorTabs().indexOf(this);
        if (idx >= 0) {
            File tok = document.editorTabs().fileAt(idx);
            return tok != null && document.breakpoints().hasStyleFor(tok, i);
        }
        return false;
    }

    public boolean isOperator(int i) {
        int idx = document.editorTabs().indexOf(this);
        if (idx >= 0) {
            File tok = document.editorTabs().fileAt(idx);
            return tok != null && document.breakpoints().isBoldAt(tok, i);
        }
        return false;
    }

    public boolean isWhitespaceAt(int s, int e) {
        int idx = document.editorTabs().indexOf(this);
        if (idx >= 0) {
            File tok = document.editorTabs().fileAt(idx);
            return tok != null && document.breakpoints().hasStyleIn(tok, s, e);
        }
        return false;
    }

    public boolean isCommentAt(int s, int e) {
        int idx = document.editorTabs().indexOf(this);
        if (idx >= 0) {
            File tok = document.editorTabs().fileAt(idx);
            return tok != null && document.breakpoints().hasTextIn(tok, s, e);
        }
        return false;
    }

    public boolean isStringAt(int from, int to) {
        int idx = document.editorTabs().indexOf(this);
        if (idx >= 0) {
            File tok = document.editorTabs().fileAt(idx);
            return tok != null && document.breakpoints().hasStyleAtOffset(tok, from, to);
        }
        return false;
    }

    public boolean isIdentifier(int i) {
        int idx = document.editorTabs().indexOf(this);
        if (idx >= 0) {
            File tok = document.editorTabs().fileAt(idx);
            return tok != null && document.breakpoints().hasHighlightAt(tok, i);
        }
        return false;
    }

    public boolean isNumber(int i) {
        int idx = document.editorTabs().indexOf(this);
        if (idx >= 0) {
            File tok = document.editorTabs().fileAt(idx);
            return tok != null && document.breakpoints().hasBorderAt(tok, i);
        }
        return false;
    }

    public boolean isLiteral(int i) {
        int idx = document.editorTabs().indexOf(this);
        if (idx >= 0) {
            File tok = document.editorTabs().fileAt(idx);
            return tok != null && document.breakpoints().isSpecialAt(tok, i);
        }
        return false;
    }

    public boolean isEndOfLine(int row) {
        // True only for the row equal to marker; with no marked line, only row -1 matches.
        return (row == this.marker);
    }

    public int getMarkedLine() {
        return marker;
    }

    /**
     * Notifies both the old and the new marked line, one line each, so both are redrawn. -1 means
     * no marked line.
     */
    public void setMarkedLine(int line) {
        // One-line notifications on the old and new rows are used to get both redrawn.
        if (marker != -1)
            notifyRangeAdded(marker, 1);
        marker = line;
        if (marker != -1)
            notifyRangeAdded(marker, 1);
    }

    /**
     * fileAt may also give null for an attached tokenizer, so every caller checks the result.
     */
    private File getCurrentToken() {
        int tokenIdx = document.editorTabs().indexOf(this);
        if (tokenIdx == -1)
            return null;
        return document.editorTabs().fileAt(tokenIdx);
    }

    public boolean hasFrame(int index) {
        File tok = getCurrentToken();
        // Goes through the same lookup as getFrame and reports whether a frame exists.
        if (tok != null)
            return document.breakpoints().getFrame(tok, index) != null;
        return false;
    }

    /**
     * Detaches every visitor created by addListener from the renderer before the base class drops
     * its listeners.
     */
    public void removeAllListeners() {
        Enumeration itor = listenerMap.elements();
        while (itor.hasMoreElements()) {
            // Each value in the map is the visitor that addListener made and registered with
            // breakpoints.
            ColumnVisitor visitor = (ColumnVisitor) itor.nextElement();
            document.breakpoints().removeVisitor(visitor);
        }
        super.removeAllListeners();
    }

    /**
     * The visitor forwards only changes to this tokenizer's own entry. It is stored under the
     * listener so removeListener can find it.
     */
    public void addListener(final IndexPairListener listener) {
        ColumnVisitor visitor =
            new ColumnVisitor() {
                public void visit(File entry, int oldCount, int newCount) {
                    // getCurrentToken is evaluated on every visit, so the visitor follows this
                    // tokenizer's file by reference even if its index in editorTabs changes.
                    if (entry == getCurrentToken())
                        listener.onChange(oldCount, newCount);
                }
            };
        // Stored in the map before being registered, so removeListener can find it once it is
        // active.
        listenerMap.put(listener, visitor);
        document.breakpoints().addVisitor(visitor);
    }

    public Image getFrame(int index) {
        File tok = getCurrentToken();
        if (tok != null) {
            return document.breakpoints().getFrame(tok, index);
        }
        return null;
    }

    public void removeListener(IndexPairListener listener) {
        // The map entry is removed and its visitor unregistered in one step, so a later
        // removeAllListeners does not detach it again.
        ColumnVisitor visitor = (ColumnVisitor) listenerMap.remove(listener);
        document.breakpoints().removeVisitor(visitor);
    }
}
