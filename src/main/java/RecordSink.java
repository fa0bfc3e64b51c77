/**
 * Receives event records, each carrying a thread id, enter, node and exit times, enter and exit
 * footprints, a child count, an id and a span. Two variants add a class name, one of them also an
 * ignore flag, and there is a flush call.
 */
public interface RecordSink
{
    void recordEvent(long tid, int enterTime, int nodeTime, int exitTime, int enterFootprint,
                     int exitFootprint, int childCount, int id, int span);
    void recordFlaggedEvent(String cls, boolean ignore, long tid, int enterTime,
                             int nodeTime, int exitTime, int enterFootprint,
                             int exitFootprint, int childCount, int id, int span);
    void recordNamedEvent(String cls, long tid, int enterTime, int nodeTime, int exitTime, int enterFootprint,
                          int exitFootprint, int childCount, int id, int span);
    void flush();
}
