/*
 * Runs a JDWP connection with two background threads started by the constructor. The reply thread
 * reads each message, uses isNotMarker to sort it into an event queue or a reply list, and wakes
 * waiters on that Vector. The event thread takes queued events in arrival order and passes them to
 * the handler. Callers use send to write a packet without waiting, or transact to write one and
 * block until the reply whose header int matches its id appears. close sets the shared closed flag
 * under stateLock, which the threads check before acting on each message or event.
 */
import java.io.IOException;
import java.util.Vector;

/**
 * Dispatches JDWP replies to waiting callers and JDWP events to a handler.
 *
 */
public class PacketDispatcher {

    // open new stream dispatcher using the specified connection
    @SuppressWarnings("deprecation")
	public PacketDispatcher(MessageChannel connection, long timeout, ObjectVisitor handler) throws IOException, ReplyTimeoutException {
        this.handler = handler;
        this.timeout = timeout;

        // sendLock serialises writes across callers; stateLock guards closed.
        sendLock = new Object();
        stateLock = new Object();

        replies = new Vector();
        events = new Vector();
        this.connection = connection;
        // The anonymous threads reach private state through the static accessors at the end of the
        // class.
        replyThread = new Thread("JDWP packet dispatcher") {
            public void run() {
                try {
                    // Wait for replies/events
                    while (true) {
                        // The thread blocks here between messages, so a close is noticed only
                        // after the next message or a read failure.
                        ClassFileReader reader = connection.readMessage();

                        synchronized (PacketDispatcher.getStateLock(PacketDispatcher.this)) {
                            // A message read after close is dropped rather than queued.
                            if (PacketDispatcher.isClosed(PacketDispatcher.this)) {
                                return;
                            }
                        }

                        // Event packet?
                        if (reader.isNotMarker()) {
                            // Yes, add to list of events
                            synchronized (PacketDispatcher.getEvents(PacketDispatcher.this)) {
                                PacketDispatcher.getEvents(PacketDispatcher.this).addElement(reader);
                                // notifyAll wakes the event thread if it is parked in events.wait.
                                PacketDispatcher.getEvents(PacketDispatcher.this).notifyAll();
                            }
                            continue;
                        }

                        // No, add to list of replies
                        synchronized (PacketDispatcher.getReplies(PacketDispatcher.this)) {
                            // Replies accumulate until a transact call with the matching id
                            // removes one; a reply nobody waits for stays in the list.
                            PacketDispatcher.getReplies(PacketDispatcher.this).addElement(reader);
                            PacketDispatcher.getReplies(PacketDispatcher.this).notifyAll();
                        }
                    }
                } catch (IOException ex) {
                    // Closing?
                    synchronized (PacketDispatcher.getStateLock(PacketDispatcher.this)) {
                        // An IOException after close is the expected shutdown path and is not
                        // reported. Otherwise the trace is printed and the thread ends, so no
                        // further replies or events are read.
                        if (PacketDispatcher.isClosed(PacketDispatcher.this)) {
                            return;
                        }
                    }
                    ex.printStackTrace();
                }
            }
        };
        replyThread.setPriority(Thread.NORM_PRIORITY);
        replyThread.start();
        eventThread = new Thread("JDWP event dispatcher") {
            public void run() {
                while (!isInterrupted()) {
                    synchronized (PacketDispatcher.getStateLock(PacketDispatcher.this)) {
                        if (PacketDispatcher.isClosed(PacketDispatcher.this)) {
                            return;
                        }
                    }

                    // Dispatch pending events
                    ClassFileReader reader = null;
                    synchronized (PacketDispatcher.getEvents(PacketDispatcher.this)) {
                        // Takes the oldest event, keeping handler calls in arrival order.
                        if (PacketDispatcher.getEvents(PacketDispatcher.this).size() > 0) {
                            reader = (ClassFileReader)PacketDispatcher.getEvents(PacketDispatcher.this).elementAt(0);
                            PacketDispatcher.getEvents(PacketDispatcher.this).removeElementAt(0);
                        }
                    }
                    if (reader != null) {
                        // The handler runs outside the events lock, so the reply thread can keep
                        // queuing while it works; a slow handler delays only later events.
                        handler.visit(reader);
                    }

                    // Wait for new events
                    synchronized (PacketDispatcher.getEvents(PacketDispatcher.this)) {
                        try {
                            // The emptiness test and the wait share one lock hold, so an event
                            // queued since dispatch is not missed: either it is seen now, or its
                            // notifyAll ends the wait.
                            if (PacketDispatcher.getEvents(PacketDispatcher.this).size() == 0) {
                                PacketDispatcher.getEvents(PacketDispatcher.this).wait();
                            }
                        } catch (InterruptedException ex) {
                            // close interrupts this thread, which ends its wait with
                            // InterruptedException and returns.
                            return;
                        }
                    }
                }
            }
        };
        eventThread.setPriority(Thread.NORM_PRIORITY);
        eventThread.start();
    }

