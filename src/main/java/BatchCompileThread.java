/*
 * Builds the source-file list for one compile run. For each source group it asks the launcher's
 * ClassFileLister for matching files and joins the results into a single array, keeping group
 * order. The inherited run method calls collectSourceFiles after launch.
 */
import java.util.Vector;

public class BatchCompileThread extends CompileThread {
    private boolean verbose;
    private boolean showWarnings;
    private String outputDirectory;
    private String[][] sourceGroups;
    private String[] classpathEntries;
    private String[] extraArgs;
    private final CompilerLauncher owner4;

    public BatchCompileThread(CompilerLauncher compilerLauncher, String[][] sources, String output, boolean verbose, boolean showWarnings, boolean debug, String[] classpathEntries, String[] extraArgs) {
        super(compilerLauncher, debug);
        owner4 = compilerLauncher;
        sourceGroups = sources;
        this.verbose = verbose;
        this.showWarnings = showWarnings;
        outputDirectory = output;
        this.classpathEntries = classpathEntries;
        this.extraArgs = extraArgs;
    }

    /**
     * Each group must have at least entries 0 and 1. When no output directory is set, entry 1 is
     * also passed as the third argument, in place of the output directory. outputDirectory must
     * not be null, because equals is called on it.
     */
    public String[] collectSourceFiles() {
        Vector vector = new Vector();
        for (int i = 0; i < sourceGroups.length; i++) {
            String[] listResult;
            if (outputDirectory.equals("")) {
                listResult = CompilerLauncher.getEnvironment(owner4).listMatchingFiles(sourceGroups[i][0], sourceGroups[i][1], sourceGroups[i][1], verbose, showWarnings, classpathEntries, extraArgs);
            } else {
                listResult = CompilerLauncher.getEnvironment(owner4).listMatchingFiles(sourceGroups[i][0], sourceGroups[i][1], outputDirectory, verbose, showWarnings, classpathEntries, extraArgs);
            }
            for (int y = 0; y < listResult.length; y++) {
                vector.addElement(listResult[y]);
            }
        }
        String[] result = new String[vector.size()];
        vector.copyInto(result);
        return result;
    }
}
