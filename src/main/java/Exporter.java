/*
 * Writes a TextSnapshot, possibly failing with IOException, and reports a long size.
 */
import java.io.IOException;

public interface Exporter {

	public abstract void write(TextSnapshot snapshot)throws IOException;

	public abstract long size();
}
