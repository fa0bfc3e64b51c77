/**
 * Callback interface declaring item, selection and lifecycle notifications; addItems and setItems
 * take VariableInfo arrays under a string key.
 */
public interface ViewListener {
    public void clear();
    public void addItems(String key, VariableInfo[] frames, boolean selectFirst);
    public void flush();
    public void hideAll();
    public void selectItem(String key);
    public void setItems(String type, VariableInfo[] vars);
    public void loadItem(String key);
    public void removeItem(String id);
    public void selectAll();
    public void init();
    public void refresh();
    public void finish();
    public void pause();
    public void close();
}
