/*
 * Declares the callbacks a receiver implements to be told of changes: batches, removals and
 * additions by path or list, and element-level events that carry a string, a long, an offset and a
 * length, some also with an element, a list or two order arrays.
 */
import java.util.List;
import java.util.Vector;

/** Receives change notifications. */
public interface ChangeSink {
    void handleBatch(Vector v);

    void handleRemoved(String n);

    void handleAddedList(String path, List v);

    void handleAdded(String path);

    void handleRemovedList(String path, List v);

    void handleModified(String i, long ird, int off, int len);

    void handleReordered(String i, long ird, int off, int len, int[] newOrder, int[] oldOrder, List l);

    void handleNodeAdded(String n, long ird, int off, int len, ProgramElement p, List l);

    void handleNodeListAdded(String i, long ird, int off, int len, List l);

    void handleRefresh(List l);

    void handleCreated(String i, long ird, int off, int len);

    void handleObject(ProgramElement p);

    void handleObjectAdded(String i, long ird, int off, int len, ProgramElement p);

    void handleDeleted(String i, long ird, int off, int len);

    void handleBulk(String i, long ird, List os);
}
