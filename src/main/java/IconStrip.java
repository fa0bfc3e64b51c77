/*
 * Draws a grid of icon-and-label cells that wraps to the component's width and keeps one selected
 * cell, chosen by a mouse press or the arrow keys. Paging, hit testing and painting each recompute
 * the same cell size from all icons and labels, so every cell is as wide and tall as the largest
 * item needs, and a row holds width / cellWidth cells. Selection changes go through
 * setSelectedIndex, which passes the new index to each registered IndexChangeListener through
 * indexRemoved. A double click on a cell calls indexInserted with that cell's index.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

//      |===========|===========|===========|===========|
//      |           |           |           |           |
//      |           |           |           |           |
//      |           |           |           |           |
//   5px|           |           |           |           |
//      |           |           |           |           |
//   5px|       |   |       |   |       |   |       |   |
//      |===========|===========|===========|===========|
//      |           |           |           |           |
//      |           |           |           |           |
//      |           |           |           |           |
//   5px|           |           |           |           |
//      |           |           |           |           |
//   5px|       |   |       |   |       |   |       |   |
//      |===========|===========|===========|===========|
//      |           |           |           |           |
//      |           |           |           |           |
//      |           |           |           |           |
//   5px|           |           |           |           |
//      |           |           |           |           |
//   5px|       |   |       |   |       |   |       |   |
//      |===========|===========|===========|===========|

public class IconStrip extends JComponent
{
    /**
     * Holds the icons. The constructor makes sure it and labels have the same length.
     */
    private Icon [] listeners;
    private String [] labels;
    private int selectedIndex;

    /**
     * Holds the registered IndexChangeListener objects, which are called in the order they were
     * added.
     */
    private Vector listeners2;

    /**
     * Returns the vector itself, not a copy, so the mouse handler below can walk the live list.
     */
    public static Vector getListeners(IconStrip n)
    {
        return n.listeners2;
    }

	public IconStrip(Icon [] icons, String [] labels)
	{
        // Null or mismatched arrays are replaced by empty ones, so every loop can index both
        // arrays with the same i. An empty strip paints only its background and ignores clicks and
        // keys.
        if (icons == null || labels == null ||
            icons.length != labels.length) {
            icons = new Icon [0];
            labels = new String [0];
        }

		this.listeners = icons;
        this.labels = labels;
        this.selectedIndex = 0;

        /* list of IndexChangeListeners */
        this.listeners2 = new Vector();

		this.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e)
			{
                // Selects the cell under the press, then takes focus even when the press misses
                // every cell, because the arrow key bindings below act only while the strip is
                // focused.
                int index = indexAtPoint(IconStrip.this, e.getX(), e.getY());

                if (index != -1)
                    setSelectedIndex(index);

                requestFocus();
			}

            public void mouseClicked(MouseEvent e)
            {
                // A double click reports the cell under the pointer through indexInserted. The
                // press that came before it has already selected that cell.
                if (e.getClickCount() == 2) {
                    int index = indexAtPoint(IconStrip.this,
                                              e.getX(), e.getY());

                    if (index != -1) {
                        for (int i=0; i<getListeners(IconStrip.this).size(); i++)
                            ((IndexChangeListener)getListeners(IconStrip.this).elementAt(i)).indexInserted(index);
                    }
                }
            }
		});

        /* key bindings */
        this.setFocusable(true);
        // Up and down move by a whole row, and left and right by one cell. Each action goes
        // through the static helpers below.
        this.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                pageUp(IconStrip.this);
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0),
                JComponent.WHEN_FOCUSED);
        this.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                pageDown(IconStrip.this);
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0),
                JComponent.WHEN_FOCUSED);
        this.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                stepLeft(IconStrip.this);
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0),
                JComponent.WHEN_FOCUSED);
        this.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                stepRight(IconStrip.this);
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0),
                JComponent.WHEN_FOCUSED);

        // The selected label is drawn in different colors with and without focus, so a focus
        // change must repaint.
        this.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e)
            {
                repaint();
            }

            public void focusLost(FocusEvent e)
            {
                repaint();
            }
        });
	}

    public void addListener(IndexChangeListener listener)
    {
        this.listeners2.addElement(listener);
    }

    public int getSelectedIndex()
    {
        return this.selectedIndex;
    }

    public void setSelectedIndex(int index)
    {
        // Setting the current index again does nothing and notifies no one. No range check is made
        // here, and the callers in this class pass only indices inside the arrays.
        if (index != this.selectedIndex) {
            this.selectedIndex = index;

            // Listeners run after the field is updated, so a listener that calls getSelectedIndex
            // sees the new value.
            for (int i=0; i<this.listeners2.size(); i++)
                ((IndexChangeListener)this.listeners2.elementAt(i)).
                    indexRemoved(this.selectedIndex);

            repaint();
        }
    }

    private void movePageBackward()
    {
        // With no cells w would stay 0, and the division below would be by zero.
        if (this.listeners.length == 0)
            return;

        Dimension size = getSize();
        FontMetrics fm = getFontMetrics(getFont());

        int w = 0, h = 0;
        for (int i=0; i<this.labels.length; i++) {
            // Each cell gets 5 px of padding on each side of the wider of icon and label, so w and
            // h are at least 10 for any non-empty strip.
            int tmpw = 10 + Math.max(listeners[i].getIconWidth(),
                    fm.stringWidth(this.labels[i]));
            int tmph = 10 + listeners[i].getIconHeight() + 5 + fm.getHeight();

            if (tmpw > w)
                w = tmpw;
            if (tmph > h)
                h = tmph;
        }

        // Gives the number of cells per row: a width of 300 and a w of 70 give 4. When the strip
        // is narrower than one cell this is 0, and the move below leaves the selection unchanged.
        int parts = size.width / w;

        if (this.selectedIndex >= parts)
            this.setSelectedIndex(this.selectedIndex - parts);
    }

    public static void pageUp(IconStrip n)
    {
        n.movePageBackward();
    }

    private void movePageForward()
    {
        if (this.listeners.length == 0)
            return;

        Dimension size = getSize();
        FontMetrics fm = getFontMetrics(getFont());

        int w = 0, h = 0;
        for (int i=0; i<this.labels.length; i++) {
            int tmpw = 10 + Math.max(listeners[i].getIconWidth(),
                    fm.stringWidth(this.labels[i]));
            int tmph = 10 + listeners[i].getIconHeight() + 5 + fm.getHeight();

            if (tmpw > w)
                w = tmpw;
            if (tmph > h)
                h = tmph;
        }

        int parts = size.width / w;

        // Moves down one row only when a cell exists there. With 4 per row and 10 cells, index 5
        // goes to 9, but index 6 stays because 10 is not below 10.
        if (this.selectedIndex + parts < this.listeners.length)
            this.setSelectedIndex(this.selectedIndex + parts);
    }

    public static void pageDown(IconStrip n)
    {
        n.movePageForward();
    }

    private void selectPrevious()
    {
        if (this.selectedIndex > 0)
            this.setSelectedIndex(this.selectedIndex - 1);
    }

    public static void stepLeft(IconStrip n)
    {
        n.selectPrevious();
    }

    private void selectNext()
    {
        // Stops at the last cell. With no cells, length - 1 is -1, so nothing moves.
        if (this.selectedIndex < this.listeners.length - 1)
            this.setSelectedIndex(this.selectedIndex + 1);
    }

    public static void stepRight(IconStrip n)
    {
        n.selectNext();
    }

    private int indexAt(int x, int y)
    {
        if (this.listeners.length == 0)
            return -1;

        Dimension size = getSize();
        FontMetrics fm = getFontMetrics(getFont());

        int w = 0, h = 0;
        for (int i=0; i<this.labels.length; i++) {
            int tmpw = 10 + Math.max(listeners[i].getIconWidth(),
                                     fm.stringWidth(this.labels[i]));
            int tmph = 10 + listeners[i].getIconHeight() + 5 + fm.getHeight();

            if (tmpw > w)
                w = tmpw;
            if (tmph > h)
                h = tmph;
        }

        int parts = size.width / w;

        // Finds the column and row of the point in whole cells, and a point right of the last full
        // column gives -1. Example: with w 70, h 60 and 4 per row, the point (150, 130) is column
        // 2, row 2, so the index is 2*4+2 = 10, returned only if there are more than 10 cells.
        int selectedX = x / w;
        if (selectedX >= parts)
            return -1;

        int selectedY = y / h;

        int dst = selectedY * parts + selectedX;
        // Points below the last cell, or in the empty tail of the last row, give -1.
        if (dst >= this.labels.length)
            return -1;

        return dst;
    }

    public static int indexAtPoint(IconStrip n, int x, int y)
    {
        return n.indexAt(x, y);
    }

	public void paint(Graphics g)
	{
        TextAntialiasing.applyNonMacHint(g);

		Dimension size = getSize();

        // The background is filled before the empty check, so an empty strip still paints its
        // whole area.
        g.setColor(UIManager.getColor("TextField.background"));
		g.fillRect(0, 0, size.width, size.height);

        if (this.listeners.length == 0)
            return;

        FontMetrics fm = getFontMetrics(getFont());

        int w = 0, h = 0;
        for (int i=0; i<this.labels.length; i++) {

            int tmpw = 10 + Math.max(listeners[i].getIconWidth(),
                                     fm.stringWidth(this.labels[i]));
            int tmph = 10 + listeners[i].getIconHeight() + 5 + fm.getHeight();

            if (tmpw > w)
                w = tmpw;
            if (tmph > h)
                h = tmph;
        }

        // Cells are laid out row by row, parts to a row. When parts is 0, every cell after the
        // first starts a new row.
        int parts = size.width / w;
        int currentX = 0, currentY = 0;

        for (int i=0; i<this.labels.length; i++) {
            int x = currentX * w;
            int y = currentY * h;

            // The icon is centered in its cell 5 px below the top, which matches the padding
            // counted in h.
            listeners[i].paintIcon(this, g,
                                   x + (w - listeners[i].getIconWidth()) / 2,
                                   y + 5);

            if (i == this.selectedIndex) {
                Color fg;
                Color bg;
                if (hasFocus()) {
                    fg = UIManager.getColor("TextField.selectionForeground");
                    bg = UIManager.getColor("TextField.selectionBackground");
                } else {
                    fg = UIManager.getColor("TextField.foreground");
                    bg = UIManager.getColor("TextField.inactiveBackground");
                }

                g.setColor(bg);
                // The highlight is a rectangle 1 px larger on each side than the label text,
                // placed with the same centering and bottom padding that drawString uses below.
                g.fillRect(x + (w - fm.stringWidth(this.labels[i])) / 2 - 1,
                           y + h - fm.getHeight() - 5 - 1,
                           fm.stringWidth(this.labels[i]) + 2,
                           fm.getHeight() + 2);
                g.setColor(fg);
            } else {
                g.setColor(UIManager.getColor("TextField.foreground"));
            }

            // The baseline is placed so that the label's descent ends 5 px above the bottom of the
            // cell.
            g.drawString(this.labels[i],
                         x + (w - fm.stringWidth(this.labels[i])) / 2,
                         y + h - fm.getDescent() - 5);

            if (++currentX >= parts) {
                currentX = 0;
                ++currentY;
            }
        }
	}
}
