/*
 * Runs one configured external tool on a background thread. The constructor expands the working
 * directory, parameter and executable templates against an object holding the node, output name,
 * container, directory and settings. It then builds a two-element command line. Callers set the
 * listener (write), echo stream (exportTo) and error stream (importFrom) before start(), and
 * ToolThread reads them through the static accessors. The listener gets onStart, the runner's
 * stream through writeOutput, onStop on an IOException, and a single onFinish: from the end of run
 * with the exit value, or from a cancel through flush with 0.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class ToolProcess implements ControlledProcess {
    private BuildConfig settings;
    private OutputStream echoStream;
    private OutputStream inputStream;
    private String[] commandLine;
    private ToolThread thread;
    private String workingDir;
    private ProcessListener listener;

    public ToolProcess(final BuildConfig config, FileSpec tool,
                       final NamedNode node, final String name,
                       final FileContainer container, final String dir)
                       throws ConfigurationException {
        this.settings = config;
        this.workingDir = tool.workingDir;

        // An empty working directory counts as none, so it is not expanded and the runner receives
        // null.
        if ((this.workingDir != null) && this.workingDir.equals("")) {
            this.workingDir = null;
        }

        // values available to the command line templates
        Object p = new Object() {
                public NamedNode file = node;
                public String outputName = name;
                public FileContainer context = container;
                public String workingDir = dir;
                public BuildConfig settings = config;
            };

        String params;
        String command;

        try {
            if (this.workingDir != null) {
                this.workingDir = TemplateExpander.expand(this.workingDir, p);
            }

            params = TemplateExpander.expand(tool.parameters, p);
            command = TemplateExpander.expand(tool.executable, p);
        } catch (TemplateExpander.ExpansionException e) {
            // Any template failure becomes a ConfigurationException; the cause is not passed on.
            throw new ConfigurationException();
        }

        // The expanded arguments stay a single element after the command. A command path with a
        // blank is quoted, so the runner keeps it one word.
        commandLine = new String[] { command.indexOf(' ') != -1 && command.indexOf('"') == -1 ? '"' + command + '"' : command, params };
    }

    public void start() {
        // The setting must hold a Boolean, or the cast fails. It decides whether the command line
        // is echoed before the tool runs.
        final boolean booleanValue = ((Boolean) settings.getConfiguration().getValue("SHOW_TOOL_COMMANDLINE"));
        // Each start makes a new thread and keeps it so that flush can cancel it.
        thread = new ToolThread(booleanValue);

        thread.start();
    }

    private class ToolThread extends Thread {
        /**
         * Guards runner and stopped, which both run and cancel change.
         */
        private Object lock = new Object();
        private boolean showCommandLine;
        private ProcessRunner runner;
        private boolean stopped;

        ToolThread(boolean showCommandLine) {
            this.showCommandLine = showCommandLine;
        }

        /**
         * Kills the process if one is running and drops the runner. Only the first of cancel or
         * the end of run sets stopped, and only that one reports onFinish.
         */
        public void cancel() {
            boolean fireListener = false;

            synchronized (lock) {
                if (runner != null) {
                    runner.kill();
                    runner = null;
                }

                if (!stopped) {
                    stopped = true;
                    fireListener = true;
                }
            }

            // Listener calls and ProcessState.stopThread happen outside the lock.
            if (fireListener) {
                if (ToolProcess.getListener(ToolProcess.this) != null) {
                    ToolProcess.getListener(ToolProcess.this).onFinish(0);
                }

                ProcessState.stopThread(this);
            }
        }

        public void run() {
            if (getListener(ToolProcess.this) != null) {
                getListener(ToolProcess.this).onStart();
            }

            try {
                if (showCommandLine &&
                        (getEchoStream(ToolProcess.this) != null)) {
                    // Echoes the joined command line to the echo stream before the tool starts.
                    new PrintStream(getEchoStream(ToolProcess.this)).println(ProcessRunner.joinCommand(getCommandLine(
                                ToolProcess.this)));
                }

                OutputStream is = null;
                ProcessRunner started = null;

                // The runner is built and started under the lock, so cancel sees either no runner
                // or one that has started.
                synchronized (lock) {
                    runner = new ProcessRunner(getCommandLine(ToolProcess.this),
                                               null,
                                               getWorkingDir(ToolProcess.this));

                    if (getEchoStream(ToolProcess.this) != null) {
                        runner.setOutput(getEchoStream(ToolProcess.this));
                    }

                    if (getInputStream(ToolProcess.this) != null) {
                        runner.setError(getInputStream(ToolProcess.this));
                    }

                    is = runner.start();
                    // A local reference is kept because cancel may set the runner field to null
                    // while the process runs.
                    started = runner;
                }

                if (getListener(ToolProcess.this) != null) {
                    // Hands the stream returned by start() to the listener.
                    getListener(ToolProcess.this).writeOutput(is);
                }

                // Blocks until the process exits.
                started.waitFor();
            } catch (IOException e) {
                if (getListener(ToolProcess.this) != null) {
                    getListener(ToolProcess.this).onStop();
                }
            } finally {
                boolean fireListener = false;

                synchronized (lock) {
                    // If cancel already ran, stopped is true here and no second onFinish is sent.
                    if (!stopped) {
                        stopped = true;
                        fireListener = true;
                    }
                }

                if (fireListener && (getListener(ToolProcess.this) != null)) {
                    getListener(ToolProcess.this).onFinish(runner.exitValue());
                }
            }
        }
    }

    public static OutputStream getEchoStream(ToolProcess lsc) {
        return lsc.echoStream;
    }

    public static OutputStream getInputStream(ToolProcess lsc) {
        return lsc.inputStream;
    }

    public static String[] getCommandLine(ToolProcess lsc) {
        return lsc.commandLine;
    }

    public static String getWorkingDir(ToolProcess lsc) {
        return lsc.workingDir;
    }

    public static ProcessListener getListener(ToolProcess lsc) {
        return lsc.listener;
    }

    /**
     * Cancels the current run and forgets the thread. Without a started run this does nothing.
     */
    public void flush() {
        if (thread != null) {
            thread.cancel();
            thread = null;
        }
    }

    /**
     * The thread reads the listener at each event, so set it before start() for onStart to reach
     * it.
     */
    public void write(ProcessListener rd) {
        this.listener = rd;
    }

    /**
     * The stream the runner's output is sent to; the command line is also echoed here when that
     * setting is on.
     */
    public void exportTo(OutputStream os) {
        this.echoStream = os;
    }

    /**
     * The stream given here is handed to the runner as its error output.
     */
    public void importFrom(OutputStream is) {
        this.inputStream = is;
    }
}
