/**
 * Pairs a frame record key and a version with stack frame info. Equality and the hash depend only
 * on the key's frameId, while sameInfoAs compares the info's simple class name, method name and
 * file name.
 */
public class ObjectHandle
{
    private StackFrameInfo info;
    private FrameRecord key;
    private long version;

    public ObjectHandle(FrameRecord key, long version, StackFrameInfo info)
    {
	this.info = info;
	this.key = key;
        this.version = version;
    }

    public FrameRecord getKey()
    {
	return key;
    }
    
    public long getVersion() {
        return version;
    }
    
    public StackFrameInfo getInfo()
    {
	return info;
    }

    public String toString()
    {
	return info.toString();
    }

    public boolean sameInfoAs(ObjectHandle other) {
	StackFrameInfo thisInfo, otherInfo;

	thisInfo = getInfo();
	otherInfo = other.getInfo();
	return thisInfo.getSimpleClassName().equals(otherInfo.getSimpleClassName()) && thisInfo.getMethodName().equals(otherInfo.getMethodName()) && thisInfo.getFileName().equals(otherInfo.getFileName());
    }

    public boolean equals(Object other)
    {
	if (!(other instanceof ObjectHandle)) {
	    return false;
	}
        return ((ObjectHandle)other).key.frameId == key.frameId;
    }

    public int hashCode()
    {
        // Folds the 64-bit frameId into an int by XORing its low and high halves; for example,
        // frameId 0x1_00000002 gives 2 ^ 1 = 3.
        return (int)key.frameId ^ (int)(key.frameId >> 32);
    }
}
