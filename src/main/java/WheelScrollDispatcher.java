/*
 * Routes mouse wheel input to the component under the pointer in the most recently pushed root
 * pane container; the input comes either from the native Win32 listener or from AWT wheel events
 * read through reflection. Both entry points turn raw input into a signed notch count and call
 * scrollComponent, where positive notches scroll up and negative ones scroll down. scrollComponent
 * hit-tests down the component tree and climbs to the nearest CodeArea or Scrollable. It then
 * either moves a ScrollableGridView's top row or moves a ScrollableViewport's view position. No
 * wheel input has any effect until a container is pushed, and every event reads the shared
 * container stack.
 */
import com.vallaren.nativeinterface.win32.Win32Interface;
import com.vallaren.nativeinterface.win32.Win32MouseWheelListener;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.RootPaneContainer;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

public class WheelScrollDispatcher implements Win32MouseWheelListener {

  // Instance
  private static WheelScrollDispatcher instance;
  // Container stack
  private Vector containerStack = new Vector();
  /**
   * Holds the summed time of top-row updates in the CodeArea path, which together with
   * scrollEventCount gives an average; the viewport path updates neither counter.
   */
  private int totalScrollMillis;
  private int scrollEventCount;

  // Scroll type of MouseWheelEvent that is handled
  private static int wheelUnitScrollType = 0;

  // Reflection interface
  private Method scrollAmountMethod;
  private Method wheelRotationMethod;
  private Method scrollTypeMethod;

  /**
   * Lazily creates the shared dispatcher on first call; the constructor is public as well, and
   * every instance built registers itself as the native listener when a native interface exists.
   */
  public static WheelScrollDispatcher getInstance() {
    if (instance == null) {
      instance = new WheelScrollDispatcher();
    }
    return instance;
  }

  /**
   * These fixed switches choose paths in scrollComponent: top rows are set directly, viewports
   * move in one step, and the target is the component under the pointer rather than the focus
   * owner.
   */
  private boolean isAnimated() {
    return false;
  }

  private boolean isThrottled() {
    return false;
  }

  private boolean usesFocusOwner() {
    return false;
  }

  /**
   * Each notch moves five rows in a CodeArea, or five unit increments in a Scrollable.
   */
  private int getUnitsPerNotch() {
    return 5;
  }

  /**
   * When getInterface returns null no native events arrive, so only handleAwtEvent can drive
   * scrolling.
   */
  public WheelScrollDispatcher() {
    Win32Interface wheelInterface = Win32Interface.getInterface();
    if (wheelInterface != null) {
      wheelInterface.setMouseWheelListener(this);
    }
  }

  /**
   * Returns the first showing child whose bounds contain (x, y), given in parent coordinates, so
   * overlapping children resolve by index order. Returns parent itself when nothing matches or
   * parent is not a Container, which is how the caller detects the bottom of the descent.
   */
  private Component findChildAt(Component parent, int x, int y) {
    if (!(parent instanceof Container)) {
      return parent;
    }
    Container container = (Container)parent;

    for (int index = 0; index < container.getComponentCount(); index++) {
      Component child = container.getComponent(index);
      Point childLocation = child.getLocation();
      if (child != null &&
          child.isShowing() &&
        child.contains(x - childLocation.x, y - childLocation.y)) {
          return child;
      }
    }
    return parent;
  }

  /**
   * Descends one level at a time, subtracting each child's position so x and y stay relative to
   * the current component, and stops when findChildAt returns its argument unchanged. Example: a
   * pointer at screen (300, 200) with the root at (100, 50) gives (200, 150); entering a child at
   * (20, 30) gives (180, 120).
   */
  private Component findDeepestComponent(int x, int y, JComponent root) {
    Point screenLocation = root.getLocationOnScreen();
    x -= screenLocation.x;
    y -= screenLocation.y;
    Component current = root;
    for (;;) {
      Component next = findChildAt(current, x, y);
      if (next == current || next == null) {
        return next;
      }
      current = next;
      if (current instanceof JComponent) {
        JComponent jc = (JComponent)current;
        x -= jc.getX();
        y -= jc.getY();
      }
      else {
        Point loc = current.getLocation();
        x -= loc.x;
        y -= loc.y;
      }
    }
  }

  /**
   * Searches the layered pane first so anything placed above the content pane wins; if that search
   * ends at the layered pane itself, the content pane is searched instead. Returns null when the
   * stack is empty.
   */
  private Component findComponentAt(int x, int y) {
    if (containerStack.size() > 0) {
      RootPaneContainer container = (RootPaneContainer)containerStack.lastElement();
      JLayeredPane layeredPane = container.getRootPane().getLayeredPane();
      Component hit = findDeepestComponent(x, y, layeredPane);
      if (hit != null && hit != layeredPane) {
        return hit;
      }
      else {
        return findDeepestComponent(x, y, (JComponent)container.getRootPane().getContentPane());
      }
    }
    else {
      return null;
    }
  }

  /**
   * The last container pushed receives all wheel input until it is popped.
   */
  public void pushContainer(RootPaneContainer container) {
    containerStack.addElement(container);
  }

