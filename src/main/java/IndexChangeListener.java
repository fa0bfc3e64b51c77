/**
 * Two callbacks, each given the affected position i, for a removal and an insertion.
 */
public interface IndexChangeListener
{
    void indexRemoved  (int i);
    void indexInserted (int i);
}
