/**
 * One change in the change history: the files it wrote, when, and what kind of change it was
 * (0 external change, 1 save all, 2 save, 3 refactoring, 5 delete, -1 global undo, -2 restore
 * file).
 */
public class HistoryEntry {
    public final int entryId;
    public final int type;
    public final String label;
    public final long timeStamp;
    public final String timeText;
    public final String[] fileNames;

    public HistoryEntry(int entryId, int type, String label, long timeStamp, String timeText, String[] fileNames) {
        this.entryId = entryId;
        this.type = type;
        this.label = label;
        this.timeStamp = timeStamp;
        this.timeText = timeText;
        this.fileNames = fileNames;
    }
}
