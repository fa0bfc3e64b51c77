import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.SwingUtilities;

/**
 * A thread that listens for file and directory names to try to open in the current window.
 *
 */
public class HandshakeListener extends Thread
{
  /**
   * Returns the current destination window.
   */
  public static BuildConfig getTargetWindow()
  {
    return targetWindow;
  }

  /**
   * Returns the pending filename to open, or <code>null</code>.
   */
  public static String getPendingFile()
  {
    return pendingFile;
  }

  /**
   * Sets the pending filename to open, or <code>null</code>.
   */
  public static void setPendingFile(String file)
  {
    pendingFile = file;
  }

  /**
   * Creates a new <code>HandshakeListener</code> instance.
   */
  public HandshakeListener(ServerSocket ss)
  {
    super("File loader thread");
    serverSocket = ss;
    // As a daemon thread it does not keep the JVM running.
    setDaemon(true);
  }

  /**
   * Starts a thread that loads files broadcast to this port.
   */
  public static void startServer(int port)
  {
    try {
      // If the port cannot be bound, no listener runs and nothing is reported.
      ServerSocket server = new ServerSocket(port);

      new HandshakeListener(server).start();
    } catch (IOException e) {
      // the port could not be opened
    }
  }

  /**
   * Sets the destination window.
   */
  public static void setTargetWindow(BuildConfig target)
  {
    synchronized(handlerLock) {
      targetWindow = target;

      // if there's a pending file name, open it now
      if (pendingFile != null) {
        // The pending name is read when the Runnable runs on the event thread, not when it is
        // scheduled.
        SwingUtilities.invokeLater(new Runnable() {
          public void run()
          {
            getTargetWindow().openFile(getPendingFile());
            setPendingFile(null);
          }
        });
      }
    }
  }

  /**
   * Runs this thread, which accepts local connections and opens the file names they send.
   */
  public void run()
  {
    Socket client = null;

    while (true) {
      try {
        client = serverSocket.accept();

        // reject connections that are not from the local host
        if (!client.getInetAddress().equals(InetAddress.getByName(null)))
        {
          client.close();
          continue;
        }

        long startTime = System.currentTimeMillis();

        // don't put up with any long delays
        client.setSoTimeout(10000);

        DataOutputStream out = new DataOutputStream(client.getOutputStream());

        // The greeting is written before the name is read, so the peer reads first.
        out.writeUTF("CodeGuide-Handshake");

        DataInputStream in = new DataInputStream(client.getInputStream());
        final String handshake = in.readUTF();

        in.close();
        out.close();

        // This uses the same lock as setTargetWindow, so a name is either sent to a set window or
        // queued for it.
        synchronized (handlerLock) {
          if (targetWindow != null) {
            SwingUtilities.invokeLater(new Runnable() {
              public void run()
              {
                getTargetWindow().openFile(handshake);
              }
            });
          } else if (pendingFile == null) {
            pendingFile = handshake;
          } else {
            // Names that arrive before a window exists are joined with File.pathSeparator, so "a"
            // and "b" become "a:b" on Unix.
            pendingFile = pendingFile + File.pathSeparator + handshake;
          }
        }
        client.close();
        client = null;
      } catch (InterruptedIOException e) {
      } catch (IOException e) {
      } finally {
        if (client != null) {
          try {
            client.close();
          } catch (IOException e) {
          }
          client = null;
        }
      }
    }
  }

  private static ServerSocket serverSocket;
  private static BuildConfig targetWindow;
  private static Object handlerLock = new Object();
  private static String pendingFile;
}
