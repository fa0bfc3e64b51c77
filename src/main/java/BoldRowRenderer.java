import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class BoldRowRenderer implements TableCellRenderer {
    private TableCellRenderer delegate;
    private final ColumnStyler owner;

    public BoldRowRenderer(ColumnStyler owner, TableCellRenderer delegate) {
        this.owner = owner;
        this.delegate = delegate;
    }

    /**
     * Cells in the row equal to owner.boldRow are bold. All other cells are reset to plain,
     * since the delegate may hand back the same component for every cell.
     */
    public Component getTableCellRendererComponent(JTable t, Object val, boolean selected, boolean hasFocus, int row, int col) {
        Component badApple = delegate.getTableCellRendererComponent(t, val, selected, hasFocus, row, col);
        if (row == owner.boldRow)
            badApple.setFont(badApple.getFont().deriveFont(Font.BOLD));
        else
            badApple.setFont(badApple.getFont().deriveFont(Font.PLAIN));
        return badApple;
    }
}
