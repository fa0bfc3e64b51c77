/*
 * Runs one command line as a separate process on its own thread. The process gets the owner's
 * output and error streams, and the owner's listeners are told when the run starts and ends. The
 * finished flag, guarded by the thread's lock, makes the stop notification go out once, whether
 * cancel or the end of run gets there first.
 */
import java.io.IOException;
import java.io.PrintStream;

public class RunnerThread extends Thread {
    private AntLauncher owner;

    private ProcessRunner runner;

    private String[] arguments;
    private String target;
    private boolean echo;
    private boolean finished;

    public RunnerThread(AntLauncher owner, boolean echo) {
        this.owner = owner;
        this.echo = echo;
    }

    /**
     * Kills the process if one was created; if the run had not yet finished, it also sends stop to
     * the listeners and stops the thread.
     */
    public void cancel() {
        boolean mustKill = false;

        synchronized (this) {
            if (runner != null) {
                runner.kill();
            }

            if (!finished) {
                mustKill = true;
                finished = true;
            }
        }

        if (mustKill) {
            for (int i = 0; i < owner.listenersOf(owner).length; i++) {
                owner.listenersOf(owner)[i].stop();
            }

            try {
                this.stop();
            } catch (UnsupportedOperationException e) {
                // A runtime without Thread.stop: the killed process ends the thread.
            }
        }
    }

    /**
     * target, which AntLauncher fills with the working directory or null, is passed as the third
     * ProcessRunner argument.
     */
    public void launch(String[] arguments, String target) {
        this.arguments = arguments;
        this.target    = target;

        setPriority(Thread.NORM_PRIORITY);

        this.start();
    }

    public void run() {
        for (int i = 0; i < owner.listenersOf(owner).length; i++) {
    	    owner.listenersOf(owner)[i].start();
	    }

        try {
	        // An empty command, like a failure to start the process, sends dispose to the
	        // listeners, and the finally block then still sends stop.
	        if (arguments.length == 0) {
		        for (int i = 0; i < owner.listenersOf(owner).length; i++) {
		    	    owner.listenersOf(owner)[i].dispose();
                }

                return;
	        }

	        if (echo && owner.outputOf(owner) != null) {
        		PrintStream out = new PrintStream(owner.outputOf(owner));
		        out.println(ProcessRunner.joinCommand(arguments));
            }

        	try {
        	    // The runner is created under the lock so that cancel reads a fully assigned
        	    // runner.
        	    synchronized (this) {
                    runner = new ProcessRunner(arguments, null, target);
        	    }

                if (owner.outputOf(owner) != null) {
                    runner.setOutput(owner.outputOf(owner));
                }

                if (owner.errorOf(owner) != null) {
                    runner.setError(owner.errorOf(owner));
                }

                runner.start();

            	runner.waitFor();
	        } catch (IOException ignored) {
                for (int i = 0; i < owner.listenersOf(owner).length; i++) {
            	    owner.listenersOf(owner)[i].dispose();
	            }

                return;
            }
        } finally {
            boolean mustKill = false;

            synchronized (this) {
                if (!finished) {
                    mustKill = true;
                    finished = true;
                }
            }

            if (mustKill) {
                for (int i = 0; i < owner.listenersOf(owner).length; i++) {
            	    owner.listenersOf(owner)[i].stop();
	            }
            }
        }
    }
}
