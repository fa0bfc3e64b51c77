import javax.swing.SwingUtilities;

/**
 * Repeated schedule calls made before the task runs collapse into one doWork on the event dispatch
 * thread.
 */
public abstract class DeferredTask implements Runnable {
	// Indicates whether this task is already scheduled for execution but
	// not performed yet
	private boolean pending;

	/**
	 * Schedules this task on the event dispatch thread unless it is
	 * already pending.
	 */
	synchronized public void schedule() {
		if (pending) {
			return;
		}
		pending = true;
		SwingUtilities.invokeLater(this);
	}

	public synchronized boolean isPending() {
		return pending;
	}

	public void run() {
		synchronized (this) {
			// Cleared before doWork, so a schedule call made during doWork queues another run.
			pending = false;
		}
		doWork();
	}

	public abstract void doWork();
}
