/**
 * Notified by FileTree2.fireRefresh, in registration order.
 */
public interface FileTreeRefreshListener
{
  public abstract void onRefresh();
}
