import java.io.IOException;
import java.io.OutputStream;

/**
 * Compresses and writes an 8-bit pixel stream using the Lempel-Ziv-Welch compression algorithm.
 */
public class LzwEncoder
{
    private int width;
    private int height;
    private byte[] pixels;
    private boolean interlaced;
    private int initCodeSize;
    private int remaining;
    private int column;
    private int row;
    private int pass;

    public int codeSize;

    public int maxBits;
    public int maxCode;
    public int maxTableSize;
    
    public int[] hashKeys;
    public int[] hashCodes;
    public int hashSize;

    public int freeCode;
    public boolean clearPending;
    public int initCodeBits;
    public int clearCode;
    public int endCode;
    public int bitBuffer;
    public int bitCount;
    public int[] bitMasks;
    public int blockLength;
    public byte[] blockBuffer;

    /**
     *
     * @param width Width of the target image.
     * @param height Height of the target image.
     * @param pixels Byte strea of indexed color pixels.
     * @param interlaced True if scan lines are interlaced.
     * @param initCodeSize Initial code size.
     */
    public LzwEncoder(int width, int height, byte[] pixels, boolean interlaced, int initCodeSize)
    {
	maxBits = 12; /* user settable max # bits/code */
	// 12-bit codes give a table of 4096 entries, codes 0 to 4095.
	maxTableSize = 1 << maxBits; /* maximum code + 1 */

	hashKeys = new int[5003]; /* key strinkgs: string code + pixel*(1 << maxBits) */
	hashCodes = new int[5003]; /* values : code */
	// Open-addressed table: a key of -1 marks a free slot, and real keys are never negative.
	hashSize = 5003; /* table size */

	freeCode = 0; /* initially first free code */
	clearPending = false; /* flag clearCodePending next time */

	bitBuffer = 0;
	bitCount = 0;
	bitMasks = new int[] { 0x0000, 0x0001, 0x0003, 0x0007, 0x000F, 0x001F, 0x003F, 0x007F, 0x00FF, 0x01FF, 0x03FF, 0x07FF, 0x0FFF, 0x1FFF, 0x3FFF, 0x7FFF, 0xFFFF };

	blockBuffer = new byte[256];

        this.width = width;
        this.height = height;
        this.pixels = pixels;
        this.interlaced = interlaced;
        // GIF requires a minimum code size of at least 2.
        this.initCodeSize = Math.max(2, initCodeSize);
    }

    /**
     * Attempts to encode and write a GIF image to the given output stream.
     *
     * @param stream The output stream.
     *
     * @exception IOException Thrown if an IO error occured while writing to the stream.
     */
    public void encodeImage(OutputStream stream) throws IOException
    {
        // write initial code
        stream.write(initCodeSize);

        // write the encoded data
        remaining = width * height;
        pass = 0;
        row = 0;
        column = 0;
        // Codes start one bit wider than the pixel size; for an initCodeSize of 8 they are 9 bits.
        compress(initCodeSize + 1, stream);

        // write end of block
        stream.write(0);
    }

    /*
     * Advances through the image data increasing the column and line indexes.
     */
    private void advancePixel()
    {
        column++;
        if (column == width) {
            column = 0;
            if (!interlaced) {
                row++;
            }
            else {
                // Interlaced passes visit rows 0, 8, 16...; then 4, 12...; then 2, 6, 10...; then
                // 1, 3, 5...
                switch (pass) {
                case 0:
                    row += 8;
                    if (row >= height) {
                        pass++;
                        row = 4;
                    }
                    break;

                case 1:
                    row += 8;
                    if (row >= height) {
                        pass++;
                        row = 2;
                    }
                    break;

                case 2:
                    row += 4;
                    if (row >= height) {
                        pass++;
                        row = 1;
                    }
                    break;

                // Pass 3 never wraps; remaining reaches zero before a row past the height is read.
                case 3:
                    row += 2;
                    break;
                }
                while (row >= height && pass < 3) {
                    pass++;
                    row = 4 >> (pass - 1);
                }
            }
        }
    }

    /*
     * Returns the next pixel of the image data.
     */
    private int nextPixel()
    {
        if (remaining == 0) {
            return -1;
        }
        remaining--;

        byte pixel;

        pixel = pixels[row * width + column];
        advancePixel();
        // Masking turns the signed byte into 0 to 255, so -1 can only mean end of data.
        return pixel & 0xFF;
    }

    public final int maskOf(int bits)
    {
        return (1 << bits) - 1;
    }

