/*
 * Holds compile settings and output streams, turns CompileOptions into a compiler command line,
 * and runs it on a BatchCompileThread after cancelling any earlier run. The static getters give
 * compile threads access to the lister, streams and listeners. setOptions must be called before
 * compile, because options is read without a null check.
 */
import java.io.File;
import java.io.OutputStream;
import java.util.Vector;

public class CompilerLauncher {
    private ClassFileLister environment;
    private CompileOptions options;
    private CompileThread compileThread;
    private OutputStream stdout;
    private OutputStream stderr;
    private Lifecycle[] listeners;
    private BuildConfig context;

    public static ClassFileLister getEnvironment(CompilerLauncher compilerLauncher) {
        return compilerLauncher.environment;
    }

    public static OutputStream getStdout(CompilerLauncher compilerLauncher) {
        return compilerLauncher.stdout;
    }

    public static OutputStream getStderr(CompilerLauncher compilerLauncher) {
        return compilerLauncher.stderr;
    }

    public static Lifecycle[] getListeners(CompilerLauncher compilerLauncher) {
        return compilerLauncher.listeners;
    }

    public CompilerLauncher(BuildConfig buildConfig) {
        context = buildConfig;
        environment = new ClassFileLister(buildConfig.getFileTree());
        compileThread = null;
        stdout = null;
        stderr = null;
        listeners = new Lifecycle[0];
    }

    public void compile(boolean verbose, boolean showWarnings) {
        // Only one run is kept: the previous thread is cancelled and dropped before the new one is
        // built.
        cancel();
        compileThread = new BatchCompileThread(this, options.sourceGroups, options.outputDirectory,
                verbose, showWarnings, isDebug(), options.classpathEntries, options.extraArgs);
        compileThread.launch(buildArguments());
    }

    public void setStdout(OutputStream outputStream) {
        stdout = outputStream;
    }

    public void setStderr(OutputStream outputStream) {
        stderr = outputStream;
    }

    public void addListener(Lifecycle lifecycle) {
        // Copies the listeners into an array one longer and swaps it in. Registration order is
        // kept, and a loop already holding the old array is unaffected.
        Lifecycle[] nl = new Lifecycle[listeners.length + 1];
        System.arraycopy(listeners, 0, nl, 0, listeners.length);
        nl[nl.length - 1] = lifecycle;
        listeners = nl;
    }

    public void cancel() {
        if (compileThread != null) {
            compileThread.cancel();
            // The launcher forgets the thread after cancelling it, so a second cancel does
            // nothing.
            compileThread = null;
        }
    }

    public void setOptions(CompileOptions compileOptions) {
        options = compileOptions;
    }

    private boolean isDebug() {
        return options.debugMode;
    }

    private String[] buildArguments() {
        Vector vector = new Vector();
        String separator = File.pathSeparator;
        // With no executable the command is empty, which makes the compile thread stop at once.
        if ("".equals(options.executable)) {
            return new String[0];
        }
        vector.addElement(options.executable);
        if (!"".equals(options.extraOption)) {
            vector.addElement(options.extraOption);
        }
        if (options.vmType == 2) {
            vector.addElement("+E");
        }
        if (!options.showWarnings) {
            vector.addElement("-nowarn");
        }
        if (options.deprecation) {
            vector.addElement("-deprecation");
        }
        if (options.debugInfo) {
            vector.addElement("-g");
        }
        if (options.vmType == 1 && options.useSource14) {
            vector.addElement("-source");
            vector.addElement("1.4");
        }
        try {
            // Heap sizes are clamped to 1 through 1024 MB: "0" gives 1, "2048" gives 1024, and
            // non-numeric text adds no option. With vmType 1 and "64", the option is -J-Xms64m.
            int heapSize = Integer.parseInt(options.initialHeap);
            if (heapSize < 1) {
                heapSize = 1;
            }
            if (heapSize > 1024) {
                heapSize = 1024;
            }
            if (options.vmType == 0) {
                vector.addElement("-J-ms" + heapSize + "m");
            } else
            if (options.vmType == 1) {
                vector.addElement("-J-Xms" + heapSize + "m");
            }
        } catch (NumberFormatException _ex) { }
        try {
            // Uses the same clamping and parse-failure rule as the initial heap, with -J-mx for
            // vmType 0 and -J-Xmx for vmType 1; any other vmType adds no heap option.
            int heapSize = Integer.parseInt(options.maxHeap);
            if (heapSize < 1) {
                heapSize = 1;
            }
            if (heapSize > 1024) {
                heapSize = 1024;
            }
            if (options.vmType == 0) {
                vector.addElement("-J-mx" + heapSize + "m");
            } else
            if (options.vmType == 1) {
                vector.addElement("-J-Xmx" + heapSize + "m");
            }
        } catch (NumberFormatException _ex) { }
        String classpath = "";
        // options.classpath is used only for vmType 0 and 2, while extraPath and bootPath are
        // added for every type, each entry followed by the separator.
        if (options.vmType == 2 || options.vmType == 0) {
            for (int i = 0; i < options.classpath.length; i++) {
                classpath += options.classpath[i] + separator;
            }
        }
        String[] extraPath = options.extraPath;
        for (int i = 0; i < extraPath.length; i++) {
            classpath += extraPath[i] + separator;
        }
        String[] bootPath = options.bootPath;
        for (int i = 0; i < bootPath.length; i++) {
            classpath += bootPath[i] + separator;
        }
        if (classpath.endsWith(separator)) {
            // Drops one trailing character, which works because File.pathSeparator is a single
            // character; entries a and b on ':' become a:b.
            classpath = classpath.substring(0, classpath.length() - 1);
        }
        // The quotes are added even when the path is empty, giving just two quote characters as
        // the -classpath value.
        classpath = "\"" + classpath + "\"";
        // For vmType 0 with the config flag on, the same quoted path is also passed to the
        // compiler's own JVM through -J options.
        if (options.vmType == 0 && context.isJvmClasspathEnabled()) {
            vector.addElement("-J-classpath");
            vector.addElement("-J" + classpath);
        }
        vector.addElement("-classpath");
        vector.addElement(classpath);
        String output = options.outputDirectory;
        if (!output.equals("")) {
            output = "\"" + output + "\"";
            vector.addElement("-d");
            vector.addElement(output);
        }
        String[] result = new String[vector.size()];
        vector.copyInto(result);
        return result;
    }
}
