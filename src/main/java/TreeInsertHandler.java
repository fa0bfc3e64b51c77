/**
 * The tree's insert handler, which selects TreeNodeVisitor's visit for it; no member of it is used yet.
 */
public interface TreeInsertHandler
{
}
