/*
 * Holds one frame's size, palette-index pixels and display settings, and writes it to a GIF
 * stream. write emits an optional control block, then the image descriptor, then the pixels
 * compressed by LzwEncoder, in that order. The caller supplies whether this is the first frame,
 * the code size and the transparent index. Width and height start at -1, and write uses the public
 * fields exactly as they are set.
 */
import java.awt.Point;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Abstract base class for GIF frames.
 */
public abstract class GifFrame {

  public int width = -1;
  public int height = -1;

  public byte[] pixels;
  private Point offset = new Point(0, 0);

  private boolean interlaced;
  private int delay;
  private int disposal = 1;

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

          public byte[] getPixels() {
    return pixels;
  }

  public void write(OutputStream out, boolean first, int size, int trans)
          throws IOException {
    // The control block is written only for the first frame or when a transparent index is given;
    // every frame gets a descriptor.
    writeGraphicControl(out, first, trans);
    writeImageDescriptor(out);
    LzwEncoder encoder =
            new LzwEncoder(width, height, pixels, interlaced, size);
    encoder.encodeImage(out);
  }

  private void writeGraphicControl(OutputStream out, boolean first, int trans)
          throws IOException {
    // -1 means no transparent color
    boolean t = trans != -1;
    if (t || first) {
      out.write(33);
      out.write(249);
      out.write(4);
      // Disposal goes in bits 2 and up and the transparency flag in bit 0; for example, disposal 1
      // with a transparent index gives 1 << 2 | 1 = 5.
      out.write(disposal << 2 | (t ? 1 : 0));
      GifOutput.writeShort(delay, out);
      out.write(trans);
      out.write(0);
    }
  }

  private void writeImageDescriptor(OutputStream out) throws IOException {
    out.write(44);
    GifOutput.writeShort(offset.x, out);
    GifOutput.writeShort(offset.y, out);
    GifOutput.writeShort(width, out);
    GifOutput.writeShort(height, out);
    // The 0x40 bit is set only for interlaced frames; otherwise the byte is zero.
    out.write(interlaced ? 0x40 : 0x00);
  }
}
