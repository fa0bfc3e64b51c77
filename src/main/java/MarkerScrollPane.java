/*
 * Scroll pane whose vertical scroll bar draws a two-pixel line in its track for each keyword,
 * identifier or operator token of the table's current SourceScanner document, in the table's
 * error, info and warning colours respectively. The bar registers itself as a listener on that
 * document lazily, during painting, and repaints all or part of its track when the document
 * reports changes. getSideHeaderModel detaches the bar from the document again.
 */
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.UIManager;

/**
 * ScrollPane with additional visual markers on the vertical JScrollBar
 */
public class MarkerScrollPane extends BarScrollPane {
  public MarkerScrollPane(CodeArea codeArea, int columns, int tabSize) {
    super(codeArea, columns, tabSize);
  }

  /**
   * Passes a null code area with 20 and 30 for columns and tab size.
   */
  public MarkerScrollPane() {
    this(null, 20, 30);
  }
  /**
   * Creates the defined JScrollBar
   *
   * @return a JScrollBar
   */
  public JScrollBar createVerticalScrollBar() {
    return new MarkerScrollBar();
  }

  /**
   * The cast holds while the vertical bar is still the one createVerticalScrollBar made.
   */
  public void getSideHeaderModel() {
    if (getTable().getDocument() != null) {
      getTable().getDocument().removeListener((MarkerScrollBar) getVerticalScrollBar());
    }
  }

