/*
 * A scroll pane that shows a CodeEditor as its main view and lets a second component be placed
 * beside it.
 */
import javax.swing.JComponent;

public class DefaultSessionWindow extends MarkerScrollPane {
  public DefaultSessionWindow(CodeEditor f, int len, int start) {
    super(f, len, start);
  }

  public DefaultSessionWindow(CodeEditor f) {
    this(f, 20, 30);
  }

  public DefaultSessionWindow() {
    this(null, 20, 30);
  }

  public CodeEditor getRightComponent() {
    return (CodeEditor) getTable();
  }

  public void setRightComponent(CodeEditor editor) {
    setViewportView(editor);
  }

  /**
   * The component beside the rows, as the row header: it scrolls with the rows.
   */
  public void setLeftComponent(JComponent component) {
    // The header viewport is created and added only on first use. Later calls only swap its view
    // and lay the pane out again.
    if (rowHeader == null) {
      rowHeader = new ScrollableViewport(0);
      add(rowHeader);
    }
    rowHeader.setView(component);
    revalidate();
  }

  public JComponent getLeftComponent() {
    // This is null until setLeftComponent has run.
    return rowHeader == null ? null : (JComponent) rowHeader.getView();
  }
}
