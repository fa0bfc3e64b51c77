/*
 * A text buffer that passes each change notification to an attached ResultCollector before running
 * the buffer's own handling, so the collector sees every event first. setModel swaps collectors:
 * the old one is reset, the new one is applied to this buffer, and a change event follows. With no
 * collector, the row count is 1 and index lookups return 0.
 */
import java.io.IOException;
import java.io.Reader;

public class ModelBinding extends LineBuffer {
  private ResultCollector model;

  public ModelBinding(ResultCollector model) {
    setModel(model);
  }

  public ModelBinding(Reader input, ResultCollector model, boolean centered, int encoding) throws IOException {
    super(input, centered, encoding);
    setModel(model);
  }

  public ResultCollector getModel() {
    return model;
  }

  public void setModel(ResultCollector model) {
    // Setting the same collector again returns early, so it is neither reset nor sent a change
    // event.
    if(this.model == model) return;
    if(this.model != null) this.model.reset();
    this.model = model;
    if(this.model != null) this.model.apply(this);
    // fireChanged is overridden below, so the newly set collector also receives onReset here.
    fireChanged();
  }

  public int modelIndexAt(int row, int col) {
    return model == null ? 0 : model.rangeLength(row, col);
  }

  public int getRowCount() {
    return model == null ? 1 : model.size();
  }

  public void notifyChanged(int row, int col, int end_row, int end_col) {
    if(model != null) model.onRegionRemoved(this, row, col, end_row, end_col);
    super.notifyChanged(row, col, end_row, end_col);
  }

  public void notifyInserted(int row, int col, int end_row, int end_col) {
    if(model != null) model.onRegionChanged(this, row, col, end_row, end_col);
    super.notifyInserted(row, col, end_row, end_col);
  }

  public void notifyUpdated(int row, int col, int end_row, int end_col) {
    if(model != null) model.onRegionAdded(this, row, col, end_row, end_col);
    super.notifyUpdated(row, col, end_row, end_col);
  }

  public void notifyRangeAdded(int row, int col) {
    if(model != null) model.onUpdated(this, row, col);
    super.notifyRangeAdded(row, col);
  }

  public void fireChanged() {
    if(model != null) model.onReset((SourceScanner) this);
    super.fireChanged();
  }

  public void notifyRemoved(int row, int col) {
    if(model != null) model.onInserted(this, row, col);
    super.notifyRemoved(row, col);
  }

  public void notifyTextInserted(int row, int col, int length, char[] text) {
    if(model != null) model.onTextInserted(this, row, col, length, text);
    super.notifyTextInserted(row, col, length, text);
  }

  public void notifyClosed() {
    if(model != null) model.onClosed(this);
    super.notifyClosed();
  }
}
