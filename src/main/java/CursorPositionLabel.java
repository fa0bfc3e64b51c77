/*
 * Label that shows the caret's one-based line and column for whichever code area it is attached
 * to. It moves its caret listener when the editor is swapped and refreshes its text on every cell
 * change callback.
 */
import javax.swing.SwingConstants;

public class CursorPositionLabel extends NonFocusableLabel implements CellChangeListener {
	public CodeArea editor;

	public CursorPositionLabel() {
		this(null);
	}

	public CursorPositionLabel(CodeArea editor) {
		// The wide placeholder text is measured once and frozen as the preferred size, so the
		// label does not resize as the numbers change.
		setText("Line: 999999, Column: 99999");
		setHorizontalAlignment(SwingConstants.CENTER);
		setPreferredSize(getPreferredSize());
		setDoubleBuffered(true);

		setEditor(editor);
	}

	public void setEditor(CodeArea editor) {
		// Detach from the previous editor first so it stops notifying this label.
		if (this.editor != null) {
			this.editor.removeCaretListener(this);
		}

		this.editor = editor;

		if (this.editor != null) {
			this.editor.addCaretListener(this);
			updateText();
		}
	}

	public void updateText() {
		if (editor != null) {
			// Caret row and column are zero-based; e.g. row 0, column 4 displays "Line: 1, Column:
			// 5".
			int column = editor.getCaretColumn() + 1;
			int line = editor.getCaretRow() + 1;
			setText("Line: " + line + ", " + "Column: " + column);
		}
	}

	public void onCellChanged(final CodeArea eventEditor, int line, int column, boolean typing) {
		updateText();
	}
}
