/**
 * A plain mutable record holding a modification time, a label, a mode and a one-byte kind, with no
 * behavior.
 */
public class TaggedValue
{
    public long lastModified;
    public String label;
    public int mode;
    public byte kind;
}
