/*
 * Runs a remote debug session over a JdwpVirtualMachine connection and reports results to an
 * EditorOperations listener. Most public methods only queue Runnable tasks in pendingTasks. A
 * single worker thread, started by startProcessing, runs those tasks one at a time in order, so
 * most connection requests and cache updates happen on that thread; shutdown, isAlive, flush and
 * onSymbols act on the caller's thread instead. The first queued task connects and sets
 * breakpoints for the watched source locations; later tasks step, resume, read threads, frames,
 * locals, fields and strings, and hand the results to the listener. Type, source name, line,
 * variable and member tables from the connection are cached in hashtables keyed by id, and a
 * connected flag guarded by stateLock lets queued inspection tasks give up once the session is
 * resumed.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class DebuggerSession implements RawEventListener {
    private JdwpVirtualMachine connection;
    /**
     * FIFO queue of Runnable tasks; it is also the monitor the worker waits on and enqueue
     * notifies.
     */
    private Vector pendingTasks;
    private EditorOperations listener;
    /**
     * One DebuggerThreadInfo per thread id from the last reloadLoadedTypes call; starts empty.
     */
    private DebuggerThreadInfo[] loadedTypes;
    /**
     * Id of the outstanding step request, or -1 when there is none; each step task clears the old
     * request before asking for a new one.
     */
    private int stepRequestId;
    /**
     * Locations added with addLocation; worker tasks read a copy of it through targets().
     */
    private HashSet watchedLocations;
    /**
     * Maps each SourceFileRef to a Vector of Integer breakpoint request ids made for it, so
     * untrackLocation can clear them all.
     */
    private Hashtable locationRequests;
    /**
     * Held while breakpoints for locations are registered or cleared, both by worker tasks and by
     * onSymbols.
     */
    private Object cacheLock;
    /**
     * One-off target set by startAt or resumeAt; it gets breakpoints like a watched location until
     * clearCurrentLocation drops it.
     */
    private SourceFileRef currentLocation;
    /**
     * Long type id to TaggedValue, filled by loadAllTypes. This cache and the seven below are all
     * replaced with empty tables by defineClasses.
     */
    private Hashtable typesById;
    /**
     * Signature string to a Vector of TaggedValue; several type ids may share one signature and
     * each is kept.
     */
    private Hashtable typesBySignature;
    /**
     * Long type id to the name returned by connection.getSourceFile.
     */
    private Hashtable nameCache;
    /**
     * PairKey of class id and method id to the TableSnapshot used for line lookups.
     */
    private Hashtable lineTables;
    /**
     * PairKey of class id and method id to the VariableTable used by getFrameVariables.
     */
    private Hashtable sourceMaps;
    /**
     * PairKey of class id and a Metadata lastModified value to that Metadata entry.
     */
    private Hashtable fieldsByKey;
    /**
     * Long class id to the Metadata array returned by connection.getFields.
     */
    private Hashtable methodsByClass;
    /**
     * Long type id to the PluginInfo array returned by connection.getMethods.
     */
    private Hashtable fieldCache;
    private int nextSequence;
    private int mode;
    /**
     * True from connect or onRecord until the next resume; queued inspection tasks check it
     * between requests and stop when it turns false. Read and written only under stateLock.
     */
    private boolean connected;
    private Object stateLock;
    private Thread processorThread;
    /**
     * Set by the first task once the initial locations are registered; until then trackLocation
     * queues nothing.
     */
    private boolean trackingEnabled;
    /**
     * Cached id of the toString entry found by getToStringMethodId; 0 means not found yet.
     */
    private long toStringMethodId;
    /**
     * Cached id of the type with signature Ljava/lang/Object;, 0 until getObjectTypeId finds it.
     */
    private long objectTypeId;
    /**
     * Builds the queue, the caches and the worker thread and queues the initial connect task, but
     * starts nothing; startAt or startProcessing starts the worker.
     */
    public DebuggerSession(EditorOperations operations, Socket socket) {
        // The session passes itself as the third argument, the RawEventListener this class
        // implements.
        connection = new JdwpVirtualMachine(socket, 60000, this);
        pendingTasks = new Vector();
        listener = operations;
        loadedTypes = new DebuggerThreadInfo[0];
        stepRequestId = -1;
        typesById = new Hashtable();
        typesBySignature = new Hashtable();
        nameCache = new Hashtable();
        lineTables = new Hashtable();
        sourceMaps = new Hashtable();
        fieldsByKey = new Hashtable();
        methodsByClass = new Hashtable();
        fieldCache = new Hashtable();
        locationRequests = new Hashtable();
        watchedLocations = new HashSet();
        cacheLock = new Object();
        nextSequence = 1;
        mode = 0;
        connected = false;
        stateLock = new Object();
        toStringMethodId = 0;
        objectTypeId = 0;
        // The worker takes tasks in FIFO order and runs each one outside the queue lock, so
        // enqueue never waits for a running task.
        processorThread = new Thread("Request processer") {
            public void run() {
                while (!isInterrupted()) {
                    try {
                        Runnable runnable;
                        synchronized (pendingTasks) {
                            while (pendingTasks.isEmpty()) {
                                try {
                                    // Each time the queue is empty the worker calls hide before
                                    // waiting and dispose after being woken; it uses the
                                    // constructor's operations argument, not the listener field
                                    // that shutdown clears.
                                    operations.hide();
                                    pendingTasks.wait();
                                    operations.dispose();
                                }
                                catch (InterruptedException e) {
                                    // An interrupt while waiting, as sent by shutdown, ends the
                                    // worker; an interrupt during a task ends it at the next loop
                                    // check.
                                    return;
                                }
                            }
                            runnable = (Runnable)pendingTasks.firstElement();
                            pendingTasks.removeElementAt(0);
                        }
                        // Any Throwable escaping a task is swallowed, so one failing task does not
                        // stop the worker from running the rest.
                        runnable.run();
                    }
                    catch (Throwable t) {
                    }
                }
            }
        };
        // Queued before the worker starts, so this is always the first task to run once
        // startProcessing is called. It registers every location already in watchedLocations, and
        // the one-off target of startAt. Only after that does it set trackingEnabled, which lets
        // later trackLocation calls enqueue work.
        enqueue(new Runnable() {
            public void run() {
                try {
                    connection.connect();
                    // The VM is suspended while breakpoints and class-prepare watches are set, and
                    // resumed only if isEventsReady reports true afterwards.
                    connection.suspendVm();
                    synchronized (cacheLock) {
                        // Iterates a copy made by targets(), holding watchedLocations and
                        // currentLocation as they were when the task ran.
                        for (SourceFileRef location : (HashSet<SourceFileRef>) targets()) {
                            registerLocation(location);
                            // Besides the breakpoints registerLocation sets in classes already
                            // loaded, the class and package names are passed to watchClassPrepare.
                            connection.watchClassPrepare(location.getClassName(), location.getPackageName());
                        }
                    }
                    operations.showMessage(connection.getVmName());
                    if (connection.isEventsReady()) {
                        connection.resumeVm();
                    }
                    trackingEnabled = true;
                    // Starts disconnected, so inspection tasks return early until connect or
                    // onRecord marks the session connected.
                    setConnected(false);
                }
                catch (ReplyTimeoutException e) {
                    // Failures are split by type: reply timeouts go to reportWarning, IOException
                    // to reportFailure and ErrorCodeException to reportError; most other tasks use
                    // the same split.
                    operations.reportWarning(e);
                }
                catch (IOException e) {
                    operations.reportFailure(e);
                }
                catch (ErrorCodeException e) {
                    operations.reportError(e);
                }
            }
        });
    }
    /**
     * Sets the one-off target before the worker starts. trackLocation returns early here because
     * trackingEnabled is still false, and the initial task picks the target up through targets().
     * Returns what startProcessing returns, which is always 0.
     */
    public int startAt(SourceFileRef location) {
        if (location != null) {
            currentLocation = location;
            trackLocation(location);
        }
        return startProcessing();
    }
    /**
     * Starts the worker; Thread.start throws IllegalThreadStateException if this or startAt has
     * already been called once.
     */
    public int startProcessing() {
        processorThread.start();
        return 0;
    }
    /**
     * Queues connection.disposeVmObjects behind any earlier tasks; only an IOException is caught
     * and reported.
     */
    public void exitVm() {
        enqueue(new Runnable() {
            public void run() {
                try {
                    connection.disposeVmObjects();
                }
                catch (IOException e) {
                    listener.reportFailure(e);
                }
            }
        });
    }
    /**
     * Runs on the caller's thread: interrupts the worker, then closes the connection. listener is
     * set to null in finally, whether or not close throws.
     */
    public void shutdown() {
        processorThread.interrupt();
        try {
            connection.close();
        }
        catch (IOException e) {
            listener.reportFailure(e);
        }
        finally {
            listener = null;
        }
    }
    /**
     * Clearing connected first, on the caller's thread, makes queued inspection tasks return
     * early. The old one-off target is dropped, location becomes the new one and, once
     * trackingEnabled is set, a trackLocation task is queued; FIFO order puts that task ahead of
     * the resume task.
     */
    public void resumeAt(SourceFileRef location) {
        setConnected(false);
        clearCurrentLocation();
        if (location != null) {
            currentLocation = location;
            trackLocation(location);
        }
        resumeVm();
    }
    /**
     * Same steps as resumeAt with no new target.
     */
    public void resume() {
        setConnected(false);
        clearCurrentLocation();
        resumeVm();
    }
    /**
     * Acts only when isEventsReady is true when the task runs: clears any outstanding step
     * request, resets stepRequestId to -1 and clears the listener's selection before resuming.
     */
    private void resumeVm() {
        enqueue(new Runnable() {
            public void run() {
                try {
                    if (connection.isEventsReady()) {
                        if (stepRequestId != -1) {
                            connection.clearStepRequest(stepRequestId);
                        }
                        stepRequestId = -1;
                        listener.clearSelection();
                        connection.resumeVm();
                    }
                }
                catch (ReplyTimeoutException e) {
                    listener.reportWarning(e);
                }
                catch (IOException e) {
                    listener.reportFailure(e);
                }
                catch (ErrorCodeException e) {
                    listener.reportError(e);
                }
            }
        });
    }
    /**
     * Acts only when isEventsReady is false: suspends the VM, refreshes the thread list and marks
     * the session connected before handing the threads to addItems. If isEventsReady is already
     * true the task does nothing.
     */
    public void connect() {
        enqueue(new Runnable() {
            public void run() {
                try {
                    if (!connection.isEventsReady()) {
                        connection.suspendVm();
                        reloadLoadedTypes();
                        setConnected(true);
                        listener.addItems(loadedTypes);
                    }
                }
                catch (ReplyTimeoutException e) {
                    listener.reportWarning(e);
                }
                catch (IOException e) {
                    listener.reportFailure(e);
                }
                catch (ErrorCodeException e) {
                    listener.reportError(e);
                }
            }
        });
    }
    /**
     * Replaces any earlier step request with one from requestStepInto for the thread, passing
     * array along, then resumes. The task does nothing unless isEventsReady and connected both
     * hold when it runs; clearCurrentLocation runs first, on the caller's thread.
     */
    public void setIncludeFilter(DebuggerThreadInfo thread, String[] array) {
        clearCurrentLocation();
        enqueue(new Runnable() {
            public void run() {
                try {
                    if (connection.isEventsReady() && isConnected()) {
                        if (stepRequestId != -1) {
                            connection.clearStepRequest(stepRequestId);
                        }
                        stepRequestId = connection.requestStepInto(thread.getThreadId(), array);
                        listener.clearSelection();
                        connection.resumeVm();
                    }
                }
                catch (ReplyTimeoutException e) {
                    listener.reportWarning(e);
                }
                catch (IOException e) {
                    listener.reportFailure(e);
                }
                catch (ErrorCodeException e) {
                    listener.reportError(e);
                }
            }
        });
    }
    /**
     * Same steps as setIncludeFilter, but the new step request comes from requestStepOver.
     */
    public void setExcludeFilter(DebuggerThreadInfo thread, String[] array) {
        clearCurrentLocation();
        enqueue(new Runnable() {
            public void run() {
                try {
                    if (connection.isEventsReady() && isConnected()) {
                        if (stepRequestId != -1) {
                            connection.clearStepRequest(stepRequestId);
                        }
                        stepRequestId = connection.requestStepOver(thread.getThreadId(), array);
                        listener.clearSelection();
                        connection.resumeVm();
                    }
                }
                catch (ReplyTimeoutException e) {
                    listener.reportWarning(e);
                }
                catch (IOException e) {
                    listener.reportFailure(e);
                }
                catch (ErrorCodeException e) {
                    listener.reportError(e);
                }
            }
        });
    }
    /**
     * Same steps as setIncludeFilter, but the new step request comes from requestStepOut.
     */
    public void setFieldFilter(DebuggerThreadInfo thread, String[] array) {
        clearCurrentLocation();
        enqueue(new Runnable() {
            public void run() {
                try {
                    if (connection.isEventsReady() && isConnected()) {
                        if (stepRequestId != -1) {
                            connection.clearStepRequest(stepRequestId);
                        }
                        stepRequestId = connection.requestStepOut(thread.getThreadId(), array);
                        listener.clearSelection();
                        connection.resumeVm();
                    }
                }
                catch (ReplyTimeoutException e) {
                    listener.reportWarning(e);
                }
                catch (IOException e) {
                    listener.reportFailure(e);
                }
                catch (ErrorCodeException e) {
                    listener.reportError(e);
                }
            }
        });
    }
    /**
     * Sends the signature label of every class from loadAllTypes to addNames; new classes are
     * added to the type caches on the way.
     */
    public void listLoadedTypeNames() {
        enqueue(new Runnable() {
            public void run() {
                try {
                    if (!connection.isEventsReady() || !isConnected()) {
                        return;
                    }
                    TaggedValue[] types = loadAllTypes();
                    String[] names = new String[types.length];
                    for (int i = 0; i < types.length; ++i) {
                        names[i] = types[i].label;
                    }
                    listener.addNames(names);
                }
                catch (ReplyTimeoutException e) {
                    listener.reportWarning(e);
                }
                catch (IOException e) {
                    listener.reportFailure(e);
                }
                catch (ErrorCodeException e) {
                    listener.reportError(e);
                }
            }
        });
    }
    /**
     * Runs on the worker. Builds one ObjectHandle per frame record with a StackFrameInfo from
     * makeVariableInfo. Returns null when the session is not ready or not connected, when
     * connected turns false partway, or after reporting a failure.
     */
    private ObjectHandle[] readFrames(DebuggerThreadInfo thread) {
        try {
            if (!connection.isEventsReady()) {
                return null;
            }
            if (!isConnected()) {
                return null;
            }
            FrameRecord[] records = connection.getThreadFrames(thread.getThreadId(), 0, -1);
            final ObjectHandle[] frames = new ObjectHandle[records.length];
            for (int i = 0; i < frames.length; ++i) {
                if (!isConnected()) {
                    return null;
                }
                // makeVariableInfo may ask the connection for the class and member of each frame,
                // which is why connected is checked again before every frame.
                frames[i] = new ObjectHandle(records[i], thread.getThreadId(), this.makeVariableInfo(records[i].typeTag, new long[] { records[i].classId, records[i].methodId, records[i].codeIndex }));
            }
            return frames;
        }
        catch (ReplyTimeoutException e) {
            listener.reportWarning(e);
        }
        catch (IOException e) {
            listener.reportFailure(e);
        }
        catch (ErrorCodeException e) {
            listener.reportError(e);
        }
        return null;
    }
    /**
     * replaceChildren is called even when readFrames returned null.
     */
    public void reportFrames(DebuggerThreadInfo thread) {
        enqueue(new Runnable() {
            public void run() {
                final ObjectHandle[] frames = readFrames(thread);
                listener.replaceChildren(thread, frames);
            }
        });
    }
    /**
     * Applies one step of a chained expression to value and recurses on getNext. A FieldSelector
     * on an array supports only length; on a reference it searches the instance fields from
     * getObjectFields by name. An index step takes a constant, or the Integer value of a named
     * variable, and fetches one element. Any step that finds nothing makes the whole result null.
     * For a.b[2].length, resolveName finds a, then this method reads field b, element 2 of it, and
     * that element's length.
     */
    private TypedValue evaluateExpression(TypedValue value, Expression expression, NamedValues variables, NamedValues thisFields) {
        TypedValue result = null;
        if (expression instanceof FieldSelector) {
            final String fieldName = ((FieldSelector)expression).getFieldName();
            if (value.isArray()) {
                if ("length".equals(fieldName)) {
                    return new TypedValue(value.getArrayLength());
                }
                return null;
            }
            if (!value.isReference()) {
                return null;
            }
            final NamedValues objectFields = this.getObjectFields(value);
            if (objectFields == null) {
                return null;
            }
            for (int i = 0; i < objectFields.names.length; ++i) {
                if (objectFields.names[i].equals(fieldName)) {
                    result = objectFields.values[i];
                    break;
                }
            }
        }
        else if (expression instanceof ConstantIndex || expression instanceof ExpressionIndex) {
            int index = -1;
            if (expression instanceof ConstantIndex) {
                index = ((ConstantIndex)expression).getIndex();
            }
            else {
                // The index variable is resolved by the same locals-then-fields rule as the head
                // of the expression; only a primitive whose value is an Integer counts, any other
                // value leaves index at -1 and the result null.
                final TypedValue name = this.resolveName(((ExpressionIndex)expression).getIndexName(), variables, thisFields);
                if (name != null && name.isPrimitive()) {
                    final Object indexObject = name.getValue();
                    if (indexObject instanceof Integer) {
                        index = (Integer)indexObject;
                    }
                }
            }
            // The index must be in range: for an array of length 5, index 4 fetches one element
            // and index 5 gives null.
            if (index >= 0 && value.isArray() && value.getArrayLength() > index) {
                final TypedValue[] arrayElements = this.getArrayElements(value, index, 1);
                if (arrayElements != null && arrayElements.length >= 1) {
                    result = arrayElements[0];
                }
            }
        }
        if (result == null) {
            return null;
        }
        if (expression.getNext() != null) {
            return this.evaluateExpression(result, expression.getNext(), variables, thisFields);
        }
        return result;
    }
    /**
     * Searches the frame's locals first, so a local shadows a field of the same name. Otherwise it
     * reads the fields of the local named this, loading them only when thisFields was not passed
     * in, and returns null when neither matches. Fields loaded here are passed down the chain, so
     * index variables later in the expression reuse them.
     */
    private TypedValue resolveName(NameExpression nameExpression, NamedValues variables, NamedValues thisFields) {
        final String name = nameExpression.getName();
        TypedValue value = null;
        for (int i = 0; i < variables.names.length; ++i) {
            if (variables.names[i].equals(name)) {
                value = variables.values[i];
                break;
            }
        }
        if (value == null) {
            if (thisFields == null) {
                TypedValue thisValue = null;
                for (int j = 0; j < variables.names.length; ++j) {
                    if (variables.names[j].equals("this")) {
                        thisValue = variables.values[j];
                        break;
                    }
                }
                if (thisValue != null) {
                    thisFields = this.getObjectFields(thisValue);
                }
            }
            if (thisFields != null) {
                for (int k = 0; k < thisFields.names.length; ++k) {
                    if (thisFields.names[k].equals(name)) {
                        value = thisFields.values[k];
                        break;
                    }
                }
            }
        }
        if (value != null) {
            if (nameExpression.getNext() != null) {
                return this.evaluateExpression(value, nameExpression.getNext(), variables, thisFields);
            }
            return value;
        }
        else {
            return null;
        }
    }
    /**
     * Evaluates the expression against the top frame, frames[0], of the thread. setValue is always
     * called, with null when there are no frames, no locals in scope or no match.
     */
    public void requestValue(DebuggerThreadInfo thread, NameExpression expression) {
        enqueue(new Runnable() {
            public void run() {
                final ObjectHandle[] frames = readFrames(thread);
                if (frames == null || frames.length == 0) {
                    listener.setValue(expression, null);
                    return;
                }
                final NamedValues frameVariables = getFrameVariables(frames[0]);
                if (frameVariables == null || frameVariables.names.length == 0) {
                    listener.setValue(expression, null);
                    return;
                }
                final TypedValue resolveName = resolveName(expression, frameVariables, null);
                listener.setValue(expression, resolveName);
            }
        });
    }
    /**
     * A location already in watchedLocations is ignored, so each watched location is tracked once;
     * sameness follows SourceFileRef's own equals and hashCode.
     */
    public void addLocation(SourceFileRef location) {
        if (location == null) {
            return;
        }
        if (watchedLocations.contains(location)) {
            return;
        }
        watchedLocations.add(location);
        trackLocation(location);
    }
    /**
     * Only a location present in watchedLocations is untracked, which clears every breakpoint
     * request recorded under that location.
     */
    public void removeLocation(SourceFileRef location) {
        if (location == null) {
            return;
        }
        if (!watchedLocations.contains(location)) {
            return;
        }
        watchedLocations.remove(location);
        untrackLocation(location);
    }
    /**
     * Forgets all watched locations at once on the caller's thread; the queued task then asks the
     * connection to clear all breakpoints and drops every recorded request id. currentLocation is
     * left as it is.
     */
    public void clearCaches() {
        watchedLocations = new HashSet();
        enqueue(new Runnable() {
            public void run() {
                try {
                    synchronized (cacheLock) {
                        connection.clearAllBreakpoints();
                        locationRequests = new Hashtable();
                    }
                }
                catch (IOException e) {
                    listener.reportFailure(e);
                }
            }
        });
    }
    /**
     * Reads count elements starting at index from the array whose id is in value. A collected
     * object is removed from the listener and gives null; a zero-length array gives an empty array
     * without a request. Failures are reported and give null.
     */
    private TypedValue[] getArrayElements(TypedValue value, int index, int count) {
        try {
            if (!connection.isEventsReady()) {
                return null;
            }
            if (!isConnected()) {
                return null;
            }
            if (connection.isCollected(value.asLong())) {
                listener.removeEntry(value);
                return null;
            }
            if (!isConnected()) {
                return null;
            }
            if (value.getArrayLength() != 0) {
                return parseTaggedValues(connection.getArrayValues(value.asLong(), index, count));
            }
            return new TypedValue[0];
        }
        catch (ReplyTimeoutException e) {
            listener.reportWarning(e);
        }
        catch (IOException e) {
            listener.reportFailure(e);
        }
        catch (ErrorCodeException e) {
            listener.reportError(e);
        }
        return null;
    }
    /**
     * Non-array values are ignored on the caller's thread; fetched elements go to insertEntry at
     * the same index.
     */
    public void requestArrayElements(TypedValue value, int index, int count) {
        if (!value.isArray()) {
            return;
        }
        enqueue(new Runnable() {
            public void run() {
                final TypedValue[] arrayElements = getArrayElements(value, index, count);
                if (arrayElements != null) {
                    listener.insertEntry(value, index, arrayElements);
                }
            }
        });
    }
    /**
     * Reads the locals in scope at the frame's code index. A frame with method id 0 gets an empty
     * result. Otherwise the method's variable table is filtered and the slots and tags of the kept
     * entries go out in one request, whose reply is parsed as count tagged values. An
     * ErrorCodeException selects the frame in the listener instead of being reported.
     */
    private NamedValues getFrameVariables(ObjectHandle frame) {
        try {
            if (!connection.isEventsReady()) {
                return null;
            }
            if (!isConnected()) {
                return null;
            }
            if (frame.getInfo().getMethodId() == 0L) {
                return new NamedValues(new String[0], new TypedValue[0]);
            }
            final long codeIndex = frame.getInfo().getCodeIndex();
            final VariableTable sourceMap = this.getSourceMap(new long[] { frame.getInfo().getClassId(), frame.getInfo().getMethodId() });
            // tags and slots are sized for every table entry, but only the first count places are
            // filled and sent.
            final byte[] tags = new byte[sourceMap.values.length];
            final int[] slots = new int[sourceMap.indexes.length];
            final Vector<String> vector = new Vector<String>();
            int count = 0;
            // keep only the variables that are in scope at the frame's code index
            for (int i = 0; i < tags.length; ++i) {
                // The start is inclusive and the end exclusive: an entry with start 4 and end 10
                // is kept at code indexes 4 through 9 and dropped at 10.
                if (sourceMap.startOffsets[i] <= codeIndex && sourceMap.endOffsets[i] > codeIndex) {
                    // The first character of the entry's values string is sent as its tag.
                    tags[count] = (byte)sourceMap.values[i].charAt(0);
                    slots[count] = sourceMap.indexes[i];
                    vector.addElement(sourceMap.names[i]);
                    ++count;
                }
            }
            final String[] names = new String[vector.size()];
            vector.copyInto(names);
            if (!isConnected()) {
                return null;
            }
            final TypedValue[] parseValues = this.parseValues(connection.setStackValues(frame.getVersion(), frame.getKey().frameId, count, slots, tags), count);
            return new NamedValues(names, parseValues);
        }
        catch (ReplyTimeoutException e) {
            listener.reportWarning(e);
        }
        catch (IOException e) {
            listener.reportFailure(e);
        }
        catch (ErrorCodeException e) {
            listener.select(frame);
        }
        return null;
    }
    /**
     * Names and values go to addHandler; nothing is sent when reading failed.
     */
    public void requestFrameVariables(ObjectHandle frame) {
        enqueue(new Runnable() {
            public void run() {
                final NamedValues frameVariables = getFrameVariables(frame);
                if (frameVariables != null) {
                    listener.addHandler(frame, frameVariables.names, frameVariables.values);
                }
            }
        });
    }
    /**
     * Loads all classes when className is not cached yet and uses the first type with its
     * signature; an unknown class is reported through reportError. The static entries come from
     * getStaticFields, each entry's size value is sent as a field id to getStaticValues, and the
     * reply is parsed as one tagged value per id before going to addGroup.
     */
    public void requestStaticFields(String className) {
        enqueue(new Runnable() {
            public void run() {
                try {
                    if (!connection.isEventsReady()) {
                        return;
                    }
                    if (!isConnected()) {
                        return;
                    }
                    TaggedValue[] findTypes = findTypes(className, true);
                    if (findTypes == null) {
                        throw new ErrorCodeException(101);
                    }
                    if (!isConnected()) {
                        return;
                    }
                    PluginInfo[] staticFields = getStaticFields(findTypes[0].kind, findTypes[0].lastModified);
                    String[] names = new String[staticFields.length];
                    for (int i = 0; i < staticFields.length; ++i) {
                        names[i] = staticFields[i].name;
                    }
                    long[] fieldIds = new long[staticFields.length];
                    for (int j = 0; j < staticFields.length; ++j) {
                        fieldIds[j] = staticFields[j].size;
                    }
                    if (!isConnected()) {
                        return;
                    }
                    final byte[] staticValues = connection.getStaticValues(findTypes[0].lastModified, fieldIds);
                    final TypedValue[] parseValues = parseValues(staticValues, fieldIds.length);
                    if (parseValues.length != fieldIds.length) {
                        throw new ErrorCodeException(101);
                    }
                    listener.addGroup(className, names, parseValues);
                }
                catch (ReplyTimeoutException e) {
                    listener.reportWarning(e);
                }
                catch (IOException e) {
                    listener.reportFailure(e);
                }
                catch (ErrorCodeException e) {
                    listener.reportError(e);
                }
            }
        });
    }
    /**
     * Reads the instance field values of the object in value, names and values in the same order.
     * The object's type from getObjectType supplies the tag (kind) and id (lastModified) for the
     * field lookup, and each entry's size value is sent as a field id. Returns null when the
     * session is not ready, the object was collected (it is then removed from the listener) or a
     * request fails. Public, but in this class it is only called from worker tasks.
     */
    public NamedValues getObjectFields(TypedValue value) {
        try {
            if (!connection.isEventsReady()) {
                return null;
            }
            if (!isConnected()) {
                return null;
            }
            if (connection.isCollected(value.asLong())) {
                listener.removeEntry(value);
                return null;
            }
            final long asLong = value.asLong();
            final TaggedValue type = connection.getObjectType(asLong);
            if (!isConnected()) {
                return null;
            }
            final PluginInfo[] instanceFields = this.getInstanceFields(type.kind, type.lastModified);
            final String[] names = new String[instanceFields.length];
            for (int i = 0; i < instanceFields.length; ++i) {
                names[i] = instanceFields[i].name;
            }
            final long[] fieldIds = new long[instanceFields.length];
            for (int j = 0; j < instanceFields.length; ++j) {
                fieldIds[j] = instanceFields[j].size;
            }
            if (!isConnected()) {
                return null;
            }
            final TypedValue[] parseValues = this.parseValues(connection.getObjectValues(asLong, fieldIds), fieldIds.length);
            if (parseValues.length != fieldIds.length) {
                throw new ErrorCodeException(101);
            }
            return new NamedValues(names, parseValues);
        }
        catch (ReplyTimeoutException e) {
            listener.reportWarning(e);
        }
        catch (IOException e) {
            listener.reportFailure(e);
        }
        catch (ErrorCodeException e) {
            listener.reportError(e);
        }
        return null;
    }
    /**
     * Non-reference values are ignored on the caller's thread; fetched fields go to addGroupEntry.
     */
    public void requestObjectFields(TypedValue value) {
        if (!value.isReference()) {
            return;
        }
        enqueue(new Runnable() {
            public void run() {
                final NamedValues objectFields = getObjectFields(value);
                if (objectFields != null) {
                    listener.addGroupEntry(value, objectFields.names, objectFields.values);
                }
            }
        });
    }
    /**
     * Labels a reference value with the string from getObjectString, called with the object id,
     * the id of the Ljava/lang/Object; type and the id of its toString entry. When that entry
     * cannot be found the label is an empty string and no call is made.
     */
    public void requestStringValue(TypedValue value) {
        if (!value.isReference()) {
            return;
        }
        enqueue(new Runnable() {
            public void run() {
                try {
                    if (!connection.isEventsReady()) {
                        return;
                    }
                    if (!isConnected()) {
                        return;
                    }
                    if (connection.isCollected(value.asLong())) {
                        listener.removeEntry(value);
                        return;
                    }
                    final long asLong = value.asLong();
                    // Both ids are cached in fields once found; a 0 result is looked up again on
                    // the next request.
                    final long objectTypeId = getObjectTypeId();
                    final long toStringMethodId = getToStringMethodId();
                    if (!isConnected()) {
                        return;
                    }
                    String objectString;
                    if (toStringMethodId == 0L) {
                        objectString = "";
                    }
                    else {
                        objectString = connection.getObjectString(asLong, objectTypeId, toStringMethodId);
                    }
                    if (!isConnected()) {
                        return;
                    }
                    listener.setLabel(value, objectString);
                }
                catch (ReplyTimeoutException e) {
                    listener.reportWarning(e);
                }
                catch (IOException e) {
                    listener.reportFailure(e);
                }
                catch (ErrorCodeException e) {
                    listener.reportError(e);
                }
            }
        });
    }
    /**
     * Maps the frame's class, method and code index to a source path and line with
     * resolveLocation; attach receives null when no location is found.
     */
    public void requestFrameLocation(ObjectHandle frame) {
        this.enqueue(new Runnable() {
            public void run() {
                try {
                    if (!connection.isEventsReady() || !isConnected()) {
                        return;
                    }
                    final SourceFileRef resolveLocation = resolveLocation(frame.getKey().typeTag, new long[] { frame.getKey().classId, frame.getKey().methodId, frame.getKey().codeIndex });
                    listener.attach(frame, resolveLocation);
                }
                catch (ReplyTimeoutException e) {
                    listener.reportWarning(e);
                }
                catch (IOException e) {
                    listener.reportFailure(e);
                }
                catch (ErrorCodeException e) {
                    listener.reportError(e);
                }
            }
        });
    }
    /**
     * Takes class file bytes from the map values. Class names are read back out of each byte array
     * with PackedStrings rather than taken from the keys, matched against loaded classes, and then
     * the types and bytes go to connection.setBreakpoints as parallel arrays. Every type, name,
     * line, variable and member cache is emptied just before that call.
     */
    public void defineClasses(Map map) {
        this.enqueue(new Runnable() {
            public void run() {
                final byte[][] classBytes = new byte[map.size()][];
                int index = 0;
                // classBytes follows the map's key iteration order, and classNames and types keep
                // that same order.
                for (final String s : (Set<String>) map.keySet()) {
                    classBytes[index++] = (byte[])map.get(s);
                }
                try {
                    PackedStrings.init();
                    final String[] classNames = new String[classBytes.length];
                    for (int i = 0; i < classBytes.length; ++i) {
                        classNames[i] = PackedStrings.lookup(classBytes[i]);
                    }
                    PackedStrings.clear();
                    final TaggedValue[][] types = new TaggedValue[classNames.length][];
                    // Refreshes typesBySignature so findTypes, called here with load false, sees
                    // classes loaded since the last refresh; a name still not found gets an empty
                    // array.
                    loadAllTypes();
                    for (int j = 0; j < classNames.length; ++j) {
                        final TaggedValue[] findTypes = findTypes(classNames[j], false);
                        if (findTypes != null) {
                            types[j] = findTypes;
                        }
                        else {
                            types[j] = new TaggedValue[0];
                        }
                    }
                    // The caches are replaced after the lookups that used them and before the
                    // connection call; a failure before this point leaves them untouched.
                    typesById = new Hashtable();
                    typesBySignature = new Hashtable();
                    nameCache = new Hashtable();
                    lineTables = new Hashtable();
                    sourceMaps = new Hashtable();
                    fieldsByKey = new Hashtable();
                    methodsByClass = new Hashtable();
                    fieldCache = new Hashtable();
                    connection.setBreakpoints(types, classBytes);
                }
                catch (IOException e) {
                    listener.reportFailure(e);
                }
                catch (ErrorCodeException ex) {
                    int status;
                    // Codes 63, 64, 66, 67, 70 and 71 map in order to modes 1 to 6 for setMode;
                    // any other code leaves status at -1 and goes to reportError.
                    switch (ex.getCode()) {
                        case 63:
                            status = 1;
                            break;
                        case 64:
                            status = 2;
                            break;
                        case 66:
                            status = 3;
                            break;
                        case 67:
                            status = 4;
                            break;
                        case 70:
                            status = 5;
                            break;
                        case 71:
                            status = 6;
                            break;
                        default:
                            status = -1;
                            break;
                    }
                    if (status == -1) {
                        listener.reportError(ex);
                    }
                    else {
                        listener.setMode(status);
                    }
                }
                catch (InternalError e) {
                    // A class file the constant pool reader cannot read.
                    listener.setMode(7);
                }
                catch (ReplyTimeoutException e) {
                    listener.reportWarning(e);
                }
            }
        });
    }
    /**
     * Answers on the caller's thread straight from connection.isCapable, without queuing.
     */
    public boolean isAlive() {
        return this.connection.isCapable();
    }
    /**
     * The three arrays are parallel: signature, type tag and type id of each class. Each class
     * whose package and source file name match a watched location, or the one-off target of
     * startAt or resumeAt, gets breakpoints on that location's line. Failures are dropped
     * silently. cacheLock keeps this in step with the worker's use of watchedLocations and
     * locationRequests.
     */
    public void onSymbols(final String[] signatures, final byte[] tags, final long[] typeIds) {
        synchronized (this.cacheLock) {
            try {
                // tags and typeIds must be at least as long as signatures, since all three are
                // read at the same index.
                for (int i = 0; i < signatures.length; ++i) {
                    final String s = signatures[i];
                    final byte b = tags[i];
                    final long lng = typeIds[i];
                    for (final SourceFileRef location : (HashSet<SourceFileRef>) this.targets()) {
                        // classMatches compares the package part of the signature, and the source
                        // file name from getTypeName must equal the location's file name.
                        if (!this.classMatches(s, location.getPackageName()) || !this.getTypeName(lng).equals(location.getFileName())) {
                            continue;
                        }
                        this.registerLocationRequest(b, lng, location);
                    }
                }
            }
            catch (ReplyTimeoutException e) {}
            catch (IOException e) {}
        }
    }
    /**
     * Queues the handling of a stop in threadId at the given class, method and code index. The
     * task refreshes the thread list, marks the session connected and calls addItemsWithContext
     * with the stopped thread, its frame info and its source location; nothing is sent when
     * threadId is not among the current threads.
     */
    public void onRecord(final long threadId, final byte typeTag, final long classId, final long methodId, final long codeIndex) {
        this.enqueue(new Runnable() {
            public void run() {
                try {
                    reloadLoadedTypes();
                    setConnected(true);
                    for (int i = 0; i < loadedTypes.length; ++i) {
                        if (loadedTypes[i].getThreadId() == threadId) {
                            listener.addItemsWithContext(loadedTypes, loadedTypes[i], makeVariableInfo(typeTag, new long[] { classId, methodId, codeIndex }), resolveLocation(typeTag, new long[] { classId, methodId, codeIndex }));
                        }
                    }
                }
                catch (ReplyTimeoutException e) {
                    listener.reportWarning(e);
                }
                catch (IOException e) {
                    listener.reportFailure(e);
                }
                catch (ErrorCodeException e) {
                    listener.reportError(e);
                }
            }
        });
    }
    /**
     * Calls listener.refresh directly on the caller's thread.
     */
    public void flush() {
        this.listener.refresh();
    }
    /**
     * Does nothing until the initial connect task has set trackingEnabled. Locations added before
     * then are picked up from watchedLocations and currentLocation by that task instead.
     */
    private void trackLocation(SourceFileRef location) {
        if (location == null) {
            return;
        }
        if (!trackingEnabled) {
            return;
        }
        this.enqueue(new Runnable() {
            public void run() {
                try {
                    synchronized (cacheLock) {
                        // Suspends only when isEventsReady was false, and resumes only in that
                        // same case once isEventsReady reports true, so a session already in the
                        // isEventsReady state is not resumed here.
                        final boolean eventsReady = connection.isEventsReady();
                        if (!eventsReady) {
                            connection.suspendVm();
                        }
                        // registerLocation sets breakpoints in classes already loaded;
                        // watchClassPrepare is then given the class and package names as well.
                        registerLocation(location);
                        connection.watchClassPrepare(location.getClassName(), location.getPackageName());
                        if (!eventsReady && connection.isEventsReady()) {
                            connection.resumeVm();
                        }
                    }
                }
                catch (ReplyTimeoutException e) {
                    listener.reportWarning(e);
                }
                catch (IOException e) {
                    listener.reportFailure(e);
                }
                catch (ErrorCodeException e) {
                    listener.reportError(e);
                }
            }
        });
    }
    /**
     * Unlike trackLocation this queues work even before trackingEnabled is set. The task clears
     * each breakpoint request recorded for the location and removes its entry; a location with no
     * entry is skipped without suspending.
     */
    private void untrackLocation(SourceFileRef location) {
        if (location == null) {
            return;
        }
        this.enqueue(new Runnable() {
            public void run() {
                try {
                    synchronized (cacheLock) {
                        if (locationRequests.containsKey(location)) {
                            // Same suspend and resume pairing as in trackLocation.
                            final boolean eventsReady = connection.isEventsReady();
                            if (!eventsReady) {
                                connection.suspendVm();
                            }
                            final Vector vector = (Vector)locationRequests.get(location);
                            for (int i = 0; i < vector.size(); ++i) {
                                final int requestId = (Integer)vector.elementAt(i);
                                connection.clearBreakpointRequest(requestId);
                            }
                            locationRequests.remove(location);
                            if (!eventsReady && connection.isEventsReady()) {
                                connection.resumeVm();
                            }
                        }
                    }
                }
                catch (ReplyTimeoutException e) {
                    listener.reportWarning(e);
                }
                catch (ErrorCodeException e) {
                    listener.reportError(e);
                }
                catch (IOException e) {
                    listener.reportFailure(e);
                }
            }
        });
    }
    /**
     * Returns a new set of the watched locations plus currentLocation when set, so adding
     * currentLocation never changes watchedLocations.
     */
    private HashSet targets() {
        HashSet all = new HashSet(watchedLocations);
        if (currentLocation != null) {
            all.add(currentLocation);
        }
        return all;
    }
    /**
     * Untracks the one-off target only when it is not also watched: locationRequests has one entry
     * per location, so untracking would also clear the watched location's breakpoints.
     * currentLocation always ends up null.
     */
    private void clearCurrentLocation() {
        if (currentLocation != null) {
            if (!watchedLocations.contains(currentLocation)) {
                untrackLocation(currentLocation);
            }
            currentLocation = null;
        }
    }
    // reads an array region: one element tag followed by the count and the values
    private TypedValue[] parseTaggedValues(final byte[] data) throws IOException, ReplyTimeoutException, ErrorCodeException {
        final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
        final int getObjectIdSize = connection.getObjectIdSize();
        // The element tag is read once; a primitive tag then reads count raw values of that type,
        // while any other tag reads count values that each start with their own tag byte.
        final byte b = dataInputStream.readByte();
        // count sizes the result, so a reply holding fewer values than count ends in an
        // EOFException from the stream.
        final int count = dataInputStream.readInt();
        final TypedValue[] values = new TypedValue[count];
        switch (b) {
            case 70: {
                for (int i = 0; i < count; ++i) {
                    values[i] = new TypedValue(dataInputStream.readFloat());
                }
                return values;
            }
            case 90: {
                for (int i = 0; i < count; ++i) {
                    values[i] = new TypedValue(dataInputStream.readBoolean());
                }
                return values;
            }
            case 68: {
                for (int i = 0; i < count; ++i) {
                    values[i] = new TypedValue(dataInputStream.readDouble());
                }
                return values;
            }
            case 83: {
                for (int i = 0; i < count; ++i) {
                    values[i] = new TypedValue(dataInputStream.readShort());
                }
                return values;
            }
            case 66: {
                for (int i = 0; i < count; ++i) {
                    values[i] = new TypedValue(dataInputStream.readByte());
                }
                return values;
            }
            case 67: {
                for (int i = 0; i < count; ++i) {
                    values[i] = new TypedValue(dataInputStream.readChar());
                }
                return values;
            }
            case 73: {
                for (int i = 0; i < count; ++i) {
                    values[i] = new TypedValue(dataInputStream.readInt());
                }
                return values;
            }
            case 74: {
                for (int i = 0; i < count; ++i) {
                    values[i] = new TypedValue(dataInputStream.readLong());
                }
                return values;
            }
            default: {
                for (int i = 0; i < count; ++i) {
                    // Each value's tag picks its reading: tag 115 fetches the string content from
                    // the connection, tag 91 builds an array description, and any other tag gets
                    // the object's class name.
                    switch (dataInputStream.readByte()) {
                        case 115: {
                            long objectId = 0L;
                            // Object ids are read big-endian in getObjectIdSize bytes, and read()
                            // gives each byte as 0 to 255: with size 4 and bytes 00 00 01 02 the
                            // shift runs 24, 16, 8, 0 and the id is 258.
                            int shift = (getObjectIdSize - 1) * 8;
                            for (int j = 0; j < getObjectIdSize; ++j) {
                                objectId += ((long)dataInputStream.read()) << shift;
                                shift -= 8;
                            }
                            // An id of 0 becomes an empty TypedValue with no further request.
                            if (objectId == 0L) {
                                values[i] = new TypedValue();
                            }
                            else {
                                final String stringValue = connection.getStringValue(objectId);
                                values[i] = new TypedValue(stringValue);
                            }
                            continue;
                        }
                        case 91: {
                            long objectId = 0L;
                            int shift = (getObjectIdSize - 1) * 8;
                            for (int j = 0; j < getObjectIdSize; ++j) {
                                objectId += ((long)dataInputStream.read()) << shift;
                                shift -= 8;
                            }
                            if (objectId == 0L) {
                                values[i] = new TypedValue();
                            }
                            else {
                                final int arrayLength = connection.getArrayLength(objectId);
                                final String label = this.getType(connection.getObjectType(objectId).lastModified).label;
                                final int dimensions = label.lastIndexOf(91) + 1;
                                final String signatureToClassName = this.signatureToClassName(label.substring(dimensions, label.length()));
                                values[i] = new TypedValue(objectId, signatureToClassName, arrayLength, dimensions);
                            }
                            continue;
                        }
                        default: {
                            long objectId = 0L;
                            int shift = (getObjectIdSize - 1) * 8;
                            for (int j = 0; j < getObjectIdSize; ++j) {
                                objectId += ((long)dataInputStream.read()) << shift;
                                shift -= 8;
                            }
                            if (objectId == 0L) {
                                values[i] = new TypedValue();
                            }
                            else {
                                // The class name comes from the signature of the object's runtime
                                // type, looked up through getType.
                                final String className = this.signatureToClassName(this.getType(connection.getObjectType(objectId).lastModified).label);
                                values[i] = new TypedValue(objectId, className);
                            }
                            continue;
                        }
                    }
                }
                return values;
            }
        }
    }
    // reads values that each carry their own tag
    private TypedValue[] parseValues(final byte[] data, final int count) throws IOException, ReplyTimeoutException, ErrorCodeException {
        final TypedValue[] values = new TypedValue[count];
        final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
        final int getObjectIdSize = connection.getObjectIdSize();
        // Unlike parseTaggedValues, the count comes from the caller and every value carries its
        // own tag, primitive or not; a reply shorter than count values ends in an EOFException.
        for (int i = 0; i < count; ++i) {
            final byte b = dataInputStream.readByte();
            // A negative tag byte is reported as ErrorCodeException 101.
            if (b < 0) {
                throw new ErrorCodeException(101);
            }
            switch (b) {
                case 115: {
                    long objectId = 0L;
                    int shift = (getObjectIdSize - 1) * 8;
                    for (int j = 0; j < getObjectIdSize; ++j) {
                        objectId += ((long)dataInputStream.read()) << shift;
                        shift -= 8;
                    }
                    if (objectId != 0L) {
                        // A non-zero string id is replaced by the string content fetched from the
                        // connection.
                        values[i] = new TypedValue(connection.getStringValue(objectId));
                        continue;
                    }
                    values[i] = new TypedValue();
                    continue;
                }
                case 70: {
                    values[i] = new TypedValue(dataInputStream.readFloat());
                    continue;
                }
                case 90: {
                    values[i] = new TypedValue(dataInputStream.readBoolean());
                    continue;
                }
                case 68: {
                    values[i] = new TypedValue(dataInputStream.readDouble());
                    continue;
                }
                case 83: {
                    values[i] = new TypedValue(dataInputStream.readShort());
                    continue;
                }
                case 66: {
                    values[i] = new TypedValue(dataInputStream.readByte());
                    continue;
                }
                case 67: {
                    values[i] = new TypedValue(dataInputStream.readChar());
                    continue;
                }
                case 73: {
                    values[i] = new TypedValue(dataInputStream.readInt());
                    continue;
                }
                case 74: {
                    values[i] = new TypedValue(dataInputStream.readLong());
                    continue;
                }
                case 91: {
                    long objectId = 0L;
                    int shift = (getObjectIdSize - 1) * 8;
                    for (int k = 0; k < getObjectIdSize; ++k) {
                        objectId += ((long)dataInputStream.read()) << shift;
                        shift -= 8;
                    }
                    if (objectId == 0L) {
                        values[i] = new TypedValue();
                        break;
                    }
                    final int arrayLength = connection.getArrayLength(objectId);
                    // Array values are described exactly as in parseTaggedValues: element class
                    // name, length and dimension count.
                    final String label = this.getType(connection.getObjectType(objectId).lastModified).label;
                    final int dimensions = label.lastIndexOf(91) + 1;
                    final String signatureToClassName = this.signatureToClassName(label.substring(dimensions, label.length()));
                    values[i] = new TypedValue(objectId, signatureToClassName, arrayLength, dimensions);
                    break;
                }
                default: {
                    long objectId = 0L;
                    int shift = (getObjectIdSize - 1) * 8;
                    for (int l = 0; l < getObjectIdSize; ++l) {
                        objectId += ((long)dataInputStream.read()) << shift;
                        shift -= 8;
                    }
                    if (objectId == 0L) {
                        values[i] = new TypedValue();
                        break;
                    }
                    final String className = this.signatureToClassName(this.getType(connection.getObjectType(objectId).lastModified).label);
                    values[i] = new TypedValue(objectId, className);
                    break;
                }
            }
        }
        return values;
    }
    private String signatureToClassName(final String s) {
        String s2;
        if (s.endsWith(";")) {
            String s3;
            if (s.startsWith("[")) {
                s3 = s.substring(s.lastIndexOf(91) + 2, s.length() - 1);
            }
            else {
                s3 = s.substring(1, s.length() - 1);
            }
            s2 = s3.replace('/', '.');
        }
        else {
            switch (s.charAt(s.lastIndexOf(91) + 1)) {
                case 70: {
                    s2 = "float";
                    break;
                }
                case 90: {
                    s2 = "boolean";
                    break;
                }
                case 66: {
                    s2 = "byte";
                    break;
                }
                case 68: {
                    s2 = "double";
                    break;
                }
                case 67: {
                    s2 = "char";
                    break;
                }
                case 73: {
                    s2 = "int";
                    break;
                }
                case 74: {
                    s2 = "long";
                    break;
                }
                case 83: {
                    s2 = "short";
                    break;
                }
                default: {
                    s2 = s;
                    break;
                }
            }
        }
        // One [] is added per leading '['; callers in this class strip those first and keep the
        // dimension count separately.
        if (s.startsWith("[")) {
            for (int dimensions = s.lastIndexOf(91) + 1, i = 0; i < dimensions; ++i) {
                s2 = new StringBuffer().append(s2).append("[]").toString();
            }
        }
        return s2;
    }
    /**
     * Maps a class, method and code index to a SourceFileRef of path and line. The path is the
     * package with '.' replaced by File.separatorChar plus the source file name: class La/b/Foo;
     * with source Foo.java gives a/b/Foo.java where the separator is '/'. Returns null when the
     * source name could not be read, the line table is empty, or the connection answers with an
     * error code.
     */
    private SourceFileRef resolveLocation(final byte b, final long[] array) throws IOException, ReplyTimeoutException, ErrorCodeException {
        try {
            final long classId = array[0];
            final long methodId = array[1];
            final long codeIndex = array[2];
            final TaggedValue type = this.getType(classId);
            final String substring = type.label.substring(1, type.label.length() - 1);
            final String replace = substring.replace('/', '.');
            String packagePrefix = "";
            final String typeName = this.getTypeName(classId);
            if (typeName == "") {
                return null;
            }
            // A class name without '.' gets an empty prefix, so the path is just the source file
            // name.
            final int lastIndex = replace.lastIndexOf(46);
            if (lastIndex == -1) {
                packagePrefix = "";
            }
            else {
                packagePrefix = new StringBuffer().append(replace.substring(0, lastIndex)).append('.').toString();
            }
            final String s = new StringBuffer().append(packagePrefix.replace('.', File.separatorChar)).append(typeName).toString();
            final TableSnapshot lineTable = this.getLineTable(classId, methodId);
            int i;
            // The flags value serves as the entry count, valuesData holds code indexes searched as
            // if sorted, and keysData the matching lines. With valuesData 0, 4, 4, 9 and keysData
            // 10, 11, 12, 13, code index 6 stops at 9 and returns the previous line, 12.
            for (i = 0; i < lineTable.flags; ++i) {
                if (lineTable.valuesData[i] == codeIndex) {
                    // On an exact match the scan moves past every entry with the same code index
                    // and uses the last one's line: index 4 matches at 1, skips the duplicate and
                    // returns 12.
                    ++i;
                    while (i < lineTable.flags) {
                        if (lineTable.valuesData[i] != codeIndex) {
                            break;
                        }
                        ++i;
                    }
                    return new SourceFileRef(s, lineTable.keysData[i - 1]);
                }
                // An index below the first entry returns the first line.
                if (lineTable.valuesData[i] > codeIndex) {
                    if (i > 0) {
                        return new SourceFileRef(s, lineTable.keysData[i - 1]);
                    }
                    return new SourceFileRef(s, lineTable.keysData[0]);
                }
            }
            // An index past every entry, such as 20 in the example, returns the last line, 13.
            if (lineTable.flags > 0) {
                return new SourceFileRef(s, lineTable.keysData[lineTable.keysData.length - 1]);
            }
        }
        catch (ErrorCodeException ex) {}
        return null;
    }
    /**
     * Builds a frame's StackFrameInfo from the dotted class name, the member's key and value from
     * getMemberInfo (the pair getToStringMethodId compares with a name and a method signature),
     * the tag b, the code index and both ids. Method id 0 gives the placeholder member.
     */
    private StackFrameInfo makeVariableInfo(final byte b, final long[] array) throws IOException, ReplyTimeoutException, ErrorCodeException {
        final long classId = array[0];
        final long methodId = array[1];
        final long codeIndex = array[2];
        final TaggedValue type = this.getType(classId);
        final Metadata memberInfo = this.getMemberInfo(classId, methodId);
        return new StackFrameInfo(type.label.substring(1, type.label.length() - 1).replace('/', '.'), memberInfo.key, memberInfo.value, b, codeIndex, classId, methodId);
    }
    /**
     * Keeps the entries whose version has bit 0x8 set; getInstanceFields keeps the rest, so each
     * entry lands in exactly one of the two lists.
     */
    private PluginInfo[] getStaticFields(final byte typeTag, final long typeId) throws IOException, ReplyTimeoutException, ErrorCodeException {
        final PluginInfo[] fieldsCached = this.getFieldsCached(typeTag, typeId);
        final Vector<PluginInfo> vector = new Vector<PluginInfo>();
        for (int i = 0; i < fieldsCached.length; ++i) {
            if ((fieldsCached[i].version & 0x8) != 0x0) {
                vector.addElement(fieldsCached[i]);
            }
        }
        final PluginInfo[] result = new PluginInfo[vector.size()];
        vector.copyInto(result);
        return result;
    }
    private PluginInfo[] getInstanceFields(final byte typeTag, final long typeId) throws IOException, ReplyTimeoutException, ErrorCodeException {
        final PluginInfo[] fieldsCached = this.getFieldsCached(typeTag, typeId);
        final Vector<PluginInfo> vector = new Vector<PluginInfo>();
        for (int i = 0; i < fieldsCached.length; ++i) {
            if ((fieldsCached[i].version & 0x8) == 0x0) {
                vector.addElement(fieldsCached[i]);
            }
        }
        final PluginInfo[] result = new PluginInfo[vector.size()];
        vector.copyInto(result);
        return result;
    }
    /**
     * Cached per type id only; the tag is sent to connection.getMethods on a miss but is not part
     * of the key.
     */
    private PluginInfo[] getFieldsCached(final byte typeTag, final long typeId) throws IOException, ReplyTimeoutException, ErrorCodeException {
        PluginInfo[] fields = (PluginInfo[])this.fieldCache.get(new Long(typeId));
        if (fields == null) {
            fields = this.connection.getMethods(typeTag, typeId);
            this.fieldCache.put(new Long(typeId), fields);
        }
        return fields;
    }
    /**
     * Fetches every class again on each call and registers breakpoints in each one whose package
     * and source file name match the location.
     */
    private void registerLocation(final SourceFileRef sourceFileRef) throws IOException, ReplyTimeoutException, ErrorCodeException {
        final TaggedValue[] all = this.loadAllTypes();
        for (int i = 0; i < all.length; ++i) {
            if (this.classMatches(all[i].label, sourceFileRef.getPackageName())) {
                if (this.getTypeName(all[i].lastModified).equals(sourceFileRef.getFileName())) {
                    this.registerLocationRequest(all[i].kind, all[i].lastModified, sourceFileRef);
                }
            }
        }
    }
    /**
     * Requests a breakpoint at every code index whose line table entry has the location's line,
     * across all methods of the class, and records each request id under the location. A line
     * listed several times, or in several methods, gives several requests. An ErrorCodeException
     * stops the loop quietly, keeping the ids already recorded; a repeated call for the same class
     * appends new ids.
     */
    private void registerLocationRequest(final byte typeTag, final long classId, final SourceFileRef sourceFileRef) throws IOException, ReplyTimeoutException {
        try {
            synchronized (cacheLock) {
                final Metadata[] methods = this.getMethods(classId);
                for (int i = 0; i < methods.length; ++i) {
                    final TableSnapshot lineTable = this.getLineTable(classId, methods[i].lastModified);
                    for (int j = 0; j < lineTable.flags; ++j) {
                        if (lineTable.keysData[j] == sourceFileRef.getNumber()) {
                            // The method's lastModified value is sent as the method id and the
                            // valuesData entry as the code index.
                            final int breakpoint = this.connection.requestBreakpoint(typeTag, classId, methods[i].lastModified, lineTable.valuesData[j]);
                            if (!this.locationRequests.containsKey(sourceFileRef)) {
                                this.locationRequests.put(sourceFileRef, new Vector(1));
                            }
                            ((Vector)this.locationRequests.get(sourceFileRef)).addElement(new Integer(breakpoint));
                        }
                    }
                }
            }
        }
        catch (ErrorCodeException ex) {}
    }
    /**
     * Fetches a class's Metadata array from connection.getFields once, and also indexes each entry
     * by PairKey of class id and lastModified so getMemberInfo finds it without another request.
     */
    private Metadata[] getMethods(final long lng) throws ReplyTimeoutException, ErrorCodeException, IOException {
        Metadata[] fields = (Metadata[])this.methodsByClass.get(new Long(lng));
        if (fields != null) {
            return fields;
        }
        fields = this.connection.getFields(lng);
        this.methodsByClass.put(new Long(lng), fields);
        for (int i = 0; i < fields.length; ++i) {
            this.fieldsByKey.put(new PairKey(this, lng, fields[i].lastModified), fields[i]);
        }
        return fields;
    }
    /**
     * Compares the package part of a signature with a dotted package name: La/b/Foo; gives a.b. A
     * signature with no '/' matches only the empty package name.
     */
    private boolean classMatches(final String s, final String s2) {
        final int lastIndex = s.lastIndexOf(47);
        if (lastIndex == -1) {
            return s2.equals("");
        }
        final String replace = s.substring(1, lastIndex).replace('/', '.');
        return s2.equals(replace);
    }
    /**
     * Always asks for every class, then adds each id not seen before to typesById and to the
     * Vector for its signature; known ids are skipped, so repeated calls add no duplicates.
     * Returns the full fresh list, not just the new entries.
     */
    private TaggedValue[] loadAllTypes() throws IOException, ReplyTimeoutException, ErrorCodeException {
        final TaggedValue[] allClasses = this.connection.getAllClasses();
        for (int i = 0; i < allClasses.length; ++i) {
            final Long key = new Long(allClasses[i].lastModified);
            if (!this.typesById.containsKey(key)) {
                this.typesById.put(key, allClasses[i]);
                if (!this.typesBySignature.containsKey(allClasses[i].label)) {
                    this.typesBySignature.put(allClasses[i].label, new Vector<Object>(1));
                }
                ((Vector<TaggedValue>)this.typesBySignature.get(allClasses[i].label)).addElement(allClasses[i]);
            }
        }
        return allClasses;
    }
    /**
     * Turns a dotted name into a signature, a.b.C into La/b/C;, and returns every cached type with
     * it. With load true a cache miss refreshes the type list once; with load false, or when the
     * refresh finds nothing, it returns null.
     */
    private TaggedValue[] findTypes(final String s, final boolean load) throws IOException, ReplyTimeoutException, ErrorCodeException {
        final String s2 = new StringBuffer().append(new StringBuffer().append("L").append(s.replace('.', '/')).toString()).append(";").toString();
        if (!this.typesBySignature.containsKey(s2)) {
            if (!load) {
                return null;
            }
            this.loadAllTypes();
        }
        final Vector<TaggedValue> vector = (Vector<TaggedValue>)this.typesBySignature.get(s2);
        if (vector == null) {
            return null;
        }
        final TaggedValue[] result = new TaggedValue[vector.size()];
        vector.copyInto(result);
        return result;
    }
    /**
     * Checks the cache, then reloads the full type list once; an id still unknown is an
     * ErrorCodeException with code 101.
     */
    private TaggedValue getType(final long l) throws IOException, ReplyTimeoutException, ErrorCodeException {
        final TaggedValue taggedValue = (TaggedValue)this.typesById.get(new Long(l));
        if (taggedValue != null) {
            return taggedValue;
        }
        this.loadAllTypes();
        final TaggedValue reloaded = (TaggedValue)this.typesById.get(new Long(l));
        if (reloaded != null) {
            return reloaded;
        }
        throw new ErrorCodeException(101);
    }
    /**
     * On an error code it returns an empty string and caches nothing, so the name is asked for
     * again next time.
     */
    private String getTypeName(final long l) throws IOException, ReplyTimeoutException {
        try {
            final String s = (String)this.nameCache.get(new Long(l));
            if (s != null) {
                return s;
            }
            final String sourceFile = this.connection.getSourceFile(l);
            this.nameCache.put(new Long(l), sourceFile);
            return sourceFile;
        }
        catch (ErrorCodeException ex) {
            return "";
        }
    }
    /**
     * Cached per class and method pair; PairKey equality uses only the two ids.
     */
    private TableSnapshot getLineTable(final long classId, final long methodId) throws IOException, ReplyTimeoutException, ErrorCodeException {
        final TableSnapshot tableSnapshot = (TableSnapshot)this.lineTables.get(new PairKey(this, classId, methodId));
        if (tableSnapshot != null) {
            return tableSnapshot;
        }
        final TableSnapshot lineTable = this.connection.getLineTable(classId, methodId);
        this.lineTables.put(new PairKey(this, classId, methodId), lineTable);
        return lineTable;
    }
    /**
     * Cached per class and method pair in sourceMaps, like the line tables.
     */
    private VariableTable getSourceMap(final long[] array) throws IOException, ReplyTimeoutException, ErrorCodeException {
        final long classId = array[0];
        final long methodId = array[1];
        final VariableTable cachedTable = (VariableTable)this.sourceMaps.get(new PairKey(this, classId, methodId));
        if (cachedTable != null) {
            return cachedTable;
        }
        final VariableTable variableTable = this.connection.getVariableTable(classId, methodId);
        this.sourceMaps.put(new PairKey(this, classId, methodId), variableTable);
        return variableTable;
    }
    /**
     * Method id 0 gives a fresh placeholder Metadata with key $$$unknown and an empty value. On a
     * cache miss it fetches the class's Metadata array, stores it in methodsByClass as getMethods
     * would, indexes every entry and looks again; a method still missing is ErrorCodeException
     * 101.
     */
    private Metadata getMemberInfo(final long classId, final long methodId) throws IOException, ReplyTimeoutException, ErrorCodeException {
        if (methodId == 0L) {
            final Metadata placeholder = new Metadata();
            placeholder.key = "$$$unknown";
            placeholder.value = "";
            return placeholder;
        }
        Metadata metadata = (Metadata)this.fieldsByKey.get(new PairKey(this, classId, methodId));
        if (metadata != null) {
            return metadata;
        }
        final Metadata[] fields = this.connection.getFields(classId);
        this.methodsByClass.put(new Long(classId), fields);
        for (int i = 0; i < fields.length; ++i) {
            this.fieldsByKey.put(new PairKey(this, classId, fields[i].lastModified), fields[i]);
        }
        metadata = (Metadata)this.fieldsByKey.get(new PairKey(this, classId, methodId));
        if (metadata != null) {
            return metadata;
        }
        throw new ErrorCodeException(101);
    }
    /**
     * Searches the Metadata of the Ljava/lang/Object; type for key toString with value
     * ()Ljava/lang/String; and caches its id. Stays 0 when that type is not loaded or has no such
     * entry; objectTypeId is cached on the way.
     */
    private long getToStringMethodId() throws IOException, ReplyTimeoutException, ErrorCodeException {
        if (this.toStringMethodId != 0L) {
            return this.toStringMethodId;
        }
        this.objectTypeId = this.getObjectTypeId();
        if (this.objectTypeId != 0L) {
            final Metadata[] methods = this.getMethods(this.objectTypeId);
            for (int i = 0; i < methods.length; ++i) {
                if (methods[i].key.equals("toString") && methods[i].value.equals("()Ljava/lang/String;")) {
                    this.toStringMethodId = methods[i].lastModified;
                    break;
                }
            }
        }
        return this.toStringMethodId;
    }
    /**
     * Scans every class for the signature Ljava/lang/Object; and caches its id; 0 means not found,
     * so the next call scans again.
     */
    private long getObjectTypeId() throws IOException, ReplyTimeoutException, ErrorCodeException {
        if (this.objectTypeId != 0L) {
            return this.objectTypeId;
        }
        final TaggedValue[] all = this.loadAllTypes();
        for (int i = 0; i < all.length; ++i) {
            if (all[i].label.equals("Ljava/lang/Object;")) {
                this.objectTypeId = all[i].lastModified;
                break;
            }
        }
        return this.objectTypeId;
    }
    /**
     * Rebuilds the thread list in connection.getAllThreads order, reusing the existing
     * DebuggerThreadInfo for each id already known and calling getThreadName only for new ones.
     * With old threads 1 and 2 and current ids 2 and 3, the result is the old object for 2 and a
     * new one for 3; thread 1 is dropped.
     */
    private void reloadLoadedTypes() throws IOException, ErrorCodeException, ReplyTimeoutException {
        final DebuggerThreadInfo[] loadedTypes = this.loadedTypes;
        final long[] allThreads = this.connection.getAllThreads();
        this.loadedTypes = new DebuggerThreadInfo[allThreads.length];
        for (int i = 0; i < this.loadedTypes.length; ++i) {
            for (int j = 0; j < loadedTypes.length; ++j) {
                if (loadedTypes[j].getThreadId() == allThreads[i]) {
                    this.loadedTypes[i] = loadedTypes[j];
                    break;
                }
            }
            if (this.loadedTypes[i] == null) {
                this.loadedTypes[i] = new DebuggerThreadInfo(allThreads[i], this.connection.getThreadName(allThreads[i]));
            }
        }
    }
    /**
     * Any thread may call this; the task is appended under the queue lock and the waiting worker
     * is woken.
     */
    private void enqueue(final Runnable runnable) {
        synchronized (pendingTasks) {
            pendingTasks.addElement(runnable);
            pendingTasks.notifyAll();
        }
    }
    /**
     * stateLock makes a change made on the caller's thread, as in resume, visible to a running
     * worker task.
     */
    private void setConnected(final boolean connected) {
        synchronized (stateLock) {
            this.connected = connected;
        }
    }
    private boolean isConnected() {
        synchronized (stateLock) {
            return connected;
        }
    }
}
