/**
 * A tree node that only carries a fixed label: it reports itself as a non-leaf with zero children,
 * answers null and -1 to child lookups, and ignores detach and every entry notification.
 */
public class LabelledNode extends TreeNode {

  private String label;

  public LabelledNode(ItemTreeModel model, GroupNode parent, String name) {
    super(model, parent);
    label = name;
  }

  public void detach() {
  }


  public boolean isLeaf() {
    return false;
  }

  public int childCount() {
    return 0;
  }

  public TreeNode getChild(int index) {
    return null;
  }

  public int indexOf(TreeNode node) {
    return -1;
  }

  public String getLabel() {
    return label;
  }

  public void entryCreated(NamedNode node, boolean refresh) {

  }

  public void entryDeleted(NamedNode node, boolean refresh) {

  }

  public void entryRenamed(NamedNode node, String oldName) {

  }

}
