/**
 * Identity is the thread id alone; two infos with the same id but different names are equal.
 */
public class DebuggerThreadInfo {

	// Locals
	private long m_threadId;
	private String m_threadName;
	
	/**
	 * DebuggerThreadInfo constructor
	 * @param threadId
	 * @param threadName
	 */	
	public DebuggerThreadInfo(long threadId, String threadName) {
		// Copy parameters
		this.m_threadId = threadId;
		this.m_threadName = threadName;
	}
	
	/**
	 * Retrieve the thread id
	 * @return threadId
	 */
	public long getThreadId() {
		return m_threadId;
	}
	
	/**
	 * Retrieve the thread name
	 * @return threadName
	 */
	public String getThreadName() {
		return m_threadName;
	}
	
	/**
	 * Retrieves the string representation of the thread info
	 * @return toString
	 */
	public String toString() {
		return ("DebuggerThread[" + m_threadId + "," + m_threadName + "]");
	}
	
	/**
	 * Checks if two thread infos are the same
	 * @param other
	 * @return booleanvalue
	 */
	public boolean equals(Object other) {
		// Check type
		if (!(other instanceof DebuggerThreadInfo)) return false;
		// Compare thread ids
		return (((DebuggerThreadInfo)other).m_threadId == this.m_threadId);
	}
	
	/**
	 * Retrieves the hashcode
	 * @return hashCode
	 */
	public int hashCode() {
		// Folds the high 32 bits of the id into the low ones, so equal ids always give equal hash
		// codes.
		return (int)(m_threadId ^ (m_threadId >> 32));
	}
	
}
