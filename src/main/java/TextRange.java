/**
 * A range of text, given by a start and an end position,
 * each made of a line and a column.
 */
public class TextRange {

	/**
	 * Line and column values are stored as given; nothing checks that the start comes before the
	 * end.
	 */
	private int startLine;
	private int startColumn;
	private int endLine;
	private int endColumn;

	/**
	 * Create a text range.
	 * @param xstartLine the line where the range starts
	 * @param xstartColumn the column where it starts
	 * @param xendLine the line where the range ends. Inclusive
	 * @param xendColumn the column where the range ends. Inclusive
	 */
	public TextRange(int xstartLine, int xstartColumn, int xendLine, int xendColumn) {
		super();
		this.startLine = xstartLine;
		this.startColumn = xstartColumn;
		this.endLine = xendLine;
		this.endColumn = xendColumn;
	}

	public int getStartLine() {
		return this.startLine;
	}

	public int getStartColumn() {
		return this.startColumn;
	}

	public int getEndLine() {
		return this.endLine;
	}

	public int getEndColumn() {
		return this.endColumn;
	}

	public void setStartLine(int xstartLine) {
		this.startLine = xstartLine;
	}

	public void setStartColumn(int xstartColumn) {
		this.startColumn = xstartColumn;
	}

	public void setEndLine(int xendLine) {
		this.endLine = xendLine;
	}

	public void setEndColumn(int xendColumn) {
		this.endColumn = xendColumn;
	}

	/**
	 * Checks whether this text range contains a specified
	 * position. Both the start and the end position are inclusive.
	 * @param line the line to test
	 * @param column the column to test
	 * @return true if the position is contained in the range
	 */
	public boolean contains(int line, int column) {
		// A single-line range must test both column bounds on that one line. The checks below each
		// test only one bound.
		if (startLine == endLine) {
			if (line != startLine) {
				return false;
			}
			return column >= startColumn && column <= endColumn;
		}

		// On a multi-line range, the start line contains every column from the start column on.
		if (line == startLine) {
			return column >= startColumn;
		}

		// On a multi-line range, the end line contains every column up to the end column.
		if (line == endLine) {
			return column <= endColumn;
		}

		// Lines strictly between the start and end lines are contained whatever the column.
		return startLine < line && line < endLine;
	}
	
	/**
	 * Joins the four numbers with commas, for example "3,0,5,12".
	 */
	public
	String toString() {
		String returnVal = "";
		returnVal += startLine + ",";
		returnVal += startColumn + ",";
		returnVal += endLine + ",";
		returnVal += endColumn;
		return returnVal;
	}
}
