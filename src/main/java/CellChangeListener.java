/**
 * Called when a {@link CodeArea} has had one of its cell
 * properties changed.
 */
public interface CellChangeListener
{
	/**
	 * Called when a cell property has changed
	 *
	 * @param grid The grid this event happened on.
	 * @param row The row.
	 * @param col The column.
	 * @param selected true if the selected state changed,
	 * false otherwise.
	 */
	public void onCellChanged(CodeArea grid, int row, int col, boolean selected);
}
