import java.io.File;

/**
 * One match of a search in files: where it lies in its file, the line it lies on and the text that
 * is to take its place in a replace.
 */
public class FileMatch implements TokenStyleInfo {
    public final File file;
    public final String replacement;
    private final int row;
    private final int column;
    private final int length;
    private final int offset;
    private final String line;

    /**
     * The row and column count from 0; the offset is the match's place in the file's text.
     */
    public FileMatch(File file, int row, int column, int length, int offset, String line, String replacement) {
        this.file = file;
        this.row = row;
        this.column = column;
        this.length = length;
        this.offset = offset;
        this.line = line;
        this.replacement = replacement;
    }

    public int getStartOffset() {
        return offset;
    }

    public String getDisplayName() {
        return file.getPath();
    }

    public String getDescription() {
        return line.trim();
    }

    public int getEndOffset() {
        return offset + length;
    }

    public int getLength() {
        return length;
    }

    /**
     * Counts from 1, as the editor shows it.
     */
    public int getLineNumber() {
        return row + 1;
    }

    public int getColumn() {
        return column;
    }

    public int getDepth() {
        return 0;
    }

    public int getPriority() {
        return 0;
    }

    public String getLabel() {
        return file.getName() + ":" + getLineNumber();
    }

    public String toString() {
        return getLabel() + ": " + getDescription();
    }
}
