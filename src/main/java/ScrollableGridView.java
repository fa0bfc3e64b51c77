import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.Point;
import java.io.Serializable;

import javax.swing.JComponent;
import javax.swing.Scrollable;

/**
 * Viewport over a CodeArea that scrolls in whole rows and columns. topRow and leftColumn hold the
 * position, and viewPosition is derived from them.
 */
public class ScrollableGridView extends ScrollableViewport implements CellChangeListener
{
	//{{{ ScrollableGridView constructor

	public ScrollableGridView(int syncMode_)
	{
		super(syncMode_);
	}

	public LayoutManager createLayoutManager()
	{
		return new ViewportLayout();
	}
	//}}}

	//{{{  getCodeArea() method

	public CodeArea getCodeArea()
	{
		return (CodeArea) getView();
	}
	//}}}

	//{{{  getTopRow() method
	/**
	 * Returns the first visible row.
	 */
	public int getTopRow()
	{
		return topRow;
	}
	//}}}

	//{{{  getLeftColumn() method
	/**
	 * Returns the first visible column.
	 */
	public int getLeftColumn()
	{
		return leftColumn;
	}
	//}}}

	//{{{  ensureRowVisible() method
	/**
	 * Ensures that a row is visible.
	 * @param row The row to make visible.
	 */
	public void ensureRowVisible(int row)
	{
		if (getCodeArea().getDocument().getLineCount() <= getVisibleRowCount())
			return;

		int k = getCodeArea().getCaretRow();

		// Scrolling keeps the caret's offset from the top, capped at 4. For example, with topRow
		// 10, caret 20 and row 12, the offset is 4, giving top row 8.
		if (row <= (topRow + 3))
		{
			// scroll up
			if (k > (topRow + 4))
				k = (topRow + 4);

			int offset = (k - topRow);
			int newTopRow = (row - offset);

			if (newTopRow < 0)
				newTopRow = 0;

			setTopRow(newTopRow);
		}
		else if (row >= (topRow + getVisibleRowCount() - 4))
		{
			// scroll down
			if (k < (topRow + getVisibleRowCount() - 4))
				k = (topRow + getVisibleRowCount() - 4);

			// The offset is raised to at least visible rows minus 4. For example, with top 0, 20
			// visible rows, caret 5 and row 17, the offset is 16, giving top row 1.
			int offset = (k - topRow);
			int newTopRow = (row - offset);

			if (newTopRow < 0)
				newTopRow = 0;

			setTopRow(newTopRow);
		}
	}
	//}}}

	//{{{  setLeftColumn() method
	/**
	 * Sets the left column to be displayed.
	 *
	 * @param leftColumn The left column
	 */
	public void setLeftColumn(int leftColumn)
	{
		this.leftColumn = leftColumn;
		updateViewPosition();
	}
	//}}}

	//{{{  setTopRow() method
	/**
	 * Sets the top row to be displayed.
	 *
	 * @param topRow The top row
	 */
	public void setTopRow(int topRow)
	{
		this.topRow = topRow;
		updateViewPosition();
	}
	//}}}

	//{{{  animateToRow() method
	/**
	* Animates scrolling to the specified position.
	*
	* @param row The row to animate to
	*/
	public void animateToRow(int row)
	{
		// Moves of 2 to 9 rows are animated, painting every second intermediate row with a 5 ms
		// pause. For example, going from 0 to 6 paints rows 2 and 4, then sets 6. Other distances
		// jump directly.
		int delta = (row - topRow);

		if (delta == 0)
			return;

		int abs = Math.abs(delta);
		// sign is +1 or -1. delta is nonzero here, so there is no division by zero.
		int sign = delta / abs;

		if (abs > 1 && abs < 10)
		{
			int count = 0;
			for (int i = (topRow + sign); i != row; i += sign)
			{
				count++;
				if (count % 2 == 0)
				{
					count = 0;
					topRow = i;
					updateViewPosition();
					// Painting through the parent's Graphics shows each step before the pause. The
					// Graphics is disposed after use.
					Graphics g = getParent().getGraphics();
					if (g != null)
					{
						getParent().update(g);
						g.dispose();
					}
					try
					{
						Thread.sleep(5);
					}
					catch (InterruptedException i_)
					{
					}
				}
			}
		}

		topRow = row;
		updateViewPosition();
	}
	//}}}

	//{{{  getVisibleRowCount() method
	/**
	 * Returns number of rows visible in this grid.
	 */
	public int getVisibleRowCount()
	{
		int lineHeight = getCodeArea().getLineHeight();
		// Only whole rows count. For example, 100 px with 16 px lines gives 6. The line height
		// must be nonzero.
		return getViewportSize().height / lineHeight;
	}
	//}}}

