/*
 * Declares open, writeTo, close and finish callbacks for writing a report.
 */
import java.io.OutputStream;

public interface ReportSink {
    public void open();
    
    public void writeTo(OutputStream stream); 

    public void close();

    public void finish();
}
