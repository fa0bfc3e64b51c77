/*
 * Provides the listener bookkeeping and reader factories shared by SourceScanner implementations.
 * Listeners sit in a public Vector, and each notify or fire method loops over it, calling one
 * TextDocumentListener callback per listener with this model as the source. The reader methods all
 * build TextBlockReader or RectangularSelectionReader objects over this model. The range,
 * whole-text and encoding overloads funnel into a few common forms.
 */
import java.io.InputStream;
import java.io.Reader;
import java.util.Vector;

/**
 * Abstract base class for implementations of <code>SourceScanner</code>.
 *
 */
public abstract class AbstractTextModel implements SourceScanner {

    /**
     * Shared by every notify method. Because it is public, outside code can change it directly and
     * bypass the duplicate check in addListener.
     */
    public Vector listeners = new Vector();

    public void addListener(TextDocumentListener listener) {
        // contains uses equals, so a listener equal to one already registered is not added again
        // and gets each event only once.
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public void removeListener(TextDocumentListener listener) {
        // Removes the first equal element only; a listener that was never registered is ignored.
        listeners.removeElement(listener);
    }

    public void removeAllListeners() {
        listeners.removeAllElements();
    }

    /**
     * Forwards to onRegionChanged with the four arguments in the same order. Several other notify
     * methods also call differently named callbacks, such as notifyRemoved calling onInserted, so
     * check the target callback before changing one.
     */
    public void notifyInserted(int count, int position, int start, int offset) {
        // size() is read on every pass, so listeners appended during dispatch are also called.
        for (int i = 0; i < listeners.size(); i++) {
            ((TextDocumentListener)listeners.elementAt(i)).onRegionChanged(this, count, position, start, offset);
        }
    }

    public void notifyUpdated(int i, int i1, int i2, int i3) {
        for (int j = 0; j < listeners.size(); j++) {
            ((TextDocumentListener)listeners.elementAt(j)).onRegionAdded(this, i, i1, i2, i3);
        }
    }

    public void notifyChanged(int i, int i1, int i2, int i3) {
        for (int j = 0; j < listeners.size(); j++) {
            ((TextDocumentListener)listeners.elementAt(j)).onRegionRemoved(this, i, i1, i2, i3);
        }
    }

    public void notifyRangeAdded(int line, int i1) {
        for (int i = 0; i < listeners.size(); i++) {
            ((TextDocumentListener)listeners.elementAt(i)).onUpdated(this, line, i1);
        }
    }

    public void fireChanged() {
        for (int i = 0; i < listeners.size(); i++) {
            ((TextDocumentListener)listeners.elementAt(i)).onReset(this);
        }
    }

    public void notifyRemoved(int count, int position) {
        for (int i = 0; i < listeners.size(); i++) {
            ((TextDocumentListener)listeners.elementAt(i)).onInserted(this, count, position);
        }
    }

    public void notifyTextInserted(int position, int i, int i1, char[] insertedComment) {
        for (int j = 0; j < listeners.size(); j++) {
            ((TextDocumentListener)listeners.elementAt(j)).onTextInserted(this, position, i, i1, insertedComment);
        }
    }

    public void notifyClosed() {
        for (int i = 0; i < listeners.size(); i++) {
            ((TextDocumentListener)listeners.elementAt(i)).onClosed(this);
        }
    }

    /**
         * Not supported; always throws an <code>InternalError</code>.
         */
    public InputStream getInputStream() {
        throw new InternalError("AbstractConsoleModel.getInputStream() not yet implemented!");
    }

    public Reader getReader(TextRange range) {
        return getReader(range, false);
    }

    public Reader openReaderWithEncoding(TextRange range, String encoding) {
        // Passes encoding in the last constructor slot, the one the five-argument getReader
        // overload fills with the line.separator system property.
        return new TextBlockReader(this, range.getStartColumn(), range.getStartLine(), range.getEndColumn(), range.getEndLine(), false, encoding);
    }

    public Reader getReader(TextRange range, boolean toBeFilled) {
        // Unpacks the range as start column, start line, end column, end line, the order every
        // reader constructor here takes.
        return getReader(range.getStartColumn(), range.getStartLine(), range.getEndColumn(), range.getEndLine(), toBeFilled);
    }

    public Reader getReader(int startColumn, int startLine, int endColumn, int endLine, boolean replace) {
        return new TextBlockReader(this, startColumn, startLine, endColumn, endLine, replace, System.getProperty("line.separator"));
    }

    public Reader getReader() {
        return getReader(false);
    }

    public Reader getReader(String encoding) {
        return new RectangularSelectionReader(this, 0, 0, 0, Integer.MAX_VALUE, false, encoding);
    }

    public Reader getReader(boolean collapse) {
        return getSegmentReader(0, 0, 0, Integer.MAX_VALUE, collapse);
    }

    public Reader getSegmentReader(int startColumn, int startLine, int endColumn, int endLine, boolean segmentOnly) {
        return new RectangularSelectionReader(this, startColumn, startLine, endColumn, endLine, segmentOnly);
    }

    public Reader openReader(TextRange range) {
        // Always asks for a reader with segmentOnly false.
        return getSegmentReader(range, false);
    }

    public Reader getSegmentReader(TextRange range, boolean hasSegments) {
        return new RectangularSelectionReader(this, range.getStartColumn(), range.getStartLine(), range.getEndColumn(), range.getEndLine(), hasSegments);
    }
}
