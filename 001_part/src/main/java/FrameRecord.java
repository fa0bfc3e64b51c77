/**
 * Plain data holder with public fields and no checks.
 */
public class FrameRecord{
    public byte flags;
    public long createdTime;
    public long accessedTime;
    public long modifiedTime;
    public long size;
}
