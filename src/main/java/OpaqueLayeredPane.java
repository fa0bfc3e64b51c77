/*
 * A layered pane that reports optimized drawing, and turns double buffering off, only while no
 * child is an internal frame or a component tagged with a layer other than the frame content
 * layer. Adding a child or removing one by index recomputes that flag. When a removal switches
 * optimized drawing from off to on, it is held off until the next paint finishes, so that paint
 * still treats the children as possibly overlapping.
 */
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

public class OpaqueLayeredPane extends JLayeredPane {
  private boolean layoutOpaque = true;
  private boolean hasOverlap;

  public static boolean isOpaque(OpaqueLayeredPane al) {
    return al.layoutOpaque;
  }

  public void paint(Graphics g) {
    super.paint(g);
    hasOverlap = false;
  }

  public void remove(Component comp) {
    boolean same = isOptimizedDrawingEnabled();
    super.remove(comp);
    boolean same2 = isOptimizedDrawingEnabled();
    if(!same && same2) hasOverlap = true;
  }

  public OpaqueLayeredPane() {
    setDoubleBuffered(false);
    updateDoubleBuffering();
  }

  private void updateDoubleBuffering() {
    boolean use_double_buffering = !layoutOpaque;
    if(use_double_buffering == isDoubleBuffered()) return;
    if(!use_double_buffering) {
      // Turning buffering off is deferred to the event queue and skipped if the pane has stopped
      // being opaque by then. Turning it on happens at once.
      SwingUtilities.invokeLater(new Runnable() {
        private final OpaqueLayeredPane owner;

        {
          owner = OpaqueLayeredPane.this;
        }

        public void run() {
          if(OpaqueLayeredPane.isOpaque(owner)) owner.setDoubleBuffered(false);
        }
      });
    } else setDoubleBuffered(true);
  }

  private void recomputeOpaque() {
    boolean changed = false;
    synchronized(getTreeLock()) {
      Integer layer = null;
      for(int i = 0, len = getComponentCount(); i < len; i++) {
        layer = null;
        // An internal frame counts even without the property, because the check stops before
        // reading it.
        if(getComponent(i) instanceof JInternalFrame || (getComponent(i) instanceof JComponent && (layer = (Integer) ((JComponent) getComponent(i)).getClientProperty("layeredContainerLayer")) != null)) {
          if(layer == null || !layer.equals(JLayeredPane.FRAME_CONTENT_LAYER)) {
            changed = true;
            break;
          }
        }
      }
    }
    if(changed) layoutOpaque = false;
    else layoutOpaque = true;
    updateDoubleBuffering();
  }

  public void addImpl(Component comp, Object constraints, int index) {
    super.addImpl(comp, constraints, index);
    recomputeOpaque();
  }

  public void remove(int index) {
    super.remove(index);
    recomputeOpaque();
  }

  public boolean isOptimizedDrawingEnabled() {
    if(hasOverlap) return false;
    return layoutOpaque;
  }
}
