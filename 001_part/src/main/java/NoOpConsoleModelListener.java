/**
 * Visitor that takes no action on any ConsoleModel it visits.
 */
public class NoOpConsoleModelListener implements NodeVisitor {
    private final Host owner;

    public NoOpConsoleModelListener(final Host owner) {
        this.owner = owner;
    }

    public void visit(ConsoleModel _p) {}
}
