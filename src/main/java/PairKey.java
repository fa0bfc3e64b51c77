/**
 * Key of two long ids for DebuggerSession's line, variable and member caches; equals compares only
 * the ids, never the session.
 */
public class PairKey
{
    private long firstId;
    private long secondId;
    private final DebuggerSession session;

    public PairKey(final DebuggerSession session, final long firstId, final long secondId) {
        this.session = session;
        this.firstId = firstId;
        this.secondId = secondId;
    }

    public int hashCode() {
        final long n = this.firstId ^ this.secondId;
        // XORs the ids, then adds the high and low halves: ids 1 and 3 give 2.
        return (int)(n >>> 32) + (int)n;
    }

    public boolean equals(final Object o) {
        if (!(o instanceof PairKey)) {
            return false;
        }
        final PairKey pairKey = (PairKey)o;
        return pairKey.firstId == this.firstId && pairKey.secondId == this.secondId;
    }
}
