/*
 * Turns an AWT image into a frame by grabbing all its pixels as ARGB ints and sizing a byte pixel
 * array to match.
 */
import java.awt.Image;
import java.awt.image.PixelGrabber;
import java.io.IOException;

public class PixelImageData extends GifFrame
{
    private int argbPixels[];

    public PixelImageData (Image img) throws IOException
    {
        // Width and height of -1 grab the whole image, and forceRGB true makes getPixels return
        // the int array that the cast below relies on.
        PixelGrabber pg = new PixelGrabber
	    (img, 0, 0, -1, -1, true);

	String error = null;

        try
        {
            if (!pg.grabPixels())
                error = "can't grab pixels from image";
	}
        catch (InterruptedException e)
        {
            error = "interrupted grabbing pixels from image";
	}

	if (error != null)
            throw new IOException (error + " (" + getClass().getName() + ")");

        width = pg.getWidth();
        height = pg.getHeight();
          
        argbPixels = (int[])pg.getPixels();
	// Holds one byte per pixel, left zero here.
	pixels = new byte[argbPixels.length];
    }

    public int[] getArgbPixels()
    {
        return (argbPixels);
    }
}
