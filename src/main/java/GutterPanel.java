import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;

/**
 * A column beside an editor's rows, as tall as the editor. It paints the image each row of its
 * tokenizer has (a breakpoint, a marker) and repaints when they change; it grows with the text.
 */
public class GutterPanel extends JComponent implements TextDocumentListener, IndexPairListener {
    private final EditorWithLineNumbers owner;
    private SyntaxTokenizer tokenizer;

    public GutterPanel(EditorWithLineNumbers owner) {
        this.owner = owner;
        owner.getEditor().getLineBuffer().addListener(this);
        // The height follows the editor's (getPreferredSize), so the column is laid out again
        // when the editor's viewport resizes it.
        owner.getEditor().addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                revalidate();
            }
        });
        setOpaque(true);
        setBackground(java.awt.Color.white);
    }

    public CodeEditor editor() {
        return owner.getEditor();
    }

    public SyntaxTokenizer selectedNode() {
        return tokenizer;
    }

    public void setTokenizer(SyntaxTokenizer tokenizer) {
        if (this.tokenizer != null) {
            this.tokenizer.removeListener((IndexPairListener) this);
        }
        this.tokenizer = tokenizer;
        if (tokenizer != null) {
            tokenizer.addListener((IndexPairListener) this);
        }
        repaint();
    }

    /**
     * The width of the column.
     */
    public int getGutterWidth() {
        return 18;
    }

    /**
     * As tall as the editor, which its viewport may stretch beyond its rows.
     */
    public Dimension getPreferredSize() {
        return new Dimension(getGutterWidth(), Math.max(editor().getPreferredSize().height, editor().getHeight()));
    }

    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    /**
     * The rows that the clip shows, as first and last.
     */
    public int[] visibleRows(Graphics g) {
        Rectangle clip = g.getClipBounds();
        int height = Math.max(1, editor().getLineHeight());
        int last = Math.min(editor().getLineBuffer().getLineCount() - 1, (clip.y + clip.height) / height);
        return new int[] {clip.y / height, last};
    }

    public void paintComponent(Graphics g) {
        Rectangle clip = g.getClipBounds();
        g.setColor(getBackground());
        g.fillRect(clip.x, clip.y, clip.width, clip.height);
        if (tokenizer == null) {
            return;
        }
        int[] rows = visibleRows(g);
        for (int row = rows[0]; row <= rows[1]; row++) {
            Image image = tokenizer.getFrame(row);
            if (image != null) {
                g.drawImage(image, 1, row * editor().getLineHeight() + (editor().getLineHeight() - image.getHeight(null)) / 2, this);
            }
        }
    }

    public void onChange(int startRow, int endRow) {
        repaint();
    }

    private void linesChanged(int startRow, int endRow) {
        if (startRow != endRow) {
            revalidate();
            repaint();
        }
    }

    public void onRegionChanged(SourceScanner s, int column, int row, int endColumn, int endRow) {
        linesChanged(row, endRow);
    }

    public void onRegionAdded(SourceScanner s, int column, int row, int endColumn, int endRow) {
        linesChanged(row, endRow);
    }

    public void onReset(SourceScanner s) {
        linesChanged(0, 1);
    }

    public void onTextInserted(SourceScanner s, int column, int row, int endColumn, char[] chars) {
    }

    public void onRegionRemoved(SourceScanner s, int column, int row, int endColumn, int endRow) {
    }

    public void onInserted(SourceScanner s, int row, int endRow) {
    }

    public void onClosed(SourceScanner s) {
    }

    public void onUpdated(SourceScanner s, int row, int endRow) {
    }
}
