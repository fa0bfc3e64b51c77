/*
 * A Swing scroll pane that lays out a ScrollableViewport, optional row and column headers, two
 * scroll bars and corner components with its own layout manager. Scroll bar model changes flow
 * through the vertical and horizontal listeners into the viewport's view position. Viewport
 * changes flow back through the viewport listener into updateScrollBars, which also keeps the
 * headers aligned. The layout reads the component fields directly, decides bar visibility from the
 * policies and the view's preferred size, and ends by resyncing the bars.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.BoundedRangeModel;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ViewportScrollPane extends JComponent implements ScrollPaneConstants
{

    /**
     * Compared against the ScrollPaneConstants AS_NEEDED, NEVER and ALWAYS values; both hold zero
     * until the constructor calls the setters.
     */
    public int verticalPolicy, horizontalPolicy;
    public JScrollBar horizontalScrollBar, verticalScrollBar;
    public JComponent lowerRightCorner, lowerLeftCorner, upperRightCorner, upperLeftCorner;
    /**
     * rowHeader follows the main viewport's y position and columnHeader its x position; each stays
     * null until assigned.
     */
    public ScrollableViewport rowHeader, columnHeader, viewport;
    /**
     * These are field initializers, so they run before the constructor body and the viewport
     * listener exists when setViewport registers it. The factory methods are public; an override
     * runs before any subclass fields are initialized.
     */
    public ChangeListener verticalScrollListener         = createVerticalScrollListener(),
            horizontalScrollListener       = createHorizontalScrollListener(),
            viewportListener               = createViewportListener();


    public ViewportScrollPane()
    {
        this(null, VERTICAL_SCROLLBAR_AS_NEEDED, HORIZONTAL_SCROLLBAR_AS_NEEDED);
    }

    public ViewportScrollPane(Component view)
    {
        this(view, VERTICAL_SCROLLBAR_AS_NEEDED, HORIZONTAL_SCROLLBAR_AS_NEEDED);
    }

    /**
     * Builds the pane in a fixed order: border, then viewport and view, policies, scroll bars and
     * corner, layout, and finally model listeners and children.
     */
    public ViewportScrollPane(Component view, int vpolicy, int hpolicy)
    {
        if (UIManager.getLookAndFeel() instanceof javax.swing.plaf.metal.MetalLookAndFeel)
            setBorder(new ControlBorder());
        else
            setBorder(UIManager.getBorder("ScrollPane.border"));

        // setViewport runs before the scroll bars exist, so updateScrollBars sees null bars here
        // and skips them; the end of each layout pass resyncs them.
        setViewport(createViewport());
        setViewportView(view);

        setVerticalPolicy(vpolicy);
        setHorizontalPolicy(hpolicy);

        horizontalScrollBar = createHorizontalScrollBar();
        verticalScrollBar   = createVerticalScrollBar();
        lowerRightCorner    = createCorner();

        horizontalScrollBar.setDoubleBuffered(true);
        verticalScrollBar.setDoubleBuffered(true);

        setLayout(createScrollPaneLayout());

        // Each bar's model drives the viewport: a value change moves the view position along that
        // bar's axis.
        verticalScrollBar.getModel().addChangeListener(
            verticalScrollListener
        );

        horizontalScrollBar.getModel().addChangeListener(
            horizontalScrollListener
        );

        // The constraint strings have no effect, because the layout ignores addLayoutComponent and
        // places each part from its field.
        add(verticalScrollBar, VERTICAL_SCROLLBAR);
        add(horizontalScrollBar, HORIZONTAL_SCROLLBAR);
        // Only the lower right corner is created by default. The other corner fields stay null,
        // which lets the bars stretch over visible headers in layoutContainer.
        add(lowerRightCorner);
    }



    public int getHorizontalPolicy()
    {
        return horizontalPolicy;
    }

    public void setHorizontalPolicy(int horizontalPolicy)
    {
        // Only a change of value invalidates, so the next layout pass applies the new policy and
        // repeated calls with the same value cause no relayout.
        if (horizontalPolicy != getHorizontalPolicy())
        {
            this.horizontalPolicy = horizontalPolicy;
            invalidate();
        }
    }

    public int getVerticalPolicy()
    {
        return verticalPolicy;
    }

    public void setVerticalPolicy(int verticalPolicy)
    {
        if (verticalPolicy != getVerticalPolicy())
        {
            this.verticalPolicy = verticalPolicy;
            invalidate();
        }
    }

    /**
     * Increments come from the view when it implements Scrollable. Otherwise unit scrolling uses
     * JScrollBar's own increment and block scrolling moves one full viewport extent.
     */
    public JScrollBar createHorizontalScrollBar()
    {
        return new JScrollBar(JScrollBar.HORIZONTAL)
        {
            {
                // The bar is not focusable, so clicking it leaves keyboard focus where it was. The
                // client property marks the bar as part of a scroll pane for the Metal look and
                // feel, which reads it.
                setFocusable(false);
                putClientProperty("JScrollBar.isFreeStanding", new Boolean(false));
            }

            public int getUnitIncrement(int direction)
            {
                // getViewport resolves to the enclosing pane's method, since JScrollBar has none;
                // the Scrollable view is asked about the current visible rectangle.
                ScrollableViewport viewport = getViewport();
                if ((viewport != null) && (viewport.getView() instanceof Scrollable))
                    return ((Scrollable)viewport.getView()).getScrollableUnitIncrement(viewport.getViewRect(), getOrientation(), direction);
                else
                    return super.getUnitIncrement(direction);
            }

            public int getBlockIncrement(int direction)
            {
                ScrollableViewport viewport = getViewport();
                // E.g. a non-Scrollable view in a viewport 300 pixels wide pages horizontally by
                // 300.
                if (viewport == null)
                    return super.getBlockIncrement(direction);
                else if (viewport.getView() instanceof Scrollable)
                    return ((Scrollable)viewport.getView()).getScrollableBlockIncrement(viewport.getViewRect(), getOrientation(), direction);
                else if (getOrientation() == VERTICAL)
                    return viewport.getViewportSize().height;
                else
                    return viewport.getViewportSize().width;
            }
        };
    }

    /**
     * Same increment rules as the horizontal bar; the vertical orientation selects the viewport
     * height for block steps.
     */
    public JScrollBar createVerticalScrollBar()
    {
        return new JScrollBar(JScrollBar.VERTICAL)
        {
            {
                setFocusable(false);
                putClientProperty("JScrollBar.isFreeStanding", new Boolean(false));
            }

            public int getUnitIncrement(int direction)
            {
                ScrollableViewport viewport = getViewport();
                if ((viewport != null) && (viewport.getView() instanceof Scrollable))
                    return ((Scrollable)viewport.getView()).getScrollableUnitIncrement(viewport.getViewRect(), getOrientation(), direction);
                else
                    return super.getUnitIncrement(direction);
            }

            public int getBlockIncrement(int direction)
            {
                ScrollableViewport viewport = getViewport();
                if (viewport == null)
                    return super.getBlockIncrement(direction);
                else if (viewport.getView() instanceof Scrollable)
                    return ((Scrollable)viewport.getView()).getScrollableBlockIncrement(viewport.getViewRect(), getOrientation(), direction);
                else if (getOrientation() == VERTICAL)
                    return viewport.getViewportSize().height;
                else
                    return viewport.getViewportSize().width;
            }
        };
    }

    public JScrollBar getHorizontalScrollBar()
    {
        return horizontalScrollBar;
    }

    public JScrollBar getVerticalScrollBar()
    {
        return verticalScrollBar;
    }


    /**
     * Factory used by the constructor and by setViewportView whenever no viewport exists.
     */
    public ScrollableViewport createViewport()
    {
        return new ScrollableViewport(5);
    }

    public void repaint(long tm, int x, int y, int width, int height)
    {
        super.repaint(tm, x, y, width, height);
    }

    public ScrollableViewport getViewport()
    {
        return viewport;
    }

    /**
     * Swaps the viewport, moving the viewport listener and container membership with it. Passing
     * the current viewport does nothing; null removes the old one and leaves the pane without a
     * viewport.
     */
    public void setViewport(ScrollableViewport newViewport)
    {
        ScrollableViewport oldViewport = getViewport();

        if (newViewport != oldViewport)
        {
            if (oldViewport != null)
            {
                oldViewport.removeChangeListener(viewportListener);
                remove(oldViewport);
            }

            if (newViewport != null)
            {
                // A negative view position is clamped to zero on each axis, so (-10, 40) becomes
                // (0, 40) before the viewport is added.
                Point p = newViewport.getViewPosition();
                p.x = Math.max(p.x, 0);
                p.y = Math.max(p.y, 0);
                newViewport.setViewPosition(p);
                add(newViewport, VIEWPORT);
                updateScrollBars();
                // Registered so that later viewport changes resync the bars through
                // updateScrollBars.
                newViewport.addChangeListener(viewportListener);
            }

            this.viewport = newViewport;

            invalidate();
        }
    }

    /**
     * Creates a viewport on demand, so a viewport cleared earlier with null is replaced here.
     */
    public void setViewportView(Component view)
    {
        if (getViewport() == null)
            setViewport(createViewport());

        getViewport().setView(view);
    }


    /**
     * Paints nothing itself, so whatever lies behind shows through unless isOpaque reports that
     * the view covers the viewport; JComponent.paint still draws the border and children.
     */
    public void paintComponent(Graphics g)
    {
    }

    public boolean isOpaque()
    {
        ScrollableViewport vport;
        Component view;

        // Opaque only when an opaque JComponent view is at least as wide and as tall as the
        // viewport. E.g. an opaque 250x100 view in a 200x100 viewport gives true, but a 150x100
        // one gives false, so the parent paints behind the gap.
        if (((vport = getViewport()) != null) && ((view = vport.getView()) != null) && (view instanceof JComponent) && ((JComponent)view).isOpaque() && (((JComponent)view).getWidth() >= vport.getWidth()) && (((JComponent)view).getHeight() >= vport.getHeight()))
            return true;
        else
            return false;
    }

    /**
     * Makes revalidate stop at this pane, so changes inside it relayout only the pane and not its
     * ancestors.
     */
    public boolean isValidateRoot()
    {
        return true;
    }

    /**
     * Copies the viewport's geometry into both bar models and aligns the headers. It is called
     * from setViewport, from the viewport listener and at the end of each layout pass, and skips
     * any part that is still null.
     */
    public void updateScrollBars()
    {
        ScrollableViewport viewport = getViewport();
        JScrollBar vsb              = getVerticalScrollBar();
        JScrollBar hsb              = getHorizontalScrollBar();

        if (viewport != null)
        {
            Dimension extentSize = viewport.getViewportSize();
            Dimension viewSize   = viewport.getViewSize();
            Point viewPosition   = viewport.getViewPosition();

            if (vsb != null)
            {
                int extent   = extentSize.height;
                int maximum  = viewSize.height;
                // The value is clamped to 0..maximum-extent. E.g. a view 1000 tall, extent 300 and
                // position 800 give 700; when the view is shorter than the extent, the negative
                // upper bound yields 0.
                int value    = Math.max(0, Math.min(viewPosition.y, maximum-extent));

                // When this changes the model, the vertical scroll listener writes the value back
                // as the view's y position.
                vsb.setValues(value, extent, 0, maximum);
            }

            if (hsb != null)
            {
                int extent   = extentSize.width;
                int maximum  = viewSize.width;
                int value    = Math.max(0, Math.min(viewPosition.x, maximum-extent));

                hsb.setValues(value, extent, 0, maximum);
            }

            if (rowHeader != null)
            {
                // Only the header's y coordinate is synced; its x is kept.
                Point p = rowHeader.getViewPosition();
                p.y = viewport.getViewPosition().y;
                rowHeader.setViewPosition(p);
            }

            if (columnHeader != null)
            {
                // Only the header's x coordinate is synced; its y is kept.
                Point p = columnHeader.getViewPosition();
                p.x = viewport.getViewPosition().x;
                columnHeader.setViewPosition(p);
            }
        }
    }


    /**
     * Copies the horizontal model's value into the view position's x and leaves y as it was; it
     * does nothing while the pane has no viewport.
     */
    protected class HorizontalScrollListener implements ChangeListener, java.io.Serializable
    {
        private final ViewportScrollPane scrollPane;

        public void stateChanged(ChangeEvent e)
        {
            ScrollableViewport viewport = scrollPane.getViewport();
            if (viewport != null)
            {
                BoundedRangeModel m = (BoundedRangeModel)(e.getSource());
                Point p  = viewport.getViewPosition();
                p.x = m.getValue();

                viewport.setViewPosition(p);
            }
        }

        public HorizontalScrollListener()
        {
            scrollPane = ViewportScrollPane.this;
        }
    }

    public ChangeListener createHorizontalScrollListener()
    {
        return new HorizontalScrollListener();
    }


    /**
     * Mirror of HorizontalScrollListener for the y coordinate.
     */
    protected class VerticalScrollListener implements ChangeListener, java.io.Serializable
    {
        private final ViewportScrollPane scrollPane;

        public void stateChanged(ChangeEvent e)
        {
            ScrollableViewport viewport = scrollPane.getViewport();
            if (viewport != null)
            {
                BoundedRangeModel m = (BoundedRangeModel)(e.getSource());
                Point p  = viewport.getViewPosition();
                p.y = m.getValue();

                viewport.setViewPosition(p);
            }
        }

        public VerticalScrollListener()
        {
            scrollPane = ViewportScrollPane.this;
        }
    }

    public ChangeListener createVerticalScrollListener()
    {
        return new VerticalScrollListener();
    }


    /**
     * Resyncs the bars whenever the viewport reports a change, such as a new view size or
     * position.
     */
    protected class ViewportChangeListener implements ChangeListener, java.io.Serializable
    {
        private final ViewportScrollPane scrollPane;

        public void stateChanged(ChangeEvent e)
        {
            scrollPane.updateScrollBars();
        }

        public ViewportChangeListener()
        {
            scrollPane = ViewportScrollPane.this;
        }
    }

    public ChangeListener createViewportListener()
    {
        return new ViewportChangeListener();
    }


    public LayoutManager createScrollPaneLayout()
    {
        return new LayoutManager()
        {

            // No bookkeeping is kept, because every part is read from the pane's fields at layout
            // time.
            public void  addLayoutComponent(String s, Component c)       {}
            public void  removeLayoutComponent(Component c)              {}

            // Side-by-side parts add their widths and take the larger height; stacked parts add
            // their heights and take the larger width. A bar counts unless its policy is NEVER.
            // E.g. zero insets, viewport minimum 100x50, vertical bar 15x40 and horizontal bar
            // 40x15 give 115x65.
            public Dimension minimumLayoutSize(Container parent)
            {
                Insets insets = parent.getInsets();
                int w = insets.left + insets.right;
                int h = insets.top + insets.bottom;

                if (viewport != null)
                {
                    Dimension size = viewport.getMinimumSize();
                    w += size.width;
                    h += size.height;
                }

                if ((rowHeader != null) && rowHeader.isVisible())
                {
                    w += rowHeader.getMinimumSize().width;
                    h = Math.max(h, rowHeader.getMinimumSize().height);
                }

                if ((columnHeader != null) && columnHeader.isVisible())
                {
                    w = Math.max(w, columnHeader.getMinimumSize().width);
                    h += columnHeader.getMinimumSize().height;
                }

                if ((verticalScrollBar != null) && (verticalPolicy != VERTICAL_SCROLLBAR_NEVER))
                {
                    w += verticalScrollBar.getMinimumSize().width;
                    h = Math.max(h, verticalScrollBar.getMinimumSize().height);
                }

                if ((horizontalScrollBar != null) && (horizontalPolicy != HORIZONTAL_SCROLLBAR_NEVER))
                {
                    w = Math.max(w, horizontalScrollBar.getMinimumSize().width);
                    h += horizontalScrollBar.getMinimumSize().height;
                }

                return new Dimension(w, h);
            }

            // Preferred size of the viewport plus visible headers. A bar is added only when its
            // policy is ALWAYS, or when the view overflows the viewport's preferred size on that
            // axis and does not track the viewport there.
            public Dimension preferredLayoutSize(Container parent)
            {
                Insets insets = parent.getInsets();
                int w = insets.left + insets.right;
                int h = insets.top + insets.bottom;

                Dimension viewportSize = null, viewSize = null;
                Component view = null;
                if (viewport != null)
                {
                    viewportSize = viewport.getPreferredSize();
                    viewSize = viewport.getViewSize();
                    view = viewport.getView();
                }

                if (viewportSize != null)
                {
                    w += viewportSize.width;
                    h += viewportSize.height;
                }

                if ((rowHeader != null) && rowHeader.isVisible())
                    w += rowHeader.getPreferredSize().width;

                if ((columnHeader != null) && columnHeader.isVisible())
                    h += columnHeader.getPreferredSize().height;

                if ((verticalScrollBar != null) && (verticalPolicy != VERTICAL_SCROLLBAR_NEVER))
                {
                    if (verticalPolicy == VERTICAL_SCROLLBAR_ALWAYS)
                        w += verticalScrollBar.getPreferredSize().width;
                    else if ((viewSize != null) && (viewportSize != null))
                    {
                        boolean canScroll = true;

                        if (view instanceof Scrollable)
                            canScroll = !((Scrollable)view).getScrollableTracksViewportHeight();

                        // E.g. viewport preferred 200x100 with a non-tracking view 200x400: 400 >
                        // 100, so the vertical bar's preferred width is added to w.
                        if (canScroll && (viewSize.height > viewportSize.height))
                            w += verticalScrollBar.getPreferredSize().width;
                    }
                }

                if ((horizontalScrollBar != null) && (horizontalPolicy != HORIZONTAL_SCROLLBAR_NEVER))
                {
                    if (horizontalPolicy == HORIZONTAL_SCROLLBAR_ALWAYS)
                        h += horizontalScrollBar.getPreferredSize().height;
                    else if ((viewSize != null) && (viewportSize != null))
                    {
                        boolean canScroll = true;

                        if (view instanceof Scrollable)
                            canScroll = !((Scrollable)view).getScrollableTracksViewportWidth();

                        if (canScroll && (viewSize.width > viewportSize.width))
                            h += horizontalScrollBar.getPreferredSize().height;
                    }
                }

                return new Dimension(w, h);
            }

            // Carves the inner rectangle availR down step by step. Header strips come off the top
            // and left, then bar strips come off the right and bottom, and what remains becomes
            // the viewport's bounds.
            public void layoutContainer(Container parent)
            {
                // Local codes that record whether each bar is needed.
                final int NONE=0, VERTICAL=1, HORIZONTAL=2;
                Rectangle availR = new Rectangle(parent.getSize());
                Insets insets = parent.getInsets();

                availR.x  = insets.left;
                availR.y  = insets.top;
                availR.width -= insets.left + insets.right;
                availR.height -= insets.top + insets.bottom;


                // The column header strip sits at the top at its preferred height; its x and width
                // are filled in once the row header and the bars are known.
                Rectangle colHeadR = new Rectangle(0, availR.y, 0, 0);
                if ((columnHeader != null) && columnHeader.isVisible())
                {
                    int colHeadHeight = columnHeader.getPreferredSize().height;
                    colHeadR.height = colHeadHeight;
                    availR.y += colHeadHeight;
                    availR.height -= colHeadHeight;
                }

                Rectangle rowHeadR = new Rectangle(availR.x, 0, 0, 0);
                if ((rowHeader != null) && rowHeader.isVisible())
                {
                    int rowHeadWidth = rowHeader.getPreferredSize().width;
                    rowHeadR.width = rowHeadWidth;
                    availR.x += rowHeadWidth;
                    availR.width -= rowHeadWidth;
                }

                Insets spillage = new Insets(0,0,0,0);

                colHeadR.x = availR.x;

                rowHeadR.y = availR.y;

                Component view = (viewport != null) ? viewport.getView() : null;
                Dimension viewPrefSize = (view != null) ? view.getPreferredSize() : new Dimension(0,0);
                // extentSize is the space left after the headers, taken before any bar is
                // subtracted. Without a viewport it stays 0x0, and only an ALWAYS policy can then
                // show a bar.
                Dimension extentSize =(viewport!=null) ? availR.getSize() : new Dimension(0,0);

                boolean viewTracksViewportWidth = false;
                boolean viewTracksViewportHeight = false;

                Scrollable sv;
                if (view instanceof Scrollable)
                {
                    sv = (Scrollable)view;
                    viewTracksViewportWidth = sv.getScrollableTracksViewportWidth();
                    viewTracksViewportHeight = sv.getScrollableTracksViewportHeight();
                }
                else sv = null;

                int vsbNeeded;
                Rectangle vsbR = new Rectangle(0, availR.y - spillage.top, 0, 0);
                // Apart from ALWAYS and NEVER, the vertical bar is needed only under AS_NEEDED
                // with the view's preferred height above the space left after the headers.
                if (verticalPolicy == VERTICAL_SCROLLBAR_ALWAYS)
                    vsbNeeded = VERTICAL;
                else if (verticalPolicy == VERTICAL_SCROLLBAR_NEVER)
                    vsbNeeded = NONE;
                else
                    vsbNeeded = ((verticalPolicy == VERTICAL_SCROLLBAR_AS_NEEDED) && (viewPrefSize.height > extentSize.height)) ? VERTICAL : NONE;


                // The bar takes its preferred width off the right of availR; e.g. availR at x=0
                // with width 200 and a 15-wide bar leaves width 185 and puts the bar at x=185.
                if ((verticalScrollBar != null) && (vsbNeeded != NONE))
                {
                    int vsbWidth = verticalScrollBar.getPreferredSize().width;
                    availR.width -= vsbWidth;
                    vsbR.x = availR.x + availR.width + spillage.right;
                    vsbR.width = vsbWidth;
                }

                int hsbNeeded;
                Rectangle hsbR = new Rectangle(availR.x-spillage.left, 0, 0, 0);
                // Apart from ALWAYS and NEVER, a view that tracks the viewport width never gets a
                // horizontal bar; otherwise its preferred width is compared with extentSize.
                if (horizontalPolicy == HORIZONTAL_SCROLLBAR_ALWAYS)
                    hsbNeeded = HORIZONTAL;
                else if (horizontalPolicy == HORIZONTAL_SCROLLBAR_NEVER)
                    hsbNeeded = NONE;
                else
                    hsbNeeded = viewTracksViewportWidth ? NONE :
                                (viewPrefSize.width > extentSize.width) ? HORIZONTAL : NONE;

                if ((horizontalScrollBar != null) && (hsbNeeded != NONE))
                {
                    int hsbHeight = horizontalScrollBar.getPreferredSize().height;
                    availR.height -= hsbHeight;
                    hsbR.y = availR.y + availR.height + spillage.bottom;
                    hsbR.height = hsbHeight;

                    // Losing height to the horizontal bar can make the view overflow vertically,
                    // so the vertical test is repeated with the reduced extent. E.g. availR
                    // 200x100 and view preferred 250x95: no vertical bar at first, a 15-tall
                    // horizontal bar leaves 85, and 95 > 85 then adds the vertical bar.
                    if ((verticalScrollBar != null) && (vsbNeeded == NONE) && (verticalPolicy != VERTICAL_SCROLLBAR_NEVER))
                    {
                        extentSize = availR.getSize();
                        vsbNeeded = (viewPrefSize.height > extentSize.height) ? VERTICAL : NONE;
                        if (vsbNeeded != NONE)
                        {
                            int vsbWidth = verticalScrollBar.getPreferredSize().width;
                            availR.width -= vsbWidth;
                            vsbR.x = availR.x + availR.width + spillage.right;
                            vsbR.width = vsbWidth;
                        }
                    }
                }

                // Bars and headers take their lengths from the final availR, so they line up with
                // the viewport's edges.
                vsbR.height = availR.height + spillage.top + spillage.bottom;
                hsbR.width = availR.width + spillage.left + spillage.right;
                rowHeadR.height = availR.height;
                colHeadR.width = availR.width;


                // Without a corner component the scroll bars reach across the visible header areas.
                if ((horizontalScrollBar != null) && (hsbNeeded != NONE) && (lowerLeftCorner == null) && (rowHeader != null) && rowHeader.isVisible())
                {
                    // E.g. a 40-wide visible row header moves the bar's x left by 40 and widens it
                    // by 40, so the bar also runs under the row header.
                    hsbR.x -= rowHeadR.width;
                    hsbR.width += rowHeadR.width;
                }

                if ((verticalScrollBar != null) && (vsbNeeded != NONE) && (upperRightCorner == null) && (columnHeader != null) && columnHeader.isVisible())
                {
                    vsbR.y -= colHeadR.height;
                    vsbR.height += colHeadR.height;
                }

                if (viewport != null)
                {
                    // The viewport gets whatever availR remains after the headers and visible
                    // bars.
                    viewport.setBounds(availR);
                }

                if (rowHeader != null)
                {
                    rowHeader.setBounds(rowHeadR);
                }

                if (columnHeader != null)
                {
                    columnHeader.setBounds(colHeadR);
                }

                if (verticalScrollBar != null)
                {
                    // A hidden bar keeps its old bounds; only its visibility changes.
                    if (vsbNeeded != NONE)
                    {
                        verticalScrollBar.setVisible(true);
                        verticalScrollBar.setBounds(vsbR);
                    }
                    else
                    {
                        verticalScrollBar.setVisible(false);
                    }
                }

                if (horizontalScrollBar != null)
                {
                    if (hsbNeeded != NONE)
                    {
                        horizontalScrollBar.setVisible(true);
                        horizontalScrollBar.setBounds(hsbR);
                    }
                    else
                    {
                        horizontalScrollBar.setVisible(false);
                    }
                }

                // Corners take the x and width of the row header or vertical bar, and the y and
                // height of the header or horizontal bar. Those rectangles start at zero size, so
                // a corner next to a hidden part gets zero width or height.
                if (lowerLeftCorner != null)
                    lowerLeftCorner.setBounds(rowHeadR.x, hsbR.y, rowHeadR.width, hsbR.height);

                if (lowerRightCorner != null)
                    lowerRightCorner.setBounds(vsbR.x, hsbR.y, vsbR.width, hsbR.height);

                if (upperLeftCorner != null)
                    upperLeftCorner.setBounds(rowHeadR.x, colHeadR.y, rowHeadR.width, colHeadR.height);

                if (upperRightCorner != null)
                    upperRightCorner.setBounds(vsbR.x, colHeadR.y, vsbR.width, colHeadR.height);

                // Resyncs the bar models with the viewport size that setBounds has just changed.
                updateScrollBars();
            }
        };
    }


    /**
     * Corner filler that paints its background color over its whole area; the constructor uses it
     * for the lower right corner.
     */
    public JComponent createCorner()
    {
        return new JComponent()
        {
            public void paint(Graphics g)
            {
                g.setColor(getBackground());
                g.fillRect(0,0, getWidth(), getHeight());
            }
        };
    }


    public ScrollableViewport getRowHeader()
    {
        return rowHeader;
    }

    /**
     * Swaps the row header and its container membership. No listener is attached, so its position
     * is aligned only when updateScrollBars runs.
     */
    public void setRowHeader(ScrollableViewport newRowHeader)
    {
        ScrollableViewport oldRowHeader = getRowHeader();

        if (newRowHeader != oldRowHeader)
        {
            if (rowHeader != null)
                remove(rowHeader);

            rowHeader = newRowHeader;
            if (rowHeader != null)
                add(rowHeader);
        }
    }

    /**
     * Creates a row header on demand through createRowHeader before setting its view.
     */
    public void setRowHeaderView(Component view)
    {
        if (getRowHeader() == null)
            setRowHeader(createRowHeader());

        getRowHeader().setView(view);
    }

    public ScrollableViewport createRowHeader()
    {
        return new ScrollableViewport(5);
    }
}
