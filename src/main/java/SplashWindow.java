/*
 * A window shows one image centered on the screen. The constructor asks the toolkit to load the
 * image and blocks until the observer signals that all bits are in or three seconds pass. It then
 * sizes and centers the window from the width and height the observer recorded, and paint draws
 * the image under the same lock.
 */
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Window;
import java.awt.image.ImageObserver;

public class SplashWindow extends Window
{
    public SplashWindow(Frame parent, Image splashIm)
    {
        super(parent);

        this.image = splashIm;

        // height and width will be determined as image observer is notified
        // see below
        this.lock = new Object();
        Dimension screen = getToolkit().getScreenSize();
        synchronized(this.lock)
        {
            // The lock is held from before prepareImage until wait releases it, so the observer's
            // notify cannot fire before the constructor is waiting. Returning false from the
            // observer stops further updates once loading is complete.
            if (!prepareImage(this.image, new ImageObserver()
            {
                public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height)
                {
                    if ((infoflags & ImageObserver.WIDTH) != 0)
                    {
                        SplashWindow.this.width = SplashWindow.this.image.getWidth(null);
                    }

                    if ((infoflags & ImageObserver.HEIGHT) != 0)
                    {
                        SplashWindow.this.height = SplashWindow.this.image.getHeight(null);
                    }

                    if ((infoflags & ImageObserver.ALLBITS) != 0)
                    {
                        synchronized(SplashWindow.this.lock)
                        {
                            SplashWindow.this.lock.notify();
                        }

                        return(false);
                    }

                    return(true);
                }
            }))
            {
                try
                {
                    this.lock.wait(3000);
                }
                catch(InterruptedException ex)
                {
                }
            }
        }
        // For example, a 1024x768 screen and a 400x300 image give a top-left corner of (312, 234).
        setBounds((screen.width - this.width)/2, (screen.height - this.height)/2, this.width, this.height);
    }

    public void paint(Graphics g)
    {
        synchronized(this.lock)
        {
            if (this.skipPaint)
            {
                // reset skip state in case it happens that a second
                // paint request occurs
                this.skipPaint = false;
            }
            else
            {
                // Passing the window as the observer lets later image updates trigger repaints.
                g.drawImage(this.image, 0, 0, this);
            }
        }
    }

    public void update(Graphics g)
    {
        // prevent background erase in component
        paint(g);
    }

    private Image image;
    private int width;
    private int height;

    private boolean skipPaint;
    private Object lock;
}
