/*
 * Builds a command line that runs Ant's main class in a separate JVM and hands it to a
 * RunnerThread. setConfig must be called before execute, because execute and the command builder
 * read the settings directly. The streams and listeners stored here are read by the thread through
 * the static accessors while it runs. execute first cancels any earlier run, so only the newest
 * thread is tracked.
 */
import java.io.File;
import java.io.OutputStream;
import java.util.List;
import java.util.Vector;

public class AntLauncher {
    private BuildConfig project;
    private AntConfig settings;

    private RunnerThread thread;

    private OutputStream output;
    private OutputStream error;

    private AntRunListener[] listeners;

    /**
     * These static accessors give RunnerThread the launcher's current streams and listeners; a
     * stream is null when none was set.
     */
    public static OutputStream outputOf(AntLauncher launcher) {
        return launcher.output;
    }

    public static OutputStream errorOf(AntLauncher launcher) {
        return launcher.error;
    }

    public static AntRunListener[] listenersOf(AntLauncher launcher) {
        return launcher.listeners;
    }

    public AntLauncher(BuildConfig project) {
        this.project = project;

        thread  = null;
        output  = null;
        error   = null;

        listeners  = new AntRunListener[0];
    }

    public void execute() {
        stop();

        thread = new RunnerThread(this, isVerbose());

		// An empty working directory is treated like an unset one and passed on as null.
		String workingDir = settings.workingDir;

		if (workingDir != null && workingDir.equals("")) {
			workingDir = null;
		}

        thread.launch(buildCommand(), workingDir);
    }

    public void setOutput(OutputStream out) {
        output = out;
    }

    public void setError(OutputStream err) {
        error = err;
    }

    /**
     * Each call grows the array by one and copies the old entries, so listeners keep insertion
     * order and duplicates stay; a running thread sees the new array the next time it loops over
     * listeners.
     */
    public void addListener(AntRunListener listener) {
        AntRunListener[] temp = new AntRunListener[listeners.length + 1];

        System.arraycopy(listeners, 0, temp, 0, listeners.length);
        temp[temp.length - 1] = listener;

        listeners = temp;
    }

    public void stop() {
        if (thread != null) {
            thread.cancel();
            thread = null;
        }
    }

    public void setConfig(AntConfig config) {
        settings = config;
    }

    private boolean isVerbose() {
        return settings.echo;
    }

    private String[] buildCommand() {
		String classpath = "";

        // Mode 0 takes the configured class path as it is; any other mode instead tries to find
        // tools.jar near the configured Java executable.
        if (settings.mode == 0) {
    		for (int i = 0; i < settings.classPath.length; i++) {
	    		classpath += settings.classPath[i] + File.pathSeparator;
    		}
        } else {
            String toolsjar = null;

            NamedNode Node = project.getFileTree().findNode(settings.javaHome);
            NamedNode libNode;
            NamedNode toolsNode;

            // Walks from the javaHome file up two folders and then into lib: a javaHome of
            // jdk/bin/java finds jdk/lib/tools.jar. If any step is missing, no entry is added.
            if (Node != null && Node.isFile()
                && Node.getParent() != null
                && Node.getParent().getParent() != null
                && (libNode = Node.getParent().getParent().getEntry("lib")) != null
                && libNode.isFolder()
                && (toolsNode = ((FileContainer) libNode).getEntry("tools.jar")) != null) {

                toolsjar = toolsNode.getQualifiedName();
            }

            if (toolsjar != null) {
                classpath += toolsjar + File.pathSeparator;
            }
        }

        List cp = project.getClassPathEntries();

        for (int i = 0; i < cp.size(); i++) {
            classpath += (String)cp.get(i) + File.pathSeparator;
        }

        if (settings.extraClassPath != null) {

            for (int i = 0; i < settings.extraClassPath.length; i++) {
                classpath += settings.extraClassPath[i] + File.pathSeparator;
            }
        }

        // Every entry was appended with a trailing separator, so one is cut here: with a Unix
        // separator, a.jar and b.jar give a.jar:b.jar. The whole path is then quoted, so an empty
        // path becomes a pair of quotes.
        if (classpath.endsWith(File.pathSeparator)) {
            classpath = classpath.substring(0, classpath.length() - 1);
        }

		classpath = "\"" + classpath + "\"";

		Vector command = new Vector();

		command.addElement(settings.javaHome);
		command.addElement(settings.jvmOptions);

		NamedNode node = project.getAntHomeNode();

		String Node = "";

		if (node != null) {
			Node = node.getQualifiedName();
		}

		command.addElement("-Dant.home=\"" + Node + "\"");
		command.addElement("-Dbuild.compiler.emacs=true");
		command.addElement("-classpath");
		command.addElement(classpath);
		command.addElement("org.apache.tools.ant.Main");
		command.addElement("-emacs");

		command.addElement(settings.option);

		if (settings.buildFile != null && !settings.buildFile.equals("")) {
			command.addElement("-buildfile");
			command.addElement("\"" + settings.buildFile + "\"");
		}

        command.addElement(settings.targetName);

        String[] commandLine = new String[command.size()];
        command.copyInto(commandLine);

        return commandLine;
    }
}
