public class DefaultSessionWindow extends MarkerScrollPane {
  public DefaultSessionWindow(CodeEditor f, int len, int start) {
    super(f, len, start);
  }

  /**
   * Defaults are len 20 and start 30. The no-argument form passes a null editor.
   */
  public DefaultSessionWindow(CodeEditor f) {
    this(f, 20, 30);
  }

  public DefaultSessionWindow() {
    this(null, 20, 30);
  }

  public CodeEditor getRightComponent() {
    return (CodeEditor) getContentHolder().getContent();
  }
}
