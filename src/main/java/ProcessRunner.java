import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A program run as a process. Once started, OutputCopier and ErrorCopier copy its output and error
 * into the streams set here, which can be changed while it runs, and ExitWaiter waits for its end;
 * waitFor returns when all three are done. The command's elements are joined into one line and
 * split again at blanks outside double quotes, which drop out: an element may hold several
 * arguments ("-Xms8m -Xmx64m"), and a quoted path with blanks stays one.
 */
public class ProcessRunner {
    private final String[] command;
    private final String[] env;
    private final String dir;
    private final Object lock = new Object();
    private Process process;
    private volatile OutputStream outputTarget;
    private volatile OutputStream errorTarget;
    private boolean stopped;
    private int runningCount;
    private int exitValue;

    public ProcessRunner(String[] command, String[] env, String dir) {
        this.command = command;
        this.env = env;
        this.dir = dir;
    }

    /**
     * Starts the process, once, and returns its input.
     */
    public synchronized OutputStream start() throws IOException {
        if (process == null) {
            process = Runtime.getRuntime().exec(split(joinCommand(command)), env, dir == null ? null : new File(dir));
            runningCount = 3;
            new OutputCopier(this).start();
            new ErrorCopier(this).start();
            new ExitWaiter(this).start();
        }
        return process.getOutputStream();
    }

    public void setOutput(OutputStream out) {
        outputTarget = out;
    }

    public void setError(OutputStream err) {
        errorTarget = err;
    }

    /**
     * Waits until the process has ended and its output is copied; returns its exit value.
     */
    public synchronized int waitFor() {
        while (runningCount > 0) {
            try {
                wait();
            } catch (InterruptedException e) {
                return exitValue;
            }
        }
        return exitValue;
    }

    public int exitValue() {
        return exitValue;
    }

    /**
     * Ends the process; the output it still writes is dropped.
     */
    public void kill() {
        synchronized (lock) {
            stopped = true;
        }
        synchronized (this) {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * The command as one line, its elements joined by blanks.
     */
    public static String joinCommand(String[] command) {
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < command.length; i++) {
            if (i > 0) {
                line.append(' ');
            }
            line.append(command[i]);
        }
        return line.toString();
    }

    /**
     * The arguments of a command line: blanks outside double quotes separate them, and the quotes
     * drop out; "" is an empty argument.
     */
    static String[] split(String line) {
        Vector args = new Vector();
        StringBuffer arg = new StringBuffer();
        boolean quoted = false;
        boolean inArg = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                quoted = !quoted;
                inArg = true;
            } else if (!quoted && Character.isWhitespace(c)) {
                if (inArg) {
                    args.addElement(arg.toString());
                    arg.setLength(0);
                    inArg = false;
                }
            } else {
                arg.append(c);
                inArg = true;
            }
        }
        if (inArg) {
            args.addElement(arg.toString());
        }
        String[] result = new String[args.size()];
        args.copyInto(result);
        return result;
    }

    // Read by the three threads.
    public static Object getLock(ProcessRunner runner) {
        return runner.lock;
    }

    public static boolean isStopped(ProcessRunner runner) {
        return runner.stopped;
    }

    public static Process getProcess(ProcessRunner runner) {
        return runner.process;
    }

    public static InputStream getOutputSource(ProcessRunner runner) {
        return runner.process.getInputStream();
    }

    public static InputStream getErrorSource(ProcessRunner runner) {
        return runner.process.getErrorStream();
    }

    public static OutputStream getOutputTarget(ProcessRunner runner) {
        return runner.outputTarget;
    }

    public static OutputStream getErrorTarget(ProcessRunner runner) {
        return runner.errorTarget;
    }

    public static OutputStream getStdin(ProcessRunner runner) {
        return runner.process.getOutputStream();
    }

    public static int getRunningCount(ProcessRunner runner) {
        return runner.runningCount;
    }

    public static void setRunningCount(ProcessRunner runner, int count) {
        runner.runningCount = count;
    }

    public static void setExitValue(ProcessRunner runner, int value) {
        runner.exitValue = value;
    }
}
