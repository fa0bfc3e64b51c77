import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves a file safely: the content is written to a temporary file beside it, which then takes the
 * file's place, so a failed save leaves the old content as it was.
 */
public class FileSaver {
    private static final FileSaver instance = new FileSaver();

    public static FileSaver getInstance() {
        return instance;
    }

    /**
     * SaveAbortedException: the writer failed, and nothing changed. SaveFailedException: the
     * written content could not take the file's place. IOException: no temporary file could be
     * made.
     */
    public void save(String path, StreamWriter writer) throws SaveFailedException, SaveAbortedException, IOException {
        File file = new File(path).getAbsoluteFile();
        File temp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
        try {
            OutputStream out = new FileOutputStream(temp);
            try {
                writer.writeTo(out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            temp.delete();
            throw new SaveAbortedException();
        }
        if (!temp.renameTo(file)) {
            file.delete();
            if (!temp.renameTo(file)) {
                if (file.exists()) {
                    temp.delete();
                }
                throw new SaveFailedException();
            }
        }
    }
}
