/**
 * Mutable holder with public key, value, lastModified and count fields.
 */
public class Metadata {
	public long lastModified;
	public String key;
	public String value;
	public int count;
}
