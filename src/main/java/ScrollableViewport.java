/*
 * A Swing viewport that holds one view and scrolls it by placing the view at the negated scroll
 * position. setViewPosition moves the view under the current DeferredRepaintManager, flags the
 * move and notifies ChangeListeners. In scroll mode 5, the next paintImmediately copies the
 * still-valid pixels on screen with copyArea, then repaints only the exposed strips and the dirty
 * region collected by accumulateDirtyRegion. Other modes repaint through Swing, and modes 0 to 3
 * keep a static back buffer sized on resize. ViewLayout clamps the position so the view covers the
 * viewport, and stretches the view to fill it.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

public class ScrollableViewport extends JComponent {
    /**
     * True when the java.version property starts with 1.4. In that case ensureBackBuffer creates
     * its buffer through reflection on the root ancestor instead of createImage.
     */
    private static final boolean isJava14 = System.getProperty("java.version").startsWith("1.4");
    /**
     * Created by the first fireStateChanged that finds a listener, then reused for every later
     * notification; transient, so serialization skips it.
     */
    private transient ChangeEvent changeEvent = null;
    /**
     * Listener that setView attaches to the current view and remove detaches again.
     */
    private ComponentListener resizeListener = null;
    /**
     * Chooses the painting strategy: values 0 to 3 keep a back buffer on resize, 5 copies pixels
     * when scrolling, and every other value repaints through Swing.
     */
    private int scrollMode;
    private volatile boolean syncPending;
    /**
     * When true, getViewSize reports the view's actual size instead of its preferred size;
     * setViewSize sets it and setView clears it.
     */
    public boolean viewSizedByUser;
    /**
     * Its origin is zeroed on each resize in modes 0 to 3, and its offset is zeroed on each
     * setView.
     */
    private ScrollState locationState = new ScrollState();
    /**
     * Set when the view has been moved, and cleared by the next paintImmediately, which uses it to
     * pick the blit path.
     */
    private boolean moving;
    /**
     * Union of the view's pending dirty areas in view coordinates; accumulateDirtyRegion fills it,
     * and blitScroll paints and clears it.
     */
    private Rectangle dirtyRect;
    /**
     * View position after the last blitScroll; it is null until the first one, which therefore
     * repaints everything.
     */
    private Point lastPosition;

    /**
     * Static, so one buffer is shared by every viewport, and it only ever grows.
     */
    private static Image backBuffer = null;
    private static ScrollableViewport instance = null;
    private static boolean blitEnabled;

    private static float maxBufferArea = 40000;

    private static class ScrollState {
        private Point origin;
        private Point offset;
        private Rectangle bounds;
        public Rectangle area;

        private ScrollState() {
            origin = new Point(0, 0);
            offset = new Point(0, 0);
            bounds = new Rectangle();
            area = new Rectangle();
        }

        /**
         * Only the origin is zeroed; the offset keeps its value until set is called.
         */
        public void reset() {
            origin.y = origin.x = 0;
        }

        public void set(int x, int y) {
            this.offset.x = x;
            this.offset.y = y;
        }
    }

    /**
     * The layout manager is installed here, so ViewLayout sizes and places the view from the first
     * layout on.
     */
    public ScrollableViewport(int scrollMode) {
        super();
        this.scrollMode = scrollMode;
        setLayout(createLayoutManager());
        setOpaque(true);
    }

    /**
     * Every add call is routed to setView, so the viewport holds at most one child and adding
     * replaces the current view.
     */
    public void addImpl(Component comp, Object constraints, int index) {
        setView(comp);
    }

    /**
     * The resize listener is detached first, so a removed view no longer notifies this viewport.
     */
    public void remove(Component child) {
        child.removeComponentListener(resizeListener);
        super.remove(child);
    }

    /**
     * Computes one delta per axis with computeScrollDelta and subtracts it from the current
     * position. The request is read in viewport coordinates, since it is compared against the
     * viewport's own width and height.
     */
    public void scrollRectToVisible(Rectangle request) {
        if (getView() == null) {
            return;
        }

        Point p = getViewPosition();
        int deltaX = 0;
        int deltaY = 0;

        Rectangle viewport = getBounds();

        deltaX = computeScrollDelta(viewport.width, request.width, request.x);
        deltaY = computeScrollDelta(viewport.height, request.height, request.y);

        // Scrolls only when some axis needs it and neither new coordinate would be negative; if
        // one axis would drop below zero, neither axis moves.
        if (((deltaX != 0) || (deltaY != 0)) && ((p.x - deltaX) >= 0) && ((p.y - deltaY) >= 0)) {
            Point newPos = new Point(p.x - deltaX, p.y - deltaY);
            setViewPosition(newPos);
        }
    }

    /**
     * Merges the region the RepaintManager has pending for the view into dirtyRect, so blitScroll
     * can paint it after copying pixels. Views that are not JComponents are ignored, and so are
     * null or empty regions.
     */
    public void accumulateDirtyRegion() {
        if ((getView() == null) || !(getView() instanceof JComponent)) {
            return;
        }

        Rectangle dirty = RepaintManager.currentManager(this).getDirtyRegion((JComponent) getView());

        if ((dirty == null) || dirty.height == 0 || dirty.width == 0) {
            return;
        }

        if (dirtyRect == null)
            dirtyRect = dirty;
        else {
            // computeUnion writes the union into dirtyRect itself, so the same rectangle object is
            // kept.
            SwingUtilities.computeUnion(dirty.x, dirty.y, dirty.width, dirty.height, dirtyRect);
        }
    }

    //
    // Compute amount we should scroll in one direction so that the
    // target range becomes visible. Returns zero when the target is
    // already visible or already covers the whole viewport.
    //
    private int computeScrollDelta(final int viewportSize, final int targetSize, final int targetStart) {
        int delta;

        // Example with viewport size 100: a target at 10 with size 20 ends at 30, is already
        // inside, and nothing moves.
        if ((targetStart >= 0) && ((targetSize + targetStart) <= viewportSize)) {
            return 0;
        }

        // A target that spans the whole viewport or more already fills it, so nothing moves
        // either.
        if ((targetStart <= 0) && ((targetSize + targetStart) >= viewportSize)) {
            return 0;
        }

        // The target starts past the origin and fits, so its end is aligned with the viewport's
        // end. With size 100, a target at 150 with size 20 gives -150 + 80 = -70.
        // scrollRectToVisible subtracts this, so the position grows by 70 and the target then ends
        // at 100.
        if ((targetStart > 0) && (targetSize <= viewportSize)) {
            delta = -targetStart + (viewportSize - targetSize);
            return delta;
        }

        // The target is larger than the viewport and starts inside it, so its start is brought to
        // the viewport's start.
        if ((targetStart >= 0) && (targetSize >= viewportSize)) {
            delta = -targetStart;
            return delta;
        }

        // The target starts before the viewport and fits, so its start is brought to 0. A target
        // at -30 with size 20 gives 30, which moves the position back by 30.
        if ((targetStart <= 0) && (targetSize <= viewportSize)) {
            delta = -targetStart;
            return delta;
        }

        // The target starts before the viewport, is larger and ends inside it, so the ends are
        // aligned. With viewport 100, a target at -100 with size 150 ends at 50; this gives 50,
        // and its end lands on 100.
        if ((targetStart < 0) && (targetSize >= viewportSize)) {
            delta = -targetStart + (viewportSize - targetSize);
            return delta;
        }

        return 0;
    }

    /**
     * Sets the border of this viewport to the specified border,
     * except that the border may only be <code>null</code>.
     *
     * @param border the border to be added to this viewport
     * @throws IllegalArgumentException if <code>border</code> is not <code>null</code>
     * @see JComponent#setBorder
     */
    public final void setBorder(Border border) {
        if (border != null) {
            throw new IllegalArgumentException("RingBufferedViewport.setBorder() not supported");
        }
    }

    /**
     * Queries the insets of this viewport.
     *
     * @return the zero insets
     */
    public final Insets getInsets() {
        return new Insets(0, 0, 0, 0);
    }

    /**
     * Nothing is painted while the viewport has no area.
     */
    public void paintImmediately(int x, int y, int w, int h) {
        int vw = getWidth();
        int vh = getHeight();

        if (vw <= 0 || vh <= 0) {
            return;
        }

        // A pending move in mode 5 is painted by copying pixels. The flag is cleared first, so
        // when blitScroll falls back to a full repaint, that call comes back here and takes the
        // plain path.
        if (moving) {
            moving = false;
            if (scrollMode == 5)
                blitScroll();
            else
                super.paintImmediately(x, y, w, h);
        } else
            super.paintImmediately(x, y, w, h);
    }

    /**
     * Paints a move by copying on-screen pixels by the scroll delta, then repainting only the
     * uncovered strips and the collected dirty region. It falls back to one full repaint when
     * copying can't reproduce the view.
     */
    private void blitScroll() {
        Point pos = getViewPosition();

        boolean okToBlit = false;
        boolean failed = false;
        okToBlit = canBlit();

        // Copying can't help when there is no previous position, or when the move is a full width
        // or height or more, since no old pixel stays on screen; those cases, and a negative
        // canBlit, repaint everything.
        if ((lastPosition == null) ||
                (Math.abs(lastPosition.y - pos.y) >= getHeight()) ||
                (Math.abs(lastPosition.x - pos.x) >= getWidth()) ||
                !okToBlit) {
            failed = true;
        } else {
            // Scroll the graphics
            Component parent = getParent();
            // The copy draws on the window's Graphics, so the loop walks up to the enclosing
            // Window.
            while ((parent != null) && !(parent instanceof Window)) {
                parent = parent.getParent();
            }
            if (parent != null) {
                int dx = pos.x - lastPosition.x;
                int dy = pos.y - lastPosition.y;
                // This is the viewport's origin in its root component's coordinates, the space the
                // window's Graphics draws in.
                Point blitOrigin = SwingUtilities.convertPoint(this, 0, 0, null);
                Graphics g = parent.getGraphics();
                if (g != null) {
                    // Example with width 200 and dx 30: columns 30 to 199 are copied 30 pixels
                    // left, leaving columns 170 to 199 to repaint. A negative dx copies from
                    // column 0 and shifts right.
                    g.copyArea(blitOrigin.x + Math.max(0, dx),
                            blitOrigin.y + Math.max(0, dy),
                            getWidth() - Math.abs(dx),
                            getHeight() - Math.abs(dy),
                            -dx, -dy);
                    g.dispose();
                }
                if (dx != 0) {
                    // Paints the strip the copy left uncovered: on the far side for a positive
                    // delta, at the start for a negative one.
                    super.paintImmediately((dx > 0) ? getWidth() - dx : 0, 0, Math.abs(dx), getHeight());
                }
                if (dy != 0) {
                    super.paintImmediately(0, (dy > 0) ? getHeight() - dy : 0, getWidth(), Math.abs(dy));
                }
                // just paint dirty region
                if (dirtyRect != null) {
                    // Subtracting the view position turns the view-coordinate region into viewport
                    // coordinates, because the view sits at the negated position. The intersection
                    // keeps only the part inside the viewport.
                    dirtyRect.x -= pos.x;
                    dirtyRect.y -= pos.y;
                    super.paintImmediately(dirtyRect.intersection(new Rectangle(0, 0, getWidth(), getHeight())));
                    dirtyRect = null;
                }
            } else {
                // Lost parent, neither copy or paint will succeed
                failed = true;
            }
        }
        if (failed) {
            dirtyRect = null;
            // moving is already false here, so this call takes the plain Swing path instead of
            // blitting again.
            paintImmediately(0, 0, getWidth(), getHeight());
        }
        // Recorded on every path, so the next blit measures its delta from what is on screen now.
        lastPosition = getViewPosition();
    }

    /**
     * Decides whether the viewport's on-screen pixels are its own, so that copying them reproduces
     * the view. The viewport must be showing, and every lightweight ancestor up to the first
     * heavyweight one must show it fully, with no earlier sibling overlapping it.
     */
    private boolean canBlit() {
        if (!isShowing()) {
            return false;
        }
        if (!((getParent() instanceof JComponent) ||
                (getView() instanceof JComponent))) {
            // Neither the parent nor the view is a Swing component
            return false;
        }
        // Clip the bounds of this component to its parents' bounds up to the root.
        Rectangle visBounds = new Rectangle(0, 0, getWidth(), getHeight());
        Rectangle tmpRect = new Rectangle();

        Container lastParent = null;
        Container parent = this;
        // visBounds is carried in each ancestor's coordinate space. The loop stops at the first
        // heavyweight container, which owns the surface on screen.
        while (parent != null && JComponent.isLightweightComponent(parent)) {
            Rectangle bounds = parent.getBounds();
            tmpRect.setBounds(visBounds);
            SwingUtilities.computeIntersection(0, 0, bounds.width, bounds.height, visBounds);
            // Clipping to this ancestor's size changed the rectangle, so part of the viewport is
            // hidden and the old pixels may be incomplete.
            if (!visBounds.equals(tmpRect)) {
                // No need to check overlays, we don't overlap the
                // bounds of one of our parents.
                return false;
            }
            // Only ancestors that allow overlapping children need the sibling check.
            if (lastParent != null && parent instanceof JComponent &&
                    !((JComponent) parent).isOptimizedDrawingEnabled()) {
                // The parent may paint overlapping children.
                int index = 0;
                Component children[] = parent.getComponents();
                // Find out which child we're contained in.
                for (int counter = children.length - 1; counter >= 0; counter--) {
                    if (children[counter] == lastParent) {
                        index = counter - 1;
                        break;
                    }
                }
                // Check if the parent has any children that
                // intersect visBounds, if it does we can't do a blit.
                while (index >= 0) {
                    Component child = children[index];
                    if (child.getBounds().intersects(visBounds)) {
                        return false;
                    }
                    index--;
                }
            }
            // Moves visBounds into the next ancestor's coordinates before it is clipped against
            // that ancestor.
            visBounds.x += bounds.x;
            visBounds.y += bounds.y;
            lastParent = parent;
            parent = parent.getParent();
        }
        // Running out of ancestors without reaching a heavyweight one leaves no surface to copy
        // on.
        if (parent == null) {
            return false;
        }

        return true;
    }


    public Component getView() {
        return (getComponentCount() > 0) ? getComponent(0) : null;
    }

    /**
     * Replaces the view. It clears the offset and the user-sized flag, and removes each child
     * through remove so its resize listener is detached. The new view is added through
     * super.addImpl, because addImpl here would route back into setView. A null view leaves the
     * viewport empty.
     */
    public void setView(Component newview) {

        syncPending = false;

        locationState.set(0, 0);

        for (int i = getComponentCount() - 1; i >= 0; i--) {
            remove(getComponent(i));
        }
        viewSizedByUser = false;

        if (newview != null) {
            super.addImpl(newview, null, -1);
            // Each view gets its own listener, and remove detaches the one held in resizeListener.
            resizeListener = createResizeListener();
            newview.addComponentListener(resizeListener);
        }
    }

    public void setBounds(int x, int y, int width, int height) {
        Dimension size = getSize();
        // A call that keeps the current size applies the new bounds without touching the back
        // buffer or the scroll state.
        if (size.width != width || size.height != height) {
            // Modes 0 to 3 make the shared back buffer cover the new size and restart the origin;
            // other modes only resize.
            switch (scrollMode) {
                case 0:
                case 1:
                case 2:
                case 3:
                    ensureBackBuffer(width, height);
                    locationState.reset();
                    syncPending = false;
                    break;
                default:
                    break;
            }
        }
        super.setBounds(x, y, width, height);
    }

    /**
     * Calls createVolatileImage(int, int) on the component through reflection. A missing method,
     * or a refused or throwing call, yields null, so callers check the result.
     */
    private Image createVolatileImageReflective(Component comp, int w, int h) {
        Object image = null;
        try {
            java.lang.reflect.Method method = comp.getClass().getMethod("createVolatileImage", new Class[]{Integer.TYPE, Integer.TYPE});
            image = method.invoke(comp, new Object[]{new Integer(w), new Integer(h)});

        } catch (NoSuchMethodException noce) {
        } catch (InvocationTargetException ite) {
        } catch (IllegalAccessException iae) {
        }
        return (Image) image;
    }

    /**
     * The first call creates a buffer the size of the screen; later calls grow it only when a
     * requested dimension is larger. A null result leaves backBuffer null, so the next call tries
     * again.
     */
    private void ensureBackBuffer(int width, int height) {
        if (backBuffer == null) {
            Dimension ssize = getToolkit().getScreenSize();
            if (isJava14) {
                // Under 1.4 the volatile image is created by the topmost ancestor.
                Component root = this;
                while (root.getParent() != null) {
                    root = root.getParent();
                }
                backBuffer = createVolatileImageReflective(root, ssize.width, ssize.height);
            } else {
                backBuffer = createImage(ssize.width, ssize.height);
            }
            if (backBuffer == null) {
                return;
            }
        }

        // The buffer grows to the larger value on each axis: a 1024x768 buffer asked for 1280x600
        // becomes 1280x768.
        if ((backBuffer.getWidth(null) < width) ||
                (backBuffer.getHeight(null) < height)) {
            int maxWidth = Math.max(width, backBuffer.getWidth(null));
            int maxHeight = Math.max(height, backBuffer.getHeight(null));
            // The old image's resources are released before it is replaced.
            backBuffer.flush();
            if (isJava14) {
                Component root = this;
                while (root.getParent() != null) {
                    root = root.getParent();
                }
                backBuffer = createVolatileImageReflective(root, maxWidth, maxHeight);
            } else
                backBuffer = createImage(maxWidth, maxHeight);
        }
    }

    /**
     * Returns 0 by 0 without a view; otherwise the view's actual size once setViewSize has flagged
     * it as user-sized, and its preferred size before that.
     */
    public Dimension getViewSize() {
        Component view = getView();

        if (view == null) {
            return new Dimension(0, 0);
        } else if (viewSizedByUser) {
            return view.getSize();
        } else {
            return view.getPreferredSize();
        }
    }

    /**
     * An unchanged size does nothing, with no repaint and no event. The resize holds the
     * viewport's lock, as setViewPosition does around its location change.
     */
    public void setViewSize(Dimension newSize) {
        Component view = getView();

        if (view != null) {
            Dimension oldSize = view.getSize();

            if (!newSize.equals(oldSize)) {
                viewSizedByUser = true;
                synchronized (this) {
                    view.setSize(newSize);
                }

                repaint(0, 0, getWidth(), getHeight());
                fireStateChanged();
            }
        }
    }

    /**
     * The visible part of the view in view coordinates: the scroll position plus the viewport's
     * own size.
     */
    public Rectangle getViewRect() {
        return new Rectangle(getViewPosition(), getViewportSize());
    }

    /**
     * Returns the size of this viewport.
     *
     * @return a <code>Dimension</code> object specifying the size of the
     *         viewport
     */
    public Dimension getViewportSize() {
        return getSize();
    }

    /**
     * The view sits at the negated position, so a view located at (-40, -120) means a position of
     * (40, 120).
     */
    public Point getViewPosition() {
        Component view = getView();

        if (view != null) {
            Point p = view.getLocation();
            p.x = -p.x;
            p.y = -p.y;
            return p;
        } else {
            return new Point(0, 0);
        }
    }

    /**
     * Moves the view to the negated point when that differs from its current location. It sets
     * moving so the next paintImmediately can blit, schedules a full repaint and notifies
     * listeners. The current RepaintManager must be a DeferredRepaintManager and the view a
     * JComponent, otherwise the casts throw ClassCastException.
     */
    public void setViewPosition(Point p) {
        Component view = getView();

        if (view != null) {
            Point newLocation = new Point(-p.x, -p.y);
            if (!newLocation.equals(view.getLocation())) {
                JComponent viewAsJComp = (JComponent) view;
                moving = true;
                // The location change is wrapped in mapContainer, markRepainting and
                // unmarkRepainting calls on the repaint manager, under the same lock setViewSize
                // uses.
                synchronized (this) {
                    ((DeferredRepaintManager) RepaintManager.currentManager(this)).
                            mapContainer(viewAsJComp, this);
                    ((DeferredRepaintManager) RepaintManager.currentManager(this)).
                            markRepainting(viewAsJComp);
                    view.setLocation(newLocation);
                    ((DeferredRepaintManager) RepaintManager.currentManager(this)).
                            unmarkRepainting(viewAsJComp);
                }
                repaint(0, 0, getWidth(), getHeight());

                // Grow the view so that it covers the viewport at the new position.
                if (p.x != 0 && p.y != 0) {
                    // Growth runs only when both coordinates are nonzero. Example: a 300x200
                    // viewport, a 500x400 preferred view and position (50, 250). Since 250 + 200 =
                    // 450 exceeds 400, the height becomes 450; 50 + 300 stays under 500, so the
                    // width is kept.
                    boolean needSetViewSize = false;
                    Dimension thisSize = getViewportSize();
                    Dimension viewSize = getView().getPreferredSize();

                    if (-newLocation.y + thisSize.height > viewSize.height) {
                        viewSize.height = -newLocation.y + thisSize.height;
                        needSetViewSize = true;
                    }

                    if (-newLocation.x + thisSize.width > viewSize.width) {
                        viewSize.width = -newLocation.x + thisSize.width;
                        needSetViewSize = true;
                    }

                    if (needSetViewSize) {
                        // setViewSize flags the view as user-sized, so getViewSize reports this
                        // grown size from then on.
                        setViewSize(viewSize);
                    }
                }
                fireStateChanged();
            }
        }
    }

    // Like setViewPosition, but paints right away instead of scheduling a repaint
    public void setViewPositionImmediate(Point p) {
        Component view = getView();

        if (view != null) {
            Point newLocation = new Point(-p.x, -p.y);
            if (!newLocation.equals(view.getLocation())) {
                JComponent viewAsJComp = (JComponent) view;
                // moving is set so that the paintImmediately call at the end takes the blit path
                // in mode 5.
                moving = true;
                synchronized (this) {
                    ((DeferredRepaintManager) RepaintManager.currentManager(this)).
                            mapContainer(viewAsJComp, this);
                    ((DeferredRepaintManager) RepaintManager.currentManager(this)).
                            markRepainting(viewAsJComp);
                    view.setLocation(newLocation);
                    ((DeferredRepaintManager) RepaintManager.currentManager(this)).
                            unmarkRepainting(viewAsJComp);
                }

                // Grow the view so that it covers the viewport at the new position.
                if (p.x != 0 && p.y != 0) {
                    boolean needSetViewSize = false;
                    Dimension thisSize = getViewportSize();
                    Dimension viewSize = getView().getPreferredSize();

                    if (-newLocation.y + thisSize.height > viewSize.height) {
                        viewSize.height = -newLocation.y + thisSize.height;
                        needSetViewSize = true;
                    }

                    if (-newLocation.x + thisSize.width > viewSize.width) {
                        viewSize.width = -newLocation.x + thisSize.width;
                        needSetViewSize = true;
                    }

                    if (needSetViewSize) {
                        setViewSize(viewSize);
                    }
                }
                fireStateChanged();
                // Paints synchronously instead of scheduling the repaint that setViewPosition
                // issues, and does so after listeners have been notified.
                paintImmediately(0, 0, getWidth(), getHeight());
            }
        }
    }

    /**
     * Notifies <code>ChangeListener</code>s that the ChangeEvent, <code>changeEvent</code>,
     * originated from this viewport.  The <code>ChangeEvent</code>
     * <code>changeEvent</code> is lazily created.
     *
     * @see EventListenerList
     */
    public void fireStateChanged() {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            // The list holds class and listener in alternating slots, hence the step of two and
            // the listener at i + 1.
            if (listeners[i] == javax.swing.event.ChangeListener.class) {
                // One event object is shared by all listeners and by every later firing.
                if (changeEvent == null) {
                    changeEvent = new ChangeEvent(this);
                }
                ((ChangeListener) listeners[i + 1]).stateChanged(changeEvent);
            }
        }
    }

    /**
     * Adds a ChangeListener to the viewport.
     *
     * @param l the ChangeListener to add
     */
    public void addChangeListener(ChangeListener l) {
        listenerList.add(javax.swing.event.ChangeListener.class, l);
    }

    /**
     * Removes a ChangeListener from the viewport.
     *
     * @param l the ChangeListener to remove
     */
    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(javax.swing.event.ChangeListener.class, l);
    }

    /**
     * Reports each resize of the view to the viewport's ChangeListeners as a state change.
     */
    private class ViewResizeListener extends ComponentAdapter implements
            Serializable {
        private final ScrollableViewport viewport;

        public ViewResizeListener() {
            viewport = ScrollableViewport.this;
        }

        /**
         * The component's size has changed.
         */
        public void componentResized(ComponentEvent e) {
            viewport.fireStateChanged();
        }
    }

    private ViewResizeListener createResizeListener() {
        return new ViewResizeListener();
    }


    public LayoutManager createLayoutManager() {
        return new ViewLayout();
    }

    public void repaint(long tm, int x, int y, int w, int h) {
        super.repaint(tm, x, y, w, h);
    }

    /**
     * Lays out the single view: the viewport's preferred size comes from the view, and layout
     * clamps the scroll position and stretches the view to cover the viewport.
     */
    private static class ViewLayout implements LayoutManager, Serializable {
        public void addLayoutComponent(String name, Component comp) {
        }

        public void removeLayoutComponent(Component comp) {
        }

        public Dimension preferredLayoutSize(Container parent) {
            Component view = ((ScrollableViewport) parent).getView();
            if (view == null) {
                return new Dimension(0, 0);
            } else if (view instanceof Scrollable) {
                Dimension pref = ((Scrollable) view).getPreferredScrollableViewportSize();
                return pref;
            } else {
                Dimension prefsize = view.getPreferredSize();
                return prefsize;
            }
        }

        public Dimension minimumLayoutSize(Container parent) {
            // A fixed 4x4 minimum, whatever the view.
            return new Dimension(4, 4);
        }

        public void layoutContainer(Container parent) {
            ScrollableViewport vport = (ScrollableViewport) parent;
            Component view = vport.getView();
            if (view == null) {
                return;
            }
            Scrollable scrollableView = null;
            if (view instanceof Scrollable) {
                scrollableView = (Scrollable) view;
            }
            Dimension viewPrefSize = view.getPreferredSize();
            Dimension vportSize = vport.getSize();
            // vportExtentSize and vportSize are the same object, and so are viewSize and
            // viewPrefSize. A width or height forced for a Scrollable that tracks the viewport
            // therefore also changes the size passed to setViewSize below.
            Dimension vportExtentSize = vportSize;
            Dimension viewSize = viewPrefSize;
            if (scrollableView != null) {
                if (scrollableView.getScrollableTracksViewportWidth()) {
                    viewSize.width = vportSize.width;
                }
                if (scrollableView.getScrollableTracksViewportHeight()) {
                    viewSize.height = vportSize.height;
                }
            }

            Point viewPosition = vport.getViewPosition();

            if ((viewPosition.y + vportExtentSize.height) > viewSize.height) {
                //Not enough real estate to cover the view at the current
                //scroll location, so see if we can move the scroller without
                //leaving any blank space.
                int yOffset = viewSize.height - vportExtentSize.height;
                // Example: with view height 1000, viewport 300 and position 900, the sum 1200
                // exceeds 1000, so the position becomes 700. A view of height 200 gives -100,
                // which is clamped to 0.
                viewPosition.y = (yOffset >= 0) ? yOffset : 0;
            }

            if ((viewPosition.x + vportExtentSize.width) > viewSize.width) {
                int xOffset = viewSize.width - vportExtentSize.width;
                viewPosition.x = (xOffset >= 0) ? xOffset : 0;
            }

            //      If the viewports origin is (0,0) fix up the viewport size
            if (viewPosition.y == 0) {
                // At the origin, a view smaller than the viewport is stretched to fill it: a view
                // 200 high in a viewport 300 high becomes 300.
                if (vportSize.height > viewPrefSize.height) {
                    viewPrefSize.height = vportSize.height;
                }
            }
            if (viewPosition.x == 0) {
                if (vportSize.width > viewPrefSize.width) {
                    viewPrefSize.width = vportSize.width;
                }
            }

            //      Apply the new view size first, then the new position.
            vport.setViewSize(viewPrefSize);
            vport.setViewPosition(viewPosition);
        }
    }


    /**
     * Returning false tells Swing that this component's children may overlap.
     */
    public boolean isOptimizedDrawingEnabled() {
        return false;
    }

    /**
     * Static, so one call sets the flag for every viewport.
     */
    public static void setBlitEnabled(boolean blitEnabled) {
        ScrollableViewport.blitEnabled = blitEnabled;
    }
}
