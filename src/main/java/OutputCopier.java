/*
 * A thread pumps a child process's standard output into its destination byte by byte, then
 * decrements the running count it shares with the error copier and the exit waiter. A missing
 * source skips the copy entirely, and a missing destination still drains the source without
 * writing it.
 */
import java.io.IOException;

public class OutputCopier extends Thread
{
    public OutputCopier(ProcessRunner controller)
    {
        this.controller = controller;
    }
    
    public void run()
    {
        if (ProcessRunner.getOutputSource(this.controller) != null)
        {
            try
            {
                int data = ProcessRunner.getOutputSource(this.controller).read();
                while (data != -1)
                {
                    // check before writing the value
                    synchronized(ProcessRunner.getLock(this.controller))
                    {
                        // The check is made under the controller's lock, so a stop set by another
                        // thread is seen before the next write, and the byte already read is
                        // discarded.
                        if (ProcessRunner.isStopped(this.controller))
                            break;
                    }
                    if (ProcessRunner.getOutputTarget(this.controller) != null)
                        ProcessRunner.getOutputTarget(this.controller).write(data);
                    data = ProcessRunner.getOutputSource(this.controller).read();
                }
            }
            catch(IOException ex)
            {
            }
            finally
            {
                try
                {
                    if (ProcessRunner.getOutputTarget(this.controller) != null)
                        ProcessRunner.getOutputTarget(this.controller).close();
                }
                catch(IOException ex)
                {
                }
            }
        }
        
        // release the controller (the last of 3 threads)
        synchronized(this.controller)
        {
            // The decrement and the test happen under the controller's monitor, so two finishing
            // threads cannot both miss zero. The one that reaches zero notifies the waiters and
            // closes stdin.
            ProcessRunner.setRunningCount(this.controller, ProcessRunner.getRunningCount(this.controller) - 1);
            if (ProcessRunner.getRunningCount(this.controller) <= 0)
            {
                this.controller.notifyAll();
                // the last thread closes the process input
                try
                {
                    ProcessRunner.getStdin(this.controller).close();
                }
                catch(IOException ex)
                {
                }
            }
        }
    }
    
    private final ProcessRunner controller;
}