	//{{{  getVisibleColumnCount() method
	/**
	 * Returns number of columns visible in this grid.
	 */
	public int getVisibleColumnCount()
	{
		int charWidth = getCodeArea().getCharWidth();
		return getViewportSize().width / charWidth;
	}
	//}}}

	//{{{  updateViewPosition() method
	/**
	 * Updates the view position using the top row and
	 * left column values.
	 */
	public void updateViewPosition()
	{
		// For example, leftColumn 3 with 8 px characters gives x = 24.
		viewPosition.x = leftColumn * getCodeArea().getCharWidth();
		viewPosition.y = topRow * getCodeArea().getLineHeight();
		setViewPosition(viewPosition);
	}
	//}}}

	//{{{  setView() method
	/**
	 * Adds a caret listener so that the viewport
	 * scrolls when the caret is not visible
	 */
	public void setView(Component view)
	{
		// The listener is detached from the old area before the view is replaced, so only the
		// current area drives scrolling.
		if (getCodeArea() != null)
			getCodeArea().removeCaretListener(this);

		super.setView(view);

		if (view instanceof CodeArea)
			getCodeArea().addCaretListener(this);
	}
	//}}}

	//{{{  scrollPageBackward
	public int scrollPageBackward()
	{
		int k = getCodeArea().getCaretRow();
		// A page is two thirds of the visible rows plus one, so 30 rows gives 21. The caret stops
		// at row 0, and the view scrolls only when the caret would leave the top. The new caret
		// row is returned and the caret is not moved here.
		int nLines = getVisibleRowCount() * 2 / 3 + 1;

		if (k - nLines < 0)
			nLines = k;

		k -= nLines;

		if (k < getTopRow())
			setTopRow(Math.max(getTopRow() - nLines, 0));

		return k;
	}
	//}}}

	//{{{  scrollPageForward
	public int scrollPageForward()
	{
		int k = getCodeArea().getCaretRow();
		int nLines = getVisibleRowCount() * 2 / 3 + 1;

		// The target is clamped to the last line, lineCount - 1.
		if (k + nLines > (getCodeArea().getDocument().getLineCount() - 1))
			nLines = getCodeArea().getDocument().getLineCount() - k - 1;

		k += nLines;

		if (k >= getTopRow() + getVisibleRowCount())
			setTopRow(getTopRow() + nLines);

		return k;
	}
	//}}}

	//{{{  clampViewport() method
	/**
	 * Repositions the view to display the caret if required.
	 * @return true if the viewport changed, else false.
	 */
	public boolean clampViewport()
	{
		if (!isShowing())
			return false;

		boolean changed = false;
		CodeArea ta = getCodeArea( );
		int k = ta.getCaretRow( );
		// Visual columns are the unit leftColumn and getVisibleColumnCount use.
		int dot = ta.getVisualColumn( ta.getCaretColumn( ), k );
		int rowCount = getVisibleRowCount();
		int visibleColumnCount = getVisibleColumnCount();

		// With no visible rows or columns (a viewport still being laid out can be negative in
		// size) the ranges below are empty, so clamping waits until the viewport has its size.
		clampDelayed = rowCount <= 0 || visibleColumnCount <= 0;
		if (clampDelayed)
		{
			// be lazy, delay clamping
			return false;
		}

		if (k < topRow)
		{
			changed = true;
			topRow = k;
		}

		// Scroll just enough that the caret lands on the last visible row. For example, 20 rows
		// with caret 45 gives topRow 26.
		if (k > topRow + rowCount - 1)
		{
			changed = true;
			topRow = k - rowCount + 1;
		}

		if (dot < leftColumn)
		{
			changed = true;
			leftColumn = dot;
		}

		if (dot > leftColumn + visibleColumnCount - 1)
		{
			changed = true;
			leftColumn = dot - visibleColumnCount + 1;
		}

		if (changed)
		{
			updateViewPosition();
		}

		return changed;
	}
	//}}}

	/**
	 * A clamp that was delayed for want of rows is done once the viewport has its size.
	 */
	public void setBounds(int x, int y, int width, int height)
	{
		super.setBounds(x, y, width, height);
		if (clampDelayed)
			clampViewport();
	}

	//{{{  onCellChanged() method
	/**
	 * Callback for caret repositioning events.
	 * @param grid The grid involved.
	 * @param row The row involved.
	 * @param col The column involved.
	 * @param selected true if the entire selection changed, false
	 * otherwise.
	 */
	public void onCellChanged(CodeArea grid, int row, int col, boolean selected)
	{
		// Every caret change reclamps. The selected flag is not used.
		clampViewport();
	}
	//}}}

