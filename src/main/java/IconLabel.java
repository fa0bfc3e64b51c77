/*
 * Paints an icon followed by one line of text, shortening the text with "..." when it does not fit
 * and optionally filling the background. Font metrics and layout values are cached and recomputed
 * by updateMetrics only when setFont or setContent has marked them dirty. paintComponent and the
 * size getters call updateMetrics first, so they always read current values. paintComponent then
 * picks the text to show, shifts the graphics horizontally for alignment, fills the background,
 * centres the row vertically and draws the icon and text.
 */
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class IconLabel extends JComponent {

  // Private empty icon
  private static final Icon BLANK_ICON =
    new Icon() {
      public int getIconHeight() {
        return 0;
      }
      public int getIconWidth() {
        return 0;
      }
      public void paintIcon(Component c, Graphics g, int x, int t) {
      }
    };

  /**
   * Set when the font changes, so that updateMetrics fetches new FontMetrics; layoutDirty is set
   * by setContent and only forces the sizes to be recomputed. updateMetrics clears both together.
   */
  private boolean metricsDirty;
  private boolean layoutDirty;

  private FontMetrics fontMetrics;
  private int lineHeight;
  private int descent;
  /**
   * The larger of lineHeight and (icon height + 1); it is the height reported by all three size
   * getters, before insets.
   */
  private int rowHeight;
  private int iconYOffset;
  private int textYOffset;
  private int gap;
  /**
   * Icon width plus, only when text is non-null, gap + text width + extraWidth.
   */
  private int contentWidth;
  private int iconWidth;
  private int extraWidth;

  private String text;
  private Icon icon;
  private boolean paintBackground;
  // Whether the background also covers the icon area
  private boolean extendBackground;

  // Text alignment

  private int alignment = 2;

  // Preferred size

  private Dimension preferredSize;

  /**
   * metricsDirty starts true so that the first updateMetrics call fetches font metrics before any
   * text is measured.
   */
  public IconLabel() {
    gap = 5;
    icon = BLANK_ICON;
    metricsDirty = true;
    // Goes through the overridden setFont, so the font of a new NonFocusableLabel is adopted and
    // metricsDirty is set again.
    setFont(new NonFocusableLabel().getFont());
  }

  public void setFont(Font f) {
    super.setFont(f);
    metricsDirty = true;
  }

  /**
   * With 2 (the default) truncation keeps the start of the text. With 1 text that fits is pushed
   * to the right edge. Any other value draws fitting text at the left and, when truncating, keeps
   * the end of the text.
   */
  public void setAlignment(int a) {
    alignment = a;
  }

  public void setPaintBackground(boolean p) {
    paintBackground = p;
  }

  public void setExtendBackground(boolean p) {
    extendBackground = p;
  }

  /**
   * Example: maxAscent 12, maxDescent 4, leading 1 give lineHeight 17. A 16-pixel icon gives
   * rowHeight 17 and iconYOffset (17-16)/2 = 0. A 20-pixel icon gives rowHeight 21 and textYOffset
   * (20-17)/2 = 1.
   */
  private void updateMetrics() {
    if ( ! layoutDirty && ! metricsDirty) {
      return; // Metrics are up-to-date
    }
    // Update current font metrics
    if (metricsDirty) {
      // Only a font change refetches metrics; a content change alone reuses the cached fontMetrics
      // and lineHeight.
      fontMetrics = getFontMetrics(getFont());
      lineHeight =  fontMetrics.getMaxAscent() +
                    fontMetrics.getMaxDescent() +
                    fontMetrics.getLeading();
      descent = fontMetrics.getMaxDescent();
    }

    layoutDirty = false;
    metricsDirty = false;

    // Compute vertical layout

    int iconHeight = icon.getIconHeight();
    if (iconHeight > lineHeight) {
      rowHeight = iconHeight + 1;
      iconYOffset = 0;
      textYOffset = (iconHeight - lineHeight) / 2;
    } else {
      rowHeight = lineHeight;
      iconYOffset = (lineHeight - iconHeight) / 2;
      textYOffset = 0;
    }

    // Compute horizontal layout

    iconWidth = icon.getIconWidth();
    contentWidth = icon.getIconWidth();
    // Null text adds neither its width nor the gap.
    if (text != null) {
      contentWidth += gap +
                        fontMetrics.stringWidth(text) +
                           extraWidth;
    }
  }

  // Sets icon and text; the layout is recomputed on next use

  public void setContent(Icon i, String t) {
    // Only marks the layout stale; nothing here requests a repaint or revalidation.
    layoutDirty = true;
    text = t;
    icon = i != null ? i : BLANK_ICON;
    // A missing icon gets gap 0, so the text starts right at the left inset.
    if (icon == BLANK_ICON) {
      gap = 0;
    } else {
      gap = 5;
    }
  }

  public void paintComponent(Graphics g) {
    TextAntialiasing.applyNonMacHint(g);

    updateMetrics();

    final Insets insets = getInsets();
    // Shorten the text with an ellipsis when it doesn't fit
    String t = text;
    int viewWidth = getWidth() - insets.left - insets.right;
    // Example of the start-keeping loop: viewWidth 60, "..." 9 wide, icon 16, gap 5 give a base of
    // 30. With 7-pixel characters, four of them reach 58 and the fifth makes 65 > 60, so i = 4 and
    // four characters plus "..." are shown.
    if (viewWidth < contentWidth && t != null) {
      final String ell = "...";
      int ellWidth = fontMetrics.stringWidth(ell) + iconWidth + gap + extraWidth;
      if (alignment == 2) {
        // Keep the start of the text
        int i = 0;
        for ( ; i < t.length(); i++) {
          ellWidth += fontMetrics.charWidth(t.charAt(i));
          if (ellWidth > viewWidth) {
            break;
          }
        }
        t = t.substring(0, i) + ell;
      } else {
        // Keep the end of the text
        int i = t.length() - 1;
        // Walks backward; i stops at the first character that overflowed, so substring(i + 1)
        // keeps only the characters that fit. The result is measured again and the graphics
        // shifted so that it ends at the right edge.
        for ( ; i >= 0; i--) {
          ellWidth += fontMetrics.charWidth(t.charAt(i));
          if (ellWidth > viewWidth) {
            break;
          }
        }
        t = ell + t.substring(i + 1, t.length());
        int reverseEllWidth = fontMetrics.stringWidth(t)  + iconWidth + gap + extraWidth;
        if (viewWidth > reverseEllWidth) {
          g.translate(viewWidth - reverseEllWidth, 0);
        }
      }
    } else if (alignment == 1 &&
                 viewWidth > contentWidth) {
      // Example: viewWidth 200 and contentWidth 150 shift everything 50 pixels right.
      g.translate(viewWidth - contentWidth, 0);
    }
    Rectangle clipBounds = g.getClipBounds();
    // computeIntersection narrows clipBounds in place to the area inside the insets.
    SwingUtilities.computeIntersection(insets.left,
                                       insets.top,
                                       getWidth() - insets.left - insets.right,
                                       getHeight() - insets.top - insets.bottom,
                                       clipBounds);
    if (paintBackground) {
      g.setColor(getBackground());
      if (clipBounds != null) {
        // Without extendBackground the fill starts at the text column, leaving the icon and gap
        // area unpainted.
        if ( ! extendBackground && clipBounds.x < iconWidth + gap + insets.left) {
          int dx = (iconWidth + gap + insets.left - clipBounds.x);
          clipBounds.x += dx;
          clipBounds.width -= dx;
        }
        g.fillRect(clipBounds.x,
                   clipBounds.y,
                   clipBounds.width,
                   clipBounds.height);
      }
    } else if (extendBackground && clipBounds != null) {
      // Fills only the strip from the clip's left edge up to where the text begins.
      g.setColor(getBackground());
      g.fillRect(clipBounds.x,
                 clipBounds.y,
                 iconWidth + gap + insets.left - clipBounds.x,
                 clipBounds.height);
    }
    // Center the component vertically
    int translationY = 0;
    if (rowHeight < getHeight()) {
      // Example: height 25 and rowHeight 17 give (25-17+1)/2 = 4 pixels of top offset.
      translationY = (getHeight() - rowHeight + 1) / 2;
    }

    g.setColor(getForeground());
    g.setFont(getFont());
    icon.paintIcon(this,
                   g,
                   insets.left, // x
                   translationY + insets.top + iconYOffset); // y
    if (t != null) {
      // The baseline is lineHeight - descent, which is maxAscent + leading below the row top.
      g.drawString(t,
                   iconWidth + gap +
                     insets.left,
                   translationY + textYOffset +
                    lineHeight - descent +
                     insets.top);
    }
  }

  // Size methods

  public Dimension getPreferredSize() {
    // An explicit preferred size overrides the computed one; the minimum and maximum sizes are
    // always the computed natural size.
    if (preferredSize != null) {
      return preferredSize;
    }
    updateMetrics();
    Insets insets = getInsets();
    return new Dimension(
      contentWidth + insets.left + insets.right,
      rowHeight + insets.top + insets.bottom);
  }

  public void setPreferredSize(Dimension p) {
    preferredSize = p;
  }

  public Dimension getMinimumSize() {
    updateMetrics();
    Insets insets = getInsets();
    return new Dimension(
      contentWidth + insets.left + insets.right,
      rowHeight + insets.top + insets.bottom);
  }

  public Dimension getMaximumSize() {
    updateMetrics();
    Insets insets = getInsets();
    return new Dimension(
      contentWidth + insets.left + insets.right,
      rowHeight + insets.top + insets.bottom);
  }

  public int getGap() {
    return gap;
  }

  public Icon getIcon() {
    return icon;
  }

  public String getText() {
    // Returns null when no text is set, otherwise a new String holding the same characters.
    return text == null ? null : new String(text);
  }

}
