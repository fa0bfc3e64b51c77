import java.io.IOException;
import java.io.OutputStream;

/*
<p>
  GIF allows only 256 colors per image, and these must be mapped to
  an index. This class maintains the palette and reports the
  end result.
</p>
*/
public class GifPaletteEncoder {
  private int[] palette;
  private int bitDepth;
  private int transparentIndex;
  private int colorCount;
  private IntPairMap colorMap;

  public GifPaletteEncoder() {
    palette = new int[256];
    bitDepth = 0;
    // -1 means no transparent pixel has been seen yet.
    transparentIndex = -1;
    colorCount = 0;
    colorMap = new IntPairMap();
  }

  public int getBitDepth() {
    return bitDepth;
  }

  public int getTransparentIndex() {
    return transparentIndex;
  }

  public void writeFrame(GifFrame frame) throws IOException {
    if (frame instanceof PixelImageData) {
      encodeRgbFrame((PixelImageData) frame);
    } else {
      encodeIndexedFrame((ValueHolder) frame);
    }
  }

  public void computeBitDepth() {
    bitDepth = bitsFor(colorCount);
  }

  /*
    <p>
      writeFrame() must have been called for every frame on this palette.
      computeBitDepth() must have been called.
    </p>
  */
  public void writePalette(OutputStream s) throws IOException {
    // Writes 2^bitDepth RGB triples. For example, 5 colors give bitDepth 4, so 16 entries and 48
    // bytes, with unused entries zero.
    for (int i = 0, colorSize = 1 << bitDepth; i < colorSize; i++) {
      s.write((palette[i] >> 16) & 255);
      s.write((palette[i] >> 8)  & 255);
      s.write((palette[i])       & 255);
    }
  }

  // this may modify the pixels array in the arg
  private void encodeRgbFrame(PixelImageData frame) throws IOException {
    if (colorMap != null) {
      int[] pixels = frame.getArgbPixels();
      byte[] pixelsOut = frame.getPixels();

      for (int i = 0, end = pixels.length; i < end; i++) {
        int color = pixels[i];

        // An alpha below 0x80 counts as transparent.
        if ((color >>> 24) < 0x80) {
          // Transparent pixels are mapped to transparentIndex.
          if (transparentIndex == -1)
            transparentIndex = colorCount; // let it be added to the palette
          else {
            // Later transparent pixels reuse that index without growing the palette.
            pixelsOut[i] = (byte) transparentIndex;
            continue;
          }
        }

        // The lookup ignores alpha, so an opaque pixel with the same RGB shares the index of a
        // transparent one.
        int index = (transparentIndex == colorCount) ? -1 : colorMap.get(0xFFFFFF & color);

        if (index == -1) {
          // Checked before storing, so palette[256] is never written.
          if (colorCount == 256)
            throw new IOException("can't encode as GIF (> 256 colors)");

          palette[colorCount] = color;
          if (colorMap.get(0xFFFFFF & color) == -1)
            colorMap.put(0xFFFFFF & color, colorCount);
          pixelsOut[i] = (byte) colorCount;
          colorCount++;
        } else
          pixelsOut[i] = (byte) index;
      }
    } else
      throw new IOException("RGB frames require palette autodetection");
  }

  // indexed frames only raise the color count to the highest index used
  private void encodeIndexedFrame(ValueHolder frame) throws IOException {
    byte[] pixels = (byte[]) frame.getValue();

    // colorCount becomes the highest index used plus one.
    for (int i = 0, end = pixels.length; i < end; i++)
      if ((pixels[i] & 0xFF) >= colorCount)
        colorCount = (pixels[i] & 0xFF) + 1;
  }

  /**
   * For example, 3 colors give 2 bits and 17 give 8.
   */
  private int bitsFor(int colors) {
    if (colors <= 2)
      return 1;
    else if (colors <= 4)
      return 2;
    else if (colors <= 16)
      return 4;
    else
      return 8;
  }
}
