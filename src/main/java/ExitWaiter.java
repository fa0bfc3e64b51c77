/*
 * A thread polls a child process until it exits, stores the exit code in the ProcessRunner, then
 * counts itself off the same running count that the stream copiers use.
 */
import java.io.IOException;

public class ExitWaiter extends Thread
{
    public ExitWaiter(ProcessRunner controller)
    {
        this.controller = controller;
    }
    
    public void run()
    {
        // wait for the process
        try
        {
            while(true)
            {
                try
                {
                    Thread.sleep(200);
                    // While the process still runs, exitValue throws IllegalThreadStateException,
                    // which is caught below and leads to another 200 ms sleep. An interrupt leaves
                    // the loop without recording an exit value.
                    ProcessRunner.setExitValue(this.controller, ProcessRunner.getProcess(this.controller).exitValue());
                    break; // the process has terminated
                }
                catch(IllegalThreadStateException ex)
                {
                }
            }
        }
        catch(InterruptedException ex)
        {
        }
        
        // release the controller (the last of 3 threads)
        synchronized(this.controller)
        {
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
