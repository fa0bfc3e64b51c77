/**
 * Notified by FileSystem.fireRefresh, in registration order.
 */
public interface FileTreeRefreshListener
{
  public abstract void onRefresh();
}
