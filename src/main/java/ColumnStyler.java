/**
 * The owner of a table that a BoldRowRenderer draws: it names the row shown in bold.
 */
public class ColumnStyler
{
    /** The bold row; -1 for none. */
    public int boldRow = -1;
}
