/**
 * The tree's rename handler, which selects TreeNodeVisitor's visit for it; no member of it is used yet.
 */
public interface TreeRenameHandler
{
}
