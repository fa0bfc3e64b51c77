/**
 * One profiled stack frame. The time fields hold sample counts exactly as passed in.
 */
public class StackFrameInfo {
    private String className;
    private String simpleClassName;
    private String methodName;
    private long lineNumber;
    private String fileName;
    private long totalTime;
    private long selfTime;

    public StackFrameInfo(String className, String methodName, String fileName, byte classLoaderId, long lineNumber, long totalSamples, long selfSamples) {
        this.className = className;
        // For example, "java.util.List" gives "List", and a name without a dot is kept whole.
        int lastDot = className.lastIndexOf('.');
        if (lastDot == -1) {
            simpleClassName = className;
        }
        else {
            simpleClassName = className.substring(lastDot + 1, className.length());
        }
        this.methodName = methodName;
        this.lineNumber = lineNumber;
        this.fileName = fileName;
        this.totalTime = totalSamples;
        this.selfTime = selfSamples;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public long getSelfTime() {
        return selfTime;
    }

    public String getSimpleClassName() {
        return simpleClassName;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getFileName() {
        return fileName;
    }

    public long getLineNumber() {
        return lineNumber;
    }

    public String toString() {
        String buf = "";
        buf += simpleClassName + ".";
        buf += methodName;
        buf += fileName;
        buf += ":";
        buf += lineNumber;
        return buf;
    }

    /**
     * Identity is class, method, file and line. Sample counts are ignored, so the same frame with
     * different counts is equal. hashCode uses the same four fields.
     */
    public boolean equals(Object otherObj) {
        if (!(otherObj instanceof StackFrameInfo))
            return false;

        StackFrameInfo sfi = (StackFrameInfo) otherObj;
        return sfi.lineNumber == lineNumber
                && sfi.methodName.equals(methodName)
                && sfi.className.equals(className)
                && sfi.fileName.equals(fileName);
    }

    public int hashCode() {
        return className.hashCode() ^ (int) lineNumber ^ methodName.hashCode() ^ fileName.hashCode();
    }
}
