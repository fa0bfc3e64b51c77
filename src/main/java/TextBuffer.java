/*
 * Declares length, position, two byte reads, flags access, and loading from a Reader.
 */
import java.io.Reader;

public interface TextBuffer {
	public int   getLength();
	public byte  getFirstByte();
	public byte  getSecondByte();
	public void  setFlags(byte k);
	public byte  getFlags();
	public int   getPosition();
	public void  readFrom(java.io.Reader r);
}
