/**
 * What CompilerLauncher runs: the compiler, its options and paths, and the sources. vmType 0 is a
 * 1.1 javac, 1 a Java 2 javac, 2 a compiler taking "+E". sourceGroups holds {folder to compile,
 * its source root} pairs; classpathEntries and extraArgs are the patterns of the files and of the
 * folders left out.
 */
public class CompileOptions {
    public String executable = "";
    public String extraOption = "";
    public int vmType = 1;
    public boolean showWarnings;
    public boolean deprecation;
    public boolean debugInfo = true;
    public boolean useSource14;
    public boolean debugMode;
    public String initialHeap = "";
    public String maxHeap = "";
    public String[] classpath = new String[0];
    public String[] extraPath = new String[0];
    public String[] bootPath = new String[0];
    public String outputDirectory = "";
    public String[][] sourceGroups = new String[0][];
    public String[] classpathEntries = new String[0];
    public String[] extraArgs = new String[0];
}
