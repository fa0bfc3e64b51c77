/**
 * What the main window runs now, asked before a project closes: state 0 is nothing, 1 the compiler,
 * 2 the program, under the debugger when debugging. Stand-in until the launchers report to it:
 * nothing in this window starts a process yet, so it stays at 0.
 */
public class ProcessState {
    private int state;
    private boolean debugging;

    public synchronized int getProcessState() {
        return state;
    }

    public synchronized boolean isDebugging() {
        return debugging;
    }

    public synchronized void stopProcess() {
        state = 0;
        debugging = false;
    }
}
