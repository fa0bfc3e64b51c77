/**
 * What AntLauncher runs: javaHome is the java program, mode 0 takes classPath as it is and mode 1
 * looks for the JDK's tools.jar; option and jvmOptions may hold several options.
 */
public class AntConfig {
    public String javaHome = "";
    public String jvmOptions = "";
    public String option = "";
    public String buildFile = "";
    public String targetName = "";
    public String workingDir = "";
    public String[] classPath = new String[0];
    public String[] extraClassPath = new String[0];
    public int mode;
    public boolean echo;
}
