/*
 * Builds a scroll pane around a ScrollableGridView whose scroll bars count rows and columns rather
 * than pixels. The layout from createScrollPaneLayout splits the inner area into a column header
 * strip on top, a row header strip on the left, bars on the right and bottom, and the viewport in
 * the rest. It then places the corner components and calls updateScrollBars. That method reads the
 * grid's position and visible counts and the table's line count and widest line, sets both bars,
 * aligns the headers, and revalidates the viewport when a range changes. The bar listeners send
 * each bar value back to the grid as its top row or left column.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.Serializable;

import javax.swing.BoundedRangeModel;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * a scroll pane for a ScrollableGridView, laying out its own bars and headers.
 */
public class BarScrollPane extends ViewportScrollPane {
	/**
	 * Passes the table and the line and column limits straight to the superclass constructor.
	 */
	public BarScrollPane(CodeArea table, int maxLinesOnView, int maxColumnsOnView) {
		super(table, maxLinesOnView, maxColumnsOnView);
	}

	public BarScrollPane() {
		// The default pane has no table and passes limits of 20 lines and 30 columns.
		this(null, 20, 30);
	}

	// ////////////////////////////////////////////////////////////
	// model access
	// ////////////////////////////////////////////////////////////

	public ScrollableGridView getScrollModel() {
		// The cast holds because setViewport rejects any viewport that is not a
		// ScrollableGridView.
		return (ScrollableGridView) getViewport();
	}
	
	public boolean isOpaque(){
		return true;
	}
	
	public ScrollableViewport createViewport() {
		// Supplies the grid view that getScrollModel casts to; the argument is passed through
		// unchanged.
		return new ScrollableGridView(5);
	}

	/**
	 * set viewport.
	 * @param viewport a ScrollableGridView
	 */
	public void setViewport(ScrollableViewport viewport) {
		// Only grid views are accepted, so the casts in getScrollModel and the listeners cannot
		// fail; anything else, null included, throws IllegalArgumentException.
		if (viewport instanceof ScrollableGridView) {
			super.setViewport(viewport);
		} else {
			throw new IllegalArgumentException();
		}
	}
	
	public CodeArea getTable() {
		// Returns null until a viewport is installed, so callers must handle a pane with no table.
		if (viewport != null) {
			return getScrollModel().getCodeArea();
		} else {
			return null;
		}
	}

	// ////////////////////////////////////////////////////////////
	// bar setting
	// ////////////////////////////////////////////////////////////
	
	/*
	 * create a horizontal scroll bar
	 */
	public JScrollBar createHorizontalScrollBar() {
		JScrollBar b = new JScrollBar(JScrollBar.HORIZONTAL);
		// A non-focusable bar does not take keyboard focus when it is clicked.
		b.setFocusable(false);
		// This client property tells look and feels that read it that the bar is embedded in a
		// scroll pane rather than standing alone.
		b.putClientProperty("JScrollBar.isFreeStanding", new Boolean(false));
		return b;
	}

	public JScrollBar createVerticalScrollBar() {
		JScrollBar b = new JScrollBar(JScrollBar.VERTICAL);
		b.setFocusable(false);
		b.putClientProperty("JScrollBar.isFreeStanding", new Boolean(false));
		return b;
	}

	public JScrollBar getHorizontalScrollBar() {
		return horizontalScrollBar;
	}

	public JScrollBar getVerticalScrollBar() {
		return verticalScrollBar;
	}
	
	
	/**
	 * Delegates unchanged to the superclass.
	 */
	public void setViewportView(Component l) {
		super.setViewportView(l);
	}

	// ////////////////////////////////////////////////////////////
	// bar validating
	// ////////////////////////////////////////////////////////////
	private int lastWidth, lastHeight;// for validating
	