  /**
   * Popping an empty stack is ignored.
   */
  public void popContainer() {
    if (containerStack.size() > 0) {
      containerStack.removeElementAt(containerStack.size() -1);
    }
  }

  /**
   * x and y are screen coordinates.
   */
  private void scrollComponent(int x, int y, int notches) {
    if (containerStack.size() == 0) {
      return;
    }

    RootPaneContainer container = (RootPaneContainer)containerStack.lastElement();
    // Wheel input is dropped while a frame is not the active window; other container types skip
    // this check.
    if (container instanceof JFrame) {
      if (!((JFrame)container).isActive()) {
        return;
      }
    }
    Component focusOwner;
    if (usesFocusOwner()) {
      // Reached only when usesFocusOwner is true, and the cast assumes the container is a Window.
      focusOwner = ((Window)container).getFocusOwner();
      if (!(focusOwner instanceof JComponent)) {
        return;
      }
      else {
        if (!((JComponent)focusOwner).hasFocus()) {
          return;
        }
      }
    }
    else {
      focusOwner = findComponentAt(x, y);
    }
    if (!(focusOwner instanceof JComponent)) {
      return;
    }
    if (focusOwner != null) {
      // Climbs parents until a CodeArea or a Scrollable JComponent is found; reaching the top
      // yields null, and nothing scrolls.
      while (focusOwner != null &&
             !(focusOwner instanceof CodeArea ||

                (focusOwner instanceof Scrollable &&
                 focusOwner instanceof JComponent))
              ) {
        focusOwner = focusOwner.getParent();
      }
      if (focusOwner instanceof CodeArea) {
        // A CodeArea is expected to sit directly inside a ScrollableGridView whose rows index the
        // tokens of its document.
        ScrollableGridView parent = (ScrollableGridView)focusOwner.getParent();
        // Nothing scrolls when every token row already fits in view.
        if (parent.getVisibleRowCount() >= parent.getCodeArea().getDocument().getTokenCount()) {
          // No scrolling
          return;
        }
        int topRow = parent.getTopRow();
        int newRow;
        // Example: topRow 12 with notches 2 gives 12 - 10 = 2, and notches 3 gives -3, clamped to
        // 0. Notches -1 gives 17, clamped to tokenCount - 1 if that is past the end.
        if (notches > 0) {
          newRow = topRow - getUnitsPerNotch() * notches;
        } else {
          newRow = topRow + getUnitsPerNotch() * -notches;
        }
        if (newRow < 0) {
          newRow = 0;
        }
        int maxRow = parent.getCodeArea().getDocument().getTokenCount() - 1;
        if (newRow > maxRow) {
          newRow = maxRow;
        }
        long startMillis = System.currentTimeMillis();
        if (isAnimated()) {
          parent.animateToRow(newRow);
        } else {
          parent.setTopRow(newRow);
        }
        long elapsed = System.currentTimeMillis() - startMillis;
        scrollEventCount++;
        totalScrollMillis += elapsed;
      }
      else if (focusOwner instanceof Scrollable &&
               focusOwner instanceof JComponent) {
        Container parent = focusOwner.getParent();
        if (parent instanceof ScrollableViewport) {
          ScrollableViewport viewport = (ScrollableViewport)parent;
          Rectangle visibleRect = viewport.getViewRect();
          Rectangle simulatedRect = new Rectangle(visibleRect);
          int totalIncrement = 0;
          // Sums one unit increment per step, five steps per notch, and moves the simulated
          // rectangle after each step so the component answers for the position it would reach.
          // Orientation 1 is vertical, and direction -notches is negative when scrolling up.
          for (int step = 0;
               step < Math.abs(notches) * getUnitsPerNotch(); step++) {
            int scrollableUnitIncrement = ((Scrollable)focusOwner).
                               getScrollableUnitIncrement(simulatedRect, 1, -notches);
            totalIncrement += scrollableUnitIncrement;
            if (notches > 0) {
              simulatedRect.translate(0, -scrollableUnitIncrement);
            }
            else {
              simulatedRect.translate(0, scrollableUnitIncrement);
            }
          }
          // The target is clamped to 0 first and then to height minus visible height; when the
          // component is shorter than the view, the second clamp runs last and decides the result.
          if (notches > 0) {
            int targetY = visibleRect.y - totalIncrement;
            if (targetY < 0) {
              targetY = 0;
            }
            if (targetY + visibleRect.height > ((JComponent)focusOwner).getHeight()) {
              targetY = ((JComponent)focusOwner).getHeight() -visibleRect.height;
            }
            // Throttled mode steps 20 pixels every 5 ms from the current position, then sets the
            // exact target so that the stepping cannot leave the view short of it.
            if (isThrottled()) {
              for (int scrollY = visibleRect.y;
                   scrollY > targetY;
                   scrollY -= 20) {
                long startMillis = System.currentTimeMillis();
                viewport.setViewPositionImmediate(new Point(visibleRect.x, scrollY));
                long elapsed = System.currentTimeMillis() - startMillis;
                try {
                  Thread.sleep(5);
                } catch (InterruptedException exception) {
                }
              }
              viewport.setViewPositionImmediate(new Point(visibleRect.x, targetY));
            }
            else {
              viewport.setViewPosition(new Point(visibleRect.x, targetY));
            }
          }
          else {
            // Scrolls downward with the same clamping and stepping as the upward branch.
            int targetY = visibleRect.y + totalIncrement;
            if (targetY < 0) {
              targetY = 0;
            }
            if (targetY + visibleRect.height > ((JComponent)focusOwner).getHeight()) {
              targetY = ((JComponent)focusOwner).getHeight() -visibleRect.height;
            }
            if (isThrottled()) {
              for (int scrollY = visibleRect.y;
                   scrollY < targetY;
                   scrollY += 20) {
                    long startMillis = System.currentTimeMillis();
                    viewport.setViewPositionImmediate(new Point(visibleRect.x, scrollY));
                    long elapsed = System.currentTimeMillis() - startMillis;
                    try {
                      Thread.sleep(5);
                    } catch (InterruptedException exception) {
                    }
                  }
                  viewport.setViewPositionImmediate(new Point(visibleRect.x, targetY));
            }
            else {
              viewport.setViewPosition(new Point(visibleRect.x, targetY));
            }
          }
        }
      }
    }
  }

