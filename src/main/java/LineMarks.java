import java.awt.Image;
import java.io.File;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.ImageIcon;

/**
 * The marks on the rows of the open files: the markers (bookmarks) and breakpoints of the gutter,
 * and the checker's errors, warnings, infos and overriding marks, on a whole row or on the columns
 * startColumn to endColumn of a row. Marks follow the rows when lines are inserted or removed; a
 * mark on a removed row goes with it. Visitors hear each change as the file and its first and last
 * changed row.
 */
public class LineMarks {
    public static final int MARKER = 0, BREAKPOINT = 1, ERROR = 2, WARNING = 3, INFO = 4, OVERRIDDEN = 5, OVERRIDING = 6;

    private final HashMap files = new HashMap();
    private final Vector visitors = new Vector();
    private final Image markerImage, breakpointImage;

    public LineMarks(ComponentStyle icons) {
        markerImage = ((ImageIcon) icons.getIcon("editor-bookmark")).getImage();
        breakpointImage = ((ImageIcon) icons.getIcon("editor-breakpoint")).getImage();
    }

    /**
     * The file's marks, each {kind, row, startColumn, endColumn}; the columns are -1 for a row mark.
     */
    public Vector marksOf(File file) {
        Vector marks = (Vector) files.get(file);
        if (marks == null) {
            marks = new Vector();
            files.put(file, marks);
        }
        return marks;
    }

    public void add(File file, int kind, int row, int startColumn, int endColumn) {
        marksOf(file).addElement(new int[] {kind, row, startColumn, endColumn});
        fire(file, row, row);
    }

    /**
     * The index of the first row mark of the kind on the row, or -1.
     */
    public int indexOf(File file, int kind, int row) {
        Vector marks = marksOf(file);
        for (int i = 0; i < marks.size(); i++) {
            int[] m = (int[]) marks.elementAt(i);
            if (m[0] == kind && m[1] == row && m[2] == -1) {
                return i;
            }
        }
        return -1;
    }

    private boolean has(File file, int kind, int column, int row) {
        Vector marks = marksOf(file);
        for (int i = 0; i < marks.size(); i++) {
            int[] m = (int[]) marks.elementAt(i);
            if (m[0] == kind && m[1] == row && m[2] <= column && column <= m[3]) {
                return true;
            }
        }
        return false;
    }

    private void remove(File file, int kind, int row) {
        int i = indexOf(file, kind, row);
        if (i != -1) {
            marksOf(file).removeElementAt(i);
            fire(file, row, row);
        }
    }