	/**
	 * synchronize bar position.
	 * validate main view if the scroll range changed.
	 */
	public void updateScrollBars() {
		ScrollableGridView model = getScrollModel();
		JScrollBar vsb = getVerticalScrollBar();
		JScrollBar hsb = getHorizontalScrollBar();
		
		// Until a grid view with a view exists there is nothing to size, so the bars keep their
		// current values.
		if(model==null||model.getView()==null){
			return;// not intialized
		}
		int y = model.getTopRow();
		int x = model.getLeftColumn();
		int maxVisibleLines = model.getVisibleRowCount();
		int maxVisibleColumns = model.getVisibleColumnCount();
		// The range covers every line plus one screen minus one so the last line can become the
		// top row; with 100 lines and 20 visible rows, max is 119, extent 20 and the largest value
		// 99.
		int height = getTable().getDocument().getLineCount() + maxVisibleLines - 1;
		int width = getTable().getMaxLineWidth() + maxVisibleColumns - 1;
		if (vsb != null) {
			int max = height;
			int extent = maxVisibleLines;
			// The value is clamped to 0..max-extent; a top row of 110 in the example above becomes
			// 99, and a negative result from a tiny range becomes 0.
			vsb.setValues(Math.max(0, Math.min(y, max - extent)), extent, 0, max);
			// A page click moves about two thirds of a screen: 20 visible rows give 20*2/3+1 = 14
			// rows.
			vsb.setBlockIncrement(maxVisibleLines * 2 / 3 + 1);
		}

		if (hsb != null) {
			// Here the range is one larger than the computed width: a widest line of 50 with 30
			// visible columns gives width 79, max 80 and a largest value of 50.
			int max = width + 1;
			int extent = maxVisibleColumns;
			hsb.setValues(Math.max(0, Math.min(x, max - extent)), extent, 0, max);
			hsb.setBlockIncrement(maxVisibleColumns * 2 / 3 + 1);
		}

		// The row header follows the grid's vertical pixel position only, keeping its own x.
		if (rowHeader != null) {
			Point p = rowHeader.getViewPosition();
			p.y = model.getViewPosition().y;
			rowHeader.setViewPosition(p);
		}
		// The column header follows only the grid's horizontal pixel position.
		if (columnHeader != null) {
			Point p = columnHeader.getViewPosition();
			p.x = model.getViewPosition().x;
			columnHeader.setViewPosition(p);
		}
		
		boolean changed=false;
		if (width != lastHeight) {
			lastHeight = width;
			changed = true;
		}
		if (height != lastWidth) {
			lastWidth = height;
			changed = true;
		}
		// Revalidation is requested only when a computed range differs from the one stored on the
		// previous call, and updateScrollBars runs at the end of every layout pass.
		if(changed)
			getViewport().revalidate();		
	}

	// ////////////////////////////////////////////////////////////
	// listeners
	// ////////////////////////////////////////////////////////////

	protected class HorizontalScrollListener implements ChangeListener, Serializable {
		/**
		 * The bar value is a column index, because updateScrollBars sets the horizontal range in
		 * columns.
		 */
		public void stateChanged(ChangeEvent e) {
			// Bar changes that arrive before a viewport is installed are ignored.
			if (getViewport() != null) {
				BoundedRangeModel m = (BoundedRangeModel) e.getSource();
				getScrollModel().setLeftColumn(m.getValue());
			}
		}
	}

	public ChangeListener createHorizontalScrollListener() {
		return new HorizontalScrollListener();
	}

	protected class VerticalScrollListener implements ChangeListener, Serializable {
		/**
		 * The bar value becomes the grid's top row, matching the row-based range set in
		 * updateScrollBars.
		 */
		public void stateChanged(ChangeEvent e) {
			if (getViewport() != null) {
				BoundedRangeModel m = (BoundedRangeModel) e.getSource();
				getScrollModel().setTopRow(m.getValue());
			}
		}
	}

	public ChangeListener createVerticalScrollListener() {
		return new VerticalScrollListener();
	}
	
	// ////////////////////////////////////////////////////////////
	// ScrollableViewport
	// ////////////////////////////////////////////////////////////	

	/**
	 * makes the given line visible.
	 * @param line the line to show
	 */
	public void setRowCount(int line) {
		// Asks the grid to scroll until the given line is in view; no count is stored.
		getScrollModel().ensureRowVisible(line);
	}

