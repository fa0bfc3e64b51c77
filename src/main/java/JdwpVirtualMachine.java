/*
 * Drives a debuggee over JDWP on one socket. connect does the handshake, reads the version, an
 * optional capability and the ID widths, and registers a VM-death event request; it must run
 * before any other request. After that, each method builds a command packet with a fresh id,
 * passes it to the PacketDispatcher, and decodes the reply using the widths learned in connect.
 * Incoming packets arrive in visit, the ObjectVisitor callback handed to the dispatcher, and only
 * composite event packets are parsed and forwarded to the RawEventListener. Shared state under
 * lock links visit to resumeVm and getObjectString: resuming clears eventsReady, and the first
 * accepted step or breakpoint event sets it again and records its thread.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.HashSet;
import java.util.Vector;

public class JdwpVirtualMachine implements ObjectVisitor {

    /**
     * Created in connect. Requests go through transact when their reply is read and through send
     * when no reply is read here.
     */
    private PacketDispatcher channel;
    /**
     * Next command id; read and advanced only through nextPacketId, under lock.
     */
    private int nextPacketId;
    private long timeout;
    private RawEventListener eventHandler;
    /**
     * True after construction and after suspendVm. resumeVm clears it, and visit sets it again on
     * the first step, breakpoint or class-prepare event. Later step and breakpoint events in the
     * same packet or run are then dropped.
     */
    private boolean eventsReady;
    /**
     * Guards eventsReady, hasEventThread, eventThreadId, dispatchEnabled and nextPacketId, which
     * callers and the event callback share.
     */
    private Object lock;
    /**
     * Set together with eventThreadId when visit accepts a step or breakpoint event.
     * getObjectString needs it to pick the thread to invoke on.
     */
    private boolean hasEventThread;
    private long eventThreadId;
    /**
     * ID widths in bytes from the IDSizes reply, all zero until connect has read them. This first
     * one holds the value JDWP sends first, the field ID size, and is used as the field id width
     * in the value requests.
     */
    private int threadIdSize;
    private int methodIdSize;
    private int frameIdSize;
    private int referenceTypeIdSize;
    private int objectIdSize;
    /**
     * True only when the debuggee reports JDWP 1.4 or later and its canRedefineClasses flag is
     * set.
     */
    private boolean hasExtendedCapability;
    private String vmName;
    /**
     * False only when the VM name starts with "Vallaren". It selects between two behaviours in
     * several requests and in resumeVm.
     */
    private boolean useModernProtocol;
    /**
     * Cleared while visit handles an event packet; resumeVm returns without resuming while it is
     * false.
     */
    private boolean dispatchEnabled;
    /**
     * Source names already passed to watchClassPrepare. It is never cleared, so each name is
     * requested at most once for the life of this object.
     */
    private HashSet requestedClassPatterns;
    private Socket socket;

    /**
     * Only stores state; no I/O happens until connect. eventsReady and dispatchEnabled start out
     * true.
     */
    public JdwpVirtualMachine(Socket socket, long timeout, RawEventListener handler) {
        this.eventHandler = handler;
        this.timeout = timeout;
        this.nextPacketId = 0;
        this.lock = new Object();
        this.eventsReady = true;
        this.dispatchEnabled = true;
        this.requestedClassPatterns = new HashSet();
        this.socket = socket;
    }

    /**
     * False until connect has run on a 1.4 or later debuggee.
     */
    public boolean isCapable() {
        return hasExtendedCapability;
    }

    /**
     * Order matters: handshake bytes, then dispatcher creation, then Version, capabilities,
     * IDSizes and the VM-death request. Every later id-carrying request depends on the sizes read
     * here.
     */
    public void connect() throws ReplyTimeoutException, IOException {
        Object gate = new Object();
        synchronized (gate) {
            // Disables Nagle's algorithm so small command packets go out at once.
            socket.setTcpNoDelay(true);
            DataOutputStream os = new DataOutputStream(socket.getOutputStream());
            // One write: a debuggee that listens fails the handshake when it comes in pieces.
            os.write("JDWP-Handshake".getBytes());
            // Reads the 14-byte handshake reply one byte at a time and discards it. The dispatcher
            // is created only afterwards, so its reader starts at the first real packet.
            for (int i = 0; i < 14; i++) {
                socket.getInputStream().read();
            }
            channel = new PacketDispatcher(new MessageChannel(socket.getInputStream(),
                    socket.getOutputStream()), timeout, this);
        }
        // VirtualMachine.Version (set 1, command 1); the first string of the reply is kept as
        // vmName.
        PacketBuilder request = new PacketBuilder(nextPacketId(), 1, 1);
        ClassFileReader response = channel.transact(request);
        vmName = response.readUtf();
        // The name decides useModernProtocol for the rest of the session.
        if ((vmName.startsWith("Vallaren"))) {
            useModernProtocol = false;
        } else {
            useModernProtocol = true;
        }

        int major = response.readInt(); // major JDWP version
        int minor = response.readInt(); // minor JDWP version
        response.readUtf();
        response.readUtf();
        // True for versions below 1.4. For example, 1.3 gives major<=1 and minor<4, so true; 1.4
        // gives false; 2.0 gives false because major>1; 0.9 gives true because major is not 1.
        final boolean lt = major <= 1 && (major != 1 || minor < 4);
        if (lt) {
            hasExtendedCapability = false;
        } else {
            // VirtualMachine.CapabilitiesNew (1,17). Only the eighth flag is kept; the others read
            // here are discarded.
            request = new PacketBuilder(nextPacketId(), 1, 17);
            response = channel.transact(request);
            response.readBoolean(); // canWatchFieldModification
            response.readBoolean(); // canWatchFieldAccess
            response.readBoolean(); //canGetBytecodes
            response.readBoolean(); //canGetSyntheticAttribute
            response.readBoolean(); //canGetOwnedMonitorInfo
            response.readBoolean(); //canGetCurrentContendedMonitor
            response.readBoolean(); //canGetMonitorInfo
            hasExtendedCapability = response.readBoolean(); //canRedefineClasses
            response.readBoolean();
            response.readBoolean();
            response.readBoolean();
            response.readBoolean();
            response.readBoolean();
            response.readBoolean();
            response.readBoolean();
        }
        // VirtualMachine.IDSizes (1,7); the five ints are stored in reply order.
        request = new PacketBuilder(nextPacketId(), 1, 7);
        response = channel.transact(request);
        threadIdSize = response.readInt();
        methodIdSize = response.readInt();
        objectIdSize = response.readInt();
        referenceTypeIdSize = response.readInt();
        frameIdSize = response.readInt();
        // EventRequest.Set for event kind 99 (VM death) with suspend policy 0 (none) and no
        // modifiers. Its events reach case 99 in visit, which calls flush.
        request = new PacketBuilder(nextPacketId(), 15, 1);
        request.writeByte((byte) 99);
        request.writeByte((byte) 0); // suspend policy
        request.writeInt(0);
        channel.transact(request);
    }

    public String getVmName() {
        return vmName;
    }

    public int getObjectIdSize() {
        return objectIdSize;
    }

    public boolean isEventsReady() {
        synchronized (lock) {
            return eventsReady;
        }
    }

    /**
     * Waits 10 ms, ignoring interruption, then closes the channel before the socket. socket is
     * nulled afterwards, so a second call skips the socket.
     */
    public void close() throws IOException {
        Object gate = new Object();
        synchronized (gate) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
            }
            if (channel != null) {
                channel.close();
            }
            if (socket != null) {
                socket.close();
            }
            socket = null;
        }
    }

    /**
     * VirtualMachine.Dispose (1,10), sent only in the modern mode; otherwise the call does
     * nothing.
     */
    public void disposeVmObjects() throws IOException {
        if (useModernProtocol) {
            PacketBuilder request = new PacketBuilder(nextPacketId(), 1, 10);
            channel.send(request);
        }
    }

    /**
     * Registers interest in classes named by sourceName. Repeated names return at once without any
     * request.
     */
    public void watchClassPrepare(String sourceName, String assemblyName) throws
            IOException, ReplyTimeoutException, ErrorCodeException {
        if (requestedClassPatterns.contains(sourceName)) {
            return;
        }
        // The name is recorded before the request goes out. If sending fails, later calls with the
        // same name still return early.
        requestedClassPatterns.add(sourceName);
        if (!useModernProtocol) {
            // Legacy mode sends command set 200, command 1 with assemblyName and waits for no
            // reply. Here sourceName serves only for the duplicate check.
            PacketBuilder request = new PacketBuilder(nextPacketId(), 200, 1);
            request.writeString(assemblyName);
            channel.send(request);
        } else {
            // ClassPrepare (kind 8) request with suspend policy 2 (all threads) and one ClassMatch
            // modifier. visit resumes the VM after such events.
            PacketBuilder request = new PacketBuilder(nextPacketId(), 15, 1);
            request.writeByte((byte) 8);
            request.writeByte((byte) 2); // suspend policy
            request.writeInt(1); //modifiers, only one modifier
            request.writeByte((byte) 5); // class match modifier
            // A trailing '*' makes this a prefix match. For example, "com.a.B" becomes "com.a.B*",
            // which matches "com.a.B", "com.a.B$Inner" and also "com.a.Bx".
            request.writeString(sourceName + '*');
            ClassFileReader response = channel.transact(request);
            if (response.isEmptyMarker()) {
                throw new ErrorCodeException(response.getCount());
            }
            // The request id is not kept, so this request cannot be cleared individually.
            response.readInt(); // request id
        }
    }

    /**
     * Breakpoint event request (kind 2) that suspends all threads. The return value is the request
     * id that clearBreakpointRequest expects.
     */
    public int requestBreakpoint(byte typeTag, long type, long method, long
            location) throws IOException, ReplyTimeoutException, ErrorCodeException {
        PacketBuilder request = new PacketBuilder(nextPacketId(), 15, 1);
        request.writeByte((byte) 2);
        request.writeByte((byte) 2); // suspend policy
        request.writeInt(1); //modifiers
        // LocationOnly modifier. The location is the type tag, class id, method id and an 8-byte
        // code index, written at the widths from IDSizes.
        request.writeByte((byte) 7); // location modifier
        request.writeByte(typeTag);
        request.writeNumber(referenceTypeIdSize, type); // type of class
        request.writeNumber(methodIdSize, method);
        request.writeLong(location);
        ClassFileReader response = channel.transact(request);
        if (response.isEmptyMarker()) {
            throw new ErrorCodeException(response.getCount());
        }
        return response.readInt();
    }

    /**
     * SingleStep request (kind 1) that suspends all threads. In modern mode each entry of sources
     * adds a ClassExclude (kind 6) modifier before the step modifier; in legacy mode sources is
     * ignored.
     */
    public int requestStepInto(long thread, String[] sources) throws IOException,
            ReplyTimeoutException, ErrorCodeException {
        PacketBuilder request = new PacketBuilder(nextPacketId(), 15, 1);
        request.writeByte((byte) 1);
        request.writeByte((byte) 2); // suspend policy
        if (useModernProtocol) {
            // Modifier count includes the step modifier. For example, two sources give 3.
            request.writeInt(1 + sources.length); //modifiers
            for (int i = 0; i < sources.length; i++) {
                request.writeByte((byte) 6);
                request.writeString(sources[i]);
            }
        } else {
            request.writeInt(1); // only one modifier
        }
        request.writeByte((byte) 10); // step modifier
        request.writeNumber(objectIdSize, thread);
        // In JDWP, step size 1 is LINE and depth 0 is INTO.
        request.writeInt(1); // step size
        request.writeInt(0); // step depth
        ClassFileReader response = channel.transact(request);
        if (response.isEmptyMarker()) {
            throw new ErrorCodeException(response.getCount());
        }
        return response.readInt(); // request id
    }

    /**
     * Same packet as requestStepInto except the depth.
     */
    public int requestStepOver(long thread, String[] sources) throws IOException,
            ReplyTimeoutException, ErrorCodeException {
        PacketBuilder request = new PacketBuilder(nextPacketId(), 15, 1);
        request.writeByte((byte) 1);
        request.writeByte((byte) 2); // suspend policy
        if (useModernProtocol) {
            request.writeInt(1 + sources.length); //modifiers
            for (int i = 0; i < sources.length; i++) {
                request.writeByte((byte) 6);
                request.writeString(sources[i]);
            }
        } else {
            request.writeInt(1); // only one modifier
        }
        request.writeByte((byte) 10); // step modifier
        request.writeNumber(objectIdSize, thread);
        request.writeInt(1); // step size
        // Depth 1 is OVER in JDWP.
        request.writeInt(1); // step depth
        ClassFileReader response = channel.transact(request);
        if (response.isEmptyMarker()) {
            throw new ErrorCodeException(response.getCount());
        }
        return response.readInt(); // request id
    }

    /**
     * Same packet as requestStepInto except the depth.
     */
    public int requestStepOut(long thread, String[] sources) throws IOException,
            ReplyTimeoutException, ErrorCodeException {
        PacketBuilder request = new PacketBuilder(nextPacketId(), 15, 1);
        request.writeByte((byte) 1);
        request.writeByte((byte) 2); // suspend policy
        if (useModernProtocol) {
            request.writeInt(1 + sources.length); //modifiers
            for (int i = 0; i < sources.length; i++) {
                request.writeByte((byte) 6);
                request.writeString(sources[i]);
            }
        } else {
            request.writeInt(1); // only one modifier
        }
        request.writeByte((byte) 10); // step modifier
        request.writeNumber(objectIdSize, thread);
        request.writeInt(1); // step size
        // Depth 2 is OUT in JDWP.
        request.writeInt(2); // step depth
        ClassFileReader response = channel.transact(request);
        if (response.isEmptyMarker()) {
            throw new ErrorCodeException(response.getCount());
        }
        return response.readInt(); // request id
    }

    /**
     * Sends VirtualMachine.RedefineClasses (1,18). Each entry's lastModified is written as a
     * reference type id, followed by the length-prefixed bytes of conditions[i]. Every entry in
     * row i reuses conditions[i], so conditions needs at least as many rows as breakpoint.
     */
    public void setBreakpoints(TaggedValue[][] breakpoint,
            byte[][] conditions) throws IOException, ReplyTimeoutException,
            ErrorCodeException {
        int n = 0;
        for (int i = 0; i < breakpoint.length; i++) {
            // Counts entries across all rows. For example, rows of lengths 2, 0 and 1 give n=3.
            n += breakpoint[i].length;
        }
        // With no entries, no packet is sent.
        if (n == 0) {
            return;
        }
        PacketBuilder request = new PacketBuilder(nextPacketId(), 1, 18);
        request.writeInt(n);
        for (int i = 0; i < breakpoint.length; i++) {
            for (int j = 0; j < breakpoint[i].length; j++) {
                request.writeNumber(referenceTypeIdSize, breakpoint[i][j].lastModified);
                request.writeInt(conditions[i].length);
                request.writeBytes(conditions[i]);
            }
        }
        ClassFileReader response = channel.transact(request);
        if (response.isEmptyMarker()) {
            throw new ErrorCodeException(response.getCount());
        }
    }

    public void clearAllBreakpoints() throws IOException {
        // EventRequest.ClearAllBreakpoints (15,3); no reply is read.
        PacketBuilder request = new PacketBuilder(nextPacketId(), 15, 3);
        channel.send(request);
    }

    /**
     * EventRequest.Clear for event kind 2, using an id returned by requestBreakpoint.
     */
    public void clearBreakpointRequest(int requestId) throws IOException {
        PacketBuilder request = new PacketBuilder(nextPacketId(), 15, 2);
        request.writeByte((byte) 2); // breakpoint
        request.writeInt(requestId);
        channel.send(request);
    }

    /**
     * EventRequest.Clear for event kind 1, using an id returned by one of the step requests.
     */
    public void clearStepRequest(int requestId) throws IOException {
        PacketBuilder request = new PacketBuilder(nextPacketId(), 15, 2);
        request.writeByte((byte) 1); // step
        request.writeInt(requestId);
        channel.send(request);
    }

    /**
     * Marks events ready and forgets the event thread before sending VirtualMachine.Suspend (1,8).
     * getObjectString then returns "" until a new event is accepted.
     */
    public void suspendVm() throws IOException {
        synchronized (lock) {
            eventsReady = true;
            hasEventThread = false;
        }
        PacketBuilder request = new PacketBuilder(nextPacketId(), 1, 8);
        channel.send(request);
    }

    /**
     * Called only from visit, around event handling.
     */
    private void setDispatchEnabled(boolean bln) {
        synchronized (lock) {
            dispatchEnabled = bln;
        }
    }

    /**
     * Does nothing while visit is handling an event. Otherwise it clears eventsReady and the event
     * thread so the next step or breakpoint event is accepted.
     */
    public void resumeVm() throws IOException, ReplyTimeoutException, ErrorCodeException {
        synchronized (lock) {
            if (!dispatchEnabled) {
                return;
            }
            eventsReady = false;
            hasEventThread = false;
        }
        if (useModernProtocol) {
            // Modern mode sends Resume as many times as the highest per-thread suspend count. For
            // example, counts {1,3,2} give three Resume packets.
            long[] threads = getAllThreads();
            if (threads.length == 0) {
                // With no threads, nothing is resumed, but eventsReady has already been cleared.
                return;
            }
            int[] counts = new int[threads.length];
            for (int i = 0; i < threads.length; i++) {
                // ThreadReference.SuspendCount (11,12) for each thread.
                PacketBuilder request = new PacketBuilder(nextPacketId(), 11, 12);
                request.writeNumber(objectIdSize, threads[i]);
                ClassFileReader response = channel.transact(request);
                counts[i] = response.readInt();
            }
            int MaxSuspendCount = counts[0];
            for (int i = 1; i < counts.length; i++) {
                if (MaxSuspendCount < counts[i]) {
                    MaxSuspendCount = counts[i];
                }
            }
            for (int i = 0; i < MaxSuspendCount; i++) {
                PacketBuilder request = new PacketBuilder(nextPacketId(), 1, 9);
                channel.send(request);
            }
        } else {
            // Legacy mode sends a single VirtualMachine.Resume (1,9).
            PacketBuilder request = new PacketBuilder(nextPacketId(), 1, 9);
            channel.send(request);
        }
    }

    /**
     * VirtualMachine.AllThreads (1,4): a count followed by that many thread ids of objectIdSize
     * width.
     */
    public long[] getAllThreads() throws IOException, ReplyTimeoutException,
            ErrorCodeException {
        PacketBuilder request = new PacketBuilder(nextPacketId(), 1, 4);
        ClassFileReader response = channel.transact(request);
        if (response.isEmptyMarker()) {
            throw new ErrorCodeException(response.getCount());
        }
        long[] returnValue = new long[response.readInt()];
        for (int i = 0; i < returnValue.length; i++) {
            returnValue[i] = response.readLongOfSize(objectIdSize);
        }
        return returnValue;
    }

    /**
     * ThreadReference.Name (11,1).
     */
    public String getThreadName(long thread) throws IOException, ErrorCodeException,
            ReplyTimeoutException {
        PacketBuilder request = new PacketBuilder(nextPacketId(), 11, 1);
        request.writeNumber(objectIdSize, thread);
        ClassFileReader response = channel.transact(request);
        if (!response.isEmptyMarker()) {
            return response.readUtf();
        } else {
            throw new ErrorCodeException(response.getCount());
        }
    }

    /**
     * ReferenceType.GetValues (2,6). It returns the tagged values that follow the count as raw
     * bytes, in field order.
     */
    public byte[] getStaticValues(long type, long[] fields)
            throws IOException, ErrorCodeException, ReplyTimeoutException {
        PacketBuilder request = new PacketBuilder(nextPacketId(), 2, 6);
        request.writeNumber(referenceTypeIdSize, type);
        request.writeInt(fields.length);
        for (int i = 0; i < fields.length; i++) {
            request.writeNumber(threadIdSize, fields[i]);
        }
        ClassFileReader response = channel.transact(request);
        if (response.isEmptyMarker()) {
            throw new ErrorCodeException(response.getCount());
        }
        // The reply count must equal the number of fields asked for. For example, asking for 3 and
        // getting 2 throws ErrorCodeException(101).
        if (response.readInt() != fields.length) {
            throw new ErrorCodeException(101);
        }
        return response.readRemaining();
    }

    /**
     * ObjectReference.GetValues (9,2); the reply is checked and returned as in getStaticValues.
     */
    public byte[] getObjectValues(long object, long[] fields) throws IOException,
            ErrorCodeException, ReplyTimeoutException {
        PacketBuilder request = new PacketBuilder(nextPacketId(), 9, 2);
        request.writeNumber(objectIdSize, object);
        request.writeInt(fields.length);
        for (int i = 0; i < fields.length; i++) {
            request.writeNumber(threadIdSize, fields[i]);
        }
        ClassFileReader response = channel.transact(request);
        if (response.isEmptyMarker()) {
            throw new ErrorCodeException(response.getCount());
        }
        if (response.readInt() != fields.length) {
            throw new ErrorCodeException(101);
        }
        return response.readRemaining();
    }

    /**
     * Calls the given method with no arguments on object, in the thread of the last accepted
     * event, via ObjectReference.InvokeMethod (9,6). Returns the string result, or "" when the
     * result is not a non-null string.
     */
    public String getObjectString(long object, long type, long method) throws IOException,
            ErrorCodeException, ReplyTimeoutException {
        if (!useModernProtocol) {
            // Legacy mode never invokes.
            return "";
        }
        long thread;
        synchronized (lock) {
            if (!hasEventThread) {
                // No accepted event thread, for example after suspendVm or resumeVm but before the
                // next event.
                return "";
            }
            thread = eventThreadId;
        }
        PacketBuilder request = new PacketBuilder(nextPacketId(), 9, 6);
        request.writeNumber(objectIdSize, object);
        request.writeNumber(objectIdSize, thread);
        request.writeNumber(referenceTypeIdSize, type);
        request.writeNumber(methodIdSize, method);
        // Zero arguments, then invoke options 0.
        request.writeInt(0);
        request.writeInt(0);
        ClassFileReader response = channel.transact(request);
        if (response.isEmptyMarker()) {
            throw new ErrorCodeException(response.getCount());
        }
        long id = 0;
        byte[] unused = response.readRemaining();
        DataInputStream is = new DataInputStream(new ByteArrayInputStream(unused));
        // The reply begins with a tagged return value; in JDWP the tag 's' marks a string.
        if ((is.readByte()) != 's') {
            return "";
        }
        // object id follows the tag, most significant byte first
        int shift = 8 * (objectIdSize - 1);
        // Example with objectIdSize 8: shifts run 56, 48, …, 0, so bytes 00 00 00 00 00 00 00 2A
        // give id 42.
        for (int i = 0; i < objectIdSize; i++) {
            id += (long) is.read() << shift;
            shift -= 8;
        }
        // An id of zero is a null string.
        if (id == 0) {
            return "";
        }
        return getStringValue(id);
    }

    /**
     * Sends StackFrame.GetValues (16,1). method is written as the frame id and type as the slot
     * count, then a slot int and a signature byte per slot. fields and values need at least type
     * entries. The reply count is checked as in getStaticValues and the tagged values are returned
     * raw.
     */
    public byte[] setStackValues(long thread, long method, int type, int[] fields, byte[] values)
            throws IOException, ErrorCodeException, ReplyTimeoutException {
        PacketBuilder request = new PacketBuilder(nextPacketId(), 16, 1);
        request.writeNumber(objectIdSize, thread);
        request.writeNumber(frameIdSize, method);
        request.writeInt(type);
        for (int i = 0; i < type; i++) {
            request.writeInt(fields[i]);
            request.writeByte(values[i]);
        }
        ClassFileReader response = channel.transact(request);
        if (response.isEmptyMarker()) {
            throw new ErrorCodeException(response.getCount());
        }
        if (response.readInt() != type) {
            throw new ErrorCodeException(101);
        }
        return response.readRemaining();
    }

    /**
     * ObjectReference.ReferenceType (9,1). kind receives the type tag and lastModified the
     * reference type id.
     */
    public TaggedValue getObjectType(long object) throws IOException,
            ErrorCodeException, ReplyTimeoutException {
        PacketBuilder request = new PacketBuilder(nextPacketId(), 9, 1);
        request.writeNumber(objectIdSize, object);
        ClassFileReader response = channel.transact(request);
        if (response.isEmptyMarker()) {
            throw new ErrorCodeException(response.getCount());
        }
        final TaggedValue taggedValue = new TaggedValue();
        taggedValue.kind = response.readByte();
        taggedValue.lastModified = response.readLongOfSize(referenceTypeIdSize);
        return taggedValue;
    }

    /**
     * ObjectReference.IsCollected (9,9).
     */
    public boolean isCollected(long object) throws IOException,
            ErrorCodeException, ReplyTimeoutException {
        PacketBuilder request = new PacketBuilder(nextPacketId(), 9, 9);
        request.writeNumber(objectIdSize, object);
        ClassFileReader response = channel.transact(request);
        if (response.isEmptyMarker()) {
            throw new ErrorCodeException(response.getCount());
        }
        return response.readBoolean();
    }

    /**
     * ArrayReference.Length (13,1).
     */
    public int getArrayLength(long array) throws IOException,
            ErrorCodeException, ReplyTimeoutException {
        PacketBuilder request = new PacketBuilder(nextPacketId(), 13, 1);
        request.writeNumber(objectIdSize, array);
        ClassFileReader response = channel.transact(request);
        if (response.isEmptyMarker()) {
            throw new ErrorCodeException(response.getCount());
        }
        return response.readInt();
    }

    /**
     * ArrayReference.GetValues (13,2) for length elements starting at from. The reply bytes after
     * the status check are returned undecoded.
     */
    public byte[] getArrayValues(long array, int from, int length)
            throws IOException, ErrorCodeException, ReplyTimeoutException {
        PacketBuilder request = new PacketBuilder(nextPacketId(), 13, 2);
        request.writeNumber(objectIdSize, array);
        request.writeInt(from);
        request.writeInt(length);
        ClassFileReader response = channel.transact(request);
        if (response.isEmptyMarker()) {
            throw new ErrorCodeException(response.getCount());
        }
        return response.readRemaining();
    }

    /**
     * StringReference.Value (10,1), decoded with readModifiedUtf.
     */
    public String getStringValue(long string) throws IOException,
            ErrorCodeException, ReplyTimeoutException {
        PacketBuilder request = new PacketBuilder(nextPacketId(), 10, 1);
        request.writeNumber(objectIdSize, string);
        ClassFileReader response = channel.transact(request);
        if (response.isEmptyMarker()) {
            throw new ErrorCodeException(response.getCount());
        }
        return response.readModifiedUtf();
    }

    /**
     * ThreadReference.Frames (11,6). Each record is the frame id followed by its location: type
     * tag, class id, method id and an 8-byte code index.
     */
    public FrameRecord[] getThreadFrames(long thread, int start, int length) throws IOException, ErrorCodeException, ReplyTimeoutException {
        PacketBuilder request = new PacketBuilder(nextPacketId(), 11, 6);
        request.writeNumber(objectIdSize, thread);
        request.writeInt(start);
        request.writeInt(length);
        ClassFileReader response = channel.transact(request);
        if (response.isEmptyMarker()) {
            throw new ErrorCodeException(response.getCount());
        }
        FrameRecord[] returnValue = new FrameRecord[response.readInt()];
        for (int i = 0; i < returnValue.length; i++) {
            returnValue[i] = new FrameRecord();
            returnValue[i].frameId = response.readLongOfSize(frameIdSize);
            returnValue[i].typeTag = response.readByte();
            returnValue[i].classId = response.readLongOfSize(referenceTypeIdSize);
            returnValue[i].methodId = response.readLongOfSize(methodIdSize);
            returnValue[i].codeIndex = response.readLong();
        }
        return returnValue;
    }

    /**
     * Method.VariableTable (6,2). The first int goes to length and the second, the slot count,
     * sizes every array. Each slot is read as code index, name, signature, length and slot number.
     */
    public VariableTable getVariableTable(long type, long method) throws IOException, ErrorCodeException, ReplyTimeoutException {
        PacketBuilder request = new PacketBuilder(nextPacketId(), 6, 2);
        request.writeNumber(referenceTypeIdSize, type);
        request.writeNumber(methodIdSize, method);
        ClassFileReader response = channel.transact(request);
        if (response.isEmptyMarker()) {
            throw new ErrorCodeException(response.getCount());
        }
        VariableTable returnValue = new VariableTable();
        returnValue.length = response.readInt();
        returnValue.capacity = response.readInt();
        returnValue.startOffsets = new long[returnValue.capacity];
        returnValue.endOffsets = new long[returnValue.capacity];
        returnValue.names = new String[returnValue.capacity];
        returnValue.values = new String[returnValue.capacity];
        returnValue.indexes = new int[returnValue.capacity];
        for (int i = 0; i < returnValue.capacity; i++) {
            returnValue.startOffsets[i] = response.readLong();
            returnValue.names[i] = response.readUtf();
            returnValue.values[i] = response.readUtf();
            // Stores an end offset rather than the length. For example, start 4 and length 10 give
            // 14.
            returnValue.endOffsets[i] = returnValue.startOffsets[i] + response.readInt();
            returnValue.indexes[i] = response.readInt();
        }
        return returnValue;
    }

    /**
     * ReferenceType.SourceFile (2,7).
     */
    public String getSourceFile(long type) throws IOException, ErrorCodeException, ReplyTimeoutException {
        PacketBuilder request = new PacketBuilder(nextPacketId(), 2, 7);
        request.writeNumber(referenceTypeIdSize, type);
        ClassFileReader response = channel.transact(request);
        if (response.isEmptyMarker()) {
            throw new ErrorCodeException(response.getCount());
        }
        return response.readUtf();
    }

    /**
     * VirtualMachine.AllClasses (1,3). Per class it reads the type tag into kind, the id into
     * lastModified, the signature into label and the status into mode.
     */
    public TaggedValue[] getAllClasses() throws IOException, ReplyTimeoutException, ErrorCodeException {
        PacketBuilder request = new PacketBuilder(nextPacketId(), 1, 3);
        ClassFileReader response = channel.transact(request);
        if (response.isEmptyMarker()) {
            throw new ErrorCodeException(response.getCount());
        }
        TaggedValue[] returnValue = new TaggedValue[response.readInt()];
        for (int i = 0; i < returnValue.length; i++) {
            returnValue[i] = new TaggedValue();
            returnValue[i].kind = response.readByte();
            returnValue[i].lastModified =
                    response.readLongOfSize(referenceTypeIdSize);
            returnValue[i].label = response.readUtf();
            returnValue[i].mode = response.readInt();
        }
        return returnValue;
    }

    /**
     * ReferenceType.Fields (2,5). Each field's id is read at methodIdSize width into lastModified,
     * with name in key, signature in value and modifier bits in count.
     */
    public Metadata[] getFields(long type) throws IOException,
            ErrorCodeException, ReplyTimeoutException {
        PacketBuilder request = new PacketBuilder(nextPacketId(), 2, 5);
        request.writeNumber(referenceTypeIdSize, type);
        ClassFileReader response = channel.transact(request);
        if (response.isEmptyMarker()) {
            throw new ErrorCodeException(response.getCount());
        }
        Metadata[] metadata = new Metadata[response.readInt()];
        for (int i = 0; i < metadata.length; i++) {
            metadata[i] = new Metadata();
            metadata[i].lastModified = response.readLongOfSize(methodIdSize);
            metadata[i].key = response.readUtf();
            metadata[i].value = response.readUtf(); // signature
            metadata[i].count = response.readInt(); // modBits
        }
        return metadata;
    }

    /**
     * ReferenceType.Methods (2,4) for one type. Only in modern mode with kind 1 (the JDWP class
     * tag) does it also collect every superclass's methods.
     */
    public PluginInfo[] getMethods(byte kind, long type) throws IOException,
            ErrorCodeException, ReplyTimeoutException {

        if (!useModernProtocol || kind != 1) {
            PacketBuilder request = new PacketBuilder(nextPacketId(), 2, 4);
            request.writeNumber(referenceTypeIdSize, type);
            ClassFileReader response = channel.transact(request);
            if (response.isEmptyMarker()) {
                throw new ErrorCodeException(response.getCount());
            }
            PluginInfo[] methods = new PluginInfo[response.readInt()];
            for (int i = 0; i < methods.length; i++) {
                methods[i] = new PluginInfo();
                methods[i].size = response.readLongOfSize(methodIdSize);
                methods[i].name = response.readUtf();
                methods[i].hash = response.readUtf(); // signature
                methods[i].version = response.readInt(); // modBits
            }
            return methods;
        }

        // collect the methods of the class and of all its superclasses
        Vector buffer = new Vector();
        long superClass = type;
        // Each pass lists one class's methods, then asks ClassType.Superclass (3,1) for the next
        // class; a zero id ends the walk. Results run subclass first, and an overridden method
        // appears once per declaring class.
        while (superClass != 0) {
            PacketBuilder request = new PacketBuilder(nextPacketId(), 2, 4);
            request.writeNumber(referenceTypeIdSize, superClass);
            ClassFileReader response = channel.transact(request);
            if (response.isEmptyMarker()) {
                throw new ErrorCodeException(response.getCount());
            }
            int methodsCount = response.readInt();
            for (int i = 0; i < methodsCount; i++) {
                PluginInfo method = new PluginInfo();
                method.size = response.readLongOfSize(methodIdSize);
                method.name = response.readUtf();
                method.hash = response.readUtf();
                method.version = response.readInt();
                buffer.addElement(method);
            }
            request = new PacketBuilder(nextPacketId(), 3, 1);
            request.writeNumber(referenceTypeIdSize, superClass);
            response = channel.transact(request);
            if (response.isEmptyMarker()) {
                throw new ErrorCodeException(response.getCount());
            }
            superClass = response.readLongOfSize(referenceTypeIdSize);
        }
        PluginInfo[] methods = new PluginInfo[buffer.size()];
        buffer.copyInto(methods);
        return methods;
    }

    /**
     * Method.LineTable (6,1). timestamp and lastUsed receive the start and end code indexes, and
     * flags the line count. Each entry's code index goes to valuesData and its line number to
     * keysData.
     */
    public TableSnapshot getLineTable(long type, long method) throws IOException,
            ErrorCodeException, ReplyTimeoutException {
        PacketBuilder request = new PacketBuilder(nextPacketId(), 6, 1);
        request.writeNumber(referenceTypeIdSize, type);
        request.writeNumber(methodIdSize, method);
        ClassFileReader response = channel.transact(request);
        if (response.isEmptyMarker()) {
            throw new ErrorCodeException(response.getCount());
        }
        TableSnapshot tableSnapshot = new TableSnapshot();
        tableSnapshot.timestamp = response.readLong();
        tableSnapshot.lastUsed = response.readLong();
        tableSnapshot.flags = response.readInt();
        tableSnapshot.keysData = new int[tableSnapshot.flags];
        tableSnapshot.valuesData = new long[tableSnapshot.flags];
        for (int i = 0; i < tableSnapshot.flags; i++) {
            tableSnapshot.valuesData[i] = response.readLong();
            tableSnapshot.keysData[i] = response.readInt();
        }
        return tableSnapshot;
    }

    /**
     * Handles only composite event packets (command set 64, command 100) and ignores all others.
     * Each event is read in order, so the bytes each case consumes must match the event layout.
     */
    public void visit(ClassFileReader packet) {
        Vector ctId = new Vector();
        // Keeps resumeVm from acting while events are handled, including calls made from the
        // listener callbacks below.
        setDispatchEnabled(false);
        try {
            if (packet.getHighByte() == 64 && packet.getLowByte() == 100) {

                boolean mustResume = false;
                packet.readByte(); // policy, ignored
                int events = packet.readInt();
                for (int i = 0; i < events; i++) {
                    // Event kind byte.
                    switch (packet.readByte()) {
                        // VM start (kind 90) asks for a resume only when os.name is "Mac OS X".
                        case 90:
                            if ("Mac OS X".equals(System.getProperty("os.name"))) {
                                mustResume = true;
                            }
                            break;
                        // Method entry and exit events are read and discarded.
                        case 40:
                            packet.readInt(); // request id
                            packet.readLongOfSize(objectIdSize); // thread
                            packet.readByte(); // type tag
                            packet.readLongOfSize(referenceTypeIdSize); // type
                            packet.readLongOfSize(methodIdSize); // method
                            packet.readLong(); // location
                            break;
                        case 41:
                            packet.readInt(); // request id
                            packet.readLongOfSize(objectIdSize); // thread
                            packet.readByte(); // type tag
                            packet.readLongOfSize(referenceTypeIdSize); // type
                            packet.readLongOfSize(methodIdSize); // method
                            packet.readLong(); // location
                            break;
                        // SingleStep event. All fields are read before the ready check, so when
                        // the event is skipped, continue moves on to the next event with the
                        // reader still aligned.
                        case 1:
                            packet.readInt(); // request id
                            final long thread = packet.readLongOfSize(objectIdSize);
                            final byte typeTag = packet.readByte();
                            final long tType = packet.readLongOfSize(referenceTypeIdSize);
                            final long tMethod = packet.readLongOfSize(methodIdSize);
                            final long location = packet.readLong();
                            synchronized (lock) {
                                if (eventsReady) {
                                    continue;
                                }
                                eventsReady = true;
                                hasEventThread = true;
                                eventThreadId = thread;
                            }
                            // The listener is called outside lock, after the event thread is
                            // recorded for getObjectString.
                            eventHandler.onRecord(thread, typeTag, tType, tMethod, location);
                            break;
                        // Breakpoint event, handled like SingleStep.
                        case 2:
                            packet.readInt(); // request id
                            final long thread3 = packet.readLongOfSize(objectIdSize);
                            final byte typeTag3 = packet.readByte();
                            final long tType3 = packet.readLongOfSize(referenceTypeIdSize);
                            final long tMethod3 = packet.readLongOfSize(methodIdSize);
                            final long location3 = packet.readLong();
                            synchronized (lock) {
                                if (eventsReady) {
                                    continue;
                                }
                                eventsReady = true;
                                hasEventThread = true;
                                eventThreadId = thread3;
                            }
                            eventHandler.onRecord(thread3, typeTag3, tType3, tMethod3, location3);
                            break;
                        // ClassPrepare event. Its request suspended all threads, so the VM is
                        // always resumed afterwards. Classes are collected and reported together
                        // after the loop.
                        case 8:
                            packet.readInt(); // request id
                            packet.readLongOfSize(objectIdSize); // thread
                            final byte typeTag2 = packet.readByte();
                            final long tType2 = packet.readLongOfSize(referenceTypeIdSize);
                            final String signature = packet.readUtf();
                            packet.readInt(); // status
                            mustResume = true;
                            synchronized (lock) {
                                eventsReady = true;
                            }
                            ctId.addElement(new Object[]{signature, new Byte(typeTag2), new Long(tType2)});
                            break;
                        // VM death event from the request made in connect.
                        case 99:
                            packet.readInt(); // request id
                            eventHandler.flush();
                            break;
                        default:
                            break;
                    }
                }

                // Waits 100 ms, ignoring interruption, then passes signatures, tags and ids as
                // parallel arrays in event order.
                if (ctId.size() > 0) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                    }
                    String[] signatures = new String[ctId.size()];
                    long[] ids = new long[ctId.size()];
                    byte[] tags = new byte[ctId.size()];
                    for (int i = 0; i < ctId.size(); i++) {
                        signatures[i] = (String) ((Object[]) ctId.elementAt(i))[0];
                        tags[i] = ((Byte) ((Object[]) ctId.elementAt(i))[1]).byteValue();
                        ids[i] = ((Long) ((Object[]) ctId.elementAt(i))[2]).longValue();
                    }
                    eventHandler.onSymbols(signatures, tags, ids);
                }
                // Re-enabled before resumeVm, because resumeVm returns early while dispatch is
                // disabled.
                setDispatchEnabled(true);
                if (mustResume) {
                    resumeVm();
                }
            }
        } catch (ErrorCodeException ex) {
        } catch (ReplyTimeoutException ex) {
        } catch (IOException ioe) {
        }
        // Reached for non-composite packets too, and after the caught exceptions are silently
        // dropped, so dispatch is not left disabled in those cases.
        setDispatchEnabled(true);
    }

    /**
     * Post-increment under lock, so ids start at 0, rise by one per request and are unique across
     * threads until the int overflows.
     */
    private int nextPacketId() {
        synchronized (lock) {
            return nextPacketId++;
        }
    }
}
