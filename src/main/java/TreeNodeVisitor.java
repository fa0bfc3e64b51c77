/*
 * A visitor with one visit overload for each tree handler type, each taking a TreePath. The
 * handler's static type picks which overload runs.
 */
import javax.swing.tree.TreePath;

public interface TreeNodeVisitor
{
   void visit(TreePath p, TreeExpandHandler h);
   void visit(TreePath p, TreeCollapseHandler h);
   void visit(TreePath p, TreeSelectHandler h);
   void visit(TreePath p, TreeEditHandler h);
   void visit(TreePath p, TreeInsertHandler h);
   void visit(TreePath p, TreeRemoveHandler h);
   void visit(TreePath p, TreeRenameHandler h);
   void visit(TreePath p, TreeDragHandler h);
   void visit(TreePath p, TreeDropHandler h);
}
