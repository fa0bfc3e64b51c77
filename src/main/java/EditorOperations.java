/**
 * A set of callbacks that drive a view. The view receives messages, thread lists with an optional
 * selected thread, frame and source, object handles and their children, and labelled groups of
 * typed values that can be relabelled, inserted or removed. It also receives exceptions at three
 * reporting levels and a mode number.
 */
public interface EditorOperations {
  void showMessage(String msg);
  void refresh();
  void dispose();
  void hide();
  void clearSelection();
  void addItems(DebuggerThreadInfo[] ths);
  void addNames(String[] names);
  void addItemsWithContext(DebuggerThreadInfo[] ths, DebuggerThreadInfo sel_th, StackFrameInfo sel_st, SourceFileRef sel_ref);
  void attach(ObjectHandle object, SourceFileRef sel);
  void replaceChildren(DebuggerThreadInfo sel_th, ObjectHandle[] children);
  void addGroup(String pattern, String[] labels, TypedValue[] items);
  void addGroupEntry(TypedValue parent, String[] labels, TypedValue[] items);
  void setLabel(TypedValue node, String string);
  void removeEntry(TypedValue node);
  void addHandler(ObjectHandle object, String[] labels, TypedValue[] nodes);
  void insertEntry(TypedValue index, int num, TypedValue[] items);
  void setValue(NameExpression node, TypedValue obj);
  void select(ObjectHandle type);
  void reportWarning(Exception exc);
  void reportError(Exception exc);
  void reportFailure(Exception exc);
  void setMode(int mode);
}
