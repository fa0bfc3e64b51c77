/**
 * One stack frame as the debuggee reports it: the frame's id and its location (type tag, class,
 * method and code index). Plain data holder with public fields and no checks.
 */
public class FrameRecord{
    public byte typeTag;
    public long frameId;
    public long classId;
    public long methodId;
    public long codeIndex;
}
