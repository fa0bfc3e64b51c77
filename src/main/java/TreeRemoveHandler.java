/**
 * The tree's remove handler, which selects TreeNodeVisitor's visit for it; no member of it is used yet.
 */
public interface TreeRemoveHandler
{
}
