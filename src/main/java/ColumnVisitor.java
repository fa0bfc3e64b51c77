/*
 * Callback interface whose single method receives a File and two ints.
 */
import java.io.File;

public interface ColumnVisitor
{
    public abstract void visit(File entry, int i, int j);
}
