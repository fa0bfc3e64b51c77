/**
 * Path references as the settings pages show them in their text fields.
 */
public class PathUtils {
    /**
     * The reference's absolute path; no reference gives empty text.
     */
    public static String toPathString(ResourcePath path) {
        return path == null ? "" : path.getAbsolutePath();
    }
}
