import java.io.OutputStream;

/** Interface for clients who expect status updates on long operations. */
public interface ProcessListener {
    public void onStart();
    
    /** Writes the content to the specified output stream. */
    public void writeOutput(OutputStream output);
    
    /**
     * <p>Invoked when the process finishes.</p>
     * 
     * @param exitCode the exit code of the process
     */
    public void onFinish(int exitCode);
    
    public void onStop();
}