	/**
	 * returns a layout to scroll main-view both vertical/horizontal. it modifies
	 * view-rectangle to insert/remove scroll bar.
	 * 
	 * @return a LayoutManager to scroll
	 */
	public LayoutManager createScrollPaneLayout() {
		return new LayoutManager() {
			public void addLayoutComponent(String s, Component c) {
			}

			public void removeLayoutComponent(Component c) {
			}

			// Sums the insets and the viewport's preferred size, adds the row header's width and
			// the column header's height when they are visible, then adds each bar by its policy.
			public Dimension preferredLayoutSize(Container parent) {
				Insets i = parent.getInsets();
				int w = i.left + i.right;
				int h = i.top + i.bottom;
				Dimension viewPreferredSize = null;
				Dimension viewSize = null;
				Component view = null;
				if (getViewport() != null) {
					viewPreferredSize = getViewport().getPreferredSize();
					viewSize = getViewport().getViewSize();
					view = getViewport().getView();
				}
				if (viewPreferredSize != null) {
					w += viewPreferredSize.width;
					h += viewPreferredSize.height;
				}
				if (headerModelOf(BarScrollPane.this) != null && headerModelOf(BarScrollPane.this).isVisible())
					w += headerModelOf(BarScrollPane.this).getPreferredSize().width;
				if (sideHeaderModelOf(BarScrollPane.this) != null && sideHeaderModelOf(BarScrollPane.this).isVisible())
					h += sideHeaderModelOf(BarScrollPane.this).getPreferredSize().height;
				if (getVerticalScrollBar() != null && getVerticalPolicy() != ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER) {
					if (getVerticalPolicy() == ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS) {
						w += getVerticalScrollBar().getPreferredSize().width;
					} else if (viewPreferredSize != null && viewSize != null) {
						boolean canScroll = true;
						if (view instanceof Scrollable)
							canScroll = !((Scrollable) view).getScrollableTracksViewportHeight();
						if (canScroll && viewSize.height > viewPreferredSize.height)
							w += getVerticalScrollBar().getPreferredSize().width;
					}
				}
				if (getHorizontalScrollBar() != null && getHorizontalPolicy() != ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER) {
					if (getHorizontalPolicy() == ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS) {
						h += getHorizontalScrollBar().getPreferredSize().height;
					} else if (viewPreferredSize != null && viewSize != null) {
						boolean canScroll = true;
						if (view instanceof Scrollable)
							canScroll = !((Scrollable) view).getScrollableTracksViewportWidth();
						if (canScroll && viewSize.width > viewPreferredSize.width)
							h += getHorizontalScrollBar().getPreferredSize().height;
					}
				}
				return new Dimension(w, h);
			}

			// Pieces stacked along an axis add their minimum sizes; pieces beside them only raise
			// the other axis to their own minimum.
			public Dimension minimumLayoutSize(Container parent) {
				Insets insets = parent.getInsets();
				int w = insets.left + insets.right;
				int h = insets.top + insets.bottom;
				if (getViewport() != null) {
					Dimension size = getViewport().getMinimumSize();
					w += size.width;
					h += size.height;
				}
				if (headerModelOf(BarScrollPane.this) != null && headerModelOf(BarScrollPane.this).isVisible()) {
					Dimension size = headerModelOf(BarScrollPane.this).getMinimumSize();
					w += size.width;
					h = Math.max(h, size.height);
				}
				if (sideHeaderModelOf(BarScrollPane.this) != null && sideHeaderModelOf(BarScrollPane.this).isVisible()) {
					Dimension size = sideHeaderModelOf(BarScrollPane.this).getMinimumSize();
					w = Math.max(w, size.width);
					h += size.height;
				}
				if (getVerticalScrollBar() != null && getVerticalPolicy() != ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER) {
					Dimension size = getVerticalScrollBar().getMinimumSize();
					w += size.width;
					h = Math.max(h, size.height);
				}
				if (getHorizontalScrollBar() != null && getHorizontalPolicy() != ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER) {
					Dimension size = getHorizontalScrollBar().getMinimumSize();
					w = Math.max(w, size.width);
					h += size.height;
				}
				return new Dimension(w, h);
			}

			public void layoutContainer(Container parent) {
				// The rectangle starts as the inner area and shrinks as headers and bars claim
				// their strips; whatever is left becomes the viewport bounds.
				Rectangle m = new Rectangle(parent.getSize());
				Insets i = parent.getInsets();
				m.x = i.left;
				m.y = i.top;
				m.width -= i.left + i.right;
				m.height -= i.top + i.bottom;
				// column header
				Rectangle header1 = new Rectangle(0, m.y, 0, 0);
				// The column header takes a strip of its preferred height across the top.
				if (sideHeaderModelOf(BarScrollPane.this) != null && sideHeaderModelOf(BarScrollPane.this).isVisible()) {
					int head1h = sideHeaderModelOf(BarScrollPane.this).getPreferredSize().height;
					header1.height = head1h;
					m.y += head1h;
					m.height -= head1h;
				}
				// row header
				Rectangle header0 = new Rectangle(m.x, 0, 0, 0);
				// The row header takes a strip of its preferred width down the left, below the
				// column header strip.
				if (headerModelOf(BarScrollPane.this) != null && headerModelOf(BarScrollPane.this).isVisible()) {
					int head0w = headerModelOf(BarScrollPane.this).getPreferredSize().width;
					header0.width = head0w;
					m.x += head0w;
					m.width -= head0w;
				}
				// All margins are zero, so the margin terms below add nothing as written.
				Insets barmargin = new Insets(0, 0, 0, 0);
				header1.x = m.x;
				header0.y = m.y;
				Component view = getViewport() != null ? getViewport().getView() : null;
				Dimension viewPreferredSize = view != null ? view.getPreferredSize() : new Dimension(0, 0);
				// The extent is the area left after the headers, which is what the view must fit
				// into.
				Dimension extentSize = getViewport() != null ? m.getSize() : new Dimension(0, 0);
				Rectangle vsbBounds = new Rectangle(0, m.y - barmargin.top, 0, 0);
				// Under the as-needed policy the vertical bar is needed when the view is taller
				// than that area.
				boolean vsbNeeded = getVerticalPolicy() == ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS
						|| (viewPreferredSize.height > extentSize.height && getVerticalPolicy() == ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
				if (getVerticalScrollBar() != null && vsbNeeded) {
					int vsbWidth = getVerticalScrollBar().getPreferredSize().width;
					m.width -= vsbWidth;
					vsbBounds.x = m.x + m.width + barmargin.right;
					vsbBounds.width = vsbWidth;
				}
				Rectangle hsbBounds = new Rectangle(m.x - barmargin.left, 0, 0, 0);
				boolean hsbNeeded = getHorizontalPolicy() == ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS
						|| (viewPreferredSize.width > extentSize.width && getHorizontalPolicy() == ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
				if (getHorizontalScrollBar() != null && hsbNeeded) {
					int hsbHeight = getHorizontalScrollBar().getPreferredSize().height;
					m.height -= hsbHeight;
					hsbBounds.y = m.y + m.height + barmargin.bottom;
					hsbBounds.height = hsbHeight;
					// the horizontal bar may have made a vertical bar necessary
					if (getVerticalScrollBar() != null && !vsbNeeded && getVerticalPolicy() != ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER) {
						extentSize = m.getSize();
						boolean newVsbNeeded = viewPreferredSize.height > extentSize.height;
						if (newVsbNeeded != vsbNeeded) {
							vsbNeeded = newVsbNeeded;
							if (vsbNeeded) {
								int vsbWidth = getVerticalScrollBar().getPreferredSize().width;
								m.width -= vsbWidth;
								vsbBounds.x = m.x + m.width + barmargin.right;
								vsbBounds.width = vsbWidth;
							}
						}
					}
				}
				// Bar lengths and header spans are set only here, after both bars have been
				// decided.
				vsbBounds.height = m.height + barmargin.top + barmargin.bottom;
				hsbBounds.width = m.width + barmargin.left + barmargin.right;
				header0.height = m.height;
				header1.width = m.width;

				// With no lower-left corner component, the horizontal bar extends left under the
				// row header.
				if (getHorizontalScrollBar() != null && hsbNeeded && leftComponentOf(BarScrollPane.this) == null) {// hsb.x<header0.x
					if (headerModelOf(BarScrollPane.this) != null && headerModelOf(BarScrollPane.this).isVisible()) {
						hsbBounds.x -= header0.width;
						hsbBounds.width += header0.width;
					}
				}
				// With no upper-right corner component, the vertical bar extends up beside the
				// column header.
				if (getVerticalScrollBar() != null && vsbNeeded && topComponentOf(BarScrollPane.this) == null) {// vsb.y<header1.y
					if (sideHeaderModelOf(BarScrollPane.this) != null && sideHeaderModelOf(BarScrollPane.this).isVisible()) {
						vsbBounds.y -= header1.height;
						vsbBounds.height += header1.height;
					}
				}

				if (getViewport() != null)
					getViewport().setBounds(m);
				// positioning headers
				if (headerModelOf(BarScrollPane.this) != null)
					headerModelOf(BarScrollPane.this).setBounds(header0);
				if (sideHeaderModelOf(BarScrollPane.this) != null)
					sideHeaderModelOf(BarScrollPane.this).setBounds(header1);
				// positioning scroll bars
				if (getVerticalScrollBar() != null) {
					if (vsbNeeded) {
						getVerticalScrollBar().setVisible(true);
						getVerticalScrollBar().setBounds(vsbBounds);
					} else
						getVerticalScrollBar().setVisible(false);
				}
				if (getHorizontalScrollBar() != null) {
					if (hsbNeeded) {
						getHorizontalScrollBar().setVisible(true);
						getHorizontalScrollBar().setBounds(hsbBounds);
					} else
						getHorizontalScrollBar().setVisible(false);
				}
				// positioning corners
				if (leftComponentOf(BarScrollPane.this) != null)
					leftComponentOf(BarScrollPane.this).setBounds(header0.x, hsbBounds.y, header0.width, hsbBounds.height);
				if (rightComponentOf(BarScrollPane.this) != null)
					rightComponentOf(BarScrollPane.this).setBounds(vsbBounds.x, hsbBounds.y, vsbBounds.width, hsbBounds.height);
				if (cornerComponentOf(BarScrollPane.this) != null)
					cornerComponentOf(BarScrollPane.this).setBounds(header0.x, header1.y, header0.width, header1.height);
				if (topComponentOf(BarScrollPane.this) != null)
					topComponentOf(BarScrollPane.this).setBounds(vsbBounds.x, header1.y, vsbBounds.width, header1.height);
				
				// The bars are synced after the viewport has its new bounds, so their ranges come
				// from the laid-out viewport.
				updateScrollBars();
			}
		};
	}

	// ////////////////////////////////////////////////////////////
	// accessing to bordering components
	// ////////////////////////////////////////////////////////////
	
	private ScrollableViewport getHeaderModel(){
		return rowHeader;
	}
	/**
	 * Returns the inherited row header, which the layout places in the left strip.
	 */
	public static ScrollableViewport headerModelOf(BarScrollPane scroller){
		return scroller.getHeaderModel();
	}
	private ScrollableViewport getSideHeaderModel(){
		return columnHeader;
	}
	/**
	 * Returns the inherited column header, which the layout places in the top strip.
	 */
	public static ScrollableViewport sideHeaderModelOf(BarScrollPane scroller){
		return scroller.getSideHeaderModel();
	}
		
	private JComponent getLeftComponent(){
		return lowerLeftCorner;
	}
	/**
	 * access scroller.lowerLeftCorner.
	 * it's used in scroll layout.
	 */
	public static JComponent leftComponentOf(BarScrollPane scroller){
		// Gives the layout the lower-left corner, which sits under the row header beside the
		// horizontal bar.
		return scroller.getLeftComponent();
	}

	private JComponent getRightComponent(){
		return lowerRightCorner;
	}
	/**
	 * access scroller.lowerRightCorner.
	 * it's used in scroll layout.
	 */
	public static JComponent rightComponentOf(BarScrollPane scroller){
		// Gives the layout the lower-right corner, which fills the cell where the two bars meet.
		return scroller.getRightComponent();
	}
	
	private JComponent getTopComponent(){
		return super.upperRightCorner;
	}
	/**
	 * access scroller.upperRightCorner.
	 * it's used in scroll layout.
	 */
	public static JComponent topComponentOf(BarScrollPane scroller){
		// Gives the layout the upper-right corner, which sits above the vertical bar beside the
		// column header.
		return scroller.getTopComponent();
	}
	
	private JComponent getCornerComponent(){
		return upperLeftCorner;
	}
	/**
	 * access scroller.upperLeftCorner.
	 * it's used in scroll layout.
	 */
	public static JComponent cornerComponentOf(BarScrollPane scroller){
		// Gives the layout the upper-left corner, which fills the cell where the two headers meet.
		return scroller.getCornerComponent();
	}
	
}
