/**
 * A step of a watch expression after its name: a field selector or an array index. The steps are
 * applied in turn, each to the value of the one before.
 */
public abstract class Expression {
    Expression next;

    public Expression getNext() {
        return next;
    }
}