  private class MarkerScrollBar
    extends JScrollBar implements TextDocumentListener {

    /**
     * The document the bar is registered with, compared by reference on each paint to notice a
     * swapped document.
     */
    public SourceScanner marks = null;
    /**
     * Null means stale; updateUI and invalidate clear it and the next paint recomputes it.
     */
    public Rectangle trackBounds;
    private final MarkerScrollPane owner;

    public MarkerScrollBar() {
      super(JScrollBar.VERTICAL);
      owner = MarkerScrollPane.this;
      setFocusable(false);
      // Not focusable, so clicking the bar leaves keyboard focus where it was.
      putClientProperty("JScrollBar.isFreeStanding", new Boolean(false));
    }

    /**
     * Drawn across the track, inset 3 pixels on the left and 4 on the right, at rows y and y-1.
     */
    private void drawMark(Graphics g, int y) {
      g.drawLine(trackBounds.x + 3, y,
                 trackBounds.x + trackBounds.width - 4, y);
      g.drawLine(trackBounds.x + 3, y - 1,
                 trackBounds.x + trackBounds.width - 4, y - 1);
    }
    public void updateUI() {
      super.updateUI();
      // invalidate the previously computed track bounds
      trackBounds = null;
    }

    /**
     * Pixels of track per unit of the model maximum, e.g. a 400-pixel track over a maximum of 800
     * gives 0.5.
     */
    private float getScale()
    {
      float scale = (float)trackBounds.height /
                    (float)getModel().getMaximum();
      return scale;
    }

    public void invalidate() {
      super.invalidate();
      // invalidate the previously computed track bounds
      trackBounds = null;
    }

    private void computeTrackBounds() {

      // Under the Aqua look and feel the bounds stay null, so paintComponent draws no marks.
      if (UIManager.getLookAndFeel().getName().equals("Mac OS X Aqua")) {
        return;
      }

      trackBounds = new Rectangle();
      Insets insets = getInsets();
      trackBounds.x = insets.left;
      // The track starts below the first child and loses the height of every child: a 300-pixel
      // bar with no insets and two 16-pixel buttons gets y 16 and height 268.
      trackBounds.y = ((JComponent)getComponent(0)).getHeight() + insets.top;
      trackBounds.width = getWidth() - insets.left - insets.right;
      trackBounds.height = getHeight() - insets.top - insets.bottom;
      for (int i = 0; i < getComponentCount(); i++) {
        trackBounds.height -=
            ((JComponent)getComponent(i)).getHeight();
      }
    }

    public void paintComponent(Graphics g) {
      // compute the track bounds when the component is painted
      if (trackBounds == null) {
        computeTrackBounds();
      }
      super.paintComponent(g);

      // register the listener to the marks
      if (marks != owner.getTable().getDocument()) { // only if marks changed
        if (marks != null) {
          marks.removeListener(this);
        }
        marks = owner.getTable().getDocument();
        if (marks != null) {
          marks.addListener(this);
        }
      }

      if (trackBounds == null || marks == null) {
        return;
      }
      // The clip rectangle becomes a token index range by dividing by the scale: with scale 0.5,
      // track y 16 and a clip from 16 to 116, tokens 0 through 200 are checked, then clamped to
      // the document's tokens.
      Rectangle rectangle = g.getClipBounds();
      float scale = getScale();
      int min = (int)((float)(rectangle.y - trackBounds.y) / scale);
      int max = (int)((float)(rectangle.y - trackBounds.y +
                             rectangle.height) / scale);
      if (min < 0) {
        min = 0;
      }
      if (max < 0) {
        return;
      }
      if (max > marks.getTokenCount() - 1) {
        max = marks.getTokenCount() - 1;
      }
      // A document with no tokens leaves max at -1, so nothing is drawn.
      if (max < 0) {
        return;
      }
      if (min > max) {
        min = max;
      }
      for (int i = min; i <= max; i++) {
            // A token gets at most one mark, keyword before identifier before operator, placed at
            // the centre of the token's slice of the track.
            if (marks.isKeyword(i)) {
                int line = (int)((float)i * scale + scale / 2);
                g.setColor(owner.getTable().getErrorColor());
                drawMark(g, trackBounds.y + line);
            }
            else if (marks.isIdentifier(i)) {
                int line = (int)((float)i * scale + scale / 2);
                g.setColor(owner.getTable().getInfoColor());
                drawMark(g,trackBounds.y + line);
            }
            else if (marks.isOperator(i)) {
                int line = (int)((float)i * scale + scale / 2);
                g.setColor(owner.getTable().getWarningColor());
                drawMark(g, trackBounds.y + line);
            }
      }
    }

    public void onRegionRemoved(SourceScanner source, int index, int lineCount,
                          int beginF, int offsetF) {
      // Unless the two counts agree the whole bar is repainted; otherwise only a band starting 2
      // pixels above the position of lineCount, one scale plus 4 pixels high.
      if (lineCount != offsetF) {
        repaint(); // lineCount changed -> repaint all
      }
      else {
        if (trackBounds != null) {
          repaint(
            trackBounds.x,
            trackBounds.y + (int)((float)lineCount * getScale()) - 2,
            trackBounds.width, (int)getScale() + 4);
        }
      }
    }

    public void onTextInserted(SourceScanner source, int oldLength, int newLength,
                               int saveStartPos, char[] insertedTextArray) {
    }

    public void onRegionAdded(SourceScanner source, int index, int len,
                                 int beginG, int offsetG) {
    }
    public void onRegionChanged(SourceScanner source, int index, int len,
                                int beginG, int offsetG) {
      // Only a changed count forces a repaint; other region changes are ignored.
      if (len !=  offsetG) {
        repaint(); // count changed -> repaint all
      }
    }
    public void onUpdated(SourceScanner source, int beginIndex, int endIndex) {
    }

    public void onInserted(SourceScanner source, int beginIndex, int endIndex) {
            // Repaints a strip starting 2 pixels above beginIndex's position, endIndex times the
            // scale plus 4 pixels high.
            if(trackBounds != null) {
                repaint(
                  trackBounds.x,
                  trackBounds.y + (int)((float)beginIndex * getScale()) - 2,
                  trackBounds.width, (int)((float) endIndex * getScale()) + 4);
            }
    }

    public void onClosed(SourceScanner source) {
    }

    public void onReset(SourceScanner source) {
    }
  }
}
