import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes its content to the given stream. An IOException passes to the caller.
 */
public interface StreamWriter {
	public void write(OutputStream out) throws IOException;
}
