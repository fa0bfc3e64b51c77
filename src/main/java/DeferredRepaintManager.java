/*
 * Swing repaint manager that lets one thread paint a component without re-dirtying it, and routes
 * dirty regions of components inside a ScrollableViewport up to that viewport. addDirtyRegion
 * records such regions in dirtyBounds. paintDirtyRegions then either moves each region into the
 * parent's coordinates or, for components registered with mapContainer, has the viewport
 * accumulate its region and paint itself at once, before the normal paint runs. Container mappings
 * last for one paint pass only, because containers is cleared at its end.
 */
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.RepaintManager;

public class DeferredRepaintManager extends RepaintManager
{
    public void markRepainting (JComponent c)
    {
        repaintThreads.put(c, Thread.currentThread());
    }
    
    public void unmarkRepainting (JComponent c)
    {
        repaintThreads.remove(c);
    }
    
    public void addDirtyRegion (JComponent c, int x, int y, int width, int height)
    {
        // regions dirtied by the thread that marked the component are ignored
        if (repaintThreads.get(c) == Thread.currentThread())
            return;
        
        super.addDirtyRegion(c, x, y, width, height);
        
        // Only children of a ScrollableViewport are tracked, which makes the cast of the parent in
        // paintDirtyRegions hold.
        if (c.getParent() instanceof ScrollableViewport)
        {
            Rectangle dirty = getDirtyRegion(c);
            dirtyBounds.put(c, dirty);
        }
    }
    
    public void mapContainer (JComponent c, ScrollableViewport container)
    {
        containers.put(c, container);
    }
    
    public void paintDirtyRegions ()
    {
        Enumeration enumx = dirtyBounds.keys();
        
        // unmapped children pass their dirty region on to the parent viewport
        while (enumx.hasMoreElements())
        {
            JComponent c = (JComponent)enumx.nextElement();
            
            if (!containers.containsKey(c))
            {
                ScrollableViewport p = (ScrollableViewport)c.getParent();
                
                Rectangle d = (Rectangle)dirtyBounds.get(c);
                markCompletelyClean(c);
                // A child at (10,20) with dirty region (5,5,30,40) gives parent region
                // (15,25,30,40).
                addDirtyRegion(p, d.x + c.getX(), d.y + c.getY(), d.width, d.height);
            }
        }
        
        dirtyBounds.clear();
        enumx = containers.keys();
        
        while (enumx.hasMoreElements())
        {
            JComponent c = (JComponent)enumx.nextElement();
            ScrollableViewport p = (ScrollableViewport)containers.get(c);
            
            ((ScrollableViewport)containers.get(c)).accumulateDirtyRegion();
            markCompletelyClean(c);
            markCompletelyClean(p);
            markCompletelyClean((JComponent)((ScrollableViewport)containers.get(c)).getParent());
            
            p.paintImmediately(p.getBounds());
        }
        
        super.paintDirtyRegions();
        containers.clear();
    }
    
    private Hashtable repaintThreads = new Hashtable();
    private Hashtable containers = new Hashtable();
    private Hashtable dirtyBounds = new Hashtable();
}
