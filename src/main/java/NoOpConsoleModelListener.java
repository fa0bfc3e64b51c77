/**
 * Node visitor whose visit of a console model does nothing.
 */
public class NoOpConsoleModelListener implements NodeVisitor {
    private final ConsolePanel owner;

    public NoOpConsoleModelListener(final ConsolePanel owner) {
        this.owner = owner;
    }

    public void visit(ConsoleModel _p) {}
}
