import java.awt.Dimension;
import java.awt.Image;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Collects frames and writes them as one GIF89a stream with a single global palette. The header
 * byte 0xF0 | (depth - 1) sets the global colour table flag and 8-bit colour resolution, giving a
 * table of 2^depth entries. A loopCount of 1 writes no loop extension. A loopCount of 0 or less
 * writes 0, which players treat as endless, and 3 writes 2.
 */
public class GifEncoder {

	// Size of the GIF image
	private Dimension size;
	
	// Palette encoder
	private GifPaletteEncoder palette;
	
	// Index of background color
	private int backgroundIndex;
	
	// Loop count
	private int loopCount;
	
	// Image comment
	private String comment;
	
	// List with frames of GIF
	private Vector frames;

	/**
	 * GifEncoder constructor
	 */
	public GifEncoder() {
		// Call superclass
		super();
		// Set image size
		size = new Dimension(0, 0);
		// Set background color index
		backgroundIndex = 0;
		// Set loop count
		loopCount = 1;
		// Create frame vector
		frames = new Vector();
		// Create palette encoder
		palette = new GifPaletteEncoder();
	}
	
	/**
	 * GifEncoder constructor
	 * @param image
	 * @throws IOException
	 */
	public GifEncoder(Image image) throws IOException {
		// Call alternate contructor
		this();
		// Add a frame
		addImage(image);
	}
	
	/**
	 * Retrieves frame count
	 * @return Frame count
	 */
	public int getFrameCount() {
		return frames.size();
	}
	
	/**
	 * Adds frame to animation
	 * @param frame
	 * @throws IOException
	 */
	public void addFrame(GifFrame frame) throws IOException {
		// Update image size
		updateSize(frame);
		// Add frame to frame list
		frames.addElement(frame);		
	}
	
	/**
	 * Adds image as frame to animation
	 * @param image
	 * @throws IOException
	 */
	public void addImage(Image image) throws IOException {
		// Add frame
		addFrame(new PixelImageData(image));
	}
	
	/**
	 * Writes GIF data to stream
	 * @param stream
	 * @throws IOException
	 */
	public void writeTo(OutputStream stream) throws IOException {
		// Get frame count
		int framecount = getFrameCount();
		// Check if it animates
		boolean animates = (framecount > 1);
		// Compute bit depth
		palette.computeBitDepth();
		// Write signature
		GifOutput.writeString("GIF89a", stream);		
		// Write header data
		writeHeader(stream);
		// Write palette
		palette.writePalette(stream);
		// Write loop count & comment if applicable
		if (animates && (loopCount != 1))
			writeLoopCount(stream);
		// The loop extension is written only for more than one frame and a loopCount other than 1.
		// A comment is written only when it is non-empty.
		if (comment != null && comment.length() > 0)
			writeComment(stream);		
		// Write frames
		for (int i = 0; i < framecount; i++)
			((GifFrame)frames.elementAt(i)).write(stream, animates, palette.getBitDepth(), palette.getTransparentIndex());
		// Write file terminator
		stream.write(';');
		// Flush data
		stream.flush();
	}
	
	/**
	 * Updates size of animation
	 * @param frame
	 */
	private void updateSize(GifFrame frame) throws IOException {
		// Update dimension
		size.width = Math.max(size.width, frame.getWidth());
		// The screen size is the largest width and largest height over all frames. Every frame is
		// fed to the palette as it is added, so the palette covers all frames before writeTo
		// computes the bit depth.
		size.height = Math.max(size.height, frame.getHeight());
		// Pass frame to palette
		palette.writeFrame(frame);
	}
	
	/**
	 * Writes header of GIF file
	 * @param stream
	 */
	private void writeHeader(OutputStream stream) throws IOException {
		// Write width of image
		GifOutput.writeShort(size.width, stream);
		// Write height of image
		GifOutput.writeShort(size.height, stream);
		// Write color table data
		stream.write(0xF0 | (palette.getBitDepth() - 1));
		// Write background color
		stream.write(backgroundIndex);
		// Write pixel aspect ratio
		stream.write(0);
	}
	
	/**
	 * Writes loop count of animation
	 * @param stream
	 */
	private void writeLoopCount(OutputStream stream) throws IOException {
		// Write extension data
		stream.write(0x21);					
		// Write application extension label
		stream.write(0xFF);					
		// Write length of block
		stream.write(11);					
		// Write application id & authentication code
		GifOutput.writeString("NETSCAPE2.0", stream);
		// Write length of sub-block
		stream.write(3);						
		// Write block index
		stream.write(1);						
		// Write loop count
		GifOutput.writeShort((loopCount) > 1 ? (loopCount - 1) : 0, stream);
		// Write end of block
		stream.write(0);						
	}
	
	/**
	 * Writes comment of animation
	 * @param stream
	 */
	private void writeComment(OutputStream stream) throws IOException {
		// Write extension introducer
		stream.write(0x21); 
		// Write comment extension label
		stream.write(0xFE);  
		// Determine padding & block count
		int padding = comment.length() % 255;
		// The comment goes out in sub-blocks of at most 255. For example, 600 characters give 2
		// full blocks plus one of 90, three in all. An exact multiple of 255 adds no short block.
		int fullblocks = comment.length() / 255;
		int blocks = fullblocks + (padding > 0 ? 1 : 0);
		// Write comment sub-blocks
		for (int i = 0, position = 0; i < blocks; i++) {	           	
			// Write block size
			int blocklen = (i < fullblocks) ? 255 : padding;
			// Each sub-block is preceded by its length byte, and the zero byte after the loop ends
			// the extension.
			stream.write(blocklen);
			// Write sub-block
			GifOutput.writeString(comment.substring(position, position + blocklen), stream);
			// Update position
			position += blocklen;   
		}                                    
		// Write end of comment
		stream.write(0);                     
	}
	
}