    /*
     * Compress image data.
     */
    public void compress(int initCodeBits, OutputStream stream) throws IOException
    {
        this.initCodeBits = initCodeBits;

        clearPending = false;
        codeSize = this.initCodeBits;
        maxCode = maskOf(codeSize);

        // For initCodeBits 9, clearCode is 256, endCode 257 and the first free code 258.
        clearCode = 1 << (initCodeBits - 1);
        endCode = clearCode + 1;
        freeCode = clearCode + 2;

        // clear packet
        resetBlock();

        // eofSentinel holds the code of the current prefix string, starting with the first pixel.
        int eofSentinel = nextPixel();

        int c = 0;
        int l = hashSize;
        while (l < 65536) {
            c++;
            l *= 2;
        }
        // 5003 doubles four times to pass 65536, so hshift is 4 and (p << 4) ^ prefix stays below
        // 4096, inside the table.
        int hshift = 8 - c;
	int hsize = hashSize;

        clearHashTable(hsize);
        writeCode(clearCode, stream);
        int p;
        int i;
        int idx;
        outer: while (((p = nextPixel()) != -1)) {
            // The key packs pixel and prefix; prefix codes are below 4096, so each pair gets a
            // distinct key.
            c = (p << maxBits) + eofSentinel;
            i = (p << hshift) ^ eofSentinel;

            if (hashKeys[i] == c) {
                eofSentinel = hashCodes[i];
                continue;
            }
	    else if (hashKeys[i] >= 0) {
		// The secondary probe steps back by hsize - i and wraps at zero. An i of 0 would step by
		// the full size, so a step of 1 is used.
		idx = hsize - i;
		if (i == 0) {
		    idx = 1;
		}

		// Probing ends at a free slot, which then takes the new entry.
		do {
		    if ((i -= idx) < 0) {
			i += hsize;
		    }

		    if (hashKeys[i] == c) {
			eofSentinel = hashCodes[i];
			continue outer;
		    }
		} while (hashKeys[i] >= 0);
	    }
            writeCode(eofSentinel, stream);
            eofSentinel = p;
            // Once all 4096 codes are used, the table is cleared instead of grown.
            if (freeCode < maxTableSize) {
                hashCodes[i] = freeCode++;
                hashKeys[i] = c;
            }
            else {
                emitClear(stream);
            }
        }

        writeCode(eofSentinel, stream);
        writeCode(endCode, stream);
    }

    /*
     * Writes the given value code to the output stream.
     * The number of bits written for each code is directly dependent on the current code size which may change through the course of compression.
     *
     * @param code 12-bit LZW code.
     * @param stream
     */
    public void writeCode(int code, OutputStream stream) throws IOException
    {
        // OR the bits onto the existing stream
        bitBuffer &= bitMasks[bitCount];
        // Only the bitCount pending low bits are kept, and the new code is placed above them.
        if (bitCount > 0) {
            bitBuffer |= (code << bitCount);
        }
        else {
            bitBuffer = code;
        }
        bitCount += codeSize;
        while (bitCount >= 8) {
            writeByte((byte)(bitBuffer & 0xFF), stream);
            bitBuffer >>= 8;
            bitCount -= 8;
        }

        // if the next entry is too big to fit in the current code size, adjust the stream
        if ((freeCode > maxCode) || clearPending) {
            // The width changes only after the current code is written, so that code goes out at
            // the old width.
            if (clearPending) {
                codeSize = initCodeBits;
                maxCode = maskOf(codeSize);
                clearPending = false;
            }
            else {
                codeSize++;
                if (codeSize == maxBits) {
                    // At 12 bits maxCode becomes 4096, which freeCode never exceeds, so the width
                    // stays at 12.
                    maxCode = maxTableSize;
                }
                else {
                    maxCode = maskOf(codeSize);
                }
            }
        }

        // At end of file, write the rest of the buffer
        if (code == endCode) {
            // Leftover bits go out as a final partial byte before the block is flushed.
            while (bitCount > 0) {
                writeByte((byte)(bitBuffer & 0xFF), stream);
                bitBuffer >>= 8;
                bitCount -= 8;
            }
            flushBlock(stream);
        }
    }

    public void emitClear(OutputStream stream) throws IOException
    {
        clearHashTable(hashSize);
        freeCode = clearCode + 2;
        // clearPending is set before the clear code is written, so the clear code goes out at the
        // current width and the width resets right after.
        clearPending = true;
        writeCode(clearCode, stream);
    }

    public void clearHashTable(int hsize)
    {
        for (int i = 0; i < hsize; i++) {
            hashKeys[i] = -1;
	}
    }

    public void resetBlock()
    {
        blockLength = 0;
    }

    public void writeByte(byte c, OutputStream stream) throws IOException
    {
        blockBuffer[blockLength++] = c;
        // Each block holds at most 254 data bytes here, preceded by its length byte.
        if (blockLength >= 254) {
            flushBlock(stream);
        }
    }

    public void flushBlock(OutputStream stream) throws IOException
    {
        // An empty block is never written, since a zero length byte ends the data.
        if (blockLength > 0) {
            stream.write(blockLength);
            stream.write(blockBuffer, 0, blockLength);
            blockLength = 0;
        }
    }
}
