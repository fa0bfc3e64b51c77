/**
 * One stack frame of the debuggee: class and method name, the method's signature (fileName), the
 * type tag, and the code index, class id and method id of its location.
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

    public long getClassId() {
        return totalTime;
    }

    public long getMethodId() {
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

    public long getCodeIndex() {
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
     * Identity is class, method, signature and code index; the ids are ignored. hashCode uses the
     * same four fields.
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
