/*
 * Declares flushing, writing to a ProcessListener, and exporting or importing through output
 * streams.
 */
import java.io.OutputStream;

public interface ControlledProcess {

    public void flush();
    public void write(ProcessListener src);
    public void exportTo(OutputStream out);
    public void importFrom(OutputStream in);
}