	//{{{  Private members

	//{{{  fields

	//{{{  topRow field
	private int topRow;
	//}}}

	//{{{  leftColumn field
	private int leftColumn;
	//}}}

	//{{{  viewPosition field
	private Point viewPosition;
	//}}}

	// Set while clampViewport waits for the viewport's size.
	private boolean clampDelayed;
	//}}}

	//{{{  instance initializer
	{
		// The Point is reused by every updateViewPosition call.
		viewPosition = new Point();
	}
	//}}}
	//}}}

	//{{{  Inner classes

	//{{{  ViewportLayout class


	/**
	* Lays out the code area inside the grid view.
	*/
	protected static class ViewportLayout implements LayoutManager, Serializable
	{

		/** Adds the specified component to the layout. Not used
		* by this class.
		* @param name the name of the component
		* @param c the component to be added
		*/
		public void addLayoutComponent(String name, Component c)
		{
		}

		/**
		* Removes the specified component from the layout. Not used by
		* this class.
		* @param c the component to remove
		*/
		public void removeLayoutComponent(Component c)
		{
		}

		/**
		* Returns the preferred dimensions for this layout given the components
		* in the specified target container.
		* @param parent the Container that needs to be laid out
		* @return the preferred dimensions to lay out the subcomponents of the
		*          specified container
		* @see Container
		* @see #minimumLayoutSize
		* @see java.awt.GridBagLayout#preferredLayoutSize
		*/
		public Dimension preferredLayoutSize(Container parent)
		{
			ScrollableViewport vp = (ScrollableViewport) parent;
			Component view = vp.getView();

			if (view == null)
				return new Dimension(0, 0);
			else if (view instanceof Scrollable)
				return ((Scrollable) view).getPreferredScrollableViewportSize();
			else
				return view.getPreferredSize();
		}

		/**
		* Returns the minimum dimensions needed to layout the components
		* contained in the specified target container.
		* @param parent the component which needs to be laid out
		* @return the minimum dimensions to lay out the subcomponents of the
		*          specified container
		* @see #preferredLayoutSize
		* @see java.awt.GridBagLayout#minimumLayoutSize
		* @see java.awt.Container
		*/
		public Dimension minimumLayoutSize(Container parent)
		{
			// Fixed 4 x 4 minimum, whatever the view.
			return new Dimension(4, 4);
		}

		/**
		* Defines the size of the viewport coordinate system.
		*/
		public void layoutContainer(Container parent)
		{
			ScrollableGridView vp = (ScrollableGridView) parent;

			Component view = vp.getView();
			Scrollable scrollable = null;

			if (view == null)
				return;

			if (view instanceof Scrollable)
				scrollable = (Scrollable) view;

			vp.getInsets();
			Dimension prefSize = view.getPreferredSize();
			Dimension vpSize = vp.getSize();
			Dimension extentSize = vpSize;
			Dimension viewSize = prefSize;

			if (scrollable != null)
			{
				if (scrollable.getScrollableTracksViewportWidth())
					viewSize.width = vpSize.width;

				if (scrollable.getScrollableTracksViewportHeight())
					viewSize.height = vpSize.height;
			}

			// Don't remove this line unless you know what you're doing
			viewSize.width += extentSize.width - vp.getCodeArea().getCharWidth();
			viewSize.height += extentSize.height - vp.getCodeArea().getLineHeight();
			// The padding above lets the last row and column reach the top-left edge. For example,
			// 20 lines of 16 px in a 320 px viewport give a height of 624, so the maximum y of 304
			// is row 19.
			vp.setViewSize(viewSize);

			// reset the scroll position when all rows or all columns
			// of the grid fit into the visible area

			if (vp.getVisibleRowCount() >= ((CodeArea) view).getDocument().getLineCount())
				vp.setTopRow(0);
			if (vp.getVisibleColumnCount() >= ((CodeArea) view).getMaxLineWidth())
				vp.setLeftColumn(0);
		}

		public ViewportLayout()
		{
		}
	}
	//}}}

	//{{{  setViewSize() method
	public void setViewSize(Dimension newSize)
	{
		Component view = getView();
		if (view == null)
			return;

		// The view is resized and the event fired only when the size actually changes.
		if (!newSize.equals(view.getSize()))
		{
			JComponent c = (JComponent) view;

			super.viewSizedByUser = true;

			synchronized (this)
			{
				view.setSize(newSize);
			}

			fireStateChanged();
		}
	}
	//}}}

	//{{{  fireStateChanged() method
	public void fireStateChanged()
	{
		// Made public so that callers outside the viewport hierarchy can fire change events.
		super.fireStateChanged();
	}
	//}}}

	//}}}
}
