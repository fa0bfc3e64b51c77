/*
 * Callbacks for a parse over file entries: begin and end, a search-path entry, per-file start,
 * finish and I/O error, and data chunks.
 */
import java.io.IOException;

public interface ParseListener {
    void begin();

    void end();

    void onEntry(FileContainer searchPath);

    void onFile(AbstractFileEntry fileEntry);

    void onFileDone(AbstractFileEntry fileEntry);

    void onData(AbstractFileEntry fileEntry, int start, char[] data, int offset, int length, int limit, int flags, String[] coords, byte kind);

    void onError(AbstractFileEntry fileEntry, IOException exception);
}
