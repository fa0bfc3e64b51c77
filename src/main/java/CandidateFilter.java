/**
 * Predicate that decides whether a given Selection is accepted as a candidate.
 */
public interface CandidateFilter
{
    public boolean accept(Selection selection);
}
