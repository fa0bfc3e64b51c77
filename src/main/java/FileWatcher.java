import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * Background updater for a file tree model. Queued folder reloads
 * and tasks are handed to the model on a daemon thread.
 */
public class FileWatcher {

	private HashSet reloadNodes; // Folders to reload
	private HashSet recursiveNodes; // Folders to reload with their subfolders
	private Vector pendingTasks; // Tasks to pass to the model

	private FileSystem model; // The model being updated
	private boolean refreshRequested; // Whether or not a refresh has been requested
	private boolean stopped; // Whether or not this observer has stopped

	private Updater updater;

	/**
	 * The thread doing the work.
	 */
	private class Updater extends Thread {

		private HashSet recursiveBatch;
		private HashSet reloadBatch;
		/**
		 * Holds the nodes marked through queueNode, under the watcher's lock; each round takes them
		 * into visitedBatch.
		 */
		private HashSet visitedNodes;
		private HashSet visitedBatch;
		private Vector taskBatch;

		{
			// As a daemon, this thread never keeps the JVM alive on its own.
			super.setName("Filesystem Updater");
			super.setDaemon(true);
			super.setPriority(Thread.MIN_PRIORITY);
			this.recursiveBatch = new HashSet();
			this.reloadBatch = new HashSet();
			this.visitedNodes = new HashSet();
		}

		public void run() {
			boolean refresh = false;
			while (true) {
				try {
					synchronized (FileWatcher.this) {
						// Sleeps only when nothing is queued. Any queueing method's notify, or an
						// interrupt, wakes it.
						if (recursiveNodes.isEmpty() && reloadNodes.isEmpty() && pendingTasks.isEmpty()
								&& !refreshRequested && !stopped) {
							try {
								FileWatcher.this.wait();
							} catch (InterruptedException ex) {
								// Ignore: the queues are checked below anyway.
							}
						}
						// Once stopped is set, the thread returns without running any queued work.
						if (stopped) {
							// We were notified to stop:
							return;
						}
						if (refreshRequested) {
							refreshRequested = false;
							refresh = true;
						}
					}
					// The model is notified outside the lock, so queueing threads are not blocked
					// meanwhile.
					if (refresh) {
						refresh = false;
						model.notifyChangedWatched();
					}

					// Run the queued tasks:
					synchronized (FileWatcher.this) {
						// Copies and clears under the lock, then runs outside it, so tasks added
						// meanwhile go to a later pass.
						taskBatch = (Vector) pendingTasks.clone();
						pendingTasks.removeAllElements();
					}
					for (int i = 0; i < taskBatch.size(); ++i) {
						AbstractFileEntry entry = (AbstractFileEntry) taskBatch.elementAt(i);
						model.unwatch(entry);
					}
					taskBatch.removeAllElements();

					// Take the queued node changes:
					synchronized (FileWatcher.this) {
						// The reload batches are replaced only when something is queued; otherwise
						// the emptied sets from the last round are reused.
						if (!recursiveNodes.isEmpty()) {
							recursiveBatch = (HashSet) recursiveNodes.clone();
							recursiveNodes.clear();
						}

						if (!reloadNodes.isEmpty()) {
							reloadBatch = (HashSet) reloadNodes.clone();
							reloadNodes.clear();
						}
						visitedBatch = (HashSet) visitedNodes.clone();
						visitedNodes.clear();
					}

					// Reload the folders with their subfolders first, skipping visited ones:
					for (Iterator iter = recursiveBatch.iterator(); iter.hasNext();) {
						// Recursive reloads run before the others, so a folder queued both ways
						// in one round is reloaded twice.
						FileContainer node = (FileContainer) iter.next();
						if (!visitedBatch.contains(node)) {
							node.reload(true);
						}
					}
					recursiveBatch.clear();

					// Then reload the other folders:
					for (Iterator iter = reloadBatch.iterator(); iter.hasNext();) {
						FileContainer node = (FileContainer) iter.next();
						if (!visitedBatch.contains(node)) {
							node.reload(false);
						}
					}
					reloadBatch.clear();
					// A visit mark holds for one round only.
					visitedBatch.clear();

					// Run the tasks queued in the meantime:
					synchronized (FileWatcher.this) {
						// Picks up tasks queued while nodes were processed, so they run before the
						// refresh.
						taskBatch = (Vector) pendingTasks.clone();
						pendingTasks.removeAllElements();
					}
					for (int i = 0; i < taskBatch.size(); ++i) {
						AbstractFileEntry entry = (AbstractFileEntry) taskBatch.elementAt(i);
						model.unwatch(entry);
					}
					taskBatch.removeAllElements();

					// Then signal the model:
					model.fireRefresh();

				} catch (Exception allAndSundry) {
					// Keep the updater running after a failure.
				}
			}
		}

		public void markVisited(FileContainer xnode) {
			visitedNodes.add(xnode);
		}

	}

	/**
	 * Constructor.
	 * @param xmodel the model to update
	 */
	public FileWatcher(FileSystem xmodel) {
		super();

		this.model = xmodel;
		this.reloadNodes = new HashSet();
		this.recursiveNodes = new HashSet();
		this.pendingTasks = new Vector();

		this.updater = new Updater();
		// The thread starts in the constructor, so the watcher is active as soon as it is built.
		this.updater.start();
	}

	synchronized public void requestRefresh() {
		this.refreshRequested = true;
		// Wakes the updater, the only thread that waits on this monitor.
		notify();
	}

	/**
	 * Queueing the same node twice the same way has no extra effect, since the collections are
	 * sets.
	 */
	synchronized public void queueChange(FileContainer xnode, boolean xrecursive) {
		// Add the node to the appropriate collection:
		if (xrecursive) {
			recursiveNodes.add(xnode);
		} else {
			reloadNodes.add(xnode);
		}
		notify();
	}

	/**
	 * Marks a node so that the next round does not reload it.
	 */
	synchronized public void queueNode(FileContainer xnode) {
		// Adds the node to the updater's set under the watcher's lock, without waking the updater.
		updater.markVisited(xnode);
	}

	/**
	 * Adds a task to be performed on the next update
	 */
	synchronized public void addTask(AbstractFileEntry xtask) {
		pendingTasks.addElement(xtask);
		notify();
	}
}
