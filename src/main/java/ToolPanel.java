/**
 * Declares no members, so it behaves exactly as HistoryException does.
 */
public class ToolPanel extends HistoryException {
}
