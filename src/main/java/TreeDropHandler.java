/**
 * The tree's drop handler, which selects TreeNodeVisitor's visit for it; no member of it is used yet.
 */
public interface TreeDropHandler
{
}
