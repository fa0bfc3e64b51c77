/**
 * An EditorWithLineNumbers panel that always passes false as the superclass's third constructor
 * argument.
 */
public class ContextPanel extends EditorWithLineNumbers {
	public ContextPanel(CodeEditor editor, AppContext context) {
		super(editor, context, false);
	}
}
