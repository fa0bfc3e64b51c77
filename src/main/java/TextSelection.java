/**
 * A text selection, given by a start and an end line and column.
 * The lines are -1 while unset.
 */
public class TextSelection {

	public int startLine, startColumn, endLine, endColumn;

	public boolean dirty;

	/**
	 * Only the lines use -1 to mark the selection as unset; the columns start at 0.
	 */
	public TextSelection() {
		this.startLine = -1;
		this.endLine = -1;
	}

}
