/**
 * The progress of the background error checking: how many of the files to check are done, and how
 * many errors it found in how many files. The Java model's checker (NavigationService) sets it.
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

    public synchronized void setChecking(boolean checking, int checkedCount, int totalCount) {
        this.checking = checking;
        this.checkedCount = checkedCount;
        this.totalCount = totalCount;
    }

    public synchronized void setErrors(int errorCount, int fileCount) {
        this.errorCount = errorCount;
        this.fileCount = fileCount;
    }

    // The checking is told of the operations on files and of the changes that the change history
    // makes and undoes. Nothing checks in the background yet, so there is no one to tell.
    public void beginOperation() {
    }

    public void endOperation() {
    }

    public void invalidate() {
    }

    public void notifyChanged() {
    }

    public void notifyUndone(int[] entryIds) {
    }
}
