/**
 * Thread named LoaderThread that runs the task while holding lock, then calls notify on lock to
 * wake one waiting thread.
 */
public class SignalingThread extends Thread {
  public Runnable task;
  public Object lock;
  
  public SignalingThread(Runnable task, Object lock)
  {
	super("LoaderThread");
    this.task = task;
    this.lock = lock;
  }
  
  public void run() 
  {
	synchronized(lock)
	{
	  task.run();
	  lock.notify();
	}
  }
}
