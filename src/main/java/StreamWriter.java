import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes data to a stream.
 */
public interface StreamWriter
{
	/**
	 * Writes this object's data to out. Write failures propagate as IOException.
	 */
	public void writeTo (OutputStream out) throws IOException;
}
