import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;

import javax.swing.JComponent;

public class ImageComponent extends JComponent {
    private Image image;
    /** The observer flags after which the image loads no further. */
    private static final int LOADED = ImageObserver.ALLBITS | ImageObserver.FRAMEBITS | ImageObserver.ERROR | ImageObserver.ABORT;

    /**
     * Blocks until the observer reports ALLBITS, FRAMEBITS (an animation's first frame), ERROR or
     * ABORT, unless the image is that far already; throws ImageLoadException on ERROR or ABORT.
     * The monitor is held from before prepareImage until wait(), so the observer's notify from
     * the loading thread cannot run before the wait begins.
     */
    public ImageComponent(final Image image) throws ImageLoadException {
        this.image = image;
        final Object monitor = new Object();
        synchronized (monitor) {
            if (!prepareImage(image,
                new ImageObserver() {
                    private Object lock = monitor;

                    public boolean imageUpdate(Image img, int f, int x, int y, int w, int h) {
                        if ((f & ImageObserver.WIDTH) != 0)
                            image.getWidth(null);
                        if ((f & ImageObserver.HEIGHT) != 0)
                            image.getHeight(null);
                        if ((f & LOADED) != 0) {
                            synchronized (lock) {
                                lock.notify();
                            }
                            return false;
                        }
                        return true;
                    }
                }) && (checkImage(image, null) & LOADED) == 0) {
                try {
                    monitor.wait();
                } catch (InterruptedException ie) {
                }
            }
        }
        if ((checkImage(image, null) & (ImageObserver.ERROR | ImageObserver.ABORT)) != 0)
            throw new ImageLoadException();
    }

    /**
     * Paints directly without clearing the background first.
     */
    public void update(Graphics g) {
        paint(g);
    }

    public void paint(Graphics g) {
        getSize();
        // Passing this as the observer lets later image updates trigger a repaint.
        g.drawImage(image, 0, 0, this);
    }

    public Dimension getMinimumSize() {
        return new Dimension(image.getWidth(null), image.getHeight(null));
    }

    public Dimension getMaximumSize() {
        return new Dimension(4096, 4096);
    }

    public Dimension getPreferredSize() {
        return new Dimension(image.getWidth(null), image.getHeight(null));
    }

}
