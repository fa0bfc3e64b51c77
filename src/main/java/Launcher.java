/*
 * Starts the application, or hands files to a copy already running on this machine. Named files go
 * over a socket to localhost port 20503. The running copy must first send a UTF string; on the
 * expected handshake the launcher replies with all paths joined by the path separator and exits.
 * Only when no files are named, or a single attempt without -load fails, does it start its own
 * listener on that port, set up the native interface and open the splash. The splash's task builds
 * the BuildConfig from the parsed options.
 */
import com.vallaren.nativeinterface.win32.Win32Interface;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JOptionPane;

public class Launcher {
    public static void main(String[] args) {
        String osName = System.getProperty("os.name");
        String javaVersion = System.getProperty("java.version");
        // Compared in upper case under Locale.US, so any spelling of Linux in os.name matches
        // whatever the default locale is.
        if (osName.toUpperCase(Locale.US).indexOf("LINUX") != -1) {
            System.setProperty("java.util.prefs.PreferencesFactory", "com.vallaren.nativeinterface.linux.OPreferencesFactory");
        }

        // Runtimes from 1.4.1 on pass (1.4.1 to 1.9, then 9, 10 and later); an older one shows an
        // error and exits with status 0.
        if (!javaVersion.matches("^(1\\.4\\.[1-9]|1\\.[5-9]|[2-9]|[1-9][0-9]).*$")) {
            showJavaVersionError();
            System.exit(0);
        }
        
      
        OptionSet settings = parseArgs(args);
        if (settings.items.size() != 0) {
            int attempts;
            // With -load there are 100 attempts spaced 100 ms apart; without it there is a single
            // attempt.
            if (settings.enabled) {
                attempts = 100;
            } else {
                attempts = 1;
            }
            int attempt = 0;
            while (attempt < attempts) {
                Socket socket = null;
                try {
                    System.currentTimeMillis();
                    // getByName(null) gives the loopback address, so only a copy on this machine
                    // is reached.
                    socket = new Socket(InetAddress.getByName(null), 20503);
                    // A read that waits over 10 seconds raises an IOException and counts as a
                    // failed attempt.
                    socket.setSoTimeout(10000);
                    DataInputStream input = new DataInputStream(socket.getInputStream());
                    String signature = input.readUTF();
                    // For files a and b the reply is "a;b" on Windows and "a:b" elsewhere; any
                    // other greeting gets no reply.
                    if (signature.equals("CodeGuide-Handshake")) {
                        StringBuffer buffer = new StringBuffer();
                        int i = 0;
                        while (i < settings.items.size() - 1) {
                            buffer.append((String) settings.items.get(i));
                            buffer.append(File.pathSeparator);
                            i++;
                        }

                        buffer.append((String) settings.items.get(settings.items.size() - 1));
                        String s = buffer.toString();
                        DataOutputStream output = new DataOutputStream(socket.getOutputStream());
                        output.writeUTF(s);
                        output.close();
                    }

                    input.close();
                    socket.close();
                    // Reached after any greeting that reads without error, matching or not, so the
                    // launcher exits here either way.
                    System.exit(0);
                } catch (IOException e) {
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
                // No sleep follows the last attempt.
                if (attempt + 1 < attempts) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ignored) {
                    }
                }
                attempt++;
            }
        }
        
        // With -load, failing every attempt still ends the program; without -load, a failed
        // attempt falls through to a fresh start.
        if (settings.enabled && settings.items.size() != 0) {
            System.exit(0);
        }
        
        // Listens on the same port so that later launches can pass their files to this copy.
        HandshakeListener.startServer(20503);
        Win32Interface.getInterface();
        URL splashUrl = null;

        try {
            // The splash image is found relative to the class named CodeGuide; if that class can't
            // be loaded, the URL stays null.
            splashUrl = Class.forName("CodeGuide").getResource("images/splash.jpg");
        } catch (ClassNotFoundException e) {
        }

        // Without a splash resource, main returns here and this code creates no BuildConfig.
        if (splashUrl != null) {
            Image splashImage = Toolkit.getDefaultToolkit().getImage(splashUrl);
            new SplashRunner().showSplash(splashImage, new Runnable() {
                private OptionSet options;

                {
                    this.options = settings;
                }

                public void run() {
                    new BuildConfig(this.options);
                }
            }, 1000);
        }
    }

    /**
     * Options ignore case. A lone "-" or any unknown option prints usage and exits, and every
     * other argument is kept, in order and made absolute (without "." and ".."), as a file to load.
     */
    private static OptionSet parseArgs(String[] args) {
        int i = 0;
        OptionSet settings = new OptionSet();
        Vector items = new Vector();

        while (i < args.length) {
            if (args[i].startsWith("-")) {
                // A bare "-" exits with the usage text before any option name is compared.
                if (args[i].length() == 1) {
                    printUsageAndExit();
                }

                if (args[i].toUpperCase(Locale.US).equals("-LOAD")) {
                    settings.enabled = true;
                } else if (args[i].toUpperCase(Locale.US).equals("-SCREENSHOT")) {
                    settings.changed = true;
                } else {
                    printUsageAndExit();
                }
            } else {
                // Paths are resolved against the working directory, so "../x" given from /work/app
                // becomes /work/x.
                items.addElement(new File(args[i]).getAbsoluteFile().toPath().normalize().toString());
            }
            i++;
        }

        settings.items = items;
        return settings;
    }

    private static void showJavaVersionError() {
        // Message type 0 is JOptionPane.ERROR_MESSAGE, and the null parent centers the dialog on
        // the screen.
        JOptionPane
                .showMessageDialog(null,
                        "CodeGuide requires a JDK/JRE 1.4.1 VM or later. Please install and restart CodeGuide!",
                        "Error", 0);
    }

    private static void printUsageAndExit() {
        System.out.println("Usage: CodeGuide [files_to_load...]");
        // Exits with status 0 even for bad arguments.
        System.exit(0);
    }
}
