/*
 * Swing component that draws a SourceScanner's rows as a grid of equal-width cells with a caret, a
 * drag selection, match highlights, underline marks and row icons, and repaints itself as the
 * document reports changes through the TextDocumentListener callbacks. Positions are kept as
 * character index and row, and become cell columns by expanding each tab to the next multiple of
 * tabSize. paintComponent turns the clip into a column and row window; paintRow fills per-style
 * glyph buffers and per-column arrays, then draws backgrounds, ruler, text, separator line and
 * underlines in that order. Width tracking, parent notification and match refresh are deferred
 * through DeferredTask instances.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class CodeArea extends JComponent implements
    TextDocumentListener, Scrollable
{
    /**
     * Static access to the per-style colors and fonts, indexed by document.findIndex results;
     * CharIterator reads it to report each character's style. The live array is returned, not a
     * copy.
     */
    public final static ColorStyle[] getCellStyles(final CodeArea codearea)
    {
        return codearea.cellStyles;
    }

    public CodeArea(SourceScanner document)
    {
        this(document, 14);
    }

    public CodeArea(SourceScanner document, int fontSize)
    {
        this.document = document;
        this.fontName = "Monospaced";
        this.fontSize = fontSize;

        // Owner used when copying into the system selection clipboard; losing that ownership needs
        // no handling.
        clipboardOwner = new ClipboardOwner()
        {
            public void lostOwnership(Clipboard clipboard, Transferable transferable)
            {}
        };

        tabSize = 4;

        // Deferred match refresh, scheduled after caret moves, edits and highlighter changes.
        highlightUpdater = new DeferredTask()
        {
            public void doWork()
            {
                refreshHighlightOf(CodeArea.this);
            }
        };

        // Needs tabSize, set just above, to expand tabs while measuring.
        computeMaxLineWidth();

        clipboard = getToolkit().getSystemClipboard();
        caret = new CaretPainter();
        // One style per entry of document.getRowCount(); findIndex results index this array. It
        // must be filled before resetLineArrays and updateFontMetrics, which take their lengths
        // from it.
        cellStyles = new ColorStyle[document.getRowCount()];

        for (int i = 0; i < cellStyles.length; i++)
        {
            cellStyles[i] = new ColorStyle(Color.black, null, 0);
        }

        resetLineArrays();
        // Length-one buffers; ensureCapacity regrows them to the visible column count before
        // paintRow writes them.
        charColors = new Color[1];
        errorMarked = new boolean[1];
        backgrounds = new Color[1];

        updateFontMetrics();

        document.addListener(this);

        // A non-null background is required: paint code calls getBackground().getRGB() and
        // compares background colors with equals.
        if (getBackground() == null)
        {
            setBackground(Color.white);
        }

        selectionColor = Color.lightGray;
        lineHighlightColor = Color.lightGray;
        rulerColor = Color.lightGray;
        errorLineColor = new Color(255, 192, 192);
        currentRowColor = new Color(255, 255, 200);
        rulerColumn = 100;

        setDoubleBuffered(false);
        setAutoscrolls(true);

        new SelectionMouseHandler(this);

        caretListeners = new Vector();
        selectionListeners = new Vector();

        // Deferred notification of a ScrollableGridView parent after the preferred size may have
        // changed.
        parentNotifier = new DeferredTask()
        {
            public void doWork()
            {
                revalidateParentOf(CodeArea.this);
            }
        };

        // Deferred full scan of row widths; edit callbacks skip their own width bookkeeping while
        // it is pending.
        widthUpdater = new DeferredTask()
        {
            public void doWork()
            {
                computeMaxLineWidth();
            }
        };

        // Mode 1 highlights the match start only.
        highlightMode = 1;
        highlightColor = Color.lightGray;
        secondaryHighlightColor = Color.red.brighter().brighter();
        matchRange = new TextSelection();
        highlighter = new DelimiterMatcher(new char[] { }, new char[] { }, new int[] { });

        // Maps an underline Color to its hatch image, filled lazily by getHatchImage.
        imageCache = new Hashtable();

        dotStroke = new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 1.0f, new float[] { 0.0f, 2.0f }, 0.0f);
        dashStroke = new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 1.0f, new float[] { 0.0f, 4.0f }, 0.0f);
    }

    /**
     * Tells Swing's repaint machinery whether children overlap; the value follows
     * optimizedDrawing, which the add and remove overrides set to whether the component has no
     * child components.
     */
    public boolean isOptimizedDrawingEnabled()
    {
        return optimizedDrawing;
    }

    private void updateOptimizedDrawing()
    {
        optimizedDrawing = getComponentCount() == 0;
    }

    public Component add(Component component)
    {
        Component result = super.add(component);
        updateOptimizedDrawing();
        return result;
    }

    public void remove(Component component)
    {
        super.remove(component);
        updateOptimizedDrawing();
    }

    /**
     * Scans every row and records the widest one in cell columns, a tab filling up to the next
     * multiple of tabSize. Example with tabSize 4, row a TAB b: a gives 1, the tab adds 4 - 1 % 4
     * = 3 to reach 4, b gives 5. On equal widths the earlier row stays widest. Cost grows with the
     * whole document's length, and edits defer it through widthUpdater.
     */
    public void computeMaxLineWidth()
    {
        SourceScanner document = this.document;
        int rowCount = document.getTokenCount();
        int width;
        int charIndex;
        int maxLineWidth;
        int widestRow;

        widestRow = 0;
        maxLineWidth = 0;

        for (int row = 0; row < rowCount; row++)
        {
            charIndex = document.getTokenStart(row);

            width = 0;

            for (int i = 0; i < charIndex; i++)
            {
                width += (document.charAt(i, row) == '\t') ? (tabSize - width % tabSize) : 1;
            }

            if (width > maxLineWidth)
            {
                widestRow = row;
                maxLineWidth = width;
            }
        }

        this.widestRow = widestRow;
        this.maxLineWidth = maxLineWidth;
    }

    /**
     * Same tab-expanded width as computeMaxLineWidth, for one row only; edit callbacks use it to
     * update the widest-row figures.
     */
    private int getLineWidth(int row)
    {
        SourceScanner document = this.document;
        int width;
        int charIndex;

        charIndex = document.getTokenStart(row);
        width = 0;

        for (int i = 0; i < charIndex; i++)
        {
            width += (document.charAt(i, row) == '\t') ? (tabSize - width % tabSize) : 1;
        }

        return width;
    }

    public int getMaxLineWidth()
    {
        return maxLineWidth;
    }

    /**
     * Only a ScrollableGridView parent is told; any other parent hears nothing from this method.
     */
    private void revalidateParent()
    {
        if (getParent() instanceof ScrollableGridView)
        {
            ((ScrollableGridView) getParent()).fireStateChanged();
        }
    }

    /**
     * Static entry used by the parentNotifier task.
     */
    static public void revalidateParentOf(CodeArea editor)
    {
        editor.revalidateParent();
    }

    /**
     * Sizes every per-style array to cellStyles and empties chars, so the next ensureCapacity
     * reallocates the glyph buffers for the current style count. Call after cellStyles changes
     * length.
     */
    public void resetLineArrays()
    {
        fonts = new Font[cellStyles.length];
        styleUsed = new boolean[cellStyles.length];
        firstColumns = new int[cellStyles.length];
        lastColumns = new int[cellStyles.length];
        chars = new char[0][0];
    }

    /**
     * All cells share one size, taken from the plain font: height is max ascent plus max descent
     * plus leading, width is the width of M. A style whose bit 1 << style is set in
     * fixedWidthStyleMask is drawn plain instead; for Font.BOLD (1) the bit tested is 2. fonts[i]
     * matches cellStyles[i].
     */
    public void updateFontMetrics()
    {
        FontMetrics metrics = getFontMetrics(FontSupport.createFont(fontName, Font.PLAIN, fontSize));
        lineHeight = metrics.getMaxAscent() + metrics.getMaxDescent() + metrics.getLeading();
        charWidth = metrics.charWidth('M');
        ascent = metrics.getMaxAscent();
        descent = metrics.getMaxDescent();
        int fixedMask = FontSupport.fixedWidthStyleMask(fontName);

        for (int i = 0; i < fonts.length; i++)
        {
            int style = cellStyles[i].getStyle();

            if ((fixedMask & (1 << style)) != 0)
            {
                style = Font.PLAIN;
            }

            fonts[i] = FontSupport.createFont(fontName, style, fontSize);
        }
    }

    /**
     * Grows the paint buffers for a window of capacity columns. charColors and errorMarked get one
     * extra slot because paintRow clears the slot after the last column and paintCharRuns reads it
     * to end runs; backgrounds needs exactly capacity. A reallocated buffer starts empty; paintRow
     * clears the used part on every call, so contents need not survive.
     */
    public void ensureCapacity(int capacity)
    {
        if (chars.length < cellStyles.length || chars[0].length < capacity)
        {
            chars = new char[cellStyles.length][capacity];
        }

        if (charColors.length <= capacity)
        {
            charColors = new Color[capacity + 1];
        }

        if (errorMarked.length <= capacity)
        {
            errorMarked = new boolean[capacity + 1];
        }

        if (backgrounds.length <= capacity)
        {
            backgrounds = new Color[capacity];
        }
    }

    /**
     * Listeners are called in registration order; extend carries moveCaret's fireEvent flag.
     */
    public void fireCaretMoved(int oldCharIndex, int oldRow, boolean extend)
    {
        for (int i = 0; i < caretListeners.size(); i++)
        {
            ((CellChangeListener) caretListeners.elementAt(i)).onCellChanged(this, oldCharIndex, oldRow, extend);
        }
    }

    public void fireSelectionChanged()
    {
        for (int i = 0; i < selectionListeners.size(); i++)
        {
            ((EntryListener) selectionListeners.elementAt(i)).onEntry(this);
        }
    }

    /**
     * Passes the current selecting flag, so listeners see whether a selection is now shown.
     */
    public void fireSelectionStateChanged()
    {
        for (int i = 0; i < selectionListeners.size(); i++)
        {
            ((EntryListener) selectionListeners.elementAt(i)).onEntryChanged(this, selecting);
        }
    }

    /**
     * Skipped while not showing; otherwise asks for an immediate repaint of the whole bounds.
     */
    public void repaint()
    {
        if (isShowing())
        {
            repaint(0, 0, 0, getWidth(), getHeight());
        }
    }

    public void paintComponent(Graphics graphics)
    {
        TextAntialiasing.applyDefaultHint(graphics);

        Rectangle clipRect = graphics.getClipBounds();

        if (clipRect == null)
        {
            return;
        }

        // Clip to cell window, e.g. charWidth 8, lineHeight 16 and clip x 20, width 40, y 30,
        // height 50: columns 2 to 59 / 8 = 7 and rows 1 to 79 / 16 = 4.
        int startColumn = clipRect.x / charWidth;
        int endColumn = (clipRect.x + clipRect.width - 1) / charWidth;
        int startRow = clipRect.y / lineHeight;

        if (startRow < 0)
        {
            startRow = 0;
        }

        int endRow = (clipRect.y + clipRect.height - 1) / lineHeight;
        boolean clearDone = true;

        // When the clip reaches past the last row, rows are clamped and clearDone turns false, so
        // the area under the text is filled with the background below; isOpaque promises the clip
        // is fully painted.
        if (endRow >= document.getTokenCount())
        {
            clearDone = false;
            endRow = document.getTokenCount() - 1;
        }

        if (startRow <= endRow)
        {
            paintRows(graphics, startColumn, endColumn, startRow, endRow);

            // The caret is drawn only while caretBlinking is on and at least one row intersects
            // the clip.
            if (caretBlinking)
            {
                paintCaret(graphics);
            }
        }
        else
        {
            clearDone = false;
        }

        if (!clearDone)
        {
            graphics.setColor(getBackground());
            // Fills from the top of the first row past endRow to the clip bottom, then continues
            // the ruler through that area.
            graphics.fillRect(clipRect.x, (endRow + 1) * lineHeight, clipRect.width, clipRect.y + clipRect.height - ((endRow + 1) * lineHeight));
            paintRulerLine(graphics, startColumn, endColumn, (endRow + 1) * lineHeight, clipRect.y + clipRect.height);
        }
    }

    public void paintRows(Graphics graphics, int startColumn, int endColumn, int startRow, int endRow)
    {
        for (int row = startRow; row <= endRow; row++)
        {
            paintRow(graphics, startColumn, endColumn, row);

            // Icons go after the row's text and backgrounds so they are drawn on top of them.
            paintRowIcons(graphics, row);
        }
    }

    /**
     * Icons sit right after the row's last character, at x = (visual column of that character + 1)
     * * charWidth: the overridden icon when isNumber holds and an icon is set, the overriding one
     * after it when isLiteral also holds, or the overriding icon alone at that x. Edges count as
     * hits. Example: last character at visual column 9 and charWidth 8 put the first icon at x 80.
     * Must follow the same layout as paintRowIcons.
     */
    public IconHit hitTestIcon(int x, int y)
    {
        int row = getRowAt(x, y);

        if (row < 0 || row >= document.getTokenCount())
        {
            return IconHit.NONE;
        }

        int charIndex = document.getTokenStart(row);

        // Empty rows carry no icons.
        if (charIndex <= 0)
        {
            return IconHit.NONE;
        }

        if (document.isNumber(row) && overriddenIcon != null)
        {
            int iconX = (getVisualColumn(charIndex - 1, row) + 1) * charWidth;
            int iconY = row * lineHeight;
            int iconWidth = overriddenIcon.getIconWidth();
            int iconHeight = overriddenIcon.getIconHeight();

            if (x >= iconX && x <= iconX + iconWidth && y >= iconY && y <= iconY + iconHeight)
            {
                return IconHit.OVERRIDDEN_ICON;
            }
            else if (document.isLiteral(row) && overridingIcon != null)
            {
                iconX += overriddenIcon.getIconWidth();
                iconWidth = overridingIcon.getIconWidth();
                iconHeight = overridingIcon.getIconHeight();

                if (x >= iconX && x <= iconX + iconWidth && y >= iconY && y <= iconY + iconHeight)
                {
                    return IconHit.OVERRIDING_ICON;
                }
            }
        }
        else if (document.isLiteral(row) && overridingIcon != null)
        {
            int iconX = (getVisualColumn(charIndex - 1, row) + 1) * charWidth;
            int iconY = row * lineHeight;
            int iconWidth = overridingIcon.getIconWidth();
            int iconHeight = overridingIcon.getIconHeight();

            if (x >= iconX && x <= iconX + iconWidth && y >= iconY && y <= iconY + iconHeight)
            {
                return IconHit.OVERRIDING_ICON;
            }
        }

        return IconHit.NONE;
    }

    /**
     * Paints the icons in the layout hitTestIcon tests; rows past the end and empty rows get none.
     */
    private void paintRowIcons(Graphics graphics, int row)
    {
        if (row < document.getTokenCount())
        {
            int charIndex = document.getTokenStart(row);

            if (charIndex > 0)
            {
                if (document.isNumber(row) && overriddenIcon != null)
                {
                    overriddenIcon.paintIcon(this, graphics, (getVisualColumn(charIndex - 1, row) + 1) * charWidth, row * lineHeight);

                    if (document.isLiteral(row) && overridingIcon != null)
                    {
                        overridingIcon.paintIcon(this, graphics, (getVisualColumn(charIndex - 1, row) + 1) * charWidth + overriddenIcon.getIconWidth(), row * lineHeight);
                    }
                }
                else if (document.isLiteral(row) && overridingIcon != null)
                {
                    overridingIcon.paintIcon(this, graphics, (getVisualColumn(charIndex - 1, row) + 1) * charWidth, row * lineHeight);
                }
            }
        }
    }

    /**
     * Draws one row for columns startColumn to endColumn. Glyphs are sorted into one buffer per
     * style, each cleared to spaces, so one drawChars per used style covers that style's span from
     * its first to last column and draws blanks where other styles' characters sit. charColors,
     * errorMarked and backgrounds are indexed by column - startColumn.
     */
    public void paintRow(Graphics graphics, int startColumn, int endColumn, int row)
    {
        SourceScanner document = this.document;
        // Index of the last character, -1 for an empty row.
        int endChar = document.getTokenStart(row) - 1;
        ensureCapacity(endColumn - startColumn + 1);

        for (int i = 0; i < styleUsed.length; i++)
        {
            styleUsed[i] = false;
        }

        // Clear char buffers

        Color background = getBackground();
        int column;
        int charIndex;
        char ch;

        for (column = 0; column <= endColumn - startColumn; column++)
        {
            for (int i = 0; i < styleUsed.length; i++)
            {
                chars[i][column] = ' ';
            }

            charColors[column] = null;
            errorMarked[column] = false;
            backgrounds[column] = background;
        }

        // After the loop column is one past the window; this extra slot stays null so
        // paintCharRuns stops every run there.
        charColors[column] = null;
        errorMarked[column] = false;
        column = 0;
        charIndex = 0;

        while (column < startColumn && charIndex <= endChar)
        {
            if (document.charAt(charIndex, row) == '\t')
            {
                column += tabSize - column % tabSize;
            }
            else
            {
                column++;
            }

            charIndex++;
        }

        // Only a tab can overshoot here, since other characters add one column. Example: tabSize
        // 4, startColumn 2, row TAB x: the tab takes column 0 to 4, so charIndex returns to 0,
        // column becomes 2, and the tab then fills 4 - 2 % 4 = 2 cells, columns 2 and 3.
        if (column > startColumn)
        {
            // Even a single (tab) character might reach beyond the visible window

            charIndex--;
            column = startColumn;
        }

        // All characters lie left of the window or the row is empty, so the end-of-line fill below
        // starts at the window's left edge.
        if (charIndex == endChar + 1)
        {
            column = startColumn;
        }

        while (charIndex <= endChar && column <= endColumn)
        {
            ch = document.charAt(charIndex, row);
            // Style index into cellStyles, fonts and the per-style buffers.
            int styleIndex = document.findIndex(charIndex, row);
            Color cellColor = getCellColor(charIndex, row, styleIndex);

            switch (ch)
            {
                case ' ':
                {
                    // Spaces draw no glyph; only their underline color, error flag and background
                    // are recorded.
                    charColors[column - startColumn] = getAnnotationColor(charIndex, row);
                    errorMarked[column - startColumn] = hasError(charIndex, row);
                    backgrounds[column - startColumn] = cellColor;
                    column++;

                    break;
                }

                case '\t':
                {
                    // The tab fills up to the next tab stop, cut at the window edge. Example:
                    // tabSize 4, column 5, endColumn 6: 3 cells wanted, 2 kept.
                    int tabSpaces = tabSize - column % tabSize;

                    if (column + tabSpaces > endColumn)
                    {
                        tabSpaces = endColumn - column + 1;
                    }

                    for (int i = 0; i < tabSpaces; i++)
                    {
                        charColors[column - startColumn + i] = getAnnotationColor(charIndex, row);
                        errorMarked[column - startColumn + i] = hasError(charIndex, row);
                        backgrounds[column - startColumn + i] = cellColor;
                    }

                    column += tabSpaces;

                    break;
                }

                default:
                {
                    charColors[column - startColumn] = getAnnotationColor(charIndex, row);
                    errorMarked[column - startColumn] = hasError(charIndex, row);
                    backgrounds[column - startColumn] = cellColor;

                    // First and last columns of each style in this row bound the span drawChars
                    // paints for it.
                    if (!styleUsed[styleIndex])
                    {
                        styleUsed[styleIndex] = true;
                        firstColumns[styleIndex] = column;
                    }

                    chars[styleIndex][column - startColumn] = ch;
                    lastColumns[styleIndex] = column;
                    column++;

                    break;
                }
            }

            charIndex++;
        }

        // If there are some more characters

        if (charIndex <= endChar + 1 && column <= endColumn && column >= startColumn)
        {
            // Reached when the text ended inside the window or before it: the cell after the text
            // takes the line-end position's underline color and error flag, so a mark covering the
            // line end shows there.
            charColors[column - startColumn] = getAnnotationColor(charIndex, row);
            errorMarked[column - startColumn] = hasError(charIndex, row);
        }

        // Fill the rest of the row past the end of the line

        if (charIndex == endChar + 1 && column <= endColumn && column >= startColumn)
        {
            // Extends the line-end cell color, such as selection, error line or current row,
            // across the rest of the window.
            int styleIndex = document.findIndex(charIndex, row);
            Color defaultColor = getCellColor(charIndex, row, styleIndex);

            for (int i = column; i <= endColumn; i++)
            {
                backgrounds[i - startColumn] = defaultColor;
            }
        }

        // Order matters: backgrounds first, then the ruler, then glyphs over them, then the
        // separator line and underlines on top.
        paintRowBackground(graphics, startColumn, endColumn, row);
        paintRulerLine(graphics, startColumn, endColumn, row * lineHeight, (row + 1) * lineHeight);

        for (int i = 0; i < styleUsed.length; i++)
        {
            if (styleUsed[i])
            {
                graphics.setColor(cellStyles[i].getForeground());
                graphics.setFont(fonts[i]);
                // Baseline is the row bottom minus descent; the buffer offset firstColumns[i] -
                // startColumn matches the x at firstColumns[i] * charWidth.
                graphics.drawChars(chars[i], firstColumns[i] - startColumn, lastColumns[i] - firstColumns[i] + 1, firstColumns[i] * charWidth, (row + 1) * lineHeight - descent);
            }
        }

        paintRowMarker(graphics, row);
        paintCharRuns(graphics, startColumn, endColumn, row);
    }

    /**
     * A row for which isSeparator holds gets a line across the full width on its bottom pixel row;
     * CharIterator reports the same rows with lineHighlightColor as background.
     */
    public void paintRowMarker(Graphics graphics, int row)
    {
        if (document.isSeparator(row))
        {
            int y = (row + 1) * lineHeight - 1;
            graphics.setColor(lineHighlightColor);
            graphics.drawLine(0, y, getWidth(), y);
        }
    }

    /**
     * Only when rulerColumn is positive and within the window; the line is at the left edge of
     * that column. The constructor sets column 100.
     */
    public void paintRulerLine(Graphics graphics, int startColumn, int endColumn, int startY, int endY)
    {
        if (rulerColumn > 0 && startColumn <= rulerColumn && rulerColumn <= endColumn)
        {
            graphics.setColor(rulerColor);
            graphics.drawLine(rulerColumn * charWidth, startY, rulerColumn * charWidth, endY);
        }
    }

    /**
     * Later checks override earlier ones: match start (any non-zero highlightMode), match end
     * (mode 2 only), error line for rows where isEndOfLine holds, then the selection. Match cells
     * need caretBlinking, a real character and highlighter acceptance; dirty picks highlightColor,
     * otherwise secondaryHighlightColor. Selection columns are inclusive at both ends. With none
     * of these, the current-row tint applies when not selecting, caret blinking, on the caret row
     * and differing from the background; otherwise the style background, and when that is null the
     * component background.
     */
    private Color getCellColor(int charIndex, int row, int styleIndex)
    {
        Color cellColor = null;

        if (highlightMode != 0 && caretBlinking && matchRange.startLine == row && matchRange.startColumn == charIndex && charIndex < document.getTokenStart(row) && highlighter.accepts(document.charAt(charIndex, row)))
        {
            if (matchRange.dirty)
            {
                cellColor = highlightColor;
            }
            else
            {
                cellColor = secondaryHighlightColor;
            }
        }

        if (highlightMode == 2 && caretBlinking && matchRange.endLine == row && matchRange.endColumn == charIndex && charIndex < document.getTokenStart(row) && highlighter.accepts(document.charAt(charIndex, row)))
        {
            if (matchRange.dirty)
            {
                cellColor = highlightColor;
            }
            else
            {
                cellColor = secondaryHighlightColor;
            }
        }

        if (document.isEndOfLine(row))
        {
            cellColor = errorLineColor;
        }

        if (selecting && selectionStartRow <= row && row <= selectionEndRow)
        {
            if (selectionStartRow == row)
            {
                if (selectionEndRow == row)
                {
                    if (charIndex >= selectionStartColumn && charIndex <= selectionEndColumn)
                    {
                        cellColor = selectionColor;
                    }
                }
                else
                {
                    if (charIndex >= selectionStartColumn)
                    {
                        cellColor = selectionColor;
                    }
                }
            }
            else if (selectionEndRow == row)
            {
                if (charIndex <= selectionEndColumn)
                {
                    cellColor = selectionColor;
                }
            }
            else
            {
                cellColor = selectionColor;
            }
        }

        if (cellColor == null)
        {
            if (!isSelecting() && caretBlinking && row == getCaretRow() && currentRowColor.getRGB() != getBackground().getRGB())
            {
                cellColor = currentRowColor;
            }
            else
            {
                cellColor = cellStyles[styleIndex].getBackground();
            }
        }

        return cellColor != null ? cellColor : getBackground();
    }

    /**
     * Merges neighbouring columns of equal color into one fillRect. Example: backgrounds W W S S W
     * give three rectangles of 2, 2 and 1 cells.
     */
    public void paintRowBackground(Graphics graphics, int startColumn, int endColumn, int row)
    {
        Color currentBackground = backgrounds[0];
        // Column where the run being collected began.
        int currentCharIndex = startColumn;
        int column;

        for (column = startColumn; column <= endColumn; column++)
        {
            // If the colors are the same continue

            if (currentBackground.equals(backgrounds[column - startColumn]))
            {
                continue;
            }

            // Otherwise draw what we have

            graphics.setColor(currentBackground);
            graphics.fillRect(currentCharIndex * charWidth, row * lineHeight, (column - currentCharIndex) * charWidth, lineHeight);
            currentCharIndex = column;
            currentBackground = backgrounds[column - startColumn];
        }

        // Draws the last run, which the loop never flushes.
        graphics.setColor(currentBackground);
        graphics.fillRect(currentCharIndex * charWidth, row * lineHeight, (column - currentCharIndex) * charWidth, lineHeight);
    }

    /**
     * Groups neighbouring columns with the same underline Color object and the same error flag
     * into one paintRun call, drawn at ascent + 1 pixels below the row top. Null entries are
     * skipped.
     */
    public void paintCharRuns(Graphics graphics, int startColumn, int endColumn, int row)
    {
        int column = startColumn;
        int startX = column * charWidth;

        while (column <= endColumn)
        {
            // Find the start of a run

            if (charColors[column - startColumn] == null)
            {
                column++;
                startX += charWidth;

                continue;
            }

            // Collect the run of equal color and marking

            Color color = charColors[column - startColumn];
            boolean marked = errorMarked[column - startColumn];
            int colorRun = 0;

            // The last clause holds exactly when the error flag equals marked. Colors are compared
            // by identity. Reading slot endColumn + 1 is allowed because paintRow leaves it null,
            // which ends the run.
            while (column <= endColumn + 1 && charColors[column - startColumn] == color && (!errorMarked[column - startColumn] ? !marked : marked))
            {
                column++;
                colorRun += charWidth;
            }

            paintRun(graphics, startX, row * lineHeight + ascent + 1, colorRun, color, marked);
            startX += colorRun;
        }
    }

    /**
     * Same test as the mark color in getAnnotationColor, so marked cells get a solid line in
     * paintRun and other annotated cells the hatched image.
     */
    private boolean hasError(int charIndex, int row)
    {
        return document.containsRange(charIndex, row);
    }

    /**
     * First match wins: marked range, whitespace, string, comment; null means no underline.
     */
    private Color getAnnotationColor(int charIndex, int row)
    {
        if (document.containsRange(charIndex, row))
        {
            return markColor;
        }
        else if (document.isWhitespaceAt(charIndex, row))
        {
            return errorColor;
        }
        else if (document.isStringAt(charIndex, row))
        {
            return infoColor;
        }
        else if (document.isCommentAt(charIndex, row))
        {
            return warningColor;
        }

        return null;
    }

    /**
     * One image per color, cached in imageCache. The pattern is a zigzag of period 4 pixels in a
     * 3-pixel-high strip: for x = 0 the segment runs (0,0) to (1,1), for x = 2 from (2,2) to
     * (3,1), for x = 4 from (4,0) again.
     */
    private Image getHatchImage(Color color)
    {
        if (imageCache.containsKey(color))
        {
            return (Image) imageCache.get(color);
        }

        int w = 2000;
        Image image = new BufferedImage(w, 3, BufferedImage.TYPE_INT_ARGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(color);
		for (int x = 0; x < w; x += 2)
		{
			graphics.drawLine(x, (((x / 2) % 2) * 2), x + 1, 1);
		}
        graphics.dispose();

        // The strip is round-tripped through GIF encoding and the Toolkit; on IOException or a
        // null result the BufferedImage itself is used.
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GifEncoder encoder = new GifEncoder(image);
            encoder.writeTo(out);
            out.close();
            byte[] bytes = out.toByteArray();
            Image image2 = getToolkit().createImage(bytes);

            if (image2 != null)
            {
                image.flush();
                image = image2;
            }
        }
        catch (IOException exception)
        {}

        imageCache.put(color, image);

        return image;
    }

    /**
     * error selects a solid line at baseY; otherwise the hatch image is drawn with the clip
     * narrowed to the run's 3-pixel strip and restored afterwards.
     */
    public void paintRun(Graphics graphics, int startX, int baseY, int width, Color color, boolean error)
    {
        if (error)
        {
            graphics.setColor(color);
            graphics.drawLine(startX, baseY, startX + width, baseY);
        }
        else
        {
            // Java's remainder keeps the sign of -startX, so for startX >= 0 this is 0 to -3 and
            // the image starts on a multiple of 4, keeping the zigzag phase continuous across
            // runs. Example: startX 10 gives -2, image at 8.
            int imageStart = -startX % 4;
            Rectangle clip = graphics.getClipBounds();
            Rectangle clip2 = new Rectangle(clip);
            SwingUtilities.computeIntersection(startX, baseY, width, 3, clip2);
            graphics.setClip(clip2);
            graphics.drawImage(getHatchImage(color), startX + imageStart, baseY, null);
            graphics.setClip(clip);
        }
    }

    private void paintCaret(Graphics graphics)
    {
        // caretColumn is a character index, so it is turned into a visual column first.
        caret.paint(graphics, getVisualColumn(caretColumn, caretRow) * charWidth, caretRow * lineHeight, lineHeight);
    }

    public void repaintCaret()
    {
        repaintCell(caretColumn, caretRow);
    }

    public void repaintRows(int startRow, int endRow)
    {
        if (startRow <= endRow)
        {
            repaint(0, startRow * lineHeight, getWidth(), (endRow - startRow + 1) * lineHeight);
        }
    }

    /**
     * Inside the row only the cell at the index's visual column is repainted; an index past the
     * row's length repaints the whole row width.
     */
    public void repaintCell(int charIndex, int row)
    {
        if (isShowing())
        {
            if (charIndex <= document.getTokenStart(row))
            {
                repaint(getVisualColumn(charIndex, row) * charWidth, row * lineHeight, charWidth, lineHeight);
            }
            else
            {
                repaint(0, row * lineHeight, getWidth(), lineHeight);
            }
        }
    }

    public void repaintRange(int startColumn, int startRow, int endColumn, int endRow)
    {
        int charIndex;
        int nextRow;

        if (endRow >= document.getTokenCount())
        {
            // A range whose rows are gone, as an old selection after a removal
            repaint();
        }
        else if (startRow == endRow)
        {
            // Here charIndex holds a visual column and nextRow a width in cells; adding tabSize
            // keeps a tab at the end column inside the area.
            charIndex = getVisualColumn(startColumn, startRow);
            nextRow = getVisualColumn(endColumn, startRow) - getVisualColumn(startColumn, startRow) + tabSize; // One more

            repaint(charIndex * charWidth, startRow * lineHeight, nextRow * charWidth, lineHeight);
        }
        else if (startRow < endRow)
        {
            // First row from the start cell to the right edge, whole middle rows, then the last
            // row from the left edge through past its end column.
            charIndex = getVisualColumn(startColumn, startRow);
            repaint(charIndex * charWidth, startRow * lineHeight, getWidth() - charIndex * charWidth, lineHeight);

            if (startRow + 1 < endRow)
            {
                repaint(0, (startRow + 1) * lineHeight, getWidth(), (endRow - startRow - 1) * lineHeight);
            }

            nextRow = (getVisualColumn(endColumn, endRow) + tabSize) * charWidth; // One more
            repaint(0, endRow * lineHeight, nextRow * charWidth, lineHeight);
        }
    }

    /**
     * Declared opaque, so paintComponent must fill the clip itself, through row backgrounds and
     * the fill under the last row.
     */
    public boolean isOpaque()
    {
        return true;
    }

    public Dimension getMinimumSize()
    {
        return new Dimension(4, 4);
    }

    public Dimension getMaximumSize()
    {
        return new Dimension(4096, 4096);
    }

    public Dimension getPreferredSize()
    {
        // One cell wider than the widest row. Example: maxLineWidth 79, charWidth 8 gives 640
        // pixels.
        return new Dimension(charWidth * (maxLineWidth + 1),
            lineHeight * document.getTokenCount());
    }

    public void setOverriddenIcon(Icon overriddenIcon)
    {
        // No repaint is requested; the icon shows on the next paint.
        this.overriddenIcon = overriddenIcon;
    }

    public void setOverridingIcon(Icon overridingIcon)
    {
        this.overridingIcon = overridingIcon;
    }

    public SourceScanner getDocument()
    {
        return document;
    }

    public void setFontName(String name)
    {
        this.fontName = name;
        // Cell size depends on the font, so metrics are rebuilt before the repaint and the parent
        // is told later.
        updateFontMetrics();
        repaint();
        parentNotifier.schedule();
    }

    public String getFontName()
    {
        return fontName;
    }

    public void setFontSize(int size)
    {
        this.fontSize = size;
        updateFontMetrics();
        repaint();
        parentNotifier.schedule();
    }

    public int getFontSize()
    {
        return fontSize;
    }

    public int getCharWidth()
    {
        return charWidth;
    }

    public int getLineHeight()
    {
        return lineHeight;
    }

    public void setCellStyle(int index, ColorStyle style)
    {
        // index must be below cellStyles.length; fonts are rebuilt because the style bits may have
        // changed.
        this.cellStyles[index] = style;
        updateFontMetrics();
        repaint();
    }

    public void setCaretVisible(boolean visible)
    {
        // Delegates to the caret painter; caretBlinking is a separate flag.
        caret.setBlinkEnabled(visible);
    }

    /**
     * caretBlinking gates the caret, match highlights and current-row tint, so they are repainted
     * after the flag changes: the whole caret row when its tint differs from the background, else
     * the caret cell, plus match cells when highlighting is on.
     */
    public void setCaretBlinking(boolean caretBlinking)
    {
        if (caretBlinking)
        {
            caret.attach(this);
        }
        else
        {
            caret.stopBlinking();
        }

        this.caretBlinking = caretBlinking;

        if (currentRowColor.getRGB() != getBackground().getRGB())
        {
            repaintRows(caretRow, caretRow);
        }
        else
        {
            repaintCaret();
        }

        if (highlightMode != 0)
        {
            if (matchRange.startLine != -1)
            {
                repaintCell(matchRange.startColumn, matchRange.startLine);
            }

            if (matchRange.endLine != -1)
            {
                repaintCell(matchRange.endColumn, matchRange.endLine);
            }
        }
    }

    public boolean isCaretBlinking()
    {
        return caretBlinking;
    }

    public void setCaretPosition(int charIndex, int row)
    {
        moveCaret(charIndex, row, false);
    }

    /**
     * No effect when the position is unchanged. fireEvent is passed to listeners as their extend
     * argument. While blinking, the old row or cell and the new caret are repainted; the highlight
     * refresh is scheduled on every move.
     */
    public void moveCaret(int newColumn, int newRow, boolean fireEvent)
    {
        if (this.caretColumn != newColumn || this.caretRow != newRow)
        {
            int oldCharIndex = this.caretColumn;
            int oldRow = this.caretRow;
            this.caretColumn = newColumn; // Must be set before repaints
            this.caretRow = newRow; // Must be set before repaints

            if (fireEvent)
            {
                fireCaretMoved(oldCharIndex, oldRow, true);
            }
            else
            {
                fireCaretMoved(oldCharIndex, oldRow, false);
            }

            if (caretBlinking)
            {
                caret.resetBlink();

                if (currentRowColor.getRGB() != getBackground().getRGB())
                {
                    repaintRows(oldRow, oldRow);
                }
                else
                {
                    repaintCell(oldCharIndex, oldRow); // Old position
                }

                repaintCaret();

                if (currentRowColor.getRGB() != getBackground().getRGB())
                {
                    repaintRows(caretRow, caretRow);
                }
            }

            highlightUpdater.schedule();
        }
    }

    public TextPosition getCaretPosition()
    {
        return new TextPosition(caretRow, caretColumn);
    }

    public int getCaretColumn()
    {
        return caretColumn;
    }

    public int getCaretRow()
    {
        return caretRow;
    }

    public void setCaretColor(Color color)
    {
        caret.setColor(color);
    }

    public Color getWarningColor()
    {
        return warningColor;
    }

    public Color getErrorColor()
    {
        return errorColor;
    }

    public Color getInfoColor()
    {
        return infoColor;
    }

    public void setWarningColor(Color warningColor)
    {
        this.warningColor = warningColor;
    }

    public void setErrorColor(Color errorColor)
    {
        this.errorColor = errorColor;
    }

    public void setInfoColor(Color color)
    {
        this.infoColor = color;
    }

    public void setMarkColor(Color markColor)
    {
        this.markColor = markColor;
    }

    public int getTabSize()
    {
        return tabSize;
    }

    /**
     * Tab width changes every visual column, so the whole view repaints and the widest row is
     * recomputed later.
     */
    public void setTabSize(int tabSize)
    {
        if (this.tabSize != tabSize)
        {
            this.tabSize = tabSize;
            repaint();
            widthUpdater.schedule();
            parentNotifier.schedule();
        }
    }

    /**
     * Tab-expanded cell column of charIndex, clamped to the row length. Example with tabSize 4,
     * row a b TAB c: index 3 gives 1, 2, then the tab jumps 2 to 4, so c sits at column 4.
     */
    public int getVisualColumn(int charIndex, int row)
    {
        SourceScanner document = this.document;

        if (charIndex > document.getTokenStart(row))
        {
            charIndex = document.getTokenStart(row);
        }

        int column = 0;

        for (int i = 0; i < charIndex; i++)
        {
            if (document.charAt(i, row) == '\t')
            {
                column += tabSize - column % tabSize;
            }
            else
            {
                column++;
            }
        }

        return column;
    }

    /**
     * Inverse of getVisualColumn: the first index whose cell column is at least column, or the row
     * length. A column inside a tab maps past it: in row a b TAB c with tabSize 4, column 3 gives
     * index 3.
     */
    public int getCharIndex(int column, int row)
    {
        SourceScanner document = this.document;
        int charIndex = 0;
        int viewColumn = 0;

        while (viewColumn < column && charIndex < document.getTokenStart(row))
        {
            viewColumn += (document.charAt(charIndex, row) == '\t') ? (tabSize - viewColumn % tabSize) : 1;

            charIndex++;
        }

        return charIndex;
    }

    /**
     * Returns the character boundary nearest to x on the row under y, boundaries being at column *
     * charWidth; the local charWidth starts at minus half a cell to round. Example, charWidth 8,
     * row abc: x 11 gives 1 and x 13 gives 2. Returns -3 when y is off the rows, and -2 for an
     * empty row or when x is within half a cell of the line end or beyond.
     */
    public int getCharIndexAtX(int x, int y)
    {
        int charIndex;
        int column;
        int charWidth;
        int row;

        charIndex = 0;
        column = 0;
        charWidth = -this.charWidth / 2;

        if ((row = getRowAt(x, y)) < 0)
        {
            return -3;
        }

        if (y < 0)
        {
            return -1;
        }

        if (document.getTokenStart(row) == 0)
        {
            return -2;
        }

        // Work until any text character x value is larger than given x value

        while (charIndex < document.getTokenStart(row) && charWidth + column * this.charWidth <= x)
        {
            column += (document.charAt(charIndex, row) == '\t') ? (tabSize - column % tabSize) : 1;

            charIndex++;
        }

        if (charWidth + column * this.charWidth > x)
        {
            return charIndex - 1;
        }

        // Past the end of the line

        return -2;
    }

    /**
     * -1 above the first row, -2 below the last, otherwise y / lineHeight.
     */
    public int getRowAt(int x, int y)
    {
        return (y < 0) ? -1 : ((y / lineHeight) < document.getTokenCount() ? (y / lineHeight) : -2);
    }

    /**
     * Return a character-aligned column for view coordinate.
     */
    public int getColumnAt(int x, int y)
    {
        // Above the text gives 0, below it the last row's length, and past a line's end or on an
        // empty row that row's length.
        int row = getRowAt(x, y);

        int charIndex = getCharIndexAtX(x, y);

        if (row == -1 || charIndex == -1)
        {
            return 0;
        }

        if (row == -2)
        {
            return document.getTokenStart(document.getTokenCount() - 1);
        }

        if (charIndex == -2)
        {
            return document.getTokenStart(row);
        }

        return charIndex;
    }

    /**
     * Always return a valid row within the bounds.
     */
    public int getClampedRow(int x, int y)
    {
        // Maps -1 to row 0 and -2 to the last row.
        int row = getRowAt(x, y);

        if (row == -1)
        {
            return 0;
        }

        if (row == -2)
        {
            return document.getTokenCount() - 1;
        }

        return row;
    }

    public void setDragStart(int column, int row)
    {
        dragStartColumn = column;
        dragStartRow = row;
        // Each drag endpoint change recomputes the selection from both ends.
        updateSelection();
    }

    public void setDragEnd(int column, int row)
    {
        dragEndColumn = column;
        dragEndRow = row;
        updateSelection();
    }

    public int getSelectionStartColumn()
    {
        return selectionStartColumn;
    }

    public int getSelectionEndColumn()
    {
        return selectionEndColumn;
    }

    public int getSelectionStartRow()
    {
        return selectionStartRow;
    }

    public int getSelectionEndRow()
    {
        return selectionEndRow;
    }

    public TextRange getSelectionRange()
    {
        return new TextRange(selectionStartRow, selectionStartColumn, selectionEndRow, selectionEndColumn);
    }

    /**
     * Orders the drag endpoints and makes the end inclusive by taking one off the later column.
     * Example: a drag from column 2 to column 5 on one row selects 2 to 4; a later end at column 0
     * gives -1, selecting nothing on that row. Equal endpoints turn selecting off.
     */
    public void updateSelection()
    {
        if (comparePositions(dragStartColumn, dragStartRow, dragEndColumn, dragEndRow) < 0)
        {
            setSelection(dragStartColumn, dragStartRow, dragEndColumn - 1, dragEndRow);
        }
        else if (comparePositions(dragStartColumn, dragStartRow, dragEndColumn, dragEndRow) > 0)
        {
            setSelection(dragEndColumn, dragEndRow, dragStartColumn - 1, dragStartRow);
        }
        else
        {
            setSelecting(false);
        }
    }

    /**
     * Does nothing, not even notify, when all four values are unchanged. While selecting, only the
     * area that changed is repainted: between old and new end when the start stayed, between old
     * and new start when the end stayed, else both whole ranges. The system selection is refreshed
     * and listeners notified.
     */
    public void setSelection(int selectionStartColumn, int selectionStartRow, int selectionEndColumn, int selectionEndRow)
    {
        if (selectionStartColumn == this.selectionStartColumn && selectionStartRow == this.selectionStartRow && selectionEndColumn == this.selectionEndColumn && selectionEndRow == this.selectionEndRow)
        {
            return;
        }

        int oldSelectionStartColumn = this.selectionStartColumn;
        int oldSelectionStartRow = this.selectionStartRow;
        int oldSelectionEndColumn = this.selectionEndColumn;
        int oldSelectionEndRow = this.selectionEndRow;

        this.selectionStartColumn = selectionStartColumn;
        this.selectionStartRow = selectionStartRow;
        this.selectionEndColumn = selectionEndColumn;
        this.selectionEndRow = selectionEndRow;

        if (selecting)
        {
            if (oldSelectionStartColumn == selectionStartColumn && oldSelectionStartRow == selectionStartRow)
            {
                if (comparePositions(oldSelectionEndColumn, oldSelectionEndRow, selectionEndColumn, selectionEndRow) < 0)
                {
                    repaintRange(oldSelectionEndColumn, oldSelectionEndRow, selectionEndColumn, selectionEndRow);
                }
                else
                {
                    repaintRange(selectionEndColumn, selectionEndRow, oldSelectionEndColumn, oldSelectionEndRow);
                }
            }
            else if (oldSelectionEndColumn == selectionEndColumn && oldSelectionEndRow == selectionEndRow)
            {
                if (comparePositions(oldSelectionStartColumn, oldSelectionStartRow, selectionStartColumn, selectionStartRow) < 0)
                {
                    repaintRange(oldSelectionStartColumn, oldSelectionStartRow, selectionStartColumn, selectionStartRow);
                }
                else
                {
                    repaintRange(selectionStartColumn, selectionStartRow, oldSelectionStartColumn, oldSelectionStartRow);
                }
            }
            else
            {
                repaintRange(oldSelectionStartColumn, oldSelectionStartRow, oldSelectionEndColumn, oldSelectionEndRow);
                repaintRange(this.selectionStartColumn, this.selectionStartRow, this.selectionEndColumn, this.selectionEndRow);
            }

            updateSystemSelection();
        }

        fireSelectionChanged();
    }

    private int comparePositions(int column1, int row1, int column2, int row2)
    {
        // Callers treat a negative result as the first position coming earlier, zero as equal.
        return RangeUtils.diff(column1, row1, column2, row2);
    }

    public boolean isSelecting()
    {
        return selecting;
    }

    public void setSelecting(boolean selecting)
    {
        // The test is true exactly when the new value differs from the current one. A request to
        // start selecting with equal drag endpoints is refused, but the system selection is still
        // refreshed.
        if ((!selecting ? this.selecting : !this.selecting))
        {
            if (selecting && comparePositions(dragStartColumn, dragStartRow, dragEndColumn, dragEndRow) == 0)
            {
                // Single click does not select anything
            }
            else
            {
                this.selecting = selecting;
                repaintRange(selectionStartColumn, selectionStartRow, selectionEndColumn, selectionEndRow);
                fireSelectionStateChanged();
            }

            updateSystemSelection();
        }
    }

    public void setSelectionColor(Color color)
    {
        this.selectionColor = color;

        if (selecting)
        {
            repaintRange(selectionStartColumn, selectionStartRow, selectionEndColumn, selectionEndRow);
        }
    }

    public void setCurrentRowColor(Color color)
    {
        // Takes effect on the next repaint.
        this.currentRowColor = color;
    }

    public void setLineHighlightColor(Color color)
    {
        this.lineHighlightColor = color;
        repaint();
    }

    public Color getLineHighlightColor()
    {
        return lineHighlightColor;
    }

    public void setErrorLineColor(Color color)
    {
        this.errorLineColor = color;
        repaint();
    }

    public void setRulerColumn(int rulerColumn)
    {
        this.rulerColumn = rulerColumn;
        repaint();
    }

    public void setRulerColor(Color color)
    {
        this.rulerColor = color;
        repaint();
    }

    public void setHighlightMode(int mode)
    {
        this.highlightMode = mode;
        repaint();
    }

    public void setHighlightColor(Color color)
    {
        this.highlightColor = color;
        repaint();
    }

    public void setSecondaryHighlightColor(Color color)
    {
        this.secondaryHighlightColor = color;
        repaint();
    }

    private void refreshHighlight()
    {
        // No search while the caret lies beyond the document.
        if (caretRow >= document.getTokenCount() || caretColumn > document.getTokenStart(caretRow))
        {
            return;
        }

        int oldStartCharIndex = matchRange.startColumn;
        int oldStartRow = matchRange.startLine;
        int oldEndCharIndex = matchRange.endColumn;
        int oldEndRow = matchRange.endLine;

        // Only ends that moved are repainted, at both their old and new cells; a line of -1 means
        // that end is absent.
        highlighter.findMatch(document, caretColumn, caretRow, matchRange);

        if (oldStartRow != matchRange.startLine || oldStartCharIndex != matchRange.startColumn)
        {
            if (oldStartRow != -1)
            {
                repaintCell(oldStartCharIndex, oldStartRow);
            }

            if (matchRange.startLine != -1)
            {
                repaintCell(matchRange.startColumn, matchRange.startLine);
            }
        }

        if (oldEndRow != matchRange.endLine || oldEndCharIndex != matchRange.endColumn)
        {
            if (oldEndRow != -1)
            {
                repaintCell(oldEndCharIndex, oldEndRow);
            }

            if (matchRange.endLine != -1)
            {
                repaintCell(matchRange.endColumn, matchRange.endLine);
            }
        }
    }

    static public void refreshHighlightOf(CodeArea editor)
    {
        editor.refreshHighlight();
    }

    public void setHighlighter(MatchHighlighter highlighter)
    {
        this.highlighter = highlighter;
        highlightUpdater.schedule();
    }

    public int getRowY(int row)
    {
        return row * lineHeight;
    }

    /**
     * -1 for a row past the end.
     */
    public int getPixelX(int column, int row)
    {
        return row < document.getTokenCount() ? (getVisualColumn(column, row) * charWidth) : -1;
    }

    public void attachToDocument()
    {
        // Removes this component from the document's listeners, so later changes no longer reach
        // it.
        document.removeListener(this);
    }

    public void onRegionRemoved(SourceScanner doc, int startColumn, int startRow, int endColumn, int endRow)
    {
        repaintRange(startColumn, startRow, endColumn, endRow);
    }

    public void onUpdated(SourceScanner doc, int startRow, int endRow)
    {
        Dimension size = getSize();
        repaint(0, startRow * lineHeight, size.width, (endRow * lineHeight));
    }

    public void onInserted(SourceScanner doc, int startRow, int endRow)
    {
        Dimension size = getSize();
        repaint(0, startRow * lineHeight, size.width, (endRow * lineHeight));
    }

    /**
     * Keeps the caret after the region. Rows below a multi-row region shift down by the rows it
     * adds. On the region's first row, when the region starts at or before the caret, the caret
     * column grows by the region length for a single-row
     * region, or by endCharIndex + 1 otherwise. Example: region columns 3 to 5 with the caret at 7
     * moves it to 10. Any selection is dropped.
     */
    public void onRegionChanged(SourceScanner doc, int charIndex, int row, int endCharIndex, int endRow)
    {
        if (row < caretRow && row != endRow)
        {
            moveCaret(caretColumn, caretRow + (endRow - row), true);
        }
        else if (row == caretRow && charIndex <= caretColumn)
        {
            if (row == endRow)
            {
                moveCaret(caretColumn + (endCharIndex - charIndex + 1), caretRow, true);
            }
            else
            {
                moveCaret(caretColumn + (endCharIndex + 1), caretRow, true);
            }
        }

        setSelecting(false);

        // With one row its width is taken as is; otherwise a wider row becomes widestRow at once
        // unless a full rescan is pending, and a narrower one changes nothing here. Multi-row
        // changes repaint to the end and rescan later.
        if (row == endRow)
        {
            Dimension size = getSize();
            repaint(charIndex * charWidth, row * lineHeight, size.width, lineHeight);

            int width = getLineWidth(row);

            if (document.getTokenCount() == 1)
            {
                maxLineWidth = width;
            }
            else if (!widthUpdater.isPending() && width > maxLineWidth)
            {
                widestRow = row;
                maxLineWidth = width;
                parentNotifier.schedule();
            }
        }
        else
        {
            repaintRows(row, document.getTokenCount());
            widthUpdater.schedule();
            parentNotifier.schedule();
        }

        highlightUpdater.schedule();
    }

    public void onRegionAdded(SourceScanner doc, int startColumn, int startRow, int endCharIndex, int endRow)
    {
        // A single-row region before the caret pulls the caret left by its length but not before
        // startColumn. Example: region 3 to 5 with caret 10 gives 7; caret 4 gives 3.
        if (startRow == endRow)
        {
            // The moved character causes an offset!

            if (endRow == caretRow && startColumn < caretColumn)
            {
                moveCaret(Math.max(startColumn, caretColumn - (endCharIndex - startColumn + 1)), caretRow, true);
            }
        }
        else
        {
            // Multi-row: a caret inside the region goes to its start; on the last row after it, it
            // joins startRow at startColumn + caretColumn - endCharIndex; below it moves up by the
            // rows removed.
            if ((caretRow == startRow && startColumn < caretColumn) || (caretRow > startRow && caretRow < endRow) || (caretRow == endRow && caretColumn < endCharIndex))
            {
                // Inside removed rows

                moveCaret(startColumn, startRow, true);
            }
            else if (caretRow == endRow)
            {
                // On last removed row, but after region

                moveCaret(startColumn + caretColumn - endCharIndex, startRow, true);
            }
            else if (caretRow > endRow)
            {
                moveCaret(caretColumn, caretRow - (endRow - startRow), true);
            }
        }

        setSelecting(false);

        if (startRow == endRow)
        {
            Dimension size = getSize();
            repaint(startColumn * charWidth, startRow * lineHeight, size.width, lineHeight);

            // Only a change on the widest row can lower the maximum, so only then is it
            // recomputed: at once for a one-row document, otherwise by a deferred rescan.
            if (startRow == widestRow)
            {
                if (document.getTokenCount() == 1)
                {
                    maxLineWidth = getLineWidth(startRow);
                }
                else
                {
                    widthUpdater.schedule();
                    parentNotifier.schedule();
                }
            }
        }
        else
        {
            repaintRows(startRow, document.getTokenCount());
            widthUpdater.schedule();
            parentNotifier.schedule();
        }

        highlightUpdater.schedule();
    }

    public void onTextInserted(SourceScanner doc, int charIndex, int row, int endCharIndex, char[] chars)
    {
        setSelecting(false);
        Dimension size = getSize();
        repaint(charIndex * charWidth, row * lineHeight, size.width, lineHeight);

        // Skipped while widthUpdater is pending. A wider row becomes widestRow at once; if the
        // widest row got narrower, a rescan is scheduled since another row may now be widest.
        if (!widthUpdater.isPending())
        {
            int width = getLineWidth(row);

            if (width > maxLineWidth)
            {
                widestRow = row;
                maxLineWidth = width;
                parentNotifier.schedule();
            }
            else if (row == widestRow && getLineWidth(widestRow) < maxLineWidth)
            {
                widthUpdater.schedule();
                parentNotifier.schedule();
            }
        }

        highlightUpdater.schedule();
    }

    /**
     * Resizes cellStyles to document.getRowCount(). Existing entries are kept and new ones are
     * filled with entry 0, which must then exist. Per-style arrays and fonts are rebuilt to the
     * new length.
     */
    public void onReset(SourceScanner doc)
    {
        ColorStyle[] newStyles = new ColorStyle[document.getRowCount()];
        int length = newStyles.length < cellStyles.length ? newStyles.length : cellStyles.length;
        System.arraycopy(cellStyles, 0, newStyles, 0, length);

        for (int i = length; i < newStyles.length; i++)
        {
            newStyles[i] = cellStyles[0];
        }

        cellStyles = newStyles;
        resetLineArrays();
        updateFontMetrics();
    }

    public void onClosed(SourceScanner doc)
    {
        repaint();
    }

    public Clipboard getClipboard()
    {
        return clipboard;
    }

    public void copySelection()
    {
        // Does nothing without a visible selection.
        if (isSelecting())
        {
            copyToClipboard(getClipboard(), null);
            ClipboardHistory.getInstance().recordCurrentClipboard();
        }
    }

    private void copyToClipboard(Clipboard clipboard, ClipboardOwner clipboardOwner1)
    {
        try
        {
            String separator;

            // Windows hosts get a bare line feed; other systems the platform separator.
            if (System.getProperty("os.name").toUpperCase(Locale.US).indexOf("WINDOWS") != -1)
            {
                separator = "\n";
            }
            else
            {
                separator = System.getProperty("line.separator");
            }

            Reader inputReader = document.openReaderWithEncoding(getSelectionRange(), separator);
            StringWriter tempWriter = new StringWriter();
            StreamUtil.copy(inputReader, tempWriter);
            StringSelection selection = new StringSelection(tempWriter.toString());

            // Without an owner the StringSelection owns its own contents, which it can as a
            // ClipboardOwner.
            if (clipboardOwner1 == null)
            {
                clipboardOwner1 = selection;
            }

            clipboard.setContents(selection, clipboardOwner1);

            return;
        }
        catch (IOException exception)
        {
            // Read failures become an InternalError, so callers see no checked exception.
            throw new InternalError("Exception occured using clip board: " + exception);
        }
    }

    public Dimension getPreferredScrollableViewportSize()
    {
        // 80 cells plus one by 25 rows.
        return new Dimension(charWidth * (80 + 1),
            lineHeight * 25);
    }

    public int getScrollableUnitIncrement(Rectangle visibleRect,
        int orientation, int direction)
    {
        // Scrolls to the next cell or line boundary. Example: charWidth 8, x 13: left scrolls 5 to
        // 8, right scrolls 3 to 16; from an aligned x a full cell.
        if (orientation == SwingConstants.HORIZONTAL)
        {
            if (direction < 0)
            {
                int diff = (int) visibleRect.x % charWidth;

                return (diff == 0) ? charWidth : diff;
            }
            else
            {
                int diff = charWidth - ((int) visibleRect.x % charWidth);

                return (diff == 0) ? charWidth : diff;
            }
        }
        else
        {
            if (direction < 0)
            {
                int diff = (int) visibleRect.y % lineHeight;

                return (diff == 0) ? lineHeight : diff;
            }
            else
            {
                int diff = lineHeight - ((int) visibleRect.y % lineHeight);

                return (diff == 0) ? lineHeight : diff;
            }
        }
    }

    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
    {
        if (getParent() instanceof JViewport)
        {
            JViewport port = (JViewport) getParent();

            if (orientation == SwingConstants.HORIZONTAL)
            {
                // Unit step plus two thirds of the whole cells visible. Example: extent 400 wide,
                // charWidth 8: 50 cells, 50 * 2 / 3 = 33, so 264 pixels plus the unit step.
                return getScrollableUnitIncrement(visibleRect, orientation,
                    direction) + port.getExtentSize().width / charWidth * 2 / 3 *
                    charWidth;
            }
            else
            {
                return getScrollableUnitIncrement(visibleRect, orientation,
                    direction) + port.getExtentSize().height / lineHeight * 2 / 3 *
                    lineHeight;
            }
        }

        // Fixed step without a viewport parent.
        return 10;
    }

    public boolean getScrollableTracksViewportWidth()
    {
        // Neither dimension follows the viewport, so a scroll pane scrolls over the full preferred
        // size.
        return false;
    }

    public boolean getScrollableTracksViewportHeight()
    {
        return false;
    }

    public void addCaretListener(CellChangeListener listener)
    {
        // Adding a listener twice has no effect.
        if (!caretListeners.contains(listener))
        {
            caretListeners.addElement(listener);
        }
    }

    public void removeCaretListener(CellChangeListener listener)
    {
        caretListeners.removeElement(listener);
    }

    public void addSelectionListener(EntryListener listener)
    {
        if (!selectionListeners.contains(listener))
        {
            selectionListeners.addElement(listener);
        }
    }

    public StyledTextReader createIterator()
    {
        return new CharIterator(this, document, 0, document.getTokenCount());
    }

    public StyledTextReader createRangeIterator(int startRow, int endRow)
    {
        return new CharIterator(this, document, startRow, endRow + 1);
    }

    private void updateSystemSelection()
    {
        // getSystemSelection returns null on platforms without a selection clipboard, and then
        // nothing is copied.
        Clipboard selectionClipboard = Toolkit.getDefaultToolkit().getSystemSelection();

        if (selectionClipboard != null && isSelecting())
        {
            copyToClipboard(selectionClipboard, clipboardOwner);
        }
    }

    private BasicStroke dotStroke;
    private BasicStroke dashStroke;
    private ClipboardOwner clipboardOwner;
    private SourceScanner document;
    private String fontName;
    private int fontSize;
    private Font[] fonts;
    private int lineHeight;
    private int charWidth;
    private int ascent;
    private int descent;
    private int tabSize;
    private ColorStyle[] cellStyles;
    private boolean caretBlinking;
    /**
     * Character index in caretRow, not a visual column.
     */
    private int caretColumn;
    private int caretRow;
    private CaretPainter caret; // The default caret
    /**
     * Glyph buffers indexed [style][column - startColumn] of the row being painted.
     */
    private char[][] chars;
    /**
     * Absolute cell columns of each style's first and last glyph in the painted row.
     */
    private int[] firstColumns;
    private int[] lastColumns;
    /**
     * Per visible column underline color, null for none, plus one null sentinel slot.
     */
    private Color[] charColors;
    private boolean[] errorMarked;
    private boolean[] styleUsed;
    private Color[] backgrounds;
    private boolean selecting;
    private int selectionStartColumn; // Selection anchor/start
    /**
     * Selection columns are character indices, inclusive at both ends.
     */
    private int selectionEndColumn;
    private int selectionStartRow;
    private int selectionEndRow;
    /**
     * Raw drag endpoints; updateSelection derives the ordered selection from them.
     */
    private int dragStartColumn;
    private int dragStartRow;
    private int dragEndColumn;
    private int dragEndRow;
    private Color selectionColor;
    private Color lineHighlightColor;
    private Color errorLineColor;
    private Color rulerColor;
    private Color currentRowColor;
    private int rulerColumn;
    private int highlightMode; // 0: off, non-zero: highlight match start, 2: also highlight match end
    private Color highlightColor;
    private Color secondaryHighlightColor;
    private MatchHighlighter highlighter;
    /**
     * Match positions found for the caret; a line of -1 means that end is absent, and dirty picks
     * highlightColor over secondaryHighlightColor.
     */
    public TextSelection matchRange;
    private Vector caretListeners;
    private Vector selectionListeners;
    private Clipboard clipboard;
    public int widestRow;
    /**
     * Width in cells of the widest row, as last measured or updated by edit callbacks.
     */
    public int maxLineWidth;
    private Hashtable imageCache;
    private Color warningColor = Color.orange;
    private Color errorColor = Color.red;
    private Color infoColor = Color.blue;
    private Color markColor = Color.blue;
    private Icon overriddenIcon;
    private Icon overridingIcon;
    private DeferredTask highlightUpdater;
    private DeferredTask parentNotifier;
    private DeferredTask widthUpdater;
    /**
     * Reported by isOptimizedDrawingEnabled and kept equal to having no child components by the
     * add and remove overrides.
     */
    public boolean optimizedDrawing = true;
}
