/*
 * Paints one line number for each visible row of the owning editor, right-aligned in the editor's
 * font name and size. The strip's width follows the digit count of the editor's last line number.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * The line numbers beside an editor's rows, right-aligned in the editor's font.
 */
public class LineNumberGutter extends GutterPanel {
    private Color color = Color.gray;

    public LineNumberGutter(EditorWithLineNumbers owner) {
        super(owner);
    }

    public void setColor(Color color) {
        this.color = color;
        repaint();
    }

    private FontMetrics metrics() {
        return getFontMetrics(FontSupport.createFont(editor().getFontName(), Font.PLAIN, editor().getFontSize()));
    }

    public int getGutterWidth() {
        // The line count is the widest number, so 1000 lines give the width of "1000" plus 8
        // pixels; paintComponent keeps 4 of those pixels free at the right edge.
        return metrics().stringWidth(String.valueOf(editor().getLineBuffer().getLineCount())) + 8;
    }

    public void paintComponent(Graphics g) {
        Rectangle clip = g.getClipBounds();
        g.setColor(getBackground());
        g.fillRect(clip.x, clip.y, clip.width, clip.height);
        FontMetrics fm = metrics();
        g.setFont(fm.getFont());
        g.setColor(color);
        int[] rows = visibleRows(g);
        for (int row = rows[0]; row <= rows[1]; row++) {
            String number = String.valueOf(row + 1);
            // Row r is 0-based and shows r + 1. Its baseline sits at the bottom of the row, r + 1
            // line heights down, raised by the maximum descent so that descenders stay inside the
            // row.
            g.drawString(number, getWidth() - 4 - fm.stringWidth(number), (row + 1) * editor().getLineHeight() - fm.getMaxDescent());
        }
    }
}
