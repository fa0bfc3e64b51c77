/*
 * Declares the operations of a debugger view; DebugFactory.createView supplies the instance as a
 * ViewImpl. Collaborators are attached through the set methods and addListener, and the view is
 * driven with lifecycle calls such as start, pause, resume, stop and finish. Most other methods
 * address an item by a string key. They act on a position or rectangle inside that item, given as
 * start and length, as line and value, or as x, y, width and height.
 */
import java.util.Hashtable;
import java.util.List;

public interface DebugView {

    /**
     * Takes the launch settings as strings, plus a JavaSourceLevel, a String array, a boolean
     * array and two flags. Nothing here ties the two arrays' lengths together.
     */
    public void launchTarget(String classpath, String mainClass, String bootClasspath, String vmArguments, String outputFileName, String workingDirectory, String executable, JavaSourceLevel level, String level2, String[] lineNumbers, boolean[] memory, boolean allThreads, boolean newWindow, String title);
    public void setStoreInfo(StoreInfo group);
    public void setSteppingFlags(boolean stepInto, boolean stepOver, boolean stepReturn, boolean suspendOthers, int value, String key);
    public void setFieldValue(VariableInfo field, int key);
    public void setLongValue(String file, long address);
    public void setMatcher(ExclusionMatcher matcher);
    public void setLoadCallback(LoadCallback callback);
    public void addListener(ViewListener listener);
    public void setLifecycle(ViewLifecycle lifecycle);
    public void setEventSink(EventSink handler);
    public void setItemEditor(ItemEditor itemEditor);
    public void setChangeSink(ChangeSink handler);
    public void setRecordSink(RecordSink handler);
    /**
     * Takes a raw List, so the element type is not checked at compile time.
     */
    public void setItems(List list);
    public void setStatus(String msg, int bold);
    public void selectIndex(String key, int index);
    public void refresh();
    public void showRange(String caption, int start, int stepsOver);
    public void markRange(String key, int start, int length, boolean flag);
    public void clearRange(String key, int line, int value);
    public void selectRange(String key, int index, int length);
    public void setProgramElement(ProgramElement element);
    public void redraw();
    public void putData(String key, Exporter data);
    public void removeItem(String method);
    public void renameItem(String key, String newName);
    public void clearAll();
    public void flush();
    public void show();
    public void hide();
    public void reset();
    public void start();
    public void stop();
    public void pause();
    public void scanFile(String fileName, boolean trim);
    public void scanRange(String fileName, int startLine, int startColumn, boolean trim);
    public void lockRange(String path, int offset, int i);
    public void unlockRange(String key, int line, int value);
    public void expandRange(String str, int pos, int top);
    public void collapseRange(String key, int start, int end);
    public void highlightRange(String key, int line, int value);
    public void resume();
    public void removeRange(String id, int begin, int value);
    public void addRange(String id, int index, int begin, ProgramElement element);
    public void insertRange(String id, int begin, int value);
    public void deleteName(String key);
    public void clearSelection();
    public void selectItem(String view);
    public void setBounds(String key, int x, int y, int width, int height);
    public void setRect(String key, int x, int y, int width, int height);
    /**
     * Applies a raw Hashtable of properties to the item named by key; its key and value types are
     * unchecked.
     */
    public void setProperties(String key, Hashtable props);
    public void setHandler(String key, ProgramElement element);
    public void selectBounds(String key, int x, int y, int width, int height);
    /**
     * Unlike the neighbouring x, y, width, height methods, addBounds takes text corners in start
     * column, start line, end column, end line order, the same order the text readers use.
     */
    public void addBounds(String key, int startColumn, int startLine, int endColumn, int endLine);
    public void unselect(String key);
    public void focusItem(String key);
    public void removeBounds(String key, int x, int y, int width, int height);
    public void focusRange(String key, int startColumn, int endColumn);
    public void loadItem(String view);
    public void setOrRename(String key, String newName);
    public void setChoices(String[] keys, String defaultKey);
    public void finish();
}
