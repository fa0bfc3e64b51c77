/*
 * Panel shown on the popup layer of the owner's layered pane at given bounds and removed again; it
 * paints its background only when built opaque.
 */
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JLayeredPane;
import javax.swing.JPanel;

public class LayeredOverlayPanel extends JPanel
{

  public AppContext owner;
  private boolean opaque;

  public LayeredOverlayPanel(AppContext buffer, boolean opaque)
  {
    this.owner = buffer;
    this.opaque = opaque;
    setDoubleBuffered(false);
  }


   public void paintComponent(Graphics g)
  {
    if (opaque)
      super.paintComponent(g);
  }


  public void showAt(Rectangle bounds)
  {
    final JLayeredPane layeredPane = owner.getLayeredPane();
    setBounds(bounds);
    this.invalidate();
    validate();
    layeredPane.add(this, layeredPane.POPUP_LAYER);
  } // end method showAt


  public void dismiss()
  {
    Rectangle bounds = getBounds();
    // Queues a repaint of the covered area so what lies beneath is redrawn once the panel is gone.
    owner.getLayeredPane().repaint(bounds);
    owner.getLayeredPane().remove(this);

  }

} // end class LayeredOverlayPanel
