/*
 * Draws one page of an editor's text each time the printing system asks for a page index. Every
 * call reads the settings again, turns the margin percentages into page coordinates, maps the page
 * index to a range of rows, and then draws the optional header, the line-number gutter and the
 * characters given by a CharIterator over those rows. Pages that start past the last row end the
 * job with NO_SUCH_PAGE.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.IOException;

/**
 * Prints an editor's text in pages, as the printing settings say: the font, the margins in percent
 * of the page, the syntax colours and font styles, the method separators, the line numbers and a
 * header with the title and the page number. Long lines are cut at the right margin.
 */
public class EditorPrinter implements Printable {
    private final CodeArea editor;
    private final String title;
    private final Configuration conf;

    public EditorPrinter(CodeArea editor, String title, Configuration conf) {
        this.editor = editor;
        this.title = title;
        this.conf = conf;
    }

    private int intValue(String key) {
        return ((Integer) conf.getValue(key)).intValue();
    }

    private boolean isSet(String key) {
        return ((Boolean) conf.getValue(key)).booleanValue();
    }

    public int print(Graphics g, PageFormat page, int pageIndex) {
        String family = (String) conf.getValue("PRINTER_FONT_FAMILY");
        int size = intValue("PRINTER_FONT_SIZE");
        // The array is indexed by style value, as fonts[Font.BOLD] below relies on.
        Font[] fonts = new Font[4];
        for (int i = 0; i < fonts.length; i++) {
            fonts[i] = FontSupport.createFont(family.equals("Default") ? "Monospaced" : family, i, size);
        }
        FontMetrics fm = g.getFontMetrics(fonts[0]);
        int lineHeight = fm.getHeight();
        int charWidth = fm.charWidth('M');
        // Example: imageable x 72, width 468 and a left bound of 10 percent give 72 + 46.8,
        // truncated to 118.
        int left = (int) (page.getImageableX() + page.getImageableWidth() * intValue("PRINTER_LEFT_BOUND") / 100);
        int right = (int) (page.getImageableX() + page.getImageableWidth() * (100 - intValue("PRINTER_RIGHT_BOUND")) / 100);
        int top = (int) (page.getImageableY() + page.getImageableHeight() * intValue("PRINTER_TOP_BOUND") / 100);
        int bottom = (int) (page.getImageableY() + page.getImageableHeight() * (100 - intValue("PRINTER_BOTTOM_BOUND")) / 100);
        if (isSet("PRINTER_HEADERS")) {
            top += 2 * lineHeight;
        }
        SourceScanner document = editor.getDocument();
        // At least one row per page, so the page arithmetic never divides by zero. For example,
        // 600 points at a line height of 12 give 50 rows, so page index 2 starts at row 100.
        int rowsPerPage = Math.max(1, (bottom - top) / lineHeight);
        int first = pageIndex * rowsPerPage;
        if (first >= document.getTokenCount()) {
            return NO_SUCH_PAGE;
        }
        int last = Math.min(document.getTokenCount(), first + rowsPerPage) - 1;
        // The clip cuts long lines at the right margin. It starts at the imageable top so that the
        // header, drawn above top, stays visible.
        g.setClip(left, (int) page.getImageableY(), right - left, bottom - (int) page.getImageableY());
        if (isSet("PRINTER_HEADERS")) {
            // Rounds up: 101 rows at 50 per page give 3 pages.
            int pages = (document.getTokenCount() + rowsPerPage - 1) / rowsPerPage;
            g.setColor(Color.black);
            g.setFont(fonts[Font.BOLD]);
            g.drawString(title, left, top - 2 * lineHeight + fm.getAscent());
            String number = "Page " + (pageIndex + 1) + " of " + pages;
            g.drawString(number, right - g.getFontMetrics().stringWidth(number), top - 2 * lineHeight + fm.getAscent());
            g.drawLine(left, top - lineHeight / 2, right, top - lineHeight / 2);
        }
        int textLeft = left;
        if (isSet("PRINTER_LINE_NUMBERS")) {
            // The gutter holds the digits of the largest row number plus one character of gap. For
            // 1000 rows that is 5 character widths.
            textLeft += (String.valueOf(document.getTokenCount()).length() + 1) * charWidth;
            g.setFont(fonts[0]);
            g.setColor(Color.gray);
            for (int row = first; row <= last; row++) {
                String number = String.valueOf(row + 1);
                g.drawString(number, textLeft - charWidth - fm.stringWidth(number), top + (row - first) * lineHeight + fm.getAscent());
            }
        }
        CharIterator chars = new CharIterator(editor, document, first, last);
        String separator = System.getProperty("line.separator");
        int row = first;
        int column = 0;
        boolean rowEnded = false;
        try {
            for (int c = chars.read(); ; c = chars.read()) {
                // With a two-character separator such as "\r\n", the first character ends the row
                // and sets rowEnded, so the separator line is drawn once. Only the last character
                // moves on to the next row.
                if (c == -1 || separator.indexOf(c) != -1) {
                    if (!rowEnded && chars.getBackground() != null && isSet("PRINTER_SEPARATORS")) {
                        g.setColor(chars.getBackground());
                        int y = top + (row - first + 1) * lineHeight - 1;
                        g.drawLine(textLeft, y, right, y);
                    }
                    rowEnded = true;
                    if (c == -1) {
                        break;
                    }
                    if (c == separator.charAt(separator.length() - 1)) {
                        row++;
                        column = 0;
                        rowEnded = false;
                    }
                } else if (c == '\t') {
                    // Moves to the next tab stop: a tab size of 4 takes column 5 to 8.
                    column += editor.getTabSize() - column % editor.getTabSize();
                } else {
                    g.setColor(isSet("PRINTER_COLORS") ? chars.getForeground() : Color.black);
                    // The low two bits of the iterator's value pick one of the four fonts.
                    g.setFont(fonts[isSet("PRINTER_FONT_STYLES") ? chars.getLineCount() & 3 : 0]);
                    g.drawString(String.valueOf((char) c), textLeft + column * charWidth, top + (row - first) * lineHeight + fm.getAscent());
                    column++;
                }
            }
        } catch (IOException e) {
            // This print declares no checked exceptions, so a read failure leaves as an unchecked
            // one.
            throw new IllegalStateException(e.toString());
        }
        return PAGE_EXISTS;
    }
}
