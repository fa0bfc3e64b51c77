/**
 * Notified by FileSystem when a NamedNode is created (onItemEnabled), deleted (onItemVisible) or
 * renamed (onItemRenamed).
 */
public interface FileSystemListener {
  public void onItemEnabled(NamedNode item, boolean b);
  public void onItemVisible(NamedNode item, boolean b);
  public void onItemRenamed(NamedNode item, String s);
}
