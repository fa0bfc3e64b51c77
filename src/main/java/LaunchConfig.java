import java.util.List;

/**
 * What ProcessLauncher runs. mode 0 runs the class of the file target with the arguments in
 * mainClass, mode 1 an applet page, others the target's class alone; toolsMode 0 is a 1.1 VM.
 * extraOptions may hold several options; minHeap and maxHeap are megabytes as text.
 */
public class LaunchConfig {
    public String exe = "";
    public String debugExe = "";
    public String target = "";
    public String mainClass = "";
    public String workingDir = "";
    public String encoding = "UTF-8";
    public String extraOptions = "";
    public String minHeap = "";
    public String maxHeap = "";
    public int mode;
    public int toolsMode = 1;
    public int vmVersion;
    public int debugPort;
    public boolean noJit;
    public boolean useAgent;
    public boolean writeCommand;
    public String[] classpathParts = new String[0];
    public String[] append = new String[0];
    public String[] prepend;
    public List prependClasspath;
}
