/**
 * Read-only view of a styled token: its offset range and length, line and column, depth, priority
 * and descriptive strings.
 */
public interface TokenStyleInfo {
    public int getStartOffset();

    public String getDisplayName();

    public String getDescription();

    public int getEndOffset();

    public int getLength();

    public int getLineNumber();

    public int getColumn();

    public int getDepth();

    public int getPriority();

    public String getLabel();
}
