/**
 * A candidate that a chooser offers to its CandidateFilter: kind 1 is a file, whose element is its
 * AbstractFileEntry; kind 2 a folder or archive, whose element is its FileContainer.
 */
public interface Selection {
    public int getKind();

    public Object getElement();
}
