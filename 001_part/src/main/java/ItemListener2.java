/**
 * Notified when a NamedNode's enabled or visible state or its name changes.
 */
public interface ItemListener2 {
  public void onItemEnabled(NamedNode item, boolean b);
  public void onItemVisible(NamedNode item, boolean b);
  public void onItemRenamed(NamedNode item, String s);
}
