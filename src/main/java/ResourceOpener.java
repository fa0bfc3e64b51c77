/*
 * Interface for opening a resource by path and for querying or reloading its state.
 */
import java.io.IOException;
import java.io.InputStream;

public interface ResourceOpener
{
    InputStream open(String pathname) throws IOException;

    boolean exists();
    boolean canRead();
    long lastModified();
    void reload(boolean recursive);
}
