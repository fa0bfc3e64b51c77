/*
 * Pairs a source path with a number and derives names from the path by splitting on the platform
 * separator. The file name is computed once in the constructor, while class and package names are
 * computed on first request and cached. Equality and hashing use only the path and the number.
 */
import java.io.File;

public class SourceFileRef {
    private String path;
    private int number;
    private String fileName;
    private String packageName;
    private String className;

    public SourceFileRef(String path, int number) {
        this.path = path;
        this.number = number;
        // For "com/x/Foo.java" with '/' as separator, the last separator is at 5, so fileName is
        // "Foo.java"; a path with no separator is its own file name.
        int position = path.lastIndexOf(File.separatorChar);
        if (position == -1) {
            this.fileName = path;
        } else {
            this.fileName = path.substring(position + 1, path.length());
        }
        return;
    }

    public int getNumber() {
        return number;
    }

    public String getPath() {
        return path;
    }

    public String getFileName() {
        return fileName;
    }

    public String getClassName() {
        int position;
        if (className == null) {
            // The same path gives "com.x.Foo"; a path without ".java" caches an empty string,
            // which also stops recomputation.
            position = path.lastIndexOf(".java");
            if (position == -1) {
                className = "";
            } else {
                className = path.substring(0, position).replace(File.separatorChar, '.');
            }
        }
        return className;
    }

    public String getPackageName() {
        int position;
        if (packageName == null) {
            // The same path gives "com.x", and a bare file name gives an empty package.
            position = path.lastIndexOf(File.separatorChar);
            if (position == -1) {
                packageName = "";
            } else {
                packageName = path.substring(0, position).replace(File.separatorChar, '.');
            }
        }
        return packageName;
    }

    public String toString() {
        return path + ":" + number;
    }

    public boolean equals(Object o) {
        SourceFileRef ref;
        if (!(o instanceof SourceFileRef)) {
            return false;
        }
        ref = (SourceFileRef) o;
        return ref.number == this.number && ref.path.equals(this.path);
    }

    public int hashCode() {
        return path.hashCode() ^ number;
    }
}
