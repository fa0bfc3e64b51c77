/*
 * Runs one external compile on its own thread and reports its progress to the launcher's
 * listeners. launch stores the base command and starts the thread. run then gets source files from
 * the subclass and passes them through a temporary @argfile, or inline if that fails. It starts a
 * ProcessRunner and waits for it. cancel may be called from another thread; the lock on this
 * guards the compiler reference and the cancelled flag, so listeners are reset once, whichever of
 * cancel or the end of run comes first.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

public abstract class CompileThread extends Thread {
    private ProcessRunner compiler;
    private String[] baseArguments;
    private boolean printCommand;
    /**
     * Set only once, by whichever of cancel or run's finally block gets there first; that caller
     * alone does the listener reset.
     */
    private boolean cancelled;
    private File argFile;
    private final CompilerLauncher owner;

    abstract public String[] collectSourceFiles() throws IOException;

    public CompileThread(CompilerLauncher compilerLauncher, boolean printCommand) {
        super();
        owner = compilerLauncher;
        this.printCommand = printCommand;
    }

    /**
     * The kill runs under the lock so it sees a runner created by run. The listener reset and
     * ProcessState.stopThread run outside the lock, and only if the flag was not already set by an
     * earlier cancel or by run's finally block.
     */
    public void cancel() {
        boolean shouldReset = false;
        synchronized (this) {
            if (compiler != null) {
                compiler.kill();
            }
            if (!cancelled) {
                shouldReset = true;
                cancelled = true;
            }
        }
        if (shouldReset) {
            for (int i = 0; i < CompilerLauncher.getListeners(owner).length; i++) {
                CompilerLauncher.getListeners(owner)[i].reset();
            }
            ProcessState.stopThread(this);
        }
    }

    /**
     * Must be called once, because Thread.start throws IllegalThreadStateException on a second
     * call. Priority 5 equals Thread.NORM_PRIORITY.
     */
    public void launch(String[] arguments) {
        baseArguments = arguments;
        setPriority(5);
        start();
    }

    public void run() {
        for (int i = 0; i < CompilerLauncher.getListeners(owner).length; i++) {
            CompilerLauncher.getListeners(owner)[i].start();
        }
        try {
            // An empty base command, which CompilerLauncher builds when no executable is set,
            // stops the listeners and skips the compile. The finally block still resets them
            // afterwards.
            if (baseArguments.length == 0) {
                int y;
                for (y = 0; y < CompilerLauncher.getListeners(owner).length; y++) {
                    CompilerLauncher.getListeners(owner)[y].stop();
                }
                return;
            }
            String[] sourceFiles;
            try {
                sourceFiles = collectSourceFiles();
                if (sourceFiles.length == 0) {
                    // With no sources, run returns without any stop calls; the finally block still
                    // resets the listeners.
                    return;
                }
                for (int y = 0; y < sourceFiles.length; y++) {
                    // Quotes are added here, before the argfile choice, so both the argfile lines
                    // and the inline fallback carry them.
                    sourceFiles[y] = "\"" + sourceFiles[y] + "\"";
                }
            } catch (IOException ex) {
                int y;
                for (y = 0; y < CompilerLauncher.getListeners(owner).length; y++) {
                    CompilerLauncher.getListeners(owner)[y].stop();
                }
                return;
            }
            // Write the source list to an @argfile; fall back to inline arguments if that fails.
            argFile = null;
            try {
                argFile = File.createTempFile("javac-filelist", null);
                argFile.deleteOnExit();
                PrintWriter writer = new PrintWriter(new FileWriter(argFile));
                for (int y = 0; y < sourceFiles.length; y++) {
                    String arg = sourceFiles[y];
                    if (arg.startsWith("\"") && arg.endsWith("\"")) {
                        // The regex matches one backslash and the replacement writes two, so a
                        // path with three backslash separators is written with six.
                        arg = arg.replaceAll("\\\\", "\\\\\\\\");
                    }
                    if (arg.length() > 0) {
                        writer.println(arg);
                    }
                }
                writer.close();
            } catch (IOException ex) {
                // Any write failure drops the argfile, and the quoted sources are passed inline on
                // the command line instead.
                argFile = null;
            }
            String[] finalArgs;
            if (argFile != null) {
                finalArgs = new String[baseArguments.length + 1];
                System.arraycopy(baseArguments, 0, finalArgs, 0, baseArguments.length);
                finalArgs[baseArguments.length] = "@" + argFile.getAbsolutePath();
            } else {
                finalArgs = new String[baseArguments.length + sourceFiles.length];
                System.arraycopy(baseArguments, 0, finalArgs, 0, baseArguments.length);
                System.arraycopy(sourceFiles, 0, finalArgs, baseArguments.length, sourceFiles.length);
            }
            if (printCommand && CompilerLauncher.getStdout(owner) != null) {
                new PrintStream(CompilerLauncher.getStdout(owner)).println(ProcessRunner.joinCommand(finalArgs));
            }
            try {
                // Assigned under the lock so a concurrent cancel sees either null or this runner,
                // never a half-published reference.
                synchronized (this) {
                    compiler = new ProcessRunner(finalArgs, null, null);
                }
                if (CompilerLauncher.getStdout(owner) != null) {
                    compiler.setOutput(CompilerLauncher.getStdout(owner));
                }
                if (CompilerLauncher.getStderr(owner) != null) {
                    compiler.setError(CompilerLauncher.getStderr(owner));
                }
                compiler.start();
                compiler.waitFor();
            } catch (IOException ex) {
                int y;
                for (y = 0; y < CompilerLauncher.getListeners(owner).length; y++) {
                    CompilerLauncher.getListeners(owner)[y].stop();
                }
                return;
            }
        } finally {
            // z records that this thread, not cancel, set the flag and so owns the listener reset.
            // The argfile is deleted here in every outcome, in addition to the deleteOnExit
            // request.
            boolean z = false;
            synchronized (this) {
                if (!cancelled) {
                    cancelled = true;
                    z = true;
                }
            }
            if (argFile != null) {
                argFile.delete();
            }
            if (z) {
                for (int y = 0; y < CompilerLauncher.getListeners(owner).length; y++) {
                    CompilerLauncher.getListeners(owner)[y].reset();
                }
            }
        }
    }
}
