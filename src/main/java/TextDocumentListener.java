/*
 * A listener for changes to scanned text. It covers regions given by start and end row and column,
 * single positions, inserted characters with their count, a full reset and closing. Each callback
 * names the SourceScanner that raised it, so one listener can serve several scanners.
 */
import java.util.EventListener;

public interface TextDocumentListener extends EventListener {
  void onRegionRemoved(SourceScanner scanner, int start_row, int start_col, int end_row, int end_col);
  void onInserted(SourceScanner scanner, int row, int col);
  void onReset(SourceScanner scanner);
  void onClosed(SourceScanner scanner);
  void onUpdated(SourceScanner scanner, int row, int col);
  void onRegionChanged(SourceScanner scanner, int start_row, int start_col, int end_row, int end_col);
  void onRegionAdded(SourceScanner scanner, int start_row, int start_col, int end_row, int end_col);
  void onTextInserted(SourceScanner scanner, int start_row, int start_col, int len, char[] chars);
}