    // Marks this dispatcher as closed and stops both dispatcher threads.
    public void close() {
        // closed is set before either thread is disturbed, so a thread that checks it afterwards
        // returns instead of carrying on.
        synchronized (stateLock) {
            closed = true;
        }
        eventThread.interrupt();
        ProcessState.stopThread(replyThread);
    }

    // Writes the specified packet to the stream and waits for the reply with
    // the same id; throws if no such reply arrives within the timeout.
    @SuppressWarnings({ "deprecation", "unused" })
	public ClassFileReader transact(PacketBuilder h) throws IOException, ReplyTimeoutException {
        // Write and register reply packet
        final int id = h.getId();
        // Uses the same lock as send, so packets from concurrent callers are not interleaved on
        // the connection.
        synchronized (sendLock) {
            this.connection.writeMessage(h);
        }

        // to calculate timeout
        final long timeoutRef = System.currentTimeMillis();

        // Wait for response
        while (true) {
            synchronized (replies) {
                // Scans newest first and removes only the matching reply, leaving replies for
                // other callers in place.
                for (int i = replies.size()-1; i >= 0; i--) {
                    ClassFileReader reader = (ClassFileReader)replies.elementAt(i);
                    final int replyId = reader.readHeaderInt();
                    if (replyId == id) {
                        replies.removeElementAt(i);
                        return reader;
                    }
                }
                try {
                    // Waits at most 500 ms per pass, so the timeout is rechecked even without new
                    // replies. With a timeout of 2000, the list is rescanned at least every 500 ms
                    // and the call throws at the first check after 2000 ms have passed.
                    replies.wait((timeout > 500) ? 500 : timeout);
                } catch (InterruptedException ex) {}

                // check timeout
                if (System.currentTimeMillis() > timeoutRef + timeout) {
                    throw new ReplyTimeoutException();
                }
            }
        }
    }

    // Writes the specified packet to the stream
    public void send(PacketBuilder h) throws IOException {
        synchronized (sendLock) {
            // Does not wait for or consume a reply; one that arrives for this packet stays in the
            // replies list.
            connection.writeMessage(h);
        }
    }

    //Private //@formatter:off
    private Vector          replies;
    /**
     * FIFO queue filled by the reply thread and drained by the event thread; it is also the
     * monitor both threads wait and notify on.
     */
    private Vector          events;
    private Thread          eventThread;
    private Thread          replyThread;
    private Object          stateLock;
    private Object          sendLock;
    private ObjectVisitor          handler;
    private MessageChannel        connection;
    /**
     * Read and written only while stateLock is held.
     */
    private boolean         closed;
    /**
     * Reply wait limit in milliseconds, compared against System.currentTimeMillis.
     */
    private long            timeout;
    //@formatter:on

	public static Vector getReplies(PacketDispatcher z) {
		// These static accessors serve the anonymous thread classes in the constructor and return
		// the live objects themselves.
		return z.replies;
	}

	public static Vector getEvents(PacketDispatcher z) {
		return z.events;
	}

	public static Object getStateLock(PacketDispatcher z) {
		return z.stateLock;
	}

	public static boolean isClosed(PacketDispatcher z) {
		return z.closed;
	}
}
