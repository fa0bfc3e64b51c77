/**
 * The owner of a table that a BoldRowRenderer draws: it names the column shown in bold.
 */
public class ColumnStyler
{
    /** The bold column; -1 for none. */
    public int boldRow = -1;
}
