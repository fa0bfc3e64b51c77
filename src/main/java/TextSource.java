/*
 * Supplies text content either as a byte stream or as a character reader.
 */
import java.io.InputStream;
import java.io.Reader;

public interface TextSource
{
	public InputStream openStream();
	public Reader openReader();
}
