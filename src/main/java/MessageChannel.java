/*
 * Exchanges length-prefixed messages over a pair of buffered streams. An incoming message begins
 * with a big-endian int giving its total length, those four bytes included. The body fills the
 * buffer from offset 4, so the first four bytes stay zero, and the buffer is handed to
 * ClassFileReader. Outgoing messages are written whole from a PacketBuilder and flushed, and one
 * lock serializes body reads with writes.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class MessageChannel {
  private DataInputStream input;
  private DataOutputStream output;
  private Object lock;

  public MessageChannel(InputStream input, OutputStream output) {
    this.input = new DataInputStream(new BufferedInputStream(input));
    this.output = new DataOutputStream(new BufferedOutputStream(output));
    this.lock = new Object();
  }

  public ClassFileReader readMessage() throws IOException {
    int size = input.readInt();
    if(size < 11) throw new IOException();
    byte[] buffer = new byte[Math.min(size, 4096)];
    int read;
    synchronized(lock) {
      int pos = 4;
      while(pos < size) {
        // The buffer grows by doubling, capped at size. For a size of 10000 it goes 4096, 8192,
        // 10000, taking 4092, 4096 and 1808 bytes.
        if(pos == buffer.length) buffer = Arrays.copyOf(buffer, (int) Math.min((long) size, buffer.length * 2L));
        read = readFully(buffer, pos, buffer.length - pos);
        if(read != buffer.length - pos) throw new IOException();
        pos = buffer.length;
      }
    }
    return new ClassFileReader(buffer);
  }

  public void writeMessage(PacketBuilder builder) throws IOException {
    synchronized(lock) {
      output.write(builder.toByteArray());
      output.flush();
    }
  }

  private int readFully(byte[] buffer, int offset, int length) throws IOException {
    int read;
    int pos = 0;
    do {
      read = input.read(buffer, offset + pos, length - pos);
      if(read == -1) return -1;
      pos += read;
    } while(pos != length);
    return pos;
  }
}
