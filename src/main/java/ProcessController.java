import java.io.OutputStream;

import javax.swing.SwingUtilities;

public class ProcessController implements ProcessListener {
    private AppContext project;
    
    /** The state of the process. One of:
     * <ol><li>0= not running</li>
     *     <li>1= running</li>
     * </ol>
     */
    private int state;
    
    private ConsoleModel settings;
    
    private ControlledProcess listener;
    
    /** Returns the project of that controller. */
    public static AppContext getProject(ProcessController controller) {
        // This static accessor is what the anonymous Runnables below use to reach the project.
        return controller.project;
    }
    
    /** Instructs all views to refresh. */
    private void refreshViewsLater() {
        // The views are refreshed later on the event dispatch thread, so this returns before the
        // refresh runs.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                ProcessController.getProject(
                    ProcessController.this).getProcessController().refresh();
            }
        });
    }
    
    /** Flushes the listener if the process is running. */
    public synchronized void cancelIfRunning() {
        // state is read under the same lock that onStart and onFinish use to write it.
        if (this.state == 1) {
            this.listener.flush();
        }
    }

    /**
     * <p>Creates a new process controller.</p>
     * 
     * @param project the parent project
     * @param listener the listener to connect to the console
     * @param settings the console model
     */
    public ProcessController(AppContext project, ControlledProcess listener,
            ConsoleModel settings) {
        this.project = project;
        this.listener = listener;
        this.settings = settings;
        listener.exportTo(this.settings.getStdout());
        listener.importFrom(this.settings.getStderr());
        // The listener receives this before the constructor returns. All fields are already
        // assigned by this point.
        listener.write(this);
    }

    /**
     * <p>Returns true when the process is currently running.</p>
     */
    public synchronized boolean isBusy() {
        // Any nonzero state counts as busy.
        return this.state != 0;
    }

    /**
     * <p>Change the controller state to started and refresh the views.</p>
     */
    public synchronized void onStart() {
        this.state = 1;
        this.refreshViewsLater();
    }

    /**
     * <p>Writes the console content to the specified output stream.</p>
     * 
     * @param output the output stream
     */
    public void writeOutput(OutputStream output) {
        this.settings.setStream(output);
    }
    
    /**
     * <p>Changes the controller state to not running, refreshes the views and
     * updates the file system if configured.</p>
     */
    public synchronized void onFinish(int exitCode) {
        // The refresh and the filesystem update are queued as separate tasks in that order, and
        // invokeLater runs them in that order.
        this.state = 0;
        this.refreshViewsLater();

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // update file system if necessary
                if (((Boolean) ProcessController.getProject(
                        ProcessController.this).getApplication().getConfiguration()
                        .getValue("AUTOMATICALLY_UPDATE_FILESYSTEM")).booleanValue()) {
                    // The action receives a null event.
                    AppContext.getActionManager(ProcessController.getProject(
                        ProcessController.this)).getAction(
                            "updateFilesystem").actionPerformed(
                                    null);
                }    
            }
        });
    }

    public void onStop() {
        // Stopping leaves state unchanged. Only onFinish resets it.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                ProcessController.getProject(ProcessController.this).getOutputLog().stop();
            }
        });
    }
}