  /**
   * Static entry used by the deferred native callback.
   */
  public static void dispatchWheel(final WheelScrollDispatcher handler,
                                   final int x, final int y, final int notches) {
    handler.scrollComponent(x, y, notches);
  }

  /**
   * scrollTypeMethod is assigned last, so a non-null value means all three lookups succeeded and
   * later calls return at once; a missing class or method returns false, and the event is ignored.
   */
  private boolean loadScrollMethods() {
    if (scrollTypeMethod != null) {
      return true;
    }
    try {
      Class mouseWheelClass = Class.forName("java.awt.event.MouseWheelEvent");
      scrollAmountMethod = mouseWheelClass.getMethod("getScrollAmount");
      wheelRotationMethod = mouseWheelClass.getMethod("getWheelRotation");
      scrollTypeMethod = mouseWheelClass.getMethod("getScrollType");
      return true;
    } catch (ClassNotFoundException exception) {
      return false;
    } catch (NoSuchMethodException exception) {
      return false;
    }
  }

  /**
   * Multiplies rotation by scroll amount, flips the sign so wheel-up is positive, and divides by 3
   * with truncation toward zero. Example: rotation 1 with amount 3 gives -1 notch, while amount 1
   * gives 0, a zero-notch call.
   */
  private int computeWheelNotches(AWTEvent event) throws InvocationTargetException, IllegalAccessException {
    return (-((Integer)wheelRotationMethod.invoke(event)).intValue() *
            ((Integer)scrollAmountMethod.invoke(event)).intValue()) / 3;
  }

  public void handleAwtEvent(AWTEvent event) {
    if (!loadScrollMethods()) {
      return;
    }
    if (containerStack.size() == 0) {
      return;
    }

    if (!(containerStack.lastElement() instanceof RootPaneContainer)) {
      return;
    }
    JRootPane rootPane = ((RootPaneContainer)containerStack.lastElement()).getRootPane();
    try {
      int scrollType = ((Integer)scrollTypeMethod.invoke(event)).intValue();
      // Only unit scrolls are handled, because 0 is the value of
      // MouseWheelEvent.WHEEL_UNIT_SCROLL; block scrolls are ignored.
      if (scrollType == wheelUnitScrollType) {
        MouseEvent mouseEvent = (MouseEvent)event;
        Point point = new Point(mouseEvent.getX(), mouseEvent.getY());
        // The event point is relative to the event's source component. findDeepestComponent expects
        // screen coordinates, so it is converted here.
        SwingUtilities.convertPointToScreen(point, mouseEvent.getComponent());
        scrollComponent(point.x, point.y, computeWheelNotches(event));
      }
    }
    catch (InvocationTargetException exception) {
      // Failures thrown inside the accessors are printed, while access failures are swallowed.
      System.out.println("InvocationException: " + exception);
    }
    catch (IllegalAccessException exception) {
    }
  }

  public void mouseWheelMoved(final int delta, final int x, final int y, final int mask) {
    // Only events with a zero mask are dispatched; all others are dropped.
    if (mask == 0) {
    // The scroll touches Swing components, so it is queued onto the event dispatch thread instead
    // of running on the caller's thread.
    SwingUtilities.invokeLater(new Runnable() {
      private final WheelScrollDispatcher outer = WheelScrollDispatcher.this;
      private final int fieldX = x;
      private final int fieldY = y;
      private final int fieldDelta = delta;

      public void run() {
        // 120 is the Windows wheel delta for one notch, so delta 240 gives 2 notches, while 60
        // truncates to 0.
        dispatchWheel(outer, fieldX, fieldY, fieldDelta / 120);
      }
    });
    }
  }
}