    /**
     * The rows of the file's row marks of the kind, in ascending order.
     */
    public int[] rows(File file, int kind) {
        Vector marks = marksOf(file);
        Vector rows = new Vector();
        for (int i = 0; i < marks.size(); i++) {
            int[] m = (int[]) marks.elementAt(i);
            if (m[0] == kind && m[2] == -1) {
                int j = 0;
                while (j < rows.size() && ((Integer) rows.elementAt(j)).intValue() < m[1]) {
                    j++;
                }
                rows.insertElementAt(new Integer(m[1]), j);
            }
        }
        int[] result = new int[rows.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Integer) rows.elementAt(i)).intValue();
        }
        return result;
    }

    public void removeAll(File file, int kind) {
        int[] rows = rows(file, kind);
        for (int i = 0; i < rows.length; i++) {
            remove(file, kind, rows[i]);
        }
    }

    public boolean hasMarker(File file, int row) {
        return indexOf(file, MARKER, row) != -1;
    }

    public void addMarker(File file, int row) {
        add(file, MARKER, row, -1, -1);
    }

    public void removeMarker(File file, int row) {
        remove(file, MARKER, row);
    }

    public boolean hasBreakpoint(File file, int row) {
        return indexOf(file, BREAKPOINT, row) != -1;
    }

    public void removeBreakpoint(File file, int row) {
        remove(file, BREAKPOINT, row);
    }

    public void toggleBreakpoint(File file, int row) {
        if (hasBreakpoint(file, row)) {
            removeBreakpoint(file, row);
        } else {
            add(file, BREAKPOINT, row, -1, -1);
        }
    }

    // The row queries of the editor's scroll bar and icons, and the column queries of its
    // underlining.
    public boolean hasStyleFor(File file, int row) {
        return indexOf(file, ERROR, row) != -1;
    }

    public boolean isBoldAt(File file, int row) {
        return indexOf(file, WARNING, row) != -1;
    }

    public boolean hasHighlightAt(File file, int row) {
        return indexOf(file, INFO, row) != -1;
    }

    public boolean hasBorderAt(File file, int row) {
        return indexOf(file, OVERRIDDEN, row) != -1;
    }

    public boolean isSpecialAt(File file, int row) {
        return indexOf(file, OVERRIDING, row) != -1;
    }

    public boolean hasStyleIn(File file, int column, int row) {
        return has(file, ERROR, column, row);
    }

    public boolean hasTextIn(File file, int column, int row) {
        return has(file, WARNING, column, row);
    }

    public boolean hasStyleAtOffset(File file, int column, int row) {
        return has(file, INFO, column, row);
    }

    /**
     * The index of the mark nearest to the row, or -1 when the file has none.
     */
    public int styleIndexNear(File file, int row) {
        Vector marks = marksOf(file);
        int best = -1;
        for (int i = 0; i < marks.size(); i++) {
            int distance = Math.abs(((int[]) marks.elementAt(i))[1] - row);
            if (best == -1 || distance < Math.abs(((int[]) marks.elementAt(best))[1] - row)) {
                best = i;
            }
        }
        return best;
    }

    /**
     * The index of the first mark on the row, or -1.
     */
    public int styleIndexOf(File file, int row) {
        Vector marks = marksOf(file);
        for (int i = 0; i < marks.size(); i++) {
            if (((int[]) marks.elementAt(i))[1] == row) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the mark at the index to the row.
     */
    public void adjustStyle(File file, int row, int index) {
        int[] m = (int[]) marksOf(file).elementAt(index);
        int old = m[1];
        m[1] = row;
        fire(file, Math.min(old, row), Math.max(old, row));
    }

    public void removeStyleAt(File file, int row, int index) {
        marksOf(file).removeElementAt(index);
        fire(file, row, row);
    }

    /**
     * The gutter image of the row: a breakpoint before a marker; null for none.
     */
    public Image getFrame(File file, int row) {
        if (hasBreakpoint(file, row)) {
            return breakpointImage;
        }
        return hasMarker(file, row) ? markerImage : null;
    }

    /**
     * Lines were inserted after startRow, up to endRow: the marks below startRow move down.
     */
    public void notifyUpdated(File file, int startRow, int startColumn, int endRow, int endColumn) {
        Vector marks = marksOf(file);
        for (int i = 0; i < marks.size(); i++) {
            int[] m = (int[]) marks.elementAt(i);
            if (m[1] > startRow) {
                m[1] += endRow - startRow;
            }
        }
        fire(file, startRow, Integer.MAX_VALUE);
    }

    /**
     * The text from startRow to endRow was removed, and the rest of endRow joined startRow: the
     * marks of the rows between go, the marks from endRow on move up (a row mark that lands on
     * one of its kind goes).
     */
    public void notifyInserted(File file, int startRow, int startColumn, int endRow, int endColumn) {
        Vector marks = marksOf(file);
        for (int i = marks.size() - 1; i >= 0; i--) {
            int[] m = (int[]) marks.elementAt(i);
            if (m[1] > startRow && (m[1] < endRow || (m[1] == endRow && m[2] == -1 && indexOf(file, m[0], startRow) != -1))) {
                marks.removeElementAt(i);
            } else if (m[1] >= endRow) {
                m[1] -= endRow - startRow;
            }
        }
        fire(file, startRow, Integer.MAX_VALUE);
    }

    public void addVisitor(ColumnVisitor visitor) {
        visitors.addElement(visitor);
    }

    public void removeVisitor(ColumnVisitor visitor) {
        visitors.removeElement(visitor);
    }

    private void fire(File file, int startRow, int endRow) {
        for (int i = 0; i < visitors.size(); i++) {
            ((ColumnVisitor) visitors.elementAt(i)).visit(file, startRow, endRow);
        }
    }
}
