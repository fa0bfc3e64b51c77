/**
 * The progress of the background error checking: how many of the files to check are done, and how
 * many errors it found in how many files. Nothing checks until the Java model runs the checker, so
 * the state is idle with no errors.
 */
public class CheckingState {
    private boolean checking;
    private int checkedCount;
    private int totalCount;
    private int errorCount;
    private int fileCount;

    public boolean isChecking() {
        return checking;
    }

    public int getCheckedCount() {
        return checkedCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public int getFileCount() {
        return fileCount;
    }
}
