/**
 * "[3]" in a watch expression.
 */
public class ConstantIndex extends Expression {
    /**
     * The index written between the brackets, stored as given without range checking.
     */
    private final int index;

    public ConstantIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
